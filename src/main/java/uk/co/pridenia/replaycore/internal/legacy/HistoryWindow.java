/*
 * Keeps a fixed-size ring of recent tick timestamps and drops entries older than the window on
 * each record call. hasHistoryBefore then asks whether the oldest timestamp still held reaches far
 * enough back before a given moment. All public methods are synchronized, so ticks from one thread
 * and queries from another see the same state.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.time.Duration;

public final class HistoryWindow {

    private final long windowMillis;
    /**
     * Ring buffer of timestamps; a stored value of 0 means an empty slot.
     */
    private final long[] slots;
    /**
     * writeIndex is the next slot to fill and count is how many slots in a row before it hold live
     * entries.
     */
    private int writeIndex;
    private int count;

    public HistoryWindow(Duration durationBeforeDeath) {
        if (durationBeforeDeath == null || durationBeforeDeath.isNegative() || durationBeforeDeath.isZero()) {
            throw new IllegalArgumentException("retentionWindow must be positive");
        }
        this.windowMillis = durationBeforeDeath.toMillis();
        // Sizes the ring for one timestamp every 50 ms plus two spare slots, so a 45,000 ms window
        // gives 900 + 2 = 902 slots.
        long intended = Math.max(1L, (windowMillis / 50L) + 2L);
        // Caps the ring at 120,000 slots, which rejects windows of about 5,999,950 ms (roughly 100
        // minutes) or more.
        if (intended > 120_000L) {
            throw new IllegalArgumentException("retentionWindow is too large");
        }
        this.slots = new long[(int) intended];
    }

    public synchronized void record(long timestampMillis) {
        // Once the ring is full the oldest entry is overwritten and count stays at the ring
        // length.
        slots[writeIndex] = timestampMillis;
        writeIndex = (writeIndex + 1) % slots.length;
        if (count < slots.length) {
            count++;
        }
        // Eviction stops at the first timestamp that is not stale, so it assumes timestamps arrive
        // in increasing order.
        evictBefore(timestampMillis - windowMillis);
    }

    public synchronized boolean hasHistoryBefore(long timestampMillis, Duration beforeDeath) {
        if (beforeDeath == null || beforeDeath.isNegative()) {
            return false;
        }
        // Example: a death at 100,000 ms with 30 s before it gives a cutoff of 70,000, so history
        // starting at 65,000 qualifies and history starting at 75,000 does not.
        long cutoff = timestampMillis - beforeDeath.toMillis();
        long oldest = oldestTimestamp();
        // An empty window reports its oldest timestamp as 0 and therefore never qualifies, and
        // neither does a stored timestamp of exactly 0.
        return oldest != 0L && oldest <= cutoff;
    }

    public synchronized int getCount() {
        return count;
    }

    private void evictBefore(long cutoffMillis) {
        while (count > 0) {
            // Adding slots.length before taking the remainder keeps the index non-negative; with 5
            // slots, writeIndex 1 and count 3 it gives (1 - 3 + 5) % 5 = 3.
            int index = (writeIndex - count + slots.length) % slots.length;
            if (slots[index] >= cutoffMillis) {
                return;
            }
            slots[index] = 0L;
            count--;
        }
    }

    private long oldestTimestamp() {
        if (count == 0) {
            return 0L;
        }
        // Uses the same index formula as evictBefore to find the oldest live entry.
        return slots[(writeIndex - count + slots.length) % slots.length];
    }
}
