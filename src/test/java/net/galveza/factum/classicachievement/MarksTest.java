/*
 * Checks the per-node marks the screen draws and the keys that set them. B and a right click
 * toggle bookmarks saved to bookmarks.properties. T tracks a node that is not yet done. G cycles a
 * filter that dims the nodes it leaves out. N flashes the next available node and moves to another
 * tab when needed. Each mark is checked by its colour and offset from a node through
 * TestGame.marked.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class MarksTest {
    private static final String STONE = "minecraft:story/mine_stone";
    private static final int KEY_B = 66;
    private static final int KEY_G = 71;
    private static final int KEY_N = 78;
    private static final int KEY_T = 84;
    /**
     * Colours are ARGB and go with these offsets: bookmark (23, 0), tracked (22, 24), dimmed (13,
     * 13), flash (0, -2).
     */
    private static final int BOOKMARK = 0xFFFFD83A;
    private static final int TRACKED = 0xFF40D0FF;
    /**
     * An alpha of 0xB0 is partial, so the dimming is translucent.
     */
    private static final int DIMMED = 0xB0101010;
    private static final int FLASH = 0xFFFFFFFF;

    /** Story root done, Stone Age available, Iron locked; the Nether root available. */
    private static class_632 world() {
        class_632 world = new class_632();
        class_161 story = Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "s");
        class_161 stone = Main.add(world, STONE, story, "Stone Age", "", class_2246.field_10340, "a");
        Main.add(world, "minecraft:story/smelt_iron", stone, "Iron", "", class_2246.field_10212, "i");
        Main.add(world, "minecraft:nether/root", null, "Nether", "", class_2246.field_10515, "n");
        world.grant(new class_2960("minecraft", "story/root"), "s");
        return world;
    }

    @Test
    void bookmarksToggleOnTheHoveredNodeAndKeepTheirMarkerAfterTheSettings() {
        class_310 client = TestGame.open(world());
        TestGame.hover(STONE);
        client.keyPressed(KEY_B, 0);
        assertTrue(TestGame.shows("Bookmark added"));
        assertTrue(marker(BOOKMARK, 23, 0));
        assertTrue(TestGame.read(TestGame.configDir().resolve("bookmarks.properties")).contains("story/mine_stone"));

        // Settings then Done reinitialises the screen, and the bookmark must still be drawn
        // afterwards.
        TestGame.click("Settings");
        TestGame.click("Done");
        assertTrue(marker(BOOKMARK, 23, 0), "the marker survives the screen's new init");

        class_332.Draw icon = TestGame.node(STONE);
        // Button 1, the right mouse button, on the icon removes the bookmark.
        client.mouseClicked(TestGame.centreX(icon), TestGame.centreY(icon), 1);
        assertTrue(TestGame.shows("Bookmark removed"));
        assertFalse(marker(BOOKMARK, 23, 0));
        assertFalse(TestGame.read(TestGame.configDir().resolve("bookmarks.properties")).contains("story/mine_stone"));
    }

    @Test
    void tKeyTracksTheHoveredNodeButNotACompletedOne() {
        class_310 client = TestGame.open(world());
        TestGame.hover(STONE);
        client.keyPressed(KEY_T, 0);
        assertTrue(TestGame.shows("Now tracking"));
        assertTrue(marker(TRACKED, 22, 24));
        assertTrue(TestGame.read(TestGame.configDir().resolve("tracker.properties")).contains("story/mine_stone"));

        // The done root is refused, so story/root never reaches tracker.properties.
        TestGame.hover("minecraft:story/root");
        client.keyPressed(KEY_T, 0);
        assertTrue(TestGame.shows("Already completed"));
        assertFalse(TestGame.read(TestGame.configDir().resolve("tracker.properties")).contains("story/root"));

        // T on an already tracked node untracks it.
        TestGame.hover(STONE);
        client.keyPressed(KEY_T, 0);
        assertTrue(TestGame.shows("No longer tracking"));
    }

    @Test
    void gCyclesTheFilterAndDimsTheNodesItLeavesOut() {
        class_310 client = TestGame.open(world());
        // From All, the cycle goes to Completed, then Available, then one more state, and back to
        // All: four states in all.
        client.keyPressed(KEY_G, 0);
        assertTrue(TestGame.shows("Filter: Completed"));
        // Under Completed, Stone Age is dimmed but the done root is not.
        assertTrue(marker(DIMMED, 13, 13));
        assertFalse(TestGame.marked("minecraft:story/root", DIMMED, 13, 13));

        client.keyPressed(KEY_G, 0);
        assertTrue(TestGame.shows("Filter: Available"));
        assertFalse(marker(DIMMED, 13, 13));
        client.keyPressed(KEY_G, 0);
        client.keyPressed(KEY_G, 0);
        assertTrue(TestGame.shows("Filter: All"));
    }

    @Test
    void nJumpsToTheNextAvailableNodeMovingToAnotherTabWhenThisOneHasNone() {
        class_632 world = world();
        class_310 client = TestGame.open(world);
        // Stone Age is the only available story node, so N flashes it.
        client.keyPressed(KEY_N, 0);
        assertTrue(marker(FLASH, 0, -2), "Stone Age flashes");

        // With Stone Age and Iron done, the story tab has nothing left, so N moves to the Nether
        // tab and flashes its root.
        world.grant(new class_2960("minecraft", "story/mine_stone"), "a");
        world.grant(new class_2960("minecraft", "story/smelt_iron"), "i");
        client.tick();
        client.keyPressed(KEY_N, 0);
        class_332 frame = TestGame.frame(0, 0);
        assertTrue("minecraft:nether/root".equals(TestGame.selectedTab(frame)));
        assertTrue(TestGame.marked("minecraft:nether/root", FLASH, 0, -2));

        // Once the Nether root is done too, nothing is left and N says so.
        world.grant(new class_2960("minecraft", "nether/root"), "n");
        client.tick();
        client.keyPressed(KEY_N, 0);
        assertTrue(TestGame.shows("Nothing left to complete"));
    }

    /**
     * Checks a mark on Stone Age, the node most of these tests act on.
     */
    private static boolean marker(int color, int dx, int dy) {
        return TestGame.marked(STONE, color, dx, dy);
    }
}
