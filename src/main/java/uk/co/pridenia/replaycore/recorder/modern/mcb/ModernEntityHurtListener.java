/*
 * Feeds every uncancelled entity damage event, after other listeners have run, into a shared
 * HurtTracker keyed by the victim's entity id; it writes no record itself.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Passive bookkeeper that notes every uncancelled entity damage in a
 * {@link HurtTracker}. The listener emits no events itself.
 */
public final class ModernEntityHurtListener implements Listener {

    private final HurtTracker tracker;

    /**
     * Package-private; the tracker is required because every damage event dereferences it.
     */
    ModernEntityHurtListener(HurtTracker tracker) {
        if (tracker == null) {
            throw new IllegalArgumentException("tracker must not be null");
        }
        this.tracker = tracker;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Tracker failures are reported to ErrorLog rather than passed up to the event dispatcher.
        try {
            Entity victim = event.getEntity();
            tracker.recordHurt(victim.getEntityId());
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityHurtListener#onEntityDamage", t);
        }
    }
}
