package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents;
import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;

/**
 * Thin static registrar for scoreboard capture. Must be called AFTER
 * {@code PacketEvents.getAPI().init()} so the event manager is available.
 * Non-fatal on failure.
 */
final class ScoreboardPacketRegistrar {
    private static final String REGISTER_LABEL = "ScoreboardPacketRegistrar#register";

    private ScoreboardPacketRegistrar() {
    }

    /**
     * Register the scoreboard packet listener.
     *
     * @return true if registration succeeded; false if PE is not initialised
     *         or registration failed for any non-fatal reason
     */
    static boolean register(ScoreboardPacketCapture capture) {
        // A null capture throws before any API check. Every other failure returns false.
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            // A missing or uninitialized API returns false without logging; only thrown errors
            // reach CaptureErrorLog.
            if (api == null || !api.isInitialized()) {
                return false;
            }
            api.getEventManager().registerListener(new ScoreboardPacketListener(capture));
            return true;
        } catch (Throwable t) {
            CaptureErrorLog.logError(REGISTER_LABEL, t);
            return false;
        }
    }
}
