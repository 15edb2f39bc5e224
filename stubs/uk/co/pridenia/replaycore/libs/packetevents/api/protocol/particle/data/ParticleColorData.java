// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.data;

/** A packed ARGB colour. */
public final class ParticleColorData implements ParticleData {

    private final int color;

    public ParticleColorData(final int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
