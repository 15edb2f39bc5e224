package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;

/**
 * Records title / subtitle / action-bar packets.
 *
 * <p>Title times ({@code SetTitleTimes}) are remembered per player and
 * attached as extra fields to that player's subsequent title packets.
 *
 * <p>Events are queued into a fixed-capacity queue and emitted by
 * {@link #flush()}. Beyond the queue cap, frames are dropped and a
 * {@code CaptureErrorLog} row is written.
 */
final class TitleActionBarCapture {

    /** Maximum entries in the queue. Beyond this, frames are dropped. */
    static final int MAX_QUEUED = 256;

    /** Maximum entries in {@link #timesByPlayer}. */
    static final int MAX_TIMES_ENTRIES = 256;

    /** Maximum encoded text length per packet. */
    private static final int MAX_TEXT_LENGTH = 256;

    /** Slot value for title text. */
    static final String TITLE_KEY = "title";

    /** Slot value for subtitle text. */
    static final String SUBTITLE_KEY = "subtitle";

    private final RecordSink sink;
    /**
     * Whether {@link #isFiltered} should also check the online player
     * with {@link RecordingFilters#isVanished}.
     */
    private final boolean checkOnlinePlayers;
    private final uk.co.pridenia.replaycore.internal.modern.PlayerExemptions filter;
    private final ConcurrentLinkedQueue<PendingTitle> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger pendingCount
            = new AtomicInteger(0);

    /**
     * Per-player fade-in / stay / fade-out (ticks). Stored when a
     * title-times packet fires and attached to that player's next
     * title or subtitle packets.
     */
    private final Map<UUID, TitleTimes> timesByPlayer = new ConcurrentHashMap<>();

    /**
     * A single writer is reused for every emit and is touched only from flush().
     */
    private final LegacyEventWriter writer;

    /** Constructor with an empty exemption filter and no live Bukkit lookup. */
    TitleActionBarCapture(final RecordSink sink) {
        this(sink, false, new uk.co.pridenia.replaycore.internal.modern.PlayerExemptions());
    }

    /** Wires the exemption filter and the optional live-player vanish
     * check; a null filter is replaced by an empty one. */
    TitleActionBarCapture(final RecordSink sink,
                          final boolean checkOnlinePlayers,
                          final uk.co.pridenia.replaycore.internal.modern.PlayerExemptions filter) {
        // Only the sink is required; a null filter becomes an empty exemption set.
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        this.sink = sink;
        this.writer = new LegacyEventWriter(1024);
        this.checkOnlinePlayers = checkOnlinePlayers;
        this.filter = filter == null ? new uk.co.pridenia.replaycore.internal.modern.PlayerExemptions() : filter;
    }

    /**
     * A null player is never filtered. Exemption is checked first, and the Bukkit lookup runs only
     * when checkOnlinePlayers is set. An offline player counts as not vanished.
     */
    private boolean isFiltered(final UUID playerId) {
        if (playerId == null) return false;
        if (filter.isExempt(playerId)) return true;
        if (!checkOnlinePlayers) return false;
        final Player player = Bukkit.getPlayer(playerId);
        return player != null && RecordingFilters.isVanished(player);
    }

    /** Build a snapshot of the packet payload and enqueue for emission. */
    void enqueue(final int type,
                 final UUID playerId,
                 final String component,
                 final String serialisedText) {
        // Null text is dropped, but the empty string that serializeComponent returns for a null
        // component or failed serialisation is still queued.
        if (serialisedText == null) return;
        // At 256 pending titles every new one is logged and dropped until the next flush.
        if (pendingCount.get() >= MAX_QUEUED) {
            CaptureErrorLog.logError(
                    "ModernTitleActionBarCapture#overflow",
                    new IllegalStateException("title queue full"));
            return;
        }
        // Snapshot per-player times at enqueue time so the emitted
        // packet matches the *current* timing, not whatever state
        // happens to live by the time the queue drains.
        final TitleTimes times = (type == 78 && playerId != null)
                ? timesByPlayer.get(playerId)
                : null;

        // Slot, text and times are captured now; only the filter decision is made later, at emit
        // time.
        queue.offer(new PendingTitle(
                type, playerId, component, serialisedText, times));
        pendingCount.incrementAndGet();
    }

