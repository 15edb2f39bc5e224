/*
 * Inspects every outgoing packet and acts only on five title-related packet types: text-bearing
 * ones are serialised to legacy strings and queued in TitleActionBarCapture with the recipient's
 * UUID, while timing packets update the per-player times directly through recordTimes. The unified
 * TITLE packet is split by action into the same calls as the dedicated packets, so both packet
 * shapes produce identical capture events. Every exception, including wrapper decoding failures,
 * is caught and logged, so a bad packet only loses its own capture and never interrupts the send.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.UUID;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player.User;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerActionBar;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerSetTitleSubtitle;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerSetTitleText;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerSetTitleTimes;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerTitle;

/**
 * PacketEvents listener that forwards every title / subtitle /
 * action-bar packet the server sends to {@link TitleActionBarCapture}.
 *
 * <p>Events fire per recipient; the recipient's UUID is attached to each
 * captured packet. Title text and subtitle are recorded as type {@code 78},
 * action-bar text as type {@code 79}, and title-times packets update the
 * per-player timing in the capture.
 */
final class TitleActionBarPacketListener extends PacketListenerAbstract {

    private final TitleActionBarCapture capture;

    TitleActionBarPacketListener(final TitleActionBarCapture capture) {
        // MONITOR priority; the listener only reads packet contents and never changes or cancels
        // the event.
        super(PacketListenerPriority.MONITOR);
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        this.capture = capture;
    }

    @Override
    public void onPacketSend(final PacketSendEvent event) {
        // A single catch covers wrapper construction, serialisation and enqueueing, so any failure
        // costs only this one packet's capture.
        try {
            final PacketTypeCommon packetType = event.getPacketType();

            // Packet types are compared by identity against the PacketType constants; any other
            // type falls through without constructing a wrapper.
            if (packetType == PacketType.Play.Server.SET_TITLE_TEXT) {
                final WrapperPlayServerSetTitleText packet = new WrapperPlayServerSetTitleText(event);
                // Title and subtitle both use type 78 and differ only by slot; enqueue attaches
                // the recipient's last recorded times to every type 78 event.
                forward(event, 78, "title", TitleActionBarCapture.serializeComponent(packet.getTitle()));
            } else if (packetType == PacketType.Play.Server.SET_TITLE_SUBTITLE) {
                final WrapperPlayServerSetTitleSubtitle packet = new WrapperPlayServerSetTitleSubtitle(event);
                forward(event, 78, "subtitle", TitleActionBarCapture.serializeComponent(packet.getSubtitle()));
            } else if (packetType == PacketType.Play.Server.ACTION_BAR) {
                final WrapperPlayServerActionBar packet = new WrapperPlayServerActionBar(event);
                // Action-bar text is type 79 with a null slot, so emit writes no slot field and
                // enqueue attaches no times.
                forward(event, 79, null, TitleActionBarCapture.serializeComponent(packet.getActionBarText()));
            } else if (packetType == PacketType.Play.Server.SET_TITLE_TIMES) {
                final WrapperPlayServerSetTitleTimes packet = new WrapperPlayServerSetTitleTimes(event);
                // Times bypass the queue and are stored immediately, so they affect only title
                // packets enqueued after this one; a null recipient is ignored by recordTimes.
                capture.recordTimes(recipientOf(event),
                        packet.getFadeInTicks(),
                        packet.getStayTicks(),
                        packet.getFadeOutTicks());
            } else if (packetType == PacketType.Play.Server.TITLE) {
                handleTitlePacket(event);
            }
        } catch (final Throwable t) {
            CaptureErrorLog.logError("ModernTitleActionBarPacketListener#onPacketSend", t);
        }
    }

    /**
     * The unified {@code Title} packet bundles text and timing in one
     * packet. Each action maps to the same capture call as the
     * dedicated packets.
     */
    private void handleTitlePacket(final PacketSendEvent event) {
        // Runs inside onPacketSend's try, so decoding failures here are logged there; actions
        // other than the four handled below produce nothing.
        final WrapperPlayServerTitle packet = new WrapperPlayServerTitle(event);
        final WrapperPlayServerTitle.TitleAction action = packet.getAction();

        if (action == WrapperPlayServerTitle.TitleAction.SET_TITLE) {
            forward(event, 78, "title",
                    TitleActionBarCapture.serializeComponent(packet.getTitle()));
        } else if (action == WrapperPlayServerTitle.TitleAction.SET_SUBTITLE) {
            forward(event, 78, "subtitle",
                    TitleActionBarCapture.serializeComponent(packet.getSubtitle()));
        } else if (action == WrapperPlayServerTitle.TitleAction.SET_ACTION_BAR) {
            forward(event, 79, null,
                    TitleActionBarCapture.serializeComponent(packet.getActionBar()));
        } else if (action == WrapperPlayServerTitle.TitleAction.SET_TIMES_AND_DISPLAY) {
            // SET_TIMES_AND_DISPLAY records only the timing and enqueues no frame of its own.
            capture.recordTimes(recipientOf(event),
                    packet.getFadeInTicks(),
                    packet.getStayTicks(),
                    packet.getFadeOutTicks());
        }
    }

    private void forward(final PacketSendEvent event,
                         final int type,
                         final String component,
                         final String serialisedText) {
        // Each forwarded event carries the recipient resolved from this event, which is null when
        // no user is bound.
        capture.enqueue(type, recipientOf(event), component, serialisedText);
    }

    /** Resolves the per-recipient UUID from the {@link User} bound to {@code event}. */
    private UUID recipientOf(final PacketSendEvent event) {
        try {
            final User user = event.getUser();
            // A missing User yields a null UUID; enqueue still queues the text but attaches no
            // times, and emit never filters a null player.
            return user != null ? user.getUUID() : null;
        } catch (final Throwable t) {
            // Lookup failures are logged separately and treated like a missing user, so the text
            // is still captured.
            CaptureErrorLog.logError("ModernTitleActionBarPacketListener#recipient", t);
            return null;
        }
    }
}
