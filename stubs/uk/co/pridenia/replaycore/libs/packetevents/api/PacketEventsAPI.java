// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.EventManager;
import uk.co.pridenia.replaycore.libs.packetevents.api.settings.PacketEventsSettings;

/**
 * One PacketEvents instance for a platform plugin of type {@code T}: its settings, its event
 * manager and the load, init, terminate lifecycle.
 */
public class PacketEventsAPI<T> {

    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final EventManager eventManager = new EventManager();
    private volatile boolean loaded;
    private volatile boolean initialized;

    public PacketEventsSettings getSettings() {
        return settings;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void load() {
        loaded = true;
    }

    /** Loads first when that has not happened yet. */
    public void init() {
        if (!loaded) {
            load();
        }
        initialized = true;
    }

    /** Drops every registered listener; the instance can be initialised again afterwards. */
    public void terminate() {
        eventManager.unregisterAllListeners();
        initialized = false;
    }
}
