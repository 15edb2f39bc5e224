// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.mapdecoration;

import uk.co.pridenia.replaycore.libs.packetevents.api.resources.ResourceLocation;

/** A registered map decoration (icon) type. */
public final class MapDecorationType {

    private final ResourceLocation name;

    public MapDecorationType(final ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }
}
