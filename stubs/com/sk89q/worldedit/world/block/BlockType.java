// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit.world.block;

/** A kind of block, named by its namespaced id. */
public final class BlockType {

    private final String id;

    public BlockType(final String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("id must not be empty");
        }
        this.id = id;
    }

    /** e.g. {@code minecraft:stone}. */
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
