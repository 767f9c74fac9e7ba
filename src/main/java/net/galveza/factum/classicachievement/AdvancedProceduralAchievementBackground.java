/*
 * Draws a procedurally tiled backdrop for an achievement tab. render walks the 16-pixel tile cells
 * that cover the view and derives a seed from a client value, the tab key and, for mod tabs, the
 * mod id. For each cell it gets a TileVisual (base block, gray tint, optional faint accent) built
 * from layered value noise, a cell-cluster field and a per-tile Random. Visuals are looked up
 * first in a coordinate window, then in a seed-keyed bounded map, and are computed only on a miss,
 * so a tile keeps the same look from frame to frame. Mod tabs let the tab definition choose
 * blocks, and other tabs choose by substrings of the lowercased key.
 */
package net.galveza.factum.classicachievement;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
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
public final class AdvancedProceduralAchievementBackground {
    /**
     * Side length of one tile in world pixels; a tile coordinate is the world pixel floor-divided
     * by it, so pixel -1 is tile -1 and pixel 16 is tile 1.
     */
    private static final int TILE = 16;
    /**
     * Odd 64-bit multipliers that spread tx, ty and key hashes across the seed bits before mix64;
     * changing any of them changes every generated background.
     */
    private static final long HASH_X = -7046029254386353131L;
    private static final long HASH_Y = -4417276706812531889L;
    /**
     * XORed into the tile seed so the region and detail fields (and the cluster field, for
     * HASH_DETAIL) draw different values from the macro field.
     */
    private static final long HASH_REGION = 1609587929392839161L;
    private static final long HASH_DETAIL = -7723592293110705685L;
    /**
     * A null block marks an empty cell; accentDX and accentDY are the accent's pixel offset from
     * the tile origin, each in [-4, 4].
     */
    @Environment(EnvType.CLIENT)
    private record TileVisual(
        class_2248 block,
        int color,
        class_2248 accentBlock,
        int accentDX,
        int accentDY,
        int accentColor
    ) {
    }

    /**
     * Keyed by tile seed, which already mixes in the client value, the tab key and the mod id, so
     * the same coordinates on different tabs get different keys; bounded to 65,536 entries.
     */
    private static final Map<Long, TileVisual> TILE_CACHE = new BoundedLruCache<>(65_536);

    /** Window of tiles around the current view, looked up by tile coordinates. */
    private static final TileWindowCache<TileVisual> WINDOW = new TileWindowCache<>();

    static int tileCacheSize() {
        return TILE_CACHE.size();
    }
    /** Hard cap on tiles evaluated in a single frame (zoom-out safety). */
    private static final long MAX_TILES_PER_FRAME = 60_000L;
    /** Too many per-tile failures in one frame → abort the frame with an exception. */
    private static final int MAX_TILE_FAILURES_PER_FRAME = 32;
    /**
     * Set the first time the tile cap triggers, so that warning is logged at most once for the
     * class lifetime; nothing here resets it.
     */
    private static final AtomicBoolean LOGGED_TILE_CAP = new AtomicBoolean();
    /**
     * Counts failed tiles across all frames; only the first 20 get a warning.
     */
    private static final AtomicInteger LOGGED_FAILURES = new AtomicInteger();

    private AdvancedProceduralAchievementBackground() {
    }

    /**
     * Empties both lookup levels, so every tile is recomputed the next time it is drawn.
     */
    static void clearCache() {
        TILE_CACHE.clear();
        WINDOW.clear();
    }

    /**
     * Uses viewportQuality 0, so accents stay while scale is at most 1.5 and every tile is drawn
     * at 16 pixels.
     */
    public static void render(class_332 graphics, class_310 client, String tabKey, ModAchievementTabDefinition definition, double xo, double yo, float scale, int width, int height) {
        render(graphics, client, tabKey, definition, xo, yo, scale, width, height, 0);
    }

