/*
 * Keeps layout settings and node positions for each namespace, plus global sets of hidden tabs and
 * bookmarks, in static collections, and mirrors them to properties files under a folder resolved
 * from the class_310 argument. ensureLoaded runs load once; load moves a legacy file into the
 * vanilla profile, reads the placement file in each namespace subfolder, then reloads hidden tabs
 * and bookmarks. Getters read the profile for activeNamespace, while position lookups choose a
 * profile from the prefix of the id before its colon. Setters that change stored data write the
 * affected file at once, apart from rememberAdvancement when save is false. Export, import, backup
 * and rollback move whole sets of profiles through pretty-printed JSON.
 */
package net.galveza.factum.classicachievement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ClassicAchievementConfig {
    /**
     * TREE is the default, the fallback for unreadable names in readProfile, and the value reset
     * restores; cycleLayoutMode flips between the two.
     */
    @Environment(EnvType.CLIENT)
    public enum LayoutMode { TREE, AUTO }

    /**
     * Used only for the export and backup JSON files; the properties files go through
     * SafeProperties.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Folder under config that holds one subfolder per namespace, the backups folder, and the
     * global tab, bookmark and export files.
     */
    private static final String ROOT_DIR = "classic_achievement";
    private static final String CONFIG_FILE = "placement.properties";
    private static final String VANILLA_NAMESPACE = "minecraft";
    /**
     * Sits directly in the config folder rather than under ROOT_DIR; load copies it into the
     * vanilla profile once and then deletes it.
     */
    private static final String LEGACY_FILE = "classic_achievement.properties";
    private static final String EXPORT_FILE = "layout_export.json";
    private static final String HIDDEN_TABS_FILE = "hidden_tabs.properties";
    /**
     * After writing a backup, createBackup deletes the oldest regular files in the backups folder
     * until this many remain.
     */
    private static final int MAX_BACKUPS = 3;
    /**
     * Written with every saved or exported profile; auto positions read back with a different
     * value are dropped, so raising it discards every cached auto position on the next load or
     * import.
     */
    private static final int AUTO_LAYOUT_VERSION = 2;

    private ClassicAchievementConfig() {
    }

    /**
     * Keyed by the raw namespace string, not the cleaned folder name; after load the vanilla
     * profile comes first in iteration and export order.
     */
    private static final Map<String, Profile> profiles = new LinkedHashMap<>();
    /**
     * Root ids of hidden tabs; insertion order is kept, so the saved list keeps the order in which
     * tabs were hidden.
     */
    private static final Set<String> hiddenTabs = new LinkedHashSet<>();
    /**
     * Never null or blank, since setActiveNamespace maps both to the vanilla namespace.
     */
    private static String activeNamespace = VANILLA_NAMESPACE;
    /**
     * Set only by ensureLoaded; calling load directly leaves it unchanged.
     */
    private static boolean loaded = false;
    /**
     * Starts at zero and rises once per load and once per saveProfile call, so an import of three
     * namespaces raises it by three.
     */
    private static int revision = 0;
    private static final String BOOKMARKS_FILE = "bookmarks.properties";

    // Incremented on every load and save of placement settings
    public static int revision() {
        return revision;
    }

    /**
     * Settings for one namespace; the field defaults match what reset restores. Positions are
     * two-element arrays holding x then y; manual ones come from setManualPosition, auto ones from
     * rememberAdvancement with generatedByAutoLayout set.
     */
    @Environment(EnvType.CLIENT)
    private static final class Profile {
        private LayoutMode layoutMode = LayoutMode.TREE;
        private int horizontalSpacing = 90;
        private int verticalSpacing = 85;
        private int minNodeGap = 40;
        private boolean manualPlacement = false;
        private final Map<String, int[]> manualPositions = new LinkedHashMap<>();
        private final Map<String, int[]> autoPositions = new LinkedHashMap<>();
        private final Set<String> knownAdvancements = new LinkedHashSet<>();
    }

    /**
     * These three flags are fixed values and read no file.
     */
    public static boolean olderUi() { return false; }

    public static boolean hidePage() { return false; }

    public static boolean protectVanillaTabs() { return true; }

    /**
     * load catches its own exceptions, so loaded becomes true even when reading failed, and later
     * calls do not retry.
     */
    public static void ensureLoaded(class_310 minecraft) {
        if (loaded) {
            return;
        }

        load(minecraft);
        loaded = true;
    }

    public static Path rootDir(class_310 minecraft) {
        return rootPath(minecraft);
    }

    /**
     * Resolves config and then ROOT_DIR under the path held in field_1697.
     */
    private static Path rootPath(class_310 minecraft) {
        return minecraft.field_1697.toPath()
                .resolve("config")
                .resolve(ROOT_DIR);
    }

    /**
     * Gives <root>/<cleaned namespace>/placement.properties.
     */
    private static Path profilePath(class_310 minecraft, String namespace) {
        return rootPath(minecraft).resolve(safeNamespace(namespace)).resolve(CONFIG_FILE);
    }

    /**
     * Null or blank gives "unknown"; every character other than letters, digits, dot, underscore
     * and hyphen becomes an underscore, so "my mod/x" turns into "my_mod_x".
     */
    private static String safeNamespace(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return "unknown";
        }
        return namespace.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Also creates an empty in-memory profile for the namespace, but writes no file.
     */
    public static void setActiveNamespace(String namespace) {
        activeNamespace = namespace == null || namespace.isBlank() ? VANILLA_NAMESPACE : namespace;
        ensureProfile(activeNamespace);
    }

    public static String activeNamespace() {
        return activeNamespace;
    }

    // tabs
    public static boolean isTabHidden(String rootId) {
        return rootId != null && hiddenTabs.contains(rootId);
    }

    /**
     * A read-only view of the live set, so it reflects later hide and show calls.
     */
    public static Set<String> hiddenTabs() {
        return Collections.unmodifiableSet(hiddenTabs);
    }

    /**
     * Null or blank ids are ignored without a save; otherwise the whole file is rewritten even
     * when the set did not change.
     */
    public static void setTabHidden(class_310 minecraft, String rootId, boolean hidden) {
        if (rootId == null || rootId.isBlank()) {
            return;
        }
        if (hidden) {
            hiddenTabs.add(rootId);
        } else {
            hiddenTabs.remove(rootId);
        }
        saveHiddenTabs(minecraft);
    }

    private static Path hiddenTabsPath(class_310 minecraft) {
        return rootPath(minecraft).resolve(HIDDEN_TABS_FILE);
    }

    /**
     * Clearing first means a missing or unreadable file leaves no tab hidden. The value splits on
     * semicolons and trims each id, skipping blanks: "a:b; c:d;;" gives a:b and c:d. Any exception
     * is swallowed.
     */
    private static void loadHiddenTabs(class_310 minecraft) {
        hiddenTabs.clear();
        try {
            Properties p = loadSafely(hiddenTabsPath(minecraft));
            if (p == null) {
                return;
            }
            String raw = p.getProperty("hiddenTabs", "");
            if (!raw.isBlank()) {
                for (String id : raw.split(";")) {
                    if (!id.isBlank()) hiddenTabs.add(id.trim());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the parent folder first; an IOException is passed to logSaveFailure rather than
     * thrown.
     */
    private static void saveHiddenTabs(class_310 minecraft) {
        try {
            Path path = hiddenTabsPath(minecraft);
            Files.createDirectories(path.getParent());
            Properties p = new Properties();
            p.setProperty("hiddenTabs", String.join(";", hiddenTabs));
            SafeProperties.store(path, p, "Classic Achievement hidden tabs");
        } catch (IOException e) {
            logSaveFailure("hidden tabs", e);
        }
    }

    // bookmarks
    private static final Set<String> bookmarks = new LinkedHashSet<>();

    public static boolean isBookmarked(String id) {
        return id != null && bookmarks.contains(id);
    }

    /**
     * Returns a new sorted copy, in natural string order, so callers may change it freely: "b:a"
     * comes after "a:z".
     */
    public static List<String> bookmarkIds() {
        List<String> list = new ArrayList<>(bookmarks);
        Collections.sort(list);
        return list;
    }

    public static int bookmarkCount() {
        return bookmarks.size();
    }

    /**
     * Bumped on each toggle and on each bookmark load, even when the load finds no file.
     */
    private static int bookmarkRevision = 0;

    public static int bookmarkRevision() {
        return bookmarkRevision;
    }

    /**
     * Set.add returns false when the id is already present, and that case removes it instead; the
     * result is true only when the id is now bookmarked. The file is rewritten on every valid
     * call.
     */
    public static boolean toggleBookmark(class_310 minecraft, String id) {
        if (id == null || id.isBlank()) return false;
        boolean added = bookmarks.add(id);
        if (!added) {
            bookmarks.remove(id);
        }
        bookmarkRevision++;
        saveBookmarks(minecraft);
        return added;
    }

    private static Path bookmarksPath(class_310 minecraft) {
        return rootPath(minecraft).resolve(BOOKMARKS_FILE);
    }

    /**
     * Same format and rules as loadHiddenTabs, but under the key "bookmarks".
     */
    private static void loadBookmarks(class_310 minecraft) {
        bookmarks.clear();
        bookmarkRevision++;
        try {
            Properties p = loadSafely(bookmarksPath(minecraft));
            if (p == null) {
                return;
            }
            String raw = p.getProperty("bookmarks", "");
            if (!raw.isBlank()) {
                for (String id : raw.split(";")) {
                    if (!id.isBlank()) bookmarks.add(id.trim());
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void saveBookmarks(class_310 minecraft) {
        try {
            Path path = bookmarksPath(minecraft);
            Files.createDirectories(path.getParent());
            Properties p = new Properties();
            p.setProperty("bookmarks", String.join(";", bookmarks));
            SafeProperties.store(path, p, "Classic Achievement bookmarks");
        } catch (IOException e) {
            logSaveFailure("bookmarks", e);
        }
    }

    /**
     * Loads on first use, makes sure vanilla and each given namespace have an in-memory profile,
     * and writes a default file only for namespaces that have none on disk, leaving existing files
     * alone. The catch sits outside the loop, so one failure skips all remaining namespaces.
     */
    public static void ensureNamespaceProfiles(class_310 minecraft, Iterable<String> namespaces) {
        ensureLoaded(minecraft);
        ensureProfile(VANILLA_NAMESPACE);
        try {
            for (String namespace : namespaces) {
                if (namespace == null || namespace.isBlank()) {
                    continue;
                }
                ensureProfile(namespace);
                Path path = profilePath(minecraft, namespace);
                if (!Files.exists(path)) {
                    saveProfile(minecraft, namespace);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Null or blank maps to the vanilla key; otherwise returns the existing profile or inserts and
     * returns a fresh default one.
     */
    private static Profile ensureProfile(String namespace) {
        return profiles.computeIfAbsent(namespace == null || namespace.isBlank() ? VANILLA_NAMESPACE : namespace,
                ignored -> new Profile());
    }

    /**
     * Clears every profile before reading, so profiles created only in memory are lost. Migration
     * runs only while the vanilla placement file is absent, so it never overwrites a newer file.
     */
    public static void load(class_310 minecraft) {
        revision++;
        profiles.clear();
        ensureProfile(VANILLA_NAMESPACE);

        try {
            Path legacy = minecraft.field_1697.toPath().resolve("config").resolve(LEGACY_FILE);
            if (Files.exists(legacy) && !Files.exists(profilePath(minecraft, VANILLA_NAMESPACE))) {
                Properties p = new Properties();
                try (InputStream in = Files.newInputStream(legacy)) {
                    p.load(in);
                }
                // The legacy contents are written out in the new format before the old file is
                // deleted; if deleting fails, the new vanilla file now exists and the migration
                // does not repeat.
                readProfile(p, profiles.get(VANILLA_NAMESPACE));
                saveProfile(minecraft, VANILLA_NAMESPACE);
                try {
                    Files.deleteIfExists(legacy);
                } catch (IOException ignored) {
                }
            }

            Path root = rootPath(minecraft);
            if (Files.exists(root)) {
                // Each subfolder except backups is taken as a namespace named after the folder; a
                // missing or unreadable placement file leaves that profile at its defaults.
                try (Stream<Path> dirs = Files.list(root)) {
                    dirs.filter(Files::isDirectory)
                            .filter(dir -> !"backups".equals(dir.getFileName().toString()))
                            .forEach(dir -> {
                                String namespace = dir.getFileName().toString();
                                Profile profile = ensureProfile(namespace);
                                loadProfileFile(dir.resolve(CONFIG_FILE), profile);
                            });
                }
            }
            // Writes the vanilla defaults when neither migration nor an earlier save produced the
            // file.
            if (!Files.exists(profilePath(minecraft, VANILLA_NAMESPACE))) {
                saveProfile(minecraft, VANILLA_NAMESPACE);
            }
        } catch (Exception ignored) {
        }
        // Outside the try block, so a failure while loading profiles does not stop tabs and
        // bookmarks from loading.
        loadHiddenTabs(minecraft);
        loadBookmarks(minecraft);
    }

    /**
     * An exception inside readProfile is swallowed, leaving whichever fields were set before it.
     */
    private static void loadProfileFile(Path path, Profile profile) {
        Properties p = loadSafely(path);
        if (p == null) {
            return;
        }
        try {
            readProfile(p, profile);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared by every kind of save, so any mix of five failures silences all later ones for the
     * life of the class.
     */
    private static final AtomicInteger SAVE_FAILURES_LOGGED = new AtomicInteger();

    /**
     * Only adds a warning, which differs by whether a backup was used; the properties returned may
     * be null, and each caller checks for that.
     */
    private static Properties loadSafely(Path path) {
        SafeProperties.Loaded loaded = SafeProperties.load(path);
        if (loaded.primaryWasCorrupt()) {
            if (loaded.fromBackup()) {
                ClassicAchievementMod.LOGGER.warn(
                        "Config file {} was corrupt; restored from backup (corrupt copy kept as .corrupt)", path);
            } else {
                ClassicAchievementMod.LOGGER.warn(
                        "Config file {} is corrupt and has no usable backup; using defaults (corrupt copy kept as .corrupt)", path);
            }
        }
        return loaded.properties();
    }

    // Only the first few save failures are logged
    private static void logSaveFailure(String what, IOException e) {
        // The count rises before the check, so failures one to five are logged and the sixth and
        // later are not.
        if (SAVE_FAILURES_LOGGED.incrementAndGet() <= 5) {
            ClassicAchievementMod.LOGGER.warn("Could not save Classic Achievement {}", what, e);
        }
    }

    /**
     * Scalars fall back to the profile's current values when a key is missing or not a number, and
     * are clamped to their ranges; the three collections are cleared and rebuilt from the file.
     */
    private static void readProfile(Properties p, Profile profile) {
        try {
            // An unknown name resets to TREE rather than keeping the previous mode.
            profile.layoutMode = LayoutMode.valueOf(p.getProperty("layoutMode", profile.layoutMode.name()));
        } catch (IllegalArgumentException ignored) {
            profile.layoutMode = LayoutMode.TREE;
        }
        // "250" clamps to 180, "30" to 60, and "abc" or a missing key keeps the current value.
        profile.horizontalSpacing = clampInt(p.getProperty("horizontalSpacing"), profile.horizontalSpacing, 60, 180);
        profile.verticalSpacing = clampInt(p.getProperty("verticalSpacing"), profile.verticalSpacing, 60, 180);
        profile.minNodeGap = clampInt(p.getProperty("minNodeGap"), profile.minNodeGap, 26, 100);
        // Any text other than "true", in any case, reads as false.
        profile.manualPlacement = Boolean.parseBoolean(p.getProperty("manualPlacement",
                Boolean.toString(profile.manualPlacement)));
        profile.manualPositions.clear();
        profile.autoPositions.clear();
        profile.knownAdvancements.clear();

        // Keys look like position.<id>=x,y. The split limit of 2 means "1,2,3" leaves "2,3" as y,
        // which fails to parse, so the entry is skipped; "12, -4" trims to {12, -4}.
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("position.")) {
                continue;
            }
            String id = key.substring("position.".length());
            String[] xy = p.getProperty(key, "").split(",", 2);
            if (xy.length != 2) {
                continue;
            }
            try {
                profile.manualPositions.put(id, new int[]{Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())});
            } catch (NumberFormatException ignored) {
            }
        }

        // Same parsing as manual positions, for keys starting with autoPosition.
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("autoPosition.")) {
                continue;
            }
            String id = key.substring("autoPosition.".length());
            String[] xy = p.getProperty(key, "").split(",", 2);
            if (xy.length != 2) {
                continue;
            }
            try {
                profile.autoPositions.put(id, new int[]{Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())});
            } catch (NumberFormatException ignored) {
            }
        }
        // Auto positions from another layout version are discarded
        if (clampInt(p.getProperty("autoLayoutVersion"), 0, 0, Integer.MAX_VALUE) != AUTO_LAYOUT_VERSION) {
            // A file without the key parses to the fallback 0, which does not match, so its auto
            // positions are dropped too.
            profile.autoPositions.clear();
        }

        // Semicolon list, trimmed, blanks skipped, as with tabs and bookmarks.
        String known = p.getProperty("knownAdvancements", "");
        if (!known.isBlank()) {
            for (String id : known.split(";")) {
                if (!id.isBlank()) {
                    profile.knownAdvancements.add(id.trim());
                }
            }
        }

        // old save format: "id=x,y;id=x,y"
        String encoded = p.getProperty("manualPositions", "");
        // Read after the position keys, so for an id present in both forms this format wins. Parts
        // are not trimmed, so "a:b=3, 4" fails to parse and is skipped, while "a:b=3,4;c:d=5,6"
        // yields two entries.
        if (!encoded.isBlank()) {
            for (String entry : encoded.split(";")) {
                String[] parts = entry.split("=", 2);
                if (parts.length != 2) {
                    continue;
                }
                try {
                    String[] xy = parts[1].split(",", 2);
                    if (xy.length == 2) {
                        profile.manualPositions.put(parts[0],
                                new int[]{Integer.parseInt(xy[0]), Integer.parseInt(xy[1])});
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds a fresh Properties each time, so removed positions disappear from the file; revision
     * rises even when writing fails, and the profile is created if absent.
     */
    private static void saveProfile(class_310 minecraft, String namespace) {
        revision++;
        Profile profile = ensureProfile(namespace);
        Path path = profilePath(minecraft, namespace);
        try {
            Files.createDirectories(path.getParent());
            Properties p = new Properties();
            p.setProperty("layoutMode", profile.layoutMode.name());
            p.setProperty("horizontalSpacing", Integer.toString(profile.horizontalSpacing));
            p.setProperty("verticalSpacing", Integer.toString(profile.verticalSpacing));
            p.setProperty("minNodeGap", Integer.toString(profile.minNodeGap));
            p.setProperty("manualPlacement", Boolean.toString(profile.manualPlacement));
            for (Map.Entry<String, int[]> entry : profile.manualPositions.entrySet()) {
                int[] pos = entry.getValue();
                p.setProperty("position." + entry.getKey(), pos[0] + "," + pos[1]);
            }
            for (Map.Entry<String, int[]> entry : profile.autoPositions.entrySet()) {
                int[] pos = entry.getValue();
                p.setProperty("autoPosition." + entry.getKey(), pos[0] + "," + pos[1]);
            }
            p.setProperty("knownAdvancements", String.join(";", profile.knownAdvancements));
            p.setProperty("autoLayoutVersion", Integer.toString(AUTO_LAYOUT_VERSION));
            SafeProperties.store(path, p, "Classic Achievement placement settings for namespace: " + namespace);
        } catch (IOException e) {
            logSaveFailure("placement settings for namespace " + namespace, e);
        }
    }

    /**
     * Creates the active profile on demand, so getters never see null.
     */
    private static Profile activeProfile() {
        return ensureProfile(activeNamespace);
    }

    /**
     * For example clamp(200, 60, 180) gives 180 and clamp(10, 60, 180) gives 60.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Any parse failure, null included, returns the fallback without clamping: clampInt(null, 90,
     * 60, 180) gives 90.
     */
    private static int clampInt(String value, int fallback, int min, int max) {
        try {
            return clamp(Integer.parseInt(value), min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * These getters read the active namespace's profile, not the namespace of any particular id.
     */
    public static LayoutMode layoutMode() { return activeProfile().layoutMode; }

    public static int horizontalSpacing() { return activeProfile().horizontalSpacing; }

    public static int verticalSpacing() { return activeProfile().verticalSpacing; }

    public static int minNodeGap() { return activeProfile().minNodeGap; }

    public static boolean manualPlacement() { return activeProfile().manualPlacement; }

    /**
     * The profile is chosen from the id's own prefix, not the active namespace, and is created if
     * absent. A manual position wins over an auto one, and a copy is returned so callers cannot
     * change the stored array.
     */
    public static int[] getManualPosition(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        String namespace = namespaceFromId(id);
        Profile profile = ensureProfile(namespace);
        int[] p = profile.manualPositions.get(id);
        if (p == null) {
            p = profile.autoPositions.get(id);
        }
        return p == null ? null : new int[]{p[0], p[1]};
    }

    public static boolean isKnown(String id) {
        // Also creates an empty profile for an unseen namespace as a side effect.
        return id != null && !id.isBlank() && ensureProfile(namespaceFromId(id)).knownAdvancements.contains(id);
    }

    /**
     * True for either a manual or an auto position; same profile choice as getManualPosition.
     */
    public static boolean hasSavedPosition(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        Profile p = ensureProfile(namespaceFromId(id));
        return p.manualPositions.containsKey(id) || p.autoPositions.containsKey(id);
    }

    /**
     * Always writes the id's namespace file.
     */
    public static void rememberAdvancement(class_310 minecraft, String id, int x, int y, boolean generatedByAutoLayout) {
        rememberAdvancement(minecraft, id, x, y, generatedByAutoLayout, true);
    }

    /**
     * Marks the id known; an auto position is stored only when it came from auto layout and no
     * manual position exists, so manual placement is never shadowed. With save false, nothing is
     * written until that namespace is saved later; saveActiveProfile helps only if it is the
     * active one.
     */
    public static void rememberAdvancement(class_310 minecraft, String id, int x, int y, boolean generatedByAutoLayout, boolean save) {
        if (id == null || id.isBlank()) {
            return;
        }
        String namespace = namespaceFromId(id);
        Profile profile = ensureProfile(namespace);
        profile.knownAdvancements.add(id);
        if (generatedByAutoLayout && !profile.manualPositions.containsKey(id)) {
            profile.autoPositions.put(id, new int[]{x, y});
        }
        if (save) {
            saveProfile(minecraft, namespace);
        }
    }
    
    /**
     * Writes only the active namespace, not others changed by rememberAdvancement with save false.
     */
    public static void saveActiveProfile(class_310 minecraft) {
        saveProfile(minecraft, activeNamespace);
    }

    /**
     * Counts manual positions whose id is absent from currentIds, ignoring auto ones: manual {a,
     * b, c} with current {a} gives 2. currentIds must not be null.
     */
    public static int missingPositionCount(String namespace, Set<String> currentIds) {
        Profile p = ensureProfile(namespace);
        int count = 0;
        for (String id : p.manualPositions.keySet()) {
            if (!currentIds.contains(id)) count++;
        }
        return count;
    }

    /**
     * Saves immediately; stored positions are kept.
     */
    public static void setManualPlacement(class_310 minecraft, boolean enabled) {
        activeProfile().manualPlacement = enabled;
        saveProfile(minecraft, activeNamespace);
    }

    /**
     * The manual position replaces any auto one for the same id, and the file saved is that of the
     * id's namespace, which need not be the active one.
     */
    public static void setManualPosition(class_310 minecraft, String id, int x, int y) {
        if (id == null || id.isBlank()) {
            return;
        }
        String namespace = namespaceFromId(id);
        Profile profile = ensureProfile(namespace);
        profile.manualPositions.put(id, new int[]{x, y});
        profile.autoPositions.remove(id);
        profile.knownAdvancements.add(id);
        saveProfile(minecraft, namespace);
    }

    /**
     * Clears all three collections of the active profile but keeps its mode, spacing and manual
     * flag.
     */
    public static void clearManualPositions(class_310 minecraft) {
        activeProfile().manualPositions.clear();
        activeProfile().autoPositions.clear();
        activeProfile().knownAdvancements.clear();
        saveProfile(minecraft, activeNamespace);
    }

    /**
     * Flips the mode and drops cached auto positions; manual positions are kept.
     */
    public static void cycleLayoutMode(class_310 minecraft) {
        Profile profile = activeProfile();
        profile.layoutMode = profile.layoutMode == LayoutMode.TREE
                ? LayoutMode.AUTO
                : LayoutMode.TREE;
        profile.autoPositions.clear();
        saveProfile(minecraft, activeNamespace);
    }

    /**
     * For example 170 plus 20 clamps to 180; auto positions are dropped after any change of
     * spacing.
     */
    public static void adjustHorizontal(class_310 minecraft, int delta) {
        Profile profile = activeProfile();
        profile.horizontalSpacing = clamp(profile.horizontalSpacing + delta, 60, 180);
        profile.autoPositions.clear();
        saveProfile(minecraft, activeNamespace);
    }

    public static void adjustVertical(class_310 minecraft, int delta) {
        Profile profile = activeProfile();
        profile.verticalSpacing = clamp(profile.verticalSpacing + delta, 60, 180);
        profile.autoPositions.clear();
        saveProfile(minecraft, activeNamespace);
    }

    public static void adjustMinGap(class_310 minecraft, int delta) {
        Profile profile = activeProfile();
        profile.minNodeGap = clamp(profile.minNodeGap + delta, 26, 100);
        profile.autoPositions.clear();
        saveProfile(minecraft, activeNamespace);
    }

    /**
     * Restores the same values as the Profile field defaults and empties every collection.
     */
    public static void reset(class_310 minecraft) {
        Profile profile = activeProfile();
        profile.layoutMode = LayoutMode.TREE;
        profile.horizontalSpacing = 90;
        profile.verticalSpacing = 85;
        profile.minNodeGap = 40;
        profile.manualPlacement = false;
        profile.manualPositions.clear();
        profile.autoPositions.clear();
        profile.knownAdvancements.clear();
        saveProfile(minecraft, activeNamespace);
    }

    public static Path exportPath(class_310 minecraft) {
        return rootPath(minecraft).resolve(EXPORT_FILE);
    }

    /**
     * Loads first, then writes every in-memory profile, including ones created only by lookups,
     * over any earlier export. Any exception gives false instead of propagating.
     */
    public static boolean exportLayout(class_310 minecraft) {
        ensureLoaded(minecraft);
        try {
            Path path = exportPath(minecraft);
            Files.createDirectories(path.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("format", 1);
            root.addProperty("minecraftVersion", minecraft.method_1515());
            root.addProperty("exportedAt", Instant.now().toString());
            JsonObject profilesJson = new JsonObject();
            for (Map.Entry<String, Profile> entry : profiles.entrySet()) {
                profilesJson.add(entry.getKey(), profileToJson(minecraft, entry.getKey(), entry.getValue()));
            }
            root.add("profiles", profilesJson);
            Files.writeString(path, GSON.toJson(root));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A backup of the current state is written before the file is parsed. Each object-valued entry
     * replaces that whole profile and is saved; namespaces absent from the file are kept. A
     * failure midway leaves earlier namespaces already replaced and returns false.
     */
    public static boolean importLayout(class_310 minecraft) {
        ensureLoaded(minecraft);
        Path path = exportPath(minecraft);
        if (!Files.exists(path)) {
            return false;
        }
        try {
            createBackup(minecraft);
            // Throws if the root is not a JSON object, which the catch turns into false.
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            JsonObject profilesJson = root.getAsJsonObject("profiles");
            if (profilesJson == null) {
                return false;
            }
            for (Map.Entry<String, JsonElement> entry : profilesJson.entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                String namespace = entry.getKey();
                Profile imported = profileFromJson(entry.getValue().getAsJsonObject());
                profiles.put(namespace, imported);
                saveProfile(minecraft, namespace);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Restores from the greatest .json file name in backups, which the zero-padded names make the
     * newest. Returns 1 on success and 0 when there is no folder, no file, no profiles or any
     * failure; no new backup is taken first.
     */
    public static int rollbackBackup(class_310 minecraft) {
        Path backupDir = rootPath(minecraft).resolve("backups");
        if (!Files.isDirectory(backupDir)) {
            return 0;
        }
        try {
            Path latest;
            try (Stream<Path> backups = Files.list(backupDir)) {
                latest = backups.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().endsWith(".json"))
                        .max(Comparator.comparing(Path::getFileName))
                        .orElse(null);
            }
            if (latest == null) {
                return 0;
            }
            JsonObject root = JsonParser.parseString(Files.readString(latest)).getAsJsonObject();
            JsonObject profilesJson = root.getAsJsonObject("profiles");
            if (profilesJson == null) {
                return 0;
            }
            for (Map.Entry<String, JsonElement> entry : profilesJson.entrySet()) {
                Profile imported = profileFromJson(entry.getValue().getAsJsonObject());
                profiles.put(entry.getKey(), imported);
                saveProfile(minecraft, entry.getKey());
            }
            return 1;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Snapshots every in-memory profile, then prunes. Unlike an export it has no exportedAt field,
     * and an IOException propagates to importLayout.
     */
    private static void createBackup(class_310 minecraft) throws IOException {
        Path backupDir = rootPath(minecraft).resolve("backups");
        Files.createDirectories(backupDir);
        JsonObject root = new JsonObject();
        root.addProperty("format", 1);
        root.addProperty("minecraftVersion", minecraft.method_1515());
        JsonObject profilesJson = new JsonObject();
        for (Map.Entry<String, Profile> entry : profiles.entrySet()) {
            profilesJson.add(entry.getKey(), profileToJson(minecraft, entry.getKey(), entry.getValue()));
        }
        root.add("profiles", profilesJson);
        // Zero-padded timestamp so file names sort chronologically
        Path backup = backupDir.resolve(String.format("%020d.json", System.currentTimeMillis()));
        // A clock value of 123 milliseconds, for example, gives "00000000000000000123.json".
        Files.writeString(backup, GSON.toJson(root));

        List<Path> backups;
        try (Stream<Path> stream = Files.list(backupDir)) {
            // Paths sort by name within one folder, so the oldest come first; files that are not
            // JSON are counted too.
            backups = stream.filter(Files::isRegularFile).sorted().toList();
        }
        // Five files give two deletions, starting from the oldest; three or fewer give none.
        int remove = Math.max(0, backups.size() - MAX_BACKUPS);
        for (int i = 0; i < remove; i++) {
            Files.deleteIfExists(backups.get(i));
        }
    }

    /**
     * The namespace and modVersion fields are informational; profileFromJson reads neither, and
     * import takes the namespace from the enclosing key.
     */
    private static JsonObject profileToJson(class_310 minecraft, String namespace, Profile profile) {
        JsonObject o = new JsonObject();
        o.addProperty("namespace", namespace);
        o.addProperty("modVersion", modVersion(namespace));
        o.addProperty("layoutMode", profile.layoutMode.name());
        o.addProperty("horizontalSpacing", profile.horizontalSpacing);
        o.addProperty("verticalSpacing", profile.verticalSpacing);
        o.addProperty("minNodeGap", profile.minNodeGap);
        o.addProperty("manualPlacement", profile.manualPlacement);
        o.addProperty("autoLayoutVersion", AUTO_LAYOUT_VERSION);
        JsonObject positions = new JsonObject();
        for (Map.Entry<String, int[]> e : profile.manualPositions.entrySet()) {
            positions.add(e.getKey(), xyJson(e.getValue()));
        }
        o.add("manualPositions", positions);
        JsonObject autoPositions = new JsonObject();
        for (Map.Entry<String, int[]> e : profile.autoPositions.entrySet()) {
            autoPositions.add(e.getKey(), xyJson(e.getValue()));
        }
        o.add("autoPositions", autoPositions);
        JsonArray known = new JsonArray();
        for (String id : profile.knownAdvancements) {
            known.add(id);
        }
        o.add("knownAdvancements", known);
        return o;
    }

    /**
     * Starts from defaults, so missing keys give defaults rather than current values, unlike
     * readProfile. A bad mode name leaves TREE, but a wrongly typed number or boolean throws to
     * the caller.
     */
    private static Profile profileFromJson(JsonObject o) {
        Profile p = new Profile();
        try {
            p.layoutMode = LayoutMode.valueOf(o.has("layoutMode") ? o.get("layoutMode").getAsString() : "TREE");
        } catch (Exception ignored) {
        }
        if (o.has("horizontalSpacing")) p.horizontalSpacing = clamp(o.get("horizontalSpacing").getAsInt(), 60, 180);
        if (o.has("verticalSpacing")) p.verticalSpacing = clamp(o.get("verticalSpacing").getAsInt(), 60, 180);
        if (o.has("minNodeGap")) p.minNodeGap = clamp(o.get("minNodeGap").getAsInt(), 26, 100);
        if (o.has("manualPlacement")) p.manualPlacement = o.get("manualPlacement").getAsBoolean();
        readPositions(o.getAsJsonObject("manualPositions"), p.manualPositions);
        // Auto positions are read only when the stored version matches; a missing version drops
        // them.
        if (o.has("autoLayoutVersion") && o.get("autoLayoutVersion").getAsInt() == AUTO_LAYOUT_VERSION) {
            readPositions(o.getAsJsonObject("autoPositions"), p.autoPositions);
        }
        JsonArray known = o.getAsJsonArray("knownAdvancements");
        if (known != null) {
            for (JsonElement e : known) {
                if (e.isJsonPrimitive()) p.knownAdvancements.add(e.getAsString());
            }
        }
        return p;
    }

    private static JsonObject xyJson(int[] xy) {
        JsonObject o = new JsonObject();
        o.addProperty("x", xy[0]);
        o.addProperty("y", xy[1]);
        return o;
    }

    /**
     * Null sources, entries that are not objects, and objects without both x and y are skipped.
     */
    private static void readPositions(JsonObject source, Map<String, int[]> target) {
        if (source == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject pos = e.getValue().getAsJsonObject();
            if (pos.has("x") && pos.has("y")) {
                target.put(e.getKey(), new int[]{pos.get("x").getAsInt(), pos.get("y").getAsInt()});
            }
        }
    }

    /**
     * Null or the vanilla namespace gives the value of class_310.method_1551().method_1515(); any
     * other namespace gives the friendly version of the loaded mod with that id, or "unknown".
     */
    private static String modVersion(String namespace) {
        if (namespace == null || namespace.equals(VANILLA_NAMESPACE)) {
            return class_310.method_1551().method_1515();
        }
        try {
            return FabricLoader.getInstance().getModContainer(namespace)
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * The text before the first colon: "create:foo" gives "create", while "story/root" and ":x"
     * give the vanilla namespace.
     */
    private static String namespaceFromId(String id) {
        int separator = id.indexOf(':');
        if (separator <= 0) {
            return VANILLA_NAMESPACE;
        }
        return id.substring(0, separator);
    }
}
