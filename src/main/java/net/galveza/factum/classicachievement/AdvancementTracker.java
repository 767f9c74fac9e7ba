/*
 * Keeps a client-side list of tracked advancement ids, saved through a lazily loaded TrackerStore,
 * and draws them on the HUD as a corner panel of rows with an icon, a title, a criteria count and
 * a progress bar. The tracker registers itself as listener on the session's advancement manager,
 * so progress callbacks land in a map and mark the cached rows dirty. renderHud rebuilds the rows
 * only when they are dirty, when the store's revision has changed, or when a finished row's
 * display time has run out. A finished entry stays visible for five seconds and is then removed
 * from the store. While the advancements screen is open the panel is hidden and the tracker is not
 * attached to the manager.
 */
package net.galveza.factum.classicachievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_161;
import net.minecraft.class_167;
import net.minecraft.class_178;
import net.minecraft.class_1799;
import net.minecraft.class_185;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_632;
import net.minecraft.class_634;

@Environment(EnvType.CLIENT)
final class AdvancementTracker implements class_632.class_633 {
    @Environment(EnvType.CLIENT)
    enum ToggleResult { ADDED, REMOVED, FULL }

    /**
     * Single shared instance; the constructor is private, and the HUD callback and get() both use
     * this instance.
     */
    private static final AdvancementTracker INSTANCE = new AdvancementTracker();

    static AdvancementTracker get() {
        return INSTANCE;
    }

    /**
     * Rows past this cap are not built but are counted in hiddenCount and summarised in a "more"
     * line.
     */
    private static final int MAX_VISIBLE = 6;
    /**
     * Five seconds in System.nanoTime units, which is how long a finished entry stays on the
     * panel.
     */
    private static final long DONE_SHOW_NANOS = 5_000_000_000L;

    private static final int PANEL_W = 150;
    private static final int HEADER_H = 12;
    private static final int ROW_H = 20;
    private static final int MARGIN = 6;

    /**
     * Created and loaded on first use by store(), never in the constructor.
     */
    private TrackerStore store;
    /**
     * Manager currently sending callbacks here; null forces renderHud to attach again on the next
     * frame.
     */
    private class_632 attached;
    /**
     * Last manager attached to; a different instance counts as a new session and resets pending
     * and completedAt.
     */
    private class_632 lastSession;
    private boolean screenOpen;

    /**
     * One precomputed panel row, with the title already trimmed to fit and the width of the
     * right-hand text already measured, so drawing needs no layout work.
     */
    @Environment(EnvType.CLIENT)
    private static final class Entry {
        final String id;
        final String title;
        final String rightText;
        final int rightWidth;
        final int have;
        final int total;
        final boolean done;
        final class_1799 icon;

        Entry(String id, String title, String rightText, int rightWidth,
              int have, int total, boolean done, class_1799 icon) {
            this.id = id;
            this.title = title;
            this.rightText = rightText;
            this.rightWidth = rightWidth;
            this.have = have;
            this.total = total;
            this.done = done;
            this.icon = icon;
        }
    }

    /**
     * Latest criteria progress per advancement id, filled by method_2865 and cleared whenever the
     * tracker attaches to a manager.
     */
    private final Map<class_2960, class_167> progress = new HashMap<>();
    /**
     * Tracked ids that have been seen unfinished; only these start the display timer when they
     * finish.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * nanoTime at which each pending id was first seen finished.
     */
    private final Map<String, Long> completedAt = new HashMap<>();

    /**
     * Starts true so the first render builds the rows.
     */
    private boolean entriesDirty = true;
    /**
     * Store revision the current rows were built against, compared on every frame.
     */
    private int builtRevision = -1;
    /**
     * Earliest moment a shown finished row runs out of time; Long.MAX_VALUE means none is timing.
     */
    private long nextExpiryNanos = Long.MAX_VALUE;

    private List<Entry> entries = List.of();
    private int hiddenCount;
    private String headerText = "";
    private String moreText = "";

    private AdvancementTracker() {
    }

    static void registerHud() {
        HudRenderCallback.EVENT.register((graphics, tickDelta) -> INSTANCE.renderHud(graphics));
    }

