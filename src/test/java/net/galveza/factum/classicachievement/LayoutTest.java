/*
 * Checks the node positions the mod computes and writes to each namespace's placement.properties.
 * A plain namespace gets a tree layout and vanilla trees keep fixed positions. AUTO mode searches
 * for spots that keep siblings apart. In manual placement, a dragged node's new position is saved
 * and reused. Positions are read back as x,y strings under autoPosition. or position. keys.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class LayoutTest {
    @Test
    void treeModeLaysEachTabOutAsATidyTreeAndRemembersThePositionsPerNamespace() {
        class_632 world = new class_632();
        class_161 root = Main.add(world, "tree:root", null, "Root", "", class_2246.field_10340, "r");
        class_161 a = Main.add(world, "tree:a", root, "A", "", class_2246.field_10566, "a");
        Main.add(world, "tree:b", root, "B", "", class_2246.field_10566, "b");
        Main.add(world, "tree:a1", a, "A1", "", class_2246.field_10566, "a1");
        TestGame.open(world);

        Properties placement = placement("tree");
        // Siblings sit 90 units apart, centred under the root at -45 and 45, and each level is 85
        // units lower, so A1 lands under A at (-45, 170).
        assertEquals("-45,85", placement.getProperty("autoPosition.tree:a"));
        assertEquals("45,85", placement.getProperty("autoPosition.tree:b"));
        assertEquals("-45,170", placement.getProperty("autoPosition.tree:a1"));
        assertEquals("0,0", placement.getProperty("autoPosition.tree:root"));
    }

    @Test
    void vanillaTreesKeepTheirFixedPositions() {
        class_632 world = new class_632();
        class_161 root = Main.add(world, "minecraft:nether/root", null, "Nether", "", class_2246.field_10515, "n");
        class_161 fortress = Main.add(world, "minecraft:nether/find_fortress", root, "Fortress", "",
                class_2246.field_10266, "f");
        Main.add(world, "minecraft:nether/get_wither_skull", fortress, "Skull", "", class_2246.field_10266, "w");
        TestGame.open(world);

        Properties placement = placement("minecraft");
        // These are fixed positions, not centred under their parents: the only child sits at x 23,
        // and its own child at x -22.
        assertEquals("23,85", placement.getProperty("autoPosition.minecraft:nether/find_fortress"));
        assertEquals("-22,170", placement.getProperty("autoPosition.minecraft:nether/get_wither_skull"));
    }

    @Test
    void autoModePlacesEveryChildByTheSearchAtLeastTheMinimumGapApart() {
        class_632 world = new class_632();
        class_161 root = Main.add(world, "radial:root", null, "Root", "", class_2246.field_10340, "r");
        for (String child : new String[] {"one", "two", "three"}) {
            Main.add(world, "radial:" + child, root, child, "", class_2246.field_10566, child);
        }
        TestGame.open(world);
        TestGame.click("Settings");
        // The button reading Layout: Tree switches this namespace to AUTO, as the saved layoutMode
        // confirms.
        TestGame.click("Layout: Tree");
        TestGame.click("Done");
        // Draws one frame before the file is read.
        TestGame.frame(0, 0);

        Properties placement = placement("radial");
        assertEquals("AUTO", placement.getProperty("layoutMode"));
        int[][] children = {
            xy(placement, "radial:one"), xy(placement, "radial:two"), xy(placement, "radial:three")
        };
        // Each child must be under 200 units from the root at the origin, and each pair at least
        // 40 apart; taking j > i checks every pair once.
        for (int i = 0; i < children.length; i++) {
            // The last-resort placement puts a child 200 or more units from its parent.
            assertTrue(Math.hypot(children[i][0], children[i][1]) < 200, "child " + i + " from the search");
            for (int j = i + 1; j < children.length; j++) {
                assertTrue(Math.hypot(children[i][0] - children[j][0], children[i][1] - children[j][1]) >= 40,
                        "children " + i + " and " + j + " at least the minimum gap apart");
            }
        }
    }

    @Test
    void aDraggedNodeKeepsItsPlaceOnTheNextLayout() {
        class_632 world = new class_632();
        class_161 root = Main.add(world, "manual:root", null, "Root", "", class_2246.field_10340, "r");
        Main.add(world, "manual:a", root, "A", "", class_2246.field_10566, "a");
        class_310 client = TestGame.open(world);
        TestGame.click("Settings");
        // Turns manual placement on; the label shows the current state, Off.
        TestGame.click("Manual placement: Off");
        TestGame.click("Done");
        // The auto position before the drag is the baseline for the saved manual one.
        int[] before = xy(placement("manual"), "manual:a");
        class_332.Draw icon = TestGame.node("manual:a");

        int x = TestGame.centreX(icon);
        int y = TestGame.centreY(icon);
        // Press, drag by (30, 20) and release on the icon. If the auto position were 10,85, the
        // saved value would be 40,105.
        client.mouseClicked(x, y, 0);
        client.mouseDragged(x + 30, y + 20, 0, 30, 20);
        client.mouseReleased(x + 30, y + 20, 0);

        // At the default zoom a screen pixel equals a layout unit here, so a 30 px drag adds 30.
        assertEquals((before[0] + 30) + "," + (before[1] + 20), placement("manual").getProperty("position.manual:a"));
        // After closing and reopening, the node must be drawn moved by exactly the drag.
        client.keyPressed(Main.KEY_ESCAPE, 0);
        client.keyPressed(Main.KEY_L, 0);
        class_332.Draw moved = TestGame.node("manual:a");
        assertEquals(icon.x() + 30, moved.x());
        assertEquals(icon.y() + 20, moved.y());
    }

    /**
     * Parses namespace/placement.properties under the config directory; an IOException from the
     * parser is rethrown unchecked, so callers need no throws clause.
     */
    private static Properties placement(String namespace) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(TestGame.read(TestGame.configDir().resolve(namespace).resolve("placement.properties"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /**
     * Reads the autoPosition entry, not a manual one; a missing key makes split throw
     * NullPointerException.
     */
    private static int[] xy(Properties placement, String id) {
        String[] parts = placement.getProperty("autoPosition." + id).split(",");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }
}
