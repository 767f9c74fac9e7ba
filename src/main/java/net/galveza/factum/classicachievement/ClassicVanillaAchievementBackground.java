/*
 * Fills the advancement screen background with block textures, one chosen per tile from a seed
 * that mixes a per-user hash with the tile's coordinates, so the same user always sees the same
 * pattern. Rows get darker and their block choices change as the tile row grows. Generated choices
 * are kept in a tile window and in a bounded LRU cache. Both caches are cleared when the seed
 * changes. A frame is skipped if it would need too many tiles, and it is aborted after too many
 * tile errors.
 */
package net.galveza.factum.classicachievement;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class ClassicVanillaAchievementBackground {
    private static final int TILE = 16;
    /**
     * Bounded to 65536 entries and keyed by ClassicTileKey.
     */
    private static final Map<Long, class_2248> TILE_CACHE = new BoundedLruCache<>(65536);
    static int tileCacheSize() { return TILE_CACHE.size(); }
    private static long cachedPlayerSeed;
    private static boolean hasCachedPlayerSeed;
    /**
     * Checked before the LRU cache on each tile lookup.
     */
    private static final TileWindowCache<class_2248> WINDOW = new TileWindowCache<>();

    /**
     * For example, at zoom 1 a 320×240 view needs 22 × 17 = 374 tiles, far below the cap; only
     * extreme zoom values reach it.
     */
    private static final long MAX_TILES_PER_FRAME = 60_000L;
    private static final int MAX_TILE_FAILURES_PER_FRAME = 32;

    /**
     * Counters that limit logging across frames: the tile-cap warning is logged once, and tile
     * errors only the first 20 times.
     */
    private static final AtomicInteger LOGGED_TILE_CAP = new AtomicInteger();
    private static final AtomicInteger LOGGED_FAILURES = new AtomicInteger();

    private ClassicVanillaAchievementBackground() {
    }

    public static void render(class_332 graphics, class_310 mc, double xScrollP, double yScrollP,
                              float zoom, int viewWidth, int viewHeight) {
        render(graphics, mc, xScrollP, yScrollP, zoom, viewWidth, viewHeight, 0);
    }

    public static void render(class_332 graphics, class_310 mc, double xScrollP, double yScrollP,
                              float zoom, int viewWidth, int viewHeight, int qualityLevel) {
        if (viewWidth <= 0 || viewHeight <= 0
                || !Double.isFinite(xScrollP) || !Double.isFinite(yScrollP)) {
            return;
        }
        if (!Float.isFinite(zoom) || zoom <= 0f) {
            zoom = 1f;
        }
        // Two extra tiles per axis cover the partial tiles at both edges; for example 320 wide at
        // zoom 1 gives 20 + 2 = 22.
        long tilesX = (long) Math.ceil(viewWidth * (double) zoom / TILE) + 2;
        long tilesY = (long) Math.ceil(viewHeight * (double) zoom / TILE) + 2;
        if (tilesX * tilesY > MAX_TILES_PER_FRAME) {
            if (LOGGED_TILE_CAP.getAndIncrement() == 0) {
                ClassicAchievementMod.LOGGER.warn("Classic achievement background skipped: too many tiles for one frame (zoom={})", zoom);
            }
            return;
        }
        // Reseeded for every generated tile, so each tile's block depends only on its seed and not
        // on drawing order.
        Random random = new Random();
        double subPixelX = xScrollP - Math.floor(xScrollP);
        double subPixelY = yScrollP - Math.floor(yScrollP);

        // Cached blocks were chosen with the old seed, so a new seed empties both caches.
        long playerSeed = mc.method_1548().method_1676().hashCode();
        if (!hasCachedPlayerSeed || cachedPlayerSeed != playerSeed) {
            TILE_CACHE.clear();
            WINDOW.clear();
            cachedPlayerSeed = playerSeed;
            hasCachedPlayerSeed = true;
        }

        // Shifted by 18 tiles (288 pixels) before the split. The shift right by 4 floor-divides by
        // 16 even for negatives, and floorMod gives the sub-tile offset, which is never negative.
        int sx = (int) Math.floor(xScrollP) + 18 * TILE;
        int sy = (int) Math.floor(yScrollP) + 18 * TILE;
        int tileBaseX = sx >> 4;
        int tileBaseY = sy >> 4;
        int offsetX = Math.floorMod(sx, TILE);
        int offsetY = Math.floorMod(sy, TILE);
        // Sprite lookup through the block's default-state model, wrapped in an IdentityMemo
        // created fresh for each call.
        IdentityMemo<class_2248, class_1058> materials = IdentityMemo.of(
                class_2248.class,
                block -> mc.method_1541().method_3349(block.method_9564()).method_4711()
        );

        // At quality 2 and above, only every other tile is drawn, at double size. x0 and y0 align
        // the drawn tiles to even indices; for example tileBaseX 7 gives x0 = -1, so the first
        // tile is 6.
        int step = qualityLevel >= 2 ? 2 : 1;
        int tileSpan = TILE * step;
        int x0 = step == 1 ? 0 : -Math.floorMod(tileBaseX, step);
        int y0 = step == 1 ? 0 : -Math.floorMod(tileBaseY, step);

        int frameFailures = 0;

        for (int y = y0; y * (float) TILE - offsetY < viewHeight * zoom; y += step) {
            int tileY = tileBaseY + y;
            // Brightness is 0.6 − 0.012·tileY clamped to 0.3..0.6: row 0 gives shade 153, and rows
            // from 25 down give 0.3.
            float brightness = class_3532.method_15363(0.6F - (tileY / 25.0F * 0.3F), 0.3F, 0.6F);
            int shade = class_3532.method_15340((int) (brightness * 255.0F), 0, 255);
            int color = 0xFF000000 | (shade << 16) | (shade << 8) | shade;
            for (int x = x0; x * (float) TILE - offsetX < viewWidth * zoom; x += step) {
                try {
                    int tileX = tileBaseX + x;
                    long seed = mixTileSeed(playerSeed, tileX, tileY);
                    long cacheKey = ClassicTileKey.of(tileX, tileY);
                    class_2248 block = WINDOW.get(tileX, tileY);
                    if (block == null) block = TILE_CACHE.get(cacheKey);
                    if (block == null) {
                        random.setSeed(seed);
                        // The roll is a random number from 0 to max(0, tileY) plus tileY / 2, so
                        // deeper rows roll higher; for example row 10 gives 5..15.
                        int roll = random.nextInt(1 + Math.max(0, tileY)) + (tileY / 2);
                        // Rolls above 37, and the whole of row 35, get one fixed block.
                        if (roll <= 37 && tileY != 35) {
                            block = roll == 22
                                    ? (random.nextBoolean() ? class_2246.field_10442 : class_2246.field_10080)
                                    : roll == 10 ? class_2246.field_10212
                                    : roll == 8 ? class_2246.field_10418
                                    : roll > 4 ? class_2246.field_10340
                                    : roll > 0 ? class_2246.field_10566
                                    : roll >= -2 && random.nextInt(4) <= roll + 2 ? class_2246.field_10566
                                    : class_2246.field_10102;
                        } else {
                            block = class_2246.field_9987;
                        }
                        // Only newly generated blocks go into the LRU cache, while every drawn
                        // tile is written to the window.
                        TILE_CACHE.put(cacheKey, block);
                    }
                    WINDOW.put(tileX, tileY, block);

                    class_1058 material = materials.get(block);
                    if (material != null) {
                        int drawX = x * TILE - offsetX;
                        int drawY = y * TILE - offsetY;
                        ClassicRender.blitTintedSpritePixelAligned(
                                graphics,
                                material,
                                drawX,
                                drawY,
                                tileSpan,
                                tileSpan,
                                color,
                                zoom,
                                subPixelX,
                                subPixelY
                        );
                    }
                } catch (Exception e) {
                    // More than 32 failed tiles in one frame abort the frame with an exception;
                    // fewer are skipped.
                    if (++frameFailures > MAX_TILE_FAILURES_PER_FRAME) {
                        throw new IllegalStateException(
                                "Too many background tile failures in one frame", e);
                    }
                    if (LOGGED_FAILURES.incrementAndGet() <= 20) {
                        ClassicAchievementMod.LOGGER.warn(
                                "Skipping classic achievement background tile ({}, {}) after render error",
                                tileBaseX + x,
                                tileY,
                                e
                        );
                    }
                }
            }
        }
    }

    /**
     * XORs the seed with each coordinate times an odd constant, then runs xor-shift and multiply
     * rounds so neighbouring tiles get unrelated seeds.
     */
    private static long mixTileSeed(long playerSeed, int tileX, int tileY) {
        long z = playerSeed ^ ((long) tileX * 0x9E3779B97F4A7C15L) ^ ((long) tileY * 0xC2B2AE3D27D4EB4FL);
        z ^= (z >>> 30);
        z *= 0xBF58476D1CE4E5B9L;
        z ^= (z >>> 27);
        z *= 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
