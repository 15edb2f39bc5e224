/*
 * Registers a packet listener that forwards block-change packets to the given BlockChangeRecorder
 * and reports success as a boolean rather than throwing for runtime failures; only a null recorder
 * throws.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents;
import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;

final class BlockChangePacketRegistrar {

    private static final String REGISTER_LABEL = "BlockChangePacketRegistrar#register";

    private BlockChangePacketRegistrar() {
        // utility
    }

    /**
     * Returns false without registering when the packet library's API is absent or not yet
     * initialised; any other failure is logged once per error class and also gives false.
     */
    static boolean register(BlockChangeRecorder capture) {
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        try {
            final PacketEventsAPI api = PacketEvents.getAPI();
            if (api == null || !api.isInitialized()) {
                return false;
            }
            api.getEventManager().registerListener(new BlockChangePacketListener(capture));
            return true;
        } catch (Throwable error) {
            CaptureErrorLog.logError(REGISTER_LABEL, error);
            return false;
        }
    }
}
