// Stand-in for Fabric Loader's ModContainer: one mod read from its fabric.mod.json.
// Written for this project's build and start; not Fabric's code.
package net.fabricmc.loader.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    private final Map<String, List<String>> entrypoints;

    private ModContainer(ModMetadata metadata, Map<String, List<String>> entrypoints) {
        this.metadata = metadata;
        this.entrypoints = entrypoints;
    }

    static ModContainer fromJson(JsonObject json) {
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (String key : json.getAsJsonObject("entrypoints").keySet()) {
                entrypoints.put(key, FabricLoader.strings(json.getAsJsonObject("entrypoints").get(key)));
            }
        }
        // Only id, version and entrypoints are read; Fabric's metadata also carries name,
        // description, authors and dependencies.
        return new ModContainer(new ModMetadata(FabricLoader.string(json, "id"),
                new Version(FabricLoader.string(json, "version"))), entrypoints);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    List<String> entrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }
}
