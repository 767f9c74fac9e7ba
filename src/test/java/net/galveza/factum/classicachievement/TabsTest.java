/*
 * Checks the tab bar's order, selection and tooltips by reading the item icons drawn at the
 * tab-icon row of rendered frames. Vanilla roots come first in a fixed order, followed by other
 * namespaces in alphabetical order. Q, E and the arrow keys step through the tabs with
 * wrap-around, and the chosen tab survives closing and reopening the screen. Hidden tabs drop out
 * unless every root is hidden, and a row too wide for the bar scrolls to keep the selected tab in
 * view.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class TabsTest {
    private static final int KEY_Q = 81;
    private static final int KEY_E = 69;
    private static final int KEY_RIGHT = 262;

    /**
     * Adds seven roots, mixing vanilla and other namespaces in the order added. The story root has
     * one child, so its tab covers two advancements.
     */
    private static class_632 world() {
        class_632 world = new class_632();
        Main.add(world, "zeta:root", null, "Zeta", "", class_2246.field_10340, "z");
        Main.add(world, "minecraft:husbandry/root", null, "Husbandry", "", class_2246.field_10359, "h");
        Main.add(world, "alpha:root", null, "Alpha", "", class_2246.field_10566, "a");
        class_161 story = Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "s");
        Main.add(world, "minecraft:story/mine_stone", story, "Stone Age", "", class_2246.field_10340, "stone");
        Main.add(world, "minecraft:end/root", null, "The End", "", class_2246.field_10471, "e");
        Main.add(world, "minecraft:nether/root", null, "Nether", "", class_2246.field_10515, "n");
        return world;
    }

    @Test
    void vanillaTabsComeFirstThenOtherNamespacesAndTheLastTabIsRemembered() {
        // No root here is one that another test leaves selected, so the default applies.
        class_632 world = new class_632();
        Main.add(world, "gamma:root", null, "Gamma", "", class_2246.field_10340, "g");
        Main.add(world, "minecraft:husbandry/root", null, "Husbandry", "", class_2246.field_10359, "h");
        Main.add(world, "alpha:root", null, "Alpha", "", class_2246.field_10566, "a");
        Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "s");
        Main.add(world, "minecraft:adventure/root", null, "Adventure", "", class_2246.field_10255, "v");
        Main.add(world, "minecraft:nether/root", null, "Nether", "", class_2246.field_10515, "n");
        class_310 client = TestGame.open(world);
        class_332 frame = TestGame.frame(0, 0);
        // Whatever the insertion order, the vanilla roots lead as story, nether, adventure and
        // husbandry, followed by alpha and then gamma.
        assertEquals(List.of("minecraft:story/root", "minecraft:nether/root", "minecraft:adventure/root",
                "minecraft:husbandry/root", "alpha:root", "gamma:root"), TestGame.tabs(frame));
        assertEquals("minecraft:story/root", TestGame.selectedTab(frame));

        // E moves from story to the next tab, nether. ESC then closes the screen and L reopens it
        // on nether.
        client.keyPressed(KEY_E, 0);
        client.keyPressed(Main.KEY_ESCAPE, 0);
        client.keyPressed(Main.KEY_L, 0);

        assertEquals("minecraft:nether/root", TestGame.selectedTab(TestGame.frame(0, 0)));
    }

    @Test
    void tabsSwitchByClickAndByKeysWrappingAroundAndShowTheirProgressOnHover() {
        class_632 world = world();
        // Only story's root is granted, so that tab counts 1 of its 2 advancements.
        world.grant(net.minecraft.class_2960.method_12829("minecraft:story/root"), "s");
        class_310 client = TestGame.open(world);
        List<String> tabs = TestGame.tabs(TestGame.frame(0, 0));
        class_332.Draw story = tabIcon(TestGame.frame(0, 0), "minecraft:story/root");
        // Clicking the exact top-left corner of the icon selects its tab.
        client.mouseClicked(story.x(), story.y(), 0);
        assertEquals("minecraft:story/root", TestGame.selectedTab(TestGame.frame(0, 0)));

        // Q on the first tab wraps to the last one, and the right arrow then wraps back to the
        // first.
        client.keyPressed(KEY_Q, 0);
        assertEquals(tabs.get(tabs.size() - 1), TestGame.selectedTab(TestGame.frame(0, 0)));
        client.keyPressed(KEY_RIGHT, 0);
        assertEquals("minecraft:story/root", TestGame.selectedTab(TestGame.frame(0, 0)));

        class_332.Draw end = tabIcon(TestGame.frame(0, 0), "minecraft:end/root");
        // A click 2 px inside the end tab's icon selects that tab.
        client.mouseClicked(end.x() + 2, end.y() + 2, 0);
        assertEquals("minecraft:end/root", TestGame.selectedTab(TestGame.frame(0, 0)));

        // Hovering story's icon while end is selected still gives story's tooltip: the title, then
        // 1/2 and 50% preceded by formatting codes.
        List<String> tooltip = TestGame.frame(story.x() + 2, story.y() + 2).texts();
        assertTrue(tooltip.contains("Minecraft") && tooltip.contains("§71/2 §8(50%)"), tooltip.toString());
    }

    @Test
    void hiddenTabsAreLeftOutUnlessEveryTabIsHidden() {
        class_632 world = new class_632();
        Main.add(world, "minecraft:story/root", null, "Minecraft", "", class_2246.field_10219, "s");
        Main.add(world, "beta:root", null, "Beta", "", class_2246.field_10515, "b");
        class_310 client = TestGame.open(world);
        TestGame.click("Tabs");
        // Hiding beta leaves story alone in the bar once Done rebuilds it.
        TestGame.click("Beta: Visible");
        TestGame.click("Done");
        assertTrue(client.field_1755 instanceof LegacyAchievementScreen);
        assertEquals(List.of("minecraft:story/root"), TestGame.tabs(TestGame.frame(0, 0)));

        class_632 betaOnly = new class_632();
        Main.add(betaOnly, "beta:root", null, "Beta", "", class_2246.field_10515, "b");
        // Beta is still hidden from the step above, but as the only root it is shown anyway.
        TestGame.open(betaOnly);
        assertEquals(List.of("beta:root"), TestGame.tabs(TestGame.frame(0, 0)));
    }

    @Test
    void aRowWiderThanTheBarScrollsToKeepTheSelectedTabInViewAndShowsWholeTooltips() {
        class_632 world = new class_632();
        // Ten roots, widea to widej, make a row wider than the bar.
        for (char c = 'a'; c <= 'j'; c++) {
            Main.add(world, "wide" + c + ":root", null, "Wide " + c, "", class_2246.field_10340, "x");
        }
        class_310 client = TestGame.open(world);
        class_332.Draw first = tabIcon(TestGame.frame(0, 0), "widea:root");
        client.mouseClicked(first.x(), first.y(), 0);
        // Once widea is selected, the row starts with widea's icon.
        assertEquals("widea:root", TestGame.tabs(TestGame.frame(0, 0)).get(0));

        // Q wraps to widej, and settle lets the row's scroll finish before the row is read.
        client.keyPressed(KEY_Q, 0);
        TestGame.settle();
        List<String> tabs = TestGame.tabs(TestGame.frame(0, 0));
        assertEquals("widej:root", tabs.get(tabs.size() - 1));
        assertEquals("widej:root", TestGame.selectedTab(TestGame.frame(0, 0)));
        // Keeping widej in view has scrolled widea out of the drawn row.
        assertTrue(!tabs.contains("widea:root"), tabs.toString());

        // The scissor that confines an overflowing row leaves the tooltip below it whole.
        class_332.Draw last = tabIcon(TestGame.frame(0, 0), "widej:root");
        List<String> tooltip = TestGame.frame(last.x() + 2, last.y() + 2).texts();
        // Wide j has one advancement that is not granted, so its tooltip reads 0/1 and 0%.
        assertTrue(tooltip.contains("Wide j") && tooltip.contains("§70/1 §8(0%)"), tooltip.toString());
    }

    /**
     * Returns the item icon drawn at the tab-icon height for this root id, or fails the test if
     * the bar does not draw it.
     */
    private static class_332.Draw tabIcon(class_332 frame, String id) {
        for (class_332.Draw draw : frame.draws()) {
            if (draw.kind().equals("item") && draw.y() == TestGame.TAB_ICON_Y && draw.what().equals(id)) return draw;
        }
        throw new AssertionError("No tab " + id);
    }
}
