// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package com.destroystokyo.paper.event.entity;

/** An entity was added to a world (loaded or spawned). */
public class EntityAddToWorldEvent extends org.bukkit.event.entity.EntityEvent {

    public EntityAddToWorldEvent(final org.bukkit.entity.Entity entity) {
        super(entity);
    }
}
