// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.Particle;
import uk.co.pridenia.replaycore.libs.packetevents.api.util.Vector3d;
import uk.co.pridenia.replaycore.libs.packetevents.api.util.Vector3f;

/** Particles shown at a position with a random spread. */
public final class WrapperPlayServerParticle {

    private final Particle<?> particle;
    private final Vector3d position;
    private final Vector3f offset;
    private final int particleCount;

    public WrapperPlayServerParticle(final Particle<?> particle, final Vector3d position, final Vector3f offset,
            final int particleCount) {
        this.particle = particle;
        this.position = position;
        this.offset = offset;
        this.particleCount = particleCount;
    }

    /**
     * This stub copies the held wrapper's fields instead of decoding bytes, and it keeps no speed
     * or long-distance flag, both of which the library's wrapper carries.
     */
    public WrapperPlayServerParticle(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerParticle.class));
    }

    private WrapperPlayServerParticle(final WrapperPlayServerParticle sent) {
        this(sent.particle, sent.position, sent.offset, sent.particleCount);
    }

    public Particle<?> getParticle() {
        return particle;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Vector3f getOffset() {
        return offset;
    }

    public int getParticleCount() {
        return particleCount;
    }
}
