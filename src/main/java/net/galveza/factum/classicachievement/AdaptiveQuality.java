package net.galveza.factum.classicachievement;

import java.util.function.BiConsumer;

/**
 * Frame-budget watchdog for an achievement-screen scene: lowers the quality level step by
 * step while the smoothed frame cost stays too high and raises it again once the cost has
 * stayed low long enough.
 *
 * <p>Decision logic, from {@link #recordFrame} for every frame once warm-up is over:
 * <ul>
 * <li>the exponential moving average of the frame cost ({@code ema += a * (work - ema)}) is
 * compared with two thresholds: while it stays above the degrade threshold a degrade hold
 * runs, while it stays below the recover threshold a recover hold runs; a sample in between
 * stops both;</li>
 * <li>a step happens only once its hold has run for its whole duration. The recover hold
 * starts at the base value and doubles whenever a degrade follows a recovery within
 * {@link #FLAP_WINDOW_NANOS}, up to {@link #maxRecoverHoldNanos}; after
 * {@link #STABLE_RESET_NANOS} without steps it returns to the base value;</li>
 * <li>after any step a minimum interval applies before the next one, and the EMA is
 * discarded whenever the level changes.</li>
 * </ul>
 *
 * <p>Input is frame costs in nanoseconds and a timestamp, output is a level.
 */
final class AdaptiveQuality
{
	/** Full quality. */
	static final int FULL = 0;

	static final int NO_ACCENTS = 1;

	static final int COARSE = 2;

	/**
	 * Above MAX_LEVEL, so recordFrame never steps down to it.
	 */
	static final int FLAT = 3;

	/** Highest level this class steps down to. */
	static final int MAX_LEVEL = COARSE;

	/**
	 * Weight of each new sample: with the average at 4 ms, one 20 ms frame lifts it to 4 + 0.15 ×
	 * 16 = 6.4 ms.
	 */
	private static final double EMA_ALPHA = 0.15;

	/** After a recovery, a degrade within this window enlarges the recover hold. */
	private static final long FLAP_WINDOW_NANOS = 5_000_000_000L;

	/** Without steps for this long, the recover hold resets to its base value. */
	private static final long STABLE_RESET_NANOS = 30_000_000_000L;

	private static final int MAX_LOGGED_CHANGES = 12;
	private static final long MS = 1_000_000L;

	private final double degradeAboveNanos;
	private final double recoverBelowNanos;
	private final long degradeHoldNanos;
	private final long baseRecoverHoldNanos;
	private final long maxRecoverHoldNanos;
	private final long minChangeIntervalNanos;
	private final int warmupFrames;
	private final BiConsumer<String, Throwable> log;

	private int level;
	private int warmupLeft;
	private double ema;
	private boolean hasEma;
	private boolean overActive;
	private boolean underActive;
	private long overSince;
	private long underSince;
	private boolean hasChanged;
	private long lastChange;
	private boolean hasRecovered;
	private long lastRecoverAt;
	private long recoverHoldNanos;
	private int loggedChanges;

	/**
	 * Default tuning: degrade above 10 ms, recover below 4 ms, 1.5 s degrade hold, 8 s base
	 * recover hold (at most 120 s), 2 s between steps and 120 warm-up frames.
	 */
	AdaptiveQuality(BiConsumer<String, Throwable> log)
	{
		this(10 * MS, 4 * MS, 1_500 * MS, 8_000 * MS, 120_000 * MS, 2_000 * MS, 120, log);
	}

	/**
	 * @param degradeAboveNanos smoothed frame cost that starts a degrade hold
	 * @param recoverBelowNanos smoothed frame cost that starts a recover hold
	 * @param degradeHoldNanos how long the cost must stay above the degrade threshold
	 * @param recoverHoldNanos base hold before a recovery
	 * @param maxRecoverHoldNanos cap for the adaptive recover hold
	 * @param minChangeIntervalNanos minimum pause between two level changes
	 * @param warmupFrames frames ignored right after init or reset
	 * @param log receives a readable message for the first few level changes; may be
	 *            {@code null}
	 */
	AdaptiveQuality(long degradeAboveNanos, long recoverBelowNanos, long degradeHoldNanos,
			long recoverHoldNanos, long maxRecoverHoldNanos, long minChangeIntervalNanos,
			int warmupFrames, BiConsumer<String, Throwable> log)
	{
		this.degradeAboveNanos = degradeAboveNanos;
		// Keeps the recover threshold at or below the degrade threshold; with strict comparisons a
		// sample is then never both over and under.
		this.recoverBelowNanos = Math.min(recoverBelowNanos, degradeAboveNanos);
		this.degradeHoldNanos = degradeHoldNanos;
		this.baseRecoverHoldNanos = recoverHoldNanos;
		this.recoverHoldNanos = recoverHoldNanos;
		// The cap is never below the base, so doubling can't shrink the hold. With an 8 s base and
		// a 120 s cap it goes 8, 16, 32, 64, then 120 s.
		this.maxRecoverHoldNanos = Math.max(recoverHoldNanos, maxRecoverHoldNanos);
		this.minChangeIntervalNanos = minChangeIntervalNanos;
		this.warmupFrames = Math.max(0, warmupFrames);
		this.warmupLeft = this.warmupFrames;
		// A null log becomes a no-op, so logChange can call it unconditionally.
		this.log = log != null ? log : (m, t) -> {
		};
	}

