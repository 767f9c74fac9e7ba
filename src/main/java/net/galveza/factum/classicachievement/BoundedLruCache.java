package net.galveza.factum.classicachievement;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Map that keeps at most capacity entries and drops the least recently used one when a put would
 * exceed it. Null values are held like any other value, so containsKey tells a cached null from a
 * missing key.
 */
@Environment(EnvType.CLIENT)
final class BoundedLruCache<K, V> extends LinkedHashMap<K, V> {
    private final int capacity;

    BoundedLruCache(int capacity) {
        // Access order: get and put move an entry to the most recently used end.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
