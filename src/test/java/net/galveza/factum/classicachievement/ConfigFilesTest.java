/*
 * Seeds the config directory with damaged and outdated files, then checks how the mod recovers,
 * migrates and saves them. The bookmarks file carries a _checksum line this test expects to be
 * rejected, and it has a valid backup. The hidden-tabs file is damaged and has no backup. An old
 * single placement file sits one level up. Damaged files must be kept with a .corrupt suffix. A
 * backup is restored when present, otherwise defaults apply. The old file moves into the minecraft
 * namespace's placement file, and each save keeps a .bak and leaves no .tmp.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

/** The files below are laid in the game directory before the mod first reads its config. */
class ConfigFilesTest {
    private static final String STONE = "minecraft:story/mine_stone";
    /**
     * Compared in full with the .corrupt copy, so the damaged file must be kept unchanged.
     */
    private static final String DAMAGED = "bookmarks=minecraft\\:story/root\n_checksum=123\n";

    @BeforeAll
    static void damagedAndOldFiles() throws IOException {
        Path config = TestGame.configDir();
        Files.createDirectories(config);
        Files.writeString(config.resolve("bookmarks.properties"), DAMAGED);
        // The backup names Stone Age rather than the root, so a bookmark on Stone Age proves the
        // backup was restored.
        Files.writeString(config.resolve("bookmarks.properties.bak"), "bookmarks=minecraft\\:story/mine_stone\n");
        // No .bak exists for hidden tabs, so this file falls back to the defaults, with no tab
        // hidden.
        Files.writeString(config.resolve("hidden_tabs.properties"), "hiddenTabs=minecraft\\:nether/root\n_checksum=1\n");
        // Written in the parent of the config directory, where the old single file lived.
        Files.writeString(config.getParent().resolve("classic_achievement.properties"), "horizontalSpacing=120\n");
    }

    private static class_632 world() {
        class_632 world = new class_632();
        class_161 story = Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "s");
        Main.add(world, STONE, story, "Stone Age", "", class_2246.field_10340, "a");
        Main.add(world, "minecraft:nether/root", null, "Nether", "", class_2246.field_10515, "n");
        return world;
    }

    @Test
    void aDamagedFileIsKeptAsCorruptAndItsBackupRestoredOrTheDefaultsUsed() throws IOException {
        TestGame.open(world());
        Path config = TestGame.configDir();

        assertEquals(DAMAGED, Files.readString(config.resolve("bookmarks.properties.corrupt")));
        // Colour 0xFFFFD83A at offset (23, 0) is the bookmark marker, as in MarksTest.
        assertTrue(TestGame.marked(STONE, 0xFFFFD83A, 23, 0), "the backup's bookmark is in force");
        assertTrue(Files.exists(config.resolve("hidden_tabs.properties.corrupt")));
        // Both tabs being drawn shows the damaged file's hidden Nether tab was not applied.
        assertEquals(List.of("minecraft:story/root", "minecraft:nether/root"), TestGame.tabs(TestGame.frame(0, 0)));
    }

    @Test
    void theOldSingleFileIsMigratedToTheVanillaProfile() {
        TestGame.open(world());
        // The old file is gone, and its spacing now lives under the minecraft namespace.
        assertFalse(Files.exists(TestGame.configDir().getParent().resolve("classic_achievement.properties")));
        assertTrue(TestGame.read(TestGame.configDir().resolve("minecraft").resolve("placement.properties"))
                .contains("horizontalSpacing=120"));
    }

    @Test
    void savesGoThroughATemporaryFileAndKeepThePreviousOneAsBak() {
        class_310 client = TestGame.open(world());
        TestGame.hover("minecraft:story/root");
        // Key 66, B, toggles the bookmark on the hovered root; the second press saves again, so
        // the first file's contents become the .bak.
        client.keyPressed(66, 0);
        String first = TestGame.read(TestGame.configDir().resolve("bookmarks.properties"));
        TestGame.hover("minecraft:story/root");
        client.keyPressed(66, 0);

        assertEquals(first, TestGame.read(TestGame.configDir().resolve("bookmarks.properties.bak")));
        assertTrue(TestGame.read(TestGame.configDir().resolve("bookmarks.properties")).contains("_checksum="));
        assertFalse(Files.exists(TestGame.configDir().resolve("bookmarks.properties.tmp")));
    }
}
