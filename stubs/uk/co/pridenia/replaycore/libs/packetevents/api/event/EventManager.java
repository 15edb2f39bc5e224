// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered packet listeners and hands each packet event to them, ordered by priority
 * (MONITOR last) and, within one priority, by registration order. Packets arrive on network
 * threads, so the list is safe to read while listeners are added.
 */
public final class EventManager {

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<PacketListenerAbstract>();

    public synchronized void registerListener(final PacketListenerAbstract listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        int index = listeners.size();
        while (index > 0 && listeners.get(index - 1).priority().ordinal() > listener.priority().ordinal()) {
            index--;
        }
        listeners.add(index, listener);
    }

    public synchronized void unregisterAllListeners() {
        listeners.clear();
    }

    /** Delivers a sent or received packet to every registered listener. */
    public void callEvent(final ProtocolPacketEvent event) {
        for (PacketListenerAbstract listener : listeners) {
            event.deliverTo(listener);
        }
    }
}
