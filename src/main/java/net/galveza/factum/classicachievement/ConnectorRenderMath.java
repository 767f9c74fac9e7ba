/*
 * Converts between tab-local coordinates and whole screen pixels for drawing advancement
 * connectors. Local space maps to screen pixels as (local - transform) / zoom. The helpers floor a
 * point to a pixel and map a pixel back with a small inset. They treat bad zoom values as 1 and
 * clamp results to the int, float or long range instead of letting them wrap.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Screen-space placement helpers for advancement connectors.
 */
@Environment(EnvType.CLIENT)
final class ConnectorRenderMath {

    /**
     * Offset added to a pixel index before it is scaled back into local space.
     */
    private static final double PIXEL_INSET = .0625D;

    /**
     * Margin retained outside the clipped tab viewport.
     */
    static final int VIEWPORT_MARGIN = 26;

    private ConnectorRenderMath() {
    }

    /**
     * Widens the viewport by VIEWPORT_MARGIN on every side, saturating at the long range, before
     * the overlap test.
     */
    static boolean mayAffectViewport(long x1, long y1, long x2, long y2, long left, long top,
                                     long right, long bottom) {
        return PlacementEdgeIndex.boundsOverlap(x1, y1, x2, y2,
            saturatedSubtract(left, VIEWPORT_MARGIN),
            saturatedSubtract(top, VIEWPORT_MARGIN),
            saturatedAdd(right, VIEWPORT_MARGIN),
            saturatedAdd(bottom, VIEWPORT_MARGIN));
    }

    /**
     * Snaps a local coordinate to the screen pixel it falls in and returns that pixel's
     * position, plus a small inset, in local space.
     */
    static float screenAlignedLocal(double localCoordinate, double transform, float zoom) {
        double scale = safeZoom(zoom);
        // Example: local 17, transform 10, zoom 2 gives floor(3.5) = 3, which maps back to (3 +
        // 0.0625) * 2 + 10 = 16.125.
        double screenPixel = Math.floor((localCoordinate - transform) / scale);
        return screenPixelToLocal(saturatedPixel(screenPixel), transform, (float) scale);
    }

    static int floorScreenPixel(double localCoordinate, double transform, float zoom) {
        double pixel = Math.floor((localCoordinate - transform) / safeZoom(zoom));
        if (pixel <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (pixel >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) pixel;
    }

    static float screenPixelToLocal(int pixel, double transform, float zoom) {
        double local = ((double) pixel + PIXEL_INSET) * safeZoom(zoom) + transform;
        // A NaN or infinite result, for example from an infinite transform, becomes 0 instead of
        // propagating.
        if (!Double.isFinite(local)) return 0.0f;
        if (local < -Float.MAX_VALUE) return -Float.MAX_VALUE;
        if (local > Float.MAX_VALUE) return Float.MAX_VALUE;
        return (float) local;
    }

    private static int saturatedPixel(double pixel) {
        if (pixel <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (pixel >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) pixel;
    }

    /**
     * Zoom values below 1 give 1, so the compensation never shrinks an arrow.
     */
    static float arrowScaleCompensation(float zoom) {
        return (float) Math.max(1.0D, safeZoom(zoom));
    }

    /**
     * Zero, negative, NaN or infinite zoom falls back to 1, which keeps the divisions above
     * finite.
     */
    private static double safeZoom(float zoom) {
        return Float.isFinite(zoom) && zoom > 0.0f ? zoom : 1.0D;
    }

    private static long saturatedSubtract(long value, long amount) {
        // The comparison is done first so the subtraction itself cannot wrap. It expects a
        // non-negative amount, as VIEWPORT_MARGIN is.
        if (value < Long.MIN_VALUE + amount) return Long.MIN_VALUE;
        return value - amount;
    }

    private static long saturatedAdd(long value, long amount) {
        if (value > Long.MAX_VALUE - amount) return Long.MAX_VALUE;
        return value + amount;
    }
}
