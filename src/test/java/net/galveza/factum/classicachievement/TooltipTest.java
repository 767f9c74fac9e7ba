/*
 * Builds a root with ten criteria, three of them granted, plus a child and a grandchild, then
 * hovers each node and reads its tooltip lines from the texts drawn between the title and the
 * search box. It checks the criteria listed with + and -, the count of the unlisted rest, the
 * Requires line on the child of an unfinished root, and the ??? title on the grandchild. Once
 * every criterion is granted, it checks for Taken!.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_161;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_632;
import net.minecraft.client.main.Main;

class TooltipTest {
    @Test
    void nodeTooltipsShowCriteriaStatusAndHideNodesThreeStepsAway() {
        class_632 world = new class_632();
        String[] criteria = {"c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9"};
        class_161 root = Main.add(world, "tip:root", null, "Root", "Find the root", class_2246.field_10340, criteria);
        class_161 child = Main.add(world, "tip:child", root, "Child", "Secret", class_2246.field_10566, "x");
        Main.add(world, "tip:grand", child, "Grand", "Secret", class_2246.field_10566, "y");
        for (int i = 0; i < 3; i++) world.grant(new class_2960("tip", "root"), criteria[i]);
        class_310 client = TestGame.open(world);
        client.mouseDragged(300, 150, 0, 0, -60);
        TestGame.settle();

        // Eight criteria are listed, three done and five not, and the remaining two of the ten are
        // folded into "+2 more".
        assertEquals(List.of("Root", "Find the root", "+ c0", "+ c1", "+ c2", "- c3", "- c4", "- c5", "- c6",
                "- c7", "+2 more"), tooltip(TestGame.hover("tip:root").texts()));
        // The root is unfinished, so the child names it under Requires instead of showing its own
        // description.
        assertEquals(List.of("Child", "Requires", "'Root'"), tooltip(TestGame.hover("tip:child").texts()));
        List<String> grand = tooltip(TestGame.hover("tip:grand").texts());
        // The grandchild's title becomes ??? and its description is left out.
        assertEquals("???", grand.get(0));
        assertFalse(grand.contains("Secret"));

        // Granting c3 to c9 completes the root, and tick lets the screen pick up the change before
        // the next hover.
        for (int i = 3; i < criteria.length; i++) world.grant(new class_2960("tip", "root"), criteria[i]);
        client.tick();
        assertTrue(tooltip(TestGame.hover("tip:root").texts()).contains("Taken!"));
    }

    /** The texts drawn between the title and the widgets: the tooltip's lines. */
    private static List<String> tooltip(List<String> texts) {
        // If "Search..." is not drawn, indexOf gives -1 and subList throws. If "Achievements" is
        // missing, the list starts at index 0.
        return texts.subList(texts.indexOf("Achievements") + 1, texts.indexOf("Search..."));
    }
}
