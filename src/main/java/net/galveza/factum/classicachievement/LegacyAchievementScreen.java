/*
 * Shows the client's advancement trees as a pannable, zoomable map, one tab per root, with search,
 * filters, bookmarks, tracking and node dragging. Advancement callbacks and settings screens only
 * set dirty flags. flushDirty, run each tick and at the start of each render, turns those flags
 * into rebuilds of roots, tabs, progress and layout. Layout fills posCache with world-space icon
 * corners, taken from a static per-root cache, from fixed and manual positions, or from a tree or
 * radial placement search. Each frame smooths the camera, draws the background and the tree
 * through a grid index over posCache, then the tooltip, each behind its own RenderGuard.
 */
package net.galveza.factum.classicachievement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_161;
import net.minecraft.class_167;
import net.minecraft.class_1799;
import net.minecraft.class_185;
import net.minecraft.class_189;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_632;

@Environment(EnvType.CLIENT)
public class LegacyAchievementScreen extends class_437 implements class_632.class_633 {
    /**
     * Sprite sheet shared by the node frames, which are drawn with u/v offsets into it, and by the
     * connector arrows. Both draws pass 256x256 as the sheet size.
     */
    private static final class_2960 ACHIEVEMENT_BG = new class_2960("minecraft", "textures/gui/achievement/achievement_background.png");
    /**
     * Client-side advancement source. refreshRoots reads its nodes through
     * AdvancementCompatibility, and method_25432 hands it back to the tracker on close.
     */
    private final class_632 clientAdvancements;
    /**
     * Latest progress per holder, written only by method_2865. A holder with no entry counts as
     * not done in isDoneRaw and countAdvancements. rebuildAfterTreeChange prunes holders that left
     * the tree, and method_722 clears the whole map.
     */
    private final Map<AdvancementHolder, class_167> progressMap = new HashMap<>();
    /**
     * World-space top-left corner of every placed node of the active tab only:
     * calculateRadialLayout clears it, so nodes of other tabs have no entry. The int[] values are
     * shared by reference with the spatial index entries, and resolveNodeOverlaps edits them in
     * place.
     */
    private final Map<AdvancementNode, int[]> posCache = new HashMap<>();
    /**
     * Visible tabs in tab order: allRootAdvancements minus the hidden ones, or all of them when
     * every tab is hidden. currentPageIndex indexes this list and must stay within its bounds.
     */
    private final List<AdvancementNode> rootAdvancements = new ArrayList<>();
    /**
     * Every root with a display: the vanilla roots first in fixed order, then the rest sorted by
     * id. It is kept so the visibility screen can list hidden tabs too.
     */
    private final List<AdvancementNode> allRootAdvancements = new ArrayList<>(); 
    /**
     * Every node of the client tree by id string, in the order AdvancementCompatibility.nodes
     * returns them. The search index, the bookmark and tracking id lookups and the progress
     * pruning all read it.
     */
    private final Map<String, AdvancementNode> nodesById = new LinkedHashMap<>();
    /**
     * Tab bar model. rebuildTabs adds one tab per visible root in list order, so tab index i and
     * rootAdvancements index i refer to the same root.
     */
    private final TabManager tabManager = new TabManager();
    /**
     * Unlock time, as System.nanoTime, of nodes that became complete while the screen was open.
     * The render loop draws a 3 second glow from this time and removes the entry once the glow has
     * expired.
     */
    private final Map<AdvancementNode, Long> newlyUnlockedAdvancements = new HashMap<>();
    /**
     * Per-screen icon cache, so icon stacks are not copied on every frame.
     * Deliberately not static: cached stacks never outlive this screen.
     */
    private final Map<AdvancementNode, class_1799> iconCache = new HashMap<>();
    /** Nodes whose icon render threw once -> colored square fallback without retrying every frame. */
    private final Set<AdvancementNode> failedIconRenders = new HashSet<>();
    /**
     * Nodes matching the current search, checked per icon to draw the highlight frame. applySearch
     * fills it together with searchHits.
     */
    private final Set<AdvancementNode> searchResults = new HashSet<>();
    
    /** Cached display state of a node (completed, reachable, distance to the nearest completed ancestor). */
    @Environment(EnvType.CLIENT)
    private static final class NodeState {
        /**
         * done means the node's own progress is complete, and can means its parent is done or it
         * has no parent. requirement is the step count from the nearest completed ancestor: 0 for
         * a completed node, 1 for a child of one.
         */
        final boolean done, can;
        final int requirement;
        NodeState(boolean done, boolean can, int requirement) {
            this.done = done; this.can = can; this.requirement = requirement;
        }
    }
    /**
     * Filled lazily by stateOf and wiped in one go when stateDirty is set. The callbacks only
     * raise the flag, so clearing costs nothing until a state is next asked for.
     */
    private final Map<AdvancementNode, NodeState> stateCache = new HashMap<>();
    private boolean stateDirty = true;
    
    /** Cell size of the render-time spatial index. */
    private static final int GRID_CELL = 256;
    /**
     * Example with GRID_CELL 256: an edge whose box covers 8x2 cells (16) is stored in each of
     * those cells. An edge covering 10x10 cells (100) goes to longEdges instead and is tested
     * against the viewport every frame.
     */
    private static final int MAX_EDGE_CELLS = 64;

    /** Coarse spatial index over node icons and connector edges. Built once per layout;
     *  each frame only the cells overlapping the viewport are walked. Edges spanning more
     *  than MAX_EDGE_CELLS cells go into a linear list instead of the grid. */
    @Environment(EnvType.CLIENT)
    private static final class IconEntry {
        /**
         * p is the posCache array itself, not a copy. challenge is computed once from the frame
         * type, so the render loop does not compare it for every icon on every frame.
         */
        final AdvancementNode node; final class_185 display; final int[] p; final boolean challenge;
        IconEntry(AdvancementNode node, class_185 display, int[] p) {
            this.node = node; this.display = display; this.p = p;
            this.challenge = display.method_815() == class_189.field_1250;
        }
    }
    @Environment(EnvType.CLIENT)
    private static final class Edge {
        /**
         * p is the child's position and pp the parent's, both shared with posCache. stamp holds
         * the last drawStamp that collected this edge, which keeps an edge stored in several cells
         * from being added twice in one frame.
         */
        final AdvancementNode node; final int[] p, pp; long stamp;
        Edge(AdvancementNode node, int[] p, int[] pp) { this.node = node; this.p = p; this.pp = pp; }
    }
    /**
     * Icons bucketed by the GRID_CELL cell of their top-left corner, under cellKey keys.
     */
    private final Map<Long, List<IconEntry>> nodeGrid = new HashMap<>();
    /**
     * Edges listed in every cell that the bounding box between their icon centers touches.
     */
    private final Map<Long, List<Edge>> edgeGrid = new HashMap<>();
    /**
     * Edges whose box covers more than MAX_EDGE_CELLS cells; each frame tests them one by one.
     */
    private final List<Edge> longEdges = new ArrayList<>();
    /**
     * Per-frame output of collectVisible, reused between frames to avoid allocation and cleared at
     * the start of each collection.
     */
    private final List<Edge> visibleEdges = new ArrayList<>();
    private final List<IconEntry> visibleIcons = new ArrayList<>();
    /**
     * Set whenever posCache changes, which happens on a new layout or a node drag. On the next
     * frame ensureSpatialIndex rebuilds both grids and clears it.
     */
    private boolean spatialDirty = true;
    /** Frame stamp, so an edge found in several cells is collected only once per frame. */
    private long drawStamp = 0L;

    /** The search is applied after this much typing silence. */
    private static final long SEARCH_DEBOUNCE_NANOS = 150_000_000L;
    private List<AdvancementNode> searchNodes; // parallel to searchTexts
    private List<String> searchTexts; // lowercased title + description
    /**
     * Query waiting out the debounce, or null when nothing is pending. searchDueNanos holds its
     * due time.
     */
    private String pendingQuery;
    private long searchDueNanos;
    /**
     * Index into rootAdvancements of the shown tab. Every assignment clamps it into range.
     */
    private int currentPageIndex = 0;
    /**
     * Id string of the shown root. refreshRoots uses it to reselect the same tab after the root
     * list is rebuilt, and the same string keys TAB_CAMERAS and LAYOUT_CACHE.
     */
    private String currentRootId;
    /** Selected root tab, kept across screen openings. */
    private static String lastRootId;
    /** rootId -> world-space camera center, kept across screen openings (bounded LRU). */
    private static final Map<String, double[]> TAB_CAMERAS = new BoundedLruCache<>(128);
    /** Deferred rebuild requests, handled together in flushDirty(). */
    private boolean tabsDirty, layoutDirty, progressDirty;
    /** Set while init() runs: flushDirty() does nothing meanwhile. */
    private boolean initializing;
    /**
     * True while rebuildTabs aligns the tab bar. While it is set, the tab-change callback does not
     * treat the change as a user choice and does not redo the layout.
     */
    private boolean suppressTabCallback;
    /**
     * Search box text as typed. It is kept across method_25426 so the box can be recreated with it
     * and the search reapplied.
     */
    private String rawSearch = "";
    /**
     * Search matches in id order, which ENTER cycles through with searchHitCursor. A cursor of -1
     * means no hit has been visited yet.
     */
    private final List<AdvancementNode> searchHits = new ArrayList<>();
    private int searchHitCursor = -1;

    /** Cached layout of a tab by node id, valid only for the same config revision and tree topology. */
    @Environment(EnvType.CLIENT)
    private record CachedLayout(int revision, long topologySignature, Map<String, int[]> positions) {}
    /**
     * Static, so a tab reopened in a later screen skips the placement search when neither the
     * config revision nor the tree topology has changed. Bounded to 128 roots.
     */
    private static final Map<String, CachedLayout> LAYOUT_CACHE = new BoundedLruCache<>(128);

    // Advanced layout data structures:
    private final Map<AdvancementNode, Integer> treeDx = new HashMap<>();
    /**
     * treeDx, just above, holds the TREE mode x offset of each child from its parent.
     * descendantMemo caches countDescendants results. A fresh layout pass clears both at its
     * start.
     */
    private final Map<AdvancementNode, Integer> descendantMemo = new HashMap<>();
    
    // Placement-time locality grid and edge index, used by the overlap and
    // line-crossing checks so they only look at nearby nodes and segments.
    private static final int PLACE_CELL = 128;
    /**
     * Placed nodes bucketed by the PLACE_CELL cell of their top-left corner. The 3x3 cell block
     * around a point therefore holds every node within 128 units of it on both axes.
     */
    private final Map<Long, List<AdvancementNode>> placedGrid = new HashMap<>();
    /**
     * Segments from each placed node to its parent, owned by the child. The line-crossing checks
     * and the crossing-cost checks query them.
     */
    private final PlacementEdgeIndex<AdvancementNode> placementEdges = new PlacementEdgeIndex<>();
    
    @SuppressWarnings("unused")private int imageWidth = 256;
    @SuppressWarnings("unused")private int imageHeight = 202;
    // Camera scroll in world coordinates: current and target.
private double xScrollP, yScrollP, xScrollTarget, yScrollTarget;
    /** Time of the previous frame, for frame-rate independent camera smoothing. */
    private long lastScrollNanoTime = -1L;
    // World-space bounds of the placed nodes (posCache coordinates).
    private int minX, maxX;
    private int minY, maxY;
    
    // Zoom factor: world units per screen pixel.
    protected float zoom = 1.0F;
    /**
     * Owns the zoom animation. zoom is copied from zoomCtl.current() after each change, so the
     * rest of the screen reads a plain field.
     */
    private final ZoomController zoomCtl = new ZoomController();
    // Render guards: a render part that keeps failing is skipped for a cooldown
    // instead of breaking the whole screen.
    private static final long GUARD_COOLDOWN_NANOS = 2_000_000_000L;
    private static final long GUARD_MAX_COOLDOWN_NANOS = 30_000_000_000L;
    /**
     * One guard each for background, tree and tooltip, so repeated failures in one part do not
     * stop the other parts from drawing.
     */
    private final RenderGuard backgroundGuard = newGuard("background");
    private final RenderGuard treeGuard = newGuard("advancement tree");
    private final RenderGuard tooltipGuard = newGuard("tooltip");
    /** Adaptive quality is opt-in through the classicachievement.adaptiveQuality system property. */
    private static final boolean ADAPTIVE_QUALITY = "true".equalsIgnoreCase(
            System.getProperty("classicachievement.adaptiveQuality"));
    /**
     * The logger callback prints quality changes only when adaptive quality is switched on; its
     * second argument is ignored.
     */
    private final AdaptiveQuality quality = new AdaptiveQuality((m, c) -> {
        if (ADAPTIVE_QUALITY) ClassicAchievementMod.LOGGER.info(m);
    });

    /**
     * Builds a guard from the name, the value 3, the 2 s base and 30 s maximum cooldowns, and a
     * logger callback that attaches the throwable when one is given.
     */
    private static RenderGuard newGuard(String name) {
        return new RenderGuard(name, 3, GUARD_COOLDOWN_NANOS, GUARD_MAX_COOLDOWN_NANOS,
                (m, t) -> {
                    if (t != null) ClassicAchievementMod.LOGGER.warn(m, t);
                    else ClassicAchievementMod.LOGGER.warn(m);
                });
    }

    /**
     * Called from updateLayout, so each new layout starts with all three guards reset.
     */
    private void resetRenderGuards() {
        backgroundGuard.reset(); treeGuard.reset(); tooltipGuard.reset();
    }

    /** Viewport size last passed to zoomCtl; -1 = not set yet. */
    private int zoomViewW = -1, zoomViewH = -1;

    /**
     * One spring per axis. Each steps xScrollP or yScrollP toward its target with the smooth time
     * that the render method chooses.
     */
    private final CameraSpring cameraSpringX = new CameraSpring();
    private final CameraSpring cameraSpringY = new CameraSpring();
    /**
     * Smooth times in seconds; a smaller value follows the target faster.
     */
    private static final double CAMERA_SMOOTH_TIME = 0.16;
    private static final double CAMERA_DRAG_SMOOTH_TIME = 0.045;
    /**
     * Panning counts as active for 150 ms after the last drag event. During that window the 0.045
     * s smooth time replaces the 0.16 s one.
     */
    private static final long CAMERA_DRAG_FOLLOW_NANOS = 150_000_000L;
    private boolean hasPanInput;
    private long lastPanInputNanos;
    
    // Advanced features:
    private boolean showDebugOverlay;
    /**
     * Exponential moving average of the frame rate, updated only while the debug overlay is drawn.
     */
    private double debugFps;
    /**
     * Lowercased query that has been applied; rawSearch holds the text as typed, which may still
     * be pending.
     */
    private String searchQuery = "";
    private class_342 searchBox;
    // Node dragging, filters, navigation, tracking.
    private AdvancementNode draggedNode;
    /**
     * Offset from the node's top-left corner to the grab point, in world units, so the node does
     * not jump to the cursor when dragging starts.
     */
    private double dragOffsetX, dragOffsetY;
    private boolean draggingNode;
    /** Advancement filter: 0 all, 1 completed, 2 available, 3 locked. */
    private static int filterMode = 0;
    /**
     * Indexed by filterMode, and each entry is also the suffix of the translation key that
     * cycleFilter shows. filterMode is static, so the filter survives reopening the screen.
     */
    private static final String[] FILTER_KEYS = {"all", "done", "available", "locked"};
    /**
     * Node under the mouse in the last rendered frame, or null when nothing was hovered. The B and
     * T shortcuts act on it.
     */
    private AdvancementNode hoveredNode;
    /**
     * Position in the sorted list of available nodes for the N shortcut; reset to -1 on a tab
     * change.
     */
    private int availCursor = -1;
    /**
     * Position in the bookmark list for jumpToNextBookmark. It wraps by modulo, so a shrinking
     * list never leaves it out of range.
     */
    private int bookmarkCursor = -1;
    /**
     * Node drawn with a white frame until flashUntilNanos; set by goToNode.
     */
    private AdvancementNode flashNode;
    private long flashUntilNanos;
    /**
     * Message shown until statusUntilNanos; statusText caches its resolved string.
     */
    private class_2561 statusMessage;
    private long statusUntilNanos;
    private static final double SCROLL_CATCH_UP_PER_60FPS_FRAME = 0.12;
    /** Margina di pan oltre i nodi (coordinate mondo). */
    private static final double CAMERA_MARGIN = 120.0;

    /**
     * Only stores the advancement source; method_25426 builds all other state.
     */
    public LegacyAchievementScreen(class_632 clientAdvancements) {
        super(class_2561.method_43470("Achievements"));
        this.clientAdvancements = clientAdvancements;
    }

