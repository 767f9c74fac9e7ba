/*
 * Checks that the open screen follows the world as it changes. Criteria granted while the screen
 * is open update the tab tooltip's counts and the node's tooltip after a tick. An advancement
 * added while open appears after a tick. Escape, L and Done each close the screen, after which the
 * tracker HUD shows what was tracked.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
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

class LiveTest {
    private static final String ROOT = "minecraft:story/root";

    private static class_632 world() {
        class_632 world = new class_632();
        // The root needs criteria a and b, and the tab holds two advancements, hence 0/2 and then
        // 1/2.
        class_161 root = Main.add(world, ROOT, null, "Minecraft", "", class_2246.field_10219, "a", "b");
        Main.add(world, "minecraft:story/mine_stone", root, "Stone Age", "", class_2246.field_10340, "stone");
        return world;
    }

    @Test
    void progressReportedWhileOpenUpdatesTheTabCountsAndTheNodes() {
        class_632 world = world();
        class_310 client = TestGame.open(world);
        // §7 and §8 are Minecraft formatting codes, so this line reads 0/2 (0%) in two colours.
        assertTrue(tabTooltip().contains("§70/2 §8(0%)"), tabTooltip().toString());

        world.grant(new class_2960("minecraft", "story/root"), "a");
        world.grant(new class_2960("minecraft", "story/root"), "b");
        // Ticks once so the screen picks up the grants before the tooltip is read again.
        client.tick();

        assertTrue(tabTooltip().contains("§71/2 §8(50%)"), tabTooltip().toString());
        assertTrue(TestGame.hover(ROOT).texts().contains("Taken!"));
    }

    @Test
    void anAdvancementAddedWhileOpenIsLaidOutOnTheNextTick() {
        class_632 world = world();
        class_310 client = TestGame.open(world);
        // The parent is looked up by id through world.method_2863().method_716, putting Iron Tools
        // under Stone Age.
        Main.add(world, "minecraft:story/iron_tools", world.method_2863().method_716(
                new class_2960("minecraft", "story/mine_stone")), "Iron Tools", "", class_2246.field_10212, "tools");
        client.tick();
        assertTrue(TestGame.nodes(TestGame.frame(0, 0)).containsKey("minecraft:story/iron_tools"));
    }

    @Test
    void escLAndDoneEachCloseTheScreenAndTheTrackerTakesTheWorldBack() {
        class_310 client = TestGame.open(world());
        client.keyPressed(Main.KEY_ESCAPE, 0);
        assertNull(client.field_1755);
        // L toggles the screen: it opens it when closed and closes it when open.
        client.keyPressed(Main.KEY_L, 0);
        assertInstanceOf(LegacyAchievementScreen.class, client.field_1755);
        client.keyPressed(Main.KEY_L, 0);
        assertNull(client.field_1755);

        client.keyPressed(Main.KEY_L, 0);
        TestGame.hover("minecraft:story/mine_stone");
        // Key 84, T, tracks the hovered Stone Age.
        client.keyPressed(84, 0);
        TestGame.click("Done");
        assertNull(client.field_1755);
        List<String> hud = TestGame.frame(0, 0).texts();
        assertTrue(hud.contains("Tracked (1)") && hud.contains("Stone Age"), hud.toString());
    }

    /**
     * Finds the first item drawn on the tab icon row, then redraws with the cursor 2 px inside it
     * to capture the tab's tooltip; with no such item it fails.
     */
    private static List<String> tabTooltip() {
        for (class_332.Draw draw : TestGame.frame(0, 0).draws()) {
            if (draw.kind().equals("item") && draw.y() == TestGame.TAB_ICON_Y) {
                return TestGame.frame(draw.x() + 2, draw.y() + 2).texts();
            }
        }
        throw new AssertionError("No tab");
    }
}
