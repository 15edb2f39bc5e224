// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import org.bukkit.block.Biome;

/** A read-only copy of a chunk's blocks, taken on the main thread and read from others. */
public interface ChunkSnapshot {

    /** The legacy (pre-1.13) numeric block id at chunk-relative x, z and world y. */
    int getBlockTypeId(int x, int y, int z);

    /**
     * The block's data: the 4-bit data value on a pre-1.13 server ({@code Integer}), the
     * {@code org.bukkit.block.data.BlockData} on a 1.13+ one. One stand-in serves both capture
     * lanes, so the result takes the type the caller reads it as.
     */
    <T> T getBlockData(int x, int y, int z);

    /** The biome of column x, z (chunk-relative). */
    Biome getBiome(int x, int z);

    /** Whether the 16-block section {@code sy} holds only air. */
    boolean isSectionEmpty(int sy);

    /** The biome at a position in the chunk (3D biomes, 1.18+). */
    Biome getBiome(int x, int y, int z);
}
