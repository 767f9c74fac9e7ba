/*
 * Tests the Tabs settings page, where each root has a row that toggles between Visible and Hidden.
 * The list shows seven rows at a time and scrolls by the v and ^ buttons and by the mouse wheel.
 * Hidden ids are saved to hidden_tabs.properties, and Done rebuilds the tab bar from them. The
 * last visible tab cannot be hidden.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class TabVisibilityTest {
    @Test
    void rowsHideAndShowTabsScrollByArrowsAndWheelAndDoneRebuildsTheTabs() {
        class_632 world = new class_632();
        for (int i = 1; i <= 9; i++) Main.add(world, "t" + i + ":root", null, "T" + i, "", class_2246.field_10340, "x");
        class_310 client = TestGame.open(world);
        TestGame.click("Tabs");
        assertTrue(TestGame.shows("T1: Visible") && TestGame.shows("T7: Visible"));
        // There are nine roots but only seven rows fit, so T8 starts below the visible list.
        assertFalse(TestGame.shows("T8: Visible"));

        // The v button scrolls one row, so the list shows T2 to T8.
        TestGame.click("v");
        assertTrue(TestGame.shows("T8: Visible") && !TestGame.shows("T1: Visible"));
        // A wheel step of -1 scrolls one more row, to T3 through T9. A step of +1 and the ^ button
        // then bring T1 back.
        client.mouseScrolled(200, 100, -1);
        assertTrue(TestGame.shows("T9: Visible") && !TestGame.shows("T2: Visible"));
        client.mouseScrolled(200, 100, 1);
        TestGame.click("^");
        assertTrue(TestGame.shows("T1: Visible"));

        TestGame.click("T1: Visible");
        assertTrue(TestGame.shows("T1: Hidden"));
        // The colon in the stored id is escaped, as in any properties file.
        assertTrue(TestGame.read(TestGame.configDir().resolve("hidden_tabs.properties")).contains("t1\\:root"));
        TestGame.click("Done");
        List<String> tabs = TestGame.tabs(TestGame.frame(0, 0));
        assertFalse(tabs.contains("t1:root"), tabs.toString());
    }

    @Test
    void theLastVisibleTabCannotBeHidden() {
        class_632 world = new class_632();
        Main.add(world, "only:root", null, "Only", "", class_2246.field_10340, "x");
        Main.add(world, "other:root", null, "Other", "", class_2246.field_10340, "x");
        TestGame.open(world);
        TestGame.click("Tabs");
        TestGame.click("Other: Visible");
        // Other is already hidden, so Only is the last visible tab and this click is refused.
        TestGame.click("Only: Visible");
        assertTrue(TestGame.shows("Only: Visible") && TestGame.shows("Other: Hidden"));
        TestGame.click("Done");
        assertEquals(List.of("only:root"), TestGame.tabs(TestGame.frame(0, 0)));
    }
}
