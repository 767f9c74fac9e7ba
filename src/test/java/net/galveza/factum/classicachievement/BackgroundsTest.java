/*
 * Checks which block sprites the screen tiles its background with. The vanilla Story tab must draw
 * only from a fixed classic set of blocks, and the Nether tab must include its icon's block. A
 * namespace with no palette of its own draws from the blocks of its advancements' icons. Each
 * frame is captured through TestGame, and its sprite draws are collected as sorted ids.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_632;
import net.minecraft.class_7923;
import net.minecraft.client.main.Main;

class BackgroundsTest {
    /** The blocks the classic Story background draws from. */
    private static final Set<String> CLASSIC = Set.of("field_10442", "field_10080", "field_10212", "field_10418",
            "field_10340", "field_10566", "field_10102", "field_9987");

    @Test
    void theStoryTabDrawsTheClassicTilesAndTheOtherVanillaTabsTheProceduralOnes() {
        class_632 world = new class_632();
        Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "s");
        Main.add(world, "minecraft:nether/root", null, "Nether", "", class_2246.field_10515, "n");
        TestGame.open(world);

        Set<String> story = sprites(TestGame.frame(0, 0));
        assertFalse(story.isEmpty());
        // Sprite ids carry the minecraft:block/ prefix; stripping it leaves the bare field name,
        // which must be one of CLASSIC.
        for (String sprite : story) assertTrue(CLASSIC.contains(sprite.substring("minecraft:block/".length())), sprite);
        // Key 69, E, switches to the other tab, here the Nether one.
        TestGame.client().keyPressed(69, 0);
        Set<String> nether = sprites(TestGame.frame(0, 0));
        assertTrue(nether.contains("minecraft:block/field_10515"), nether.toString());
    }

    @Test
    void anotherNamespaceTakesItsPaletteFromTheBlocksOfItsIcons() {
        class_2248 ruby = register("gem", "ruby");
        class_2248 jade = register("gem", "jade");
        class_632 world = new class_632();
        class_161 root = Main.add(world, "gem:root", null, "Gems", "", ruby, "r");
        Main.add(world, "gem:jade", root, "Jade", "", jade, "j");
        // Croptopia is not loaded here, so its root falls back to the palette of its icons too.
        Main.add(world, "croptopia:root", null, "Croptopia", "", class_2246.field_10566, "c");
        TestGame.open(world);

        // The first tab drawn is the croptopia root's, whose only icon is field_10566, so that
        // block is its whole palette.
        assertEquals(Set.of("minecraft:block/field_10566"), sprites(TestGame.frame(0, 0)));
        TestGame.client().keyPressed(69, 0);
        Set<String> gems = sprites(TestGame.frame(0, 0));
        assertFalse(gems.isEmpty());
        // The gem tab's tiles may come only from ruby and jade, the icons of its root and its
        // child.
        assertTrue(Set.of("gem:block/ruby", "gem:block/jade").containsAll(gems), gems.toString());
    }

    /** The sprites of the background tiles drawn in this frame. */
    static Set<String> sprites(class_332 frame) {
        // A TreeSet keeps one id per sprite however many tiles use it, and its sorted order makes
        // failure messages stable.
        Set<String> sprites = new TreeSet<>();
        for (class_332.Draw draw : frame.draws()) if (draw.kind().equals("sprite")) sprites.add(draw.what());
        return sprites;
    }

    private static class_2248 register(String namespace, String name) {
        // Registers a new class_2248 under namespace:name in class_7923.field_41175 and returns
        // it, so it can be passed to Main.add as an icon.
        class_2960 id = new class_2960(namespace, name);
        return class_7923.field_41175.register(id, new class_2248(id));
    }
}
