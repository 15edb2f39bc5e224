// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.event;

import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player.User;

/** A packet the server has received from a client. */
public final class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(final PacketTypeCommon packetType, final Object player, final User user,
            final Object packet) {
        super(packetType, player, user, packet);
    }

    @Override
    void deliverTo(final PacketListenerAbstract listener) {
        listener.onPacketReceive(this);
    }
}
