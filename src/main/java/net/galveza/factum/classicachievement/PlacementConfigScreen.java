/*
 * Builds a two-page settings screen for the achievement layout. Page 0 edits the placement values
 * held by ClassicAchievementConfig (layout mode, manual placement, spacings, minimum gap) and
 * offers reset, export, import and rollback. Page 1 exposes the LegacyAchievementScreen filter and
 * jump actions and the AdvancementTracker options. Every label is read from the config or tracker
 * when its button is built. A click either relabels the clicked button in place or passes a fresh
 * instance with the same parent to method_1507, so that every label is built again. Closing asks a
 * LegacyAchievementScreen parent to refresh its placement settings before handing the parent back.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class PlacementConfigScreen extends class_437 {
    /**
     * Every rebuild passes this parent on, so the close and jump actions act on the screen that
     * opened the first instance.
     */
    private final class_437 parent;
    /** 0 = placement tuning, 1 = convenience features. */
    private static int page = 0;

    public PlacementConfigScreen(class_437 parent) {
        super(class_2561.method_43471("gui.classic_achievement.placement.title"));
        this.parent = parent;
    }

    /**
     * Lays out one column of rows below a top y that centres the 232-pixel block on the screen,
     * since the last row is at y+212 and 20 high, and keeps y at 6 or more. With field_22790 at
     * 300, y is 150 - 116 = 34 and the last row spans 246 to 266.
     */
    @Override
    protected void method_25426() {
        // Loads the config before any label helper below reads from it.
        ClassicAchievementConfig.ensureLoaded(class_310.method_1551());
        int cx = this.field_22789 / 2;
        int y = Math.max(6, this.field_22790 / 2 - 116);

        // page is static, so the chosen page survives the rebuilds that replace this instance and
        // later openings of the screen. Page 1 shares only the bottom row with page 0.
        if (page == 1) {
            initConveniencePage(cx, y);
            addBottomRow(cx, y);
            return;
        }

        // The mode and manual toggles relabel the clicked button itself through method_25355, so
        // they need no rebuild. Full-width rows span cx-140 to cx+140.
        this.method_37063(class_4185.method_46430(modeText(), b -> {
            ClassicAchievementConfig.cycleLayoutMode(class_310.method_1551());
            b.method_25355(modeText());
        }).method_46434(cx - 140, y, 280, 20).method_46431());
        this.method_37063(class_4185.method_46430(manualText(), b -> {
            ClassicAchievementConfig.setManualPlacement(class_310.method_1551(), !ClassicAchievementConfig.manualPlacement());
            b.method_25355(manualText());
        }).method_46434(cx - 140, y + 26, 280, 20).method_46431());

        // Each pair steps a value by a fixed amount per click: 10 for both spacings and 4 for the
        // minimum gap. These rows sit 32 apart, against 26 for the toggles above.
        addPair(cx, y + 58, horizontalText(),
                () -> ClassicAchievementConfig.adjustHorizontal(class_310.method_1551(), -10),
                () -> ClassicAchievementConfig.adjustHorizontal(class_310.method_1551(), 10));
        addPair(cx, y + 90, verticalText(),
                () -> ClassicAchievementConfig.adjustVertical(class_310.method_1551(), -10),
                () -> ClassicAchievementConfig.adjustVertical(class_310.method_1551(), 10));
        addPair(cx, y + 122, gapText(),
                () -> ClassicAchievementConfig.adjustMinGap(class_310.method_1551(), -4),
                () -> ClassicAchievementConfig.adjustMinGap(class_310.method_1551(), 4));

        // Reset, import and rollback can change every value at once, so each rebuilds the whole
        // screen instead of relabelling one button. Half-width buttons are 135 wide with a
        // 10-pixel gap, spanning cx-140 to cx-5 and cx+5 to cx+140.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.classic_achievement.placement.reset"), b -> {
            ClassicAchievementConfig.reset(class_310.method_1551());
            class_310.method_1551().method_1507(new PlacementConfigScreen(parent));
        }).method_46434(cx - 140, y + 160, 135, 20).method_46431());
        // Export changes no setting, so nothing is relabelled or rebuilt.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.classic_achievement.export"), b ->
                ClassicAchievementConfig.exportLayout(class_310.method_1551())).method_46434(cx + 5, y + 160, 135, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.classic_achievement.import"), b -> {
            ClassicAchievementConfig.importLayout(class_310.method_1551());
            class_310.method_1551().method_1507(new PlacementConfigScreen(parent));
        }).method_46434(cx - 140, y + 186, 135, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.classic_achievement.rollback"), b -> {
            ClassicAchievementConfig.rollbackBackup(class_310.method_1551());
            class_310.method_1551().method_1507(new PlacementConfigScreen(parent));
        }).method_46434(cx + 5, y + 186, 135, 20).method_46431());
        addBottomRow(cx, y);
    }

    /**
     * Both pages end with this row at y+212. The left button flips page and rebuilds, so the other
     * page's rows are built. The right button runs method_25419.
     */
    private void addBottomRow(int cx, int y) {
        this.method_37063(class_4185.method_46430(class_2561.method_43471(
                page == 0 ? "gui.classic_achievement.settings.to_convenience"
                        : "gui.classic_achievement.settings.to_placement"),
                b -> {
                    page = page == 0 ? 1 : 0;
                    class_310.method_1551().method_1507(new PlacementConfigScreen(parent));
                }).method_46434(cx - 140, y + 212, 135, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b ->
                this.method_25419()).method_46434(cx + 5, y + 212, 135, 20).method_46431());
    }

    private void initConveniencePage(int cx, int y) {
        this.method_37063(class_4185.method_46430(filterText(), b -> {
            LegacyAchievementScreen.cycleFilterMode();
            b.method_25355(filterText());
        }).method_46434(cx - 140, y, 280, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471(
                "gui.classic_achievement.next_available"), b -> {
            // The jump does nothing unless the parent is a LegacyAchievementScreen. Closing comes
            // first, so refreshPlacementSettings has already run on the parent and the parent has
            // been handed back before the jump is made on it.
            if (parent instanceof LegacyAchievementScreen screen) {
                this.method_25419();
                screen.jumpToNextAvailable();
            }
        }).method_46434(cx - 140, y + 26, 280, 20).method_46431());
        // The bookmark count is read once, when the row is built. A click closes the screen, so
        // this label is never refreshed here.
        this.method_37063(class_4185.method_46430(class_2561.method_43469(
                "gui.classic_achievement.bookmarks", ClassicAchievementConfig.bookmarkCount()), b -> {
            if (parent instanceof LegacyAchievementScreen screen) {
                this.method_25419();
                screen.jumpToNextBookmark();
            }
        }).method_46434(cx - 140, y + 52, 280, 20).method_46431());

        // The tracker is fetched once for the click handlers, while the label helpers call
        // AdvancementTracker.get() again on each relabel.
        AdvancementTracker tracker = AdvancementTracker.get();
        this.method_37063(class_4185.method_46430(trackerHudText(), b -> {
            tracker.toggleHud();
            b.method_25355(trackerHudText());
        }).method_46434(cx - 140, y + 84, 280, 20).method_46431());
        this.method_37063(class_4185.method_46430(trackerCornerText(), b -> {
            tracker.cycleCorner();
            b.method_25355(trackerCornerText());
        }).method_46434(cx - 140, y + 110, 280, 20).method_46431());
        // The clear label shows the tracker count, so relabelling after clear shows the new count.
        this.method_37063(class_4185.method_46430(trackerClearText(), b -> {
            tracker.clear();
            b.method_25355(trackerClearText());
        }).method_46434(cx - 140, y + 136, 280, 20).method_46431());
    }

    private class_2561 trackerHudText() {
        return class_2561.method_43469("gui.classic_achievement.tracker.hud",
                class_2561.method_43471(AdvancementTracker.get().hudEnabled()
                        ? "gui.classic_achievement.placement.on"
                        : "gui.classic_achievement.placement.off"));
    }

    /**
     * The translation key is built by appending cornerKey() to a fixed prefix. filterText builds
     * its key the same way from filterKey().
     */
    private class_2561 trackerCornerText() {
        return class_2561.method_43469("gui.classic_achievement.tracker.corner",
                class_2561.method_43471("gui.classic_achievement.tracker.corner."
                        + AdvancementTracker.get().cornerKey()));
    }

    private class_2561 trackerClearText() {
        return class_2561.method_43469("gui.classic_achievement.tracker.clear",
                AdvancementTracker.get().count());
    }

    private class_2561 filterText() {
        return class_2561.method_43469("gui.classic_achievement.filter",
                class_2561.method_43471("gui.classic_achievement.filter." + LegacyAchievementScreen.filterKey()));
    }

    /**
     * Builds one row of three buttons: a 24-wide minus at cx-140, a 222-wide label from cx-111 to
     * cx+111 whose action does nothing, and a 24-wide plus at cx+116, with 5 pixels between them.
     * The value is shown on the label button, not on the clicked one, so each click rebuilds the
     * screen through refreshButtons.
     */
    private void addPair(int cx, int y, class_2561 label, Runnable minus, Runnable plus) {
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u2212"), b -> {
            minus.run();
            refreshButtons();
        }).method_46434(cx - 140, y, 24, 20).method_46431());
        this.method_37063(class_4185.method_46430(label, b -> {
        }).method_46434(cx - 111, y, 222, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> {
            plus.run();
            refreshButtons();
        }).method_46434(cx + 116, y, 24, 20).method_46431());
    }

    /**
     * A fresh instance with the same parent is handed to method_1507. Since page is static, the
     * rebuild stays on the same page.
     */
    private void refreshButtons() {
        class_310.method_1551().method_1507(new PlacementConfigScreen(parent));
    }

    /**
     * Any layout mode other than TREE is labelled as auto.
     */
    private class_2561 modeText() {
        return class_2561.method_43469("gui.classic_achievement.placement.mode",
                class_2561.method_43471(ClassicAchievementConfig.layoutMode() == ClassicAchievementConfig.LayoutMode.TREE
                        ? "gui.classic_achievement.placement.mode.tree"
                        : "gui.classic_achievement.placement.mode.auto"));
    }

    private class_2561 manualText() {
        return class_2561.method_43469("gui.classic_achievement.placement.manual",
                class_2561.method_43471(ClassicAchievementConfig.manualPlacement()
                        ? "gui.classic_achievement.placement.on"
                        : "gui.classic_achievement.placement.off"));
    }

    private class_2561 horizontalText() {
        return class_2561.method_43469("gui.classic_achievement.placement.horizontal",
                ClassicAchievementConfig.horizontalSpacing());
    }

    private class_2561 verticalText() {
        return class_2561.method_43469("gui.classic_achievement.placement.vertical",
                ClassicAchievementConfig.verticalSpacing());
    }

    private class_2561 gapText() {
        return class_2561.method_43469("gui.classic_achievement.placement.min_gap",
                ClassicAchievementConfig.minNodeGap());
    }

    /**
     * Closing hands the parent to field_22787.method_1507. A LegacyAchievementScreen parent is
     * first told to refresh its placement settings.
     */
    @Override
    public void method_25419() {
        if (parent instanceof LegacyAchievementScreen screen) {
            screen.refreshPlacementSettings();
        }
        field_22787.method_1507(parent);
    }
}
