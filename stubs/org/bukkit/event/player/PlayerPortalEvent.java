// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player went through a portal. */
public class PlayerPortalEvent extends PlayerTeleportEvent {

    public PlayerPortalEvent(final Player player, final Location from, final Location to, final TeleportCause cause) {
        super(player, from, to, cause);
    }
}
