/*
 * Picks a block background for a client-side advancement tab from the path of the tab's root
 * advancement. Five fixed definitions are built once as static constants, each from a long, a
 * float and a list of weighted blocks, and forRootPath returns one of them by prefix test with
 * STORY as the fallback, so repeated calls hand back the same shared instances.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;

/**
 * Weighted block backgrounds for the vanilla advancement tabs, chosen by the
 * tab's root advancement path.
 */
@Environment(EnvType.CLIENT)
public final class VanillaAchievementBackgrounds {
    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private VanillaAchievementBackgrounds() {
    }

    /**
     * Weights here total 89, so the first entry's 38 is about 43% of the total and each weight-1
     * entry about 1%; the weights are only meaningful relative to that total.
     */
    public static final ModAchievementBackgrounds.BackgroundDefinition STORY = new ModAchievementBackgrounds.BackgroundDefinition(
            5351369L,
            1.0F,
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10340, 38),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10566, 18),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10255, 10),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10445, 7),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10115, 7),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10418, 3),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10212, 2),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10080, 1),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10442, 1),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_9987, 2)
    );

    /**
     * Weights total 89, with the first entry at 40, which is about 45% of the total.
     */
    public static final ModAchievementBackgrounds.BackgroundDefinition NETHER = new ModAchievementBackgrounds.BackgroundDefinition(
            2919233L,
            0.96F,
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10515, 40),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_23869, 15),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_22091, 12),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10266, 8),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_22090, 6),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10092, 3),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10213, 2),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_23077, 2),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_22109, 1)
    );

    /**
     * Weights total 93, the most of the five, and this list has the fewest entries (seven), so the
     * first entry's 48 is just over half of the total.
     */
    public static final ModAchievementBackgrounds.BackgroundDefinition END = new ModAchievementBackgrounds.BackgroundDefinition(
            9325985L,
            0.96F,
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10471, 48),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10462, 18),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10286, 10),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10505, 7),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10540, 5),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10021, 3),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10528, 2)
    );

    /**
     * Weights total 83 across eleven entries; the top three take 53 of them, which is about 64%.
     */
    public static final ModAchievementBackgrounds.BackgroundDefinition ADVENTURE = new ModAchievementBackgrounds.BackgroundDefinition(
            4100518L,
            0.98F,
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10219, 22),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10566, 16),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10340, 15),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10445, 7),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10115, 6),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10508, 5),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10474, 5),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_27120, 3),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10212, 2),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10090, 1),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10013, 1)
    );

    /**
     * Weights total 78 across eleven entries; the second and third entries tie at 12 each.
     */
    public static final ModAchievementBackgrounds.BackgroundDefinition HUSBANDRY = new ModAchievementBackgrounds.BackgroundDefinition(
            7651629L,
            0.98F,
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10219, 24),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10362, 12),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10566, 12),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10503, 8),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10359, 5),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_28681, 5),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_17563, 3),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_16328, 3),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10293, 2),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10609, 2),
            new ModAchievementBackgrounds.WeightedBlock(class_2246.field_10247, 2)
    );

    /**
     * Matching is case-sensitive and includes the trailing slash, so "nether/root" gives NETHER
     * while "Nether/root", "nether" and "netherx/root" fall through to STORY. The four prefixes
     * cannot overlap, so the order of the tests does not change the result.
     */
    public static ModAchievementBackgrounds.BackgroundDefinition forRootPath(String path) {
        // A null path returns the default here, before startsWith, which would otherwise throw a
        // NullPointerException.
        if (path == null) {
            return STORY;
        }
        if (path.startsWith("nether/")) {
            return NETHER;
        }
        if (path.startsWith("end/")) {
            return END;
        }
        if (path.startsWith("adventure/")) {
            return ADVENTURE;
        }
        if (path.startsWith("husbandry/")) {
            return HUSBANDRY;
        }
        // Any path that matches no prefix, such as "story/root", lands here and shares the same
        // STORY instance as a null path.
        return STORY;
    }
}
