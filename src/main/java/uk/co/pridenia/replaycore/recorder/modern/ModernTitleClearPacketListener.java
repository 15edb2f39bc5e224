/*
 * Watches outgoing packets and, for each clear-titles packet, hands the recipient's UUID and the
 * packet's reset flag to a title-clear capture. Failures while reading the packet or its recipient
 * are logged, not rethrown, and an unresolved recipient is passed on as null.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.UUID;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player.User;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerClearTitles;

/**
 * Captures server-sent {@code CLEAR_TITLES} packets, passing the recipient and the reset flag
 * on to the title capture.
 */
final class ModernTitleClearPacketListener extends PacketListenerAbstract {

    private final TitleClearCapture capture;

    ModernTitleClearPacketListener(TitleClearCapture capture) {
        super(PacketListenerPriority.MONITOR);
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        this.capture = capture;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        try {
            // Other packet types return here, before any wrapper is built.
            if (event.getPacketType() != PacketType.Play.Server.CLEAR_TITLES) {
                return;
            }
            WrapperPlayServerClearTitles packet =
                    new WrapperPlayServerClearTitles(event);
            // The recipient is resolved separately, so a failed lookup still enqueues the clear
            // with a null UUID.
            capture.enqueue(resolveRecipient(event), packet.getReset());
        } catch (Throwable t) {
            // Catching Throwable keeps capture faults out of the packet send path.
            CaptureErrorLog.logError(
                    "ModernTitleClearPacketListener#onPacketSend", t);
        }
    }

    private UUID resolveRecipient(PacketSendEvent event) {
        try {
            User user = event.getUser();
            return user != null ? user.getUUID() : null;
        } catch (Throwable t) {
            CaptureErrorLog.logError(
                    "ModernTitleClearPacketListener#recipient", t);
            // Returning null lets the caller carry on rather than abandon the clear.
            return null;
        }
    }
}
