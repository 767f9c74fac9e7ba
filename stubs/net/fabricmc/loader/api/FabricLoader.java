// Stand-in for Fabric Loader's FabricLoader: finds every fabric.mod.json on the classpath and
// answers from them. Written for this project's build and start; not Fabric's code.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
    private static FabricLoader instance;

    private final ClassLoader classLoader;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        try {
            for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    ModContainer mod = ModContainer.fromJson(JsonParser.parseReader(reader).getAsJsonObject());
                    mods.putIfAbsent(mod.getMetadata().getId(), mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the mods' fabric.mod.json", e);
        }
    }

    /** The loader scans the context class loader of the thread that first asks for it. */
    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader(Thread.currentThread().getContextClassLoader());
        }
        return instance;
    }

    /**
     * Only mods with a fabric.mod.json on the classpath count here; Fabric Loader also reports
     * built-in mods such as minecraft and java as loaded.
     */
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    /** One new instance of each class that the mods name under the entrypoint key, in mod order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            for (String className : mod.entrypoints(key)) {
                try {
                    result.add(type.cast(Class.forName(className, true, classLoader)
                            .getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + className, e);
                }
            }
        }
        return result;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    static List<String> strings(JsonElement element) {
        List<String> values = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            // A non-string entry makes getAsString throw here, unlike Fabric Loader, which also
            // accepts entrypoint objects carrying an adapter and a value.
            for (JsonElement value : element.getAsJsonArray()) values.add(value.getAsString());
        }
        return values;
    }

    static String string(JsonObject object, String key) {
        // A missing id or version becomes an empty string and the file still loads, whereas Fabric
        // Loader rejects a fabric.mod.json without them.
        return object.has(key) ? object.get(key).getAsString() : "";
    }
}
