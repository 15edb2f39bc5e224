package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Caches per-world spawn coordinates so {@link org.bukkit.World#getSpawnLocation()} is
 * read only once per world key.
 */
final class SpawnPointCache {
    /**
     * Keyed by the caller's world key string, not the World object. Not synchronised.
     */
    private final Map<String, int[]> spawnCache = new HashMap<>();

    /**
     * Returns the cached spawn position for {@code world}, computing it once on first use, or
     * {@code null} if it cannot be read. The array is a length-3 {@code {x, y, z}} block snapshot.
     */
    int[] spawnPosition(World world, String worldKey) {
        // The same array instance is returned on every call, so a caller that writes to it changes
        // the cached spawn.
        int[] cached = spawnCache.get(worldKey);
        if ((cached != null))
            return cached;
        try {
            Location spawnLocation = world.getSpawnLocation();
            int[] spawn = new int[]{
                    spawnLocation.getBlockX(), spawnLocation.getBlockY(), spawnLocation.getBlockZ()};
            spawnCache.put(worldKey, spawn);
            return spawn;
        } catch (Throwable t) {
            // A failed read is not cached; the next call tries again.
            return null;
        }
    }
}
