/*
 * Keeps a circular array of recorded wall-clock times and evicts those older than the retention
 * span on each record. hasHistoryOlderThan then only has to check whether the oldest kept time
 * reaches far enough back. All public methods are synchronized, so the recorder can feed and query
 * the window from different threads. A slot value of 0 marks an empty or evicted entry.
 */
package uk.co.pridenia.replaycore.recorder.modern.deathcam;

import java.time.Duration;

/**
 * Bounded wall-clock history used to decide whether a death-cam can include pre-death marker history.
 */
public final class RetentionWindow {
    private final long retentionMillis;
    private final long[] timestamps;
    private int head;
    private int count;

    public RetentionWindow(Duration retention) {
        if (retention == null || retention.isNegative() || retention.isZero()) {
            throw new IllegalArgumentException("retentionWindow must be positive");
        }
        this.retentionMillis = retention.toMillis();
        // Allocates one slot per 50 ms of retention plus two, so 45 s gives 902 slots.
        long estimated = Math.max(1L, (retentionMillis / 50L) + 2L);
        // Cap to keep allocation bounded.
        if (estimated > 120_000L) {
            throw new IllegalArgumentException("retentionWindow is too large");
        }
        this.timestamps = new long[(int) estimated];
    }

    public synchronized void record(long wallClockTimeMillis) {
        // When the array is full, head points at the oldest slot, so this write overwrites it.
        timestamps[head] = wallClockTimeMillis;
        head = (head + 1) % timestamps.length;
        if (count < timestamps.length) {
            count++;
        }
        // Scans from the oldest entry and stops at the first time within the span, so it relies on
        // times being recorded in non-decreasing order.
        evictOlderThan(wallClockTimeMillis - retentionMillis);
    }

    public synchronized boolean hasHistoryOlderThan(long wallClockTimeMillis, Duration window) {
        if (window == null || window.isNegative()) {
            return false;
        }
        long threshold = wallClockTimeMillis - window.toMillis();
        long oldest = oldestTimestamp();
        // A value of 0 means no history, so an empty window always returns false.
        return oldest != 0L && oldest <= threshold;
    }

    public synchronized int size() {
        return count;
    }

    private void evictOlderThan(long thresholdMillis) {
        while (count > 0) {
            // The oldest entry sits count slots behind head, wrapped around the array length.
            int idx = (head - count + timestamps.length) % timestamps.length;
            if (timestamps[idx] >= thresholdMillis) {
                return;
            }
            timestamps[idx] = 0L;
            count--;
        }
    }

    private long oldestTimestamp() {
        if (count == 0) {
            return 0L;
        }
        int idx = (head - count + timestamps.length) % timestamps.length;
        return timestamps[idx];
    }
}
