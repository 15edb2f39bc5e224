/*
 * Attaches a boss-event packet listener that wraps the given capture to the shared PacketEvents
 * API, but only once that API reports it is initialized. It returns whether the listener was
 * attached; an absent or uninitialized API gives false, and any error is logged under
 * REGISTER_LABEL.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents;
import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;

/**
 * Registers the boss event packet listener on the running PE API.
 * Non-fatal on failure.
 */
final class BossEventPacketRegistrar {
    private static final String REGISTER_LABEL = "BossEventPacketRegistrar#register";

    private BossEventPacketRegistrar() {
    }

    static boolean register(ModernBossEventPacketCapture capture) {
        // A null capture throws before the try, so it is never logged.
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            if (api == null || !api.isInitialized()) {
                return false;
            }
            api.getEventManager().registerListener(new ModernBossEventPacketListener(capture));
            return true;
        } catch (Throwable t) {
            CaptureErrorLog.logError(REGISTER_LABEL, t);
            return false;
        }
    }
}
