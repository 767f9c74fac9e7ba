package net.galveza.factum.classicachievement;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A fixed, allocation-free cache for the visible background-tile window of the achievement map.
 *
 * <p>A tile coordinate maps to its slot by masking the low 8 bits of each axis, so every coordinate
 * inside a {@value #WIDTH}×{@value #HEIGHT} window has a unique slot. Each slot stores its
 * coordinate and the lookup verifies it.
 */
@Environment(EnvType.CLIENT)
final class TileWindowCache<V> {

    /** Power-of-two window edge (columns). */
    static final int WIDTH = 256;
    /** Power-of-two window edge (rows). */
    static final int HEIGHT = 256;

    private final int[] xs = new int[WIDTH * HEIGHT];
    private final int[] ys = new int[WIDTH * HEIGHT];
    private final Object[] values = new Object[WIDTH * HEIGHT];

    /** The owner the cached tiles were built for; a change invalidates them. */
    private long owner;
    /** {@code false} until the first {@link #ensureOwner}, so the real owner id can safely include 0. */
    private boolean hasOwner;

    /** Slot for a coordinate inside the {@value #WIDTH}×{@value #HEIGHT} window. */
    static int index(int tileX, int tileY) {
        // Masking also folds negative coordinates, since -1 & 255 = 255. (257, 3) and (1, 3) share
        // slot 3*256+1 = 769, and the stored coordinates tell them apart.
        return (tileY & (HEIGHT - 1)) * WIDTH | (tileX & (WIDTH - 1));
    }

    /** The tile previously cached at exactly this coordinate, or {@code null} on a miss. */
    @SuppressWarnings("unchecked")
    V get(int tileX, int tileY) {
        int i = index(tileX, tileY);
        Object v = values[i];
        // A null value counts as a miss, so storing null empties the slot.
        return (v != null && xs[i] == tileX && ys[i] == tileY) ? (V) v : null;
    }

    /** Cache a tile. Overwrites whatever previously occupied that coordinate's slot. */
    void put(int tileX, int tileY, V value) {
        int i = index(tileX, tileY);
        xs[i] = tileX;
        ys[i] = tileY;
        values[i] = value;
    }

    /** Reset every slot if the owner changed and record the new owner. */
    void ensureOwner(long newOwner) {
        if (hasOwner && owner == newOwner) {
            return;
        }
        // Only values are reset. Stale xs/ys entries are harmless because get requires a non-null
        // value.
        Arrays.fill(values, null);
        owner = newOwner;
        hasOwner = true;
    }

    /** Drop all cached tiles. */
    void clear() {
        Arrays.fill(values, null);
        // After this, the next ensureOwner resets again for any owner, including the previous one.
        hasOwner = false;
    }
}
