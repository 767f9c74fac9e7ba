/*
 * Indexes line segments, each tagged with an owner, so callers can count or detect the segments
 * whose bounding boxes meet a margin-widened query box and that pass a caller predicate. add files
 * a segment under every 256-unit cell its bounding box touches, or in the overflow list when that
 * would be more than 128 cells. scanNear tests the overflow list and then the query's cells, and
 * it scans every segment instead when the query covers too many cells or its cell count wraps.
 * Each bucketed query writes a stamp into every segment it visits, so queries on one index must
 * not interleave. clear resets all of this state.
 */
package net.galveza.factum.classicachievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Uniform spatial grid over line segments.
 *
 * <p>Segments are bucketed into coarse cells so a lookup only tests the segments
 * near the queried box. Segments that would occupy too many cells are kept in an
 * overflow list and range-tested on every query.</p>
 */
@Environment(EnvType.CLIENT)
final class PlacementEdgeIndex<N> {
    /**
     * Cell edge in coordinate units. A segment from x 0 to x 1000 covers cells 0 to 3.
     */
    private static final int CELL_SIZE = 256;
    /**
     * A segment from (0,0) to (3000,3000) spans 12 by 12 = 144 cells, which is over this limit, so
     * it goes to overflow rather than into 144 buckets.
     */
    private static final int MAX_CELLS_PER_EDGE = 128;
    /** Queries spanning more cells than this scan all segments instead of probing buckets. */
    private static final long MAX_CELLS_PER_QUERY = 4096;

    @Environment(EnvType.CLIENT)
    static final class Segment<N> {
        final N owner;
        final int x1;
        final int y1;
        final int x2;
        final int y2;
        /**
         * Number of the last bucketed query that visited this segment. It starts at 0, a number
         * nextStamp never returns, so a new segment is never mistaken for one already visited.
         */
        private int stamp;

        private Segment(N owner, int x1, int y1, int x2, int y2) {
            this.owner = owner;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }

    private final List<Segment<N>> all = new ArrayList<>();
    /**
     * Segments too large for buckets. Every bucketed query tests them.
     */
    private final List<Segment<N>> overflow = new ArrayList<>();
    /**
     * Keyed by cellKey. A bucket exists only once a segment lands in it.
     */
    private final Map<Long, List<Segment<N>>> cells = new HashMap<>();
    private int queryStamp;

    void clear() {
        all.clear();
        overflow.clear();
        cells.clear();
        queryStamp = 0;
    }

    void add(N owner, int x1, int y1, int x2, int y2) {
        Segment<N> segment = new Segment<>(owner, x1, y1, x2, y2);
        all.add(segment);

        int minCellX = floorCell(Math.min(x1, x2));
        int maxCellX = floorCell(Math.max(x1, x2));
        int minCellY = floorCell(Math.min(y1, y2));
        int maxCellY = floorCell(Math.max(y1, y2));
        // The span is computed in long so that a wide segment cannot overflow int before the limit
        // check.
        long span = ((long) maxCellX - minCellX + 1L) * ((long) maxCellY - minCellY + 1L);
        if (span > MAX_CELLS_PER_EDGE) {
            overflow.add(segment);
            return;
        }
        for (int cx = minCellX; cx <= maxCellX; cx++) {
            for (int cy = minCellY; cy <= maxCellY; cy++) {
                cells.computeIfAbsent(cellKey(cx, cy), ignored -> new ArrayList<>(2)).add(segment);
            }
        }
    }

    /**
     * Returns how many distinct segments match, while anyNear stops at the first match.
     */
    int countNear(int x1, int y1, int x2, int y2, int margin, Predicate<Segment<N>> predicate) {
        return scanNear(x1, y1, x2, y2, margin, predicate, false);
    }

    boolean anyNear(int x1, int y1, int x2, int y2, int margin, Predicate<Segment<N>> predicate) {
        return scanNear(x1, y1, x2, y2, margin, predicate, true) > 0;
    }

