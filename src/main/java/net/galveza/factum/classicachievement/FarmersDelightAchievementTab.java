/*
 * Picks a Farmer's Delight block for each background tile of that mod's advancement tab. The
 * material score chooses one of three id lists, in bands that alternate between lists. The chosen
 * list is then sampled at random through the block registry, with a fixed fallback block when
 * nothing resolves.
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
 * Material palette for Farmer's Delight's achievement tab. The material score selects one of
 * three block groups, from which a block is picked at random.
 */
@Environment(EnvType.CLIENT)
public final class FarmersDelightAchievementTab implements ModAchievementTabDefinition {

    public static final FarmersDelightAchievementTab INSTANCE = new FarmersDelightAchievementTab();

    private static final String MOD_ID = "farmersdelight";
    /**
     * Must equal the advancement id of the tab root, which sits under main/ rather than at the top
     * of the namespace.
     */
    private static final class_2960 ROOT_ID = new class_2960(MOD_ID, "main/root");

    private static final List<class_2960> FARM = List.of(
            id("rich_soil"),
            id("rich_soil_farmland"),
            id("cabbages"),
            id("tomatoes"),
            id("wild_rice"),
            id("rice_panicles"));

    private static final List<class_2960> RURAL = List.of(
            id("straw_bale"),
            id("cabbage_crate"),
            id("tomato_crate"),
            id("potato_crate"),
            id("beetroot_crate"),
            id("rice_bale"));

    private static final List<class_2960> CRAFT = List.of(
            id("cooking_pot"),
            id("skillet"),
            id("cutting_board"));

    private FarmersDelightAchievementTab() {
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
        // Bands from the top are 36+ CRAFT, 30–35 RURAL, 22–29 FARM, 14–21 RURAL, 7–13 FARM, and
        // below 7, including negative scores, RURAL. A score of 25 therefore draws from FARM.
        if (materialScore >= 36) return block(CRAFT, random);
        if (materialScore >= 30) return block(RURAL, random);
        if (materialScore >= 22) return block(FARM, random);
        if (materialScore >= 14) return block(RURAL, random);
        if (materialScore >= 7) return block(FARM, random);
        return block(RURAL, random);
    }

    private static class_2960 id(String path) {
        return new class_2960(MOD_ID, path);
    }

    private static class_2248 block(List<class_2960> ids, Random random) {
        // Makes as many random draws as the list has ids, with replacement, so one id may be drawn
        // twice while another is never tried. An empty list skips the loop, and with it the
        // nextInt call that would reject a zero bound.
        for (int attempt = 0; attempt < ids.size(); attempt++) {
            class_2248 block = class_7923.field_41175.method_10223(
                    ids.get(random.nextInt(ids.size())));
            if (block != null && block != class_2246.field_10124) return block;
        }
        return class_2246.field_10104;
    }
}
