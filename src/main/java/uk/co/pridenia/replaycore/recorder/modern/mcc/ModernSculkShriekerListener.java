/*
 * Hands the block of every uncancelled BlockReceiveGameEvent to the block-change listener's sculk
 * shrieker capture at MONITOR priority. Any throwable is caught and reported. The handler does no
 * filtering of its own.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockReceiveGameEvent;

final class ModernSculkShriekerListener implements Listener {
    private final ModernBlockChangeListener blocks;

    ModernSculkShriekerListener(ModernBlockChangeListener blocks) {
        // Rejecting null here means the handler never dereferences a missing block listener.
        if (blocks == null) throw new IllegalArgumentException("blocks must not be null");
        this.blocks = blocks;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockReceiveGameEvent(BlockReceiveGameEvent event) {
        try {
            blocks.captureSculkShriekerActivation(event.getBlock());
        } catch (Throwable t) {
            ac.a("ModernSculkShriekerListener#onBlockReceiveGameEvent", t);
        }
    }
}
