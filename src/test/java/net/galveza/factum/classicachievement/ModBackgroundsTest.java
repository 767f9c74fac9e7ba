/*
 * Makes two extra mods visible by putting their folders on a new context class loader. It then
 * checks that the croptopia and farmersdelight roots tile their backgrounds with their own
 * namespace's blocks rather than their icon's. The nested ModInitializer classes register the
 * blocks those palettes draw from.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_632;
import net.minecraft.class_7923;
import net.minecraft.client.main.Main;

/** Croptopia and Farmer's Delight are loaded: their fabric.mod.json files are put on the classpath. */
class ModBackgroundsTest {
    @BeforeAll
    static void installTheMods() {
        // The game's loader stays the parent, so its classes still resolve, and the new loader
        // adds just the two mod folders.
        ClassLoader game = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {
            game.getResource("mods/croptopia/"), game.getResource("mods/farmersdelight/")}, game));
        // The client is obtained after the swap, while the mod folders are on the context loader.
        TestGame.client();
    }

    @Test
    void croptopiaAndFarmersDelightRootsUseTheirModsPalettes() {
        class_632 world = new class_632();
        // Both roots use field_10566 as their icon, so any sprite in a mod's namespace must come
        // from that mod's palette.
        Main.add(world, "croptopia:root", null, "Croptopia", "", class_2246.field_10566, "c");
        Main.add(world, "farmersdelight:main/root", null, "Farmer's Delight", "", class_2246.field_10566, "f");
        TestGame.open(world);

        assertTrue(BackgroundsTest.sprites(TestGame.frame(0, 0)).stream().anyMatch(s -> s.startsWith("croptopia:")));
        // Key 69, E, switches to the second root's tab.
        TestGame.client().keyPressed(69, 0);
        Set<String> farmersDelight = BackgroundsTest.sprites(TestGame.frame(0, 0));
        assertTrue(farmersDelight.stream().anyMatch(s -> s.startsWith("farmersdelight:")), farmersDelight.toString());
    }

    /** Croptopia's own main entrypoint, as far as the background needs: it registers its blocks. */
    public static final class Croptopia implements ModInitializer {
        @Override
        public void onInitialize() {
            // Registered under croptopia, so its palette's sprites carry the croptopia: prefix the
            // test checks for.
            for (String name : new String[] {"cinnamon_log", "cinnamon_wood", "stripped_cinnamon_log", "salt_ore"}) {
                register("croptopia", name);
            }
        }
    }

    /** Farmer's Delight's own main entrypoint, as far as the background needs: it registers its blocks. */
    public static final class FarmersDelight implements ModInitializer {
        @Override
        public void onInitialize() {
            for (String name : new String[] {"rich_soil", "straw_bale", "cooking_pot"}) register("farmersdelight", name);
        }
    }

    /**
     * Adds a class_2248 under namespace:name to class_7923.field_41175.
     */
    private static void register(String namespace, String name) {
        class_2960 id = new class_2960(namespace, name);
        class_7923.field_41175.register(id, new class_2248(id));
    }
}
