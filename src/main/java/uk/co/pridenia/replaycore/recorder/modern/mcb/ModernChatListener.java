/*
 * Records chat from in-arena players as op 16, keyed by the sender's entity id. Nothing is
 * recorded when privacy.b() is false. When privacy.c() is true only redacted=true is written, and
 * the text is never read. Otherwise the plain message is written, plus a legacy colour-coded
 * rendering, capped at MAX_FORMATTED_CHARS, when it contains section-sign codes. AsyncChatEvent
 * can fire off the main thread, so the payload builder is held per thread.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import uk.co.pridenia.replaycore.internal.modern.mcb.ae;
import uk.co.pridenia.replaycore.internal.modern.mcb.by;
import uk.co.pridenia.replaycore.internal.modern.mcb.c;

/**
 * Chat capture (op 16) from Paper's {@link AsyncChatEvent}.
 */
public final class ModernChatListener implements Listener {

    private static final int PAYLOAD_BYTES = 4096;
    /**
     * Limit passed with message_fmt to ae.a.
     */
    private static final int MAX_FORMATTED_CHARS = 512;

    private final ah sink;
    private final c arena;
    private final bo privacy;

    private final boolean excludeVanished;

    private final by exemptPlayers;

    private final ThreadLocal<ae> payloadBuffer =
            ThreadLocal.withInitial(() -> new ae(PAYLOAD_BYTES));

    public ModernChatListener(ah sink, c arena, bo privacy) {
        this(sink, arena, privacy, false, new by());
    }

    public ModernChatListener(ah sink, c arena, bo privacy,
                              boolean excludeVanished,
                              by exemptPlayers) {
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
        this.exemptPlayers = exemptPlayers == null
                ? new by() : exemptPlayers;
    }

    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.a(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && bx.a(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        try {
            // When b() is false the event is dropped before the arena check.
            if (!privacy.b()) {
                return;
            }
            Player player = event.getPlayer();
            if (!isInArena(player)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }

            ae payload = payload()
                    .a("player", player.getUniqueId());

            // The recipient count is optional: if viewers() throws, the key is simply left out.
            try {
                payload.a("recipients",
                        event.viewers().size());
            } catch (Throwable ignored) {
            }

            if (privacy.c()) {
                payload.a("redacted", true);
            } else {
                String message = "";
                String formatted = "";
                // formatted is assigned last, so any throw leaves it as "" and resets message to
                // "". The payload then carries an empty message and no message_fmt.
                try {
                    Component component = event.message();
                    message = plainText(component);

                    Component rendered = renderedLine(event, player,
                            component);
                    formatted = legacyColoured(rendered);
                } catch (Throwable ignored) {
                    message = "";
                }
                payload.a("redacted", false)
                        .a("message", message);
                if (hasFormatting(formatted)) {
                    payload.a("message_fmt", formatted,
                            MAX_FORMATTED_CHARS);
                }
            }
            emit(16,
                    player.getEntityId(), payload);
        } catch (Throwable t) {
            ac.a("ModernChatListener#onAsyncChat", t);
        }
    }

    private static String plainText(Component component) {
        if (component == null) {
            return "";
        }
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Runs the event's renderer with the player as both source and viewer and the display name as
     * the source name. On failure it returns the bare message, so the formatted line then has no
     * name prefix.
     */
    private static Component renderedLine(AsyncChatEvent event,
                                          Player player,
                                          Component message) {
        try {
            return event.renderer().render(player,
                    player.displayName(), message, player);
        } catch (Throwable t) {
            return message;
        }
    }

    /**
     * Falls back to plain text when legacy serialization throws; plain text has no section signs,
     * so hasFormatting then rejects it.
     */
    private static String legacyColoured(Component component) {
        if (component == null) {
            return "";
        }
        try {
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (Throwable t) {
            try {
                return PlainTextComponentSerializer.plainText().serialize(component);
            } catch (Throwable t2) {
                return "";
            }
        }
    }

    /**
     * A line with no section-sign code is written only as message.
     */
    private static boolean hasFormatting(String formatted) {
        return formatted != null && formatted.indexOf('\u00A7') >= 0;
    }

    private ae payload() {
        return payloadBuffer.get().a();
    }

    private void emit(int op, int entityId, ae payload) {
        sink.a(op, entityId, payload.b(), payload.c());
    }

    /**
     * Same arena test as the anvil listener, using the sender's current location.
     */
    private boolean isInArena(Player player) {
        Location location = player.getLocation();
        return location != null
                && location.getWorld() != null
                && arena.a().equals(location.getWorld().getName())
                && arena.a(location.getX(), location.getY(), location.getZ());
    }
}