    /**
     * Rebuilds the whole screen state in this order: caches are dropped, config and tracker
     * notified, roots, tabs and widgets recreated, then progress, layout and search applied.
     * flushDirty does nothing while this runs. The finally block clears the dirty flags raised by
     * anything this rebuild triggers, since the rebuild already covers them.
     */
    @Override
    protected void method_25426() {
        initializing = true;
        try {
        // Reset state
        lastScrollNanoTime = -1L;
        // Makes syncZoomViewport pass the viewport to zoomCtl on the first frame even if the size
        // has not changed.
        zoomViewH = -1;
        zoomViewW = -1;
        quality.reset();
        // The index holds node objects, and the tree is reloaded below, so stale entries must go.
        invalidateSearchIndex();
        // Icons are cached per node object, and icon failures are retried from scratch each time
        // the screen opens.
        iconCache.clear();
        failedIconRenders.clear();
        
        ClassicAchievementConfig.ensureLoaded(class_310.method_1551());
        AdvancementTracker.get().screenOpened();
        clientAdvancements.method_2862(this);
        
        imageWidth = field_22789;
        imageHeight = field_22790;
        
        // Reload the roots from the client tree. The marks match nodes by identity, so they are
        // resolved again against the new nodes.
        refreshRoots();
        invalidateMarks();
        // Gathers the namespaces of every node, in first-seen order, so ensureNamespaceProfiles
        // runs before the layout below activates one namespace.
        Set<String> namespaces = new LinkedHashSet<>();
        for (AdvancementNode node : nodesById.values()) namespaces.add(node.holder().id().method_12836());
        ClassicAchievementConfig.ensureNamespaceProfiles(class_310.method_1551(), namespaces);
        
        // Search field in the upper right corner, re-created on every init() with the previous text.
        final int SEARCH_W = 120, EDGE = 10;
        // Width 120 and margin 10 must match updateTabArea, which reserves 120 + 10 + 10 pixels on
        // the right for this box.
        searchBox = new class_342(field_22793, field_22789 - SEARCH_W - EDGE, EDGE, SEARCH_W, 20,
                class_2561.method_43471("gui.classic_achievement.search"));
        searchBox.method_47404(class_2561.method_43471("gui.classic_achievement.search.hint"));
        searchBox.method_1852(rawSearch);
        searchBox.method_1863(this::onSearchChanged);
        method_37063(searchBox);
        
        // The tab area depends on the title width and the screen width, so it must be set before
        // the tabs are rebuilt.
        updateTabArea();
        
        // Runs after refreshRoots, so the tabs mirror the new rootAdvancements and
        // currentPageIndex.
        rebuildTabs();
        
        // Bottom settings buttons.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.classic_achievement.settings"), b -> class_310.method_1551().method_1507(new PlacementConfigScreen(this)))
            .method_46434(EDGE, field_22790 - 30, 100, 20).method_46431());
        // This button starts at x 115, 5 pixels right of the first one, which spans x 10 to 110.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.classic_achievement.tabs"), b -> class_310.method_1551().method_1507(new TabVisibilityScreen(this)))
            .method_46434(115, field_22790 - 30, 100, 20).method_46431());
            
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
            .method_46434(field_22789 - 110 - EDGE, field_22790 - 30 - EDGE, 100, 20).method_46431());
        
        // Progress first, then layout. The layout step restores this tab's stored camera or
        // centers the view on its root.
        updateTabProgress();
        updateLayout();
        // Applied at once instead of debounced, so a reopened screen shows the highlights from its
        // first frame.
        if (!rawSearch.isEmpty()) applySearch(rawSearch);
        } finally {
            initializing = false;
            // Everything was just rebuilt: drop the flags set during init.
            tabsDirty = layoutDirty = progressDirty = false;
        }
    }

    /**
     * Creates a tab for each root that has a display, in list order, then aligns the tab bar with
     * currentPageIndex.
     */
    private void rebuildTabs() {
        tabManager.clear();
        for (AdvancementNode root : rootAdvancements) {
            class_185 display = root.advancement().display().orElse(null);
            if (display != null) tabManager.addTab(root, display.method_811(), display.method_821());
        }
        tabManager.setOnTabChanged(this::onTabSelected);
        // Align the tab bar with currentPageIndex without running onTabSelected().
        suppressTabCallback = true;
        try {
            tabManager.setCurrentTab(currentPageIndex);
        } finally {
            suppressTabCallback = false;
        }
    }

    /**
     * Saves the outgoing tab's camera first, then switches currentRootId, lastRootId and the
     * layout. The new layout restores the camera stored for the new tab if one exists.
     */
    private void onTabSelected(int index) {
        if (suppressTabCallback) return; /* internal alignment, not a user choice (see rebuildTabs) */
        rememberCamera(); /* current* are still the outgoing ones */
        // Clamped into 0..size-1; for example, index 7 with 5 roots becomes 4.
        currentPageIndex = rootAdvancements.isEmpty() ? 0
                : class_3532.method_15340(index, 0, rootAdvancements.size() - 1);
        currentRootId = rootIdAt(currentPageIndex); 
        lastRootId = currentRootId;
        availCursor = -1; // "next completable" per scheda
        updateLayout();
    }

    /** Root identifier at the given tab index, or null outside bounds. */
    private String rootIdAt(int index) {
        if (index < 0 || index >= rootAdvancements.size()) return null;
        return rootAdvancements.get(index).holder().id().toString();
    }

    /**
     * The tab strip runs from 14 px right of the title text, which is drawn at x 10, to 20 px left
     * of the search box. The screen width is passed as well.
     */
    private void updateTabArea() {
        // Tabs run between the title and the search box.
        int left = 10 + field_22793.method_1727(
                class_2561.method_43471("gui.achievements").getString()) + 14;
        int right = field_22789 - 120 - 10 - 10;
        tabManager.setArea(left, right, field_22789);
    }

    /**
     * Each keystroke moves the due time 150 ms ahead, so a burst of typing is searched once, 150
     * ms after the last key. An empty box clears the results at once.
     */
    private void onSearchChanged(String query) {
        rawSearch = query;
        if (query.isEmpty()) {
            pendingQuery = null;
            applySearch(""); // clearing applies immediately
            return;
        }
        pendingQuery = query;
        searchDueNanos = System.nanoTime() + SEARCH_DEBOUNCE_NANOS;
    }

    /** Applies the debounced search once its delay has passed (called every frame). */
    private void flushPendingSearch() {
        // Called from the render method, so the search lands on the first frame after the due
        // time.
        if (pendingQuery != null && System.nanoTime() >= searchDueNanos) {
            String q = pendingQuery;
            pendingQuery = null;
            applySearch(q);
        }
    }

    /** Applies a pending search right away. */
    private void flushPendingSearchNow() {
        // Used before ENTER acts, so the hits match the text in the box even inside the debounce
        // window.
        if (pendingQuery != null) {
            String q = pendingQuery;
            pendingQuery = null;
            applySearch(q);
        }
    }

    /**
     * Dropped when the node set or the layout changes; the next applySearch rebuilds it.
     */
    private void invalidateSearchIndex() {
        searchNodes = null;
        searchTexts = null;
    }

    /**
     * Builds lowercased title, newline, description for each node with a display. Both lists are
     * then reordered by node id through an index list, so they stay aligned. Example: nodes b
     * (text x) and a (text y) become nodes [a, b] with texts [y, x].
     */
    private void ensureSearchIndex() {
        if (searchNodes != null) return;
        searchNodes = new ArrayList<>();
        searchTexts = new ArrayList<>();
        for (AdvancementNode a : nodesById.values()) {
            class_185 d = a.advancement().display().orElse(null);
            if (d == null) continue;
            searchNodes.add(a);
            searchTexts.add((d.method_811().getString() + "\n" + d.method_817().getString())
                    .toLowerCase(Locale.ROOT));
        }
        // Sort by id so the hit order (and thus ENTER cycling) is stable.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < searchNodes.size(); i++) order.add(i);
        order.sort(Comparator.comparing(i -> searchNodes.get(i).holder().id().toString()));
        List<AdvancementNode> sorted = new ArrayList<>(order.size());
        List<String> sortedText = new ArrayList<>(order.size());
        for (int i : order) { sorted.add(searchNodes.get(i)); sortedText.add(searchTexts.get(i)); }
        searchNodes = sorted;
        searchTexts = sortedText;
    }

    /**
     * Matches by plain substring on the lowercased text. Locale.ROOT keeps case folding
     * independent of the system locale, and the newline stops a query from matching across title
     * and description. Both the highlight set and the ordered hit list are refilled, and the ENTER
     * cursor restarts.
     */
    private void applySearch(String query) {
        searchQuery = query.toLowerCase(Locale.ROOT);
        searchResults.clear();
        searchHits.clear();
        searchHitCursor = -1;
        if (query.isEmpty()) return;
        ensureSearchIndex();
        for (int i = 0; i < searchNodes.size(); i++) {
            if (searchTexts.get(i).contains(searchQuery)) {
                searchResults.add(searchNodes.get(i));
                searchHits.add(searchNodes.get(i));
            }
        }
    }

    /** Moves the camera to the next search hit, switching tabs if needed. */
    private void jumpToNextSearchHit() {
        flushPendingSearchNow();
        if (searchHits.isEmpty()) return;
        // At most one pass over the hits. A hit whose tab cannot be found is skipped, and when no
        // hit has a tab the loop ends without moving the camera.
        for (int tries = 0; tries < searchHits.size(); tries++) {
            searchHitCursor = (searchHitCursor + 1) % searchHits.size();
            AdvancementNode hit = searchHits.get(searchHitCursor);
            int tabIndex = tabIndexOf(hit);
            if (tabIndex < 0) continue;
            // Switching tabs runs the tab callback, which lays out the new tab, so posCache holds
            // the hit's position on the next line.
            if (tabIndex != currentPageIndex) tabManager.setCurrentTab(tabIndex);
            int[] p = posCache.get(hit);
            // Adding 13 aims at the center of the 26 px icon.
            if (p != null) focusCameraOn(p[0] + 13, p[1] + 13); /* world coordinates */
            return;
        }
    }

    /** Tab index owning the node: walks up to its root, then matches by instance or by id. */
    private int tabIndexOf(AdvancementNode node) {
        AdvancementNode top = node;
        // The guard caps the walk at 10,000 steps, so a parent chain that loops cannot hang the
        // screen.
        for (int guard = 0; top.parent() != null && guard++ < 10_000; ) top = top.parent();
        for (int i = 0; i < rootAdvancements.size(); i++) {
            if (rootAdvancements.get(i) == top) return i;
        }
        // The id match covers a node object that differs from the one held in rootAdvancements but
        // has the same id.
        for (int i = 0; i < rootAdvancements.size(); i++) {
            if (rootAdvancements.get(i).holder().id().equals(top.holder().id())) return i;
        }
        return -1;
    }

    /**
     * Ticks the tab bar, then runs any deferred rebuilds. The render method also calls flushDirty,
     * so requests are handled by whichever of the two runs first.
     */
    @Override
    public void method_25393() { // tick
        super.method_25393();
        tabManager.tick();
        flushDirty();
    }

    /** Runs the deferred rebuilds requested by the advancement callbacks and settings screens. */
    private void flushDirty() {
        if (initializing) {
            return;
        }
        if (tabsDirty) {
            // A full rebuild also covers layout and progress.
            tabsDirty = false; layoutDirty = false; progressDirty = false;
            rebuildAfterTreeChange();
            return;
        }
        // A layout change also resets the search index and the marks, reapplies the search and
        // forces a progress refresh in the same call.
        if (layoutDirty) {
            layoutDirty = false;
            invalidateSearchIndex();
            invalidateMarks();
            if (!rawSearch.isEmpty()) applySearch(rawSearch);
            updateLayout();
            progressDirty = true;
        }
        if (progressDirty) {
            progressDirty = false;
            updateTabProgress();
        }
    }

    /**
     * Rebuilds everything that depends on the advancement tree after a structural change:
     * node index, roots, tabs, progress and layout.
     */
    private void rebuildAfterTreeChange() {
        // Order matters. Marks, icons and the search index refer to node objects, so they are
        // dropped before refreshRoots replaces the nodes, and the tabs are rebuilt only after the
        // roots.
        invalidateMarks();
        iconCache.clear();
        failedIconRenders.clear();
        invalidateSearchIndex();
        refreshRoots();
        // Drop progress and unlock entries of nodes no longer in the tree.
        Set<String> activeIds = nodesById.keySet();
        // activeIds is a live view of the nodesById keys, which now hold the new tree, so entries
        // whose id left the tree are removed.
        progressMap.keySet().removeIf(h -> !activeIds.contains(h.id().toString()));
        newlyUnlockedAdvancements.keySet().removeIf(
                n -> !activeIds.contains(n.holder().id().toString()));
        rebuildTabs();
        updateTabProgress();
        updateLayout();
        if (!rawSearch.isEmpty()) applySearch(rawSearch);
    }

    private void updateTabProgress() {
        // Stops at the shorter of the two lists, so a root without a tab is skipped instead of
        // indexing past the tab count.
        for (int i = 0; i < rootAdvancements.size() && i < tabManager.getTabCount(); i++) {
            int[] counts = countAdvancements(rootAdvancements.get(i));
            TabManager.Tab tab = tabManager.getTab(i);
            if (tab != null) tab.setProgress(counts[0], counts[1]);
        }
    }

    /** [completed, total] for a tree, via BFS walk. */
    private int[] countAdvancements(AdvancementNode root) {
        // Counts nodes with a display only, and the visited set keeps a node reached twice from
        // being counted twice. Example: an incomplete root with 3 displayed children, 2 of them
        // done, gives [2, 4].
        int completed = 0, total = 0;
        Queue<AdvancementNode> queue = new LinkedList<>();
        queue.add(root);
        Set<AdvancementNode> visited = new HashSet<>();
        while (!queue.isEmpty()) {
            AdvancementNode a = queue.poll();
            if (!visited.add(a)) continue;
            if (a.advancement().display().orElse(null) != null) {
                total++;
                class_167 progress = progressMap.get(a.holder());
                if (progress != null && progress.method_740()) completed++;
            }
            for (AdvancementNode child : a.children()) queue.add(child);
        }
        return new int[]{completed, total};
    }

    /**
     * Guards are reset and the layout computed. The camera is restored from TAB_CAMERAS for this
     * root, and only when nothing is stored is it centered on the root.
     */
    private void updateLayout() {
        resetRenderGuards();
        calculateRadialLayout();
        if (!restoreCamera(currentRootId))
            centerOnRoot();
    }

    /** Called after the placement settings change: the layout is recomputed. */
    public void refreshPlacementSettings() {
        ClassicAchievementConfig.ensureLoaded(class_310.method_1551());
        // Only marks the layout dirty; flushDirty redoes it on the next tick or frame.
        layoutDirty = true;
    }

    /** All root tabs, including hidden ones: the visibility screen uses them. */
    public List<AdvancementNode> getAllRootAdvancements() {
        // Read-only view over the live list, so callers see later refreshRoots changes but cannot
        // modify the list.
        return Collections.unmodifiableList(allRootAdvancements);
    }

    /** Called after {@link TabVisibilityScreen}: the tabs are rebuilt. */
    public void refreshTabVisibility() {
        ClassicAchievementConfig.ensureLoaded(class_310.method_1551());
        // Tab visibility changes the root list itself, so a full rebuild is queued instead of a
        // layout pass.
        tabsDirty = true;
    }

    private void refreshRoots() {
        // Clears the palette and background caches, the root lists and the node index, then
        // rebuilds them from the client tree.
        GenericModAchievementPalette.clearCache();
        AdvancedProceduralAchievementBackground.clearCache();
        rootAdvancements.clear();
        allRootAdvancements.clear();
        nodesById.clear();

        List<AdvancementNode> allNodes = AdvancementCompatibility.nodes(clientAdvancements);
        // A later node with the same id string replaces an earlier one.
        for (AdvancementNode node : allNodes) nodesById.put(node.holder().id().toString(), node);
                
        // Le 5 tab vanilla, in ordine fisso
List<String> vanillaTabIds = Arrays.asList(
    "minecraft:story/root",
    "minecraft:nether/root",
    "minecraft:end/root",
    "minecraft:adventure/root",
    "minecraft:husbandry/root"
);
        
        // Prendi TUTTE le root possibili
        Map<String, AdvancementNode> allRootsMap = new LinkedHashMap<>();
        // A root here is a node with a display and no parent.
        for (AdvancementNode a : allNodes) {
            if (a.advancement().display().orElse(null) != null && a.parent() == null) {
                allRootsMap.put(a.holder().id().toString(), a);
            }
        }
        
        // PRIMA: aggiungi i vanilla tab in ordine
        for (String vanillaId : vanillaTabIds) {
            // A vanilla root found only in nodesById, such as one that has a parent, still becomes
            // a tab if it has a display.
            AdvancementNode vanillaAdv = allRootsMap.get(vanillaId);
            if (vanillaAdv == null) {
                vanillaAdv = nodesById.get(vanillaId);
            }
            if (vanillaAdv != null && vanillaAdv.advancement().display().isPresent()) {
                allRootAdvancements.add(vanillaAdv);
                // Rimuovi dalla mappa se presente
                allRootsMap.remove(vanillaId); 
            }
        }

        // DOPO: aggiungi tutte le altre root mod in ordine alfabetico
        List<AdvancementNode> otherRoots = new ArrayList<>(allRootsMap.values());
        // Non-vanilla roots follow in id order, for example a:root before b:root, regardless of
        // load order.
        otherRoots.sort((a, b) -> a.holder().id().toString().compareTo(b.holder().id().toString()));
        allRootAdvancements.addAll(otherRoots);
        
        for (AdvancementNode root : allRootAdvancements) {
            if (!ClassicAchievementConfig.isTabHidden(root.holder().id().toString())) rootAdvancements.add(root);
        }

        // If every tab is hidden, all of them are shown, so the screen always has a tab when any
        // root exists.
        if (rootAdvancements.isEmpty()) rootAdvancements.addAll(allRootAdvancements);
        // Reselect the previously shown root; the vanilla story tab is the default otherwise.
        int selected = -1;
        // currentRootId lasts within this screen and lastRootId across screens. The first of the
        // two that is set is looked up among the visible roots.
        String wanted = currentRootId != null ? currentRootId : lastRootId;
        if (wanted != null) {
            for (int i = 0; i < rootAdvancements.size(); i++) {
                if (wanted.equals(rootAdvancements.get(i).holder().id().toString())) { selected = i; break; }
            }
        }
        // Default: the first minecraft root whose path contains story/, otherwise index 0.
        if (selected < 0) {
            selected = 0;
            for (int i = 0; i < rootAdvancements.size(); i++) {
                AdvancementNode r = rootAdvancements.get(i);
                if ("minecraft".equals(r.holder().id().method_12836())
                        && r.holder().id().method_12832().contains("story/")) { selected = i; break; }
            }
        }
        currentPageIndex = rootAdvancements.isEmpty() ? 0
                : class_3532.method_15340(selected, 0, rootAdvancements.size() - 1);
        currentRootId = rootIdAt(currentPageIndex); 
        lastRootId = currentRootId;
    }

    /**
     * Title for the shown tab. The story tab and the empty case both read Minecraft instead of the
     * root's own title.
     */
    private class_2561 getCurrentPageName() {
        if (rootAdvancements.isEmpty()) return class_2561.method_43470("Minecraft");
        AdvancementNode r = rootAdvancements.get(currentPageIndex);
        if ("minecraft".equals(r.holder().id().method_12836()) && r.holder().id().method_12832().contains("story/")) {
            return class_2561.method_43470("Minecraft");
        }
        return r.advancement().display().orElseThrow().method_811();
    }

/**
 * Places every displayed node of the current tab into posCache. A cached layout for this root is
 * reused when still valid. Otherwise the fixed vanilla and manual positions are collected, TREE
 * offsets computed, the tree grown from the root at (0,0), overlaps resolved, unsaved positions
 * written to the config and the result cached. Both paths recompute the bounds, and spatialDirty
 * makes the render index rebuild.
 */
