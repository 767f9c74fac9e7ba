package net.galveza.factum.classicachievement;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The state of the player's tracked-goals list: the advancement IDs being tracked, plus the HUD
 * overlay preferences (whether it's drawn, and which screen corner hosts it). Saved to a
 * properties file on every change.
 */
@Environment(EnvType.CLIENT)
final class TrackerStore {
    /** The maximum number of tracked IDs. */
    static final int MAX_TRACKED = 100;

    private static final String KEY_TRACKED = "tracked";
    private static final String KEY_HUD = "hud";
    private static final String KEY_CORNER = "corner";

    /** The screen corner the HUD panel is anchored to. */
    @Environment(EnvType.CLIENT)
    enum Corner {
        TOP_LEFT, TOP_RIGHT;

        Corner next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private final Path path;
    private final Consumer<IOException> onSaveError;

    // LinkedHashSet: toggle order is preserved and duplicates are impossible by construction.
    private final Set<String> ids = new LinkedHashSet<>();
    private boolean hudEnabled = true;   // shown by default
    private Corner corner = Corner.TOP_LEFT;
    // Bumped on every observable state change.
    private int revision;

    TrackerStore(Path path, Consumer<IOException> onSaveError) {
        this.path = path;
        // A null handler becomes a no-op, so save can report errors without checking.
        this.onSaveError = onSaveError == null ? error -> { } : onSaveError;
    }

    /** Reloads the saved state, discarding anything currently in memory. A missing or unreadable
     *  file yields defaults. */
    void load() {
        ids.clear();
        hudEnabled = true;
        corner = Corner.TOP_LEFT;
        // The revision is bumped even though nothing is saved here, so readers re-read after a
        // reload. load never writes the file.
        revision++;
        if (path == null) {
            return;
        }

        Properties props;
        try {
            // Any runtime failure while reading keeps the defaults set above.
            props = SafeProperties.load(path).properties();
        } catch (RuntimeException ignored) {
            return; // keep the defaults
        }
        if (props == null) {
            return;
        }

        String raw = props.getProperty(KEY_TRACKED, "");
        if (!raw.isBlank()) {
            // Entries are trimmed and blanks dropped, so "a;;b " yields a and b. Only the first
            // 100 distinct IDs are kept, in file order.
            for (String id : raw.split(";")) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty() && ids.size() < MAX_TRACKED) {
                    ids.add(trimmed);
                }
            }
        }
        // Any value other than "false", ignoring case, keeps the HUD on.
        hudEnabled = !"false".equalsIgnoreCase(props.getProperty(KEY_HUD, "true").trim());
        try {
            // Names must match exactly. An unknown or differently cased name falls back to
            // TOP_LEFT.
            corner = Corner.valueOf(props.getProperty(KEY_CORNER, Corner.TOP_LEFT.name()).trim());
        } catch (IllegalArgumentException ignored) {
            corner = Corner.TOP_LEFT;
        }
    }

    boolean contains(String id) {
        return id != null && ids.contains(id);
    }

    int size() {
        return ids.size();
    }

    int revision() {
        return revision;
    }

    /** Tracked IDs in toggle order — a snapshot, safe to mutate. */
    List<String> orderedIds() {
        return new ArrayList<>(ids);
    }

    boolean hudEnabled() {
        return hudEnabled;
    }

    Corner corner() {
        return corner;
    }

    /** Toggles an ID: tracks it if absent (returns {@code true}), untracks it if present
     *  (returns {@code false}). At {@link #MAX_TRACKED} the add is ignored and {@code false} is
     *  returned — callers detect that rejection via {@link #contains}/{@link #size()}, since a
     *  full list cannot distinguish it from an untrack. */
    boolean toggle(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        // Removal is tried first, so a tracked ID can still be untracked when the list is full.
        if (ids.remove(id)) {
            changed();
            return false;
        }
        if (ids.size() >= MAX_TRACKED) {
            return false;
        }
        ids.add(id);
        changed();
        return true;
    }

    /** Removes an ID; returns whether it was tracked. */
    boolean remove(String id) {
        if (id != null && ids.remove(id)) {
            changed();
            return true;
        }
        return false;
    }

    /** Removes every listed ID in one step; returns whether anything was removed. */
    boolean removeAll(Collection<String> idsToRemove) {
        if (idsToRemove == null || idsToRemove.isEmpty()) {
            return false;
        }
        // All removals are persisted by a single save rather than one per ID.
        if (!ids.removeAll(idsToRemove)) {
            return false;
        }
        changed();
        return true;
    }

    /** Untracks everything and persists the reset. */
    void clear() {
        // When there is nothing to clear, the revision is not bumped and the file is not written.
        if (ids.isEmpty()) {
            return;
        }
        ids.clear();
        changed();
    }

    void setHudEnabled(boolean enabled) {
        if (hudEnabled == enabled) {
            return;
        }
        hudEnabled = enabled;
        changed();
    }

    void cycleCorner() {
        // With two corners, this alternates between them.
        corner = corner.next();
        changed();
    }

    private void changed() {
        // The revision is bumped before saving, so the in-memory change stays visible even if the
        // write fails.
        revision++;
        save();
    }

    private void save() {
        // Without a path, the state lives only in memory.
        if (path == null) {
            return;
        }
        try {
            Properties props = new Properties();
            props.setProperty(KEY_TRACKED, String.join(";", ids));
            props.setProperty(KEY_HUD, Boolean.toString(hudEnabled));
            props.setProperty(KEY_CORNER, corner.name());
            SafeProperties.store(path, props, "Classic Achievement tracker");
        } catch (IOException e) {
            onSaveError.accept(e);
        }
    }
}
