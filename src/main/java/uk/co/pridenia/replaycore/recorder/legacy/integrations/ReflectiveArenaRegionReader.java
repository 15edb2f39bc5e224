/*
 * Builds an Arena bounding box from another plugin's arena object by calling conventionally named
 * no-argument getters through reflection. It first looks for a nested region object and tries the
 * region corner pairs on it, then falls back to the arena corner pairs on the arena itself. The
 * first pair that returns two Locations forming a valid box wins. Any reflection failure or
 * unusable pair just moves on to the next candidate, and null means nothing matched.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.World;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.ArenaConfigFactory;

final class ReflectiveArenaRegionReader {
    /**
     * Pairs are tried in this order. The two corners need not be min/max ordered, because
     * fromCorners normalises them.
     */
    private static final String[][] REGION_CORNER_PAIRS = {
            {"getMinPoint", "getMaxPoint"},
            {"getLowLocation", "getHighLocation"},
            {"getMin", "getMax"},
            {"getMinLocation", "getMaxLocation"}
    };
    private static final String[][] ARENA_CORNER_PAIRS = {
            {"getMinLocation", "getMaxLocation"},
            {"getPos1", "getPos2"},
            {"getCorner1", "getCorner2"},
            {"getMin", "getMax"}
    };
    private static final String[] REGION_ACCESSORS = {
            "getRegion", "getBounds", "getCuboid", "getArea", "getZone"
    };

    private ReflectiveArenaRegionReader() {
    }

    static Arena read(Object arena) {
        if (arena == null) {
            return null;
        }
        // Only the first accessor returning non-null is used. If that region has no usable
        // corners, the search goes straight to the arena's own pairs without trying the other
        // accessors.
        Object region = firstObject(arena, REGION_ACCESSORS);
        if (region != null) {
            Arena parsed = fromCornerPairs(region, REGION_CORNER_PAIRS);
            if (parsed != null) {
                return parsed;
            }
        }
        return fromCornerPairs(arena, ARENA_CORNER_PAIRS);
    }

    private static Arena fromCornerPairs(Object owner, String[][] pairs) {
        for (String[] pair : pairs) {
            Object first = call(owner, pair[0]);
            Object second = call(owner, pair[1]);
            // Both getters must return Locations. A pair where either is missing or of another
            // type is skipped.
            if (first instanceof Location start && second instanceof Location end) {
                Arena parsed = fromCorners(start, end);
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return null;
    }

    private static Arena fromCorners(Location first, Location second) {
        // The world comes from the first corner, else the second. A missing world or an empty
        // world name rejects the pair, since the region is keyed by world name.
        World world = first.getWorld() != null ? first.getWorld() : second.getWorld();
        if (world == null || world.getName() == null || world.getName().isEmpty()) {
            return null;
        }
        // Corners in any order give the same box. For example, (10,64,-5) and (2,70,3) give min
        // (2,64,-5) and max (10,70,3).
        int minX = Math.min(first.getBlockX(), second.getBlockX());
        int minY = Math.min(first.getBlockY(), second.getBlockY());
        int minZ = Math.min(first.getBlockZ(), second.getBlockZ());
        int maxX = Math.max(first.getBlockX(), second.getBlockX());
        int maxY = Math.max(first.getBlockY(), second.getBlockY());
        int maxZ = Math.max(first.getBlockZ(), second.getBlockZ());
        // Any coordinate beyond ±30,000,000 rejects the whole box before the factory is called.
        if (outOfBounds(minX) || outOfBounds(minY) || outOfBounds(minZ)
                || outOfBounds(maxX) || outOfBounds(maxY) || outOfBounds(maxZ)) {
            return null;
        }
        // An IllegalArgumentException from the factory is treated like any other unusable pair,
        // and the caller tries the next one.
        try {
            return ArenaConfigFactory.boundedRegion(world.getName(), minX, minY, minZ, maxX, maxY, maxZ);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean outOfBounds(int coordinate) {
        return coordinate < -30_000_000 || coordinate > 30_000_000;
    }

    private static Object firstObject(Object owner, String... methods) {
        if (owner == null) {
            return null;
        }
        for (String method : methods) {
            Object value = call(owner, method);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * getMethod finds only public methods, including inherited ones. A missing method, an
     * exception thrown inside the getter, or a missing class during linking all become null, so a
     * broken getter behaves as if it were absent.
     */
    private static Object call(Object owner, String method) {
        if (owner == null) {
            return null;
        }
        try {
            Method candidate = owner.getClass().getMethod(method);
            if (candidate.getParameterTypes().length != 0) {
                return null;
            }
            return candidate.invoke(owner);
        } catch (ReflectiveOperationException ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        }
    }
}