private void calculateRadialLayout() {
    // All placement state is reset first. The overlap and crossing checks read placedGrid and
    // placementEdges, so entries left from the previous tab would block positions.
    posCache.clear();
    placedGrid.clear();
    placementEdges.clear();
    spatialDirty = true;
    if (rootAdvancements.isEmpty()) return;

    AdvancementNode root = rootAdvancements.get(currentPageIndex);
    // Selects the per-namespace config before any spacing or mode value is read below.
    ClassicAchievementConfig.setActiveNamespace(root.holder().id().method_12836());

    // The key is the root id string, the same key that TAB_CAMERAS uses.
    String cacheKey = root.holder().id().toString();

    // Layout gia calcolato per questa root: riusalo.
    if (applyCachedLayout(root, cacheKey)) { recomputeBounds(); return; }

    // Posizioni fisse: vanilla + posizioni manuali dal config.
    Map<String, int[]> fixedPositions = getFixedVanillaPositions(root);
    // A manual position from the config replaces the fixed vanilla position with the same id.
    for (AdvancementNode node : nodesById.values()) {
        int[] manual = ClassicAchievementConfig.getManualPosition(node.holder().id().toString());
        if (manual != null) fixedPositions.put(node.holder().id().toString(), manual);
    }

    // Reset e analisi
    treeDx.clear();
    descendantMemo.clear();
    // Offsets are built only in TREE mode, the only mode in which growBranch reads treeDx.
    if (ClassicAchievementConfig.layoutMode() == ClassicAchievementConfig.LayoutMode.TREE) buildTidyOffsets(root);

    // The root starts at world (0,0) with angle 0 and depth 0; at that depth growBranch spreads
    // the children over a full circle.
    growBranch(root, 0, 0, 0.0, 0, fixedPositions);
    // Un passo finale evita sovrapposizioni residue.
    resolveNodeOverlaps(fixedPositions);
    // Remember the positions of nodes not yet saved in the config.
    class_310 mc = class_310.method_1551();
        // Only ids with no saved position are written, one rememberAdvancement call per node. The
        // profile is saved once at the end if anything was written.
        boolean rememberedAny = false;
        for (AdvancementNode node : posCache.keySet()) {
            class_185 display = node.advancement().display().orElse(null);
            if (display == null) continue;
            String id = node.holder().id().toString();
            if (ClassicAchievementConfig.hasSavedPosition(id)) continue;
            int[] pos = posCache.get(node);
            if (pos == null) continue;
            ClassicAchievementConfig.rememberAdvancement(mc, id, pos[0], pos[1], true, false);
            rememberedAny = true;
        }
        if (rememberedAny) ClassicAchievementConfig.saveActiveProfile(mc);

    // CACHE: positions by id, with config revision and topology for validation.
    Map<String, int[]> snapshot = new HashMap<>();
    // Copies each pair, so the cached snapshot shares no arrays with posCache.
    for (Map.Entry<AdvancementNode, int[]> e : posCache.entrySet())
        snapshot.put(e.getKey().holder().id().toString(), new int[]{e.getValue()[0], e.getValue()[1]});
    // The revision and the topology signature are stored with the snapshot, and applyCachedLayout
    // rejects the entry if either has changed.
    LAYOUT_CACHE.put(cacheKey, new CachedLayout(
            ClassicAchievementConfig.revision(), topologySignature(root), snapshot));
    recomputeBounds();
}

    /** FNV-1a hash of the sorted child->parent links of the displayed tree. */
    private long topologySignature(AdvancementNode root) {
        // Collects one child->parent string per node reachable through children with a display.
        // The strings are sorted, so traversal order does not matter, then hashed with FNV-1a.
        // Mixing 0xff after each link marks where one link ends and the next begins in the hash.
        List<String> links = new ArrayList<>();
        ArrayDeque<AdvancementNode> queue = new ArrayDeque<>();
        Set<AdvancementNode> seen = new HashSet<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            AdvancementNode node = queue.removeFirst();
            if (!seen.add(node)) continue;
            String parentId = node.parent() == null ? "<root>" : node.parent().holder().id().toString();
            links.add(node.holder().id().toString() + "->" + parentId);
            for (AdvancementNode child : node.children())
                if (child.advancement().display().isPresent()) queue.addLast(child);
        }
        Collections.sort(links);
        long hash = 0xcbf29ce484222325L;
        for (String link : links) {
            for (int i = 0; i < link.length(); i++) {
                hash ^= link.charAt(i);
                hash *= 0x100000001b3L;
            }
            hash ^= 0xffL;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /**
     * Reuses the cache only if the revision and topology still match, the node count equals the
     * cached entry count and every node of the tab has a cached position. Positions are copied
     * into posCache only after every check passes, so a rejected cache leaves posCache empty for
     * the full layout.
     */
    private boolean applyCachedLayout(AdvancementNode root, String cacheKey) {
        CachedLayout cached = LAYOUT_CACHE.get(cacheKey);
        if (cached == null || cached.revision() != ClassicAchievementConfig.revision()
                || cached.topologySignature() != topologySignature(root)) return false;
        List<AdvancementNode> tabNodes = new ArrayList<>();
        ArrayDeque<AdvancementNode> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            AdvancementNode node = queue.poll();
            tabNodes.add(node);
            for (AdvancementNode child : node.children())
                if (child.advancement().display().orElse(null) != null) queue.add(child);
        }
        if (tabNodes.size() != cached.positions().size()) return false;
        Map<AdvancementNode, int[]> restored = new HashMap<>();
        for (AdvancementNode node : tabNodes) {
            int[] p = cached.positions().get(node.holder().id().toString());
            if (p == null) return false;
            restored.put(node, new int[]{p[0], p[1]});
        }
        posCache.putAll(restored);
        return true;
    }

    /** Bounds derived from the nodes actually placed, in world coordinates. */
