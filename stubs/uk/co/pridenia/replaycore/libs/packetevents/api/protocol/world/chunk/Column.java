// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.world.chunk;

/** A chunk column, addressed by chunk coordinates. */
public final class Column {

    private final int x;
    private final int z;

    public Column(final int x, final int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
