/*
 * Drives the search box through the shared TestGame harness and checks marks by sampling fill
 * colours in freshly rendered frames. The world has two root trees in different tabs, each holding
 * one node whose id contains "stone". The test shows that marks appear only after typing pauses,
 * that Enter cycles through the hits across tabs, and that clearing the box drops the marks
 * without waiting.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class SearchTest {
    private static final int KEY_F = 70;
    private static final int KEY_ENTER = 257;
    private static final int KEY_BACKSPACE = 259;
    /**
     * Modifier value passed with the F key, so that key code 70 arrives as Ctrl+F.
     */
    private static final int CTRL = 2;
    private static final int HIT = 0xFFFFFF00;

    @Test
    void typingMarksHitsAfterAPauseAndEnterJumpsThroughThemAcrossTabs() throws InterruptedException {
        class_632 world = new class_632();
        class_161 story = Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "s");
        Main.add(world, "minecraft:story/mine_stone", story, "Stone Age", "", class_2246.field_10340, "a");
        class_161 nether = Main.add(world, "minecraft:nether/root", null, "Nether", "", class_2246.field_10515, "n");
        Main.add(world, "minecraft:nether/hot_stone", nether, "Hot Stone", "", class_2246.field_10092, "b");
        class_310 client = TestGame.open(world);

        client.keyPressed(KEY_F, CTRL);
        client.type("stone");
        assertFalse(marked("minecraft:story/mine_stone"), "nothing is marked while typing");
        // The 200 ms pause is the wait before search applies marks. The check just before it shows
        // that marks are not applied on each keystroke.
        Thread.sleep(200);
        assertTrue(marked("minecraft:story/mine_stone"));
        // The root's title "Minecraft" does not contain "stone", so the root stays unmarked.
        assertFalse(marked("minecraft:story/root"));

        // Enter moves from the story hit to the next hit, which sits in the nether tab, and
        // switches to that tab.
        client.keyPressed(KEY_ENTER, 0);
        assertEquals("minecraft:nether/root", TestGame.selectedTab(TestGame.frame(0, 0)));
        assertTrue(marked("minecraft:nether/hot_stone"));
        // A second Enter wraps from the last hit back to the first one, in the story tab.
        client.keyPressed(KEY_ENTER, 0);
        assertEquals("minecraft:story/root", TestGame.selectedTab(TestGame.frame(0, 0)));

        // Five backspaces delete the five letters of "stone", which leaves the box empty.
        for (int i = 0; i < 5; i++) client.keyPressed(KEY_BACKSPACE, 0);
        assertFalse(marked("minecraft:story/mine_stone"), "clearing the box unmarks at once");
    }

    /** Whether the node is framed as a search hit: a yellow bar just above its 26 px frame. */
    private static boolean marked(String id) {
        return TestGame.marked(id, HIT, 0, -1);
    }
}
