// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player chatted (fired off the main thread). */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private final String message;
    private final Set<Player> players;
    private boolean cancelled;

    public AsyncPlayerChatEvent(final Player who, final String message, final Set<Player> players) {
        super(who);
        this.message = message;
        this.players = players;
    }

    public String getMessage() {
        return message;
    }

    /** The players who will see the message; listeners may remove some. */
    public Set<Player> getRecipients() {
        return players;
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
