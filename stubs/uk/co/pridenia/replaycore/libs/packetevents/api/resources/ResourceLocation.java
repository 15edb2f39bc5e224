// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.resources;

/** A namespaced id such as {@code minecraft:flame}. */
public final class ResourceLocation {

    private final String namespace;
    private final String key;

    public ResourceLocation(final String namespace, final String key) {
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
