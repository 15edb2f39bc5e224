package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockReceiveGameEvent;

/**
 * Bridge from {@code BlockReceiveGameEvent} to the block-change capture path, so sculk shrieker
 * activations are recorded. Errors in the handler are caught and logged.
 */
final class ModernSculkShriekerListener implements Listener {

    private final ModernBlockChangeListener blocks;

    ModernSculkShriekerListener(ModernBlockChangeListener blocks) {
        // Fails at construction rather than on the first event.
        if (blocks == null) {
            throw new IllegalArgumentException("blocks must not be null");
        }
        this.blocks = blocks;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockReceiveGameEvent(BlockReceiveGameEvent event) {
        // Every received game event is forwarded without filtering. Only the block is passed on.
        try {
            blocks.captureSculkShriekerActivation(event.getBlock());
        } catch (Throwable throwable) {
            CaptureErrorLog.logError("ModernSculkShriekerListener#onBlockReceiveGameEvent", throwable);
        }
    }
}