    public static void render(class_332 graphics, class_310 client, String tabKey, ModAchievementTabDefinition definition, double xo, double yo, float scale, int width, int height, int viewportQuality) {
        // Nothing is drawn for an empty area or a non-finite camera offset, because floor and ceil
        // of NaN or infinity give meaningless tile ranges.
        if (width <= 0 || height <= 0 || !Double.isFinite(xo) || !Double.isFinite(yo)) {
            return;
        }
        // A bad scale falls back to 1 instead of skipping the frame, so the background still
        // appears.
        if (!Float.isFinite(scale) || scale <= 0f) {
            scale = 1f;
        }
        boolean modTab = definition != null;
        String safeKey = normalizedKey(tabKey);
        // Each term is spread by a different multiplier before mixing; vanilla tabs contribute 0
        // for the mod term.
        long seedBase = mix64(
            client.method_1548().method_1676().hashCode() * 7146057691288625177L
                ^ safeKey.hashCode() * HASH_X
                ^ (modTab ? definition.modId().hashCode() * HASH_Y : 0L)
        );

        // The window is keyed only by tile coordinates, so it gets the seed base before any
        // lookup; the same (tx, ty) gives a different visual under another seed.
        WINDOW.ensureOwner(seedBase);

        // Sprite lookups are memoized for this frame
        IdentityMemo<class_2248, class_1058> materials = IdentityMemo.of(
            class_2248.class,
            block -> client.method_1541().method_3349(block.method_9564()).method_4711());

        // The fraction of the camera offset: xo = -3.25 gives cameraX -4 and subX 0.75. It is
        // passed to the blits separately from the whole-pixel screen positions.
        double subX = xo - Math.floor(xo);
        double subY = yo - Math.floor(yo);

        // Quality 1 or more, or scale above 1.5, drops accents. Quality 2 or more also draws only
        // every other tile on each axis at double size, so one 32-pixel sprite covers the skipped
        // neighbours.
        boolean skipAccents = viewportQuality >= 1 || scale > 1.50f;
        int tileStep = viewportQuality >= 2 ? 2 : 1;
        int tilePixels = TILE * tileStep;

        int cameraX = (int) Math.floor(xo);
        int cameraY = (int) Math.floor(yo);
        // Two tiles of margin on each side, so tiles that are partly visible or offset at the
        // edges are still drawn.
        int tx0 = Math.floorDiv(cameraX, TILE) - 2;
        int ty0 = Math.floorDiv(cameraY, TILE) - 2;
        // Rounds the start down to a multiple of tileStep, so the stepped grid stays fixed as the
        // camera moves; with step 2, -5 becomes -6 and 7 becomes 6, and step 1 changes nothing.
        tx0 &= -tileStep;
        ty0 &= -tileStep;
        // The far edge spans width times scale world pixels, so a larger scale widens the tile
        // range.
        int tx1 = Math.floorDiv((int) Math.ceil(xo + width * scale), TILE) + 2;
        int ty1 = Math.floorDiv((int) Math.ceil(yo + height * scale), TILE) + 2;

        // Counted as if every tile were drawn, even at step 2. With xo = yo = 0, width 100, height
        // 50 and scale 1, tx runs -2..8 and ty -2..5, giving 11 × 8 = 88 tiles; above 60,000 the
        // whole frame is skipped.
        long tilesInView = (long) (tx1 - tx0 + 1) * (ty1 - ty0 + 1);
        if (tilesInView > MAX_TILES_PER_FRAME) {
            if (LOGGED_TILE_CAP.compareAndSet(false, true)) {
                ClassicAchievementMod.LOGGER.warn(
                    "Achievement background skipped: too many tiles for one frame (zoom={})",
                    scale
                );
            }
            return;
        }

        // Reset on every call, unlike the global logging counter.
        int frameTileFailures = 0;

        for (int ty = ty0; ty <= ty1; ty += tileStep) {
            int baseWorldY = ty * TILE;
            // Maps world pixels -320 to 320 onto [0, 1]: ty = 5 gives 80 and (80 + 320) / 640 =
            // 0.625. Both row values depend only on ty, so they are computed once per row.
            float yNorm = class_3532.method_15363((baseWorldY + 320f) / 640f, 0f, 1f);
            float stratum = stratumFor(safeKey, yNorm, ty);

            for (int tx = tx0; tx <= tx1; tx += tileStep) {
            try {
                int worldX = tx * TILE;
                // Whole-pixel offset from the camera; the fraction and the scale go to the blit
                // instead.
                int screenX = worldX - cameraX;
                int screenY = baseWorldY - cameraY;

                // Tile window first
                TileVisual visual = WINDOW.get(tx, ty);
                // Each miss fills the levels above it, so the next frame finds the tile in the
                // window.
                if (visual == null) {
                    // Then the LRU cache keyed by tile seed
                    long tileSeed = mix64(
                        seedBase
                            ^ tx * HASH_X
                            ^ ty * HASH_Y
                    );
                    visual = TILE_CACHE.get(tileSeed);

                    if (visual == null) {
                        // Computed once per tile seed
                        visual = computeTileVisual(tileSeed, tx, ty, yNorm, stratum, modTab, definition, safeKey);
                        // Stored even when the block is null, so empty cells are not recomputed
                        // either.
                        TILE_CACHE.put(tileSeed, visual);
                    }

                    WINDOW.put(tx, ty, visual);
                }

                // Empty cells and blocks without a sprite are skipped without counting as
                // failures.
                if (visual.block == null) {
                    continue;
                }

                class_1058 material = materials.get(visual.block);
                if (material == null) {
                    continue;
                }

                // The base sprite is drawn at tilePixels (16 or 32) with the opaque gray tint.
                ClassicRender.blitTintedSpritePixelAligned(
                    graphics,
                    material,
                    screenX,
                    screenY,
                    tilePixels,
                    tilePixels,
                    visual.color,
                    scale,
                    subX,
                    subY
                );

                if (!skipAccents && visual.accentBlock != null) {
                    class_1058 accentMaterial = materials.get(visual.accentBlock);
                    if (accentMaterial != null) {
                        // The accent is always 16 pixels, shifted up to 4 pixels from the tile
                        // origin, and is drawn after the base.
                        int ax = screenX + visual.accentDX;
                        int ay = screenY + visual.accentDY;
                        ClassicRender.blitTintedSpritePixelAligned(
                            graphics,
                            accentMaterial,
                            ax,
                            ay,
                            TILE,
                            TILE,
                            visual.accentColor,
                            scale,
                            subX,
                            subY
                        );
                    }
                }
            } catch (Exception e) {
                // Every failing tile is counted, whether it is logged or not; the 33rd failure in
                // one frame rethrows with the cause and ends the frame.
                if (++frameTileFailures > MAX_TILE_FAILURES_PER_FRAME) {
                    throw new IllegalStateException("Too many background tile failures in one frame", e);
                }
                // The counter is global across frames, so at most 20 such warnings are ever
                // logged.
                if (LOGGED_FAILURES.incrementAndGet() <= 20) {
                    ClassicAchievementMod.LOGGER.warn(
                        "Skipping achievement background tile ({}, {}) on tab '{}' after render error",
                        tx, ty, safeKey, e
                    );
                }
            }
            }
        }
    }

