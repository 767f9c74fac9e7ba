/*
 * Chooses Croptopia blocks for the Croptopia advancement tab background, letting the material
 * score steer the mix toward salt ore or cinnamon wood types. Each pick is looked up by id in the
 * block registry at call time, and a missing block is swapped for field_10340.
 */
package net.galveza.factum.classicachievement;

import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Background palette for Croptopia's achievement tab. It is dependency-free at compile time;
 * blocks are looked up by id and fall back to stone when missing.
 */
@Environment(EnvType.CLIENT)
public final class CroptopiaAchievementTab implements ModAchievementTabDefinition {

    public static final CroptopiaAchievementTab INSTANCE = new CroptopiaAchievementTab();

    private static final String MOD_ID = "croptopia";
    private static final class_2960 ROOT_ID = new class_2960(MOD_ID, "root");

    private static final List<class_2960> FULL_BLOCKS = List.of(
        id("cinnamon_log"),
        id("cinnamon_wood"),
        id("stripped_cinnamon_log"),
        id("stripped_cinnamon_wood"),
        id("salt_ore"));
    private static final List<class_2960> ACCENTS = List.of(
        id("cinnamon_leaves"),
        id("almond_sapling"),
        id("apple_sapling"),
        id("mango_sapling"));

    private CroptopiaAchievementTab() {
    }

    public static boolean isAvailable() {
        return FabricLoader.getInstance().isModLoaded(MOD_ID);
    }

    @Override
    public String modId() {
        return MOD_ID;
    }

    @Override
    public class_2960 rootId() {
        return ROOT_ID;
    }

    @Override
    public class_2248 chooseBackgroundBlock(int materialScore, int tileY, Random random) {
        // A score of 34 or more returns salt ore 72% of the time. The remaining 28% fall through
        // to the 25+ weights below.
        if (materialScore >= 34 && random.nextFloat() < 0.72F) {
            return block(id("salt_ore"));
        }
        if (materialScore >= 25) {
            // Each weight set sums to 1.0, in the order log, wood, salt ore, stripped log.
            return weightedFull(random, 0.46F, 0.30F, 0.16F, 0.08F);
        }
        if (materialScore >= 13) {
            return weightedFull(random, 0.42F, 0.34F, 0.16F, 0.08F);
        }
        return weightedFull(random, 0.34F, 0.34F, 0.22F, 0.10F);
    }

    public class_2248 chooseAccentBlock(Random random, int materialScore) {
        // Leaves come from this branch and again as one of the four ACCENTS, so their overall
        // chance is 0.32 + 0.68 / 4 = 0.49.
        if (random.nextFloat() < 0.32F) return block(id("cinnamon_leaves"));
        return block(ACCENTS.get(random.nextInt(ACCENTS.size())));
    }

    private static class_2248 weightedFull(Random random, double log, double wood, double salt,
        double strippedLog) {
        // Subtracts each weight in turn from a uniform roll in [0, 1) and returns the first block
        // that drives it negative. For example, a roll of 0.5 minus 0.46 leaves 0.04, and minus
        // 0.30 gives -0.26, so the result is cinnamon wood. Any share left after the three weights
        // goes to stripped log.
        double pick = random.nextDouble();
        pick -= log;
        if (pick < 0.0D) return block(id("cinnamon_log"));
        pick -= wood;
        if (pick < 0.0D) return block(id("cinnamon_wood"));
        pick -= salt;
        if (pick < 0.0D) return block(id("salt_ore"));
        return block(id("stripped_cinnamon_log"));
    }

    private static class_2960 id(String path) {
        return new class_2960(MOD_ID, path);
    }

    private static class_2248 block(class_2960 id) {
        class_2248 block = class_7923.field_41175.method_10223(id);
        // A null or field_10124 result becomes field_10340, so callers never get null.
        return block == null || block == class_2246.field_10124 ? class_2246.field_10340 : block;
    }
}
