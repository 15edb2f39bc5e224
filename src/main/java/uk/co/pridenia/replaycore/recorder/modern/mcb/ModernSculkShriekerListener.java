/*
 * Forwards each uncancelled block game-event reception to ModernBlockChangeListener as a possible
 * sculk shrieker activation, reporting any Throwable to ErrorReporter instead of letting it reach
 * the event bus.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockReceiveGameEvent;

final class ModernSculkShriekerListener implements Listener {
    private final ModernBlockChangeListener blocks;

    /**
     * A null delegate is rejected at construction, so the handler never needs to check it.
     */
    ModernSculkShriekerListener(ModernBlockChangeListener blocks) {
        if (blocks == null) {
            throw new IllegalArgumentException("blocks must not be null");
        }
        this.blocks = blocks;
    }

    /**
     * Every such event is forwarded without filtering by block type, and the delegate receives
     * only the block.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockReceiveGameEvent(BlockReceiveGameEvent event) {
        try {
            blocks.captureSculkShriekerActivation(event.getBlock());
        } catch (Throwable t) {
            ErrorReporter.report("ModernSculkShriekerListener#onBlockReceiveGameEvent", t);
        }
    }
}