    /**
     * Material and colour of one tile, decided once per tile from noise fields
     * sampled at the tile coordinates and a {@link Random} seeded from the
     * tile-unique {@code tileSeed}. A rare accent overlay may be added.
     */
    private static TileVisual computeTileVisual(long tileSeed, int tx, int ty, float yNorm, float stratum, boolean modTab, ModAchievementTabDefinition definition, String safeKey) {
        // Noise fields sampled at the tile coordinates
        float macro    = fbm(tx * 0.075f, ty * 0.075f, tileSeed, 4);
        // Each field samples fbm at its own frequency and offset, with a seed varied by XOR, so
        // the fields vary independently of one another.
        float region   = fbm(tx * 0.19f + 17f, ty * 0.19f - 13f, tileSeed ^ HASH_REGION, 3);
        float detail   = fbm(tx * 0.55f - 7f, ty * 0.55f + 9f, tileSeed ^ HASH_DETAIL, 3);
        // Domain warp: two low-frequency fields, shifted by 0.5 and scaled by 5.5, move the point
        // where the warped field is sampled.
        float warpX    = (fbm(tx * 0.11f + 31f, ty * 0.11f - 12f, tileSeed ^ 0xA24BAED4963EE407L, 2) - 0.5f) * 5.5f;
        float warpY    = (fbm(tx * 0.11f - 8f, ty * 0.11f + 23f, tileSeed ^ 0x9FB21C651E98DF25L, 2) - 0.5f) * 5.5f;
        float warped   = fbm(tx * 0.065f + warpX, ty * 0.065f + warpY, tileSeed ^ 0xD6E8FEB86659FD93L, 3);
        // Peaks at 1 when detail is 0.5 and falls to 0 at 0 or 1: detail 0.8 gives 1 - 0.6 = 0.4.
        // It bends the vein sampling and later sets the accent alpha.
        float ridge    = 1f - Math.abs(detail * 2f - 1f);
        float vein     = fbm(tx * 0.32f + ridge * 1.7f, ty * 0.32f - ridge * 1.2f, tileSeed ^ 0x7F4A7C159E3779B9L, 3);

        float cell     = cellCluster(tx, ty, tileSeed ^ HASH_DETAIL);

        // Tile-unique random source
        Random local   = new Random(mix64(tileSeed ^ Float.floatToIntBits(macro)));

        // local is seeded from the tile seed and the bits of macro, so a recomputed tile repeats
        // the same draws. Draws happen in a fixed order (score, block, accent test, accent block,
        // offsets), and inserting or reordering one changes how tiles look.
        int materialScore = computeMaterialScore(stratum, macro, region, warped, detail, vein, cell, local);
        // Mod tabs let the definition choose from the score, the row and local; other tabs use the
        // key-based tables below.
        class_2248 block = modTab
            ? definition.chooseBackgroundBlock(materialScore, ty, local)
            : chooseVanillaBlock(safeKey, materialScore, stratum, macro, region, detail, vein, local);

        // A null choice gives an all-zero visual, which render skips, and no accent is tried.
        if (block == null) {
            return new TileVisual(null, 0, null, 0, 0, 0);
        }

        float bright   = computeBrightness(yNorm, stratum, macro, region, detail);
        // Brightness in [0.38, 0.74] maps to gray 96..188; 0.6 gives 153, packed as the opaque
        // colour 0xFF999999.
        int gray       = class_3532.method_15340((int) (bright * 255f), 0, 255);
        int color      = 0xFF000000 | (gray << 16) | (gray << 8) | gray;

        class_2248 accentBlock = null;
        int accentDX = 0;
        int accentDY = 0;
        int accentColor = 0;

        // Rare small accent overlay
        if (detail > 0.72f && local.nextFloat() < 0.22f) {
            // Reached only when detail is above 0.72 and a 22% draw passes. Mod tabs ask the
            // definition again with the score lowered by 3, but not below 0.
            class_2248 accent = modTab
                ? definition.chooseBackgroundBlock(Math.max(0, materialScore - 3), ty, local)
                : chooseVanillaAccent(safeKey, local, materialScore, stratum);

            if (accent != null) {
                accentBlock = accent;
                accentDX = local.nextInt(9) - 4;
                accentDY = local.nextInt(9) - 4;
                // Alpha runs from 34 to 58 as ridge goes from 0 to 1, so accents stay faint; their
                // gray is the brightness plus 0.05, so 0.6 gives 165.
                int alpha = 34 + (int) (ridge * 24f);
                int acc = class_3532.method_15340((int) ((bright + 0.05f) * 255f), 0, 255);
                accentColor = (alpha << 24) | (acc << 16) | (acc << 8) | acc;
            }
        }

        return new TileVisual(block, color, accentBlock, accentDX, accentDY, accentColor);
    }