    /**
     * Loads tracker.properties from the mod's config root on first call; failures while saving are
     * only logged as warnings.
     */
    private TrackerStore store() {
        if (this.store == null) {
            TrackerStore created = new TrackerStore(
                    ClassicAchievementConfig.rootDir(class_310.method_1551()).resolve("tracker.properties"),
                    error -> ClassicAchievementMod.LOGGER.warn("Could not save the achievement tracker settings", error)
            );
            created.load();
            this.store = created;
        }
        return this.store;
    }

    boolean isTracked(String id) {
        return store().contains(id);
    }

    int revision() {
        return store().revision();
    }

    List<String> trackedIds() {
        return store().orderedIds();
    }

    int count() {
        return store().size();
    }

    /**
     * The result comes from comparing membership before and after the store toggles: tracked
     * before means REMOVED, present afterwards means ADDED, otherwise the store did not add it and
     * FULL is returned.
     */
    ToggleResult toggle(String id) {
        TrackerStore trackerStore = store();
        boolean was = trackerStore.contains(id);
        trackerStore.toggle(id);
        entriesDirty = true;
        if (was) {
            pending.remove(id);
            completedAt.remove(id);
            return ToggleResult.REMOVED;
        }
        if (trackerStore.contains(id)) {
            return ToggleResult.ADDED;
        }
        return ToggleResult.FULL;
    }

    boolean hudEnabled() {
        return store().hudEnabled();
    }

    void toggleHud() {
        TrackerStore trackerStore = store();
        trackerStore.setHudEnabled(!trackerStore.hudEnabled());
    }

    String cornerKey() {
        return store().corner().name().toLowerCase(Locale.ROOT);
    }

    void cycleCorner() {
        store().cycleCorner();
    }

    void clear() {
        store().clear();
        pending.clear();
        completedAt.clear();
        entriesDirty = true;
    }


    /**
     * Hides the panel; clearing attached makes the next attach, from screenClosed or renderHud,
     * register this listener again.
     */
    void screenOpened() {
        screenOpen = true;
        attached = null;
    }

    void screenClosed(class_632 advancements) {
        screenOpen = false;
        if (advancements == null) {
            return;
        }
        // With nothing tracked, the manager's listener is set to null instead of to this tracker.
        if (store().size() > 0) {
            attach(advancements);
        } else {
            advancements.method_2862(null);
        }
    }

    /**
     * Registers this tracker on the manager after clearing progress, so only callbacks that arrive
     * after registration fill it.
     */
    private void attach(class_632 advancements) {
        if (lastSession != advancements) {
            lastSession = advancements;
            pending.clear();
            completedAt.clear();
        }
        attached = advancements;
        progress.clear();
        entriesDirty = true;
        advancements.method_2862(this);
    }

    @Override
    public void method_2865(class_161 advancement, class_167 advancementProgress) {
        // Keyed by the advancement's identifier, replacing any earlier progress for it.
        progress.put(advancement.method_688(), advancementProgress);
        entriesDirty = true;
    }

    @Override
    public void method_2866(class_161 advancement) {
    }

    @Override
    public void method_723(class_161 advancement) {
        entriesDirty = true;
    }

    @Override
    public void method_720(class_161 advancement) {
        forgetAdvancement(advancement);
    }

    @Override
    public void method_721(class_161 advancement) {
        entriesDirty = true;
    }

    @Override
    public void method_719(class_161 advancement) {
        forgetAdvancement(advancement);
    }

    /**
     * Drops all per-id state for a removed advancement; the identifier's string form is the same
     * key the store and the timing maps use.
     */
    private void forgetAdvancement(class_161 advancement) {
        if (advancement == null) {
            return;
        }
        class_2960 id = advancement.method_688();
        progress.remove(id);
        String key = id.toString();
        pending.remove(key);
        completedAt.remove(key);
        entriesDirty = true;
    }

