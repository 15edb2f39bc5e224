// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plug-in channel messages. */
public interface PluginMessageListener {

    /** {@code player}'s connection carried {@code message} on {@code channel}. */
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
