package uk.co.pridenia.replaycore.recorder.modern;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.World;

import uk.co.pridenia.replaycore.internal.modern.WorldState;

/**
 * Samples a Bukkit world's time of day, weather and dimension key into a {@link WorldState}.
 * The dimension key is cached per world; time and weather are read live on every call.
 */
final class WorldEnvironmentCapture {

    /**
     * Per-world cache of the dimension key and its UTF-8 bytes, so repeated samples skip
     * {@link World#getKey()} and {@link String#getBytes(java.nio.charset.Charset)}. Weak keys let
     * entries for unloaded worlds be dropped.
     */
    private static final Map<World, CachedWorldKey> cache = Collections.synchronizedMap(new WeakHashMap<World, CachedWorldKey>());

    /** Cached world key string + UTF-8 bytes. */
    private static final class CachedWorldKey {
        final String key;
        final byte[] utf8Bytes;

        CachedWorldKey(String key, byte[] utf8Bytes) {
            this.key = key;
            this.utf8Bytes = utf8Bytes;
        }
    }

    private WorldEnvironmentCapture() {
        // utility class; not instantiable
    }

    /**
     * Returns a fresh {@link WorldState} sampled from {@code world}. A {@code null} {@code world}
     * returns {@link WorldState#EMPTY}. A fault while reading time or weather is logged via
     * {@link CaptureErrorLog} and also yields {@link WorldState#EMPTY}.
     */
    static WorldState sample(World world) {
        if (world == null) {
            return WorldState.EMPTY;
        }
        int timeOfDay;
        int weather;
        try {
            // Time and weather are read together, so a throw from either discards both and returns
            // EMPTY.
            timeOfDay = timeOfDay(world.getTime());
            weather = weatherOf(world);
        } catch (Throwable t) {
            CaptureErrorLog.logError(
                    "ModernWorldEnvironmentCapture#sample",
                    t);
            return WorldState.EMPTY;
        }
        // The key lookup is outside the try. worldKey logs getKey failures itself and falls back
        // to a derived key.
        CachedWorldKey cached = cachedKey(world);
        return new WorldState(timeOfDay, weather, cached.key, cached.utf8Bytes);
    }

    /**
     * Returns the cached or freshly-computed world key for {@code world}, caching the UTF-8 bytes
     * alongside the string.
     */
    private static CachedWorldKey cachedKey(World world) {
        // The synchronized wrapper makes each get and put atomic, but not the pair. Two callers
        // missing together both compute a key and both put it.
        CachedWorldKey cached = cache.get(world);
        if (cached == null) {
            String key = worldKey(world);
            cached = new CachedWorldKey(key, key.getBytes(StandardCharsets.UTF_8));
            cache.put(world, cached);
        }
        return cached;
    }

    /**
     * Returns 2 for thunder, 1 for a storm and 0 for clear weather. Thunder implies storm, so the
     * thunder check runs first.
     */
    private static int weatherOf(World world) {
        // Thunder implies a storm, so this check must come first. Otherwise thunder would report
        // as 1.
        if (world.isThundering()) {
            return 2;
        }
        if (world.hasStorm()) {
            return 1;
        }
        return 0;
    }

    /** Normalises a raw {@link World#getTime()} into the [0, 23999] day cycle range. */
    private static int timeOfDay(long rawTime) {
        // Java's % keeps the sign of the dividend, so -1 % 24000 is -1. Adding 24000 gives 23999.
        long modded = rawTime % 24_000L;
        if (modded < 0L) {
            modded += 24_000L;
        }
        if (modded > 23_999L) {
            modded = 23_999L;
        }
        return (int) modded;
    }

    /**
     * Resolves the namespaced key from {@link World#getKey()}; when that is null, empty or throws,
     * falls back to a key derived from the environment and name.
     */
    private static String worldKey(World world) {
        try {
            NamespacedKey key = world.getKey();
            if (key != null) {
                String keyString = key.toString();
                if (keyString != null && !keyString.isEmpty()) {
                    return keyString;
                }
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError(
                    "ModernWorldEnvironmentCapture#getKey",
                    t);
        }
        return fallbackKey(world);
    }

    /**
     * Maps the nether, the end and the default overworld onto the vanilla {@code minecraft:*} keys.
     * Other worlds get a sanitised {@code minecraft:<name>} key.
     */
    private static String fallbackKey(World world) {
        String name = world.getName();
        org.bukkit.World.Environment env = world.getEnvironment();
        if (env == org.bukkit.World.Environment.NETHER) {
            return "minecraft:the_nether";
        }
        if (env == org.bukkit.World.Environment.THE_END) {
            return "minecraft:the_end";
        }
        // Only a NORMAL world named exactly "world" maps to the overworld key. Any other NORMAL
        // world gets minecraft:<name>.
        if (env == org.bukkit.World.Environment.NORMAL && "world".equals(name)) {
            return "minecraft:overworld";
        }
        // Other environments and worlds fall back to a sanitised minecraft:<name> form.
        return "minecraft:" + sanitise(name);
    }

    /**
     * Lower-cases {@code raw} and replaces every character outside {@code [a-z0-9._/-]} with
     * {@code _}; a null or empty name becomes {@code world}.
     */
    private static String sanitise(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "world";
        }
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            // Each character is lower-cased and then checked, so "My World!" becomes "my_world_".
            char c = Character.toLowerCase(raw.charAt(i));
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-' || c == '/';
            out.append(ok ? c : '_');
        }
        // The output is as long as the non-empty input.
        return out.length() == 0 ? "world" : out.toString();
    }
}
