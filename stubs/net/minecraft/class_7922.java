// Stand-in for Minecraft 1.20.1's DefaultedRegistry (class_7922): entries by id, with a default
// answer for an unknown id. Written for this project's build and start; not Mojang's code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class class_7922<T> {
    private final Map<class_2960, T> entries = new HashMap<>();
    private final Supplier<T> defaultEntry;

    class_7922(Supplier<T> defaultEntry) {
        this.defaultEntry = defaultEntry;
    }

    /** Registers an entry, as the game and other mods do while they load. */
    public synchronized <V extends T> V register(class_2960 id, V value) {
        if (entries.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate id " + id);
        return value;
    }

    public synchronized T method_10223(class_2960 id) {
        // The default is read first: that loads the game's own entries before the lookup.
        T fallback = defaultEntry.get();
        T entry = entries.get(id);
        return entry != null ? entry : fallback;
    }
}
