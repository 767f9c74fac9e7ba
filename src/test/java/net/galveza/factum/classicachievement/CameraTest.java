/*
 * Drives the camera with mouse drags, the wheel and keys, then reads back where the Story root
 * icon is drawn. A pan must move the icon by the drag delta and persist per tab across tab
 * switches and across closing and reopening the screen. Panning is clamped near the nodes. The
 * wheel zooms about the cursor, minus zooms out, and zero restores the 16 px icon size.
 * TestGame.settle runs after each camera change, before positions are read.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class CameraTest {
    private static final String ROOT = "minecraft:story/root";
    private static final int KEY_Q = 81;
    private static final int KEY_E = 69;
    private static final int KEY_MINUS = 45;
    private static final int KEY_ZERO = 48;

    private static class_632 world() {
        class_632 world = new class_632();
        class_161 story = Main.add(world, ROOT, null, "Minecraft", "", class_2246.field_10219, "s");
        Main.add(world, "minecraft:story/mine_stone", story, "Stone Age", "", class_2246.field_10340, "stone");
        Main.add(world, "minecraft:nether/root", null, "Nether", "", class_2246.field_10515, "n");
        return world;
    }

    @Test
    void draggingPansAndEachTabKeepsItsViewAcrossSwitchesAndOpenings() {
        class_310 client = TestGame.open(world());
        // Both readings are taken after settle, before and after the drag, so they are comparable.
        TestGame.settle();
        class_332.Draw before = TestGame.node(ROOT);

        // A drag of (-50, -10) with button 0 must shift the icon by the same pixels, within 1 px.
        client.mouseDragged(300, 150, 0, -50, -10);
        TestGame.settle();
        class_332.Draw panned = TestGame.node(ROOT);
        assertEquals(before.x() - 50, panned.x(), 1);
        assertEquals(before.y() - 10, panned.y(), 1);

        // E then Q leaves for the Nether tab and comes back, so the Story tab's pan must have been
        // kept.
        client.keyPressed(KEY_E, 0);
        client.keyPressed(KEY_Q, 0);
        assertEquals(panned.x(), TestGame.node(ROOT).x(), 1);
        // Escape closes and L reopens the screen; the pan survives that too.
        client.keyPressed(Main.KEY_ESCAPE, 0);
        client.keyPressed(Main.KEY_L, 0);
        assertEquals(panned.x(), TestGame.node(ROOT).x(), 1);
        assertEquals(panned.y(), TestGame.node(ROOT).y(), 1);
    }

    @Test
    void panningStopsAtTheMarginAroundTheNodes() {
        class_310 client = TestGame.open(world());
        // A 5000 px drag to the right goes far past the limit, so the icon ends at the clamp.
        client.mouseDragged(300, 150, 0, 5000, 0);
        TestGame.settle();
        // The expected value below works out to 6 + 207.5 + 120 = 333.5 for icon.x() - 5, with 1
        // px tolerance.
        class_332.Draw icon = TestGame.node(ROOT);
        // The centre of the 415 px wide view stays within 120 units of the nodes' bounds.
        assertEquals(6 + 415 / 2.0 + 120, icon.x() - 5, 1.0);
    }

    @Test
    void theWheelZoomsTowardTheCursorAndTheKeysZoomOutAndReset() {
        class_310 client = TestGame.open(world());
        TestGame.settle();
        class_332.Draw icon = TestGame.node(ROOT);
        int x = TestGame.centreX(icon);
        int y = TestGame.centreY(icon);

        // One notch up at the icon's centre zooms in; that centre must stay within 2 px of the
        // cursor.
        client.mouseScrolled(x, y, 1);
        TestGame.settle();
        class_332.Draw zoomedIn = TestGame.node(ROOT);
        assertTrue(zoomedIn.x2() - zoomedIn.x() > 16, "the icon grows");
        assertEquals(x, TestGame.centreX(zoomedIn), 2);
        assertEquals(y, TestGame.centreY(zoomedIn), 2);

        // Two presses of minus take the icon below its unzoomed 16 px width.
        client.keyPressed(KEY_MINUS, 0);
        client.keyPressed(KEY_MINUS, 0);
        TestGame.settle();
        class_332.Draw zoomedOut = TestGame.node(ROOT);
        assertTrue(zoomedOut.x2() - zoomedOut.x() < 16, "the icon shrinks");

        // Zero resets the zoom, so the icon is exactly 16 px wide again.
        client.keyPressed(KEY_ZERO, 0);
        TestGame.settle();
        class_332.Draw reset = TestGame.node(ROOT);
        assertEquals(16, reset.x2() - reset.x());
    }
}
