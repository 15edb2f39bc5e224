/*
 * Starts a swing cooldown in the shared PlayerCooldowns each time a player arm-swings or directly
 * damages an entity. Cancelled events are ignored.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;

final class LegacyPlayerAnimationListener implements Listener {

    private final PlayerCooldowns swings;

    LegacyPlayerAnimationListener(PlayerCooldowns swings) {
        if (swings == null) {
            throw new IllegalArgumentException("swings must not be null");
        }
        this.swings = swings;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        try {
            // Other animation types leave the cooldown untouched.
            if (event.getAnimationType() == PlayerAnimationType.ARM_SWING) {
                swings.startCooldown(event.getPlayer().getUniqueId());
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyPlayerAnimationListener#onPlayerAnimation", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        try {
            // For projectile hits the damager is the projectile, not the shooter, so ranged damage
            // starts no cooldown here.
            if (event.getDamager() instanceof Player) {
                swings.startCooldown(((Player) event.getDamager()).getUniqueId());
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyPlayerAnimationListener#onEntityDamageByEntity", t);
        }
    }

}
