// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.event;

import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player.User;

/**
 * One packet on its way to or from a connection. The packet travels as the wrapper its sender
 * filled in; a wrapper constructor taking the event reads its fields back from it.
 */
public abstract class ProtocolPacketEvent {

    private final PacketTypeCommon packetType;
    private final Object player;
    private final User user;
    private final Object packet;

    /**
     * @param player the platform player of the connection, or {@code null} before it has one
     * @param packet the wrapper describing the packet's contents
     */
    protected ProtocolPacketEvent(final PacketTypeCommon packetType, final Object player,
            final User user, final Object packet) {
        this.packetType = packetType;
        this.player = player;
        this.user = user;
        this.packet = packet;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public Object getPlayer() {
        return player;
    }

    public User getUser() {
        return user;
    }

    /** The packet's contents as {@code wrapperType}; a packet of another kind fails to decode. */
    public <W> W getPacket(final Class<W> wrapperType) {
        if (!wrapperType.isInstance(packet)) {
            throw new IllegalStateException("packet " + packetType + " cannot be read as "
                    + wrapperType.getSimpleName());
        }
        return wrapperType.cast(packet);
    }

    abstract void deliverTo(PacketListenerAbstract listener);
}
