package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents;
import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;

/**
 * Thin static registrar for modern-path title clear capture. Must be called
 * AFTER {@code PacketEvents.getAPI().init()} so the event manager is available.
 * Non-fatal on failure; mirrors {@link TitleActionBarPacketRegistrar}.
 */
final class TitleClearPacketRegistrar {
    private static final String REGISTER_LABEL = "TitleClearPacketRegistrar#register";

    private TitleClearPacketRegistrar() {
    }

    /**
     * Register the modern-path title clear listener.
     *
     * @return true if registration succeeded; false if PE is not initialised
     *         or registration failed for any non-fatal reason
     */
    static boolean register(TitleClearCapture capture) {
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            if (api == null || !api.isInitialized()) {
                return false;
            }
            // Same contract as the title and action-bar registrar: a null capture throws, a
            // missing or uninitialized API returns false quietly, and a thrown error is logged and
            // returns false.
            api.getEventManager().registerListener(new ModernTitleClearPacketListener(capture));
            return true;
        } catch (Throwable t) {
            CaptureErrorLog.logError(REGISTER_LABEL, t);
            return false;
        }
    }
}
