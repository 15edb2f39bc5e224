// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit;

import com.sk89q.worldedit.util.eventbus.EventBus;

/** The WorldEdit instance of this JVM and its event bus. */
public final class WorldEdit {

    private static final WorldEdit INSTANCE = new WorldEdit();

    private final EventBus eventBus = new EventBus();

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    /** Where edit-session events are posted to their {@code @Subscribe} handlers. */
    public EventBus getEventBus() {
        return eventBus;
    }
}
