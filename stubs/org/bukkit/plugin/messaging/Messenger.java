// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** The plug-in channels: which a plug-in may send on and who listens to which. */
public interface Messenger {

    /** Lets {@code plugin} send on {@code channel}. */
    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    /** Passes messages clients send on {@code channel} to {@code listener}. */
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
