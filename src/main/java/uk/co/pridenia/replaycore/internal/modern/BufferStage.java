package uk.co.pridenia.replaycore.internal.modern;

import org.jctools.queues.MpscArrayQueue;

/**
 * Bounded buffer between stages. When the ring is full, process returns false and the drop is
 * counted per importance tier.
 */
public final class BufferStage implements Stage {
    /** Default ring capacity (power of two is not required;
     * {@link MpscArrayQueue} handles arbitrary capacities). */
    public static final int DEFAULT_CAPACITY = 65536;
    /** Default flush threshold - flush when the buffer is half full. */
    public static final int DEFAULT_FLUSH_THRESHOLD = 32768;

    private static final String STAGE_NAME = "BufferStage";

    private final MpscArrayQueue<PipelineEvent> queue;
    private final int flushThreshold;

    /**
     * Indexed by ImportanceTier ordinal.
     */
    private final long[] droppedByTier = new long[ImportanceTier.values().length];
    private long accepted;
    private long dropped;

    public BufferStage(int capacity, int flushThreshold) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        // A threshold of 0 makes shouldFlush always true. A threshold equal to capacity flushes
        // only when the buffer is full.
        if (flushThreshold < 0 || flushThreshold > capacity) {
            throw new IllegalArgumentException("flushThreshold must be in [0, capacity]");
        }
        this.queue = new MpscArrayQueue<>(capacity);
        this.flushThreshold = flushThreshold;
    }

    public BufferStage() {
        this(DEFAULT_CAPACITY, DEFAULT_FLUSH_THRESHOLD);
    }

    // ── Stage ───────────────────────────────────────────────────────────

    @Override
    public boolean process(PipelineEvent event) throws StageException {
        if (event == null) {
            throw new StageException(STAGE_NAME, null, "event must not be null");
        }
        // An event without a payload is refused with an exception, not counted as a drop.
        if (event.getPayloadLength() == 0) {
            throw new StageException(STAGE_NAME, event, "event payload must be set before buffering");
        }
        // offer never blocks; it fails once the ring holds capacity events.
        boolean admitted = queue.offer(event);
        if (admitted) {
            synchronized (this) {
                accepted++;
            }
        } else {
            // The ring is full: count the drop (total + per-tier) and
            // return false.
            recordDrop(event);
        }
        return admitted;
    }

    @Override
    public void close() {
        PipelineEvent drained;
        // Counters keep their values after close.
        while ((drained = queue.poll()) != null) {
            // Discard anything still buffered.
        }
    }

    @Override
    public String getName() {
        return STAGE_NAME;
    }

    synchronized void recordDrop(PipelineEvent event) {
        dropped++;
        // The tier comes from the current importance, so an event already raised is counted in its
        // raised tier.
        ImportanceTier tier = ImportanceTier.tierOf(event.getImportance());
        droppedByTier[tier.ordinal()]++;
    }

    // ── Buffer-specific API ──────────────────────────────────────────

    /** Number of events currently buffered. */
    public int size() {
        // May be approximate while producers are offering concurrently.
        return queue.size();
    }

    /** Drain up to {@code max} events into the supplied collection. Returns
     * the number actually drained. */
    public int drain(java.util.List<PipelineEvent> destination, int max) {
        if (destination == null) {
            throw new IllegalArgumentException("destination must not be null");
        }
        if (max <= 0) {
            return 0;
        }
        int drained = 0;
        PipelineEvent event;
        // The limit is checked before polling, so no event is taken off the queue and then lost
        // when max is reached.
        while (drained < max && (event = queue.poll()) != null) {
            destination.add(event);
            drained++;
        }
        return drained;
    }

    /** Drain the buffer and return all events. */
    public java.util.List<PipelineEvent> drainAll() {
        // Pre-sized from the current size; the list grows if more events arrive during the drain.
        java.util.ArrayList<PipelineEvent> out =
                new java.util.ArrayList<>(queue.size());
        drain(out, Integer.MAX_VALUE);
        return out;
    }

    /** {@code true} when the buffer has reached its flush threshold. */
    public boolean shouldFlush() {
        return queue.size() >= flushThreshold;
    }

    /** Total events accepted by {@link #process}. */
    public synchronized long getAccepted() {
        return accepted;
    }

    /** Total events dropped because the buffer was full. */
    public synchronized long getDropped() {
        return dropped;
    }

    /** Per-tier drop count. */
    public synchronized long droppedAt(ImportanceTier tier) {
        return droppedByTier[tier.ordinal()];
    }
}
