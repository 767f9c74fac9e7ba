/*
 * Checks that pressing L after joining a world opens the classic screen titled Achievements, with
 * one tab for each root that has display data. The world holds two displayed roots, one child and
 * one root built with no display data. The tabs are read as the root ids of the item icons drawn
 * in the tab bar.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class StartTest {
    @Test
    void pressingLOpensTheClassicScreenWithOneTabPerDisplayedRoot() {
        class_632 world = new class_632();
        class_161 story = Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "a");
        Main.add(world, "minecraft:story/mine_stone", story, "Stone Age", "", class_2246.field_10340, "b");
        Main.add(world, "minecraft:nether/root", null, "Nether", "", class_2246.field_10515, "c");
        // A root without display gets no tab.
        world.add(new class_161(new class_2960("minecraft", "recipes/root"), null, null, "d"));

        class_310 client = TestGame.open(world);

        assertInstanceOf(LegacyAchievementScreen.class, client.field_1755);
        class_332 frame = TestGame.frame(0, 0);
        assertTrue(frame.texts().contains("Achievements"), frame.texts().toString());
        // The child mine_stone adds no tab of its own, and story comes before nether.
        assertEquals(List.of("minecraft:story/root", "minecraft:nether/root"), TestGame.tabs(frame));
    }
}
