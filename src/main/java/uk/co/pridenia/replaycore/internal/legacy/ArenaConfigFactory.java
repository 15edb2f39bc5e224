package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Static factories that build {@link Arena}
 * instances from configuration values, plus validation of world allowlists.
 */
public final class ArenaConfigFactory {

    /** Horizontal radius used by {@link #localRegion(String, int, int)}. */
    public static final int MAX_REGION_RADIUS = 100;

    public static final int MIN_HEIGHT = -64;

    public static final int MAX_HEIGHT = 320;

    /** Horizontal radius used by the world-border-sized regions. */
    public static final int MAX_BORDER_RADIUS = 3_750_000;

    /** Hard cap on the absolute value of a single corner coordinate. */
    public static final int WORLD_BORDER_LIMIT = 30_000_000;

    public static final int MAX_WORLD_NAME_LENGTH = 64;

    private ArenaConfigFactory() {
        // Static-only.
    }

    /**
     * Builds an arena for the {@link CaptureStrategy#PLAYER_CENTRIC}
     * and {@link CaptureStrategy#ACTIVE_CHUNKS} capture strategies.
     *
     * @param worldId world identifier
     * @param minY    minimum captured Y (inclusive)
     * @param maxY    maximum captured Y (inclusive)
     * @return arena with +/-{@link #MAX_BORDER_RADIUS} X/Z and
     *         {@code [minY, maxY]} Y
     */
    public static Arena unboundedRegion(String worldId, int minY, int maxY) {
        // This builds the same arena as wholeWorldRegion, using the 8-argument constructor with
        // true. Neither the world id nor minY <= maxY is checked here.
        return new Arena(
            worldId,
            -MAX_BORDER_RADIUS, minY, -MAX_BORDER_RADIUS,
            MAX_BORDER_RADIUS, maxY,
            MAX_BORDER_RADIUS,
            true);
    }

    /**
     * Builds a small local arena using the 7-argument {@link Arena}
     * constructor.
     *
     * @param worldId world identifier
     * @param minY    minimum captured Y (inclusive)
     * @param maxY    maximum captured Y (inclusive)
     * @return arena with +/-{@link #MAX_REGION_RADIUS} X/Z and
     *         {@code [minY, maxY]} Y
     */
    public static Arena localRegion(String worldId, int minY, int maxY) {
        // Unlike the other factories, this uses the 7-argument constructor with no trailing flag.
        return new Arena(
            worldId,
            -MAX_REGION_RADIUS, minY, -MAX_REGION_RADIUS,
            MAX_REGION_RADIUS, maxY,
            MAX_REGION_RADIUS);
    }

    /**
     * Builds a region capped at the world-border radius for
     * {@link CaptureStrategy#WHOLE_WORLD}.
     *
     * @param worldId world identifier
     * @param minY    minimum captured Y (inclusive)
     * @param maxY    maximum captured Y (inclusive)
     * @return arena with +/-{@link #MAX_BORDER_RADIUS} X/Z and
     *         {@code [minY, maxY]} Y
     */
    public static Arena wholeWorldRegion(String worldId, int minY, int maxY) {
        return new Arena(
            worldId,
            -MAX_BORDER_RADIUS, minY, -MAX_BORDER_RADIUS,
            MAX_BORDER_RADIUS, maxY,
            MAX_BORDER_RADIUS,
            true);
    }

