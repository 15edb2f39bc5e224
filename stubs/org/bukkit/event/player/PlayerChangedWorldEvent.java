// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** A player moved to another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {

    private final World from;

    public PlayerChangedWorldEvent(final Player player, final World from) {
        super(player);
        this.from = from;
    }

    /** The world the player left. */
    public World getFrom() {
        return from;
    }
}
