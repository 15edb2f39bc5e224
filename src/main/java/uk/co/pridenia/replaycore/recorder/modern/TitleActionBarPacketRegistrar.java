package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents;
import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;

/**
 * Thin static registrar for title + action-bar capture. Must be called
 * AFTER {@code PacketEvents.getAPI().init()} so the event manager is available.
 * Non-fatal on failure.
 */
final class TitleActionBarPacketRegistrar {
    private static final String REGISTER_LABEL = "TitleActionBarPacketRegistrar#register";

    private TitleActionBarPacketRegistrar() {
    }

    /**
     * Register the title + action-bar packet listener.
     *
     * @return true if registration succeeded; false if PE is not initialised
     *         or registration failed for any non-fatal reason
     */
    static boolean register(TitleActionBarCapture capture) {
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            if (api == null || !api.isInitialized()) {
                return false;
            }
            // A null capture throws first. An absent or uninitialized API returns false without
            // logging, and a thrown error is logged and returns false.
            api.getEventManager().registerListener(new TitleActionBarPacketListener(capture));
            return true;
        } catch (Throwable t) {
            CaptureErrorLog.logError(REGISTER_LABEL, t);
            return false;
        }
    }
}
