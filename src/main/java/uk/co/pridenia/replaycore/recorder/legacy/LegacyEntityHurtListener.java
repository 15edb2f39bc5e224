/*
 * Adds the entity id of every entity that takes uncancelled damage to an IntGenerationSet, with no
 * arena or player filtering; failures are logged through ReplayLog instead of being thrown.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

import uk.co.pridenia.replaycore.internal.legacy.IntGenerationSet;

public final class LegacyEntityHurtListener implements Listener {

    private final IntGenerationSet tracker;

    /**
     * A null tracker is rejected with IllegalArgumentException.
     */
    LegacyEntityHurtListener(IntGenerationSet tracker) {
        if (tracker == null) {
            throw new IllegalArgumentException("tracker must not be null");
        }
        this.tracker = tracker;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            Entity entity = event.getEntity();
            tracker.add(entity.getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityHurtListener#onEntityDamage", t);
        }
    }
}