    /**
     * Per-tile material score in {@code [0, 46]} (see {@link #computeTileVisual}).
     * {@code stratum} weighs most; strong cluster/vein, cluster/detail or region
     * values override the score with fixed values.
     */
    private static int computeMaterialScore(float stratum, float macro, float region, float warped, float detail, float vein, float cluster, Random local) {

        // The weights sum to 1.00, so with every input in [0, 1] mix stays in [0, 1]; all inputs
        // at 0.5 give 0.5 × 46 = 23.
        float mix = stratum * 0.42f
            + macro * 0.20f
            + region * 0.13f
            + warped * 0.10f
            + detail * 0.05f
            + vein * 0.06f
            + cluster * 0.04f;
        int materialScore = class_3532.method_15340(Math.round(mix * 46f), 0, 46);

        // The first matching override wins. The region case draws from local only when region is
        // above 0.89 and neither earlier case matched, which shifts that tile's later draws.
        if (cluster > 0.91f && vein > 0.68f) {
            materialScore = 22;
        } else if (cluster > 0.84f && detail > 0.63f) {
            materialScore = 10;
        } else if (region > 0.89f && local.nextFloat() < 0.45f) {
            materialScore = 8;
        }

        return materialScore;
    }

    private static float computeBrightness(float yNorm, float stratum, float macro, float region, float detail) {
        // 0.68 at yNorm 0 falls to 0.61 at yNorm 1; stratum depth and the centred noise terms then
        // adjust it before the clamp.
        float bright = 0.68f - yNorm * 0.07f;
        float depth  = class_3532.method_16439(stratum, 0.05f, 0.14f);
        float variation = (macro  - 0.5f) * 0.045f
            + (region - 0.5f) * 0.035f
            + (detail - 0.5f) * 0.018f;
        return class_3532.method_15363(bright - depth + variation, 0.38f, 0.74f);
    }