private void recomputeBounds() {
        // An empty tab gets all-zero bounds.
        if (posCache.isEmpty()) { minX = maxY = minY = maxX = 0; return; }
        int rMinX = Integer.MAX_VALUE, rMaxX = Integer.MIN_VALUE;
        int rMinY = Integer.MAX_VALUE, rMaxY = Integer.MIN_VALUE;
        for (int[] p : posCache.values()) {
            rMinX = Math.min(rMinX, p[0]); rMaxX = Math.max(rMaxX, p[0]);
            rMinY = Math.min(rMinY, p[1]); rMaxY = Math.max(rMaxY, p[1]);
        }
        /* Positions are the top-left corners of the 26px icons, so the icon size
         * is added on the bottom/right side only. */
        minX = rMinX; maxX = rMaxX + 26;
        // Example: corners from x -100 to 200 give minX -100 and maxX 226.
        minY = rMinY; maxY = rMaxY + 26;
    }

    // Helper methods for tidy layout

    /** Children with display, largest subtree first, then by id. */
    private List<AdvancementNode> displayChildren(AdvancementNode node) {
        // Sorted by descendant count, largest first, then by id, so TidyTreeLayout gets the same
        // child order on every run.
        List<AdvancementNode> list = new ArrayList<>();
        for (AdvancementNode child : node.children())
            if (child.advancement().display().orElse(null) != null) list.add(child);
        list.sort((a, b) -> {
            int byDescendants = Integer.compare(countDescendants(b), countDescendants(a));
            return byDescendants != 0 ? byDescendants
                    : a.holder().id().toString().compareTo(b.holder().id().toString());
        });
        return list;
    }

    /** Horizontal child offsets for the tree layout, from the shared TidyTreeLayout. */
    private void buildTidyOffsets(AdvancementNode root) {
        // Each offset from relativeOffsets is multiplied by the horizontal spacing, at least 60,
        // and rounded. For example, 1.5 at spacing 80 becomes 120.
        Map<AdvancementNode, Double> relative = TidyTreeLayout.relativeOffsets(root, this::displayChildren);
        int slot = Math.max(60, ClassicAchievementConfig.horizontalSpacing());
        for (Map.Entry<AdvancementNode, Double> e : relative.entrySet())
            treeDx.put(e.getKey(), (int) Math.round(e.getValue() * slot));
    }

    /**
     * Hand-set world positions for the nether, end, adventure and husbandry vanilla tabs, keyed by
     * id; the tab is chosen by a substring test on the root id. Any other tab gets an empty map.
     * The rows lie at y 0, 85, 170, 255, 340 and 425.
     */
    private Map<String, int[]> getFixedVanillaPositions(AdvancementNode root) {
        Map<String, int[]> fixed = new HashMap<>();
        String rootId = root.holder().id().toString();
        
        // Posizioni fisse per i tab nether
        if (rootId.contains("nether/root")) {
            fixed.put("minecraft:nether/root", new int[]{0, 0});
            fixed.put("minecraft:nether/return_to_sender", new int[]{-382, 85});
            fixed.put("minecraft:nether/uneasy_alliance", new int[]{-382, 170});
            fixed.put("minecraft:nether/find_bastion", new int[]{-292, 85});
            fixed.put("minecraft:nether/loot_bastion", new int[]{-292, 170});
            fixed.put("minecraft:nether/obtain_ancient_debris", new int[]{-202, 85});
            fixed.put("minecraft:nether/netherite_armor", new int[]{-202, 170});
            fixed.put("minecraft:nether/fast_travel", new int[]{-112, 85});
            fixed.put("minecraft:nether/find_fortress", new int[]{23, 85});
            fixed.put("minecraft:nether/get_wither_skull", new int[]{-22, 170});
            fixed.put("minecraft:nether/summon_wither", new int[]{-22, 255});
            fixed.put("minecraft:nether/create_beacon", new int[]{-22, 340});
            fixed.put("minecraft:nether/create_full_beacon", new int[]{-22, 425});
            fixed.put("minecraft:nether/obtain_blaze_rod", new int[]{68, 170});
            fixed.put("minecraft:nether/brew_potion", new int[]{68, 255});
            fixed.put("minecraft:nether/all_potions", new int[]{68, 340});
            fixed.put("minecraft:nether/all_effects", new int[]{68, 425});
            fixed.put("minecraft:nether/obtain_crying_obsidian", new int[]{158, 85});
            fixed.put("minecraft:nether/charge_respawn_anchor", new int[]{158, 170});
            fixed.put("minecraft:nether/distract_piglin", new int[]{248, 85});
            fixed.put("minecraft:nether/ride_strider", new int[]{383, 85});
            fixed.put("minecraft:nether/ride_strider_in_overworld_lava", new int[]{338, 170});
            fixed.put("minecraft:nether/explore_nether", new int[]{428, 170});
        }
        
        // Posizioni fisse per i tab end
        if (rootId.contains("end/root")) {
            fixed.put("minecraft:end/root", new int[]{0, 0});
            fixed.put("minecraft:end/kill_dragon", new int[]{0, 85});
            fixed.put("minecraft:end/dragon_egg", new int[]{-180, 170});
            fixed.put("minecraft:end/enter_end_gateway", new int[]{-45, 170});
            fixed.put("minecraft:end/find_end_city", new int[]{-45, 255});
            fixed.put("minecraft:end/elytra", new int[]{-90, 340});
            fixed.put("minecraft:end/levitate", new int[]{0, 340});
            fixed.put("minecraft:end/respawn_dragon", new int[]{90, 170});
            fixed.put("minecraft:end/dragon_breath", new int[]{180, 170});
        }
        
        // Posizioni fisse per i tab adventure
        if (rootId.contains("adventure/root")) {
            fixed.put("minecraft:adventure/root", new int[]{0, 0});
            fixed.put("minecraft:adventure/voluntary_exile", new int[]{-945, 85});
            fixed.put("minecraft:adventure/hero_of_the_village", new int[]{-945, 170});
            fixed.put("minecraft:adventure/spyglass_at_parrot", new int[]{-855, 85});
            fixed.put("minecraft:adventure/spyglass_at_ghast", new int[]{-855, 170});
            fixed.put("minecraft:adventure/spyglass_at_dragon", new int[]{-855, 255});
            fixed.put("minecraft:adventure/kill_a_mob", new int[]{-585, 85});
            fixed.put("minecraft:adventure/throw_trident", new int[]{-765, 170});
            fixed.put("minecraft:adventure/very_very_frightening", new int[]{-765, 255});
            fixed.put("minecraft:adventure/shoot_arrow", new int[]{-630, 170});
            fixed.put("minecraft:adventure/sniper_duel", new int[]{-675, 255});
            fixed.put("minecraft:adventure/bullseye", new int[]{-585, 255});
            fixed.put("minecraft:adventure/kill_all_mobs", new int[]{-495, 170});
            fixed.put("minecraft:adventure/totem_of_undying", new int[]{-495, 255});
            fixed.put("minecraft:adventure/kill_mob_near_sculk_catalyst", new int[]{-405, 170});
            fixed.put("minecraft:adventure/read_power_of_chiseled_bookshelf", new int[]{-315, 85});
            fixed.put("minecraft:adventure/use_lodestone", new int[]{-225, 85});
            fixed.put("minecraft:adventure/trade", new int[]{-90, 85});
            fixed.put("minecraft:adventure/summon_iron_golem", new int[]{-135, 170});
            fixed.put("minecraft:adventure/trade_at_world_height", new int[]{-45, 170});
            fixed.put("minecraft:adventure/trim_with_any_armor_pattern", new int[]{45, 85});
            fixed.put("minecraft:adventure/trim_with_all_exclusive_armor_patterns", new int[]{45, 170});
            fixed.put("minecraft:adventure/honey_block_slide", new int[]{135, 85});
            fixed.put("minecraft:adventure/ol_betsy", new int[]{315, 85});
            fixed.put("minecraft:adventure/whos_the_pillager_now", new int[]{225, 170});
            fixed.put("minecraft:adventure/two_birds_one_arrow", new int[]{315, 170});
            fixed.put("minecraft:adventure/arbalistic", new int[]{405, 170});
            fixed.put("minecraft:adventure/lightning_rod_with_villager_no_fire", new int[]{495, 85});
            fixed.put("minecraft:adventure/fall_from_world_height", new int[]{585, 85});
            fixed.put("minecraft:adventure/salvage_sherd", new int[]{675, 85});
            fixed.put("minecraft:adventure/craft_decorated_pot_using_only_sherds", new int[]{675, 170});
            fixed.put("minecraft:adventure/avoid_vibration", new int[]{765, 85});
            fixed.put("minecraft:adventure/sleep_in_bed", new int[]{945, 85});
            fixed.put("minecraft:adventure/adventuring_time", new int[]{855, 170});
            fixed.put("minecraft:adventure/play_jukebox_in_meadows", new int[]{945, 170});
            fixed.put("minecraft:adventure/walk_on_powder_snow_with_leather_boots", new int[]{1035, 170});
        }
        
        // Posizioni fisse per i tab husbandry
        if (rootId.contains("husbandry/root")) {
            fixed.put("minecraft:husbandry/root", new int[]{0, 0});
            fixed.put("minecraft:husbandry/safely_harvest_honey", new int[]{-517, 85});
            fixed.put("minecraft:husbandry/wax_on", new int[]{-517, 170});
            fixed.put("minecraft:husbandry/wax_off", new int[]{-517, 255});
            fixed.put("minecraft:husbandry/breed_an_animal", new int[]{-427, 85});
            fixed.put("minecraft:husbandry/bred_all_animals", new int[]{-427, 170});
            fixed.put("minecraft:husbandry/tame_an_animal", new int[]{-337, 85});
            fixed.put("minecraft:husbandry/complete_catalogue", new int[]{-337, 170});
            fixed.put("minecraft:husbandry/fishy_business", new int[]{-202, 85});
            fixed.put("minecraft:husbandry/tactical_fishing", new int[]{-202, 170});
            fixed.put("minecraft:husbandry/axolotl_in_a_bucket", new int[]{-247, 255});
            fixed.put("minecraft:husbandry/kill_axolotl_target", new int[]{-157, 255});
            fixed.put("minecraft:husbandry/silk_touch_nest", new int[]{-67, 85});
            fixed.put("minecraft:husbandry/ride_a_boat_with_a_goat", new int[]{23, 85});
            fixed.put("minecraft:husbandry/make_a_sign_glow", new int[]{113, 85});
            fixed.put("minecraft:husbandry/allay_deliver_item_to_player", new int[]{203, 85});
            fixed.put("minecraft:husbandry/allay_deliver_cake_to_note_block", new int[]{203, 170});
            fixed.put("minecraft:husbandry/tadpole_in_a_bucket", new int[]{293, 85});
            fixed.put("minecraft:husbandry/leash_all_frog_variants", new int[]{293, 170});
            fixed.put("minecraft:husbandry/froglights", new int[]{293, 255});
            fixed.put("minecraft:husbandry/obtain_sniffer_egg", new int[]{383, 85});
            fixed.put("minecraft:husbandry/feed_snifflet", new int[]{383, 170});
            fixed.put("minecraft:husbandry/plant_seed", new int[]{518, 85});
            fixed.put("minecraft:husbandry/balanced_diet", new int[]{473, 170});
            fixed.put("minecraft:husbandry/obtain_netherite_hoe", new int[]{563, 170});
        }
        
        return fixed;
    }

    /**
     * Places adv, then recursively places its displayed children, largest subtree first. A fixed
     * or manual position replaces the x, y passed in. TREE mode puts each child one vertical step
     * below at its treeDx offset. Radial mode searches around baseAngle: scored tries, then a
     * spiral, simulated annealing, a ring of 32 angles and a forced point, in that order, stopping
     * at the first that yields a position. Recursion depth equals tree depth.
     */
    private void growBranch(AdvancementNode adv, int x, int y, double pAngle, int depth, Map<String, int[]> fixedPositions) {
        String advId = adv.holder().id().toString();
        
        // Le coordinate fisse hanno la precedenza
        if (fixedPositions.containsKey(advId)) {
            int[] fixedPos = fixedPositions.get(advId);
            x = fixedPos[0];
            y = fixedPos[1];
        }
        
        placeNode(adv, x, y);
        // Seeded from the id's String.hashCode, so the distance jitter, and with it the layout,
        // comes out the same each time for the same tree and config.
        Random rnd = new Random(adv.holder().id().toString().hashCode());
        
        // Controlla se ci sono child
        List<AdvancementNode> children = new ArrayList<>();
        for (AdvancementNode child : adv.children()) {
            if (child.advancement().display().orElse(null) != null) {
                children.add(child);
            }
        }
        if (children.isEmpty()) return;

        int childCount = children.size();
        int vSpacing = ClassicAchievementConfig.verticalSpacing();
        
        // Angolo di apertura basato sulla profondità
        double spread = Math.toRadians(depth == 0 ? 360 : Math.max(60, 200 - (depth * 25) - (childCount * 5)));
        // spread is 360 degrees at the root. Below it, spread is 200 minus 25 per depth level
        // minus 5 per child, floored at 60: depth 2 with 3 children gives 135 degrees, and depth 5
        // with 4 children gives 60. The arc is centered on the parent's angle.
        double start = pAngle - (spread / 2);
        
        // Ordina i child per numero di discendenti
        children.sort((a, b) -> {
            // Largest subtree first. List.sort is stable, so children with equal counts keep their
            // order from adv.children().
            int aDescendants = countDescendants(a);
            int bDescendants = countDescendants(b);
            return Integer.compare(bDescendants, aDescendants);
        });

        for (int i = 0; i < children.size(); i++) {
            AdvancementNode child = children.get(i);
            // Each child takes the middle of an equal slice. At the root with 4 children, start is
            // -180 degrees and the angles are -135, -45, 45 and 135.
            double baseAngle = start + ((i + 0.5) * (spread / children.size()));
            
            // Controlla se questo child ha una posizione fissa
            if (fixedPositions.containsKey(child.holder().id().toString())) {
                // Usa la posizione fissa
                int[] fp = fixedPositions.get(child.holder().id().toString());
                // growBranch applies the fixed position itself; passing it here keeps x and y
                // consistent with it.
                growBranch(child, fp[0], fp[1], baseAngle, depth + 1, fixedPositions);
            } else {
                // Calcola posizione normale
                if (ClassicAchievementConfig.layoutMode() == ClassicAchievementConfig.LayoutMode.TREE) {
                    Integer dx = treeDx.get(child);
                    // TREE mode runs no collision search: y moves down by at least 50, and x by
                    // the tidy offset, or 0 if none was computed.
                    growBranch(child, x + (dx != null ? dx : 0), y + Math.max(50, vSpacing), baseAngle, depth + 1, fixedPositions);
                } else {
                    // Layout radiale con ricerca dello spazio libero
                    int[] position = new int[2];
                    boolean foundSpace = false;
                    
                    // Calcola priorità per questo child
                    int descendants = countDescendants(child);
                    // Bigger subtrees are pushed farther out; 20 descendants scale distances by
                    // 1.3.
                    float priorityMultiplier = 1.0f + (descendants * 0.015f);
                    
                    // Distanza basata sulla profondità e sulla priorità
                int baseDistance = ClassicAchievementConfig.layoutMode() == ClassicAchievementConfig.LayoutMode.TREE
                    ? Math.max(50, vSpacing)
                    : Math.max(60, 70 + (depth * 4) + (descendants * 2));
                    
// Ricerca con valutazione qualità
float distanceScale = priorityMultiplier;
// Up to 120 tries in three bands. Tries 0-40 step 10 degrees from baseAngle at the base scale.
// Tries 41-80 step 15 degrees and add 5 percent distance per try. Tries 81-119 step 20 degrees at
// 1.5x plus 10 percent per try. Odd tries turn the other way: try 3 is -30 degrees, try 50 is +150
// degrees at 1.5x. baseDistance here is max(60, 70 + 4 per depth + 2 per descendant).
List<PositionCandidate> candidates = new ArrayList<>();

// Prova con diverse angolazioni e distanze
for (int tryCount = 0; tryCount < 120; tryCount++) {
    double angle = baseAngle;
    float currentDistScale = distanceScale;
    
    // Strategia diversificata per diversi tentativi
    if (tryCount <= 40) {
        // Ricerca concentrata attorno all'angolo base
        double angleVariation = Math.toRadians(10 * tryCount);
        angle += (tryCount % 2 == 0 ? angleVariation : -angleVariation);
    } else if (tryCount <= 80) {
        // Ricerca più ampia
        double angleVariation = Math.toRadians(15 * (tryCount - 40));
        angle += (tryCount % 2 == 0 ? angleVariation : -angleVariation);
        currentDistScale = distanceScale * (1.0f + (tryCount - 40) * 0.05f);
    } else {
        // Ricerca esplorativa
        double angleVariation = Math.toRadians(20 * (tryCount - 80));
        angle += (tryCount % 2 == 0 ? angleVariation : -angleVariation);
        currentDistScale = distanceScale * (1.5f + (tryCount - 80) * 0.1f);
    }
    
    // Jitter of 0-19 units comes from the seeded generator, so it is repeatable.
    int dist = (int)((baseDistance + rnd.nextInt(20)) * currentDistScale);
    int nx = x + (int)(Math.cos(angle) * dist);
    int ny = y + (int)(Math.sin(angle) * dist);
    
    // Vincolo minimo per evitare sovrapposizioni sugli assi
    int axisGap = ClassicAchievementConfig.minNodeGap();
    // Pushes each axis offset out to at least the configured gap, which keeps the child off the
    // parent's row and column. With gap 30, an offset of (12, 80) becomes (30, 80).
    if (Math.abs(nx - x) < axisGap)
        nx = x + (nx >= x ? axisGap : -axisGap);
    if (Math.abs(ny - y) < axisGap)
        ny = y + (ny >= y ? axisGap : -axisGap);
    
    // Testa posizione
    if (isPosClearAdvanced(nx, ny, adv) && !wouldLineCrossAdvanced(x, y, nx, ny, adv)) {
        // Calcola qualità posizione
        double quality = evaluatePositionQuality(nx, ny, x, y, angle, baseAngle, adv);
        // A candidate must be clear of nodes and crossings, and its score ranks it. The search
        // stops early once 5 candidates exist and the latest one scores above 0.9.
        candidates.add(new PositionCandidate(nx, ny, quality));
        
        // Se abbiamo una buona posizione, prendiamola
        if (quality > 0.9 && candidates.size() >= 5) {
            break;
        }
    }
}

            
            // Seleziona la migliore posizione trovata
            if (!candidates.isEmpty()) {
                // Ordina per qualità (ordine decrescente)
                candidates.sort((a, b) -> Double.compare(b.quality, a.quality));
                
                // The best score wins; on a tie the earlier try wins, since the sort is stable.
                PositionCandidate best = candidates.get(0);
                position[0] = best.x;
                position[1] = best.y;
                foundSpace = true;
            }
            
            // Fallback se non troviamo nulla
            if (!foundSpace) {
                // Prova con una ricerca a spirale
                foundSpace = findSpaceSpiralWithQuality(x, y, baseAngle, distanceScale, baseDistance, position, adv, candidates);
                
                // Seleziona la migliore se abbiamo candidati
                if (foundSpace && !candidates.isEmpty()) {
                    // candidates was empty before the spiral ran, so everything in it now comes
                    // from the spiral.
                    candidates.sort((a, b) -> Double.compare(b.quality, a.quality));
                    PositionCandidate best = candidates.get(0);
                    position[0] = best.x;
                    position[1] = best.y;
                }
            }
            
            // Annealing writes into position only when it succeeds.
            if (!foundSpace) {
                // Prova con simulated annealing
                foundSpace = simulatedAnnealingSearch(x, y, baseAngle, distanceScale, baseDistance, position, adv, rnd);
            }
            
            if (!foundSpace) {
                // Ultimo tentativo: usa la prima posizione valida
                for (int finalAngle = 0; finalAngle < 32; finalAngle++) {
                    // 32 angles 11.25 degrees apart cover the full circle, each at 150-249 units
                    // times the scale. The first clear point without crossings is taken, unscored.
                    double angle = baseAngle + Math.toRadians(11.25 * finalAngle);
                    int dist = (int)((150 + rnd.nextInt(100)) * distanceScale);
                    int nx = x + (int)(Math.cos(angle) * dist);
                    int ny = y + (int)(Math.sin(angle) * dist);
                    
                    if (isPosClearAdvanced(nx, ny, adv) && !wouldLineCrossAdvanced(x, y, nx, ny, adv)) {
                        position[0] = nx;
                        position[1] = ny;
                        foundSpace = true;
                        break;
                    }
                }
            }
            
            // Assegna comunque una posizione come ultimo fallback
            if (!foundSpace) {
                // Forced point along baseAngle at 200-319 units times the scale, with no overlap
                // check. resolveNodeOverlaps later pushes apart what it can.
                int dist = (int)((200 + rnd.nextInt(120)) * distanceScale);
                position[0] = x + (int)(Math.cos(baseAngle) * dist);
                position[1] = y + (int)(Math.sin(baseAngle) * dist);
            }
            
            // Recursion happens after the child's position is chosen, so its own children already
            // see it in placedGrid and placementEdges.
            growBranch(child, position[0], position[1], baseAngle, depth + 1, fixedPositions);
                }
            }
        }
    }

    /**
     * Adjusts the chosen positions without recomputing the layout: overlapping nodes are
     * pushed apart step by step until their centers are far enough apart or MAX_PASSES
     * is reached. Fixed/manual nodes are never moved.
     */
    private void resolveNodeOverlaps(Map<String, int[]> fixedPositions) {
        // With minNodeGap 30, centers must be 42 apart and the axis threshold is 30. A pair is
        // pushed if both axis offsets are below the threshold, or if one is not but the distance
        // is still under 42. For example, dx 20, dy 35 gives 1625 < 1764 and is pushed.
        final int MIN_CENTER_DISTANCE = Math.max(36, ClassicAchievementConfig.minNodeGap() + 12);
        final int MIN_AXIS_GAP = Math.max(30, ClassicAchievementConfig.minNodeGap());
        final int MAX_PASSES = 32;
        Set<AdvancementNode> fixedNodes = new HashSet<>();
        for (AdvancementNode node : posCache.keySet())
            if (fixedPositions.containsKey(node.holder().id().toString())) fixedNodes.add(node);
        // Index order is the posCache key order. Each pass starts from the positions the earlier
        // passes moved.
        List<AdvancementNode> nodes = new ArrayList<>(posCache.keySet());
        nodes.removeIf(n -> n.advancement().display().orElse(null) == null);
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            boolean movedAny = false;
            // Uniform grid so only nearby pairs are compared.
            int cell = Math.max(64, MIN_CENTER_DISTANCE);
            // The grid is rebuilt every pass because pushes move nodes between cells. Cells are at
            // least MIN_CENTER_DISTANCE wide, so every pair close enough to matter lies in
            // adjacent cells.
            Map<Long, List<Integer>> grid = new HashMap<>();
            for (int i = 0; i < nodes.size(); i++) {
                int[] pos = posCache.get(nodes.get(i));
                if (pos != null) grid.computeIfAbsent(cellKey(Math.floorDiv(pos[0], cell),
                        Math.floorDiv(pos[1], cell)), k -> new ArrayList<>(4)).add(i);
            }
            for (int i = 0; i < nodes.size(); i++) {
                AdvancementNode a = nodes.get(i);
                int[] pa = posCache.get(a);
                if (pa == null) continue;
                /* Neighbours with a higher index, in ascending order. */
                List<Integer> candidates = new ArrayList<>();
                // Only higher indices are taken, so each pair is handled once per pass, and
                // sorting keeps the handling order the same from run to run.
                int gx = Math.floorDiv(pa[0], cell);
                int gy = Math.floorDiv(pa[1], cell);
                for (int ox = -1; ox <= 1; ox++)
                    for (int oy = -1; oy <= 1; oy++) {
                        List<Integer> bucket = grid.get(cellKey(gx + ox, gy + oy));
                        if (bucket == null) continue;
                        for (int idx : bucket) if (idx > i) candidates.add(idx);
                    }
                Collections.sort(candidates);
                for (int j : candidates) {
                    AdvancementNode b = nodes.get(j);
                    int[] pb = posCache.get(b);
                    if (pb == null) continue;
                    long dx = (long) pb[0] - pa[0];
                    long dy = (long) pb[1] - pa[1];
                    if (Math.abs(dx) >= MIN_AXIS_GAP || Math.abs(dy) >= MIN_AXIS_GAP) {
                        long distSq = dx * dx + dy * dy;
                        if (distSq >= (long) MIN_CENTER_DISTANCE * MIN_CENTER_DISTANCE) continue;
                    }
                    boolean aFixed = fixedNodes.contains(a);
                    boolean bFixed = fixedNodes.contains(b);
                    if (aFixed && bFixed) continue;
                    int pushX = 0, pushY = 0;
                    // Coincident nodes are separated along x.
                    if (dx == 0 && dy == 0) { dx = 1; dy = 0; }
                    // The push goes along the larger offset only, and equal offsets choose x. Two
                    // free nodes each move 3 units apart, and a free node next to a fixed one
                    // moves 6 by itself, so the gap grows by 6 per handling either way.
                    if (Math.abs(dx) >= Math.abs(dy)) pushX = dx > 0 ? 1 : -1; else pushY = dy > 0 ? 1 : -1;
                    if (!aFixed && !bFixed) {
                        pa[0] -= pushX * 3; pa[1] -= pushY * 3;
                        pb[0] += pushX * 3; pb[1] += pushY * 3;
                    } else if (!aFixed) {
                        pa[0] -= pushX * 6; pa[1] -= pushY * 6;
                    } else if (!bFixed) {
                        pb[0] += pushX * 6; pb[1] += pushY * 6;
                    }
                    movedAny = true;
                }
            }
            // Stops as soon as a pass moves nothing, or after 32 passes even if overlaps remain.
            if (!movedAny) break;
        }
    }

    // Classe helper per le candidate positions
    @Environment(EnvType.CLIENT)
    private static class PositionCandidate {
        /**
         * One scored placement option; quality lies in 0..1 and higher is better.
         */
        int x, y;
        double quality;
        
        PositionCandidate(int x, int y, double quality) {
            this.x = x;
            this.y = y;
            this.quality = quality;
        }
    }

    /**
     * Records the node and registers it in placedGrid. An edge to the parent is added only when
     * the parent has a position already, which holds for growBranch because it places a parent
     * before recursing into its children.
     */
    private void placeNode(AdvancementNode adv, int x, int y) {
        int[] pos = new int[]{x, y};
        posCache.put(adv, pos);
        // locality grid + edge index for the placement checks
        placedGrid.computeIfAbsent(cellKey(Math.floorDiv(x, PLACE_CELL), Math.floorDiv(y, PLACE_CELL)),
                k -> new ArrayList<>(4)).add(adv);
        AdvancementNode parent = adv.parent();
        if (parent != null) {
            int[] pp = posCache.get(parent);
            if (pp != null) placementEdges.add(adv, x, y, pp[0], pp[1]);
        }
    }

    /**
     * Counts displayed nodes below adv, memoized in descendantMemo. Nodes come off a stack parent
     * before child and are then processed in reverse, so each child is counted before its parent;
     * children already memoized are not pushed. Example: a root with child A, which has 2
     * children, and child B gives A 2, B 0 and the root 4.
     */
    private int countDescendants(AdvancementNode adv) {
        Integer known = descendantMemo.get(adv);
        if (known != null) return known;
        /* Iterative post-order, memoized; no recursion depth limit. */
        List<AdvancementNode> order = new ArrayList<>();
        ArrayDeque<AdvancementNode> stack = new ArrayDeque<>();
        Set<AdvancementNode> seen = new HashSet<>();
        stack.push(adv);
        while (!stack.isEmpty()) {
            AdvancementNode node = stack.pop();
            if (!seen.add(node) || descendantMemo.containsKey(node)) continue;
            order.add(node);
            for (AdvancementNode child : node.children())
                if (child.advancement().display().isPresent()
                        && !descendantMemo.containsKey(child)) stack.push(child);
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            AdvancementNode node = order.get(i);
            int count = 0;
            for (AdvancementNode child : node.children()) {
                if (child.advancement().display().isPresent())
                    count += 1 + descendantMemo.getOrDefault(child, 0);
            }
            descendantMemo.put(node, count);
        }
        return descendantMemo.getOrDefault(adv, 0);
    }

    /**
     * Scores a candidate from 1 downward: up to 0.3 off for deviation from the target angle, up to
     * 0.4 for a nearest node closer than 50, up to 0.3 for near crossings, floored at 0. Example:
     * 90 degrees off, nearest node 25 away and 2 near crossings gives 1 - 0.15 - 0.2 - 0.12 =
     * 0.53.
     */
    private double evaluatePositionQuality(int nx, int ny, int px, int py, double actualAngle, double targetAngle, AdvancementNode adv) {
        double quality = 1.0;
        
        // 1. Costo angolo (più lontano = peggio)
        double angleDiff = Math.abs(actualAngle - targetAngle);
        // Folds the difference into 0..pi; a difference of 5.5 radians becomes about 0.78.
        while (angleDiff > Math.PI) {
            angleDiff = Math.abs(angleDiff - Math.PI * 2);
        }
        quality -= (angleDiff / Math.PI) * 0.3;
        
        // 2. Costo distanza dal nodo più vicino (capped at 50px, neighbouring grid cells only).
long minDistSq = 2500;
// Only the 3x3 cells around the candidate are searched, and minDistSq starts at 2500, so a nearest
// node beyond 50 units scores the same as no node.
int gx = Math.floorDiv(nx, PLACE_CELL), gy = Math.floorDiv(ny, PLACE_CELL);
for (int ox = -1; ox <= 1; ox++)
    for (int oy = -1; oy <= 1; oy++) {
        List<AdvancementNode> bucket = placedGrid.get(cellKey(gx + ox, gy + oy));
        if (bucket == null) continue;
        for (AdvancementNode other : bucket) {
            int[] pos = posCache.get(other);
            if (pos == null) continue;
            long dx = (long) nx - pos[0];
            long dy = (long) ny - pos[1];
            long distSq = dx * dx + dy * dy;
            if (distSq < minDistSq) minDistSq = distSq;
        }
    }
double minDist = Math.sqrt(minDistSq);
double idealDist = 50;
double distScore = Math.min(1.0, minDist / idealDist);
quality -= (1.0 - distScore) * 0.4;
        
        // 3. Costo attraversamento linee
        int nearCrosses = countNearLineCrosses(px, py, nx, ny, adv, 30);
        // Five or more near crossings cost the full 0.3.
        quality -= Math.min(1.0, nearCrosses * 0.2) * 0.3;
        
        return Math.max(0, quality);
    }

    /**
     * Counts indexed segments, owned by other nodes, that cross the candidate line within
     * threshold of an endpoint. The index is queried with the same threshold.
     */
    private int countNearLineCrosses(int x1, int y1, int x2, int y2, AdvancementNode currentAdv, int threshold) {
        return placementEdges.countNear(x1, y1, x2, y2, threshold, segment ->
                segment.owner != currentAdv &&
                linesNearIntersect(x1, y1, x2, y2, segment.x1, segment.y1, segment.x2, segment.y2, threshold));
    }

    /**
     * Parametric segment intersection: t is the position along the first segment and u along the
     * second, both strictly between 0 and 1 for a crossing. A crossing counts only when it lies
     * within threshold of one of the four endpoints. Parallel segments, with |d| < 0.001, never
     * count.
     */
    private boolean linesNearIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int threshold) {
        // Le linee si intersecano vicino a un'estremità?
        double d = ((double)x1 - x2) * ((double)y3 - y4) - ((double)y1 - y2) * ((double)x3 - x4);
        if (Math.abs(d) < 0.001) return false; // Linee parallele
        
        double t = (((double)x1 - x3) * ((double)y3 - y4) - ((double)y1 - y3) * ((double)x3 - x4)) / d;
        double u = -(((double)x1 - x2) * ((double)y1 - y3) - ((double)y1 - y2) * ((double)x1 - x3)) / d;
        
        if (t > 0.0 && t < 1.0 && u > 0.0 && u < 1.0) {
            // Intersezione trovata: distanza dalle estremità
            double ix = x1 + t * ((double)x2 - x1);
            double iy = y1 + t * ((double)y2 - y1);
            
            double d1 = Math.min(
                distanceSquared(ix, iy, x1, y1),
                distanceSquared(ix, iy, x2, y2)
            );
            double d2 = Math.min(
                distanceSquared(ix, iy, x3, y3),
                distanceSquared(ix, iy, x4, y4)
            );
            
            return (d1 < (double) threshold * threshold) || (d2 < (double) threshold * threshold);
        }
        
        return false;
    }

    /**
     * Tries 20 angles 18 degrees apart, a full turn from baseAngle, and six radii from 1x to 3.5x
     * baseDist in half steps, times the scale. baseDist 80 gives 80, 120, 160, 200, 240 and 280.
     * Every clear point without crossings is scored into candidates, stopping at 10; the result
     * tells whether any was found, and the caller picks the best.
     */
    private boolean findSpaceSpiralWithQuality(int cx, int cy, double baseAngle, float distScale, int baseDist, int[] output, AdvancementNode adv, List<PositionCandidate> candidates) {
        // Ricerca a spirale: 20 angoli, 6 distanze
        for (int spiral = 0; spiral < 20; spiral++) {
            double angle = baseAngle + Math.toRadians(18 * spiral);
            
            for (int distMult = 1; distMult <= 6; distMult++) {
                int dist = (int)((baseDist + baseDist * (distMult - 1) * 0.5f) * distScale);
                int nx = cx + (int)(Math.cos(angle) * dist);
                int ny = cy + (int)(Math.sin(angle) * dist);
                
                // Controlla limiti minimi
                if (Math.abs(nx - cx) < 50) nx = cx + (nx >= cx ? 50 : -50);
                // Each axis offset is pushed out to at least 50, as in the main search.
                if (Math.abs(ny - cy) < 50) ny = cy + (ny >= cy ? 50 : -50);
                
                if (isPosClearAdvanced(nx, ny, adv) && !wouldLineCrossAdvanced(cx, cy, nx, ny, adv)) {
                    // Calcola qualità
                    double quality = evaluatePositionQuality(nx, ny, cx, cy, angle, baseAngle, adv);
                    candidates.add(new PositionCandidate(nx, ny, quality));
                    
                    // Se abbiamo sufficienti candidati, fermati
                    if (candidates.size() >= 10) {
                        return true;
                    }
                }
            }
        }
        
        return !candidates.isEmpty();
    }

    /**
     * Random search near baseAngle: each step proposes a point within 22.5 degrees and 100 units
     * of the base distance. A valid point is accepted when better, or when worse with probability
     * exp(-delta/temperature). The temperature falls 5 percent per step from 1000 and the loop
     * ends once it drops below 1, after 135 steps, before the 200 limit. Only the best valid point
     * is written to output.
     */
    private boolean simulatedAnnealingSearch(int cx, int cy, double baseAngle, float distScale, int baseDist, int[] output, AdvancementNode adv, Random rnd) {
        double temperature = 1000.0;
        double coolingRate = 0.95;
        int maxIterations = 200;
        
        // Posizione iniziale
        int currentX = cx + (int)(Math.cos(baseAngle) * baseDist * distScale);
        int currentY = cy + (int)(Math.sin(baseAngle) * baseDist * distScale);
        
        // Verifica iniziale
        boolean hasValidPosition = isPosClearAdvanced(currentX, currentY, adv) && !wouldLineCrossAdvanced(cx, cy, currentX, currentY, adv);
        
        // An invalid start gets Double.MAX_VALUE energy, so the first valid proposal has a
        // negative delta and is always accepted.
        double currentEnergy = hasValidPosition ? calculateEnergy(currentX, currentY, cx, cy, adv) : Double.MAX_VALUE;
        
        int bestX = currentX, bestY = currentY;
        double bestEnergy = currentEnergy;
        
        for (int iter = 0; iter < maxIterations && temperature > 1.0; iter++) {
            // Genera nuova posizione vicina
            double angleOffset = (rnd.nextDouble() - 0.5) * Math.PI / 4; // ±22.5°
            double distOffset = (rnd.nextDouble() - 0.5) * 200; // ±100px
            
            double newAngle = baseAngle + angleOffset;
            double newDist = baseDist * distScale + distOffset;
            
            int newX = cx + (int)(Math.cos(newAngle) * newDist);
            int newY = cy + (int)(Math.sin(newAngle) * newDist);
            
            // Controlli limiti
            if (Math.abs(newX - cx) < 50) newX = cx + (newX >= cx ? 50 : -50);
            if (Math.abs(newY - cy) < 50) newY = cy + (newY >= cy ? 50 : -50);
            
            if (isPosClearAdvanced(newX, newY, adv) && !wouldLineCrossAdvanced(cx, cy, newX, newY, adv)) {
                double newEnergy = calculateEnergy(newX, newY, cx, cy, adv);
                
                double delta = newEnergy - currentEnergy;
                // Example: a move 500 energy worse is accepted at temperature 1000 with
                // probability e^-0.5, about 0.61; near temperature 10 it is almost never accepted.
                if (delta < 0 || rnd.nextDouble() < Math.exp(-delta / temperature)) {
                    currentX = newX;
                    currentY = newY;
                    currentEnergy = newEnergy;
                    
                    if (currentEnergy < bestEnergy) {
                        bestX = currentX;
                        bestY = currentY;
                        bestEnergy = currentEnergy;
                        hasValidPosition = true;
                    }
                }
                
                temperature *= coolingRate;
            } else {
                temperature *= coolingRate;
            }
        }
        
        // hasValidPosition covers both a valid start and any later improvement; without either the
        // method reports failure.
        if (hasValidPosition && bestEnergy < Double.MAX_VALUE) {
            output[0] = bestX;
            output[1] = bestY;
            return true;
        }
        
        return false;
    }

    /**
     * Lower is better. Each nearby node within 80 units adds 2 per unit closer than 80, so a node
     * at 50 adds 60. Each crossing within 40 of an endpoint adds 500.
     */
    private double calculateEnergy(int nx, int ny, int px, int py, AdvancementNode adv) {
        double energy = 0.0;
        
        // 1. Penalità per vicinanza ai nodi delle celle adiacenti
        int gx = Math.floorDiv(nx, PLACE_CELL), gy = Math.floorDiv(ny, PLACE_CELL);
        for (int ox = -1; ox <= 1; ox++)
            for (int oy = -1; oy <= 1; oy++) {
                List<AdvancementNode> bucket = placedGrid.get(cellKey(gx + ox, gy + oy));
                if (bucket == null) continue;
                for (AdvancementNode other : bucket) {
                    int[] pos = posCache.get(other);
                    if (pos == null) continue;
                    long dx = (long) nx - pos[0];
                    long dy = (long) ny - pos[1];
                    double dist = Math.hypot(dx, dy);
                    if (dist < 80) {
                        energy += (80 - dist) * 2.0;
                    }
                }
            }
        
        // 2. Penalità per attraversamento linee
        int crosses = countNearLineCrosses(px, py, nx, ny, adv, 40);
        energy += crosses * 500.0;
        
        return energy;
    }

    /**
     * Rejects a point that lies within 30 units of another node on both axes, or closer than
     * max(30, minNodeGap) in a straight line; the node being placed is ignored. Only the 3x3
     * PLACE_CELL block is searched, which covers every node within 128 units.
     */
    private boolean isPosClearAdvanced(int nx, int ny, AdvancementNode currentAdv) {
        // Nessun altro nodo troppo vicino
        final int MIN_DIST = Math.max(30, ClassicAchievementConfig.minNodeGap());
        final int MIN_DIST_SQ = MIN_DIST * MIN_DIST;

        int gx = Math.floorDiv(nx, PLACE_CELL), gy = Math.floorDiv(ny, PLACE_CELL);
        for (int ox = -1; ox <= 1; ox++)
            for (int oy = -1; oy <= 1; oy++) {
                List<AdvancementNode> bucket = placedGrid.get(cellKey(gx + ox, gy + oy));
                if (bucket == null) continue;
                for (AdvancementNode other : bucket) {
                    if (other == currentAdv) continue;

                    int[] pos = posCache.get(other);
                    if (pos == null) continue;

                    long dx = (long) nx - pos[0];
                    long dy = (long) ny - pos[1];

                    if (Math.abs(dx) < 30 && Math.abs(dy) < 30) return false;
                    if ((dx * dx + dy * dy) < MIN_DIST_SQ) return false;
                }
            }

        return true;
    }

    private boolean wouldLineCrossAdvanced(int x1, int y1, int x2, int y2, AdvancementNode currentAdv) {
        return placementEdges.anyNear(x1, y1, x2, y2, 22, segment -> {
            // Segments that touch the start point of the candidate line are skipped. Callers pass
            // the node being branched from: its own edge to its parent starts there, and the edges
            // of its children already placed end there.
            if (segment.owner == currentAdv || segment.owner.parent() == currentAdv) return false;
            // A crossing counts only when it lies well inside both segments, farther than 20 units
            // from every endpoint.
            if (linesIntersectWithBuffer(x1, y1, x2, y2, segment.x1, segment.y1, segment.x2, segment.y2, 20)) return true;
            // An endpoint within 22 units of the other segment also counts. This catches
            // near-parallel lines and end-to-segment contacts that have no proper crossing.
            return lineSegmentDistance(x1, y1, x2, y2, segment.x1, segment.y1, segment.x2, segment.y2) < 22;
        });
    }

    /**
     * Minimum over the four endpoint-to-segment distances; for segments that do not cross, this
     * equals their true distance.
     */
    private double lineSegmentDistance(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Distanza minima tra gli estremi di un segmento e l'altro segmento
        double d1 = pointToSegmentDistance(x1, y1, x3, y3, x4, y4);
        double d2 = pointToSegmentDistance(x2, y2, x3, y3, x4, y4);
        double d3 = pointToSegmentDistance(x3, y3, x1, y1, x2, y2);
        double d4 = pointToSegmentDistance(x4, y4, x1, y1, x2, y2);
        
        return Math.min(Math.min(d1, d2), Math.min(d3, d4));
    }

    /**
     * Projects the point onto the segment, clamping t to 0..1 so the nearest point stays on it; a
     * zero-length segment falls back to plain point distance. Example: point (5, 5) and segment
     * (0,0)-(10,0) give t 0.5 and distance 5.
     */
    private double pointToSegmentDistance(int px, int py, int x1, int y1, int x2, int y2) {
        double dx = (double)x2 - x1;
        double dy = (double)y2 - y1;
        double pxOffset = (double)px - x1;
        double pyOffset = (double)py - y1;
        
        double lengthSq = dx * dx + dy * dy;
        if (lengthSq == 0) return Math.hypot(pxOffset, pyOffset);
        
        double t = Math.max(0, Math.min(1, (pxOffset * dx + pyOffset * dy) / lengthSq));
        double projX = x1 + t * dx;
        double projY = y1 + t * dy;
        
        return Math.sqrt((px - projX) * (px - projX) + (py - projY) * (py - projY));
    }

    /**
     * Squared distance, so callers compare it with threshold squared and skip a square root.
     */
    private static double distanceSquared(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    /**
     * Same parametric form as linesNearIntersect, but a crossing counts only with t and u inside
     * 0.05..0.95 and farther than buffer from all four endpoints.
     */
    private boolean linesIntersectWithBuffer(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int buffer) {
        // True se i segmenti si intersecano lontano (oltre il buffer) da tutte le estremità
        double d = ((double)x1 - x2) * ((double)y3 - y4) - ((double)y1 - y2) * ((double)x3 - x4);
        if (Math.abs(d) < 0.001) return false;
        
        double t = (((double)x1 - x3) * ((double)y3 - y4) - ((double)y1 - y3) * ((double)x3 - x4)) / d;
        double u = -(((double)x1 - x2) * ((double)y1 - y3) - ((double)y1 - y2) * ((double)x1 - x3)) / d;
        
        if (t > 0.05 && t < 0.95 && u > 0.05 && u < 0.95) {
            double ix = x1 + t * ((double)x2 - x1);
            double iy = y1 + t * ((double)y2 - y1);
            
            // Distanza dal punto di intersezione alle estremità
            double dist1 = distanceSquared(ix, iy, x1, y1);
            double dist2 = distanceSquared(ix, iy, x2, y2);
            double dist3 = distanceSquared(ix, iy, x3, y3);
            double dist4 = distanceSquared(ix, iy, x4, y4);
            
            double minDist = Math.min(Math.min(dist1, dist2), Math.min(dist3, dist4));
            
            return minDist > (double) buffer * buffer;
        }
        
        return false;
    }

    /**
     * Same spiral as findSpaceSpiralWithQuality, but with 16 angles 22.5 degrees apart. The first
     * clear point without crossings is written to output instead of being scored.
     */
    private boolean findSpaceSpiralAdvanced(int cx, int cy, double baseAngle, float distScale, int baseDist, int[] output, AdvancementNode adv) {
        // Spirale per esplorare lo spazio in modo sistematico
        for (int spiral = 0; spiral < 16; spiral++) {
            double angle = baseAngle + Math.toRadians(22.5 * spiral);
            
            for (int distMult = 1; distMult <= 6; distMult++) {
                int dist = (int)((baseDist + baseDist * (distMult - 1) * 0.5f) * distScale);
                int nx = cx + (int)(Math.cos(angle) * dist);
                int ny = cy + (int)(Math.sin(angle) * dist);
                
                // Controlla limiti minimi
                if (Math.abs(nx - cx) < 50) nx = cx + (nx >= cx ? 50 : -50);
                if (Math.abs(ny - cy) < 50) ny = cy + (ny >= cy ? 50 : -50);
                
                // Controlla che la posizione sia libera e non causi attraversamenti
                if (isPosClearAdvanced(nx, ny, adv) && !wouldLineCrossAdvanced(cx, cy, nx, ny, adv)) {
                    output[0] = nx;
                    output[1] = ny;
                    return true;
                }
            }
        }
        
        return false;
    }

    private boolean findSpaceSpiral(int cx, int cy, double baseAngle, float distScale, Random rnd, int[] output) {
        // Delegates with base distance 150 and no node, so the clearance check excludes no node.
        return findSpaceSpiralAdvanced(cx, cy, baseAngle, distScale, 150, output, null);
    }

    private boolean isPosClear(int nx, int ny, AdvancementNode currentAdv) {
        return isPosClearAdvanced(nx, ny, currentAdv);
    }

    /**
     * Snaps the camera: the zoom animation is cancelled, the root icon center placed mid-width,
     * and the position and spring velocity matched to the target so there is no glide. Example:
     * height 252 at zoom 1 gives viewH 240. A downward tree then puts the root center 64 units
     * below the top, because 64 exceeds 240 * 0.25 = 60.
     */
    private void centerOnRoot() {
        zoomCtl.cancel();
        zoom = zoomCtl.current();
        if (rootAdvancements.isEmpty()) return;
        int[] p = posCache.get(rootAdvancements.get(currentPageIndex));
        if (p != null) {
            /* p[] is a world position. The root icon center (+13) goes to the horizontal
             * center; if the tree grows downward the root sits near the top, otherwise
             * it is centered vertically. */
            double viewW = (double) Math.max(0, field_22789 - 12) * zoom;
            double viewH = (double) Math.max(0, field_22790 - 12) * zoom;
            // Downward means no node sits more than 40 units above the root's corner.
            boolean growsDownward = minY >= p[1] - 40;
            double rootScreenY = growsDownward ? Math.max(64.0 * zoom, viewH * 0.25) : viewH / 2.0;
            xScrollTarget = p[0] + 13 - viewW / 2.0;
            yScrollTarget = p[1] + 13 - rootScreenY;
            resetCameraVelocity();
            clampScrollTarget();
            xScrollP = xScrollTarget;
            yScrollP = yScrollTarget;
        }
    }

    /** World-space center of the camera target. */
    private double[] currentCameraCenter() {
        // Viewport size in world units is the panel size, the screen minus 12 px of frame, times
        // zoom.
        double viewW = (double) Math.max(0, field_22789 - 12) * zoom;
        double viewH = (double) Math.max(0, field_22790 - 12) * zoom;
        return new double[] { xScrollTarget + viewW / 2.0, yScrollTarget + viewH / 2.0 };
    }

    /** Stores the camera center of the active tab. */
    private void rememberCamera() {
        // Non-finite values are skipped, so a broken camera is never stored and later restored.
        if (currentRootId == null || rootAdvancements.isEmpty()) return;
        if (!Double.isFinite(xScrollTarget) || !Double.isFinite(yScrollTarget) || !Float.isFinite(zoom)) return;
        double[] c = TAB_CAMERAS.get(currentRootId);
        // Existing arrays are updated in place, which avoids an allocation per frame, since this
        // runs after every render.
        if (c == null) TAB_CAMERAS.put(currentRootId, currentCameraCenter());
        else {
            double viewW = (double) Math.max(0, field_22789 - 12) * zoom;
            double viewH = (double) Math.max(0, field_22790 - 12) * zoom;
            c[0] = xScrollTarget + viewW / 2.0;
            c[1] = yScrollTarget + viewH / 2.0;
        }
    }

    /** Restores the stored camera center of a tab at the current zoom; false if none is stored. */
    private boolean restoreCamera(String rootId) {
        // Restores at the current zoom. The stored point is the world center, so it stays centered
        // even if the zoom differs from when it was stored. Target and position are both set, so
        // the restore is instant.
        if (rootId == null) return false;
        double[] c = TAB_CAMERAS.get(rootId);
        if (c == null || !Double.isFinite(c[0]) || !Double.isFinite(c[1])) return false;
        zoomCtl.cancel();
        zoom = zoomCtl.current();
        focusCameraOn(c[0], c[1]);
        xScrollP = xScrollTarget;
        yScrollP = yScrollTarget;
        return true;
    }

    /** Sets the camera target so the given world point is centered (the current position glides there). */
    private void focusCameraOn(double wx, double wy) {
        // zoom must be final before the viewport size is computed from it.
        zoomCtl.cancel(); /* stop any zoom animation */
        zoom = zoomCtl.current();
        double viewW = (double) Math.max(0, field_22789 - 12) * zoom;
        double viewH = (double) Math.max(0, field_22790 - 12) * zoom;
        xScrollTarget = wx - viewW / 2.0;
        yScrollTarget = wy - viewH / 2.0;
        clampScrollTarget();
    }

    /** Keeps the camera target within the node bounds plus a margin. */
    private void clampScrollTarget() {
        // Passes the node bounds widened by CAMERA_MARGIN and shifted by half the viewport in
        // pixels to ZoomController.clampScroll, together with the viewport size and zoom.
        int vw = Math.max(0, field_22789 - 12), vh = Math.max(0, field_22790 - 12);
        xScrollTarget = ZoomController.clampScroll(
                xScrollTarget, minX - CAMERA_MARGIN - vw / 2.0, maxX + CAMERA_MARGIN - vw / 2.0, vw, zoom);
        yScrollTarget = ZoomController.clampScroll(
                yScrollTarget, minY - CAMERA_MARGIN - vh / 2.0, maxY + CAMERA_MARGIN - vh / 2.0, vh, zoom);
    }

    private void resetCameraVelocity() {
        cameraSpringX.reset();
        cameraSpringY.reset();
    }

    private void markPanInput() {
        hasPanInput = true;
        lastPanInputNanos = System.nanoTime();
    }

    /**
     * Plain fill over the panel in world units, since the pose is scaled by 1/zoom, with one extra
     * unit so rounding leaves no uncovered edge.
     */
    private void drawFallbackBackground(class_332 g, int viewWidth, int viewHeight) {
        g.method_25294(0, 0, (int) Math.ceil((double) viewWidth * zoom) + 1,
                (int) Math.ceil((double) viewHeight * zoom) + 1, 0xFF2A2A2A);
    }

    /** Passes the viewport (screen minus the decorative borders) to zoomCtl when it changes. */
    private void syncZoomViewport() {
        // Only a size change is passed on, with the current scroll, so zoomCtl is not reset every
        // frame.
        int vw = field_22789 - 12, vh = field_22790 - 12;
        if (vw == zoomViewW && vh == zoomViewH) return;
        zoomViewW = vw;
        zoomViewH = vh;
        zoomCtl.setViewport(vw, vh, xScrollP, yScrollP);
    }

    /** Resets the camera if scroll or zoom became non-finite or out of range.
     *  Called at the start of each render. */
    private void sanitizeCameraState() {
        // Any non-finite scroll, or a zoom outside 0.25..4, resets zoom to 1 and recenters on the
        // root. A warning is logged each time this happens.
        boolean bad = !Double.isFinite(xScrollP) || !Double.isFinite(yScrollP)
                || !Double.isFinite(xScrollTarget) || !Double.isFinite(yScrollTarget)
                || !Float.isFinite(zoom) || zoom < 0.25F || zoom > 4.0F;
        if (!bad) return;
        ClassicAchievementMod.LOGGER.warn(
                "Achievement camera state was invalid (scroll={},{} zoom={}); resetting",
                xScrollP, yScrollP, zoom);
        zoomCtl.snapTo(1.0F);
        zoom = zoomCtl.current();
        xScrollP = yScrollP = xScrollTarget = yScrollTarget = 0.0;
        resetCameraVelocity();
        lastScrollNanoTime = -1L;
        centerOnRoot();
    }

    /**
     * Frame order: deferred work and the debounced search first, then the camera. dt is measured
     * from the previous frame and clamped to 0..0.1 s, so a 250 ms stall steps by 0.1; the springs
     * move toward the targets, and a running zoom animation overrides both. The panel inside the 6
     * px frame is drawn translated, scaled by 1/zoom and shifted by the scroll fraction. The
     * frame, title, tabs, overlay, tooltip, status and widgets follow, and the camera is
     * remembered last.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        flushDirty();
        flushPendingSearch(); // debounce: applies the query after ~150ms of silence
        sanitizeCameraState();
        long nowNanos = System.nanoTime();
        double dt = lastScrollNanoTime < 0L ? 1.0 / 60.0 : (nowNanos - lastScrollNanoTime) / 1_000_000_000.0;
        lastScrollNanoTime = nowNanos;
        dt = class_3532.method_15350(dt, 0.0, 0.1);

        /* Shorter smoothing while the user is actively panning, so the view follows the mouse closely. */
        boolean panning = hasPanInput && nowNanos - lastPanInputNanos < CAMERA_DRAG_FOLLOW_NANOS;
        // The short smoothing applies while a pan happened within the last 150 ms.
        double smoothTime = panning ? CAMERA_DRAG_SMOOTH_TIME : CAMERA_SMOOTH_TIME;
        xScrollP = cameraSpringX.step(xScrollP, xScrollTarget, dt, smoothTime);
        yScrollP = cameraSpringY.step(yScrollP, yScrollTarget, dt, smoothTime);
        syncZoomViewport();
        /* While a zoom animation runs, it drives zoom and scroll directly. */
        if (zoomCtl.advance(dt)) {
            // During a zoom animation the animation owns zoom and scroll, so the spring is
            // bypassed and its velocity cleared.
            zoom = zoomCtl.current();
            xScrollTarget = zoomCtl.scrollX();
            yScrollTarget = zoomCtl.scrollY();
            clampScrollTarget();
            xScrollP = xScrollTarget;
            yScrollP = yScrollTarget;
            resetCameraVelocity();
        }
        // Area del pannello ridotta dai bordi decorativi (4px bordo + 2px ombra).
        int borderWidth = 4;
int shadowWidth = 2;
int vx = borderWidth + shadowWidth;
int vy = borderWidth + shadowWidth;
int viewWidth = field_22789 - 2 * (borderWidth + shadowWidth);
int viewHeight = field_22790 - 2 * (borderWidth + shadowWidth);
        // Sfondo solido scuro.
g.method_25294(0, 0, field_22789, field_22790, 0xFF101010);
        // hovered stays null unless the tree draws, so the tooltip is skipped while the tree guard
        // blocks the tree.
        AdvancementNode hovered = null;
        long sceneStartNanos = System.nanoTime();
        // Level 0 unless adaptive quality is switched on; level 3 or more replaces the background
        // with the plain fill.
        int qualityLevel = ADAPTIVE_QUALITY ? quality.level() : 0;
        if (viewWidth > 0 && viewHeight > 0) {
            // Clipping tra i bordi.
            g.method_44379(vx, vy, vx + viewWidth, vy + viewHeight);
            // The push and the scissor are undone in finally, so a failing part cannot leave the
            // pose or the clip set for the frame, tabs and widgets.
            g.method_51448().method_22903();
            try {
                g.method_51448().method_46416(vx, vy, 0.0F);
g.method_51448().method_22905(1.0f / zoom, 1.0f / zoom, 1.0f);
// Sub-pixel scroll: the integer part is subtracted from the world
// coordinates below, the fraction is applied here.
                double subPixelX = xScrollP - Math.floor(xScrollP);
                // Sub-pixel example: with xScrollP 10.75, world x 20 is drawn at local 20 - 10 =
                // 10, then shifted by -0.75 to land 9.25 world units from the panel edge.
                double subPixelY = yScrollP - Math.floor(yScrollP);
                g.method_51448().method_22904(-subPixelX, -subPixelY, 0.0D);

                // Il tab attivo per il tema
String tabName = tabManager.getCurrentTab() != null ?
tabManager.getCurrentTab().getTitle().getString() : "Minecraft";

                if (qualityLevel >= 3) {
                    drawFallbackBackground(g, viewWidth, viewHeight);
                } else if (backgroundGuard.allow(nowNanos)) {
                    try {
                        renderLegacyBackground(g, viewWidth, viewHeight, tabName, qualityLevel);
                        backgroundGuard.success();
                    } catch (RuntimeException | LinkageError ex) {
                        backgroundGuard.failure(ex, nowNanos);
                        drawFallbackBackground(g, viewWidth, viewHeight);
                    }
                } else {
                    drawFallbackBackground(g, viewWidth, viewHeight);
                }

                if (!rootAdvancements.isEmpty() && treeGuard.allow(nowNanos)) {
                    try {
                        // Mouse in view-local world units, including the sub-pixel offset.
                        int rmx = (int) Math.floor((mx - vx) * zoom + subPixelX);
                        // Mouse to world: panel-relative pixels times zoom plus the scroll
                        // fraction, matching the p - floor(scroll) icon coordinates of the tree.
                        // Example: mouse 106 at zoom 2 with fraction 0.5 gives floor(200.5) = 200.
                        int rmy = (int) Math.floor((my - vy) * zoom + subPixelY);
                        hovered = renderAdvancementTree(g, rmx, rmy, viewWidth, viewHeight);
                        treeGuard.success();
                    } catch (RuntimeException | LinkageError ex) {
                        treeGuard.failure(ex, nowNanos);
                        hovered = null;
                    }
                }
            } finally {
                g.method_51448().method_22909();
                g.method_44380();
            }
            /* Frames clamped to the 0.1s limit are not counted for the quality estimate. */
            if (dt < 0.1) quality.recordFrame(System.nanoTime() - sceneStartNanos, nowNanos);
        }

        // Bordi frame esterni.
g.method_25294(0, 0, field_22789, borderWidth, 0xFFC6C6C6);
        // Frame: a 4 px outer band, then a 2 px inner shadow band; together they give the 6 px
        // panel offset used throughout.
        g.method_25294(0, field_22790 - borderWidth, field_22789, field_22790, 0xFFC6C6C6);
        g.method_25294(0, borderWidth, borderWidth, field_22790 - borderWidth, 0xFFC6C6C6);
        g.method_25294(field_22789 - borderWidth, borderWidth, field_22789, field_22790 - borderWidth, 0xFFC6C6C6);
        
        g.method_25294(borderWidth, borderWidth, field_22789 - borderWidth, borderWidth + shadowWidth, 0xFF555555);
g.method_25294(borderWidth, field_22790 - borderWidth - shadowWidth, field_22789 - borderWidth, field_22790 - borderWidth, 0xFF555555);
g.method_25294(borderWidth, borderWidth + shadowWidth, borderWidth + shadowWidth, field_22790 - borderWidth - shadowWidth, 0xFF555555);
g.method_25294(field_22789 - borderWidth - shadowWidth, borderWidth + shadowWidth, field_22789 - borderWidth, field_22790 - borderWidth - shadowWidth, 0xFF555555);
        // Title and tabs
        g.method_51439(field_22793, class_2561.method_43471("gui.achievements"), 10, 10, 0xFFFFFFFF, true);

        tabManager.render(g, field_22789, mx, my);

        // Debug overlay: fps and tile/cache statistics.
        if (showDebugOverlay) renderDebugOverlay(g, dt);
        
        if (hovered != null && tooltipGuard.allow(nowNanos)) {
            try {
                renderLegacyTooltip(g, hovered, mx, my);
                tooltipGuard.success();
            } catch (RuntimeException | LinkageError ex) {
                tooltipGuard.failure(ex, nowNanos);
            }
        }

        // Stored for the keyboard shortcuts, which act on whatever the last frame hovered.
        hoveredNode = hovered;
        renderStatus(g);
        // Widgets draw after the tree and tooltip, so the search box and buttons stay on top.
        super.method_25394(g, mx, my, pt);
        // The camera is stored every frame, so a close or a tab switch always finds it current.
        rememberCamera();
    }

    /**
     * Empty, so nothing is drawn before the panel.
     */
    @Override public void method_25420(class_332 g) {} // no vanilla background

    /**
     * Click order: widgets, then tabs, then a right-click toggles a bookmark on the node under the
     * cursor, then a left-click starts dragging a node when manual placement is on.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        if (tabManager.mouseClicked(mouseX, mouseY, button, field_22789)) return true;
        // Right-click to add/remove bookmark
if (button == 1) {
AdvancementNode marked = findNodeAtScreen(mouseX, mouseY);
if (marked != null) { toggleBookmark(marked); return true; }
}
// Left-click on a node starts dragging it when manual placement is on.
if (button == 0 && ClassicAchievementConfig.manualPlacement()) {
AdvancementNode hit = findNodeAtScreen(mouseX, mouseY);
if (hit != null) {
int[] pos = posCache.get(hit);
if (pos != null) {
// Same mouse->world conversion as the drag.
int borderWidth = 4;
int shadowWidth = 2;
double vx = borderWidth + shadowWidth, vy = borderWidth + shadowWidth;
double worldX = (mouseX - vx) * zoom + xScrollP;
double worldY = (mouseY - vy) * zoom + yScrollP;
// The grab offset keeps the point under the cursor fixed on the node: grabbing 5 units right of
// the corner keeps the corner 5 units left of the cursor while dragging.
dragOffsetX = worldX - pos[0];
dragOffsetY = worldY - pos[1];
draggedNode = hit;
draggingNode = true;
return true;
}
}
}
        return false;
    }

    /**
     * Tabs get the wheel first. With the older UI setting the wheel goes to the default handling;
     * otherwise it zooms around the cursor, in panel pixels.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        // Tabs consume the wheel first; otherwise the wheel zooms.
        if (tabManager.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (!ClassicAchievementConfig.olderUi()) {
            /* Zoom toward the cursor, in panel coordinates. */
            final double vx = 6, vy = 6; // border(4)+shadow(2)
            zoomCtl.applyWheel(delta, mouseX - vx, mouseY - vy, xScrollP, yScrollP);
            return true;
        }
        return super.method_25401(mouseX, mouseY, delta);
    }

    /**
     * Key order: Ctrl+F and Ctrl+F3 always work. While the search box has focus, ENTER jumps to
     * the next hit and every other key goes to the default handling. Then the advancements key
     * closes the screen, the tabs get a chance, the letters B, N, T and G act without Ctrl, and
     * the zoom keys come last.
     */
    @Override
    public boolean method_25404(int key, int scanCode, int modifiers) {
        // Ctrl+F focuses the search box.
        final int GLFW_KEY_F = 70, GLFW_KEY_F3 = 292, GLFW_KEY_ENTER = 257, GLFW_KEY_KP_ENTER = 335;
        final int MOD_CTRL = 2;
        if (key == GLFW_KEY_F && (modifiers & MOD_CTRL) != 0 && searchBox != null) {
            method_25395(searchBox);
            searchBox.method_25365(true);
            return true;
        }
        // Ctrl+F3: debug overlay.
        if (key == GLFW_KEY_F3 && (modifiers & MOD_CTRL) != 0) {
            showDebugOverlay = !showDebugOverlay;
            return true;
        }
        // With the search box focused, ENTER jumps to the next hit; other keys go to the box.
        if (searchBox != null && searchBox.method_25370()) {
            if (key == GLFW_KEY_ENTER || key == GLFW_KEY_KP_ENTER) {
                jumpToNextSearchHit();
                return true;
            }
            return super.method_25404(key, scanCode, modifiers);
        }
        // The advancements key also closes the screen.
        if (isAdvancementsKey(key, scanCode)) { method_25419(); return true; }
        if (tabManager.keyPressed(key, scanCode, modifiers, field_22789)) return true;

        /* Single-letter shortcuts, only without Ctrl. */
        if ((modifiers & MOD_CTRL) == 0) {
            final int GLFW_KEY_B = 66, GLFW_KEY_G = 71, GLFW_KEY_N = 78, GLFW_KEY_T = 84;
            // B and T act on the hovered node. With nothing hovered the toggle does nothing, but
            // the key is still consumed.
            if (key == GLFW_KEY_B) { toggleBookmark(hoveredNode); return true; }
            if (key == GLFW_KEY_N) { jumpToNextAvailable(); return true; }
            if (key == GLFW_KEY_T) { toggleTracking(hoveredNode); return true; }
            if (key == GLFW_KEY_G) { cycleFilter(); return true; }
        }
        if (handleZoomKey(key, modifiers)) return true;
        return super.method_25404(key, scanCode, modifiers);
    }

    /** Advancements key via the live key binding; L (76) is the fallback if the binding check fails. */
    private boolean isAdvancementsKey(int key, int scanCode) {
        // Any failure in the binding check falls back to key code 76.
        try {
            return field_22787.field_1690.field_1844.method_1417(key, scanCode);
        } catch (Throwable ignored) {}
        return key == 76;
    }

    /** Zoom keys: +/= zoom in, - zoom out, 0 reset to 1.0 (keypad too); Ctrl+F3 toggles the debug overlay. */
    private boolean handleZoomKey(int key, int modifiers) {
        // Keyboard zoom is anchored at the panel center in panel pixels and reuses the wheel path,
        // one notch per press; 0 animates back to zoom 1.
        final int GLFW_KEY_0 = 48, GLFW_KEY_MINUS = 45, GLFW_KEY_EQUAL = 61, GLFW_KEY_F3 = 292;
        final int GLFW_KEY_KP_0 = 320, GLFW_KEY_KP_SUBTRACT = 333, GLFW_KEY_KP_ADD = 334;
        if (key == GLFW_KEY_F3 && (modifiers & 2) != 0) {
            showDebugOverlay = !showDebugOverlay;
            return true;
        }
        // No keyboard zoom with the older UI setting, and none while the search box has focus.
        if (ClassicAchievementConfig.olderUi()) return false;
        if (searchBox != null && searchBox.method_25370()) return false;
        double ax = Math.max(0, field_22789 - 12) / 2.0;
        double ay = Math.max(0, field_22790 - 12) / 2.0;
        if (key == GLFW_KEY_EQUAL || key == GLFW_KEY_KP_ADD) {
            zoomCtl.applyWheel(1, ax, ay, xScrollP, yScrollP);
            return true;
        }
        if (key == GLFW_KEY_MINUS || key == GLFW_KEY_KP_SUBTRACT) {
            zoomCtl.applyWheel(-1, ax, ay, xScrollP, yScrollP);
            return true;
        }
        if (key == GLFW_KEY_0 || key == GLFW_KEY_KP_0) {
            zoomCtl.requestZoom(1F, ax, ay, xScrollP, yScrollP);
            return true;
        }
        return false;
    }

    // Advancement viewing modes
