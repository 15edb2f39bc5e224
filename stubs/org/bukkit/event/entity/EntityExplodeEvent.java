// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity (TNT, a creeper) exploded. */
public class EntityExplodeEvent extends EntityEvent implements Cancellable {

    private final Location location;
    private final List<Block> blocks;
    private final float yield;
    private boolean cancelled;

    public EntityExplodeEvent(final Entity what, final Location location, final List<Block> blocks, final float yield) {
        super(what);
        this.location = location;
        this.blocks = blocks;
        this.yield = yield;
    }

    public Location getLocation() {
        return location;
    }

    /** The blocks the explosion destroys; listeners may remove some. */
    public List<Block> blockList() {
        return blocks;
    }

    /** The share of destroyed blocks that drop as items. */
    public float getYield() {
        return yield;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }
}
