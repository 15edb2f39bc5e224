/*
 * Buffers title-clear events in a bounded concurrent queue and emits each on flush as a type 81
 * frame holding the player UUID and, when requested, a reset flag. Exemption and vanish filtering
 * is applied at emit time rather than at enqueue, so it reflects the player's state when the queue
 * drains. When recording is inactive, flush discards pending events instead of writing them, so
 * they are not replayed later.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;

/** Records title-clear packets as type {@code 81} frames. */
final class TitleClearCapture {

    /** Maximum entries in the queue. Beyond this, frames are dropped. */
    static final int MAX_QUEUED = 256;

    /** Writer capacity in bytes. */
    private static final int WRITER_CAPACITY = 128;

    private final RecordSink sink;
    /**
     * Whether {@link #isFiltered} should also check the online player
     * with {@link RecordingFilters#isVanished}.
     */
    private final boolean checkOnlinePlayers;
    private final uk.co.pridenia.replaycore.internal.modern.PlayerExemptions filter;
    private final ConcurrentLinkedQueue<PendingClear> queue = new ConcurrentLinkedQueue<>();
    /**
     * Tracks the queue length in constant time for the MAX_QUEUED check; each offer is matched by
     * an increment and each successful poll by a decrement.
     */
    private final AtomicInteger pendingCount
            = new AtomicInteger(0);

    /**
     * One writer of WRITER_CAPACITY bytes, reset before each frame and shared by every emit.
     */
    private final LegacyEventWriter writer;

    /** Constructor with an empty exemption filter and no live Bukkit lookup. */
    TitleClearCapture(final RecordSink sink) {
        this(sink, false, new uk.co.pridenia.replaycore.internal.modern.PlayerExemptions());
    }

    /** Wires the exemption filter and the optional live-player vanish
     * check; a null filter is replaced by an empty one. */
    TitleClearCapture(final RecordSink sink,
                      final boolean checkOnlinePlayers,
                      final uk.co.pridenia.replaycore.internal.modern.PlayerExemptions filter) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        this.sink = sink;
        this.writer = new LegacyEventWriter(WRITER_CAPACITY);
        this.checkOnlinePlayers = checkOnlinePlayers;
        this.filter = filter == null ? new uk.co.pridenia.replaycore.internal.modern.PlayerExemptions() : filter;
    }

    /**
     * Exempt players are always filtered; vanished players only when checkOnlinePlayers is set and
     * the player is online. A null id is never filtered.
     */
    private boolean isFiltered(final UUID playerId) {
        if (playerId == null) return false;
        if (filter.isExempt(playerId)) return true;
        if (!checkOnlinePlayers) return false;
        final Player player = Bukkit.getPlayer(playerId);
        return player != null && RecordingFilters.isVanished(player);
    }

    /**
     * Accepts a null playerId; only the queue cap rejects an event. Example: with 256 pending, the
     * next call logs an overflow and returns.
     */
    void enqueue(final UUID playerId, final boolean reset) {
        if (pendingCount.get() >= MAX_QUEUED) {
            CaptureErrorLog.logError(
                    "ModernTitleClearCapture#overflow",
                    new IllegalStateException("title-clear queue full"));
            return;
        }
        queue.offer(new PendingClear(playerId, reset));
        pendingCount.incrementAndGet();
    }

    void flush() {
        // Events queued while not recording are dropped here, so they are never emitted
        // afterwards.
        if (!sink.isRecordingActive()) {
            drainQueue();
            return;
        }

        PendingClear pc;
        while ((pc = queue.poll()) != null) {
            pendingCount.decrementAndGet();
            emit(pc);
        }
    }

    private void drainQueue() {
        while (queue.poll() != null) {
            pendingCount.decrementAndGet();
        }
    }

    /**
     * Errors are caught per event, so one failing frame does not stop flush from draining and
     * emitting the rest.
     */
    private void emit(final PendingClear pc) {
        try {
            if (isFiltered(pc.player)) return;
            writer.reset();
            writer.putUuid("player", pc.player);
            // The reset field is written only when true; a plain clear omits it rather than
            // writing 0.
            if (pc.reset) {
                writer.putInt("reset", 1);
            }
            sink.writeFrame(81, -1, writer.getBuffer(), writer.getPosition());
        } catch (final Throwable t) {
            CaptureErrorLog.logError("ModernTitleClearCapture#emit", t);
        }
    }

    private static final class PendingClear {
        final UUID player;
        final boolean reset;

        PendingClear(final UUID player, final boolean reset) {
            this.player = player;
            this.reset = reset;
        }
    }
}
