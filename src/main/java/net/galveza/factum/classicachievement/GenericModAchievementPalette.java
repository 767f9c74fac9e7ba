/*
 * Builds a fallback background palette for an advancement tab from the blocks behind its
 * advancement icons and caches the definition per root id. definitionFor checks the cache first
 * and otherwise scans the nodes once. AutoDefinition then maps each material score to a palette
 * position with a small random jitter. A tab with no usable icons caches null, so it is not
 * rescanned until clearCache runs.
 */
package net.galveza.factum.classicachievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_185;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_3532;

/**
 * Fallback palette for modded advancement tabs without a hand-tuned definition. The palette is
 * built from the distinct blocks used as the tab's advancement icons and cached per root id.
 */
@Environment(EnvType.CLIENT)
public final class GenericModAchievementPalette {

    /**
     * Created with a limit of 128 root ids. Null values are stored as well.
     */
    private static final Map<class_2960, ModAchievementTabDefinition> CACHE =
        new BoundedLruCache<>(128);

    private GenericModAchievementPalette() {
    }

    static void clearCache() {
        CACHE.clear();
    }

    public static ModAchievementTabDefinition definitionFor(
        AdvancementNode root, Collection<AdvancementNode> nodes) {
        if (root == null) return null;
        class_2960 rootId = root.holder().id();
        // containsKey is needed because a cached null, meaning no palette, must not trigger a
        // rebuild.
        if (CACHE.containsKey(rootId)) return CACHE.get(rootId);

        List<class_2248> palette = buildPalette(nodes);
        ModAchievementTabDefinition definition =
            palette.isEmpty() ? null : new AutoDefinition(rootId, palette);
        CACHE.put(rootId, definition);
        return definition;
    }

    private static List<class_2248> buildPalette(Collection<AdvancementNode> nodes) {
        List<class_2248> blocks = new ArrayList<>();
        Set<class_2248> seen = new HashSet<>();
        for (AdvancementNode node : nodes) {
            class_185 display = node.advancement().display().orElse(null);
            if (display == null) continue;
            class_1799 stack = display.method_821();
            if (stack.method_7960()) continue;
            class_1792 item = stack.method_7909();
            // Items that are not blocks map to field_10124 and are skipped, along with repeats, so
            // the palette keeps the first-seen order of distinct blocks.
            class_2248 block = class_2248.method_9503(item);
            if (block == class_2246.field_10124 || !seen.add(block)) continue;
            blocks.add(block);
        }
        return blocks;
    }

    @Environment(EnvType.CLIENT)
    private record AutoDefinition(class_2960 rootId, List<class_2248> palette)
        implements ModAchievementTabDefinition {

        @Override
        public String modId() {
            return rootId.method_12836();
        }

        @Override
        public class_2248 chooseBackgroundBlock(int materialScore, int tileY, Random random) {
            // Spreads scores 0 to 47 across the palette. With 5 blocks, a score of 30 gives 150 /
            // 47 = 3. The jitter of -1, 0 or +1 then gives 2 to 4, clamped to the ends of the
            // list.
            int index = class_3532.method_15340(
                materialScore * palette.size() / 47, 0, palette.size() - 1);
            index = class_3532.method_15340(index + random.nextInt(3) - 1,
                0, palette.size() - 1);
            return palette.get(index);
        }
    }
}
