// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;

/** A thrown potion splashed. */
public class PotionSplashEvent extends EntityEvent implements Cancellable {

    private final Map<LivingEntity, Double> affectedEntities;
    private boolean cancelled;

    public PotionSplashEvent(final ThrownPotion potion, final Map<LivingEntity, Double> affectedEntities) {
        super(potion);
        this.affectedEntities = affectedEntities;
    }

    @Override
    public ThrownPotion getEntity() {
        return (ThrownPotion) entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    public ThrownPotion getPotion() {
        return getEntity();
    }

    /** The living entities the splash reaches. */
    public Collection<LivingEntity> getAffectedEntities() {
        return new ArrayList<>(affectedEntities.keySet());
    }

    /** How strongly the splash reaches {@code entity}, 0 to 1; 0 when it does not reach it. */
    public double getIntensity(final LivingEntity entity) {
        final Double intensity = affectedEntities.get(entity);
        return intensity == null ? 0.0 : intensity;
    }
}