    private int scanNear(int x1, int y1, int x2, int y2, int margin, Predicate<Segment<N>> predicate, boolean stopAtFirst) {
        if (all.isEmpty() || predicate == null) {
            return 0;
        }
        // A negative margin is treated as 0. For example, the box (100,100)-(300,120) with margin
        // 10 widens to x 90..310 and y 90..130, which gives cells 0..1 by 0..0, so two buckets are
        // probed.
        int safeMargin = Math.max(0, margin);
        long minX = (long) Math.min(x1, x2) - safeMargin;
        long maxX = (long) Math.max(x1, x2) + safeMargin;
        long minY = (long) Math.min(y1, y2) - safeMargin;
        long maxY = (long) Math.max(y1, y2) + safeMargin;
        int gx0 = floorCell(minX);
        int gx1 = floorCell(maxX);
        int gy0 = floorCell(minY);
        int gy1 = floorCell(maxY);
        long querySpan = ((long) gx1 - gx0 + 1L) * ((long) gy1 - gy0 + 1L);
        // Each cell dimension can reach 2^32, so the long product can wrap to 0 or below. Such
        // spans go to scanAll, like spans over 4096 cells, and scanAll needs no stamps.
        if (querySpan <= 0 || querySpan > MAX_CELLS_PER_QUERY) {
            return scanAll(minX, minY, maxX, maxY, predicate, stopAtFirst);
        }

        int stamp = nextStamp();
        int matches = 0;
        for (Segment<N> segment : overflow) {
            if (segment.stamp == stamp) {
                continue;
            }
            segment.stamp = stamp;
            // boundsOverlap compares bounding boxes only, so a diagonal segment can pass even
            // where the line itself misses the box. Any exact test belongs in the predicate.
            if (!boundsOverlap(segment, minX, minY, maxX, maxY) || !predicate.test(segment)) {
                continue;
            }
            matches++;
            if (stopAtFirst) {
                return matches;
            }
        }
        for (int gx = gx0; gx <= gx1; gx++) {
            for (int gy = gy0; gy <= gy1; gy++) {
                List<Segment<N>> bucket = cells.get(cellKey(gx, gy));
                if (bucket == null) {
                    continue;
                }
                for (Segment<N> segment : bucket) {
                    // A long edge can occupy several cells in this query. The stamp
                    // ensures it is tested and counted only once.
                    if (segment.stamp == stamp) {
                        continue;
                    }
                    segment.stamp = stamp;
                    if (!boundsOverlap(segment, minX, minY, maxX, maxY) || !predicate.test(segment)) {
                        continue;
                    }
                    matches++;
                    if (stopAtFirst) {
                        return matches;
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Tests each segment exactly once, so it needs no stamp and leaves every stamp untouched.
     */
    private int scanAll(long minX, long minY, long maxX, long maxY,
                        Predicate<Segment<N>> predicate, boolean stopAtFirst) {
        int matches = 0;
        for (Segment<N> segment : all) {
            if (!boundsOverlap(segment, minX, minY, maxX, maxY) || !predicate.test(segment)) {
                continue;
            }
            matches++;
            if (stopAtFirst) {
                return matches;
            }
        }
        return matches;
    }

    /**
     * When the counter reaches Integer.MAX_VALUE, every stamp is zeroed before numbering restarts
     * at 1. A stale stamp from an old query therefore never equals a new one, which would
     * otherwise hide a segment.
     */
    private int nextStamp() {
        if (queryStamp == Integer.MAX_VALUE) {
            for (Segment<N> segment : all) {
                segment.stamp = 0;
            }
            queryStamp = 1;
        } else {
            queryStamp++;
            if (queryStamp == 0) {
                queryStamp = 1;
            }
        }
        return queryStamp;
    }

    private static boolean boundsOverlap(Segment<?> segment, long minX, long minY, long maxX, long maxY) {
        return boundsOverlap(segment.x1, segment.y1, segment.x2, segment.y2, minX, minY, maxX, maxY);
    }

    /**
     * The edges are inclusive, so a segment that ends exactly at maxX still overlaps.
     */
    static boolean boundsOverlap(long x1, long y1, long x2, long y2, long minX, long minY, long maxX, long maxY) {
        long segMinX = Math.min(x1, x2);
        long segMaxX = Math.max(x1, x2);
        long segMinY = Math.min(y1, y2);
        long segMaxY = Math.max(y1, y2);
        return segMaxX >= minX && segMinX <= maxX && segMaxY >= minY && segMinY <= maxY;
    }

    /**
     * floorDiv rounds toward negative infinity, so -1 maps to cell -1, 255 to cell 0 and 256 to
     * cell 1. Results are clamped to the int range.
     */
    private static int floorCell(long coordinate) {
        long cell = Math.floorDiv(coordinate, CELL_SIZE);
        if (cell < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (cell > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) cell;
    }

    /**
     * x fills the high 32 bits and y the low 32. Masking y stops a negative y from sign-extending
     * over x, so (1, -1) becomes 0x00000001FFFFFFFF.
     */
    private static long cellKey(int x, int y) {
        return ((long) x << 32) | ((long) y & 0xffffffffL);
    }
}