static String filterKey() { return FILTER_KEYS[filterMode]; }
/**
 * Cycles through the four modes: 0, 1, 2, 3, then back to 0.
 */
static void cycleFilterMode() { filterMode = (filterMode + 1) % FILTER_KEYS.length; }

/**
 * done and can come from NodeState. Filter 1 passes done nodes, 2 passes nodes that are not done
 * but can be, and 3 passes nodes that are neither.
 */
private boolean matchesFilter(boolean done, boolean can) {
return switch (filterMode) {
case 1 -> done;
case 2 -> !done && can;
case 3 -> !done && !can;
default -> true;
};
}

private void cycleFilter() {
cycleFilterMode();
// The status line shows the translated mode name, whose key is built from FILTER_KEYS.
showStatus(class_2561.method_43469("gui.classic_achievement.filter", class_2561.method_43471("gui.classic_achievement.filter." + FILTER_KEYS[filterMode])));
}

    /**
     * Null-safe id lookup that turns bookmark and tracking ids into this tree's nodes.
     */
    private AdvancementNode resolveNode(String id) { return id == null ? null : nodesById.get(id); }

    /**
     * Both mark sets hold node objects, so they must be dropped whenever the nodes are replaced.
     */
    private void invalidateMarks() { bookmarkMarks.invalidate(); trackMarks.invalidate(); }

    private final MarkedNodeSet<AdvancementNode> bookmarkMarks = new MarkedNodeSet<>();
    private final MarkedNodeSet<AdvancementNode> trackMarks = new MarkedNodeSet<>();

    /**
     * Passes the config revision, the stored id list and resolveNode to the mark set; called for
     * each drawn icon.
     */
    private boolean bookmarkedHere(AdvancementNode a) {
        /* bookmarkCount() first keeps the no-bookmark case cheap. */
        return ClassicAchievementConfig.bookmarkCount() > 0
                && bookmarkMarks.contains(a, ClassicAchievementConfig.bookmarkRevision(),
                        ClassicAchievementConfig::bookmarkIds, this::resolveNode);
    }

    private boolean trackedHere(AdvancementNode a) {
        AdvancementTracker tracker = AdvancementTracker.get();
        return tracker.count() > 0
                && trackMarks.contains(a, tracker.revision(), tracker::trackedIds, this::resolveNode);
    }

    /**
     * Adding a completed node is refused with a status message, while removing one is always
     * allowed. The tracker's toggle result picks the message, and any other result shows none.
     */
    private void toggleTracking(AdvancementNode node) {
        if (node == null) return;
        String id = node.holder().id().toString();
        AdvancementTracker tracker = AdvancementTracker.get();
        /* Completed advancements cannot be added to tracking. */
        if (!tracker.isTracked(id) && stateOf(node).done) {
            showStatus(class_2561.method_43471("gui.classic_achievement.status.track_done"));
            return;
        }
        switch (tracker.toggle(id)) {
            case ADDED -> showStatus(class_2561.method_43471("gui.classic_achievement.status.track_added"));
            case REMOVED -> showStatus(class_2561.method_43471("gui.classic_achievement.status.track_removed"));
            case FULL -> showStatus(class_2561.method_43471("gui.classic_achievement.status.track_full"));
            default -> {}
        }
    }

    private void toggleBookmark(AdvancementNode node) {
        if (node == null) return;
        // The config's toggle returns whether the id was added, which picks the message.
        boolean added = ClassicAchievementConfig.toggleBookmark(class_310.method_1551(), node.holder().id().toString());
        showStatus(class_2561.method_43471(added
                ? "gui.classic_achievement.status.bookmark_added" : "gui.classic_achievement.status.bookmark_removed"));
    }

    /* Short status message shown for 2.5s. */
