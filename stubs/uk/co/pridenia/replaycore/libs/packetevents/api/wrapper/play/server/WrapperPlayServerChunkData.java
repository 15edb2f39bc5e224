// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.world.chunk.Column;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** A chunk column sent to a client. */
public final class WrapperPlayServerChunkData {

    private final Column column;

    public WrapperPlayServerChunkData(final Column column) {
        this.column = column;
    }

    public WrapperPlayServerChunkData(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerChunkData.class).column);
    }

    public Column getColumn() {
        return column;
    }
}
