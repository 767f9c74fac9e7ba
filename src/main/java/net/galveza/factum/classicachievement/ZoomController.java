package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Minecraft-free zoom policy for the advancement screen: absolute zoom
 * requests, wheel steps, eased animation around a screen anchor, and a soft
 * cap derived from a tile budget.
 *
 * <p>Zoom ranges from {@link #MIN_ZOOM} up to {@link #MAX_ZOOM}; on large
 * viewports the effective maximum shrinks so the visible block count stays
 * within {@link #TILE_BUDGET}.
 */
@Environment(EnvType.CLIENT)
final class ZoomController {
    static final float MIN_ZOOM = 0.5F;
    static final float MAX_ZOOM = 2.0F;
    static final float WHEEL_STEP = 0.1F;

    /** Fraction of the remaining distance covered per 60fps frame. */
    private static final double CATCH_UP_PER_60FPS_FRAME = 0.28;
    /** Close enough: snap to the target instead of dragging out the tail. */
    private static final float SNAP_EPSILON = MIN_ZOOM / 250.0F;
    /** Clamp a stalled frame so a hitched window never jumps the whole way. */
    private static final double MAX_DT = 0.1;
    /**
     * Screen pixels per tile at zoom 1.0, used only to count the tiles in the viewport.
     */
    private static final int TILE_SIZE = 16;
    /** Block count the viewport may show before the soft zoom cap kicks in. */
    static final int TILE_BUDGET = 12000;

    private float current = 1.0F;
    private float target = 1.0F;
    /**
     * Stays at MAX_ZOOM until setViewport first runs.
     */
    private float maxAllowed = MAX_ZOOM;
    private boolean animating;

    // Anchor: the world point kept under anchorScreen while the zoom eases.
    private double anchorWorldX;
    private double anchorWorldY;
    private double anchorScreenX;
    private double anchorScreenY;

    /**
     * Written only by advance, so these are meaningful only after it returns true.
     */
    private double outScrollX;
    private double outScrollY;

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Clamps a scroll axis to the band {@code [baseMin, baseMax]}, shifted by
     * {@code viewExtent * (1 - zoom) / 2} for screen-centered zoom. An
     * inverted band collapses to its midpoint; a {@code NaN} value returns
     * the band's center.
     */
    static double clampScroll(double value, double baseMin, double baseMax, double viewExtent, float zoom) {
        // A bad zoom or extent yields zero shift. Example: extent 400 gives shift 100 at zoom 0.5
        // and -200 at zoom 2.
        double z = Float.isFinite(zoom) && zoom > 0.0F ? zoom : 1.0;
        double extent = Double.isFinite(viewExtent) && viewExtent > 0.0 ? viewExtent : 0.0;
        double shift = extent * (1.0 - z) / 2.0;
        double lo = baseMin + shift;
        double hi = baseMax + shift;
        if (lo > hi) {
            double mid = (lo + hi) / 2.0;
            lo = hi = mid;
        }
        // Needed because clamp passes NaN through: every comparison with it is false.
        if (Double.isNaN(value)) {
            return (lo + hi) / 2.0;
        }
        return clamp(value, lo, hi);
    }

    float current() {
        return current;
    }

    float target() {
        return target;
    }

    boolean isAnimating() {
        return animating;
    }

    double scrollX() {
        return outScrollX;
    }

    double scrollY() {
        return outScrollY;
    }

    /**
     * Recomputes the soft cap from the viewport size and eases any zoom that
     * now exceeds it down to the cap, anchored at the viewport center.
     */
    void setViewport(int viewWidth, int viewHeight, double scrollX, double scrollY) {
        float limit = MAX_ZOOM;
        if (viewWidth > 0 && viewHeight > 0) {
            // Visible tiles grow with the square of zoom, so the cap is sqrt(budget / tiles). At
            // 1920x1080, 8100 tiles give a cap of about 1.217. At 800x600 the result is 2.53,
            // capped to 2.0. At 2560x1440 it is 0.913, raised to 1.0, so the budget can be
            // exceeded at zoom 1.0.
            double tilesAtUnitZoom = (viewWidth / (double) TILE_SIZE) * (viewHeight / (double) TILE_SIZE);
            double allowed = Math.sqrt(TILE_BUDGET / tilesAtUnitZoom);
            limit = (float) clamp(allowed, 1.0, MAX_ZOOM);
        }
        maxAllowed = limit;
        // If only current is over the cap, the target is unchanged but the anchor moves to the
        // viewport center.
        if (target > maxAllowed || current > maxAllowed) {
            beginTransition(Math.min(target, maxAllowed), viewWidth / 2.0, viewHeight / 2.0, scrollX, scrollY);
        }
    }

    /**
     * Moves the target by {@link #WHEEL_STEP} per wheel unit, clamped to the
     * soft cap. Returns true when the request started a new transition.
     */
    boolean applyWheel(double wheelDelta, double screenX, double screenY, double scrollX, double scrollY) {
        if (!Double.isFinite(wheelDelta) || wheelDelta == 0.0) {
            return false;
        }
        // A positive delta lowers the value: target 1.0 with delta 1 gives 0.9.
        float next = sanitize(target - (float) wheelDelta * WHEEL_STEP);
        // Equal when clamped at a bound, so a wheel push past the limit does nothing.
        if (next == target) {
            return false;
        }
        beginTransition(next, screenX, screenY, scrollX, scrollY);
        return true;
    }

    /**
     * Eases toward an absolute zoom (rounded to three decimals, clamped to the
     * soft cap), anchored at the given screen point. Returns true when the
     * request started a new transition.
     */
    boolean requestZoom(float zoom, double screenX, double screenY, double scrollX, double scrollY) {
        float next = sanitize(zoom);
        if (next == target) {
            return false;
        }
        beginTransition(next, screenX, screenY, scrollX, scrollY);
        return true;
    }

    /**
     * Advances the exponential catch-up by {@code dt} seconds, settling onto
     * the target within {@link #SNAP_EPSILON}. Returns true while animating.
     */
    boolean advance(double dt) {
        if (!animating) {
            return false;
        }
        if (!Double.isFinite(dt)) {
            dt = 1.0 / 60.0;
        }
        dt = clamp(dt, 0.0, MAX_DT);
        // Frame-rate independent. At dt = 1/60, alpha is 0.28; at 1/30 it is 0.4816. At the 0.1
        // clamp it is about 0.861.
        double alpha = 1.0 - Math.pow(1.0 - CATCH_UP_PER_60FPS_FRAME, dt * 60.0);
        float next = current + (float) ((target - current) * alpha);
        if (!Float.isFinite(next) || Math.abs(target - next) < SNAP_EPSILON) {
            next = target;
            animating = false;
        }
        current = next;
        // Inverts the mapping used in beginTransition, so anchorWorld stays under anchorScreen.
        outScrollX = anchorWorldX - anchorScreenX * current;
        outScrollY = anchorWorldY - anchorScreenY * current;
        if (!Double.isFinite(outScrollX) || !Double.isFinite(outScrollY)) {
            // Non-finite scroll: stop and keep the current zoom.
            animating = false;
            target = current;
            return false;
        }
        return true;
    }

    /**
     * Shifts the anchor's world point during a transition, so panning while
     * the zoom eases carries through.
     */
    void nudgeAnchor(double worldDx, double worldDy) {
        // The anchor is read only while animating, so an idle nudge is dropped.
        if (!animating || !Double.isFinite(worldDx) || !Double.isFinite(worldDy)) {
            return;
        }
        anchorWorldX += worldDx;
        anchorWorldY += worldDy;
    }

    /** Stops any animation in place, keeping the current zoom. */
    void cancel() {
        animating = false;
        target = current;
    }

    /** Jumps both current and target without animating. */
    void snapTo(float zoom) {
        current = target = sanitize(zoom);
        animating = false;
    }

    private void beginTransition(float newTarget, double screenX, double screenY, double scrollX, double scrollY) {
        // Without finite coordinates no anchor can be formed, so the zoom jumps.
        if (!Double.isFinite(screenX) || !Double.isFinite(screenY)
                || !Double.isFinite(scrollX) || !Double.isFinite(scrollY)) {
            snapTo(newTarget);
            return;
        }
        target = newTarget;
        anchorScreenX = screenX;
        anchorScreenY = screenY;
        anchorWorldX = screenX * current + scrollX;
        anchorWorldY = screenY * current + scrollY;
        // The anchor is recorded even when no animation starts.
        animating = target != current;
    }

    private float sanitize(float z) {
        if (!Float.isFinite(z)) {
            // This is returned unclamped; 1.0 is always in range because maxAllowed never falls
            // below 1.0.
            return 1.0F;
        }
        // Rounding lets float steps such as 0.9000001 compare equal to 0.9 in the target checks.
        z = Math.round(z * 1000.0F) / 1000.0F;
        return clamp(z, MIN_ZOOM, maxAllowed);
    }
}
