// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

/** Something in a world: a player, a mob, a dropped item. */
public interface Entity {

    /** The scheduler that runs tasks on the tick of the region holding this entity. */
    EntityScheduler getScheduler();
}
