/*
 * Attaches a ParticleListener that wraps the given capture to the shared PacketEvents API once it
 * is initialized, and returns whether it was attached. An absent or uninitialized API, or any
 * logged error, gives false.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents;
import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;

final class ParticlePacketRegistrar {
    private static final String REGISTER_LABEL = "ParticlePacketRegistrar#register";

    private ParticlePacketRegistrar() {
    }

    static boolean register(ParticleCapture capture) {
        // A null capture throws before the try and is not logged.
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            if (api == null || !api.isInitialized()) {
                return false;
            }
            api.getEventManager().registerListener(new ParticleListener(capture));
            return true;
        } catch (Throwable t) {
            CaptureErrorLog.logError(REGISTER_LABEL, t);
            return false;
        }
    }
}
