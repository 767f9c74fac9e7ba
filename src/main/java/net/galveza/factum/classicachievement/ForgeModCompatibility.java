/*
 * Static helpers that ask Forge's mod list whether a mod id is loaded and which version it
 * reports.
 */
package net.galveza.factum.classicachievement;

import net.minecraftforge.fml.ModList;

final class ForgeModCompatibility {
    private ForgeModCompatibility() {
    }

    static boolean isLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    static String version(String modId) {
        // Returns "unknown" when no mod container matches the id.
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }
}
