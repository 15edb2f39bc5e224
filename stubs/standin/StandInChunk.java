// Stand-in of the Paper server for this project's tests and runs: a loaded chunk of a stand-in world.
package standin;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A 16x16 column of a {@link StandInWorld}; every column is plains and holds no tile blocks. */
final class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(final StandInWorld world, final int x, final int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public BlockState[] getTileEntities() {
        return new BlockState[0];
    }

    /** A copy of the column's blocks as they are now (later changes to the world do not show). */
    @Override
    public ChunkSnapshot getChunkSnapshot(final boolean includeMaxBlockY, final boolean includeBiome,
                                          final boolean includeBiomeTempRain) {
        final int minY = world.getMinHeight();
        final BlockData[] copy = new BlockData[16 * 16 * (world.getMaxHeight() - minY)];
        for (int y = minY; y < world.getMaxHeight(); y++) {
            for (int bz = 0; bz < 16; bz++) {
                for (int bx = 0; bx < 16; bx++) {
                    copy[((y - minY) << 8) | (bz << 4) | bx] = world.dataAt((x << 4) + bx, y, (z << 4) + bz);
                }
            }
        }
        return new ChunkSnapshot() {
            @Override
            public int getBlockTypeId(final int bx, final int y, final int bz) {
                return at(bx, y, bz).getMaterial().getId();
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T getBlockData(final int bx, final int y, final int bz) {
                // A pre-flattening world's data value; these worlds keep none, as StandInBlock#getData.
                return (T) (world.isPreFlattening() ? (Object) 0 : at(bx, y, bz));
            }

            @Override
            public Biome getBiome(final int bx, final int bz) {
                return Biome.PLAINS;
            }

            @Override
            public Biome getBiome(final int bx, final int y, final int bz) {
                return Biome.PLAINS;
            }

            @Override
            public boolean isSectionEmpty(final int sy) {
                for (int y = sy << 4; y < (sy + 1) << 4; y++) {
                    for (int i = 0; i < 256; i++) {
                        if (at(i & 15, y, i >> 4).getMaterial() != org.bukkit.Material.AIR) {
                            return false;
                        }
                    }
                }
                return true;
            }

            private BlockData at(final int bx, final int y, final int bz) {
                if (y < minY || y >= world.getMaxHeight()) {
                    return org.bukkit.Material.AIR.createBlockData();
                }
                return copy[((y - minY) << 8) | (bz << 4) | bx];
            }
        };
    }
}
