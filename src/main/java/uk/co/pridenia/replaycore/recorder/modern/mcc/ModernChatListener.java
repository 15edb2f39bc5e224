/*
 * Records chat from players standing in the configured arena as event 16 payloads on an EventSink,
 * governed by a PrivacyPolicy. A disabled policy records nothing. A redacting policy sends the
 * sender, recipient count and a redacted flag but no text. Otherwise the plain message is added,
 * plus the renderer's formatted line in legacy form when it holds formatting codes. Payloads use a
 * per-thread PayloadWriter, which matters since this chat event can fire off the main server
 * thread.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import uk.co.pridenia.replaycore.internal.modern.mcc.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcc.PayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.mcc.PlayerExemptions;

public final class ModernChatListener implements Listener {

    private static final int PAYLOAD_BYTES = 4096;
    /**
     * Caps only the formatted line; the plain message is written without a limit argument.
     */
    private static final int MAX_FORMATTED_CHARS = 512;

    private final EventSink sink;
    private final Arena arena;
    private final PrivacyPolicy privacy;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    private final ThreadLocal<PayloadWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new PayloadWriter(PAYLOAD_BYTES));

    public ModernChatListener(final EventSink sink, final Arena arena,
                              final PrivacyPolicy privacy) {
        this(sink, arena, privacy, false, new PlayerExemptions());
    }

    public ModernChatListener(final EventSink sink, final Arena arena,
                              final PrivacyPolicy privacy,
                              final boolean excludeVanished, final PlayerExemptions exempt) {
        if (sink == null)    throw new IllegalArgumentException("sink must not be null");
        if (arena == null)   throw new IllegalArgumentException("arena must not be null");
        if (privacy == null) throw new IllegalArgumentException("privacy must not be null");
        this.sink = sink;
        this.arena = arena;
        this.privacy = privacy;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exempt != null ? exempt : new PlayerExemptions();
    }

    private boolean suppressed(final org.bukkit.entity.Player p) {
        if (p == null) return false;
        if (exemptPlayers.contains(p.getUniqueId())) return true;
        return excludeVanished && VanishUtil.isVanished(p);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncChat(final AsyncChatEvent event) {
        try {
            // Privacy comes first, so a disabled policy skips even the arena and exemption checks.
            if (!privacy.isEnabled()) {
                return;
            }
            final Player player = event.getPlayer();
            if (!isInArena(player)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }

            final PayloadWriter w = payload()
                    .put("player", player.getUniqueId());

            // Best-effort: if viewers() throws, the recipients key is just left out.
            try {
                w.put("recipients", event.viewers().size());
            } catch (Throwable ignored) {
            }

            // Redacted payloads end here with sender, recipient count and the flag, never message
            // text.
            if (privacy.isRedacted()) {
                w.put("redacted", true);
                emit(16, player.getEntityId(), w);
                return;
            }

            String message = "";
            String formatted = "";
            // If reading or flattening the message throws, both strings stay empty and an empty
            // message is still sent; renderedLine and legacyColoured catch their own failures.
            try {
                final Component messageComponent = event.message();
                message = plainText(messageComponent);
                formatted = legacyColoured(renderedLine(event, player, messageComponent));
            } catch (Throwable ignored) {
                message = "";
            }
            w.put("redacted", false)
             .put("message", message);
            if (hasFormatting(formatted)) {
                w.put("message_fmt", formatted, MAX_FORMATTED_CHARS);
            }
            // chat message event
            emit(16, player.getEntityId(), w);
        } catch (Throwable t) {
            ErrorLog.report("ModernChatListener#onAsyncChat", t);
        }
    }

    private static String plainText(final Component component) {
        if (component == null) {
            return "";
        }
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Renders the line with the player as both source and viewer; if the renderer throws, the bare
     * message is used instead.
     */
    private static Component renderedLine(final AsyncChatEvent event, final Player player,
                                          final Component message) {
        try {
            return event.renderer().render(player, player.displayName(), message, player);
        } catch (Throwable ignored) {
            return message;
        }
    }

    /**
     * Tries legacy section-sign serialisation, then plain text, then an empty string, so the
     * caller always gets a non-null value.
     */
    private static String legacyColoured(final Component rendered) {
        if (rendered == null) {
            return "";
        }
        try {
            return LegacyComponentSerializer.legacySection().serialize(rendered);
        } catch (Throwable ignored) {
            try {
                return PlainTextComponentSerializer.plainText().serialize(rendered);
            } catch (Throwable alsoIgnored) {
                return "";
            }
        }
    }

    /**
     * A section sign starts a legacy colour or style code, so message_fmt is written only when the
     * rendered line contains at least one.
     */
    private static boolean hasFormatting(final String legacy) {
        return legacy != null && legacy.indexOf('\u00A7') >= 0;
    }

    private PayloadWriter payload() {
        return payloadBuffer.get().reset();
    }

    private void emit(final int eventId, final int attackerId, final PayloadWriter w) {
        sink.send(eventId, attackerId, w.bytes(), w.length());
    }

    /**
     * The player's location must be in the arena's world, matched by name, and within the bounds
     * tested by arena.contains.
     */
    private boolean isInArena(final Player player) {
        final Location location = player.getLocation();
        if (location == null) {
            return false;
        }
        final org.bukkit.World world = location.getWorld();
        if (world == null || !arena.getWorldName().equals(world.getName())) {
            return false;
        }
        return arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
