/*
 * Lists the hand-tuned modded tab definitions and finds the one for a tab root. A definition
 * counts only while its mod is loaded.
 */
package net.galveza.factum.classicachievement;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** Mod-id based lookup for supported modded achievement-tree backgrounds. */
@Environment(EnvType.CLIENT)
public final class ModAchievementTabRegistry {

    /**
     * Order matters, because forRoot returns the first definition whose root id matches.
     */
    private static final List<ModAchievementTabDefinition> DEFINITIONS = List.of(
        CroptopiaAchievementTab.INSTANCE,
        FarmersDelightAchievementTab.INSTANCE);

    private ModAchievementTabRegistry() {
    }

    public static List<ModAchievementTabDefinition> available() {
        return DEFINITIONS.stream().filter(ModAchievementTabRegistry::isLoaded).toList();
    }

    public static ModAchievementTabDefinition forRoot(AdvancementNode rootNode) {
        if (rootNode == null) return null;
        for (ModAchievementTabDefinition definition : DEFINITIONS) {
            // Needs both an exact root id match and the definition's mod to be loaded. A null root
            // or no match gives null.
            if (definition.rootId().equals(rootNode.holder().id()) && isLoaded(definition)) {
                return definition;
            }
        }
        return null;
    }

    private static boolean isLoaded(ModAchievementTabDefinition definition) {
        return FabricLoader.getInstance().isModLoaded(definition.modId());
    }
}
