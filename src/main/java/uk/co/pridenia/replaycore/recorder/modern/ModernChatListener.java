package uk.co.pridenia.replaycore.recorder.modern;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Records player chat from {@link AsyncChatEvent} as a discrete event (type {@code 16}).
 *
 * <p>The {@code message} field is the plain text of the message, extracted with
 * {@link PlainTextComponentSerializer}. When the rendered chat line carries formatting, it is also
 * stored with its {@code §}-codes under {@code message_fmt}, converted by
 * {@link LegacyComponentSerializer}.</p>
 *
 * <p>Nothing is recorded unless chat capture is enabled in the {@link CaptureSettings}; with
 * redaction enabled only {@code redacted = true} is stored, never the text. Only senders inside the
 * arena are recorded.</p>
 */
public final class ModernChatListener implements Listener {

    /** Capacity of the per-thread payload buffer, {@value} bytes. */
    private static final int PAYLOAD_BYTES = 4096;

    /** Cap on the recorded formatted ({@code §}-coded) line. */
    private static final int MAX_FORMATTED_CHARS = 512;

    private final RecordSink sink;
    private final Arena arena;
    /** Chat capture and redaction settings. */
    private final CaptureSettings privacy;
    /** Whether a vanished sender's chat is left out of the recording. */
    private final boolean excludeVanished;
    /** Players exempt from this recorder; nothing is recorded for them. */
    private final PlayerExemptions exemptPlayers;

    /** Per-thread payload buffer — reset between events, no per-event allocation in steady-state. */
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
        ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

    /** Records vanished players and uses an empty exemption set. */
    public ModernChatListener(
        final RecordSink sink,
        final Arena arena,
        final CaptureSettings privacy) {
        this(sink, arena, privacy, false, new PlayerExemptions());
    }

    /** Full constructor; a null exemption set means no exemptions. */
    public ModernChatListener(
        final RecordSink sink,
        final Arena arena,
        final CaptureSettings privacy,
        final boolean excludeVanished,
        final PlayerExemptions exemptPlayers) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        if (privacy == null) {
            throw new IllegalArgumentException("privacy must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.privacy = privacy;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptPlayers != null ? exemptPlayers : new PlayerExemptions();
    }

    /**
     * Whether nothing should be recorded for {@code sender}: always for an exempt player, and for a
     * vanished one when {@code excludeVanished} is set.
     */
    private boolean suppressed(final Player sender) {
        if (sender == null) {
            return false;
        }
        if (exemptPlayers.isExempt(sender.getUniqueId())) {
            return true;
        }
        return excludeVanished && RecordingFilters.isVanished(sender);
    }

    /**
     * Fired (async) for every chat message. Records the sender, the recipient count and either the
     * message or the redaction flag.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR,
                                    ignoreCancelled = true)
    public void onAsyncChat(final AsyncChatEvent event) {
        try {
            // Record chat only when chat capture is enabled.
            if (!privacy.getCaptureChat()) {
                return;
            }
            final Player sender = event.getPlayer();
            if (!isInArena(sender)) {
                return;
            }
            if (suppressed(sender)) {
                return;
            }

            // The sender UUID is always the first field.
            final LegacyEventWriter w = payload().putUuid("player", sender.getUniqueId());
            // Best effort: the recipient count is optional.
            try {
                // A viewers() failure leaves out the recipients key but keeps the rest of the
                // record.
                w.putInt("recipients", event.viewers().size());
            } catch (Throwable ignored) {
                // A viewers() failure must not cost the message.
            }
            if (privacy.getRedactChat()) {
                // Redacted: record that a message was sent, never its text.
                w.putBoolean("redacted", true);
            } else {
                // The plain-text body, plus the rendered line's §-coded form when it is formatted.
                String plain = "";
                String formatted = "";
                try {
                    final Component message = event.message();
                    // If anything in this block throws, plain is reset to empty even when it had
                    // already been computed.
                    plain = plainText(message);
                    formatted = legacyColoured(renderedLine(event, sender, message));
                } catch (Throwable ignored) {
                    // A failure degrades to an empty body rather than dropping the whole record.
                    plain = "";
                }
                // redacted=false is written explicitly, so every chat record carries the flag
                // either way.
                w.putBoolean("redacted", false).putString("message", plain);
                // message_fmt is stored only when the rendered line contains a § code. An
                // unformatted line is kept only as the plain message, capped at 512 characters.
                if (hasFormatting(formatted)) {
                    w.putTruncated("message_fmt", formatted, MAX_FORMATTED_CHARS);
                }
            }
            emit(16, sender.getEntityId(), w);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernChatListener#onAsyncChat", t);
        }
    }

    /** The message's plain text via Adventure's plain-text serializer; empty for a null message. */
    private static String plainText(final Component message) {
        if (message == null) {
            return "";
        }
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    /**
     * The chat line as the event's renderer draws it for the sender, with the sender as viewer.
     * Falls back to the bare message if rendering fails.
     */
    private static Component renderedLine(final AsyncChatEvent event, final Player sender, final Component message) {
        try {
            // The sender is passed as both the source and the viewer, so the line is rendered as
            // the sender would see it.
            return event.renderer().render(sender, sender.displayName(), message, sender);
        } catch (Throwable renderFailed) {
            return message;
        }
    }

    /** The line as a §-coded string; plain text if that fails, else empty. */
    private static String legacyColoured(final Component line) {
        if (line == null) {
            return "";
        }
        try {
            return LegacyComponentSerializer.legacySection().serialize(line);
        } catch (Throwable t) {
            try {
                // The plain-text fallback usually has no § code, so hasFormatting normally drops
                // it.
                return PlainTextComponentSerializer.plainText().serialize(line);
            } catch (Throwable alsoNo) {
                return "";
            }
        }
    }

    /** {@code true} when the string contains a § formatting code. */
    private static boolean hasFormatting(final String coloured) {
        return coloured != null && coloured.indexOf('\u00A7') >= 0;
    }

    /** The reused, cleared payload buffer for the current event. */
    private LegacyEventWriter payload() {
        return payloadBuffer.get().reset();
    }

    /** Hands the built payload to the sink as {@code (eventType, entityId, bytes, length)}. */
    private void emit(final int eventType, final int entityId, final LegacyEventWriter w) {
        sink.writeFrame(eventType, entityId, w.getBuffer(), w.getPosition());
    }

    /**
     * Whether the sender's location is in the arena's world and inside its bounds.
     */
    private boolean isInArena(final Player player) {
        // The sender's location is read from the thread that delivers this async event.
        final Location loc = player.getLocation();
        return loc != null
            && loc.getWorld() != null
            && arena.worldName().equals(loc.getWorld().getName())
            && arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
