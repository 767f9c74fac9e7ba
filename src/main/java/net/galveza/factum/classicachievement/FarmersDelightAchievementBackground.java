/*
 * Defines the weighted block palette, seed salt and shade multiplier for the Farmer's Delight
 * achievement-tree background.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Farmer's Delight achievement-tree background palette. */
@Environment(EnvType.CLIENT)
public final class FarmersDelightAchievementBackground {

    private FarmersDelightAchievementBackground() {
    }

    /**
     * The weights total 73, so rich soil is picked with chance 10/73, about 14%, and straw or rice
     * bales with 3/73 each. Ids are resolved through ModAchievementBackgrounds.block when this
     * class initializes. ModAchievementBackgrounds.forRoot returns this definition for
     * farmersdelight:main/root. The order of the entries decides which block a given roll lands
     * on, so reordering them changes the output even with the same weights.
     */
    public static final ModAchievementBackgrounds.BackgroundDefinition DEFINITION =
            new ModAchievementBackgrounds.BackgroundDefinition(
                    16614438L, 0.95F,
                    ModAchievementBackgrounds.block("farmersdelight:rich_soil", 10),
                    ModAchievementBackgrounds.block("farmersdelight:rich_soil_farmland", 8),
                    ModAchievementBackgrounds.block("farmersdelight:organic_compost", 6),
                    ModAchievementBackgrounds.block("farmersdelight:stove", 5),
                    ModAchievementBackgrounds.block("farmersdelight:cooking_pot", 5),
                    ModAchievementBackgrounds.block("farmersdelight:cutting_board", 5),
                    ModAchievementBackgrounds.block("farmersdelight:wooden_basket", 4),
                    ModAchievementBackgrounds.block("farmersdelight:bamboo_basket", 4),
                    ModAchievementBackgrounds.block("farmersdelight:carrot_crate", 4),
                    ModAchievementBackgrounds.block("farmersdelight:potato_crate", 4),
                    ModAchievementBackgrounds.block("farmersdelight:cabbage_crate", 4),
                    ModAchievementBackgrounds.block("farmersdelight:tomato_crate", 4),
                    ModAchievementBackgrounds.block("farmersdelight:onion_crate", 4),
                    ModAchievementBackgrounds.block("farmersdelight:rice_bale", 3),
                    ModAchievementBackgrounds.block("farmersdelight:straw_bale", 3));
}
