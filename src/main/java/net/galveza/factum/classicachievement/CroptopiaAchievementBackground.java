/*
 * Defines the weighted block palette, seed salt and shade multiplier used for the Croptopia
 * achievement-tree background.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Croptopia achievement-tree background palette. */
@Environment(EnvType.CLIENT)
public final class CroptopiaAchievementBackground {

    private CroptopiaAchievementBackground() {
    }

    /**
     * The weights total 77, so BackgroundDefinition.chooseBlock picks salt ore with chance 10/77,
     * about 13%, and each weight-3 crop with chance 3/77. Block ids are resolved once, when this
     * class initializes, through ModAchievementBackgrounds.block.
     * ModAchievementBackgrounds.forRoot returns this definition for croptopia:root. Reordering the
     * entries changes which block a given roll lands on, even when the weights stay the same.
     */
    public static final ModAchievementBackgrounds.BackgroundDefinition DEFINITION =
            new ModAchievementBackgrounds.BackgroundDefinition(
                    13049426L, 0.96F,
                    ModAchievementBackgrounds.block("croptopia:salt_ore", 10),
                    ModAchievementBackgrounds.block("croptopia:cinnamon_log", 7),
                    ModAchievementBackgrounds.block("croptopia:cinnamon_wood", 5),
                    ModAchievementBackgrounds.block("croptopia:cinnamon_leaves", 6),
                    ModAchievementBackgrounds.block("croptopia:apple_crop", 6),
                    ModAchievementBackgrounds.block("croptopia:banana_crop", 6),
                    ModAchievementBackgrounds.block("croptopia:grape_crop", 5),
                    ModAchievementBackgrounds.block("croptopia:tomato_crop", 5),
                    ModAchievementBackgrounds.block("croptopia:cabbage_crop", 5),
                    ModAchievementBackgrounds.block("croptopia:corn_crop", 5),
                    ModAchievementBackgrounds.block("croptopia:strawberry_crop", 4),
                    ModAchievementBackgrounds.block("croptopia:pepper_crop", 4),
                    ModAchievementBackgrounds.block("croptopia:coffee_crop", 3),
                    ModAchievementBackgrounds.block("croptopia:rice_crop", 3),
                    ModAchievementBackgrounds.block("croptopia:vanilla_crop", 3));
}
