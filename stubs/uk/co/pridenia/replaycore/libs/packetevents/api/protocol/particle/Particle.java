// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle;

import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.data.ParticleData;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.type.ParticleType;

/** A particle type with its type-specific data. */
public final class Particle<T extends ParticleData> {

    private final ParticleType type;
    private final T data;

    /** @param data the type's data, or {@code null} for a type that carries none */
    public Particle(final ParticleType type, final T data) {
        this.type = type;
        this.data = data;
    }

    public ParticleType getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
