/*
 * Collects particle events into a bounded queue and, on each flush, folds them into a
 * ParticleAggregator whose summaries are serialised and written as frames to the RecordSink.
 * enqueue drops an event that has no name, lies outside the arena, or arrives once MAX_QUEUED
 * records are already pending. flush discards everything while the sink is not recording.
 * Otherwise it moves every queued record into the aggregator and lets it emit. The queue and its
 * counter are concurrent, so enqueue may run on a different thread from flush.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.ParticleAggregator;
import uk.co.pridenia.replaycore.internal.modern.ParticleWriter;

final class ParticleCapture {

    /**
     * Cap on the records waiting for the next flush; once the counter reaches it, enqueue logs the
     * overflow and rejects the event.
     */
    static final int MAX_QUEUED = 2048;

    private static final int BUFFER_CAPACITY = 256;

    private final RecordSink sink;

    private final Arena arena;

    private final ConcurrentLinkedQueue<ParticleRecord> queue = new ConcurrentLinkedQueue<ParticleRecord>();

    /**
     * Mirrors the queue length so the cap check costs one read, since ConcurrentLinkedQueue.size()
     * walks every node. Each offer increments it and each successful poll decrements it.
     */
    private final AtomicInteger queuedCount = new AtomicInteger(0);

    /**
     * Accumulates the records of one flush. Its drain passes each kept summary to emitListener and
     * returns how many events it shed.
     */
    private final ParticleAggregator budget = new ParticleAggregator();

    /**
     * One write buffer is reused for every summary, and the frame is handed the buffer with
     * getPosition() as the length.
     */
    private final LegacyEventWriter buffer = new LegacyEventWriter(BUFFER_CAPACITY);

    /**
     * The aggregator calls this once per summary. A failure is logged and swallowed, so one bad
     * summary does not stop the rest of the drain.
     */
    private final ParticleAggregator.ParticleSink emitListener = new ParticleAggregator.ParticleSink() {
        @Override
        public void accept(ParticleAggregator.ParticleSummary summary) {
            try {
                ParticleWriter.writeSummary(buffer, summary);
                sink.writeFrame(
                    82,
                        -1,
                        buffer.getBuffer(),
                        buffer.getPosition());
            } catch (Throwable t) {
                CaptureErrorLog.logError("ModernParticleCapture#emit", t);
            }
        }
    };

    ParticleCapture(RecordSink sink, Arena arena) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
    }

    void enqueue(String particleName, double x, double y, double z,
            float offsetX, float offsetY, float offsetZ, int count, int colour) {
        if (particleName == null) {
            return;
        }
        if (!arena.contains(x, y, z)) {
            return;
        }
        if (queuedCount.get() >= MAX_QUEUED) {
            CaptureErrorLog.logError(
                    "ModernParticleCapture#overflow",
                    new IllegalStateException("particle queue full"));
            return;
        }
        queue.offer(new ParticleRecord(particleName, x, y, z,
                offsetX, offsetY, offsetZ, count, colour));
        queuedCount.incrementAndGet();
    }

    void flush() {
        // While recording is inactive, pending records are thrown away rather than aggregated, so
        // the queue does not fill up to the cap between recordings.
        if (!sink.isRecordingActive()) {
            drain();
            return;
        }
        // The first poll sits outside the loop, so an empty queue returns without touching the
        // aggregator or logging anything.
        ParticleRecord record = queue.poll();
        if (record == null) {
            return;
        }
        do {
            queuedCount.decrementAndGet();
            budget.add(record.particleName, record.x, record.y, record.z,
                    record.offsetX, record.offsetY, record.offsetZ, record.count, record.colour);
        } while ((record = queue.poll()) != null);
        // Summaries are emitted only after every pending record has been added, so the aggregator
        // sees the whole batch before deciding what to shed.
        int shed = budget.drain(emitListener);
        if (shed > 0) {
            CaptureErrorLog.logError(
                    "ModernParticleCapture#budgetShed",
                    new IllegalStateException(
                            "per-tick particle budget shed " + shed + " medium-tier event(s)"));
        }
    }

    private void drain() {
        while (queue.poll() != null) {
            queuedCount.decrementAndGet();
        }
    }

    /**
     * Immutable copy of one enqueued particle event, carried unchanged from enqueue to the
     * aggregator.
     */
    private static final class ParticleRecord {
        final String particleName;
        final double x;
        final double y;
        final double z;
        final float offsetX;
        final float offsetY;
        final float offsetZ;
        final int count;
        final int colour;

        ParticleRecord(String particleName, double x, double y, double z,
                float offsetX, float offsetY, float offsetZ, int count, int colour) {
            this.particleName = particleName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.count = count;
            this.colour = colour;
        }
    }
}
