/*
 * Checks that Ctrl+F3 toggles the debug text overlay, which shows the zoom and the adaptive
 * quality state, off by default. Its helpers and key constants are shared with
 * AdaptiveQualityTest.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class DebugOverlayTest {
    static final int KEY_F3 = 292;
    /**
     * Modifier bits passed with a key press to mean Ctrl.
     */
    static final int CTRL = 2;

    /**
     * True when any text drawn in a fresh frame, with the cursor at 0,0, starts with prefix.
     */
    static boolean overlayShows(String prefix) {
        return TestGame.frame(0, 0).texts().stream().anyMatch(text -> text.startsWith(prefix));
    }

    static class_310 open() {
        class_632 world = new class_632();
        Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "s");
        return TestGame.open(world);
    }

    @Test
    void ctrlF3TogglesTheOverlayWithAdaptiveQualityOffByDefault() {
        class_310 client = open();
        assertFalse(overlayShows("zoom "));
        client.keyPressed(KEY_F3, CTRL);
        assertTrue(overlayShows("zoom 1.000 -> 1.000"));
        assertTrue(overlayShows("quality off"));
        client.keyPressed(KEY_F3, CTRL);
        assertFalse(overlayShows("zoom "));
    }
}
