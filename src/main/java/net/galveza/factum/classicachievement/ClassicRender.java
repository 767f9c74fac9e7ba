/*
 * Sprite drawing helpers for the background. A colour tint is unpacked from an ARGB int. The
 * pixel-aligned variant moves the sprite's edges through ConnectorRenderMath before drawing under
 * a temporary translate and zoom on the matrix stack.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class ClassicRender {
    private ClassicRender() {
    }

    /**
     * Splits ARGB into floats from 0 to 1; for example 0xFF808080 gives about 0.502 for each
     * colour and 1.0 for alpha.
     */
    static void blitTintedSprite(class_332 graphics, class_1058 sprite, int x, int y, int width, int height, int color) {
        float red = ((color >>> 16) & 0xff) / 255.0f;
        float green = ((color >>> 8) & 0xff) / 255.0f;
        float blue = (color & 0xff) / 255.0f;
        float alpha = ((color >>> 24) & 0xff) / 255.0f;
        graphics.method_48465(x, y, 0, width, height, sprite, red, green, blue, alpha);
    }

    /**
     * Width and height come from the difference of the converted edges, not from converting the
     * size, so tiles that share an edge coordinate share the converted edge.
     */
    static void blitTintedSpritePixelAligned(class_332 graphics, class_1058 sprite, int x, int y, int width, int height,
                                             int color, float zoom, double subPixelX, double subPixelY) {
        if (width <= 0 || height <= 0) {
            return;
        }

        int left = ConnectorRenderMath.floorScreenPixel(x, subPixelX, zoom);
        int top = ConnectorRenderMath.floorScreenPixel(y, subPixelY, zoom);
        int right = ConnectorRenderMath.floorScreenPixel(x + (double) width, subPixelX, zoom);
        int bottom = ConnectorRenderMath.floorScreenPixel(y + (double) height, subPixelY, zoom);
        int pixelWidth = right - left;
        int pixelHeight = bottom - top;
        if (pixelWidth <= 0 || pixelHeight <= 0) {
            return;
        }

        // The pop runs in finally so the matrix stack stays balanced even if the blit throws.
        graphics.method_51448().method_22903();
        try {
            graphics.method_51448().method_46416(
                    ConnectorRenderMath.screenPixelToLocal(left, subPixelX, zoom),
                    ConnectorRenderMath.screenPixelToLocal(top, subPixelY, zoom),
                    0f
            );
            // After scaling by zoom, the sprite is drawn at the origin with the converted pixel
            // size.
            graphics.method_51448().method_22905(zoom, zoom, 1f);
            blitTintedSprite(graphics, sprite, 0, 0, pixelWidth, pixelHeight, color);
        } finally {
            graphics.method_51448().method_22909();
        }
    }
}
