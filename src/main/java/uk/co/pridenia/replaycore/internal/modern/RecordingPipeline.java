/*
 * Records replay events by pushing each one through capture, filter, transform and buffer stages,
 * then serialising buffered events in batches. Every record method reduces its actor to two UUID
 * halves and funnels into recordEvent, which takes a pooled event, runs process, and returns the
 * event to the pool if it is rejected or a stage throws. Accepted events stay in the buffer stage
 * until flush or stop drains them, hands them to the serialise stage and then releases them to the
 * pool. start must be called before recording or process, and stop closes every stage.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Consumer;

/**
 * Orchestrator for the 5-stage recording pipeline: capture → filter → transform →
 * buffer → serialise.
 *
 * <p>Stage rejection: a stage returning {@code false} short-circuits the pipeline.
 * The event is not forwarded to later stages and the rejection counter is incremented.
 *
 * <p>Exception safety: a {@link StageException} from any stage is allowed to propagate
 * to the caller. Callers decide whether to abort the pipeline or skip the event.
 */
public final class RecordingPipeline {

    private final CaptureStage captureStage;
    private final FilterStage filterStage;
    private final TransformStage transformStage;
    private final BufferStage bufferStage;
    private final SerialiseStage serialiseStage;
    private final EventPool eventPool;
    /**
     * Scratch list that each flush call reuses; it is cleared before draining and again after
     * serialising, so it holds no pooled events between calls.
     */
    private final ArrayList<PipelineEvent> batch;

    private static final int BATCH_SIZE = 512;

    /**
     * Set by start and cleared by stop; recordEvent and process throw IllegalStateException while
     * it is false, but flush does not check it.
     */
    private volatile boolean running;

    private final AtomicLong rejectedCount = new AtomicLong();
    private final AtomicLong acceptedCount = new AtomicLong();
    /**
     * Only accepted events add to the elapsed-time total and the maximum; rejected and failed
     * events leave both unchanged.
     */
    private final AtomicLong totalNanos = new AtomicLong();
    private final AtomicLong maxNanos = new AtomicLong();
    /**
     * One counter per ImportanceTier, indexed by the tier's ordinal.
     */
    private final AtomicLongArray rejectCounts =
            new AtomicLongArray(ImportanceTier.values().length);

    public RecordingPipeline(
            CaptureStage captureStage,
            FilterStage filterStage,
            TransformStage transformStage,
            BufferStage bufferStage,
            SerialiseStage serialiseStage
    ) {
        // Passing a null pool makes the main constructor build a 65536-event pool.
        this(captureStage, filterStage, transformStage, bufferStage, serialiseStage, null);
    }

    public RecordingPipeline(
            CaptureStage captureStage,
            FilterStage filterStage,
            TransformStage transformStage,
            BufferStage bufferStage,
            SerialiseStage serialiseStage,
            EventPool eventPool
    ) {
        if (captureStage == null) {
            throw new IllegalArgumentException("captureStage must not be null");
        }
        if (filterStage == null) {
            throw new IllegalArgumentException("filterStage must not be null");
        }
        if (transformStage == null) {
            throw new IllegalArgumentException("transformStage must not be null");
        }
        if (bufferStage == null) {
            throw new IllegalArgumentException("bufferStage must not be null");
        }
        if (serialiseStage == null) {
            throw new IllegalArgumentException("serialiseStage must not be null");
        }
        this.captureStage = captureStage;
        this.filterStage = filterStage;
        this.transformStage = transformStage;
        this.bufferStage = bufferStage;
        this.serialiseStage = serialiseStage;
        this.eventPool = eventPool != null ? eventPool : new EventPool(65536);
        this.batch = new ArrayList<>(BATCH_SIZE);
    }

    /**
     * Builds the default stages with a level-6 Deflater feeding the given sink; the returned
     * pipeline still needs start before recording.
     */
    public static RecordingPipeline create(Consumer<byte[]> sink) {
        return new RecordingPipeline(
                new CaptureStage(),
                new FilterStage(),
                new TransformStage(),
                new BufferStage(),
                new SerialiseStage(SerialiseStage.createDeflater(6), sink),
                new EventPool(65536)
        );
    }

