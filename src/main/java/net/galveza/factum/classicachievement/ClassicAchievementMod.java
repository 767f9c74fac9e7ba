/*
 * Common entrypoint that defines the mod id, whose value also names the shared logger, and logs
 * one line at startup.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassicAchievementMod implements ModInitializer {
    public static final String MODID = "classic_achievement";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    @Override
    public void onInitialize() {
        LOGGER.info("Classic Achievements initialized for Minecraft 1.20.1");
    }
}