    // single-entry memo
    private static String lastRawKey;
    private static String lastNormalizedKey = "minecraft";
    /**
     * kindOf compares keys by reference, which works because normalizedKey hands back the same
     * cached String for a repeated raw key.
     */
    private static String lastKindKey;
    private static int    lastKind;

    private static String normalizedKey(String tabKey) {
        if (tabKey == null) return "minecraft";
        // Checks the reference first, then equals; only one key is kept, so alternating between
        // two tabs lowercases on every call but still gives correct results.
        if (tabKey == lastRawKey || tabKey.equals(lastRawKey)) return lastNormalizedKey;
        // Locale.ROOT keeps lowercasing independent of the default locale, such as Turkish dotted
        // I.
        String n = tabKey.toLowerCase(Locale.ROOT);
        lastRawKey = tabKey;
        lastNormalizedKey = n;
        return n;
    }

    private static int kindOf(String key) {
        if (key == lastKindKey) return lastKind;
        // Order matters: a key matching both the nether and end substrings is kind 0. Husbandry
        // keys fall to 3 here, though chooseVanillaBlock gives them a table of their own.
        int kind = key.contains("nether") || key.contains("ад") || key.contains("незер") ? 0
            : key.contains("end") || key.contains("край") || key.contains("энд") ? 1
            : key.contains("adventure") || key.contains("приключ") ? 2
            : 3;
        lastKindKey = key;
        lastKind = kind;
        return kind;
    }

    private static float stratumFor(String tabKey, float yNorm, int ty) {
        // Row jitter from two sines, at most 0.04 in size, so stratum bands wave from row to row
        // instead of running flat.
        float j = (float) (Math.sin(ty * 0.19) * 0.022 + Math.sin(ty * 0.047 + 1.7) * 0.018);
        // The kind compresses the depth range: yNorm 0.625 becomes 0.5 for kind 0 and about 0.41
        // for kind 1.
        float s = switch (kindOf(tabKey)) {
            case 0 -> yNorm * 0.80f;   // nether
            case 1 -> yNorm * 0.65f;   // end
            case 2 -> yNorm * 0.92f;   // adventure
            default -> yNorm;          // overworld and others
        };
        return class_3532.method_15363(s + j, 0f, 1f);
    }

