package uk.co.pridenia.replaycore.recorder.modern.mcb;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;

/**
 * Marks player arm swings in the {@link SwingTracker}.
 *
 * <p>A swing is marked on {@link PlayerAnimationType#ARM_SWING} animations, and on
 * {@link EntityDamageByEntityEvent} where a player is the damager and is not already
 * marked as swinging. The swing duration depends on the item in the main hand.
 */
final class ModernPlayerAnimationListener implements Listener {

    private final SwingTracker swings;

    ModernPlayerAnimationListener(final SwingTracker swings) {
        this.swings = swings;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerAnimation(final PlayerAnimationEvent event) {
        try {
            if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
                return; // only the arm-swing animation counts as a swing
            }
            final Player player = event.getPlayer();
            // Applies to every player's arm swing; nothing here checks arena or exemptions.
            swings.markSwing(player.getUniqueId(), swingDurationTicks(player));
        } catch (Throwable ignored) {
            // a recording failure must not propagate into the event pipeline
            ErrorLog.report("ModernPlayerAnimationListener#onPlayerAnimation", ignored);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(final EntityDamageByEntityEvent event) {
        try {
            if (!(event.getDamager() instanceof Player)) {
                return;
            }
            final Player damager = (Player) event.getDamager();
            // Skipping while a swing is active keeps a hit that follows an ARM_SWING from marking
            // it a second time.
            if (swings.isSwinging(damager.getUniqueId())) {
                return; // the swing already marked covers this hit
            }
            // A hit with no marked swing still counts as one.
            swings.markSwing(damager.getUniqueId(), swingDurationTicks(damager));
        } catch (Throwable ignored) {
            ErrorLog.report("ModernPlayerAnimationListener#onEntityDamageByEntity", ignored);
        }
    }

    private static int swingDurationTicks(final Player player) {
        try {
            // Switching on name() strings rather than Material constants compiles even where the
            // API lacks these materials. An empty hand reads AIR and gets the default.
            return switch (player.getInventory().getItemInMainHand().getType().name()) {
                case "WOODEN_SPEAR" -> 13;
                case "STONE_SPEAR" -> 15;
                case "COPPER_SPEAR" -> 17;
                // Spear tiers step by 2 ticks from 13 to 23, and iron and golden share 19.
                case "IRON_SPEAR", "GOLDEN_SPEAR" -> 19;
                case "DIAMOND_SPEAR" -> 21;
                case "NETHERITE_SPEAR" -> 23;
                default -> 6;
            };
        } catch (Throwable ignored) {
            // Any failure reading the held item falls back to the plain 6-tick swing.
            return 6;
        }
    }
}
