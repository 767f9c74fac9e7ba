package net.galveza.factum.classicachievement;

import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Failure guard for one optional render stage.
 *
 * <p>After {@code failureThreshold} failures in a row the guard opens and the stage
 * is skipped until the cooldown has elapsed. Then the stage may run again: success
 * closes the guard and restores the base cooldown, failure reopens it with a
 * doubled (capped) cooldown.</p>
 *
 * <p>Time is passed in rather than read here.</p>
 */
@Environment(EnvType.CLIENT)
final class RenderGuard {
    /** Only the first few failures are logged in full, so a broken stage cannot flood the log. */
    private static final int MAX_LOGGED_FAILURES = 5;

    private final String name;
    private final int failureThreshold;
    private final long baseCooldownNanos;
    private final long maxCooldownNanos;
    private final BiConsumer<String, Throwable> log;

    private int consecutiveFailures;
    private long totalFailures;
    private boolean open;
    private long trippedAtNanos;
    private long currentCooldownNanos;

    RenderGuard(String name, int failureThreshold, long baseCooldownNanos,
                long maxCooldownNanos, BiConsumer<String, Throwable> log) {
        this.name = name;
        // The threshold is at least 1, the base cooldown at least 1 ns, and the maximum never
        // below the base.
        this.failureThreshold = Math.max(1, failureThreshold);
        this.baseCooldownNanos = Math.max(1L, baseCooldownNanos);
        this.maxCooldownNanos = Math.max(this.baseCooldownNanos, maxCooldownNanos);
        this.currentCooldownNanos = this.baseCooldownNanos;
        // A null log becomes a no-op, so the callers below never need a null check.
        this.log = log != null ? log : (m, t) -> { };
    }

    /** True when the guard is closed or its cooldown has elapsed. */
    boolean allow(long nowNanos) {
        if (!open) {
            return true;
        }
        // While open, the stage may run again once the cooldown since the last trip has elapsed.
        return nowNanos - trippedAtNanos >= currentCooldownNanos;
    }

    void success() {
        consecutiveFailures = 0;
        if (open) {
            open = false;
            currentCooldownNanos = baseCooldownNanos;
            log.accept("Render stage '" + name + "' recovered", null);
        }
    }

    void failure(Throwable cause, long nowNanos) {
        consecutiveFailures++;
        totalFailures++;
        // totalFailures is never reset, not even by reset(), so only the first five failures over
        // the guard's life are logged.
        if (totalFailures <= MAX_LOGGED_FAILURES) {
            log.accept("Render stage '" + name + "' failed (" + consecutiveFailures + " in a row)", cause);
        }
        if (open) {
            // The retry failed: back off harder before trying again.
            currentCooldownNanos = Math.min(maxCooldownNanos, currentCooldownNanos * 2L);
            trippedAtNanos = nowNanos;
        } else if (consecutiveFailures >= failureThreshold) {
            open = true;
            trippedAtNanos = nowNanos;
            // On a fresh trip this is always the base cooldown, because success and reset both
            // restore it whenever the guard closes.
            log.accept("Render stage '" + name + "' disabled for " + (currentCooldownNanos / 1_000_000L)
                    + " ms after " + consecutiveFailures + " consecutive failures", null);
        }
    }

    /**
     * Unlike success, this logs nothing and keeps totalFailures.
     */
    void reset() {
        open = false;
        consecutiveFailures = 0;
        currentCooldownNanos = baseCooldownNanos;
    }

    boolean isOpen() {
        return open;
    }

    long totalFailures() {
        return totalFailures;
    }

    long currentCooldownNanos() {
        return currentCooldownNanos;
    }
}
