/*
 * Lists the parent's root tabs as one button per row, each labelled with its title and its hidden
 * or visible state; clicking a button flips that tab's hidden flag in the config. Every change (a
 * toggle, an arrow button or a wheel step) opens a new instance that carries the row offset, so
 * the widgets are rebuilt rather than updated in place. Closing refreshes the parent's tab
 * visibility and then returns to the parent.
 */
package net.galveza.factum.classicachievement;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_185;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Lets the player show or hide root tabs. Scrolls when there are more root tabs than rows fit
 * on screen.
 */
@Environment(EnvType.CLIENT)
public class TabVisibilityScreen extends class_437 {
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_WIDTH = 260;

    private final LegacyAchievementScreen parent;
    /**
     * Index of the first root tab shown. Callers may pass a value out of range; it is clamped when
     * the widgets are built.
     */
    private int scrollOffset;

    public TabVisibilityScreen(LegacyAchievementScreen parent) {
        this(parent, 0);
    }

    /**
     * Used for every rebuild, so the list keeps its scroll position across toggles and scroll
     * steps.
     */
    private TabVisibilityScreen(LegacyAchievementScreen parent, int scrollOffset) {
        super(class_2561.method_43471("gui.classic_achievement.tabs.title"));
        this.parent = parent;
        this.scrollOffset = scrollOffset;
    }

    @Override
    protected void method_25426() {
        // Loads the config before the isTabHidden lookups made while building the row labels and
        // counting visible tabs.
        ClassicAchievementConfig.ensureLoaded(class_310.method_1551());
        List<AdvancementNode> allTabs = parent.getAllRootAdvancements();
        int cx = this.field_22789 / 2;
        int listTop = 34;
        int listBottom = this.field_22790 - 46;
        // Example: at height 240 the list spans 34 to 194, so 160 / 22 gives 7 rows; with 10 roots
        // maxOffset is 3, and an offset of 4 from the down arrow clamps back to 3. At least one
        // row is kept even on a very short screen.
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxOffset = Math.max(0, allTabs.size() - visibleRows);
        this.scrollOffset = class_3532.method_15340(this.scrollOffset, 0, maxOffset);

        for (int row = 0; row < visibleRows; row++) {
            int index = this.scrollOffset + row;
            if (index >= allTabs.size())
                break;
            AdvancementNode root = allTabs.get(index);
            // The same full id string is the config key and the value captured by the row's click
            // handler.
            String id = root.holder().id().toString(); // full id — namespace-safe
            int y = listTop + row * ROW_HEIGHT;
            this.method_37063(class_4185.method_46430(rowLabel(root, id), b -> {
                toggle(id, allTabs);
            }).method_46434(cx - ROW_WIDTH / 2, y, ROW_WIDTH, 20).method_46431());
        }

        // The arrow buttons appear only when some roots don't fit in the visible rows.
        if (maxOffset > 0) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("^"),
                    b -> class_310.method_1551().method_1507(new TabVisibilityScreen(this.parent, this.scrollOffset - 1)))
                    .method_46434(cx + ROW_WIDTH / 2 + 6, listTop, 20, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("v"),
                    b -> class_310.method_1551().method_1507(new TabVisibilityScreen(this.parent, this.scrollOffset + 1)))
                    .method_46434(cx + ROW_WIDTH / 2 + 6, listBottom - 20, 20, 20).method_46431());
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> {
            this.method_25419();
        }).method_46434(cx - 75, this.field_22790 - 30, 150, 20).method_46431());
    }

    private void toggle(String id, List<AdvancementNode> allTabs) {
        boolean currentlyHidden = ClassicAchievementConfig.isTabHidden(id);
        // Never hide the last visible tab.
        if (!currentlyHidden && visibleCount(allTabs) <= 1)
            return;
        // Saves the flipped flag, then reopens the screen at the same offset so every label shows
        // the new state.
        ClassicAchievementConfig.setTabHidden(class_310.method_1551(), id, !currentlyHidden);
        class_310.method_1551().method_1507(new TabVisibilityScreen(this.parent, this.scrollOffset));
    }

    private int visibleCount(List<AdvancementNode> allTabs) {
        int count = 0;
        for (AdvancementNode root : allTabs)
            if (!ClassicAchievementConfig.isTabHidden(root.holder().id().toString()))
                count++;
        return count;
    }

    private class_2561 rowLabel(AdvancementNode root, String id) {
        class_185 display = root.advancement().display().orElse(null);
        // A root with no display falls back to its id as the row title.
        class_2561 title = display != null ? display.method_811() : class_2561.method_43470(id);
        boolean hidden = ClassicAchievementConfig.isTabHidden(id);
        class_2561 state = class_2561.method_43471(hidden ? "gui.classic_achievement.tabs.hidden" : "gui.classic_achievement.tabs.visible");
        return class_2561.method_43469("gui.classic_achievement.tabs.row", title, state);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        if (delta != 0.0) {
            // A positive delta (wheel up) moves one row toward the start of the list; a zero delta
            // goes to the default handling.
            int direction = delta > 0 ? -1 : 1;
            class_310.method_1551().method_1507(new TabVisibilityScreen(this.parent, this.scrollOffset + direction));
            return true;
        }
        return super.method_25401(mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // The parent refreshes its tabs before it is shown again, so hide and show changes take
        // effect right away.
        this.parent.refreshTabVisibility();
        this.field_22787.method_1507(this.parent);
    }
}
