/*
 * Records server-wide system chat, meaning broadcasts and join and quit messages, by turning each
 * message component into section-sign legacy text and handing it to the sink through a per-thread
 * payload buffer, with the string "sc" and a 256-character limit. The three handlers run at
 * MONITOR priority, so they see the message as it stands after other listeners have changed it.
 * Each handler returns early when privacy.f() is false. Join and quit messages are also dropped
 * for players in the exempt set and, when excludeVanished is set, for players bx.a accepts. Any
 * Throwable in a handler body goes to ac.a instead of back to the event caller.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.BroadcastMessageEvent;

import uk.co.pridenia.replaycore.internal.modern.mcc.ae;
import uk.co.pridenia.replaycore.internal.modern.mcc.by;

public final class ModernSystemChatListener implements Listener {

    /** Maximum number of characters of message text written to a payload. */
    static final int MAX_TEXT_CHARS = 256;

    private final ah sink;
    private final bo privacy;
    private final boolean excludeVanished;
    private final by exemptPlayers;

    /**
     * If handlers run on more than one thread, ThreadLocal gives each thread its own ae instance,
     * so emit can reuse a buffer across calls without two threads writing into the same one.
     */
    private final ThreadLocal<ae> payloadBuffer = ThreadLocal.withInitial(
            () -> new ae(1024));

    public ModernSystemChatListener(ah sink, bo privacy,
                                    boolean excludeVanished, by exemptPlayers) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (privacy == null) {
            throw new IllegalArgumentException("privacy must not be null");
        }
        this.sink = sink;
        this.privacy = privacy;
        this.excludeVanished = excludeVanished;
        // A null argument is replaced with a new by(), so suppressed can call exemptPlayers.a
        // without a null check.
        this.exemptPlayers = exemptPlayers == null ? new by() : exemptPlayers;
    }

    // ---- Broadcast ------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroadcastMessage(BroadcastMessageEvent event) {
        try {
            // Broadcasts skip the exempt and vanish checks because this event carries no player to
            // test.
            if (!privacy.f()) return;
            if (event.isCancelled()) return;
            Component message = event.message();
            emit(message);
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#onBroadcastMessage", t);
        }
    }

    // ---- Join -----------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            if (!privacy.f()) return;
            // The player is checked before the message is read, so a suppressed player's join text
            // is never rendered or recorded.
            if (suppressed(event.getPlayer())) return;
            Component joinMessage = joinMessage(event);
            // joinMessage yields null when the message was removed or when neither accessor works,
            // and then nothing is recorded.
            if (joinMessage == null) return;
            emit(joinMessage);
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#onPlayerJoin", t);
        }
    }

    // ---- Quit -----------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            if (!privacy.f()) return;
            if (suppressed(event.getPlayer())) return;
            Component quitMessage = quitMessage(event);
            if (quitMessage == null) return;
            emit(quitMessage);
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#onPlayerQuit", t);
        }
    }

    // ---- Suppression ----------------------------------------------------

    private boolean suppressed(Player player) {
        // A null player counts as not suppressed, so the message is still recorded.
        if (player == null) return false;
        if (exemptPlayers.a(player.getUniqueId())) return true;
        // The vanish test runs only when excludeVanished was set at construction, while the exempt
        // set applies in every case.
        if (excludeVanished && bx.a(player)) return true;
        return false;
    }

    // ---- Component accessors --------------------------------------------

    private static Component joinMessage(PlayerJoinEvent event) {
        try {
            // The Component accessor is tried first. Any Throwable, including an Error such as
            // NoSuchMethodError on servers that lack the method, switches to the reflective string
            // getter.
            return event.joinMessage();
        } catch (Throwable ignored) {
            // Without the Component accessor, fall back to the legacy
            // string getter looked up reflectively.
            try {
                Object component = PlayerJoinEvent.class.getMethod("getJoinMessage")
                        .invoke(event);
                return component == null ? null : Component.text(component.toString());
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Mirrors joinMessage for the quit event: the Component accessor first, then the reflective
     * getter, and null if both fail.
     */
    private static Component quitMessage(PlayerQuitEvent event) {
        try {
            return event.quitMessage();
        } catch (Throwable ignored) {
            try {
                Object component = PlayerQuitEvent.class.getMethod("getQuitMessage")
                        .invoke(event);
                return component == null ? null : Component.text(component.toString());
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    // ---- Emission -------------------------------------------------------

    private void emit(Component message) {
        if (message == null) {
            return;
        }
        String text = renderComponent(message);
        // Empty output, whether from an empty message or from both serializers failing, produces
        // no payload at all.
        if (text.isEmpty()) {
            return;
        }
        ae buffer = payloadBuffer.get();
        ae payload = buffer.a().a("sc", text, MAX_TEXT_CHARS);
        // payload.b() and payload.c() are read from the buffer that was just filled for this
        // message, and they are passed together with the fixed values 80 and -1.
        sink.a(
                80,
                -1,
                payload.b(),
                payload.c());
    }

    /**
     * Renders the component as legacy text with section-sign colour codes.
     * If the legacy serializer fails, plain text is used instead; if that
     * fails too, an empty string is returned.
     */
    static String renderComponent(Component component) {
        if (component == null) {
            return "";
        }
        try {
            // For example, a component holding the text "Hi" coloured green serializes to "§aHi".
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#legacySerialize", t);
        }
        try {
            return PlainTextComponentSerializer.plainText().serialize(component);
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#plainSerialize", t);
            return "";
        }
    }
}