    private static class_2248 chooseVanillaBlock(String key, int materialScore, float stratum, float macro, float region, float detail, float vein, Random local) {
        // Categories use the same substrings and order as kindOf; some tiers split on a noise
        // field or a coin flip from local.
        if (key.contains("nether") || key.contains("ад") || key.contains("незер")) {
            // The thresholds descend, so the first branch whose bound materialScore meets wins.
            if (materialScore >= 41) return class_2246.field_22109;
            if (materialScore >= 34) return local.nextBoolean() ? class_2246.field_10213 : class_2246.field_23077;
            if (materialScore >= 27) return class_2246.field_23869;
            if (materialScore >= 20) return vein > 0.63f ? class_2246.field_22091 : class_2246.field_10515;
            if (materialScore >= 13) return region > 0.60f ? class_2246.field_10266 : class_2246.field_22090;
            if (materialScore >= 7)  return detail > 0.58f ? class_2246.field_10092 : class_2246.field_10114;
            return class_2246.field_10515;
        }
        if (key.contains("end") || key.contains("край") || key.contains("энд")) {
            if (materialScore >= 38) return class_2246.field_10081;
            if (materialScore >= 30) return detail > 0.58f ? class_2246.field_10021 : class_2246.field_10528;
            if (materialScore >= 21) return region > 0.56f ? class_2246.field_10286 : class_2246.field_10462;
            if (materialScore >= 10) return class_2246.field_10471;
            return class_2246.field_10540;
        }
        if (key.contains("adventure") || key.contains("приключ")) {
            if (materialScore >= 40) return local.nextBoolean() ? class_2246.field_10442 : class_2246.field_10013;
            if (materialScore >= 31) return local.nextBoolean() ? class_2246.field_10212 : class_2246.field_10571;
            if (materialScore >= 22) return local.nextBoolean() ? class_2246.field_27120 : class_2246.field_10418;
            if (materialScore >= 14) return region > 0.58f ? class_2246.field_10115 : class_2246.field_10340;
            if (materialScore >= 7)  return macro > 0.56f ? class_2246.field_28681 : class_2246.field_10566;
            return detail > 0.55f ? class_2246.field_28685 : class_2246.field_10255;
        }
        if (key.contains("husbandry") || key.contains("ферм") || key.contains("сельск") || key.contains("животновод")) {
            if (materialScore >= 39) return class_2246.field_21212;
            if (materialScore >= 30) return local.nextBoolean() ? class_2246.field_10545 : class_2246.field_10261;
            if (materialScore >= 22) return class_2246.field_10359;
            if (materialScore >= 15) return local.nextBoolean() ? class_2246.field_10362 : class_2246.field_10219;
            if (materialScore >= 8)  return local.nextBoolean() ? class_2246.field_28681 : class_2246.field_10566;
            return class_2246.field_10503;
        }
        // Default table for keys that match no category, including the "minecraft" fallback for a
        // null key.
        if (materialScore >= 40) return local.nextBoolean() ? class_2246.field_10442 : class_2246.field_10080;
        if (materialScore >= 33) return local.nextBoolean() ? class_2246.field_10571 : class_2246.field_10212;
        if (materialScore >= 25) return region > 0.62f ? class_2246.field_28888 : class_2246.field_10340;
        if (materialScore >= 17) return local.nextBoolean() ? class_2246.field_10115 : class_2246.field_10474;
        if (materialScore >= 10) return macro > 0.57f ? class_2246.field_10566 : class_2246.field_10219;
        if (materialScore >= 5)  return detail > 0.55f ? class_2246.field_10253 : class_2246.field_10255;
        return class_2246.field_10102;
    }

    private static class_2248 chooseVanillaAccent(String key, Random local, int materialScore, float stratum) {
        if (key.contains("nether") || key.contains("ад") || key.contains("незер")) {
            class_2248[] blocks = {
                class_2246.field_10171,
                class_2246.field_10092,
                class_2246.field_23869,
                class_2246.field_10541
            };
            // A uniform pick; each call uses exactly one draw from local.
            return blocks[local.nextInt(blocks.length)];
        }
        if (key.contains("end") || key.contains("край") || key.contains("энд")) {
            class_2248[] blocks = {
                class_2246.field_10286,
                class_2246.field_10021,
                class_2246.field_10471,
                class_2246.field_10540
            };
            return blocks[local.nextInt(blocks.length)];
        }
        if (key.contains("adventure") || key.contains("приключ")) {
            class_2248[] blocks = {
                class_2246.field_28681,
                class_2246.field_10255,
                class_2246.field_27165,
                class_2246.field_10090
            };
            return blocks[local.nextInt(blocks.length)];
        }
        if (key.contains("husbandry") || key.contains("ферм") || key.contains("сельск") || key.contains("животновод")) {
            class_2248[] blocks = {
                class_2246.field_10359,
                class_2246.field_28681,
                class_2246.field_20422,
                class_2246.field_10545
            };
            return blocks[local.nextInt(blocks.length)];
        }
        class_2248[] blocks = {class_2246.field_27165, class_2246.field_10255, class_2246.field_28681, class_2246.field_28888, class_2246.field_10418};
        return blocks[local.nextInt(blocks.length)];
    }

