// Stand-in of the Paper server for this project's tests and runs: the plug-in channels.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The channels plug-ins registered to send on and the listeners of incoming channels. A message a
 * client sends is handed to {@link #receive}; one a plug-in sends must be on a channel it
 * registered for sending.
 */
public final class StandInMessenger implements Messenger {

    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();

    @Override
    public void registerOutgoingPluginChannel(final Plugin plugin, final String channel) {
        outgoing.add(channel);
    }

    @Override
    public void registerIncomingPluginChannel(final Plugin plugin, final String channel,
                                              final PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Whether some plug-in may send on {@code channel}. */
    public boolean isOutgoingChannelRegistered(final String channel) {
        return outgoing.contains(channel);
    }

    /** Delivers a message {@code player}'s client sent on {@code channel} to that channel's listeners. */
    public void receive(final String channel, final Player player, final byte[] message) {
        for (final PluginMessageListener listener : new ArrayList<>(incoming.getOrDefault(channel, List.of()))) {
            listener.onPluginMessageReceived(channel, player, message.clone());
        }
    }
}
