/*
 * Fixed-size ring buffer of recent timestamps that answers whether history reaches far enough
 * back. record appends a sample and evicts any older than the window, and hasHistory compares the
 * oldest retained sample with a cutoff. All public methods share the instance lock.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.time.Duration;

public final class RetentionWindow {
    private final long windowMillis;
    private final long[] slots;
    private int head;
    private int count;

    public RetentionWindow(Duration retentionWindow) {
        if (retentionWindow == null || retentionWindow.isNegative() || retentionWindow.isZero()) {
            throw new IllegalArgumentException("retentionWindow must be positive");
        }
        this.windowMillis = retentionWindow.toMillis();
        // Allows one sample per 50 ms plus 2 spare slots, so a 45 s window gets 900 + 2 = 902
        // slots. Once every slot is full, record overwrites the oldest one.
        long maxSamples = Math.max(1L, (windowMillis / 50L) + 2L);
        if (maxSamples > 120_000L) {
            throw new IllegalArgumentException("retentionWindow is too large");
        }
        this.slots = new long[(int) maxSamples];
    }

    public synchronized void record(long timestampMillis) {
        slots[head] = timestampMillis;
        head = (head + 1) % slots.length;
        if (count < slots.length) {
            count++;
        }
        evictBefore(timestampMillis - windowMillis);
    }

    /**
     * True when the oldest sample lies at or before now minus requiredBefore. With now at 100000
     * and 30 s required, the cutoff is 70000, so an oldest sample of 65000 passes. An empty window
     * or a negative requirement fails.
     */
    public synchronized boolean hasHistory(long nowMillis, Duration requiredBefore) {
        if (requiredBefore == null || requiredBefore.isNegative()) {
            return false;
        }
        long requiredMillis = requiredBefore.toMillis();
        long cutoff = nowMillis - requiredMillis;
        long oldest = oldest();
        return oldest != 0L && oldest <= cutoff;
    }

    public synchronized int size() {
        return count;
    }

    private void evictBefore(long cutoffMillis) {
        while (count > 0) {
            // head minus count, wrapped into range, is the slot of the oldest sample.
            int index = (head - count + slots.length) % slots.length;
            if (slots[index] >= cutoffMillis) {
                return;
            }
            slots[index] = 0L;
            count--;
        }
    }

    private long oldest() {
        if (count == 0) {
            return 0L;
        }
        return slots[(head - count + slots.length) % slots.length];
    }
}