    public void start() {
        this.running = true;
    }

    /**
     * Acquire a pooled event, populate it, and run it through the pipeline.
     * Returns {@code false} if the pool is exhausted or any stage rejected it.
     *
     * @throws StageException if any stage throws an unexpected exception.
     */
    public boolean recordPlayer(int tick, long timestampMs, UUID actor) throws StageException {
        if (actor == null) {
            throw new IllegalArgumentException("playerId must not be null");
        }
        // Splits the UUID into its two halves; recordPlayerIds then records a PLAYER_POSITION
        // event with an actor and a fixed importance of 1.
        return recordPlayerIds(tick, timestampMs, actor.getMostSignificantBits(), actor.getLeastSignificantBits());
    }

    public boolean recordPlayerIds(int tick, long timestampMs, long uuidMostBits, long uuidLeastBits) throws StageException {
        return recordEvent(tick, timestampMs, uuidMostBits, uuidLeastBits, true, PipelineEvent.EventKind.PLAYER_POSITION,
                1);
    }

    public boolean recordPlayerKind(int tick, long timestampMs, UUID actor, PipelineEvent.EventKind kind) throws StageException {
        if (actor == null) {
            throw new IllegalArgumentException("playerId must not be null");
        }
        return recordIdsKind(tick, timestampMs, actor.getMostSignificantBits(), actor.getLeastSignificantBits(), kind);
    }

    public boolean recordIdsKind(int tick, long timestampMs, long uuidMostBits, long uuidLeastBits, PipelineEvent.EventKind kind)
            throws StageException {
        // Unlike recordPlayerIds, the importance here comes from defaultImportance for the given
        // kind.
        return recordEvent(tick, timestampMs, uuidMostBits, uuidLeastBits, true, kind,
                PipelineEvent.defaultImportance(kind));
    }

    public boolean recordKind(int tick, long timestampMs, PipelineEvent.EventKind kind) throws StageException {
        // Events without an actor carry zero for both id halves and hasActor false.
        return recordEvent(tick, timestampMs, 0L, 0L, false, kind,
                PipelineEvent.defaultImportance(kind));
    }

    private boolean recordEvent(
            int tick,
            long timestampMs,
            long uuidMostBits,
            long uuidLeastBits,
            boolean hasActor,
            PipelineEvent.EventKind kind,
            int importance
    ) throws StageException {
        if (!running) {
            throw new IllegalStateException("pipeline is not running; call start() first");
        }
        // Timing starts before the pool acquire, so the time spent acquiring counts toward the
        // recorded latency.
        long startNanos = System.nanoTime();
        PipelineEvent event = eventPool.acquire(tick, timestampMs, uuidMostBits, uuidLeastBits, hasActor, kind, importance);
        // An exhausted pool counts as a rejection in the tier of the requested importance, and no
        // stage runs.
        if (event == null) {
            countRejection(ImportanceTier.tierOf(importance));
            return false;
        }
        boolean accepted;
        try {
            accepted = process(event);
        } catch (StageException | RuntimeException e) {
            eventPool.release(event);
            throw e;
        }
        // process has already counted this rejection, so the only work left is releasing the
        // event.
        if (!accepted) {
            eventPool.release(event);
            return false;
        }
        // From here on the buffer stage holds the event; it returns to the pool only when flush or
        // stop serialises it.
        long elapsed = System.nanoTime() - startNanos;
        acceptedCount.incrementAndGet();
        totalNanos.addAndGet(elapsed);
        long current;
        // Raises the maximum only while elapsed exceeds it. Example: the maximum is 900 and
        // elapsed is 1200, so the CAS sets 1200; if another thread stored 1500 first, the reread
        // gives 1500 and the loop exits.
        do {
            current = maxNanos.get();
        } while (elapsed > current && !maxNanos.compareAndSet(current, elapsed));
        return accepted;
    }

