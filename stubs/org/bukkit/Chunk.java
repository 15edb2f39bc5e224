// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import org.bukkit.block.BlockState;

/** A loaded 16x16 column of a world. */
public interface Chunk {

    int getX();

    int getZ();

    /** A copy of the chunk's blocks (and, as asked, the highest-block map, biomes and biome temperatures). */
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);

    World getWorld();

    /** The block states with tile data (chests, signs...) in this chunk. */
    BlockState[] getTileEntities();
}
