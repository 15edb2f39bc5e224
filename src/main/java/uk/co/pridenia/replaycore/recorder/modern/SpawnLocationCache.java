package uk.co.pridenia.replaycore.recorder.modern;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Spawn-location result cache keyed by a caller-chosen key. Avoids redundant
 * {@code getSpawnLocation()} calls for the same key.
 */
final class SpawnLocationCache {
    /**
     * Not synchronized, so concurrent callers need outside locking.
     */
    private final Map<String, int[]> spawnCache = new HashMap<>();

    /** Returns the spawn-block coordinates for the key, or null on probe failure. */
    int[] getSpawn(World world, String key) {
        // The key alone decides a hit. A cached key returns its first spawn even for a different
        // world, and later spawn changes are not seen. Callers share the returned array.
        int[] cached = spawnCache.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            // A failure is not cached, so the next call for the key probes again.
            Location original = world.getSpawnLocation();
            int[] spawn = new int[] { original.getBlockX(), original.getBlockY(), original.getBlockZ() };
            spawnCache.put(key, spawn);
            return spawn;
        } catch (Throwable ignored) {
            // Leave uncached on failure.
            return null;
        }
    }
}
