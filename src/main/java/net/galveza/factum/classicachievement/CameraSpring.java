/*
 * Moves one value toward a target with a critically damped spring and keeps the velocity between
 * calls, so one instance smooths one quantity across frames. step returns the new position, and
 * reset zeroes the velocity.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class CameraSpring {
    private static final double REST_POSITION_EPS = 0.01;
    private static final double REST_VELOCITY_EPS = 0.05;
    private static final double MIN_SMOOTH_TIME = 1.0E-4;

    private double velocity;

    double velocity() {
        return velocity;
    }

    void reset() {
        velocity = 0.0;
    }

    /**
     * A non-finite position jumps straight to the target, or to 0 if the target is also
     * non-finite. Other non-finite inputs, or dt ≤ 0, leave the position and velocity unchanged.
     */
    double step(double position, double target, double dt, double smoothTime) {
        if (!Double.isFinite(position)) {
            this.velocity = 0.0;
            return Double.isFinite(target) ? target : 0.0;
        }
        if (!Double.isFinite(target) || !Double.isFinite(dt) || !Double.isFinite(smoothTime)) {
            return position;
        }
        if (dt <= 0.0) {
            return position;
        }

        // omega is 2 / smoothTime with smoothTime clamped to at least 1e-4; for example smoothTime
        // 0.5 gives omega 4, and the offset decays by exp(-4·dt) each step.
        double omega = 2.0 / Math.max(MIN_SMOOTH_TIME, smoothTime);
        double offset = position - target;
        double offsetVelocity = this.velocity + omega * offset;
        double decay = Math.exp(-omega * dt);

        double newPosition = target + (offset + offsetVelocity * dt) * decay;
        double newVelocity = (this.velocity - omega * offsetVelocity * dt) * decay;

        // If the update overflows, the spring snaps to the target and stops rather than store a
        // non-finite velocity.
        if (!Double.isFinite(newPosition) || !Double.isFinite(newVelocity)) {
            this.velocity = 0.0;
            return target;
        }

        // Within 0.01 of the target and slower than 0.05, the spring snaps to rest so it does not
        // creep forever.
        if (Math.abs(newPosition - target) < REST_POSITION_EPS && Math.abs(newVelocity) < REST_VELOCITY_EPS) {
            this.velocity = 0.0;
            return target;
        }

        this.velocity = newVelocity;
        return newPosition;
    }
}
