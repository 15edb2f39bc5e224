/*
 * Records server-wide system chat as replay frames: broadcast messages and player join and quit
 * messages are rendered as legacy-formatted text, cut to MAX_TEXT_CHARS and written as frame 80.
 * Every handler first checks the system-chat capture setting, and join and quit messages are
 * dropped for exempt players and, when excludeVanished is set, for vanished ones. Each handler
 * catches every failure and logs it once per site and error class, so a capture error never
 * propagates into the event. Each thread has its own payload writer, so handlers on different
 * threads never share a buffer.
 */
package uk.co.pridenia.replaycore.recorder.modern;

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

import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

public final class ModernSystemChatListener implements Listener {

        /**
         * Longest text kept per frame; putTruncated cuts longer messages to this length.
         */
        static final int MAX_TEXT_CHARS = 256;

        private static final int PAYLOAD_BYTES = 1024;

        private final RecordSink sink;
        private final CaptureSettings privacy;

        /**
         * When true, join and quit messages of players that RecordingFilters reports as vanished
         * are not recorded.
         */
        private final boolean excludeVanished;

        private final PlayerExemptions exemptPlayers;

        /**
         * One writer per thread, reset before each use, so a handler on any thread writes into a
         * buffer no other thread touches.
         */
        private final ThreadLocal<LegacyEventWriter> payloadBuffer =
                ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

        public ModernSystemChatListener(RecordSink sink,
                                        CaptureSettings privacy,
                                        boolean excludeVanished,
                                        PlayerExemptions exemptPlayers) {
                if (sink == null) {
                        throw new IllegalArgumentException("sink must not be null");
                }
                if (privacy == null) {
                        throw new IllegalArgumentException("privacy must not be null");
                }
                this.sink = sink;
                this.privacy = privacy;
                this.excludeVanished = excludeVanished;
                // A null exemption list is replaced by a new PlayerExemptions instance, so
                // suppressed can call it without a null check.
                this.exemptPlayers = exemptPlayers == null ? new PlayerExemptions() : exemptPlayers;
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onBroadcastMessage(BroadcastMessageEvent event) {
                try {
                        // The setting is read on each event rather than cached at construction.
                        if (!privacy.getCaptureSystemChat()) {
                                return;
                        }
                        if (event.isCancelled()) { // defensive — ignoreCancelled already guards
                                return;
                        }
                        // A broadcast has no single player, so no exemption or vanish check
                        // applies here.
                        emit(event.message());
                } catch (Throwable t) {
                        CaptureErrorLog.logError("ModernSystemChatListener#onBroadcastMessage", t);
                }
        }

        /**
         * Join events cannot be cancelled, so no ignoreCancelled filter is set; a join message set
         * to null writes nothing.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onPlayerJoin(PlayerJoinEvent event) {
                try {
                        if (!privacy.getCaptureSystemChat()) {
                                return;
                        }
                        if (suppressed(event.getPlayer())) {
                                return;
                        }
                        Component text = joinMessage(event);
                        if (text == null) {
                                return;
                        }
                        emit(text);
                } catch (Throwable t) {
                        CaptureErrorLog.logError("ModernSystemChatListener#onPlayerJoin", t);
                }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onPlayerQuit(PlayerQuitEvent event) {
                try {
                        if (!privacy.getCaptureSystemChat()) {
                                return;
                        }
                        if (suppressed(event.getPlayer())) {
                                return;
                        }
                        Component text = quitMessage(event);
                        if (text == null) {
                                return;
                        }
                        emit(text);
                } catch (Throwable t) {
                        CaptureErrorLog.logError("ModernSystemChatListener#onPlayerQuit", t);
                }
        }

        /**
         * A null player is never suppressed; exemption is checked first and applies even when
         * excludeVanished is false.
         */
        private boolean suppressed(Player player) {
                if (player == null) {
                        return false;
                }
                if (exemptPlayers.isExempt(player.getUniqueId())) {
                        return true;
                }
                return excludeVanished && RecordingFilters.isVanished(player);
        }

        /**
         * Prefers the Adventure accessor; if that throws, for example where the method does not
         * exist, the String getter is called by reflection and wrapped as a plain text component.
         * A null message or a second failure gives null, and then nothing is written.
         */
        private static Component joinMessage(PlayerJoinEvent event) {
                try {
                        return event.joinMessage();
                } catch (Throwable error) {
                        // fall back to the String accessor via reflection
                }
                try {
                        Object raw = PlayerJoinEvent.class.getMethod("getJoinMessage").invoke(event);
                        return raw == null ? null : Component.text(raw.toString());
                } catch (Throwable firstError) {
                        return null;
                }
        }

        /**
         * Same two-step lookup as joinMessage, applied to the quit message.
         */
        private static Component quitMessage(PlayerQuitEvent event) {
                try {
                        return event.quitMessage();
                } catch (Throwable error) {
                        // fall back to the String accessor via reflection
                }
                try {
                        Object raw = PlayerQuitEvent.class.getMethod("getQuitMessage").invoke(event);
                        return raw == null ? null : Component.text(raw.toString());
                } catch (Throwable firstError) {
                        return null;
                }
        }

        /**
         * An empty rendering writes nothing, so no frame ever carries empty text.
         */
        private void emit(Component message) {
                if (message == null) {
                        return;
                }
                String text = renderComponent(message);
                if (text.isEmpty()) {
                        return;
                }
                LegacyEventWriter writer = payloadBuffer.get()
                        .reset()
                        .putTruncated("sc", text, MAX_TEXT_CHARS);
                // The length passed is the writer's current position, not the 1024-byte buffer
                // capacity, so only the written bytes form the frame.
                sink.writeFrame(
                        80,
                        -1,
                        writer.getBuffer(),
                        writer.getPosition()
                );
        }

        /**
         * Same fallback chain as legacyText in the boss-bar capture: section-sign legacy codes
         * first, then plain text, then ""; each failure is logged once per site and error class.
         */
        static String renderComponent(Component message) {
                if (message == null) {
                        return "";
                }
                try {
                        return LegacyComponentSerializer.legacySection().serialize(message);
                } catch (Throwable error) {
                        CaptureErrorLog.logError("ModernSystemChatListener#legacySerialize", error);
                }
                try {
                        return PlainTextComponentSerializer.plainText().serialize(message);
                } catch (Throwable error) {
                        CaptureErrorLog.logError("ModernSystemChatListener#plainSerialize", error);
                }
                return "";
        }
}
