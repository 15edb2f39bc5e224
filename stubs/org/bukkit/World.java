// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/** A loaded world: its blocks, chunks, entities and weather. */
public interface World {

    /** The dimension a world is. */
    enum Environment {
        NORMAL, NETHER, THE_END
    }

    String getName();

    /** The world's unique id, kept in its uid.dat. */
    UUID getUID();

    WorldBorder getWorldBorder();

    Environment getEnvironment();

    Block getBlockAt(int x, int y, int z);

    /** The chunk at chunk coordinates x, z, loading it when needed. */
    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    /** Loads the chunk, generating it when {@code generate}; whether it is loaded afterwards. */
    boolean loadChunk(int x, int z, boolean generate);

    Chunk[] getLoadedChunks();

    /** The chunk, loaded (and generated when needed) as Paper does off the main thread; here at once. */
    default java.util.concurrent.CompletableFuture<Chunk> getChunkAtAsync(final int x, final int z) {
        return getChunkAtAsync(x, z, true);
    }

    /** As {@link #getChunkAtAsync(int, int)}; completes with {@code null} when not {@code generate} and absent. */
    default java.util.concurrent.CompletableFuture<Chunk> getChunkAtAsync(final int x, final int z,
                                                                          final boolean generate) {
        return java.util.concurrent.CompletableFuture.completedFuture(
                loadChunk(x, z, generate) ? getChunkAt(x, z) : null);
    }

    List<Entity> getEntities();

    List<Player> getPlayers();

    /** The entities within the given distances of {@code location} along each axis. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Location getSpawnLocation();

    /** The time of day in ticks (0-23999). */
    long getTime();

    boolean hasStorm();

    boolean isThundering();

    /** The entities whose positions lie in {@code box}. */
    Collection<Entity> getNearbyEntities(BoundingBox box);

    /** The lowest block y (inclusive), e.g. -64. */
    int getMinHeight();

    /** The build height limit (exclusive), e.g. 320. */
    int getMaxHeight();

    /** The world's key, e.g. {@code minecraft:overworld}. */
    NamespacedKey getKey();
}