    /**
     * Clears everything the tracker derived from the manager, including any pending expiry.
     */
    @Override
    public void method_722() {
        progress.clear();
        pending.clear();
        completedAt.clear();
        nextExpiryNanos = Long.MAX_VALUE;
        entriesDirty = true;
    }

  
    /**
     * Walks the tracked ids in store order. Ids that do not parse, are unknown to the manager,
     * have no display or have no progress yet are skipped for this rebuild but stay in the store.
     * Finished ids are either timed or pruned, and the rest become rows up to MAX_VISIBLE.
     */
    private void rebuild(class_310 mc, class_632 advancements, TrackerStore trackerStore, long nowNanos) {
        entriesDirty = false;
        class_327 font = mc.field_1772;
        List<String> prune = new ArrayList<>();
        List<Entry> built = new ArrayList<>();
        long expiry = Long.MAX_VALUE;
        int hidden = 0;

        String takenText = class_2561.method_43471("achievement.taken").getString();
        // Indexes the manager's nodes by identifier so each tracked id is found with one lookup.
        Map<class_2960, AdvancementNode> nodesById = new HashMap<>();
        for (AdvancementNode node : AdvancementCompatibility.nodes(advancements)) {
            nodesById.put(node.holder().id(), node);
        }

        for (String id : trackerStore.orderedIds()) {
            class_2960 identifier;
            try {
                identifier = class_2960.method_12829(id);
            } catch (RuntimeException e) {
                continue;
            }
            AdvancementNode node = nodesById.get(identifier);
            if (node == null) {
                continue;
            }
            class_185 display = node.advancement().display().orElse(null);
            if (display == null) {
                continue;
            }
            class_167 criteriaProgress = progress.get(identifier);
            if (criteriaProgress == null) {
                continue;
            }

            boolean done = criteriaProgress.method_740();
            if (done) {
                Long completedTime = completedAt.get(id);
                if (completedTime == null) {
                    // Done without ever having been seen unfinished: drop it
                    // right away instead of showing it.
                    if (!pending.remove(id)) {
                        prune.add(id);
                        continue;
                    }
                    completedTime = nowNanos;
                    completedAt.put(id, completedTime);
                }
                // For example, a row finished at t is pruned by the first rebuild at or after t +
                // 5 s.
                if (nowNanos - completedTime >= DONE_SHOW_NANOS) {
                    prune.add(id);
                    continue;
                }
                // Keeps the earliest end time across rows so renderHud rebuilds exactly when the
                // first of them runs out.
                expiry = Math.min(expiry, completedTime + DONE_SHOW_NANOS);
            } else {
                // Unfinished again, for example after progress was revoked, so any old completion
                // time is dropped.
                pending.add(id);
                completedAt.remove(id);
            }

            // The timing bookkeeping above runs before this cap, so hidden entries still expire
            // and get pruned.
            if (built.size() >= MAX_VISIBLE) {
                hidden++;
                continue;
            }

            // The total is the number of criteria in the advancement's criteria map; a finished
            // entry shows all of them as met.
            Set<String> names = node.advancement().criteria().keySet();
            int total = names.size();
            int have = 0;
            if (done) {
                have = total;
            } else {
                for (String name : names) {
                    class_178 criterion = criteriaProgress.method_737(name);
                    if (criterion != null && criterion.method_784()) {
                        have++;
                    }
                }
            }
            String right;
            if (done) {
                right = takenText;
            } else if (total > 1) {
                right = have + "/" + total;
            } else {
                right = "";
            }
            int rightWidth = right.isEmpty() ? 0 : font.method_1727(right);
            // Title width is the panel minus 6 for padding, 24 for the icon and the right text
            // plus a 4 gap; for example right text 17 wide gives 150 - 6 - 24 - 21 = 99.
            int titleRoom = PANEL_W - 6 - 24 - (rightWidth > 0 ? rightWidth + 4 : 0);
            String title = TextFit.fit(display.method_811().getString(), titleRoom, s -> font.method_1727(s));

            built.add(new Entry(id, title, right, rightWidth, have, total, done, display.method_821()));
        }

        // Removal waits until after the loop over orderedIds, and the timing maps are cleared for
        // the same ids.
        if (!prune.isEmpty()) {
            trackerStore.removeAll(prune);
            for (String id : prune) {
                completedAt.remove(id);
                pending.remove(id);
            }
        }

        this.entries = built;
        this.hiddenCount = hidden;
        this.nextExpiryNanos = expiry;
        // Read after removeAll, so the revision left by pruning is the one recorded.
        this.builtRevision = trackerStore.revision();
        // The header counts every tracked id in the store, including hidden and skipped ones.
        this.headerText = class_2561.method_43469("gui.classic_achievement.tracker.title", trackerStore.size()).getString();
        this.moreText = hidden > 0
                ? class_2561.method_43469("gui.classic_achievement.tracker.more", hidden).getString()
                : "";
    }

