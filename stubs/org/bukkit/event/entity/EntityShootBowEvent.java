// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** A living entity shot a bow. */
public class EntityShootBowEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    public EntityShootBowEvent(final LivingEntity shooter) {
        super(shooter);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    private ItemStack bow;

    public EntityShootBowEvent(final LivingEntity shooter, final ItemStack bow) {
        this(shooter);
        this.bow = bow;
    }

    /** The bow or crossbow shot with, or {@code null}. */
    public ItemStack getBow() {
        return bow;
    }
}