    /**
     * Run an event through capture → filter → transform → buffer.
     * Returns {@code false} if any stage rejected it.
     *
     * @throws StageException if any stage throws an unexpected exception.
     */
    public boolean process(PipelineEvent event) throws StageException {
        // The first stage that returns false stops the chain, so later stages never see the event,
        // and it adds one rejection to the tier of the event's importance.
        if (!running) {
            throw new IllegalStateException("pipeline is not running; call start() first");
        }
        if (!captureStage.process(event)) {
            countRejection(ImportanceTier.tierOf(event.getImportance()));
            return false;
        }
        if (!filterStage.process(event)) {
            countRejection(ImportanceTier.tierOf(event.getImportance()));
            return false;
        }
        if (!transformStage.process(event)) {
            countRejection(ImportanceTier.tierOf(event.getImportance()));
            return false;
        }
        if (!bufferStage.process(event)) {
            countRejection(ImportanceTier.tierOf(event.getImportance()));
            return false;
        }
        return true;
    }

    /**
     * Drain up to {@value #BATCH_SIZE} events from the buffer and serialise them as a
     * single batch. Returns the number of events drained.
     *
     * @throws StageException if the batch serialisation throws.
     */
    public int flush() throws StageException {
        // Clearing first keeps events from an earlier flush out of this batch.
        batch.clear();
        int drained = bufferStage.drain(batch, BATCH_SIZE);
        if (drained == 0) {
            return 0;
        }
        try {
            serialiseStage.writeBatch(batch);
        } catch (IOException e) {
            throw new StageException(serialiseStage.getName(), null,
                    "batch serialisation failed for " + drained + " events", e);
        } finally {
            // Drained events go back to the pool whether or not writeBatch succeeds; an
            // IOException is wrapped with a null event, and a runtime exception propagates after
            // the recycle.
            recycle(batch);
            batch.clear();
        }
        return drained;
    }

    /**
     * Stop the pipeline: flush remaining events, then close all stages.
     *
     * @throws StageException if the final flush fails.
     */
    public void stop() throws StageException {
        // Cleared first so that record calls made during the final drain fail instead of adding
        // events that would never be flushed.
        running = false;
        try {
            // Takes every buffered event, not just BATCH_SIZE, and writes them as one batch.
            List<PipelineEvent> remaining = bufferStage.drainAll();
            if (!remaining.isEmpty()) {
                try {
                    serialiseStage.writeBatch(remaining);
                } catch (IOException e) {
                    throw new StageException(serialiseStage.getName(), null,
                            "final flush serialisation failed for " + remaining.size() + " events", e);
                } finally {
                    recycle(remaining);
                }
            }
        } finally {
            // Stages close in pipeline order even when the final serialisation throws.
            captureStage.close();
            filterStage.close();
            transformStage.close();
            bufferStage.close();
            serialiseStage.close();
        }
    }

    /**
     * Hands each event to EventPool.release, which skips nulls and events that were not created by
     * the pool.
     */
    private void recycle(List<PipelineEvent> events) {
        for (PipelineEvent e : events) {
            eventPool.release(e);
        }
    }

    private void countRejection(ImportanceTier tier) {
        rejectedCount.incrementAndGet();
        // Each rejection raises both the overall count and the count for its tier.
        rejectCounts.incrementAndGet(tier.ordinal());
    }

    public boolean isRunning() {
        return running;
    }

    public long getRejectedCount() {
        return rejectedCount.get();
    }

    public long getRejectedCount(ImportanceTier tier) {
        return rejectCounts.get(tier.ordinal());
    }

    public long getAcceptedCount() {
        return acceptedCount.get();
    }

    public long getMaxNanos() {
        return maxNanos.get();
    }

    public long getAverageNanos() {
        long accepted = acceptedCount.get();
        // Integer division with a guard against zero; for example, 3 accepted events and 1000
        // total nanoseconds give 333.
        return accepted == 0 ? 0L : totalNanos.get() / accepted;
    }

    public CaptureStage getCaptureStage() {
        return captureStage;
    }

    public FilterStage getFilterStage() {
        return filterStage;
    }

    public TransformStage getTransformStage() {
        return transformStage;
    }

    public BufferStage getBufferStage() {
        return bufferStage;
    }

    public SerialiseStage getSerialiseStage() {
        return serialiseStage;
    }

    public EventPool getEventPool() {
        return eventPool;
    }
}
