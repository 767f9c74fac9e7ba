/*
 * Checks the tracker HUD drawn after the screen closes. It lists tracked goals with their criteria
 * counts in at most six rows plus an overflow line. A goal is dropped five seconds after it
 * completes, or at once if it was already complete when first shown. The HUD follows the corner
 * and on/off settings. Each world has a done root and children that need two criteria each, and
 * goals are tracked by hovering and pressing T.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class HudTest {
    private static final int KEY_T = 84;
    private static final int KEY_MINUS = 45;

    /** A done root with children that each need two criteria. */
    private static class_632 world(String namespace, int children) {
        class_632 world = new class_632();
        class_161 root = Main.add(world, namespace + ":root", null, "Root", "", class_2246.field_10340, "r");
        for (int i = 1; i <= children; i++) {
            Main.add(world, namespace + ":c" + i, root, "Goal " + i, "", class_2246.field_10566, "x", "y");
        }
        // Granting the root's only criterion completes it.
        world.grant(new class_2960(namespace, "root"), "r");
        return world;
    }

    private static void track(class_310 client, String... ids) {
        for (String id : ids) {
            TestGame.hover(id);
            client.keyPressed(KEY_T, 0);
        }
    }

    @Test
    void theHudListsTheTrackedWithTheirProgressInAtMostSixRows() {
        class_632 world = world("hud", 8);
        // Goal 1 gets one of its two criteria, so it reads 1/2.
        world.grant(new class_2960("hud", "c1"), "x");
        class_310 client = TestGame.open(world);
        // Zooms out ten steps and settles before the eight children are hovered and tracked one by
        // one.
        for (int i = 0; i < 10; i++) client.keyPressed(KEY_MINUS, 0);
        TestGame.settle();
        for (int i = 1; i <= 8; i++) track(client, "hud:c" + i);

        assertFalse(TestGame.shows("Tracked (8)"), "nothing is drawn while the screen is open");
        client.keyPressed(Main.KEY_ESCAPE, 0);
        List<String> hud = TestGame.frame(0, 0).texts();
        // Eight are tracked and six rows are shown, so the last line reads +2 more; each row is a
        // title followed by its done/needed count.
        assertEquals(List.of("Tracked (8)", "Goal 1", "1/2", "Goal 2", "0/2", "Goal 3", "0/2", "Goal 4", "0/2",
                "Goal 5", "0/2", "Goal 6", "0/2", "+2 more"), hud);

        client.keyPressed(Main.KEY_L, 0);
        TestGame.openSettings("Convenience...");
        // The button label carries the tracked count; clearing leaves the HUD with nothing to
        // draw.
        TestGame.click("Clear tracked (8)");
        TestGame.click("Done");
        client.keyPressed(Main.KEY_ESCAPE, 0);
        assertEquals(List.of(), TestGame.frame(0, 0).texts(), "nothing is drawn with nothing tracked");
    }

    @Test
    void aCompletedGoalStaysFiveSecondsThenLeavesTheTrackedFile() throws InterruptedException {
        class_632 world = world("done", 1);
        class_310 client = TestGame.open(world);
        track(client, "done:c1");
        client.keyPressed(Main.KEY_ESCAPE, 0);
        assertTrue(TestGame.shows("Goal 1"));

        // Both criteria complete the goal: the HUD shows Taken!, and after the hold it drops the
        // goal and rewrites tracker.properties without it.
        world.grant(new class_2960("done", "c1"), "x");
        world.grant(new class_2960("done", "c1"), "y");
        assertTrue(TestGame.shows("Taken!"));
        // Sleeps 100 ms past the five-second hold.
        Thread.sleep(5100);
        assertFalse(TestGame.shows("Goal 1"));
        assertFalse(TestGame.read(TestGame.configDir().resolve("tracker.properties")).contains("done"));
    }

    @Test
    void aGoalFirstSeenAlreadyDoneIsDroppedAtOnce() {
        class_632 world = world("early", 1);
        class_310 client = TestGame.open(world);
        track(client, "early:c1");
        // The goal completes while the screen is still open, before the HUD has drawn it, so it is
        // dropped with no Taken! hold.
        world.grant(new class_2960("early", "c1"), "x");
        world.grant(new class_2960("early", "c1"), "y");
        client.keyPressed(Main.KEY_ESCAPE, 0);

        assertEquals(List.of(), TestGame.frame(0, 0).texts());
        assertFalse(TestGame.read(TestGame.configDir().resolve("tracker.properties")).contains("early"));
    }

    @Test
    void theHudMovesToTheTopRightCornerAndCanBeTurnedOff() {
        class_310 client = TestGame.open(world("corner", 1));
        track(client, "corner:c1");
        TestGame.openSettings("Convenience...");
        // The label shows the current corner; clicking the one reading Top left moves the HUD to
        // the top right.
        TestGame.click("HUD corner: Top left");
        client.keyPressed(Main.KEY_ESCAPE, 0);
        client.keyPressed(Main.KEY_ESCAPE, 0);
        // Expected x is the screen width minus the 150 px panel and 6 px margin, plus 4 px of text
        // padding.
        assertEquals(Main.WIDTH - 150 - 6 + 4, TestGame.find(TestGame.frame(0, 0), "Tracked (1)").x());

        client.keyPressed(Main.KEY_L, 0);
        TestGame.click("Settings");
        TestGame.click("HUD corner: Top right");
        // Turning the HUD off must leave an empty frame even with a goal still tracked.
        TestGame.click("Tracker HUD: On");
        client.keyPressed(Main.KEY_ESCAPE, 0);
        client.keyPressed(Main.KEY_ESCAPE, 0);
        assertEquals(List.of(), TestGame.frame(0, 0).texts());

        client.keyPressed(Main.KEY_L, 0);
        TestGame.click("Settings");
        // Turns the HUD back on and clears the tracked goal before the test ends.
        TestGame.click("Tracker HUD: Off");
        TestGame.click("Clear tracked (1)");
    }
}
