/*
 * Passes the entity id of every non-cancelled damage event to the HurtListener tracker. There is
 * no arena or player filtering and no payload, and any failure is logged to CaptureErrorLog
 * instead of propagating.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public final class ModernEntityHurtListener implements Listener {

    private final HurtListener tracker;

    /**
     * Package-private, so only code in this package can create it. A null tracker is rejected
     * immediately.
     */
    ModernEntityHurtListener(HurtListener tracker) {
        if (tracker == null) {
            throw new IllegalArgumentException("tracker must not be null");
        }
        this.tracker = tracker;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            Entity entity = event.getEntity();
            // Covers all damage causes and all entity types, including players.
            tracker.recordHurt(entity.getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityHurtListener#onEntityDamage", t);
        }
    }
}
