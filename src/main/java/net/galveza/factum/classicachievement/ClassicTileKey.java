/*
 * Packs two tile coordinates into one long, x in the high 32 bits and y's raw bits in the low 32;
 * the mask keeps a negative y from overwriting x through sign extension.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class ClassicTileKey {
    private ClassicTileKey() {
    }

    static long of(int tileX, int tileY) {
        return ((long) tileX << 32) | (tileY & 0xffffffffL);
    }
}
