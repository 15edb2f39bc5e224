// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import net.kyori.adventure.text.Component;

/** A player left. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(final Player who) {
        super(who);
    }

    private Component quitMessage;

    /** The quit message broadcast, or {@code null} for none. */
    public Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(final Component quitMessage) {
        this.quitMessage = quitMessage;
    }
}
