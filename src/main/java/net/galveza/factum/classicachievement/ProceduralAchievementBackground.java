/*
 * Paints the scrolling backdrop of an achievement tab on the client as a grid of 16-pixel tiles.
 * Vanilla tabs repeat one background texture across the visible grid. Other tabs get a block for
 * each tile, chosen from layered value noise and a per-tile Random, and a gray tint for each row.
 * Both come from one 64-bit seed built from the tab key, an optional tab definition and a value
 * read from the client object. drawField and drawTiledTexture compute the same tile range from
 * scroll, zoom and view size, then hand each tile to the pickers, so a tile looks the same every
 * frame while the seed inputs stay unchanged.
 */
package net.galveza.factum.classicachievement;

import java.util.Locale;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class ProceduralAchievementBackground {
    /**
     * Tile edge in screen pixels. Grid positions, texture regions and sprite sizes all use it, so
     * changing it rescales the whole grid.
     */
    private static final int TILE = 16;
    /**
     * Extra tiles drawn past each side of the computed range as a margin around the view.
     */
    private static final int BORDER = 2;

    /**
     * Fixed 64-bit salts XORed into the seed so each noise layer reads its own stream. S1 and S2
     * also scale tile coordinates in hashUnit and tileRandom.
     */
    private static final long S1 = 0x9e3779b97f4a7c15L;
    private static final long S2 = 0xc2b2ae3d27d4eb4fL;
    private static final long S3 = 0x165667b19e3779f9L;
    private static final long S4 = 0xd6e8feb86659fd93L;
    private static final long S5 = 0xa24baed4963ee407L;
    private static final long S6 = 0xdb4f0b9175ae2165L;

    private ProceduralAchievementBackground() {
    }

    /**
     * Background textures chosen by substring match on the lower-cased tab key in
     * vanillaBackgroundTexture.
     */
    private static final class_2960 BG_STORY = new class_2960("minecraft", "textures/gui/advancements/backgrounds/story.png");
    private static final class_2960 BG_NETHER = new class_2960("minecraft", "textures/gui/advancements/backgrounds/nether.png");
    private static final class_2960 BG_END = new class_2960("minecraft", "textures/gui/advancements/backgrounds/end.png");
    private static final class_2960 BG_ADVENTURE = new class_2960("minecraft", "textures/gui/advancements/backgrounds/adventure.png");
    private static final class_2960 BG_HUSBANDRY = new class_2960("minecraft", "textures/gui/advancements/backgrounds/husbandry.png");

    public static void render(class_332 g, class_310 mc, String tabKey,
                              ModAchievementTabDefinition definition,
                              double xScroll, double yScroll, float zoom, int viewWidth, int viewHeight) {
        // Locale.ROOT keeps the lower-case substring tests independent of the default locale. A
        // null key becomes "minecraft", which matches none of the special substrings, so
        // chooseVanillaTab falls through to chooseMinecraft.
        String key = tabKey == null ? "minecraft" : tabKey.toLowerCase(Locale.ROOT);
        long seed = seed(mc, key, definition);
        // With a definition, the block comes from genericScore (4..32 for noise in 0..1), the row
        // and the tile's Random. Without one, the key selects a vanilla-style picker. The shade
        // always depends only on the row and the seed.
        drawField(g, mc, xScroll, yScroll, zoom, viewWidth, viewHeight, seed,
                (tx, ty, random) -> definition != null
                        ? definition.chooseBackgroundBlock(genericScore(tx, ty, seed), ty, random)
                        : chooseGenericVanilla(key, tx, ty, seed, random),
                (tx, ty, seedValue) -> genericShade(ty, seedValue));
    }

    // Ванильные вкладки рисуются плиткой из подходящей ванильной текстуры фона.
    public static void renderVanilla(class_332 g, class_310 mc, String tabKey, double xScroll, double yScroll,
                                     float zoom, int viewWidth, int viewHeight) {
        // A null key becomes the story root key, which vanillaBackgroundTexture maps to the story
        // texture.
        String key = tabKey == null ? "minecraft:story/root" : tabKey.toLowerCase(Locale.ROOT);
        drawTiledTexture(g, vanillaBackgroundTexture(key), xScroll, yScroll, zoom, viewWidth, viewHeight);
    }

    /**
     * Tests run in order and the first match wins, so a key containing both "nether" and "end"
     * gets the nether texture.
     */
    private static class_2960 vanillaBackgroundTexture(String key) {
        if (key.contains(":nether/") || key.contains("nether")) return BG_NETHER;
        if (key.contains(":end/") || key.contains("end") || key.contains("край") || key.contains("энд")) return BG_END;
        if (key.contains(":adventure/") || key.contains("adventure") || key.contains("приключ")) return BG_ADVENTURE;
        if (key.contains(":husbandry/") || key.contains("husbandry") || key.contains("живот")) return BG_HUSBANDRY;
        return BG_STORY;
    }

    private static void drawTiledTexture(class_332 g, class_2960 texture, double xScroll, double yScroll, float zoom,
                                         int viewWidth, int viewHeight) {
        // floorDiv rounds toward negative infinity, so negative scroll still includes the partly
        // visible tile. Example: xScroll -20, viewWidth 100, zoom 1 gives minX floorDiv(-20,16)-2
        // = -4 and maxX floorDiv(80,16)+2 = 7, which is 12 columns.
        int minX = Math.floorDiv((int) Math.floor(xScroll), TILE) - BORDER;
        int minY = Math.floorDiv((int) Math.floor(yScroll), TILE) - BORDER;
        int maxX = Math.floorDiv((int) Math.ceil(xScroll + viewWidth * zoom), TILE) + BORDER;
        int maxY = Math.floorDiv((int) Math.ceil(yScroll + viewHeight * zoom), TILE) + BORDER;
        for (int ty = minY; ty <= maxY; ty++) {
            for (int tx = minX; tx <= maxX; tx++) {
                // Tile tx=-4 with xScroll -20 lands at -64+20 = -44. Because tx*16 is whole,
                // neighbouring tiles are always exactly 16 pixels apart.
                int px = (int) Math.floor(tx * (double) TILE - xScroll);
                int py = (int) Math.floor(ty * (double) TILE - yScroll);
                g.method_25290(texture, px, py, 0f, 0f, TILE, TILE, TILE, TILE);
            }
        }
    }

    public static void renderMinecraft(class_332 g, class_310 mc, double xScroll, double yScroll, float zoom,
                                       int viewWidth, int viewHeight) {
        // Delegates with the story root key, so this always tiles the story texture. mc only
        // passes through.
        renderVanilla(g, mc, "minecraft:story/root", xScroll, yScroll, zoom, viewWidth, viewHeight);
    }

    public static void renderCroptopia(class_332 g, class_310 mc, double xScroll, double yScroll, float zoom,
                                       int viewWidth, int viewHeight) {
        // The key is fixed and there is no definition, so this seed changes only with the value
        // read from the client object.
        long seed = seed(mc, "croptopia-classic", null);
        drawField(g, mc, xScroll, yScroll, zoom, viewWidth, viewHeight, seed,
                (tx, ty, random) -> chooseCroptopia(tx, ty, seed, random),
                (tx, ty, seedValue) -> croptopiaShade(ty));
    }

    private static void drawField(class_332 g, class_310 mc, double xScroll, double yScroll, float zoom,
                                  int viewWidth, int viewHeight, long seed, BlockPicker picker, ShadePicker shadePicker) {
        int minX = Math.floorDiv((int) Math.floor(xScroll), TILE) - BORDER;
        int minY = Math.floorDiv((int) Math.floor(yScroll), TILE) - BORDER;
        int maxX = Math.floorDiv((int) Math.ceil(xScroll + viewWidth * zoom), TILE) + BORDER;
        int maxY = Math.floorDiv((int) Math.ceil(yScroll + viewHeight * zoom), TILE) + BORDER;
        for (int ty = minY; ty <= maxY; ty++) {
            for (int tx = minX; tx <= maxX; tx++) {
                // A fresh Random is seeded from the tile coordinates and the seed. Picker calls
                // such as nextBoolean therefore repeat the same result for the same tile on every
                // frame.
                Random random = tileRandom(tx, ty, seed);
                class_2248 block = picker.pick(tx, ty, random);
                int px = (int) Math.floor(tx * (double) TILE - xScroll);
                int py = (int) Math.floor(ty * (double) TILE - yScroll);
                drawBlock(g, mc, block, px, py, shadePicker.shade(tx, ty, seed));
            }
        }
    }

    private static class_2248 chooseMinecraft(int x, int y, long seed, Random r) {
        // depth01(y,-4,34) maps row -4 to 0 and row 34 to 1. For example, row 15 gives 19/38 =
        // 0.5.
        float depth = depth01(y, -4, 34);
        float boundary = warped01(x, y, seed, 0.075f, S1, 2.6f);
        float medium = fbm(x * 0.17f, y * 0.17f, seed ^ S2, 4);
        float fine = fbm(x * 0.43f + 11f, y * 0.43f - 7f, seed ^ S3, 3);
        float ridge = ridgeNoise(x * 0.26f - 4f, y * 0.26f + 9f, seed ^ S4);
        float cluster = compactCluster(x, y, seed ^ S5);
        float vein = veinField(x, y, seed ^ S6);

        // boundary in 0..1 moves the surface line between depth 0.05 and 0.13. At 0.09 that is
        // depth*38 < 3.42, so rows up to -1 form the surface band. Rows above -4 clamp to depth 0
        // and always fall inside it.
        float topBoundary = 0.09f + (boundary - 0.5f) * 0.08f;
        if (depth < topBoundary) {
            if (fine > 0.82f) return class_2246.field_10253;
            if (medium > 0.68f && fine > 0.48f) return class_2246.field_10219;
            return class_2246.field_10566;
        }
        // The deep band starts where depth > 0.68, that is y+4 > 25.84, so from row 22 downward.
        if (depth > 0.68f) {
            if (cluster > 0.87f && vein > 0.55f) return fine > 0.55f ? class_2246.field_10442 : class_2246.field_10080;
            if (cluster > 0.74f && ridge > 0.60f) return r.nextBoolean() ? class_2246.field_10571 : class_2246.field_10212;
            if (vein > 0.76f && fine > 0.44f) return class_2246.field_27120;
            if (medium > 0.68f && ridge > 0.60f) return class_2246.field_27165;
            if (fine > 0.85f) return class_2246.field_10255;
            return class_2246.field_28888;
        }
        // Middle rows test the rarest combinations first. Rare results need several high fields at
        // once, so broad fallbacks come last.
        if (cluster > 0.86f && vein > 0.54f) {
            if (fine > 0.66f) return class_2246.field_10571;
            if (fine > 0.46f) return class_2246.field_10212;
            return class_2246.field_10418;
        }
        if (cluster > 0.73f && ridge > 0.63f) return vein > 0.53f ? class_2246.field_27120 : class_2246.field_10418;
        if (vein > 0.79f && fine > 0.62f) return class_2246.field_10212;
        if (medium > 0.70f && boundary > 0.62f && ridge > 0.55f) return class_2246.field_10115;
        if (medium < 0.28f && ridge > 0.64f) return class_2246.field_10474;
        if (fine > 0.88f && medium > 0.42f) return class_2246.field_10508;
        if (boundary > 0.85f && ridge < 0.28f) return class_2246.field_10445;
        if (fine < 0.08f && ridge < 0.30f) return class_2246.field_10255;
        // Inside the middle band this holds only where depth is above 0.60 but at most 0.68, which
        // is rows 19 to 21.
        if (depth > 0.60f && cluster < 0.04f && fine < 0.03f) return class_2246.field_9987;
        return class_2246.field_10340;
    }

    private static class_2248 chooseCroptopia(int x, int y, long seed, Random r) {
        // Each lookup falls back to a vanilla block: wood falls back to class_2246.field_10161 and
        // the others fall back to wood. If the croptopia namespace is not registered, the whole
        // field is that one block.
        class_2248 wood = croptopia("cinnamon_wood", class_2246.field_10161);
        class_2248 log = croptopia("cinnamon_log", wood);
        class_2248 stripped = croptopia("stripped_cinnamon_wood", wood);
        class_2248 salt = croptopia("salt_ore", wood);
        float depth = depth01(y, -5, 34);
        float macro = warped01(x, y, seed, 0.07f, S2, 2.4f);
        float medium = fbm(x * 0.16f + 13f, y * 0.16f - 8f, seed ^ S3, 4);
        float fine = fbm(x * 0.39f - 7f, y * 0.39f + 19f, seed ^ S4, 3);
        float cluster = compactCluster(x, y, seed ^ S5);
        float vein = veinField(x, y, seed ^ S6);

        // depth01(y,-5,34) < 0.16 means y+5 < 6.24, so rows up to 1 form the top band.
        if (depth < 0.16f) return macro > 0.64f && fine > 0.63f ? log : wood;
        if (depth > 0.74f) {
            if (cluster > 0.84f && vein > 0.58f) return salt;
            if (fine > 0.86f) return stripped;
            return wood;
        }
        if (cluster > 0.83f && vein > 0.54f) return salt;
        if (medium > 0.73f && macro > 0.60f) return log;
        // nextFloat is drawn only when fine < 0.13, because && short-circuits.
        if (fine < 0.13f && r.nextFloat() < 0.55f) return stripped;
        return wood;
    }

    /**
     * Same first-match order as vanillaBackgroundTexture. Keys matching nothing get the
     * chooseMinecraft layering.
     */
    private static class_2248 chooseVanillaTab(String key, int x, int y, long seed, Random r) {
        if (key.contains(":nether/") || key.contains("nether")) return chooseNether(x, y, seed, r);
        if (key.contains(":end/") || key.contains("end") || key.contains("край") || key.contains("энд")) return chooseEnd(x, y, seed, r);
        if (key.contains(":adventure/") || key.contains("adventure") || key.contains("приключ")) return chooseAdventure(x, y, seed, r);
        if (key.contains(":husbandry/") || key.contains("husbandry") || key.contains("ферм") || key.contains("сельск")) return chooseHusbandry(x, y, seed, r);
        return chooseMinecraft(x, y, seed, r);
    }

    private static class_2248 chooseNether(int x, int y, long seed, Random r) {
        // depth < 0.16 here means y+3 < 6.08, so rows up to 3.
        float depth = depth01(y, -3, 35);
        float macro = warped01(x, y, seed, 0.075f, S1, 2.8f);
        float medium = fbm(x * 0.18f, y * 0.18f, seed ^ S2, 4);
        float fine = fbm(x * 0.44f + 5f, y * 0.44f - 9f, seed ^ S3, 3);
        float ridge = ridgeNoise(x * 0.25f, y * 0.25f, seed ^ S4);
        float cluster = compactCluster(x, y, seed ^ S5);
        float vein = veinField(x, y, seed ^ S6);
        if (depth < 0.16f) return medium > 0.70f ? class_2246.field_10515 : class_2246.field_10266;
        if (cluster > 0.88f && vein > 0.64f) return fine > 0.57f ? class_2246.field_10213 : class_2246.field_23077;
        if (cluster > 0.79f && ridge > 0.64f) return medium > 0.58f ? class_2246.field_23869 : class_2246.field_22091;
        if (vein > 0.80f && fine > 0.63f) return class_2246.field_10092;
        if (macro > 0.73f && medium > 0.62f) return class_2246.field_22090;
        if (fine > 0.88f) return class_2246.field_10266;
        return class_2246.field_10515;
    }

    /**
     * Cluster and depth tests come first. The top rows up to 2 (depth < 0.16) only decide the
     * final fallback.
     */
    private static class_2248 chooseEnd(int x, int y, long seed, Random r) {
        float depth = depth01(y, -4, 34);
        float macro = warped01(x, y, seed, 0.072f, S2, 2.6f);
        float medium = fbm(x * 0.16f, y * 0.16f, seed ^ S3, 4);
        float fine = fbm(x * 0.42f + 3f, y * 0.42f - 11f, seed ^ S4, 3);
        float ridge = ridgeNoise(x * 0.24f, y * 0.24f, seed ^ S5);
        float cluster = compactCluster(x, y, seed ^ S6);
        if (cluster > 0.90f && fine > 0.70f) return class_2246.field_10505;
        if (cluster > 0.82f && ridge > 0.64f) return medium > 0.55f ? class_2246.field_10286 : class_2246.field_10462;
        if (depth > 0.74f && fine > 0.80f) return class_2246.field_10540;
        if (medium > 0.74f && macro > 0.60f) return class_2246.field_10021;
        if (fine > 0.89f && macro > 0.45f) return class_2246.field_10528;
        return depth < 0.16f ? class_2246.field_10462 : class_2246.field_10471;
    }

    private static class_2248 chooseAdventure(int x, int y, long seed, Random r) {
        float depth = depth01(y, -5, 34);
        float macro = warped01(x, y, seed, 0.078f, S3, 2.4f);
        float medium = fbm(x * 0.17f, y * 0.17f, seed ^ S4, 4);
        float fine = fbm(x * 0.45f, y * 0.45f, seed ^ S5, 3);
        float ridge = ridgeNoise(x * 0.27f, y * 0.27f, seed ^ S6);
        float cluster = compactCluster(x, y, seed ^ S1);
        float vein = veinField(x, y, seed ^ S2);
        // Ore-like checks come before the surface test, so clusters can also show in the top rows
        // up to 2.
        if (cluster > 0.89f && vein > 0.68f) return fine > 0.58f ? class_2246.field_10013 : class_2246.field_10090;
        if (cluster > 0.80f && ridge > 0.61f) return r.nextBoolean() ? class_2246.field_10212 : class_2246.field_10571;
        if (vein > 0.78f && fine > 0.62f) return class_2246.field_27120;
        if (depth < 0.18f) {
            if (fine > 0.80f) return class_2246.field_28681;
            return macro > 0.50f ? class_2246.field_10219 : class_2246.field_10566;
        }
        if (medium > 0.70f && ridge > 0.58f) return class_2246.field_10115;
        if (medium < 0.30f && fine > 0.62f) return class_2246.field_10474;
        if (fine > 0.88f) return class_2246.field_10508;
        if (ridge < 0.22f && fine < 0.14f) return class_2246.field_10445;
        if (fine < 0.08f) return class_2246.field_10255;
        return class_2246.field_10340;
    }

    private static class_2248 chooseHusbandry(int x, int y, long seed, Random r) {
        float depth = depth01(y, -5, 34);
        float macro = warped01(x, y, seed, 0.070f, S4, 2.7f);
        float medium = fbm(x * 0.16f, y * 0.16f, seed ^ S5, 4);
        float fine = fbm(x * 0.41f + 7f, y * 0.41f - 4f, seed ^ S6, 3);
        float cluster = compactCluster(x, y, seed ^ S1);
        float ridge = ridgeNoise(x * 0.22f, y * 0.22f, seed ^ S2);
        // Cluster picks come before the depth test. The surface band is depth < 0.22, which is y+5
        // < 8.58, so rows up to 3.
        if (cluster > 0.87f && fine > 0.68f) return r.nextBoolean() ? class_2246.field_10359 : class_2246.field_10261;
        if (cluster > 0.79f && ridge > 0.60f) return r.nextBoolean() ? class_2246.field_10362 : class_2246.field_17563;
        if (depth < 0.22f) return macro > 0.55f ? class_2246.field_10219 : class_2246.field_10566;
        if (medium > 0.72f && fine > 0.54f) return class_2246.field_28681;
        if (fine > 0.86f) return class_2246.field_10503;
        if (fine < 0.10f) return class_2246.field_16328;
        if (ridge > 0.66f && medium < 0.30f) return class_2246.field_10545;
        return class_2246.field_10219;
    }

    private static int vanillaTabShade(String key, int y, long seed) {
        float d = depth01(y, -5, 36);
        float wobble = fbm(y * 0.09f, 3f, seed ^ S4, 2);
        float base = 176f - d * 68f + (wobble - 0.5f) * 7f;
        if (key.contains(":nether/")) base += 2f;
        if (key.contains(":end/")) base -= 4f;
        return class_3532.method_15340(Math.round(base), 92, 182);
    }

    private static class_2248 chooseGenericVanilla(String key, int x, int y, long seed, Random r) {
        return chooseVanillaTab(key, x, y, seed, r);
    }

    /**
     * For n in 0..1 the score runs from 4 to 32; n = 0.5 gives 4+14 = 18. The 0..40 bounds never
     * cut it.
     */
    private static int genericScore(int x, int y, long seed) {
        float n = fbm(x * 0.15f, y * 0.15f, seed ^ S5, 3);
        return class_3532.method_15340(4 + Math.round(n * 28f), 0, 40);
    }

    private static int genericShade(int y, long seed) {
        // Row 19 gives d = 23/46 = 0.5 and shade 168-32 = 136. The full range is 104..168, inside
        // the 84..172 bounds.
        float d = depth01(y, -4, 42);
        return class_3532.method_15340(Math.round(168f - d * 64f), 84, 172);
    }

    private static int minecraftShade(int y) {
        float d = depth01(y, -5, 38);
        int brightness = Math.round(178f - d * 74f);
        return class_3532.method_15340(brightness, 86, 178);
    }

    private static int croptopiaShade(int y) {
        float d = depth01(y, -5, 38);
        // d in 0..1 gives 108..174.
        return class_3532.method_15340(Math.round(174f - d * 66f), 88, 174);
    }

    private static void drawBlock(class_332 g, class_310 mc, class_2248 block, int x, int y, int shade) {
        // A null block, or a sprite lookup that returns null, leaves that tile unpainted.
        if (block == null) return;
        class_1058 icon = mc.method_1541().method_3349(block.method_9564()).method_4711();
        if (icon == null) return;
        int s = class_3532.method_15340(shade, 60, 255);
        // The shade is held to 60..255 and copied into red, green and blue with full alpha. For
        // example, 128 gives 0xff808080, a gray tint.
        int color = 0xff000000 | (s << 16) | (s << 8) | s;
        ClassicRender.blitTintedSprite(g, icon, x, y, TILE, TILE, color);
    }

    private static class_2248 croptopia(String path, class_2248 fallback) {
        class_2960 id = new class_2960("croptopia", path);
        class_2248 b = class_7923.field_41175.method_10223(id);
        // A null result or class_2246.field_10124 from the registry lookup counts as missing and
        // returns the fallback.
        return b == null || b == class_2246.field_10124 ? fallback : b;
    }

    private static long seed(class_310 mc, String key, ModAchievementTabDefinition definition) {
        // The value read from the client contributes 0 when mc.method_1548() is null. The key hash
        // is scaled by S1 before mixing.
        long user = mc.method_1548() == null ? 0L : mc.method_1548().method_1676().hashCode();
        long result = mix64(user ^ (key.hashCode() * S1));
        if (definition != null) {
            // A definition mixes in its mod id and root id, so two tabs with the same key but
            // different definitions get different fields.
            result ^= mix64(definition.modId().hashCode() * S2 ^ definition.rootId().hashCode());
        }
        return mix64(result);
    }

    private static float depth01(int y, int top, int bottom) {
        // Linear position of y between top and bottom, bounded to 0..1. Rows above top read 0 and
        // rows below bottom read 1.
        return class_3532.method_15363((float) (y - top) / (bottom - top), 0f, 1f);
    }

    private static float warped01(int x, int y, long seed, float frequency, long salt, float strength) {
        float wx = x + (fbm(x * frequency * 0.42f, y * frequency * 0.42f, seed ^ salt, 3) - 0.5f) * strength;
        // Two low-frequency fbm samples shift the coordinates by up to ±strength/2 tiles, for
        // example ±1.3 for 2.6, before the final sample. Precedence makes this seed ^ (salt*3), a
        // different stream from the first sample.
        float wy = y + (fbm(x * frequency * 0.39f + 17f, y * frequency * 0.39f - 11f, seed ^ salt * 3L, 3) - 0.5f) * strength;
        return fbm(wx * frequency, wy * frequency, seed ^ salt * 5L, 4);
    }

    private static float compactCluster(int x, int y, long seed) {
        float large = fbm(x * 0.105f, y * 0.105f, seed, 4);
        float local = fbm(x * 0.25f + 4f, y * 0.25f - 8f, seed ^ S2, 3);
        float patch = smoothstep(0.67f, 0.90f, large);
        // When large is at most 0.67 the patch is 0 and the result stays at or below 0.28. A
        // cluster threshold of 0.73 therefore needs patch > 0.45/0.72 ≈ 0.625.
        return class_3532.method_15363(patch * 0.72f + local * 0.28f, 0f, 1f);
    }

    private static float veinField(int x, int y, long seed) {
        // The broad and thin ridge layers are weighted 0.55 and 0.45, giving thin lines inside
        // wider bands.
        float broad = ridgeNoise(x * 0.11f + 9f, y * 0.11f - 4f, seed);
        float thin = ridgeNoise(x * 0.31f - 12f, y * 0.31f + 7f, seed ^ S3);
        return class_3532.method_15363(broad * 0.55f + thin * 0.45f, 0f, 1f);
    }

    private static float ridgeNoise(float x, float y, long seed) {
        float n = fbm(x, y, seed, 4);
        // Peaks at 1 where fbm crosses 0.5 and falls to 0 at its extremes. For example, n = 0.25
        // gives 0.5.
        return 1f - Math.abs(n * 2f - 1f);
    }

    private static float fbm(float x, float y, long seed, int octaves) {
        float value = 0f;
        float amp = 0.56f;
        float freq = 1f;
        float norm = 0f;
        for (int i = 0; i < octaves; i++) {
            // Each octave adds i*S1 to the seed so its lattice differs, doubles the frequency and
            // scales the amplitude by 0.52.
            value += valueNoise(x * freq, y * freq, seed + i * S1) * amp;
            norm += amp;
            amp *= 0.52f;
            freq *= 2f;
        }
        // Dividing by the sum of amplitudes keeps the result in valueNoise's 0..1 range. For three
        // octaves that sum is 0.56+0.2912+0.151424 = 1.002624.
        return value / norm;
    }

    private static float valueNoise(float x, float y, long seed) {
        int x0 = fastFloor(x);
        int y0 = fastFloor(y);
        float tx = smooth5(x - x0);
        float ty = smooth5(y - y0);
        float a = hashUnit(x0, y0, seed);
        float b = hashUnit(x0 + 1, y0, seed);
        float c = hashUnit(x0, y0 + 1, seed);
        float d = hashUnit(x0 + 1, y0 + 1, seed);
        // Bilinear blend of the four lattice-corner hashes with quintic weights. The result never
        // leaves the range of those corners.
        return class_3532.method_16439(ty, class_3532.method_16439(tx, a, b), class_3532.method_16439(tx, c, d));
    }

    private static Random tileRandom(int x, int y, long seed) {
        // Uses the same coordinate mix as hashUnit, so a tile's Random seed comes from the same
        // mixed bits as its hash.
        return new Random(mix64(seed ^ (x * S1) ^ (y * S2)));
    }

    private static float hashUnit(int x, int y, long seed) {
        long z = mix64(seed ^ (x * S1) ^ (y * S2));
        // The top 24 bits divided by 2^24-1 give a value from 0 to 1 inclusive. Float holds every
        // 24-bit integer exactly.
        return (float) ((z >>> 40) & 0xFFFFFFL) / 16777215f;
    }

    /**
     * Alternating xor-shifts and odd multiplications spread every input bit across the whole word,
     * so nearby coordinates give unrelated outputs.
     */
    private static long mix64(long z) {
        z ^= z >>> 30;
        z *= 0xbf58476d1ce4e5b9L;
        z ^= z >>> 27;
        z *= 0x94d049bb133111ebL;
        z ^= z >>> 31;
        return z;
    }

    private static float smoothstep(float a, float b, float x) {
        // t is bounded to 0..1 before the cubic. For a=0.67, b=0.90 and x=0.785, t = 0.5 and the
        // result is 0.5.
        float t = class_3532.method_15363((x - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static float smooth5(float t) {
        // 6t^5-15t^4+10t^3 has zero slope at both ends, which hides lattice seams. t = 0.5 gives
        // 0.5.
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    private static int fastFloor(float v) {
        // The cast truncates toward zero, so negative fractions step down one: -1.3 gives -2,
        // while -2.0 stays -2.
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /**
     * Chooses the block for tile (x, y) from that tile's own Random.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BlockPicker {
        class_2248 pick(int x, int y, Random random);
    }

    /**
     * Returns the gray level for tile (x, y). The seed is passed so pickers can vary it.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface ShadePicker {
        int shade(int x, int y, long seed);
    }
}
