/*
 * Queues title, subtitle and action-bar text handed in by offer, and writes each one as an encoded
 * event to a ChunkSink when flush runs. offer only enqueues, bounded by a counter kept beside a
 * concurrent queue, so offer and flush can be called from different threads. flush empties the
 * queue: it emits the entries while recordingActive reports true and discards them otherwise.
 * Exempt or vanished players are filtered out at emit time, and one reusable payload buffer is
 * reset for each event.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

final class TitleActionBarCapture {

    /**
     * This caps the number of entries waiting for flush. pendingCount goes up on each accepted
     * offer and down on each poll, so the cap is checked without counting the queue.
     */
    static final int MAX_QUEUED = 256;

    private static final int MAX_TEXT_LENGTH = 256;

    static final String TITLE_TYPE = "title";

    static final String SUBTITLE_TYPE = "subtitle";

    private final ChunkSink sink;
    private final boolean excludeVanished;
    private final PlayerExemptions filter;
    private final BooleanSupplier recordingActive;
    private final ConcurrentLinkedQueue<PendingTitle> pending = new ConcurrentLinkedQueue<>();
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private final EventPayloadWriter buffer = new EventPayloadWriter(1024);

    TitleActionBarCapture(ChunkSink sink,
                          boolean excludeVanished,
                          PlayerExemptions filter,
                          BooleanSupplier recordingActive) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (recordingActive == null) {
            throw new IllegalArgumentException("recordingActive must not be null");
        }
        this.sink = sink;
        this.excludeVanished = excludeVanished;
        // A null filter is replaced by a default-constructed PlayerExemptions, so isExempt can
        // call it without a null check.
        this.filter = filter == null ? new PlayerExemptions() : filter;
        this.recordingActive = recordingActive;
    }

    // Returns true when the player is excluded, in which case the title is not recorded.
    private boolean isExempt(UUID player) {
        // A null player is never exempt, so its title is still emitted.
        if (player == null) {
            return false;
        }
        if (filter.isExempt(player)) {
            return true;
        }
        // The vanish lookup touches live Bukkit players, so it runs only when excludeVanished is
        // set.
        if (!excludeVanished) {
            return false;
        }
        Player bukkitPlayer = Bukkit.getPlayer(player);
        return bukkitPlayer != null && RecordingRules.isVanished(bukkitPlayer);
    }

    /**
     * Null text is dropped. When 256 entries are already waiting, the new entry is dropped too and
     * the overflow is logged once.
     */
    void offer(int type, UUID player, String slot, String text) {
        if (text == null) {
            return;
        }
        if (pendingCount.get() >= MAX_QUEUED) {
            ReplayLog.logErrorOnce("LegacyTitleActionBarCapture#overflow",
                    new IllegalStateException("title queue full"));
            return;
        }
        pending.offer(new PendingTitle(type, player, slot, text));
        pendingCount.incrementAndGet();
    }

    void flush() {
        // When recording is off, queued entries are discarded rather than held for a later
        // recording.
        if (!recordingActive.getAsBoolean()) {
            drain();
            return;
        }
        PendingTitle title;
        while ((title = pending.poll()) != null) {
            // The counter drops before emit, so an entry that is exempt or fails still frees its
            // slot.
            pendingCount.decrementAndGet();
            emit(title);
        }
    }

    private void drain() {
        while (pending.poll() != null) {
            pendingCount.decrementAndGet();
        }
    }

    private void emit(PendingTitle title) {
        try {
            if (isExempt(title.player)) {
                return;
            }
            // One buffer is shared by every emit, so it must be reset before each event's fields
            // are written.
            buffer.reset();
            buffer.putUuid("player", title.player);
            if (title.slot != null) {
                buffer.putString("slot", title.slot);
            }
            buffer.putTruncated("text", title.text, MAX_TEXT_LENGTH);
            // Only the first getLength bytes of the backing array belong to this event.
            sink.accept(title.type, -1, buffer.getBuffer(), buffer.getLength());
        } catch (Throwable t) {
            // Any failure, including one from isExempt or the sink, is logged once and loses only
            // this entry; the loop in flush goes on to the next.
            ReplayLog.logErrorOnce("LegacyTitleActionBarCapture#emit", t);
        }
    }

    private static final class PendingTitle {
        final int type;
        final UUID player;
        final String slot;
        final String text;

        PendingTitle(int type, UUID player, String slot, String text) {
            this.type = type;
            this.player = player;
            this.slot = slot;
            this.text = text;
        }
    }
}
