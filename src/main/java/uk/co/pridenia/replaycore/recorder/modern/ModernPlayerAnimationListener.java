package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;

/**
 * Feeds swing activity into a {@link PresenceTracker}: every
 * {@link PlayerAnimationEvent} with type {@code ARM_SWING} marks the player
 * present, and so does a player dealing damage to an entity.
 */
final class ModernPlayerAnimationListener implements Listener {

    /**
     * Every handler here only marks players present. No arena, exempt or vanish filter applies.
     */
    private final PresenceTracker swings;

    ModernPlayerAnimationListener(PresenceTracker swings) {
        this.swings = swings;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        try {
            // Animation types other than ARM_SWING are ignored.
            if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
            swings.markPresent(event.getPlayer().getUniqueId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernPlayerAnimationListener#onPlayerAnimation", t);
        }
    }

    /** A player who damages an entity is marked present. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        try {
            // Only a player as the direct damager counts. A player's projectile is the damager
            // itself, so it does not mark the shooter present.
            if (!(event.getDamager() instanceof Player)) return;
            Player attacker = (Player) event.getDamager();
            swings.markPresent(attacker.getUniqueId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernPlayerAnimationListener#onEntityDamageByEntity", t);
        }
    }
}