    /**
     * Draws nothing while the screen is open, while the HUD is off, or when nothing is tracked.
     */
    private void renderHud(class_332 graphics) {
        TrackerStore trackerStore = store();
        if (screenOpen || !trackerStore.hudEnabled() || trackerStore.size() == 0) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_634 connection = mc.method_1562();
        // With no connection, attached is forgotten so the next session's manager gets attached.
        if (connection == null) {
            attached = null;
            return;
        }
        class_632 advancements = connection.method_2869();
        if (advancements != attached) {
            attach(advancements);
        }

        long nowNanos = System.nanoTime();
        // Comparing the difference rather than the raw values stays correct if nanoTime wraps.
        if (nextExpiryNanos != Long.MAX_VALUE && nowNanos - nextExpiryNanos >= 0L) {
            entriesDirty = true;
        }
        if (entriesDirty || builtRevision != trackerStore.revision()) {
            rebuild(mc, advancements, trackerStore, nowNanos);
        }
        List<Entry> list = entries;
        if (list.isEmpty()) {
            return;
        }

        class_327 font = mc.field_1772;
        // Height is header, rows, an optional "more" line and 3 padding; for example 3 rows plus
        // hidden entries gives 12 + 60 + 11 + 3 = 86.
        int height = HEADER_H + list.size() * ROW_H + (hiddenCount > 0 ? 11 : 0) + 3;
        // TOP_RIGHT anchors to the scaled window width; any other corner places the panel at the
        // left margin, and y is always the top margin.
        int x = trackerStore.corner() == TrackerStore.Corner.TOP_RIGHT
                ? mc.method_22683().method_4486() - PANEL_W - MARGIN
                : MARGIN;
        int y = MARGIN;

        graphics.method_25294(x, y, x + PANEL_W, y + height, 0x90000000);
        graphics.method_51433(font, headerText, x + 4, y + 3, 0xFFFFD83A, true);

        int rowY = y + HEADER_H;
        for (Entry entry : list) {
            drawIcon(graphics, mc, entry, x + 3, rowY + 2);
            int textX = x + 24;
            int accent = entry.done ? 0xFF90C878 : 0xFFFFFFFF;
            graphics.method_51433(font, entry.title, textX, rowY + 2, accent, true);
            if (!entry.rightText.isEmpty()) {
                graphics.method_51433(font, entry.rightText,
                        x + PANEL_W - 4 - entry.rightWidth, rowY + 2,
                        entry.done ? 0xFF90C878 : 0xFFA0A0A0, false);
            }
            // The bar runs from the text column to 4 pixels before the panel edge: 150 - 24 - 4 =
            // 122.
            int barW = PANEL_W - 24 - 4;
            int barY = rowY + 12;
            graphics.method_25294(textX, barY, textX + barW, barY + 4, 0xFF1A1A1A);
            int filled;
            // With no criteria the bar is either full or empty, and no division by zero occurs.
            if (entry.total <= 0) {
                filled = entry.done ? barW : 0;
            } else {
                // Widened to long before multiplying; for example 2 of 3 criteria fills 122 * 2 /
                // 3 = 81 pixels.
                filled = (int) ((long) barW * entry.have / entry.total);
            }
            if (filled > 0) {
                graphics.method_25294(textX, barY, textX + filled, barY + 4,
                        entry.done ? 0xFF55CC55 : 0xFF40B0E0);
            }
            rowY += ROW_H;
        }
        if (hiddenCount > 0) {
            graphics.method_51433(font, moreText, x + 4, rowY + 1, 0xFFA0A0A0, false);
        }
    }

    private void drawIcon(class_332 graphics, class_310 mc, Entry entry, int x, int y) {
        graphics.method_51427(entry.icon, x, y);
    }
}
