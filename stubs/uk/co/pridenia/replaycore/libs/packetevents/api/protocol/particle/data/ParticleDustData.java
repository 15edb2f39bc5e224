// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.data;

/** Dust colour, each channel 0..1. */
public final class ParticleDustData implements ParticleData {

    private final float red;
    private final float green;
    private final float blue;

    public ParticleDustData(final float red, final float green, final float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }
}
