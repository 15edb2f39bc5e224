// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A potion effect of an entity was added, changed or removed. */
public class EntityPotionEffectEvent extends EntityEvent implements org.bukkit.event.Cancellable {

    /** What happened to the effect. */
    public enum Action {
        ADDED,
        CHANGED,
        CLEARED,
        REMOVED
    }

    /** Why it happened. */
    public enum Cause {
        AREA_EFFECT_CLOUD,
        ARROW,
        BEACON,
        COMMAND,
        EXPIRATION,
        FOOD,
        MILK,
        PLUGIN,
        POTION_DRINK,
        POTION_SPLASH,
        TOTEM,
        UNKNOWN
    }

    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private final Cause cause;
    private final Action action;

    public EntityPotionEffectEvent(final LivingEntity entity, final PotionEffect oldEffect,
            final PotionEffect newEffect, final Cause cause, final Action action) {
        super(entity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.cause = cause;
        this.action = action;
    }

    /** The effect after the change, or {@code null} when removed. */
    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public Cause getCause() {
        return cause;
    }

    public Action getAction() {
        return action;
    }

    /** The type of the effect that changed. */
    public PotionEffectType getModifiedType() {
        return oldEffect != null ? oldEffect.getType() : newEffect.getType();
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }
}