private void showStatus(class_2561 message) {
this.statusMessage = message;
this.statusText = message.getString(); /* resolved once, not every frame */
this.statusUntilNanos = System.nanoTime() + 2_500_000_000L;
}

private String statusText = "";
private void renderStatus(class_332 g) {
if (statusMessage == null) return;
// The message is dropped on the first frame after its deadline, so later frames return at once.
if (System.nanoTime() > statusUntilNanos) { statusMessage = null; return; }
String text = statusText;
int w = field_22793.method_1727(text);
int x = (field_22789 - w) / 2;
// Drawn 74 px above the bottom edge, clear of the buttons 30-40 px up.
int y = field_22790 - 74;
g.method_25294(x - 4, y - 3, x + w + 4, y + 11, 0xC0000000);
g.method_51433(field_22793, text, x, y, 0xFFFFFFFF, true);
}

    /** Jumps to a node: tab switch if needed, camera centering and a short highlight flash. */
    private void goToNode(AdvancementNode node) {
        // A node with no visible tab stops the jump. A tab switch lays out the new tab, so the
        // position lookup below reads the new layout.
        int tabIndex = tabIndexOf(node);
        if (tabIndex < 0) return;
        boolean switched = tabIndex != currentPageIndex;
        if (switched) tabManager.setCurrentTab(tabIndex); /* Fires updateLayout() */
        int[] p = posCache.get(node);
        if (p != null) {
            // world coordinates of the 26x26 icon center
            focusCameraOn(p[0] + 13, p[1] + 13);
            /* After a tab switch, jump straight there instead of gliding. */
            if (switched) { xScrollP = xScrollTarget; yScrollP = yScrollTarget; resetCameraVelocity(); }
        }
        // The flash is set even when the node has no position.
        flashNode = node;
        flashUntilNanos = System.nanoTime() + 1_500_000_000L;
    }

    /** Nodes of a subtree that are not done but can be completed, in BFS order. */
    private List<AdvancementNode> availableIn(AdvancementNode root) {
        // Walks the whole subtree, nodes without a display included, but collects only displayed
        // nodes that are not done and can be done.
        List<AdvancementNode> result = new ArrayList<>();
        ArrayDeque<AdvancementNode> queue = new ArrayDeque<>();
        Set<AdvancementNode> seen = new HashSet<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            AdvancementNode n = queue.poll();
            if (!seen.add(n)) continue;
            if (n.advancement().display().isPresent()) {
                NodeState st = stateOf(n);
                if (!st.done && st.can) result.add(n);
            }
            for (AdvancementNode child : n.children()) queue.add(child);
        }
        return result;
    }

    /** N = next available node in the active tab; if there is none, switches to the next tab that has one. */
    void jumpToNextAvailable() {
        // Searches the current tab first, then the following tabs in wrap-around order, switching
        // to the first tab that has an available node. Within the tab, nodes are sorted top to
        // bottom, then left to right, and the cursor advances one per press.
        if (rootAdvancements.isEmpty()) return;
        List<AdvancementNode> list = availableIn(rootAdvancements.get(currentPageIndex));
        boolean switched = false;
        if (list.isEmpty()) {
            for (int k = 1; k < rootAdvancements.size(); k++) {
                int idx = (currentPageIndex + k) % rootAdvancements.size();
                List<AdvancementNode> other = availableIn(rootAdvancements.get(idx));
                if (!other.isEmpty()) {
                    tabManager.setCurrentTab(idx);
                    list = other;
                    switched = true;
                    break;
                }
            }
        }
        if (list.isEmpty()) {
            showStatus(class_2561.method_43471("gui.classic_achievement.status.no_available"));
            return;
        }
        // TOP-LEFT order: y first, then x — deterministic cycle.
        list.sort(Comparator.comparingInt((AdvancementNode n) -> {
                    // Nodes without a position sort last.
                    int[] p = posCache.get(n);
                    return p == null ? Integer.MAX_VALUE : p[1];
                })
                .thenComparingInt(n -> {
                    int[] p = posCache.get(n);
                    return p == null ? Integer.MAX_VALUE : p[0];
                }));
        if (switched) availCursor = -1; // contatore per scheda
        // Modulo keeps the cursor valid when the list shrinks: cursor 4 with 3 nodes left goes to
        // 2.
        availCursor = (availCursor + 1) % list.size();
        goToNode(list.get(availCursor));
    }

    /** Cycles through the bookmarks in stored order, across tabs, with its own cursor. */
    void jumpToNextBookmark() {
        // Bookmarks come in the config's stored order. Ids that do not resolve, have no display or
        // belong to no visible tab are skipped, and an exception for one id skips only that id.
        List<AdvancementNode> marks = new ArrayList<>();
        // Bookmarks are resolved by id; ids that no longer resolve are skipped.
        for (String id : ClassicAchievementConfig.bookmarkIds()) {
            try {
                AdvancementNode n = resolveNode(id);
                if (n != null && n.advancement().display().isPresent() && tabIndexOf(n) >= 0) marks.add(n);
            } catch (RuntimeException ignored) {}
        }
        if (marks.isEmpty()) {
            showStatus(class_2561.method_43471("gui.classic_achievement.status.no_bookmarks"));
            return;
        }
        bookmarkCursor = (bookmarkCursor + 1) % marks.size();
        goToNode(marks.get(bookmarkCursor));
    }

    /** Debug overlay: zoom, fps, quality level, guard state and background cache sizes. */
    private void renderDebugOverlay(class_332 g, double dt) {
        // Moving average with weight 0.1 that ignores a dt of 0 and stalls of a second or more. At
        // 50 fps, a reading of 60 moves toward 50 by 1 per frame.
        if (dt > 0 && dt < 1.0) debugFps += (1.0 / dt - debugFps) * 0.1; // EMA
        // Rough count of 16-unit tiles in view: the panel area in world units divided by 256.
        double tiles = (double) Math.max(0, field_22789 - 12) * zoom / 16.0
                * ((double) Math.max(0, field_22790 - 12) * zoom / 16.0);
        String[] lines = {
                String.format("zoom %.3f -> %.3f%s  fps~%.0f", zoom, zoomCtl.target(),
                        zoomCtl.isAnimating() ? " (anim)" : "", debugFps),
                String.format("quality %s  scene %.2f ms  tiles~%.0f",
                        ADAPTIVE_QUALITY ? "L" + quality.level() : "off",
                        quality.smoothedCostMillis(), tiles),
                String.format("guards bg:%s tree:%s tip:%s",
                        backgroundGuard.isOpen() ? "OFF" : "ok",
                        treeGuard.isOpen() ? "OFF" : "ok",
                        tooltipGuard.isOpen() ? "OFF" : "ok"),
                String.format("cache vanilla:%d proc:%d",
                        ClassicVanillaAchievementBackground.tileCacheSize(),
                        AdvancedProceduralAchievementBackground.tileCacheSize())
        };
        int w = 0;
        for (String line : lines) w = Math.max(w, field_22793.method_1727(line));
        int x = 10, y = 24;
        g.method_25294(x - 3, y - 3, x + w + 3, y + lines.length * 10 + 1, 0xB0000000);
        for (int i = 0; i < lines.length; i++)
            g.method_51433(field_22793, lines[i], x, y + i * 10, 0xFFE0E0E0, false);
    }

    /**
     * The story tab uses the vanilla background. Other tabs use the procedural background with the
     * registry definition, or with a generated palette when a non-minecraft root has none
     * registered. minecraft roots other than story pass whatever the registry returns, possibly
     * null.
     */
    private void renderLegacyBackground(class_332 g, int viewWidth, int viewHeight, String tabName, int qualityLevel) {
        class_310 mc = class_310.method_1551();
AdvancementNode currentRoot = rootAdvancements.isEmpty() ? null : rootAdvancements.get(currentPageIndex);
        ModAchievementTabDefinition definition = ModAchievementTabRegistry.forRoot(currentRoot);
        String tabKey = currentRoot != null ? currentRoot.holder().id().toString() : tabName;
        boolean isStoryTab = currentRoot != null
                && "minecraft".equals(currentRoot.holder().id().method_12836())
                && currentRoot.holder().id().method_12832().contains("story/");
        if (isStoryTab) {
            ClassicVanillaAchievementBackground.render(
                    g, mc, xScrollP, yScrollP, zoom, viewWidth, viewHeight, qualityLevel);
            return;
        }
        /* Unregistered mod namespaces get a generated palette; vanilla tabs keep the default. */
        if (definition == null && currentRoot != null
                && !"minecraft".equals(currentRoot.holder().id().method_12836())) {
            definition = GenericModAchievementPalette.definitionFor(currentRoot, posCache.keySet());
        }
        AdvancedProceduralAchievementBackground.render(g, mc, tabKey, definition,
                xScrollP, yScrollP, zoom, viewWidth, viewHeight, qualityLevel);
    }

    /**
     * Draws a one-pixel-high line at world y between x1 and x2, clipped to the padded view and
     * snapped to whole screen pixels through ConnectorRenderMath. Scaling the pose by zoom cancels
     * the render's 1/zoom, so the fill is measured in screen pixels and stays one pixel thick at
     * every zoom.
     */
    private void drawHorizontalConnector(class_332 g, int x1, int x2, int y, int color,
                                         int clipMinX, int clipMaxX, int clipMinY, int clipMaxY,
                                         double subPixelX, double subPixelY) {
        // Rows outside the view are dropped before any conversion.
        if (y < clipMinY || y > clipMaxY) return;
        int left = Math.max(clipMinX, Math.min(x1, x2));
        int right = Math.min(clipMaxX, Math.max(x1, x2));
        if (left > right) return;
        int screenLeft = ConnectorRenderMath.floorScreenPixel(left, subPixelX, zoom);
        int screenRight = ConnectorRenderMath.floorScreenPixel(right, subPixelX, zoom);
        int screenY = ConnectorRenderMath.floorScreenPixel(y, subPixelY, zoom);
        long widthPx = Math.max(1L, (long) screenRight - screenLeft + 1L);
        // Skips spans too wide to pass as an int width.
        if (widthPx > Integer.MAX_VALUE) return;

        g.method_51448().method_22903();
        try {
            g.method_51448().method_46416(
                    ConnectorRenderMath.screenPixelToLocal(screenLeft, subPixelX, zoom),
                    ConnectorRenderMath.screenPixelToLocal(screenY, subPixelY, zoom),
                    0.0F);
            g.method_51448().method_22905(zoom, zoom, 1.0F);
            g.method_25294(0, 0, (int) widthPx, 1, color);
        } finally {
            g.method_51448().method_22909();
        }
    }

    /**
     * Vertical counterpart of drawHorizontalConnector: one screen pixel wide, its height measured
     * in screen pixels.
     */
    private void drawVerticalConnector(class_332 g, int x, int y1, int y2, int color,
                                       int clipMinX, int clipMaxX, int clipMinY, int clipMaxY,
                                       double subPixelX, double subPixelY) {
        if (x < clipMinX || x > clipMaxX) return;
        int top = Math.max(clipMinY, Math.min(y1, y2));
        int bottom = Math.min(clipMaxY, Math.max(y1, y2));
        if (top > bottom) return;
        int screenX = ConnectorRenderMath.floorScreenPixel(x, subPixelX, zoom);
        int screenTop = ConnectorRenderMath.floorScreenPixel(top, subPixelY, zoom);
        int screenBottom = ConnectorRenderMath.floorScreenPixel(bottom, subPixelY, zoom);
        long heightPx = Math.max(1L, (long) screenBottom - screenTop + 1L);
        if (heightPx > Integer.MAX_VALUE) return;

        g.method_51448().method_22903();
        try {
            g.method_51448().method_46416(
                    ConnectorRenderMath.screenPixelToLocal(screenX, subPixelX, zoom),
                    ConnectorRenderMath.screenPixelToLocal(screenTop, subPixelY, zoom),
                    0.0F);
            g.method_51448().method_22905(zoom, zoom, 1.0F);
            g.method_25294(0, 0, 1, (int) heightPx, color);
        } finally {
            g.method_51448().method_22909();
        }
    }

    /**
     * Places the 11x7 arrow sprite at the child's end of the connector: above the icon when the
     * child is below the parent, below it otherwise. The local offset and the extra scale for the
     * zoom come from ConnectorRenderMath, and the sprite row in ACHIEVEMENT_BG depends on the
     * direction.
     */
    private void drawConnectorArrow(class_332 g, int centerX, int centerY, boolean childBelowParent,
                                    double subPixelX, double subPixelY) {
        double arrowWorldX = centerX - 5.0 * zoom;
        double arrowWorldY = childBelowParent
                ? centerY - 13.0 - 5.0 * zoom
                : centerY + 13.0 - 2.0 * zoom;
        float x = ConnectorRenderMath.screenAlignedLocal(arrowWorldX, subPixelX, zoom);
        float y = ConnectorRenderMath.screenAlignedLocal(arrowWorldY, subPixelY, zoom);
        float compensation = ConnectorRenderMath.arrowScaleCompensation(zoom);
        g.method_51448().method_22903();
        try {
            g.method_51448().method_46416(x, y, 0.0F);
            if (compensation != 1.0F)
                g.method_51448().method_22905(compensation, compensation, 1.0F);
            g.method_25290(ACHIEVEMENT_BG, 0, 0, 96.0F,
                    childBelowParent ? 234.0F : 241.0F, 11, 7, 256, 256);
        } finally {
            g.method_51448().method_22909();
        }
    }

    /**
     * Draws the visible connectors, then the icons and their overlays, and returns the hovered
     * node. Coordinates are view-local world units, node position minus floored scroll; the
     * caller's pose has already applied the fractional part.
     */
    private AdvancementNode renderAdvancementTree(class_332 g, int rmx, int rmy, int viewWidth, int viewHeight) {
AdvancementNode hovered = null;
// The older UI setting changes the brightness of available nodes and hides the arrows.
boolean old = ClassicAchievementConfig.olderUi();

// Only edges and icons from the grid cells overlapping the viewport.
collectVisible(viewWidth, viewHeight);
double subPixelX = xScrollP - Math.floor(xScrollP);
double subPixelY = yScrollP - Math.floor(yScrollP);
/* Level of detail by zoom: 0 close, 1 medium, 2 far. */
int lod = zoom > 1.6f ? 2 : zoom > 1.25f ? 1 : 0;

// 1) Linee del tree (orizzontale dal parent, poi verticale fino al child).
            for (Edge edge : visibleEdges) {
                AdvancementNode a = edge.node;
                int[] p = edge.p, pp = edge.pp;
                // tx, ty is the child's icon center and cx, cy the parent's. The connector runs
                // along the parent's row to the child's column, then vertically to the child.
                int tx = p[0] - (int) Math.floor(xScrollP) + 13, ty = p[1] - (int) Math.floor(yScrollP) + 13;
	                int cx = pp[0] - (int)Math.floor(xScrollP)+13, cy = pp[1]-(int)Math.floor(yScrollP)+13;
	                // An edge collected from the grid cells or the long list can still miss the
	                // view; this segment test drops it before drawing.
	                if (!ConnectorRenderMath.mayAffectViewport(tx, ty, cx, cy, 0L, 0L,
	                        (long)Math.ceil((double)viewWidth*zoom),(long)Math.ceil((double)viewHeight*zoom)))
	                    continue;

	                NodeState edgeState = stateOf(a);
	                boolean done = edgeState.done, can = edgeState.can;
	                // The connector color follows the child's state: done, available or locked.
	                int color = done ? 0xFFA0A0A0 : (can ? 0xFF00FF00 : 0xFF6E6E6E);

	                // The clip range is the view widened by one icon on each side.
	                int clipMinX = -26;
	                int clipMinY = -26;
	                int clipMaxX = clampWorldCoordinate((long)Math.ceil((double)viewWidth * zoom) + 26L);
	                int clipMaxY = clampWorldCoordinate((long)Math.ceil((double)viewHeight * zoom) + 26L);
	                drawHorizontalConnector(g, cx, tx, cy, color,
	                        clipMinX, clipMaxX, clipMinY, clipMaxY, subPixelX, subPixelY);
	                drawVerticalConnector(g, tx, cy, ty, color,
	                        clipMinX, clipMaxX, clipMinY, clipMaxY, subPixelX, subPixelY);

	                // An arrow is drawn only when the ends differ in y; its direction depends on
	                // whether the child sits lower.
	                if (!old && ty != cy)
	                    drawConnectorArrow(g, tx, ty, ty > cy, subPixelX, subPixelY);
            }
            // 2) Icons and overlays above the lines.
	            for (IconEntry entry : visibleIcons) {
	                AdvancementNode a = entry.node;
                class_185 display = entry.display;
                int[] p = entry.p;
                int x = p[0] - (int)Math.floor(xScrollP), y = p[1] - (int)Math.floor(yScrollP);
                // Icons from the collected cells may lie outside the view and are skipped.
                if (x < -26 || y < -26 || x > viewWidth * zoom || y > viewHeight * zoom) continue;
                
	                NodeState iconState = stateOf(a);
	                boolean done = iconState.done, can = iconState.can;
	                int requirement = iconState.requirement;

	                // Brightness by state: done 1.0, available 0.4 (0.776 with the older UI),
	                // locked 0.2 at requirement 3 and 0.1 otherwise. Locked nodes always have
	                // requirement 2 or more, because a node whose parent is done counts as
	                // available.
	                float br = done ? 1.0f : (can ? (old ? 0.776f : 0.4f) : (requirement == 3  ? 0.2f : 0.1f));
                int shade = (int)(255.0f * br);
                // Gray ARGB from the brightness; 0.4 gives 102 in each channel.
                int color = 0xFF000000 | (shade << 16) | (shade << 8) | shade;

                // Bordo esterno (solo se non si è troppo lontani).
                if (lod < 2) g.method_25294(x - 1, y - 1, x + 27, y + 27, 0xFF8B8B8B);
                // Sfondo interno scuro.
                g.method_25294(x, y, x + 26, y + 26, 0xFF2B2B2B);

                // Frame texture, tinted by state; challenges use the second frame.
                int u = entry.challenge ? 26 : 0;
                // The tint is unpacked back into float channels for the frame, and reset in
                // finally so later draws are untinted.
                g.method_51422(((color>>16)&0xFF)/255.0f, ((color>>8)&0xFF)/255.0f, (color&0xFF)/255.0f, ((color>>>24)&0xFF)/255.0f);
                try { g.method_25291(ACHIEVEMENT_BG, x, y, 0, u, 202, 26, 26, 256, 256); }
                finally { g.method_51422(1,1,1,1); }

                // Icon stack from the per-screen cache. A failing icon falls back
                // to a colored square from then on.
                if (!failedIconRenders.contains(a)) {
                    try {
                        // Copied once per node and reused every frame from iconCache.
                        class_1799 icon = iconCache.computeIfAbsent(a, key -> display.method_821().method_7972());
                        g.method_51427(icon, x + 5, y + 5);
                    } catch (RuntimeException | LinkageError ex) {
                        // A node whose icon throws is recorded and logged once, and from then on
                        // drawn as a colored square on every frame.
                        failedIconRenders.add(a);
                        ClassicAchievementMod.LOGGER.warn("Could not render icon for advancement {}", a.holder().id(), ex);
                        g.method_25294(x + 7, y + 7, x + 19, y + 19,
                                entry.challenge ? 0xFFB070E0 : (done ? 0xFFE0C060 : 0xFF9A9A9A));
                    }
                } else {
                    g.method_25294(x + 7, y + 7, x + 19, y + 19,
                            entry.challenge ? 0xFFB070E0 : (done ? 0xFFE0C060 : 0xFF9A9A9A));
                }

                // Filtro attivo: oscura i nodi esclusi.
                if (filterMode != 0 && !matchesFilter(done, can))
                    g.method_25294(x, y, x + 26, y + 26, 0xB0101010);

                // Cornice bianca dopo un salto al nodo.
                if (flashNode == a && System.nanoTime() < flashUntilNanos) {
                    g.method_25294(x - 3, y - 3, x + 29, y - 1, 0xFFFFFFFF);
                    g.method_25294(x - 3, y + 27, x + 29, y + 29, 0xFFFFFFFF);
                    g.method_25294(x - 3, y - 1, x - 1, y + 27, 0xFFFFFFFF);
                    g.method_25294(x + 27, y - 1, x + 29, y + 27, 0xFFFFFFFF);
                }

                // MARKER traccia: quadratino azzurro in basso a destra con bordo nero.
                if (trackedHere(a)) {
                    g.method_25294(x + 17, y + 19, x + 28, y + 30, 0xFF000000);
                    g.method_25294(x + 19, y + 21, x + 26, y + 28, 0xFF40D0FF);
                }

                // MARKER bookmark: croce gialla in alto a destra.
                if (bookmarkedHere(a)) {
                    g.method_25294(x + 18, y - 5, x + 28, y + 5, 0xFF000000);
                    g.method_25294(x + 22, y - 4, x + 24, y + 4, 0xFFFFD83A);
                    g.method_25294(x + 19, y - 1, x + 27, y + 1, 0xFFFFD83A);
                }
                
                 // Cornice gialla sui risultati della ricerca
if (!searchResults.isEmpty() && searchResults.contains(a)) {
g.method_25294(x - 2, y - 2, x + 28, y, 0xFFFFFF00);
g.method_25294(x - 2, y + 26, x + 28, y + 28, 0xFFFFFF00);
g.method_25294(x - 2, y, x, y + 26, 0xFFFFFF00);
g.method_25294(x + 26, y, x + 28, y + 26, 0xFFFFFF00);
}

                // Alone giallo che svanisce in 3s dopo uno sblocco (solo da vicino).
                Long unlockedAt = lod <= 0 && !newlyUnlockedAdvancements.isEmpty()
                        ? newlyUnlockedAdvancements.get(a) : null;
                // The glow fades from alpha 128 to 0 over 3 seconds; 1.5 s after the unlock the
                // alpha is 64. Expired entries are removed here, so an entry stays until its node
                // is drawn at close zoom.
                if (unlockedAt != null) {
                    long elapsedNanos = System.nanoTime() - unlockedAt;
                    if (elapsedNanos >= 0L && elapsedNanos < 3_000_000_000L) {
                        int alpha = (int)((1.0 - elapsedNanos / 3_000_000_000.0) * 128);
                        g.method_25294(x - 4, y - 4, x + 30, y + 30, (alpha << 24) | 0xFFFF00);
                    } else {
                        newlyUnlockedAdvancements.remove(a);
                    }
                }
                
                // Rilevamento hover.
                if (rmx >= x && rmx <= x+26 && rmy >= y && rmy <= y+26) hovered = a;
            }
        
        // When icons overlap, the last one drawn under the mouse wins.
        return hovered;
    }
    /**
     * Tooltip content depends on state. Locked nodes hide the description and criteria, and a
     * locked node at requirement 3 shows the unknown title. A requires line naming the parent
     * appears for locked nodes with a displayed parent and requirement 3 or less. The height is
     * summed from the parts, so the box fits them.
     */
    private void renderLegacyTooltip(class_332 g, AdvancementNode a, int mx, int my) {
        class_185 d = a.advancement().display().orElse(null);
        if (d == null) return;
        boolean done = isUnlocked(a);
        boolean can = canUnlock(a);
        boolean challenge = d.method_815() == class_189.field_1250;
        
        // Distanza dall'antenato completato più vicino
        int dist = getRequirementCount(a);
        
        // Titolo
        int color = (!done && !can) ? (challenge ? 0xFF808040 : 0xFF808080) : (challenge ? 0xFFFFFF80 : 0xFFFFFFFF);
        // Example: a locked node whose grandparent is done has requirement 2 and shows its real
        // title; one level further down the title reads as unknown.
        String title = (dist == 3 && !done && !can) ? class_2561.method_43471("achievement.unknown").getString() : d.method_811().getString();
        
        // Ottieni la descrizione solo per nodi raggiungibili
        List<class_5481> lines = (!done && !can) ? Collections.emptyList() : this.field_22793.method_1728(d.method_817(), 120);
        
        // Titolo del parent per la frase "Richiede"
        String parentTitle = null;
        if (a.parent() != null && a.parent().advancement().display().isPresent()) {
            parentTitle = a.parent().advancement().display().orElseThrow().method_811().getString();
        }
        
        // Verifica se mostrare il messaggio "richiede"
        boolean req = !done && !can && parentTitle != null && dist <= 3;
        
        // Criteri: mostrati per nodi completati o raggiungibili con più di un criterio.
        List<String> criteriaLines = Collections.emptyList();
        int shownCriteria = 0, totalCriteria = 0;
        if (done || can) {
            Set<String> names = a.advancement().criteria().keySet();
            totalCriteria = names.size();
            if (totalCriteria > 1) { // a single criterion adds nothing to the status line
                class_167 progress = progressMap.get(a.holder());
                // At most 8 criteria are listed, sorted by name, and the rest show as one +N more
                // line: 11 criteria give 8 lines and +3 more.
                int maxCriteria = 8;
                List<String> sorted = new ArrayList<>(names);
                Collections.sort(sorted); // stable order
                criteriaLines = new ArrayList<>();
                for (String name : sorted) {
                    if (criteriaLines.size() >= maxCriteria) break;
                    // A criterion counts as done only when progress exists and has a non-null
                    // entry for it that reports done.
                    boolean critDone = progress != null && progress.method_737(name) != null
                            && progress.method_737(name).method_784();
                    criteriaLines.add((critDone ? "+ " : "- ") + prettyCriterion(name));
                    shownCriteria++;
                }
            }
        }
        int hiddenCriteria = totalCriteria - shownCriteria;
        
        // Dimensioni del tooltip
int h = 12 + lines.size() * 9 + (done ? 12 : (req ? 22 : 0))
        + (criteriaLines.isEmpty() ? 0 : 3 + criteriaLines.size() * 9 + (hiddenCriteria > 0 ? 9 : 0));
// Height example: a done node with 2 description lines and no criteria is 12 + 18 + 12 = 42 high.
// The width is at least 120 and grows to fit the title and the criteria lines.
int w = Math.max(this.field_22793.method_1727(title), 120);
        for (String line : criteriaLines) w = Math.max(w, this.field_22793.method_1727(line));
        
        // Collocazione in base alla posizione del mouse.
int left = Math.max(4, Math.min(mx + 9, this.field_22789 - w - 16));
// The box sits 9 px right of and 7 px above the mouse, clamped to stay at least 4 px from the left
// and top and inside the right and bottom edges.
int top = Math.max(4, Math.min(my - 7, this.field_22790 - h - 8));
        
        // Sfondo tooltip.
g.method_25296(left, top, left + w + 6, top + h + 3, 0xC0101010, 0xC0101010);
        
        // Titolo
        g.method_51433(this.field_22793, title, left + 3, top + 7, color, true);

        // Descrizione
int cy = top + 19;
for (class_5481 line : lines) {
            g.method_51430(this.field_22793, line, left + 3, cy, 0xFFA0A0A0, false);
            cy += 9;
        }

        // Criteri, dopo la descrizione e prima del footer.
        if (!criteriaLines.isEmpty()) {
            cy += 3;
            for (String line : criteriaLines) {
                // The done state is read back from the + prefix written above.
                boolean critDone = line.startsWith("+");
                g.method_51433(this.field_22793, line, left + 3, cy, critDone ? 0xFF90C878 : 0xFF808080, false);
                cy += 9;
            }
            if (hiddenCriteria > 0) {
                g.method_51433(this.field_22793, "+" + hiddenCriteria + " more", left + 3, cy, 0xFF808080, false);
                cy += 9;
            }
        }

        // Stato in fondo.
if (done) {
            g.method_51439(this.field_22793, class_2561.method_43471("achievement.taken"), left + 3, cy + 4, 0xFF90C878, false);
        } else if (req) {
            g.method_51439(this.field_22793, class_2561.method_43471("achievement.requires.text"), left + 3, cy + 4, 0xFFFF6060, false);
            g.method_51433(this.field_22793, "'" + parentTitle + "'", left + 3, cy + 13, 0xFFFF6060, false);
        }
    }

    /** Criterion identifier -> readable name: strip the namespace and path,
     *  '_' -> spaces ("has_log" -> "has log"). */
    private static String prettyCriterion(String name) {
        // Keeps the part after the first colon, then the part after the last slash, unless a cut
        // would leave nothing. minecraft:story/has_log becomes has log, while abc: stays abc:.
        String s = name;
        int colon = s.indexOf(':');
        if (colon >= 0 && colon + 1 < s.length()) s = s.substring(colon + 1);
        int slash = s.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < s.length()) s = s.substring(slash + 1);
        return s.replace('_', ' ');
    }

    private int getRequirementCount(AdvancementNode a) {
        return stateOf(a).requirement;
    }

    // Ottieni lo stato dell'avanzamento
    private boolean isUnlocked(AdvancementNode a) {
        return stateOf(a).done;
    }

    private boolean canUnlock(AdvancementNode a) {
        return stateOf(a).can;
    }

    private boolean isDoneRaw(AdvancementNode a) {
        // Raw check straight from progressMap, uncached; stateOf calls it while filling the cache.
        class_167 p = progressMap.get(a.holder());
        return p != null && p.method_740();
    }

    /**
     * Cached node state. Walks up iteratively until a cached or completed ancestor,
     * then fills in the chain top-down; requirement counts the steps from that ancestor.
     */
    private NodeState stateOf(AdvancementNode a) {
        // The cache is cleared after progress or tree changes.
        if (stateDirty) { stateCache.clear(); stateDirty = false; }
// Example: done root R with chain R, A, B, C. stateOf(C) walks C, B and A, stops at R, which is
// cached as done with requirement 0, then fills A (1, can), B (2, cannot) and C (3, cannot). When
// no ancestor is done, the walk runs past the top and the top root gets requirement 1.
NodeState known = stateCache.get(a);
        if (known != null) return known;
        List<AdvancementNode> chain = new ArrayList<>();
        int base = 0;
        for (AdvancementNode cur = a; cur != null; ) {
            NodeState c = stateCache.get(cur);
            // The walk stops at the first cached ancestor, whose requirement becomes the base, so
            // later lookups in the same tree reuse the work.
            if (c != null) { base = c.requirement; break; }
            AdvancementNode parent = cur.parent();
            if (isDoneRaw(cur)) {
                // A completed node ends the walk upward.
                stateCache.put(cur, new NodeState(true, parent == null || isDoneRaw(parent), 0));
                base = 0;
                break;
            }
            chain.add(cur);
            cur = parent;
        }
        for (int i = chain.size() - 1; i >= 0; i--) {
            AdvancementNode n = chain.get(i);
            AdvancementNode parent = n.parent();
            base++;
            stateCache.put(n, new NodeState(false, parent == null || isDoneRaw(parent), base));
        }
        return stateCache.get(a);
    }

    // ---- spatial index ----

    private static long cellKey(int gx, int gy) {
        // Packs two signed cell indices into one long: gx in the high 32 bits, gy masked into the
        // low 32 so its sign does not spill into gx. Example: gx -1 and gy 2 give
        // 0xFFFFFFFF00000002.
        return ((long) gx << 32) | (gy & 0xFFFFFFFFL);
    }

    /** Costruisce l'indice spaziale se il layout e' cambiato (dirty esplicito). */
    private void ensureSpatialIndex() {
        // Rebuilt from posCache only when spatialDirty is set, so frames without layout changes
        // reuse the grids.
        if (!spatialDirty) return;
        spatialDirty = false;
        nodeGrid.clear();
        edgeGrid.clear();
        longEdges.clear();
        // Only displayed nodes get an icon entry, but every placed node whose parent is also
        // placed gets an edge.
        for (Map.Entry<AdvancementNode, int[]> en : posCache.entrySet()) {
            AdvancementNode a = en.getKey();
            int[] p = en.getValue();
            class_185 display = a.advancement().display().orElse(null);
            if (display != null) {
                nodeGrid.computeIfAbsent(cellKey(Math.floorDiv(p[0], GRID_CELL),
                        Math.floorDiv(p[1], GRID_CELL)), k -> new ArrayList<>())
                        .add(new IconEntry(a, display, p));
            }
            AdvancementNode parent = a.parent();
            if (parent == null) continue;
            int[] pp = posCache.get(parent);
            if (pp == null) continue;
            // The edge goes into every cell of its bounding box, unless that box is too large.
            Edge edge = new Edge(a, p, pp);
            // Cell range of the box between the two icon centers, each corner plus 13.
            int cx0 = Math.floorDiv(Math.min(p[0], pp[0]) + 13, GRID_CELL);
            int cx1 = Math.floorDiv(Math.max(p[0], pp[0]) + 13, GRID_CELL);
            int cy0 = Math.floorDiv(Math.min(p[1], pp[1]) + 13, GRID_CELL);
            int cy1 = Math.floorDiv(Math.max(p[1], pp[1]) + 13, GRID_CELL);
            // The cell count is computed in long, so a huge box cannot overflow before the
            // comparison.
            long span = ((long) cx1 - cx0 + 1L) * ((long) cy1 - cy0 + 1L);
            if (span > MAX_EDGE_CELLS) {
                longEdges.add(edge);
            } else {
                for (int gx = cx0; gx <= cx1; gx++)
                    for (int gy = cy0; gy <= cy1; gy++)
                        edgeGrid.computeIfAbsent(cellKey(gx, gy), k -> new ArrayList<>()).add(edge);
            }
        }
    }

    /**
     * Saturates a long into the int range.
     */
    private static int clampWorldCoordinate(long coordinate) {
        return coordinate < Integer.MIN_VALUE ? Integer.MIN_VALUE
                : coordinate > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) coordinate;
    }

    /** Fills visibleEdges/visibleIcons with the items of the cells around the viewport, each edge once. */
    private void collectVisible(int viewWidth, int viewHeight) {
        // Viewport in world units, widened by 26 on every side, so icons partly inside and edges
        // ending just outside are still found.
        ensureSpatialIndex();
        visibleEdges.clear();
        visibleIcons.clear();
        long stamp = ++drawStamp;
        // The floored scroll matches the icon coordinates in renderAdvancementTree.
        int xs = (int) Math.floor(xScrollP), ys = (int) Math.floor(yScrollP);
        long viewMinWX = xs;
        long viewMinWY = ys;
        long viewMaxWX = (long) xs + (long) Math.ceil((double) viewWidth * zoom);
        long viewMaxWY = (long) ys + (long) Math.ceil((double) viewHeight * zoom);
        int minWX = clampWorldCoordinate(viewMinWX - 26L);
        int maxWX = clampWorldCoordinate(viewMaxWX + 26L);
        int minWY = clampWorldCoordinate(viewMinWY - 26L);
        int maxWY = clampWorldCoordinate(viewMaxWY + 26L);
        int gx0 = Math.floorDiv(minWX, GRID_CELL), gx1 = Math.floorDiv(maxWX, GRID_CELL);
        int gy0 = Math.floorDiv(minWY, GRID_CELL), gy1 = Math.floorDiv(maxWY, GRID_CELL);
        
        // Long edges are tested directly against the unwidened viewport. Grid edges come from
        // their cells and are filtered one by one at draw time.
        for (Edge e : longEdges) {
            if (ConnectorRenderMath.mayAffectViewport(
                    e.p[0] + 13L, e.p[1] + 13L, e.pp[0] + 13L, e.pp[1] + 13L,
                    viewMinWX, viewMinWY, viewMaxWX, viewMaxWY)) {
                e.stamp = stamp;
                visibleEdges.add(e);
            }
        }
        for (int gx = gx0; gx <= gx1; gx++)
            for (int gy = gy0; gy <= gy1; gy++) {
                long key = cellKey(gx, gy);
                List<Edge> edges = edgeGrid.get(key);
                if (edges != null)
                    for (Edge e : edges) if (e.stamp != stamp) { e.stamp = stamp; visibleEdges.add(e); }
                List<IconEntry> icons = nodeGrid.get(key);
                if (icons != null) visibleIcons.addAll(icons);
            }
    }

    /**
     * The middle button always pans. The left button moves the grabbed node while a node drag is
     * active and manual placement is on, and pans otherwise. Pan deltas are screen pixels times
     * zoom, taken from the target, and the same world delta goes to zoomCtl.nudgeAnchor.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        if (button == 2) { // pan with the middle button
            xScrollTarget -= dx * zoom;
            yScrollTarget -= dy * zoom;
            zoomCtl.nudgeAnchor(-dx * zoom, -dy * zoom);
            markPanInput();
            clampScrollTarget();
            return true;
        }
        if (button == 0) {
            // Left drag: move the grabbed node, otherwise pan the camera.
            if (draggingNode && draggedNode != null && ClassicAchievementConfig.manualPlacement()) {
                int borderWidth = 4;
                int shadowWidth = 2;
                double vx = borderWidth + shadowWidth, vy = borderWidth + shadowWidth; // stesso margine del render
double worldX = (mouseX - vx) * zoom + xScrollP;
double worldY = (mouseY - vy) * zoom + yScrollP;
                // The new corner is the cursor's world point minus the grab offset, rounded to
                // whole units. A new array replaces the old one, and spatialDirty makes the index
                // rebuild.
                int nx = (int)Math.round(worldX - dragOffsetX), ny = (int)Math.round(worldY - dragOffsetY);
                posCache.put(draggedNode, new int[]{nx, ny});
                spatialDirty = true;
                return true;
            } else {
                xScrollTarget -= dx * zoom;
                yScrollTarget -= dy * zoom;
                zoomCtl.nudgeAnchor(-dx * zoom, -dy * zoom);
                markPanInput();
                clampScrollTarget();
                return true;
            }
        }
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    /**
     * Ending a node drag saves its position as a manual position in the config, recomputes the
     * bounds and consumes the release; any other release goes to the default handling.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingNode && draggedNode != null) {
            int[] pos = posCache.get(draggedNode);
            if (pos != null) {
                ClassicAchievementConfig.setManualPosition(class_310.method_1551(), draggedNode.holder().id().toString(), pos[0], pos[1]);
            }
            recomputeBounds(); // the moved node may lie outside the old bounds
            draggingNode = false;
            draggedNode = null;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Hit test over every displayed node in posCache: each 26 px icon is widened by 4 on each
     * side, and when several boxes contain the point the nearest icon center wins.
     */
    private AdvancementNode findNodeAtScreen(double mouseX, double mouseY) {
        // Same viewport offset and zoom as the render.
        int borderWidth = 4;
        int shadowWidth = 2;
        double vx = borderWidth + shadowWidth, vy = borderWidth + shadowWidth;
double rmx = (mouseX - vx) * zoom;
double rmy = (mouseY - vy) * zoom;
        AdvancementNode best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Map.Entry<AdvancementNode, int[]> entry : posCache.entrySet()) {
            if (entry.getKey().advancement().display().isEmpty()) continue;
            int[] p = entry.getValue();
            double x = p[0] - xScrollP;
            double y = p[1] - yScrollP;
            if (rmx >= x - 4 && rmx <= x + 30 && rmy >= y - 4 && rmy <= y + 30) {
                // Squared distance truncated to int, enough to rank nearby hits.
                int d = (int)((rmx - (x + 13)) * (rmx - (x + 13)) + (rmy - (y + 13)) * (rmy - (y + 13)));
                if (d < bestDistance) {
                    bestDistance = d;
                    best = entry.getKey();
                }
            }
        }
        return best;
    }

    /**
     * Stores the camera so the next opening restores it, then tells the tracker that the screen
     * closed.
     */
    @Override
    public void method_25432() { // removed
        rememberCamera();
        AdvancementTracker.get().screenClosed(clientAdvancements);
    }

    @Override public boolean method_25421() { return true; } // isPauseScreen

    /**
     * Progress callback: the node is wrapped for this tree and its progress stored. The state
     * cache and the tab progress are only marked dirty here, not rebuilt.
     */
    @Override
    public void method_2865(class_161 nativeAdvancement, class_167 progress) {
        AdvancementNode a = AdvancementCompatibility.wrap(nativeAdvancement, clientAdvancements);
        if (a == null) return;
        /* Only a known, previously incomplete entry that is now complete counts as newly unlocked. */
        class_167 old = progressMap.get(a.holder());
        progressMap.put(a.holder(), progress);
        stateDirty = true;
        if (old != null && !old.method_740() && progress.method_740())
            newlyUnlockedAdvancements.put(a, System.nanoTime());
        progressDirty = true;
    }
    @Override public void method_2866(class_161 a) {}
    /**
     * Tree structure changed: both the state cache and the whole tab set are rebuilt on the next
     * flush.
     */
    @Override public void method_723(class_161 a) { stateDirty = true; tabsDirty = true; }
    @Override public void method_720(class_161 a) { stateDirty = true; tabsDirty = true; }
    @Override public void method_721(class_161 a) { stateDirty = true; tabsDirty = true; }
    @Override public void method_719(class_161 a) { stateDirty = true; tabsDirty = true; }
    @Override public void method_722() { progressMap.clear(); newlyUnlockedAdvancements.clear(); stateDirty = true; tabsDirty = true; } // clear: drop all progress
}
