// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player moved. */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {

    private final Location from;
    /**
     * Final in this stub, so listeners cannot change the destination, unlike Bukkit, whose event
     * has setFrom and setTo.
     */
    private final Location to;
    private boolean cancelled;

    public PlayerMoveEvent(final Player player, final Location from, final Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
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
