// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** Several changed blocks of one chunk section. */
public final class WrapperPlayServerMultiBlockChange {

    /** One changed block, in world coordinates. */
    public static final class EncodedBlock {

        private final int x;
        private final int y;
        private final int z;

        public EncodedBlock(final int x, final int y, final int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }
    }

    private final EncodedBlock[] blocks;

    public WrapperPlayServerMultiBlockChange(final EncodedBlock[] blocks) {
        this.blocks = blocks;
    }

    public WrapperPlayServerMultiBlockChange(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerMultiBlockChange.class).blocks);
    }

    public EncodedBlock[] getBlocks() {
        return blocks;
    }
}
