// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Something a player did or that happened to a player. */
public abstract class PlayerEvent extends Event {

    protected Player player;

    protected PlayerEvent(final Player who) {
        this.player = who;
    }

    public final Player getPlayer() {
        return player;
    }
}
