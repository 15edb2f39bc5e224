/*
 * Buffers sound-effect events from the packet side in a bounded concurrent queue and, on each
 * flush, feeds them through a SoundAggregator whose summaries become type 64 frames. enqueue can
 * run alongside flush because the queue is a ConcurrentLinkedQueue and its length is tracked
 * separately in an AtomicInteger. flush either discards everything, when recording is inactive, or
 * drains the queue into the aggregator and then has the aggregator drain into budgetCallback,
 * which encodes each summary with the one shared writer. Queue overflow, encoding failures and
 * aggregator shedding are reported through CaptureErrorLog rather than thrown.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;

/**
 * Enqueues sound-effect packets sent by this server and drains
 * that queue once per flush into {@link #listener}
 * ([uk.co.pridenia.replaycore.internal.modern.SoundAggregator]).
 */
final class SoundPacketCapture {

    /** Maximum entries in the queue. Beyond this, new sounds are dropped. */
    static final int MAX_QUEUED = 2048;

    /** Pre-sized for namespaced sound IDs plus the positional header. */
    private static final int BUFFER_SIZE = 512;

    /** Maximum length of the {@code name} field. */
    static final int MAX_NAME_LENGTH = 96;

    /**
     * Immutable snapshot of one enqueued sound, holding exactly the arguments given to enqueue
     * until flush hands them to the aggregator.
     */
    private static final class PendingSound {
        final String soundName;
        final int soundId;
        final double x;
        final double y;
        final double z;
        final float volume;
        final float pitch;

        PendingSound(final String soundName,
                     final int soundId,
                     final double x,
                     final double y,
                     final double z,
                     final float volume,
                     final float pitch) {
            this.soundName = soundName;
            this.soundId = soundId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.volume = volume;
            this.pitch = pitch;
        }
    }

    private final RecordSink sink;
    private final uk.co.pridenia.replaycore.internal.modern.Arena arena;

    private final ConcurrentLinkedQueue<PendingSound> queue = new ConcurrentLinkedQueue<>();
    /**
     * Tracks the queue length in constant time for the MAX_QUEUED check; every offer is paired
     * with an increment and every successful poll with a decrement.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    /** Per-tick sound aggregator. */
    private final uk.co.pridenia.replaycore.internal.modern.SoundAggregator listener = new uk.co.pridenia.replaycore.internal.modern.SoundAggregator();
    /**
     * Single reusable encoder of BUFFER_SIZE bytes; writeSound resets it for each summary, so its
     * contents hold only the summary most recently written.
     */
    private final LegacyEventWriter writer;

    /** Receives each aggregated sound and writes it as a frame. */
    private final uk.co.pridenia.replaycore.internal.modern.SoundAggregator.Sink budgetCallback;

    SoundPacketCapture(final RecordSink sink, final uk.co.pridenia.replaycore.internal.modern.Arena arena) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        if (arena == null) throw new IllegalArgumentException("arena must not be null");
        this.sink = sink;
        this.arena = arena;
        this.writer = new LegacyEventWriter(BUFFER_SIZE);
        // Each summary is encoded and written inside its own try, so an exception for one sound is
        // logged and never propagates out of accept into drainTo.
        this.budgetCallback = new uk.co.pridenia.replaycore.internal.modern.SoundAggregator.Sink() {
            @Override
            public void accept(final uk.co.pridenia.replaycore.internal.modern.SoundAggregator.Summary s) {
                try {
                    writeSound(s);
                    sink.writeFrame(
                            64,
                            -1,
                            writer.getBuffer(),
                            writer.getPosition());
                } catch (final Throwable t) {
                    CaptureErrorLog.logError("ModernSoundPacketCapture#emit", t);
                }
            }
        };
    }

    void enqueue(final String soundName,
                 final int soundId,
                 final double x,
                 final double y,
                 final double z,
                 final float volume,
                 final float pitch) {
        // Null names are dropped, as are sounds at positions the arena does not contain.
        if (soundName == null) return;
        if (!arena.contains(x, y, z)) return;

        // Example: with 2048 entries pending, the next sound is logged as an overflow and
        // discarded.
        if (pendingCount.get() >= MAX_QUEUED) {
            CaptureErrorLog.logError(
                    "ModernSoundPacketCapture#overflow",
                    new IllegalStateException("sound queue full"));
            return;
        }

        queue.offer(new PendingSound(soundName, soundId, x, y, z, volume, pitch));
        pendingCount.incrementAndGet();
    }

    /** Drain: feeds queued sounds through the aggregator. */
    void flush() {
        // When not recording, pending sounds are discarded without reaching the aggregator, so
        // nothing buffered while idle is emitted once recording resumes.
        if (!sink.isRecordingActive()) {
            drainQueue();
            return;
        }

        // Polling once before the loop returns early on an empty queue, so drainTo runs only on
        // flushes that received at least one sound.
        PendingSound ps = queue.poll();
        if (ps == null) return;

        do {
            pendingCount.decrementAndGet();
            listener.add(
                    ps.soundName,
                    ps.soundId,
                    ps.x, ps.y, ps.z,
                    ps.volume, ps.pitch);
        } while ((ps = queue.poll()) != null);

        // End-of-tick pass; returns how many medium-tier events were shed.
        final int shed = listener.drainTo(budgetCallback);
        // A positive shed count means the aggregator dropped that many medium-tier events in this
        // pass; it is logged, but the frames already written stand.
        if (shed > 0) {
            CaptureErrorLog.logError(
                    "ModernSoundPacketCapture#budgetShed",
                    new IllegalStateException(
                            "per-tick sound budget shed " + shed + " medium-tier event(s)"));
        }
    }

    /**
     * Discards every queued sound while keeping pendingCount in step, so the overflow limit frees
     * up again.
     */
    private void drainQueue() {
        while (queue.poll() != null) {
            pendingCount.decrementAndGet();
        }
    }

    private void writeSound(
            final uk.co.pridenia.replaycore.internal.modern.SoundAggregator.Summary s) {
        // A soundId of 0 from SoundIds.idOf marks a name with no known id; the id field is written
        // either way.
        final int soundId = uk.co.pridenia.replaycore.internal.modern.SoundIds.idOf(s.sound);
        writer.reset().putInt("sound", soundId);
        // Example: a 120-character unknown name is cut to its first 96 characters, while a name of
        // 96 or fewer is written as is without a substring copy.
        if (soundId == 0 && s.sound != null) {
            // Unknown sound: write the (clamped) name instead.
            final int len = Math.min(s.sound.length(), MAX_NAME_LENGTH);
            writer.putString("name", len == s.sound.length()
                    ? s.sound
                    : s.sound.substring(0, len));
        }
        // The remaining fields follow in a fixed order: category, volume, pitch, then the x, y and
        // z position taken from the summary.
        writer
                .putInt("cat", s.source)
                .putDouble("vol", s.volume)
                .putDouble("pitch", s.pitch)
                .putDouble("x", s.x)
                .putDouble("y", s.y)
                .putDouble("z", s.z);
    }
}
