// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** A living entity died. */
public class EntityDeathEvent extends EntityEvent {

    public EntityDeathEvent(final LivingEntity what) {
        super(what);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }
}
