// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit.event.extent;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.extent.Extent;

/**
 * Posted while an edit session builds its extent chain, once per stage; a handler may wrap the
 * extent with {@link #setExtent(Extent)}, and the edit then writes through the wrapper.
 */
public class EditSessionEvent {

    private final EditSession.Stage stage;
    private Extent extent;

    public EditSessionEvent(final Extent extent, final EditSession.Stage stage) {
        this.extent = extent;
        this.stage = stage;
    }

    public EditSession.Stage getStage() {
        return stage;
    }

    public Extent getExtent() {
        return extent;
    }

    public void setExtent(final Extent extent) {
        if (extent == null) {
            throw new IllegalArgumentException("extent must not be null");
        }
        this.extent = extent;
    }
}
