/*
 * Records server broadcasts and player join and quit messages for a replay: each one becomes a
 * legacy section-coded string, is written with the key "sc" into a per-thread ae, and is handed to
 * sink. Every handler returns early when privacy.f() is false. Every handler catches any Throwable
 * and passes it to ac.a, so a recording failure never reaches the server's event dispatch. Join
 * and quit messages, but not broadcasts, are skipped for players in exemptPlayers, or for whom
 * bx.a returns true when excludeVanished is set.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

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

import uk.co.pridenia.replaycore.internal.modern.mcb.ae;
import uk.co.pridenia.replaycore.internal.modern.mcb.by;

public final class ModernSystemChatListener implements Listener {

    /**
     * Length limit passed with the text into the payload write in emit; it caps text length, not
     * bytes.
     */
    static final int MAX_TEXT_CHARS = 256;

    private static final int PAYLOAD_BYTES = 1024;

    private final ah sink;
    private final bo privacy;
    private final boolean excludeVanished;
    private final by exemptPlayers;
    /**
     * Each event thread builds one ae with PAYLOAD_BYTES on first use and reuses it for every
     * later message, so threads never share an instance.
     */
    private final ThreadLocal<ae> payloadBuffer = ThreadLocal.withInitial(
            () -> new ae(PAYLOAD_BYTES));

    public ModernSystemChatListener(
            ah sink,
            bo privacy,
            boolean excludeVanished,
            by exempt
    ) {
        // A null sink or privacy fails at construction rather than at the first event.
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (privacy == null) {
            throw new IllegalArgumentException("privacy must not be null");
        }
        this.sink = sink;
        this.privacy = privacy;
        this.excludeVanished = excludeVanished;
        // A null exempt set is replaced by an empty by, so suppressed can query it without a null
        // check.
        this.exemptPlayers = exempt == null ? new by() : exempt;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroadcastMessage(BroadcastMessageEvent event) {
        try {
            if (!privacy.f()) {
                return;
            }
            // With ignoreCancelled Bukkit normally skips cancelled events, so this check repeats
            // that same condition.
            if (event.isCancelled()) {
                return;
            }
            emit(event.message());
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#onBroadcastMessage", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            if (!privacy.f()) {
                return;
            }
            if (suppressed(event.getPlayer())) {
                return;
            }
            Component message = joinMessage(event);
            // Null means the server hides the line or both getters failed; nothing is recorded.
            if (message == null) {
                return;
            }
            emit(message);
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#onPlayerJoin", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            if (!privacy.f()) {
                return;
            }
            if (suppressed(event.getPlayer())) {
                return;
            }
            Component message = quitMessage(event);
            if (message == null) {
                return;
            }
            emit(message);
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#onPlayerQuit", t);
        }
    }

    /**
     * A null player is never suppressed. Exempt UUIDs win regardless of excludeVanished, and bx.a
     * is only called when excludeVanished is true because && short-circuits.
     */
    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.a(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && bx.a(player);
    }

    /**
     * The Adventure getter is tried first; if it throws, getJoinMessage is called reflectively and
     * its string wrapped as a text component. If both fail the result is null.
     */
    private static Component joinMessage(PlayerJoinEvent event) {
        try {
            return event.joinMessage();
        } catch (Throwable ignored) {
            // Older servers only expose the legacy string getter.
            try {
                Object s = PlayerJoinEvent.class.getMethod("getJoinMessage").invoke(event);
                return s == null ? null : Component.text(s.toString());
            } catch (Throwable ignored2) {
                return null;
            }
        }
    }

    /**
     * Same two-step lookup as joinMessage, using the quit getters.
     */
    private static Component quitMessage(PlayerQuitEvent event) {
        try {
            return event.quitMessage();
        } catch (Throwable ignored) {
            // Older servers only expose the legacy string getter.
            try {
                Object s = PlayerQuitEvent.class.getMethod("getQuitMessage").invoke(event);
                return s == null ? null : Component.text(s.toString());
            } catch (Throwable ignored2) {
                return null;
            }
        }
    }

    private void emit(Component message) {
        if (message == null) {
            return;
        }
        String text = renderComponent(message);
        // Empty renders are dropped so no blank entries reach sink.
        if (text.isEmpty()) {
            return;
        }
        // For example, a yellow broadcast "Hi" renders as "§eHi" and is written under "sc" with
        // limit 256; payload.b() and payload.c() then go to sink.a with 80 and -1.
        ae payload = payloadBuffer.get().a().a("sc", text, MAX_TEXT_CHARS);
        sink.a(80, -1,
                payload.b(), payload.c());
    }

    /**
     * Legacy output keeps colours as section codes ("§eHi"). If it throws, the error is reported
     * and plain text drops formatting ("Hi"); if that also fails, "" is returned, which emit
     * ignores.
     */
    static String renderComponent(Component message) {
        if (message == null) {
            return "";
        }
        try {
            return LegacyComponentSerializer.legacySection().serialize(message);
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#legacySerialize", t);
        }
        try {
            return PlainTextComponentSerializer.plainText().serialize(message);
        } catch (Throwable t) {
            ac.a("ModernSystemChatListener#plainSerialize", t);
            return "";
        }
    }
}
