package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents;
import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;

/**
 * Registers the client settings packet listener on the PE API.
 * Non-fatal: returns false when PE is absent or not initialized.
 */
final class ClientSettingsPacketRegistrar {

    private ClientSettingsPacketRegistrar() {
    }

    /**
     * Needs no capture, so nothing here throws. A missing or uninitialized API returns false
     * silently, and thrown errors are logged.
     */
    static boolean register() {
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            if (api == null || !api.isInitialized()) {
                return false;
            }
            api.getEventManager().registerListener(new ModernSettingsListener());
            return true;
        } catch (Throwable t) {
            CaptureErrorLog.logError("ClientSettingsPacketRegistrar#register", t);
            return false;
        }
    }
}