    /**
     * Each octave doubles the frequency and halves the amplitude, starting at 0.55, and the sum is
     * divided by the total amplitude: 4 octaves weigh 0.55, 0.275, 0.1375 and 0.06875 over
     * 1.03125. Shifting the seed by i × HASH_X keeps octaves apart. octaves must be at least 1, or
     * norm is 0 and the result is NaN.
     */
    private static float fbm(float x, float y, long seed, int octaves) {
        float result = 0f;
        float amp = 0.55f;
        float freq = 1f;
        float norm = 0f;

        for (int i = 0; i < octaves; i++) {
            result += valueNoise(x * freq, y * freq, seed + i * HASH_X) * amp;
            norm += amp;
            amp *= 0.5f;
            freq *= 2f;
        }

        return result / norm;
    }

    /**
     * Hashes the four integer corners around (x, y) and blends them with the smoothed fractions,
     * first along x and then along y.
     */
    private static float valueNoise(float x, float y, long seed) {
        int x0 = fastFloor(x);
        int y0 = fastFloor(y);
        // fx and fy are in [0, 1) because fastFloor rounds toward negative infinity: x = -0.25
        // gives x0 = -1 and fx = 0.75.
        float fx = x - x0;
        float fy = y - y0;
        float sx = smooth(fx);
        float sy = smooth(fy);

        float n00 = hashUnit(x0, y0, seed);
        float n10 = hashUnit(x0 + 1, y0, seed);
        float n01 = hashUnit(x0, y0 + 1, seed);
        float n11 = hashUnit(x0 + 1, y0 + 1, seed);

        float nx0 = class_3532.method_16439(sx, n00, n10);
        float nx1 = class_3532.method_16439(sx, n01, n11);

        return class_3532.method_16439(sy, nx0, nx1);
    }

    /**
     * F2−F1 Worley-style cluster value over cells of 4×4 tiles with hashed
     * point offsets, shifted by 0.35 and clamped to {@code [0, 1]}.
     */
    private static float cellCluster(int x, int y, long seed) {
        // Cells of 4×4 tiles; each of the 3×3 neighbouring cells holds one point jittered within
        // [cx, cx + 1], compared with the tile's position in cell units plus 0.5.
        final int scale = 4;          // cell size in tiles
        int cx0 = Math.floorDiv(x, scale);
        int cy0 = Math.floorDiv(y, scale);

        // Squared distances start at 1, so points that far or farther are ignored; near cell
        // borders d2 is close to d1 and the result drops toward 0.35.
        float d1 = 1f; // nearest point distance
        float d2 = 1f; // second nearest

        for (int oy = -1; oy <= 1; oy++) {
            for (int ox = -1; ox <= 1; ox++) {
                int cx = cx0 + ox;
                int cy = cy0 + oy;

                float jx = cx + hashUnit(cx, cy, seed);
                float jy = cy + hashUnit(cx, cy, seed ^ 0xB5AD4ECEDA1CE2A9L);

                float dx = jx - (x / (float) scale + 0.5f);
                float dy = jy - (y / (float) scale + 0.5f);
                float d  = dx * dx + dy * dy;

                if (d < d1) {
                    d2 = d1;
                    d1 = d;
                } else if (d < d2) {
                    d2 = d;
                }
            }
        }

        float crack = class_3532.method_15363((d2 - d1) * 2.2f, 0f, 1f);
        return class_3532.method_15363(0.35f + crack, 0f, 1f);
    }

    private static float hashUnit(int x, int y, long seed) {
        long z = seed ^ x * HASH_X ^ y * HASH_Y;
        z = mix64(z);
        // Top 24 bits of the mixed value divided by 2^24 - 1, giving [0, 1] inclusive; the same
        // (x, y, seed) always gives the same value.
        return (z >>> 40 & 0xFFFFFFL) / 16_777_215f;
    }

    private static int fastFloor(float value) {
        int i = (int) value;
        // The cast truncates toward zero, so negative values need one less: -1.5 casts to -1 and
        // becomes -2, while -2.0 stays -2.
        return value < i ? i - 1 : i;
    }

    private static float smooth(float t) {
        // Smoothstep 3t² - 2t³ maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends,
        // so the noise has no creases at grid lines.
        return t * t * (3f - 2f * t);
    }

    private static long mix64(long z) {
        // Xor-shift then multiply by an odd constant, twice, then a final xor-shift; every step is
        // invertible, and consecutive seeds come out widely spread.
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;

        return z ^ z >>> 31;
    }
}
