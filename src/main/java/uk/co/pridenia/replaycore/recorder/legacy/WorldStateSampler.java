/*
 * Reads a world's time of day, weather code and a namespaced dimension id, and packs them into a
 * WorldState; any failure, or a null world, yields WorldState.ABSENT. The dimension id and its
 * UTF-8 bytes are computed on a world's first sample and reused from a shared per-world cache.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.World;

import uk.co.pridenia.replaycore.internal.legacy.WorldState;

/**
 * Samples the world/environment state as {@link WorldState}. Every
 * Bukkit call is guarded — this must never throw into the recorder.
 */
final class WorldStateSampler {
    /**
     * Weak keys let a world's cached entry be collected once nothing else references that World.
     */
    private static final Map<World, WorldIdEntry> worldIdCache
            = Collections.synchronizedMap(new WeakHashMap<World, WorldIdEntry>());

    private static final class WorldIdEntry {
        final String name;
        final byte[] utf8Bytes;

        WorldIdEntry(String name, byte[] utf8Bytes) {
            this.name = name;
            this.utf8Bytes = utf8Bytes;
        }
    }

    private WorldStateSampler() {
    }

    /**
     * Reads the current time, weather, and dimension id for {@code world}, caching the
     * dimension id so it is computed once per world.
     */
    static WorldState sample(World world) {
        if ((world == null))
            return WorldState.ABSENT;
        try {
            int timeOfDay = timeOfDay(world.getTime());
            int weather = weatherOf(world);
            WorldIdEntry idEntry = idFor(world);
            // The id and its bytes come from the cache, so the name is not re-encoded on every
            // sample.
            return new WorldState(timeOfDay, weather, idEntry.name, idEntry.utf8Bytes);
        } catch (Throwable t) {
            return WorldState.ABSENT;
        }
    }

    private static WorldIdEntry idFor(World world) {
        WorldIdEntry cached = worldIdCache.get(world);
        if ((cached == null)) {
            String name = dimensionId(world);
            cached = new WorldIdEntry(name, name.getBytes(StandardCharsets.UTF_8));
            worldIdCache.put(world, cached);
        }
        return cached;
    }

    /**
     * Thunder is checked first, so a thundering world reports 2 even though it also has a storm;
     * storm alone is 1, clear is 0.
     */
    private static int weatherOf(World world) {
        if ((world.isThundering()))
            return 2;
        return world.hasStorm() ? 1 : 0;
    }

    /**
     * Wraps the tick count into one day, e.g. 30000 becomes 6000 and -100 becomes 23900.
     */
    private static int timeOfDay(long worldTime) {
        long t = worldTime % 24000L;
        if ((t < 0))
            t += 24000L; // Defensive: keep the value in [0, 23999].
        if ((t > 23999))
            t = 23999;
        return (int) t;
    }

    /**
     * The nether and end map to fixed ids whatever their name; a normal world named "world" is the
     * overworld, while e.g. "My Lobby" becomes "minecraft:my_lobby".
     */
    private static String dimensionId(World world) {
        String name = world.getName();
        World.Environment environment = world.getEnvironment();
        if ((environment == World.Environment.NETHER))
            return "minecraft:the_nether";
        if ((environment == World.Environment.THE_END))
            return "minecraft:the_end";
        if ((environment == World.Environment.NORMAL) && "world".equals(name))
            return "minecraft:overworld";
        return "minecraft:" + sanitizeName(name);
    }

    private static String sanitizeName(String name) {
        // A null or empty name falls back to "world".
        if ((name == null) || name.isEmpty())
            return "world";
        StringBuilder sanitized = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            // Lowercase, then replace anything outside [a-z0-9._-/] with an underscore.
            char c = Character.toLowerCase(name.charAt(i));
            boolean safe = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-' || c == '/';
            sanitized.append(safe ? c : '_');
        }
        return sanitized.length() == 0 ? "world" : sanitized.toString();
    }
}
