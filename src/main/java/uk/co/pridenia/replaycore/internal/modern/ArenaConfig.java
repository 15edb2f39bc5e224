/*
 * Builds and validates capture regions (Arena) and world-name allowlists for the recorder. The
 * preset factories pass fixed bounds straight to the Arena constructor. bounded checks each
 * coordinate against ±WORLD_BORDER_LIMIT and checks min<=max before it builds. regionForStrategy
 * maps a CaptureStrategy to a preset factory and throws for strategies that need explicit input,
 * naming bounded or worldAllowlist instead. Everything is static and the class holds no state.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class ArenaConfig {

    /**
     * Half-width of the square built by playerCentricRegion: x and z both span -100..100.
     */
    public static final int DEFAULT_RADIUS = 100;

    public static final int MIN_Y = -64;

    public static final int MAX_Y = 320;

    /**
     * Half-width used by the whole-world and active-chunks presets: x and z both span
     * -3,750,000..3,750,000.
     */
    public static final int BORDER_EXTENT = 3_750_000;

    /**
     * Bound for every coordinate passed to bounded, y included; a value of exactly ±30,000,000 is
     * accepted.
     */
    public static final int WORLD_BORDER_LIMIT = 30_000_000;

    /**
     * Applies to the trimmed name, so ' lobby ' counts as 5 characters.
     */
    public static final int MAX_WORLD_NAME_LENGTH = 64;

    private ArenaConfig() {
    }

    /**
     * height becomes the minimum y and maxBlocks the maximum y; unlike bounded, these values are
     * passed on without any range or ordering check.
     */
    public static Arena activeChunksRegion(String worldName, int height, int maxBlocks) {
        return new Arena(
                worldName,
                -BORDER_EXTENT, height, -BORDER_EXTENT,
                BORDER_EXTENT, maxBlocks, BORDER_EXTENT,
                true);
    }

    public static Arena playerCentricRegion(String worldName, int height, int maxBlocks) {
        return new Arena(
                worldName,
                -DEFAULT_RADIUS, height, -DEFAULT_RADIUS,
                DEFAULT_RADIUS, maxBlocks, DEFAULT_RADIUS);
    }

    public static Arena wholeWorldRegion(String worldName, int height, int maxBlocks) {
        return new Arena(
                worldName,
                -BORDER_EXTENT, height, -BORDER_EXTENT,
                BORDER_EXTENT, maxBlocks, BORDER_EXTENT,
                true);
    }

    public static Arena bounded(String worldName, int minX, int minY, int minZ,
                                int maxX, int maxY, int maxZ) {
        // The range checks run before the ordering check, so a coordinate outside the border is
        // reported even when min and max are also in the wrong order.
        checkWithinBorder("min.x", minX);
        checkWithinBorder("min.y", minY);
        checkWithinBorder("min.z", minZ);
        checkWithinBorder("max.x", maxX);
        checkWithinBorder("max.y", maxY);
        checkWithinBorder("max.z", maxZ);

        // Equal min and max are allowed, which gives a one-block-thick slab on that axis; for
        // example minY=maxY=64 passes.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("arena min coordinates must be <= max "
                    + "coordinates: min=(" + minX + "," + minY + "," + minZ
                    + ") max=(" + maxX + "," + maxY + "," + maxZ + ")");
        }
        return new Arena(worldName, minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static List<String> worldAllowlist(Collection<String> worldNames) {
        if (worldNames == null || worldNames.isEmpty()) {
            throw new IllegalArgumentException("arena world allowlist must not be empty");
        }
        // LinkedHashSet drops duplicates after trimming while keeping first-seen order: [' lobby
        // ', 'lobby', 'arena'] yields [lobby, arena]. The comparison is case-sensitive.
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String raw : worldNames) {
            // A null entry becomes empty, so it fails the blank check below with
            // IllegalArgumentException instead of a NullPointerException.
            String name = raw == null ? "" : raw.trim();
            if (name.isEmpty()) {
                throw new IllegalArgumentException("arena world allowlist entries must not be blank");
            }
            if (name.length() > MAX_WORLD_NAME_LENGTH) {
                throw new IllegalArgumentException("arena world allowlist entry '" + name
                        + "' exceeds the maximum world name length of " + MAX_WORLD_NAME_LENGTH);
            }
            // Rejects path separators and '..' anywhere in the name, so 'a..b' fails as well as
            // '../x'.
            if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.contains("..")) {
                throw new IllegalArgumentException("arena world allowlist entry '" + name
                        + "' is not a valid world name");
            }
            normalized.add(name);
        }
        // The result is a new list wrapped read-only, so callers cannot add or remove entries.
        return Collections.unmodifiableList(new ArrayList<>(normalized));
    }

    public static Arena regionForStrategy(CaptureStrategy strategy, String worldName,
                                          int height, int maxBlocks) {
        if (strategy == null) {
            throw new IllegalArgumentException("capture strategy must not be null");
        }
        // Only PLAYER_CENTRIC, ACTIVE_CHUNKS and WHOLE_WORLD produce an Arena; each other constant
        // throws IllegalArgumentException.
        switch (strategy) {
            case PLAYER_CENTRIC:
            case ACTIVE_CHUNKS:
                return activeChunksRegion(worldName, height, maxBlocks);
            case WHOLE_WORLD:
                return wholeWorldRegion(worldName, height, maxBlocks);
            case CONFIGURED_REGION:
                throw new IllegalArgumentException("CONFIGURED_REGION requires explicit bounds; "
                        + "call ArenaConfig.bounded(...) directly");
            case WORLD_ALLOWLIST:
                throw new IllegalArgumentException("WORLD_ALLOWLIST governs which worlds are captured, "
                        + "not a single world's region shape; call ArenaConfig.worldAllowlist(...) "
                        + "alongside regionForStrategy for the desired base strategy");
            // Reached by any enum constant that has no case of its own above.
            default:
                throw new IllegalArgumentException("unsupported capture strategy: " + strategy);
        }
    }

    private static void checkWithinBorder(String coordinate, int value) {
        if (value < -WORLD_BORDER_LIMIT || value > WORLD_BORDER_LIMIT) {
            throw new IllegalArgumentException("arena " + coordinate + " (" + value
                    + ") exceeds the world-border limit of +/-" + WORLD_BORDER_LIMIT);
        }
    }
}
