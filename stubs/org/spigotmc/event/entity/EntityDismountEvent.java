// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.spigotmc.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

/** An entity got off another. */
public class EntityDismountEvent extends EntityEvent {

    private final Entity dismounted;

    public EntityDismountEvent(final Entity what, final Entity dismounted) {
        super(what);
        this.dismounted = dismounted;
    }

    public Entity getDismounted() {
        return dismounted;
    }
}
