// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit.world.block;

import java.util.Arrays;

/**
 * The table of block states by number, as chunk sections store them: the state made n-th is at
 * index n; index 0 stays empty (a section slot that holds no block).
 */
public final class BlockTypesCache {

    /** Every block state made so far, by number; a new state makes a new array. */
    public static volatile BlockState[] states = new BlockState[1];

    private BlockTypesCache() {
    }

    static synchronized void add(final BlockState state) {
        if (states.length > Character.MAX_VALUE) {
            throw new IllegalStateException("too many block states");
        }
        final BlockState[] grown = Arrays.copyOf(states, states.length + 1);
        grown[states.length] = state;
        states = grown;
    }
}