    /**
     * Builds an arena from explicit cuboid corners (the
     * {@link CaptureStrategy#CONFIGURED_REGION} path).
     *
     * @param worldId world identifier
     * @param minX    minimum X corner
     * @param minY    minimum Y corner
     * @param minZ    minimum Z corner
     * @param maxX    maximum X corner
     * @param maxY    maximum Y corner
     * @param maxZ    maximum Z corner
     * @return arena covering the corners' bounding box
     * @throws IllegalArgumentException if any corner exceeds
     *         {@link #WORLD_BORDER_LIMIT} or a min corner is above its max corner
     */
    public static Arena boundedRegion(String worldId,
                                   int minX, int minY, int minZ,
                                   int maxX, int maxY, int maxZ) {
        // All six corners are range-checked before the ordering check, so the message names the
        // first out-of-range axis. Y is checked against WORLD_BORDER_LIMIT, not MIN_HEIGHT or
        // MAX_HEIGHT.
        checkBorderLimit("min.x", minX);
        checkBorderLimit("min.y", minY);
        checkBorderLimit("min.z", minZ);
        checkBorderLimit("max.x", maxX);
        checkBorderLimit("max.y", maxY);
        checkBorderLimit("max.z", maxZ);

        // Equal min and max are allowed on any axis.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException(
                "arena min coordinates must be <= max coordinates: min=("
                    + minX + "," + minY + "," + minZ + ") max=("
                    + maxX + "," + maxY + "," + maxZ + ")");
        }
        return new Arena(worldId, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Builds the region for the given capture strategy.
     *
     * @param strategy   configured capture strategy
     * @param worldId    world identifier
     * @param minY       minimum captured Y
     * @param maxY       maximum captured Y
     * @return the arena ({@code WHOLE_WORLD} -> {@link #wholeWorldRegion};
     *         {@code PLAYER_CENTRIC} / {@code ACTIVE_CHUNKS} -> {@link #unboundedRegion})
     * @throws IllegalArgumentException if {@code strategy} is null,
     *         {@link CaptureStrategy#CONFIGURED_REGION},
     *         {@link CaptureStrategy#WORLD_ALLOWLIST} or unsupported
     */
    public static Arena regionForStrategy(CaptureStrategy strategy,
                                   String worldId, int minY, int maxY) {
        if (strategy == null) {
            throw new IllegalArgumentException("capture strategy must not be null");
        }
        // CONFIGURED_REGION and WORLD_ALLOWLIST always throw, and the default branch throws for
        // any constant not listed here.
        switch (strategy) {
            case WHOLE_WORLD:
                return wholeWorldRegion(worldId, minY, maxY);
            case PLAYER_CENTRIC:
            case ACTIVE_CHUNKS:
                return unboundedRegion(worldId, minY, maxY);
            case CONFIGURED_REGION:
                throw new IllegalArgumentException(
                    "CONFIGURED_REGION requires explicit bounds; call ArenaConfig.bounded(...) directly");
            case WORLD_ALLOWLIST:
                throw new IllegalArgumentException(
                    "WORLD_ALLOWLIST governs which worlds are captured, not a single"
                    + " world's region shape; call ArenaConfig.worldAllowlist(...)"
                    + " alongside regionForStrategy for the desired base strategy");
            default:
                throw new IllegalArgumentException(
                    "unsupported capture strategy: " + strategy);
        }
    }

    /**
     * Validates and normalises a {@link CaptureStrategy#WORLD_ALLOWLIST} setting.
     *
     * @param worldNames allowlisted world names; order is preserved
     * @return immutable normalised world-name list without duplicates
     */
    public static List<String> worldAllowlist(Collection<String> worldNames) {
        // Null and empty collections are both rejected before any entry is read.
        if (worldNames == null || worldNames.isEmpty()) {
            throw new IllegalArgumentException("arena world allowlist must not be empty");
        }
        LinkedHashSet<String> normalized = new LinkedHashSet<String>();
        for (String rawName : worldNames) {
            // Null entries become "" and fail the blank check. Names are trimmed, so " lobby " and
            // "lobby" collapse into one entry.
            String name = rawName == null ? "" : rawName.trim();
            if (name.isEmpty()) {
                throw new IllegalArgumentException("arena world allowlist entries must not be blank");
            }
            // The length is measured after trimming.
            if (name.length() > MAX_WORLD_NAME_LENGTH) {
                throw new IllegalArgumentException("arena world allowlist entry '" + name
                    + "' exceeds the maximum world name length of " + MAX_WORLD_NAME_LENGTH);
            }
            // Only plain names: no path separators or parent references.
            if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.contains("..")) {
                // The ".." test also rejects names that merely contain two dots, such as "a..b".
                throw new IllegalArgumentException("arena world allowlist entry '" + name
                    + "' is not a valid world name");
            }
            // The LinkedHashSet keeps the first occurrence in its original position and drops
            // later duplicates silently. Matching is case-sensitive, so "World" and "world" are
            // both kept.
            normalized.add(name);
        }
        return Collections.unmodifiableList(new ArrayList<String>(normalized));
    }

    private static void checkBorderLimit(String axis, int coordinate) {
        // The bounds are inclusive: plus or minus 30,000,000 is accepted, and 30,000,001 is
        // rejected.
        if (coordinate < -WORLD_BORDER_LIMIT || coordinate > WORLD_BORDER_LIMIT) {
            throw new IllegalArgumentException(
                "arena " + axis + " (" + coordinate + ") exceeds the world-border limit of +/-"
                    + WORLD_BORDER_LIMIT);
        }
    }
}
