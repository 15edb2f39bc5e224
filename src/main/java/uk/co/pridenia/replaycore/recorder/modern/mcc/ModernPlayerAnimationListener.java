/*
 * Feeds swing timing into swings. Both an arm-swing animation and a melee hit by a player call
 * swings.a with the player's UUID and a tick duration based on the main-hand item. The damage
 * handler first calls swings.b for the damager and does nothing when it returns true. Failures are
 * handed to ac.a.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;

final class ModernPlayerAnimationListener implements Listener {

    private final bt swings;

    ModernPlayerAnimationListener(bt swings) {
        // No null check here, so a null swings only surfaces as an exception caught inside the
        // handlers.
        this.swings = swings;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        try {
            // Every animation type other than ARM_SWING is ignored.
            if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
                return;
            }
            Player p = event.getPlayer();
            swings.a(p.getUniqueId(), swingDurationTicks(p));
        } catch (Throwable t) {
            ac.a("ModernPlayerAnimationListener#onPlayerAnimation", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        try {
            // Only direct player damagers count; a projectile hit has the projectile as damager
            // and is ignored.
            if (!(event.getDamager() instanceof Player)) {
                return;
            }
            Player damager = (Player) event.getDamager();
            if (swings.b(damager.getUniqueId())) {
                return;
            }

            swings.a(damager.getUniqueId(), swingDurationTicks(damager));
        } catch (Throwable t) {
            ac.a("ModernPlayerAnimationListener#onEntityDamageByEntity", t);
        }
    }

    /**
     * Matches the material's name as a string, so an item name this server lacks simply falls
     * through to 6. Example: NETHERITE_SPEAR gives 23, an empty hand gives 6, and any exception
     * also gives 6.
     */
    private static int swingDurationTicks(Player player) {
        try {
            switch (player.getInventory().getItemInMainHand().getType().name()) {
                case "WOODEN_SPEAR":   return 13;
                case "STONE_SPEAR":    return 15;
                case "COPPER_SPEAR":   return 17;
                case "IRON_SPEAR":
                case "GOLDEN_SPEAR":   return 19;
                case "DIAMOND_SPEAR":  return 21;
                case "NETHERITE_SPEAR": return 23;
                default:               return 6;
            }
        } catch (Throwable t) {
            return 6;
        }
    }
}
