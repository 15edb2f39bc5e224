/*
 * Keeps the most recent (cumulative tick, wall-clock millis) pairs in two parallel fixed-size
 * arrays used as one ring, where logical index 0 is the oldest retained pair. record appends a
 * pair, restarting the ring when ticks go backwards and clamping wall time so it never decreases,
 * which keeps both columns sorted. The lookups then binary-search over logical indices, and
 * physical() maps each one to an array slot. Every public method locks the instance, so a
 * multi-step query such as resolveBoundedWindow reads one consistent generation.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import java.util.OptionalLong;

/** Bounded ring buffer mapping cumulative ticks to wall-clock milliseconds. */
public final class TickWallIndex {
    private final long[] ticks;
    private final long[] walls;
    private int next;
    private int size;

    public TickWallIndex(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
        this.ticks = new long[capacity];
        this.walls = new long[capacity];
    }

    public synchronized void record(long cumulativeTick, long wallMillis) {
        // An equal tick is accepted; a lower one starts a fresh generation, so older samples are
        // never mixed with a restarted counter.
        if (size > 0 && cumulativeTick < tickAt(size - 1)) clear();
        // The clamp keeps walls non-decreasing for the binary searches: if the newest wall is 1000
        // and 990 arrives, 1000 is stored.
        if (size > 0) wallMillis = Math.max(wallMillis, wallAt(size - 1));
        ticks[next] = cumulativeTick;
        walls[next] = wallMillis;
        // Once full, next points at the oldest slot, so the following record overwrites it while
        // size stays at capacity.
        next = (next + 1) % ticks.length;
        if (size < ticks.length) size++;
    }

    public synchronized OptionalLong tickAtOrBefore(long wallMillis) {
        // upperBound is the first sample with wall strictly greater, so minus one is the last
        // sample at or before: for walls [100,200,200,300] and query 200 it gives 3-1=2.
        int index = upperBound(wallMillis) - 1;
        return index < 0 ? OptionalLong.empty() : OptionalLong.of(tickAt(index));
    }

    public synchronized OptionalLong tickAtOrAfter(long wallMillis) {
        int index = lowerBound(wallMillis);
        return index >= size ? OptionalLong.empty() : OptionalLong.of(tickAt(index));
    }

    public synchronized OptionalLong oldestWallMillis() {
        return size == 0 ? OptionalLong.empty() : OptionalLong.of(wallAt(0));
    }

    public synchronized OptionalLong newestWallMillis() {
        return size == 0 ? OptionalLong.empty() : OptionalLong.of(wallAt(size - 1));
    }

    /** Returns the first retained sample at or after the requested cumulative tick. */
    public synchronized Sample sampleAtOrAfterTick(long cumulativeTick) {
        // Same lower-bound search as lowerBound, but on the tick column, which record keeps
        // non-decreasing within a generation.
        int low = 0;
        int high = size;
        while (low < high) {
            int middle = low + ((high - low) / 2);
            if (tickAt(middle) < cumulativeTick) low = middle + 1;
            else high = middle;
        }
        return low >= size ? null : new Sample(tickAt(low), wallAt(low));
    }

    /**
     * Maps one stable request window to cumulative ticks under a single index lock.
     * The start is the latest sample at or before the requested boundary (or the
     * first retained sample). The end is the first sample at or after the boundary
     * within tolerance, otherwise the latest sample at or before it.
     */
    public synchronized Window resolveBoundedWindow(
            long startWallMillis, long anchorWallMillis, long endWallMillis, long toleranceMillis) {
        if (size == 0 || startWallMillis > anchorWallMillis || anchorWallMillis > endWallMillis
                || toleranceMillis < 0L) return null;
        // The anchor is the first sample strictly after the anchor time, and it must fall within
        // the tolerance, otherwise there is no window.
        int anchorIndex = upperBound(anchorWallMillis);
        if (anchorIndex >= size || wallAt(anchorIndex) > saturatingAdd(anchorWallMillis, toleranceMillis)) return null;
        int startIndex = upperBound(startWallMillis) - 1;
        // When every sample is newer than the start, this falls back to the oldest retained
        // sample.
        if (startIndex < 0) startIndex = lowerBound(startWallMillis);
        if (startIndex >= size) return null;
        int endIndex = lowerBound(endWallMillis);
        // The first sample at or after the end is preferred only within tolerance; otherwise the
        // end falls back to the last sample at or before it.
        if (endIndex >= size || wallAt(endIndex) > saturatingAdd(endWallMillis, toleranceMillis)) {
            endIndex = upperBound(endWallMillis) - 1;
        }
        // The end is never earlier than the anchor.
        if (endIndex < anchorIndex) endIndex = anchorIndex;
        if (endIndex >= size) return null;
        // Stepping the start back one sample gives a positive span where possible, for example
        // start and end both resolving to index 3.
        if (startIndex >= endIndex && startIndex > 0) startIndex--;
        long startTick = tickAt(startIndex);
        long anchorTick = tickAt(anchorIndex);
        long endTick = tickAt(endIndex);
        return endTick > startTick ? new Window(startTick, anchorTick, endTick) : null;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized void clear() {
        next = 0;
        size = 0;
    }

    /**
     * Clamps to Long.MAX_VALUE instead of wrapping; only positive addends are checked, and callers
     * here pass a tolerance of at least zero.
     */
    private static long saturatingAdd(long value, long addend) {
        return addend > 0L && value > Long.MAX_VALUE - addend
                ? Long.MAX_VALUE : value + addend;
    }

    private int lowerBound(long wallMillis) {
        int low = 0;
        int high = size;
        while (low < high) {
            int middle = low + ((high - low) / 2);
            if (wallAt(middle) < wallMillis) low = middle + 1;
            else high = middle;
        }
        return low;
    }

    private int upperBound(long wallMillis) {
        int low = 0;
        int high = size;
        while (low < high) {
            int middle = low + ((high - low) / 2);
            if (wallAt(middle) <= wallMillis) low = middle + 1;
            else high = middle;
        }
        return low;
    }

    private int physical(int logical) {
        // next - size is the oldest slot, and adding the length keeps the sum non-negative: with
        // capacity 4, next 1 and size 4, logical 0 maps to (1-4+0+4)%4 = 1.
        return (next - size + logical + ticks.length) % ticks.length;
    }

    private long tickAt(int logical) {
        return ticks[physical(logical)];
    }

    private long wallAt(int logical) {
        return walls[physical(logical)];
    }

    /** One immutable cumulative-tick resolution taken from one index generation. */
    public static final class Window {
        private final long startTick;
        private final long anchorTick;
        private final long endTick;

        Window(long startTick, long anchorTick, long endTick) {
            this.startTick = startTick;
            this.anchorTick = anchorTick;
            this.endTick = endTick;
        }

        public long startTick() { return startTick; }
        public long anchorTick() { return anchorTick; }
        public long endTick() { return endTick; }
    }

    /** Stable cumulative-tick and recorder-wall-time value from one locked index read. */
    public static final class Sample {
        private final long tick;
        private final long wallMillis;

        Sample(long tick, long wallMillis) {
            this.tick = tick;
            this.wallMillis = wallMillis;
        }

        public long tick() { return tick; }
        public long wallMillis() { return wallMillis; }
    }
}
