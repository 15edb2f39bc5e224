// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit;

/** An edit: here only the stages at which its extent chain is built. */
public final class EditSession {

    private EditSession() {
    }

    /** The stages an {@code EditSessionEvent} is posted at, once each, for one edit. */
    public enum Stage {
        /** Before blocks are set in the world. */
        BEFORE_CHANGE,
        /** Before the change is written to the edit history. */
        BEFORE_HISTORY
    }
}