    /**
     * Records the per-player timing from a title-times packet. The
     * player's following type {@code 78} packets carry these times as
     * extra fields.
     *
     * <p>Bounded by {@link #MAX_TIMES_ENTRIES}. When full, rows of
     * players no longer online are pruned first; if still full, an
     * existing row for the same player is still updated, but a NEW
     * player's first call is dropped and logged.
     */
    void recordTimes(final UUID playerId,
                     final int fadeInTicks,
                     final int stayTicks,
                     final int fadeOutTicks) {
        // A null recipient cannot be keyed, so the timing is ignored.
        if (playerId == null) return;
        if (timesByPlayer.size() >= MAX_TIMES_ENTRIES
                && !timesByPlayer.containsKey(playerId)
                && Bukkit.getServer() != null) {
            timesByPlayer.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
        }
        // Example: with 256 online players stored, a stored player's update still goes through,
        // but the 257th distinct player is logged and ignored.
        if (timesByPlayer.size() >= MAX_TIMES_ENTRIES
                && !timesByPlayer.containsKey(playerId)) {
            CaptureErrorLog.logError(
                    "ModernTitleActionBarCapture#timesOverflow",
                    new IllegalStateException("title-times map full"));
            return;
        }
        // Replaces any earlier timing for this player; later type 78 packets pick up the new
        // values.
        timesByPlayer.put(playerId, new TitleTimes(fadeInTicks, stayTicks, fadeOutTicks));
    }

    /** Drain: emit any pending packets onto {@link RecordSink}. */
    void flush() {
        // Not recording: pending titles are discarded, not held for a later session.
        if (!sink.isRecordingActive()) {
            drainQueue();
            return;
        }

        PendingTitle pt;
        while ((pt = queue.poll()) != null) {
            pendingCount.decrementAndGet();
            emit(pt);
        }
    }

    private void drainQueue() {
        while (queue.poll() != null) {
            pendingCount.decrementAndGet();
        }
    }

    private void emit(final PendingTitle pt) {
        try {
            // The filter is applied at emit time, so exemption or vanish state at flush decides,
            // not the state at enqueue.
            if (isFiltered(pt.player)) return;
            writer.reset();
            writer.putUuid("player", pt.player);
            // Action-bar entries (type 79) carry no slot, so the field is left out.
            if (pt.slot != null) {
                writer.putString("slot", pt.slot);
            }
            // Text is cut to 256 characters in the frame.
            writer.putTruncated("text", pt.text, MAX_TEXT_LENGTH);
            // Times are emitted only on title show, and only if a
            // title-times packet has been seen for this player.
            if (pt.times != null) {
                writer.putInt("fade_in", pt.times.fadeIn);
                writer.putInt("stay", pt.times.stay);
                writer.putInt("fade_out", pt.times.fadeOut);
            }
            // The frame type is the one queued: 78 for title or subtitle, 79 for action bar.
            sink.writeFrame(pt.type, -1, writer.getBuffer(), writer.getPosition());
        } catch (final Throwable t) {
            CaptureErrorLog.logError("ModernTitleActionBarCapture#emit", t);
        }
    }

    /**
     * Serialises an Adventure {@link Component} into the section-mark
     * legacy-styled form. Falls back to plain text if legacy
     * serialisation throws, and to an empty string if that throws too.
     */
    static String serializeComponent(final Component component) {
        // A null component is recorded as empty text, not skipped.
        if (component == null) return "";
        try {
            // Legacy form keeps colours and styles as section-sign codes. The plain-text fallback
            // keeps only the words.
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (final Throwable t) {
            CaptureErrorLog.logError("ModernTitleActionBarCapture#legacySerialize", t);
            try {
                return PlainTextComponentSerializer.plainText().serialize(component);
            } catch (final Throwable t2) {
                CaptureErrorLog.logError("ModernTitleActionBarCapture#plainSerialize", t2);
                return "";
            }
        }
    }

    /** Internal queue cell. */
    private static final class PendingTitle {
        final int type;
        final UUID player;
        final String slot;
        final String text;
        final TitleTimes times;

        PendingTitle(final int type,
                     final UUID player,
                     final String slot,
                     final String text,
                     final TitleTimes times) {
            this.type = type;
            this.player = player;
            this.slot = slot;
            this.text = text;
            this.times = times;
        }
    }

    /** Per-player fade-in / stay / fade-out, in ticks. */
    private static final class TitleTimes {
        final int fadeIn;
        final int stay;
        final int fadeOut;

        TitleTimes(final int fadeIn, final int stay, final int fadeOut) {
            this.fadeIn = fadeIn;
            this.stay = stay;
            this.fadeOut = fadeOut;
        }
    }
}