	int level()
	{
		return level;
	}

	/** Smoothed frame cost of the current level in milliseconds, 0 before the first sample. */
	double smoothedCostMillis()
	{
		return hasEma ? ema / 1_000_000.0 : 0.0;
	}

	/** Current (adaptive) recover hold. */
	long recoverHoldNanos()
	{
		return recoverHoldNanos;
	}

	/** Back to full quality with a fresh warm-up. */
	void reset()
	{
		level = FULL;
		warmupLeft = warmupFrames;
		hasEma = false;
		underActive = false;
		overActive = false;
		hasChanged = false;
		hasRecovered = false;
		// loggedChanges is kept, so the log limit counts changes since construction, not since the
		// last reset.
		recoverHoldNanos = baseRecoverHoldNanos;
	}

	/**
	 * Records one render frame.
	 *
	 * @param workNanos cost of the frame in nanoseconds; negative values are ignored
	 * @param nowNanos monotonic timestamp of the frame in nanoseconds
	 */
	void recordFrame(long workNanos, long nowNanos)
	{
		// Negative costs are ignored; warm-up frames are skipped without being measured.
		if (workNanos < 0)
			return;
		// Warm-up counts frames and ignores timestamps; 120 frames last 2 s at 60 frames per
		// second.
		if (this.warmupLeft > 0)
		{
			this.warmupLeft--;
			return;
		}

		// Seeded with the first sample, then an exponential moving average.
		this.ema = this.hasEma ? this.ema + EMA_ALPHA * (workNanos - this.ema) : workNanos;
		this.hasEma = true;

		// After a long time without steps, the recover hold returns to its base value.
		if (this.hasChanged && nowNanos - this.lastChange > STABLE_RESET_NANOS)
			this.recoverHoldNanos = this.baseRecoverHoldNanos;

		// A cost exactly on a threshold counts as in between.
		boolean over = this.ema > this.degradeAboveNanos;
		boolean under = this.ema < this.recoverBelowNanos;
		// The first step needs no interval; later steps wait minChangeIntervalNanos after the
		// previous one.
		boolean mayChange = !this.hasChanged
				|| nowNanos - this.lastChange >= this.minChangeIntervalNanos;
		if (over)
		{
			this.underActive = false;
			if (!this.overActive)
			{
				this.overActive = true;
				this.overSince = nowNanos;
			}
			if (this.level < MAX_LEVEL && mayChange
					&& nowNanos - this.overSince >= this.degradeHoldNanos)
			{
				this.level++;
				this.lastChange = nowNanos;
				this.hasChanged = true;
				// Restart the degrade hold for the next step.
				this.overSince = nowNanos;
				// Measurements at the old level say nothing about the new one.
				this.hasEma = false;
				// A degrade soon after a recovery doubles the next recover hold.
				if (this.hasRecovered
						&& nowNanos - this.lastRecoverAt < FLAP_WINDOW_NANOS)
					this.recoverHoldNanos = Math.min(this.maxRecoverHoldNanos,
							this.recoverHoldNanos * 2);
				// ema still holds the average that triggered this step, because only hasEma was
				// cleared; the next sample reseeds it.
				logChange("lowered", this.ema);
			}
		}
		else if (under)
		{
			this.overActive = false;
			if (!this.underActive)
			{
				this.underActive = true;
				this.underSince = nowNanos;
			}
			if (this.level > FULL && mayChange
					&& nowNanos - this.underSince >= this.recoverHoldNanos)
			{
				this.level--;
				this.lastChange = nowNanos;
				this.hasChanged = true;
				this.lastRecoverAt = nowNanos;
				this.hasRecovered = true;
				// The next recovery needs a full hold again, timed from this step.
				this.underSince = nowNanos;
				// Measurements at the old level say nothing about the new one.
				this.hasEma = false;
				logChange("restored", this.ema);
			}
		}
		else
		{
			// A sample between the thresholds ends both holds, so each must later run its full
			// duration again.
			this.overActive = false;
			this.underActive = false;
		}
	}

	private void logChange(String what, double emaNanos)
	{
		this.loggedChanges++;
		if (this.loggedChanges <= MAX_LOGGED_CHANGES)
			this.log.accept(String.format(
					"Achievement screen quality %s to level %d (scene cost ~%.1f ms)",
					what, this.level, emaNanos / 1_000_000.0), null);
	}
}
