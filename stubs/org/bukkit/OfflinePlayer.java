// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player known to the server, online or not. */
public interface OfflinePlayer {

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or {@code null} when offline. */
    Player getPlayer();
}
