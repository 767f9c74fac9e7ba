/*
 * Draws the background for a modded advancement tab by passing the definition, its mod id, the
 * scroll offsets, zoom progress and screen size straight to
 * AdvancedProceduralAchievementBackground.render.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Renders the procedural block background behind a supported modded advancement tree.
 */
@Environment(EnvType.CLIENT)
public final class ModAchievementBackground {

    private ModAchievementBackground() {
    }

    public static void render(class_332 graphics, class_310 client,
            ModAchievementTabDefinition definition, double xScroll, double yScroll,
            float zoomProgress, int screenWidth, int screenHeight) {
        // definition must not be null, because its modId is read before delegating.
        AdvancedProceduralAchievementBackground.render(graphics, client, definition.modId(),
            definition, xScroll, yScroll, zoomProgress, screenWidth, screenHeight);
    }
}
