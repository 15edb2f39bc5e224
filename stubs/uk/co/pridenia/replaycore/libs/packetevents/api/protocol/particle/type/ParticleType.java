// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.type;

import uk.co.pridenia.replaycore.libs.packetevents.api.resources.ResourceLocation;

/** A registered particle type. */
public final class ParticleType {

    private final ResourceLocation name;

    public ParticleType(final ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }
}
