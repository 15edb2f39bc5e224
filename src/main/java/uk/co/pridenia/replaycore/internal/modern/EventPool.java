package uk.co.pridenia.replaycore.internal.modern;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.jctools.queues.MpmcArrayQueue;

/**
 * Bounded pool of {@link PipelineEvent} objects backed by a JCTools MPMC queue.
 *
 * <p>Callers acquire an event via {@link #acquire(int, long, UUID, PipelineEvent.EventKind, int)},
 * populate it, and submit it to the pipeline. After processing, the pipeline releases
 * the event back via {@link #release(PipelineEvent)}, which recycles its field state
 * and returns it to the pool.
 *
 * <p>Bounded allocation semantics: if the pool is exhausted (all events in flight),
 * {@link #acquire} returns {@code null} and the caller treats that as a rejection.
 *
 * <p>Callers must not hold references to pooled events after passing them downstream.
 */
public final class EventPool {

    /**
     * Holds idle events only. An acquired event is absent from the queue until release offers it
     * back.
     */
    private final MpmcArrayQueue<PipelineEvent> queue;
    private final AtomicLong exhaustedCount = new AtomicLong();

    /**
     * Create a pool bounded to {@code capacity} events. Events are pre-allocated at
     * construction time.
     */
    public EventPool(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        this.queue = new MpmcArrayQueue<>(capacity);
        // Pre-fill the pool
        for (int i = 0; i < capacity; i++) {
            // Every event is created up front, so acquire never allocates and an empty queue means
            // all events are in flight.
            queue.offer(PipelineEvent.newPooled());
        }
    }

    /**
     * Acquire a pooled event and populate it. Returns {@code null} if the pool is
     * exhausted.
     *
     * @param playerActorId the actor (player) UUID
     */
    PipelineEvent acquire(
            int sourceTick,
            long timestampMs,
            UUID playerActorId,
            PipelineEvent.EventKind kind,
            int importance
    ) {
        // Returning null instead of allocating keeps the pool bounded at its capacity.
        PipelineEvent event = queue.poll();
        if (event == null) {
            exhaustedCount.incrementAndGet();
            return null; // pool exhausted — caller should treat this as a rejection
        }
        return event.initPooled(sourceTick, timestampMs, playerActorId, kind, importance);
    }

    /** Primitive-bit overload; avoids UUID allocation on the hot path. */
    PipelineEvent acquire(
            int sourceTick,
            long timestampMs,
            long idMostBits,
            long idLeastBits,
            boolean hasActor,
            PipelineEvent.EventKind kind,
            int importance
    ) {
        PipelineEvent event = queue.poll();
        if (event == null) {
            exhaustedCount.incrementAndGet();
            return null; // pool exhausted — caller should treat this as a rejection
        }
        return event.initWithIds(sourceTick, timestampMs, idMostBits, idLeastBits, hasActor, kind, importance);
    }

    /**
     * Recycle an event and return it to the pool. Null or non-pooled events are
     * ignored.
     */
    void release(PipelineEvent event) {
        // Non-pooled events are dropped here, so only pool-owned objects ever enter the queue.
        if (event == null || !event.isPooled()) {
            return;
        }
        // State is cleared before the offer, because once the event is offered another thread may
        // poll it.
        event.recycle();
        queue.offer(event);
    }

    /** Approximate number of events still in the pool. */
    public int size() {
        return queue.size();
    }

    /** Total number of times {@link #acquire} returned null (pool was exhausted). */
    public long getExhaustedCount() {
        return exhaustedCount.get();
    }
}
