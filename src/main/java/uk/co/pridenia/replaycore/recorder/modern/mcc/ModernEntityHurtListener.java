/*
 * Passes the entity id of each non-cancelled damage event to a HurtTracker, in any world and at
 * any location, and logs failures instead of throwing them.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Reports every non-cancelled entity damage event to a {@link HurtTracker} by entity ID.
 */
public final class ModernEntityHurtListener implements Listener {

    private final HurtTracker tracker;

    /**
     * This constructor is package-private. A null tracker fails with IllegalArgumentException.
     */
    ModernEntityHurtListener(HurtTracker tracker) {
        if (tracker == null) {
            throw new IllegalArgumentException("tracker must not be null");
        }
        this.tracker = tracker;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            Entity entity = event.getEntity();
            // Any entity type counts, and no arena or suppression filter is applied.
            tracker.recordHurt(entity.getEntityId());
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityHurtListener#onEntityDamage", t);
        }
    }
}
