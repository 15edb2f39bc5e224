// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api;

/** Holder of the shared PacketEvents instance. */
public final class PacketEvents {

    private static volatile PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    /** The installed instance, or {@code null} before one is set. */
    public static PacketEventsAPI<?> getAPI() {
        return api;
    }

    public static void setAPI(final PacketEventsAPI<?> instance) {
        api = instance;
    }
}
