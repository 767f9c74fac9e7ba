package net.galveza.factum.classicachievement;

import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Fixed-size open-addressed identity memo for client render callbacks.
 *
 * <p>Keys are compared by reference. At most {@code MAX_FILL} entries are retained; once the
 * table is that full, further misses call the loader without caching the result.</p>
 */
@Environment(EnvType.CLIENT)
final class IdentityMemo<K, M> {

    /**
     * Must stay a power of two, because slots are chosen by masking with CAPACITY - 1.
     */
    private static final int CAPACITY = 128;
    /**
     * Leaves at least 32 of 128 slots empty, so probing for an absent key always reaches a null
     * slot.
     */
    private static final int MAX_FILL = CAPACITY * 3 / 4;

    private final Object[] keys = new Object[CAPACITY];
    private final Object[] values = new Object[CAPACITY];
    private final Function<K, M> loader;
    private int size;

    private IdentityMemo(Function<K, M> loader) {
        this.loader = loader;
    }

    /**
     * keyType only fixes K for the caller; it is not stored.
     */
    static <K, M> IdentityMemo<K, M> of(Class<K> keyType, Function<K, M> loader) {
        return new IdentityMemo<>(loader);
    }

    M get(K key) {
        if (key == null) return null;
        int mask = CAPACITY - 1;
        int h = System.identityHashCode(key);
        // Folds the high hash bits into the low seven bits that the mask keeps.
        int i = (h ^ (h >>> 16)) & mask;
        for (int probe = 0; probe < CAPACITY; probe++) {
            Object k = keys[i];
            if (k == key) {
                @SuppressWarnings("unchecked") M v = (M) values[i];
                return v;
            }
            if (k == null) {
                // A null from loader is stored as well and returned on later hits. Entries are
                // never removed, so keys stay referenced for the memo's lifetime.
                M v = loader.apply(key);
                if (size < MAX_FILL) {
                    keys[i] = key;
                    values[i] = v;
                    size++;
                }
                return v;
            }
            i = (i + 1) & mask;
        }
        return loader.apply(key);
    }
}
