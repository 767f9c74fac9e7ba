/*
 * Exercises the classic screen's settings pages by clicking labelled text in rendered frames, then
 * checks both the labels shown and the files written under the config directory. Each test builds
 * its own three-node tree under a separate namespace, so the per-namespace placement files do not
 * overlap. Several tests click Reset at the end, because later tests expect the default spacings
 * of 90 and 85 and the gap of 40.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class SettingsTest {
    private static final String MINUS = "\u2212";

    /**
     * Builds a root with two children, a and b, each with one criterion and none granted.
     */
    private static class_632 world(String namespace) {
        class_632 world = new class_632();
        class_161 root = Main.add(world, namespace + ":root", null, "Root", "", class_2246.field_10340, "r");
        Main.add(world, namespace + ":a", root, "A", "", class_2246.field_10566, "a");
        Main.add(world, namespace + ":b", root, "B", "", class_2246.field_10566, "b");
        return world;
    }

    @Test
    void placementPageChangesTheLayoutAndDoneReturnsToTheRefreshedScreen() {
        class_310 client = TestGame.open(world("set"));
        TestGame.openSettings("Placement...");
        // Each click steps one setting: horizontal spacing goes up 10 (90 to 100), vertical
        // spacing down 10 (85 to 75), and the minimum gap up 4 (40 to 44).
        TestGame.clickBeside("Horizontal spacing: 90", "+");
        TestGame.clickBeside("Vertical spacing: 85", MINUS);
        TestGame.clickBeside("Minimum gap: 40", "+");
        assertTrue(TestGame.shows("Horizontal spacing: 100") && TestGame.shows("Vertical spacing: 75")
                && TestGame.shows("Minimum gap: 44"));
        // Layout cycles from Tree to Auto and back to Tree. Manual placement is switched On and
        // then Off again before Done.
        TestGame.click("Layout: Tree");
        TestGame.click("Layout: Auto");
        TestGame.click("Manual placement: Off");
        assertTrue(TestGame.shows("Layout: Tree") && TestGame.shows("Manual placement: On"));
        TestGame.click("Manual placement: On");

        TestGame.click("Done");
        assertInstanceOf(LegacyAchievementScreen.class, client.field_1755);
        String placement = TestGame.read(TestGame.configDir().resolve("set").resolve("placement.properties"));
        // The colon in the key is escaped, as properties files require. The value -50,75 is half
        // the 100 horizontal spacing to one side and the 75 vertical spacing down.
        assertTrue(placement.contains("autoPosition.set\\:a=-50,75"), placement);

        TestGame.click("Settings");
        // Reset puts the spacings back to their defaults of 90 and 85.
        TestGame.click("Reset");
        assertTrue(TestGame.shows("Horizontal spacing: 90") && TestGame.shows("Vertical spacing: 85"));
    }

    @Test
    void spacingsStopAtTheirBounds() {
        TestGame.open(world("bounds"));
        TestGame.openSettings("Placement...");
        // The expected labels run 90, 100, and so on up to 180. The tenth click, made at 180, must
        // leave the value at 180, its upper bound.
        for (int i = 0; i < 10; i++) TestGame.clickBeside("Horizontal spacing: " + Math.min(180, 90 + 10 * i), "+");
        assertTrue(TestGame.shows("Horizontal spacing: 180"));
        // The gap goes 40, 36, 32, 28. The fourth minus would reach 24, but the gap stops at its
        // lower bound of 26.
        for (int i = 0; i < 4; i++) TestGame.clickBeside("Minimum gap: " + (40 - 4 * i), MINUS);
        assertTrue(TestGame.shows("Minimum gap: 26"));
        TestGame.click("Reset");
    }

    @Test
    void importBacksUpThePresentLayoutKeepingThreeAndRollbackRestoresTheNewest() throws Exception {
        TestGame.open(world("io"));
        TestGame.openSettings("Placement...");
        TestGame.clickBeside("Horizontal spacing: 90", "+");
        // No other test exports: with no file to import and no backup, both change nothing.
        TestGame.click("Import");
        TestGame.click("Rollback");
        assertTrue(TestGame.shows("Horizontal spacing: 100"));
        // No backups folder is created when nothing was imported.
        assertFalse(Files.exists(TestGame.configDir().resolve("backups")));
        TestGame.click("Reset");

        TestGame.click("Export");
        // The export file must mention this test's io namespace.
        assertTrue(TestGame.read(TestGame.configDir().resolve("layout_export.json")).contains("\"io\""));
        TestGame.clickBeside("Horizontal spacing: 90", "+");
        TestGame.click("Import");
        // Import loads the exported 90 after backing up the present 100, and Rollback then brings
        // back that 100.
        assertTrue(TestGame.shows("Horizontal spacing: 90"));
        TestGame.click("Rollback");
        assertTrue(TestGame.shows("Horizontal spacing: 100"));

        // Each further import backs up the layout, yet only three backups remain in the folder.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(5);
            TestGame.click("Import");
        }
        assertEquals(3, backups());
        TestGame.click("Reset");
    }

    @Test
    void conveniencePageTogglesTheFilterTheHudAndItsCornerAndClearsTheTracked() {
        class_310 client = TestGame.open(world("conv"));
        TestGame.hover("conv:a");
        // Key code 84 on the hovered node a adds it to the tracked list, as the count of 1 on the
        // button below shows.
        client.keyPressed(84, 0);
        TestGame.openSettings("Convenience...");

        // The filter steps through All, Completed, Available and Locked. The HUD and corner
        // switches are each clicked twice.
        TestGame.click("Filter: All");
        assertTrue(TestGame.shows("Filter: Completed"));
        TestGame.click("Filter: Completed");
        TestGame.click("Filter: Available");
        TestGame.click("Filter: Locked");
        TestGame.click("Tracker HUD: On");
        assertTrue(TestGame.shows("Tracker HUD: Off"));
        TestGame.click("Tracker HUD: Off");
        TestGame.click("HUD corner: Top left");
        assertTrue(TestGame.shows("HUD corner: Top right"));
        TestGame.click("HUD corner: Top right");
        TestGame.click("Clear tracked (1)");
        assertTrue(TestGame.shows("Clear tracked (0)"));
        // Clearing also rewrites tracker.properties so that no conv id is left in it.
        assertFalse(TestGame.read(TestGame.configDir().resolve("tracker.properties")).contains("conv"));

        // Switching to the placement page replaces the convenience rows with the placement rows.
        TestGame.click("Placement...");
        assertTrue(TestGame.shows("Layout: Tree"));
        assertFalse(TestGame.shows("Filter: All"));
    }

    @Test
    void convenienceJumpsGoBackToTheClassicScreenAndFlashTheNode() {
        class_632 world = world("jump");
        // With the root granted, Next available later lands on a, the first child added.
        world.grant(new class_2960("jump", "root"), "r");
        class_310 client = TestGame.open(world);
        TestGame.hover("jump:b");
        // Key code 66 on the hovered node b bookmarks it, which gives the count of 1 on the Next
        // bookmark button.
        client.keyPressed(66, 0);

        TestGame.openSettings("Convenience...");
        TestGame.click("Next bookmark (1)");
        assertInstanceOf(LegacyAchievementScreen.class, client.field_1755);
        // The flash is a white fill 2 px above the node's frame, sampled at its left edge.
        assertTrue(TestGame.marked("jump:b", 0xFFFFFFFF, 0, -2), "the bookmark flashes");

        TestGame.openSettings("Convenience...");
        TestGame.click("Next available");
        assertInstanceOf(LegacyAchievementScreen.class, client.field_1755);
        assertTrue(TestGame.marked("jump:a", 0xFFFFFFFF, 0, -2), "the first available node flashes");
    }

    /**
     * Counts the entries in the backups folder. Files.list throws if the folder is missing, and
     * the try block closes the directory stream.
     */
    private static long backups() throws IOException {
        try (Stream<Path> files = Files.list(TestGame.configDir().resolve("backups"))) {
            return files.count();
        }
    }
}
