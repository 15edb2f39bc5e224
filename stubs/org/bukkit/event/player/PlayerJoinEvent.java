// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import net.kyori.adventure.text.Component;

/** A player joined. */
public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(final Player playerJoined) {
        super(playerJoined);
    }

    private Component joinMessage;

    /** The join message broadcast, or {@code null} for none. */
    public Component joinMessage() {
        return joinMessage;
    }

    public void joinMessage(final Component joinMessage) {
        this.joinMessage = joinMessage;
    }
}
