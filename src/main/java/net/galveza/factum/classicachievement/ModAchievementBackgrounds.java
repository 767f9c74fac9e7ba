/*
 * Holds weighted block palettes for modded achievement-tree backgrounds and maps tab root ids to
 * them. block turns a block id into a WeightedBlock. BackgroundDefinition draws one block per call
 * from a caller-supplied Random, in proportion to the weights. forRoot picks a definition by exact
 * root-id string.
 */
package net.galveza.factum.classicachievement;

import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Small deterministic material palettes for modded achievement-tree backgrounds. */
@Environment(EnvType.CLIENT)
public final class ModAchievementBackgrounds {

    private ModAchievementBackgrounds() {
    }

    @Environment(EnvType.CLIENT)
    public static final class BackgroundDefinition {
        private final List<WeightedBlock> blocks;
        private final long seedSalt;
        private final float shadeMultiplier;

        public BackgroundDefinition(long seedSalt, float shadeMultiplier,
                WeightedBlock... blocks) {
            this.seedSalt = seedSalt;
            this.shadeMultiplier = shadeMultiplier;
            // List.of copies the entries and rejects null elements.
            this.blocks = List.of(blocks);
        }

        public long seedSalt() { return seedSalt; }
        public float shadeMultiplier() { return shadeMultiplier; }

        /**
         * Needs at least one entry. Example: weights 10 and 7 total 17; a roll of 12 minus 10
         * leaves 2, and minus 7 goes negative, so the second block wins.
         */
        public class_2248 chooseBlock(Random random, int tileX, int tileY) {
            int total = 0;
            for (WeightedBlock entry : blocks) total += Math.max(0, entry.weight());
            // If every weight is zero or negative, the first entry is returned.
            if (total <= 0) return blocks.get(0).block();
            int roll = random.nextInt(total);
            for (WeightedBlock entry : blocks) {
                roll -= Math.max(0, entry.weight());
                if (roll < 0) return entry.block();
            }
            return blocks.get(blocks.size() - 1).block();
        }
    }

    @Environment(EnvType.CLIENT)
    public record WeightedBlock(class_2248 block, int weight) {
    }

    public static WeightedBlock block(String id, int weight) {
        // A null or blank id gives a null block with weight 0, which chooseBlock passes over
        // unless every weight is zero.
        if (id == null || id.isBlank()) return new WeightedBlock(null, 0);
        class_2248 block = class_7923.field_41175.method_10223(class_2960.method_12829(id));
        return new WeightedBlock(block, weight);
    }

    /** Maps a tab root id to its background palette, or null when there is none. */
    public static BackgroundDefinition forRoot(String rootId) {
        if (rootId == null) return null;
        return switch (rootId) {
            case "croptopia:root" -> CroptopiaAchievementBackground.DEFINITION;
            case "farmersdelight:main/root" -> FarmersDelightAchievementBackground.DEFINITION;
            default -> null;
        };
    }
}
