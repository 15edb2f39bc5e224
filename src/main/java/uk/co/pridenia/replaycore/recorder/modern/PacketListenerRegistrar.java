package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents;
import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;

/**
 * Wires {@link MapPacketCapture} into the live PacketEvents bus.
 *
 * <p>Requires PacketEvents to be already initialised on the platform. Returns false when
 * PacketEvents is absent, not initialised, or registration fails.
 */
final class PacketListenerRegistrar {

    private PacketListenerRegistrar() {
    }

    /**
     * Registers a map-packet listener with the global PacketEvents manager. Returns true on
     * success; any failure degrades to false.
     */
    static boolean register(MapPacketCapture capture) {
        // A null capture is a caller error, so it throws instead of degrading to false like every
        // other failure.
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        // Throwable also catches linkage errors when the PacketEvents classes cannot be loaded.
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            if (api == null || !api.isInitialized()) {
                // PacketEvents not being ready is an expected state, not an error.
                return false;
            }
            // Each call creates and registers a new listener instance.
            api.getEventManager().registerListener(new MapPacketListener(capture));
            return true;
        } catch (Throwable t) {
            // A registrar failure is unexpected, so it goes through the capture error log.
            CaptureErrorLog.logError("MapPacketRegistrar#register", t);
            return false;
        }
    }
}
