// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import uk.co.pridenia.replaycore.libs.packetevents.api.util.Vector3i;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** One changed block. */
public final class WrapperPlayServerBlockChange {

    private final Vector3i blockPosition;

    public WrapperPlayServerBlockChange(final Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public WrapperPlayServerBlockChange(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerBlockChange.class).blockPosition);
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }
}
