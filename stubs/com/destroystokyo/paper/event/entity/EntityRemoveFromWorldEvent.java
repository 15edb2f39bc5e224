// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package com.destroystokyo.paper.event.entity;

/** An entity was removed from a world (unloaded or killed). */
public class EntityRemoveFromWorldEvent extends org.bukkit.event.entity.EntityEvent {

    public EntityRemoveFromWorldEvent(final org.bukkit.entity.Entity entity) {
        super(entity);
    }
}
