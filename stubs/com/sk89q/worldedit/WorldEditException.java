// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit;

/** A failed edit operation, such as an extent that refused a block. */
public class WorldEditException extends Exception {

    private static final long serialVersionUID = 1L;

    public WorldEditException(final String message) {
        super(message);
    }
}
