/*
 * Fills tracker.properties with one hundred tracked ids before the screen opens. It then tries to
 * track one more node with key code 84, the key that tracks a hovered node, and expects a
 * full-list message with the file left unchanged.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class TrackerCapTest {
    @Test
    void aFullTrackingListRefusesOneMore() throws IOException {
        // Starts the client first so its game directory exists. The config folder is created
        // before the file is written into it.
        TestGame.client();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 100; i++) ids.add("cap:goal" + i);
        Files.createDirectories(TestGame.configDir());
        // Writes the hundred ids joined with semicolons under the tracked key, as a single line.
        Files.writeString(TestGame.configDir().resolve("tracker.properties"), "tracked=" + String.join(";", ids) + "\n");

        class_632 world = new class_632();
        class_161 root = Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "s");
        Main.add(world, "minecraft:story/mine_stone", root, "Stone Age", "", class_2246.field_10340, "a");
        class_310 client = TestGame.open(world);
        TestGame.hover("minecraft:story/root");
        client.keyPressed(84, 0);

        assertTrue(TestGame.shows("The tracking list is full"));
        // The refused id is not added to the saved list.
        assertFalse(TestGame.read(TestGame.configDir().resolve("tracker.properties")).contains("story/root"));
    }
}
