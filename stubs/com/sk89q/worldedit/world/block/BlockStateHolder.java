// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit.world.block;

/** A block state, or something that carries one. */
public interface BlockStateHolder<B extends BlockStateHolder<B>> {

    /** The state as text: {@code minecraft:oak_stairs[facing=east]}, or the bare id without properties. */
    String getAsString();

    BlockType getBlockType();
}
