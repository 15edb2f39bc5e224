package uk.co.pridenia.replaycore.internal.modern;

/**
 * Fixed ring of up to 4096 projectile events with their source ids and ticks. When full, the
 * oldest slot is overwritten.
 */
final class RecentEventRing {

    /** Inheritance window in ticks. 40 ticks = 2 seconds at 20 Hz. */
    static final int MAX_AGE_TICKS = 40;

    private static final int CAPACITY = 4096;

    /** Ring of recent events; {@code head} is the next write slot, so the
     * oldest event sits {@code size} slots before it. Parallel arrays hold
     * each slot's source id and tick. */
    private final PipelineEvent[] events = new PipelineEvent[CAPACITY];
    private final long[] sourceIds = new long[CAPACITY];
    private final int[] ticks = new int[CAPACITY];
    private int head;
    private int size;
    private int currentTick;

    /**
     * Expired slots are nulled but size does not shrink; slots are reused only as head wraps
     * around.
     */
    void advanceTick(int tickIndex) {
        this.currentTick = tickIndex;
        int cutoff = tickIndex - MAX_AGE_TICKS;
        for (int i = 0; i < size; i++) {
            int idx = indexAt(i);
            // Uses <=, so an event exactly 40 ticks old has already expired.
            if (ticks[idx] <= cutoff) {
                // Release the expired event.
                events[idx] = null;
                sourceIds[idx] = 0L;
            }
        }
    }

    void add(PipelineEvent event) {
        if (event == null || !event.hasSourceId()) {
            return;
        }
        // Keep the caller's event by reference.
        events[head] = event;
        sourceIds[head] = event.getSourceId();
        ticks[head] = event.getTick();
        // When full, head moves onto the oldest slot and size stays at 4096.
        head = (head + 1) % CAPACITY;
        if (size < CAPACITY) {
            size++;
        }
    }

    /**
     * Boost the importance of every event in the window whose
     * {@code sourceId} matches {@code sourceId}. Returns the number of
     * events boosted (mostly useful in tests).
     */
    int boostSource(long sourceId, int newImportance) {
        // 0 is PipelineEvent's "not set" source id.
        if (sourceId == 0L || newImportance <= 0) {
            return 0;
        }
        int cutoff = currentTick - MAX_AGE_TICKS;
        int boosted = 0;
        for (int i = 0; i < size; i++) {
            int idx = indexAt(i);
            PipelineEvent event = events[idx];
            // Also re-checks age against the last advanced tick.
            if (event == null || ticks[idx] <= cutoff) {
                continue;
            }
            if (sourceIds[idx] != sourceId) {
                continue;
            }
            // Only raises importance, never lowers it.
            if (event.getImportance() < newImportance) {
                event.setImportance(newImportance);
            }
            boosted++;
        }
        return boosted;
    }

    void clear() {
        for (int i = 0; i < events.length; i++) {
            events[i] = null;
            sourceIds[i] = 0L;
            ticks[i] = 0;
        }
        head = 0;
        size = 0;
        currentTick = 0;
    }

    int getSize() {
        return size;
    }

    private int indexAt(int i) {
        // For example, head 3 and size 5 give start 4094, so i = 0..4 maps to slots 4094, 4095, 0,
        // 1 and 2.
        int start = head - size;
        if (start < 0) {
            start += CAPACITY;
        }
        return (start + i) % CAPACITY;
    }
}
