package net.galveza.factum.classicachievement;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2960;

/** Deterministic, block-only visual material palette for one modded advancement tab. */
@Environment(EnvType.CLIENT)
public interface ModAchievementTabDefinition {
    String modId();
    class_2960 rootId();
    /**
     * Deterministic only if all randomness comes from random, so that the same seed gives the same
     * block.
     */
    class_2248 chooseBackgroundBlock(int materialScore, int tileY, Random random);
}
