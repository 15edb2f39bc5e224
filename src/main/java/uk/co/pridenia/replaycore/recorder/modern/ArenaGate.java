package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.internal.modern.Arena;

/**
 * Closed cuboid used to suppress entity capture far from the match area and
 * to detect when an entity has stayed away long enough for its tick task to
 * give up.
 *
 * <p>Wider than the {@link Arena} by a chunk margin on every axis, unless the
 * arena matches everything.</p>
 */
final class ArenaGate {

    /** Chunk margins around the arena. */
    static final int NEAR_GATE_CHUNKS = 2;
    static final int FAR_GATE_CHUNKS = 3;

    /** Largest accepted chunk margin (1024 blocks). */
    static final int MAX_GATE_CHUNKS = 64;

    /** Largest accepted count of consecutive out-of-gate runs before an entity's capture task gives up. */
    static final int MAX_LEAVE_TICKS = 64;

    /** Ticks between far-entity containment probes. */
    static final long PROBE_PERIOD_TICKS = 20L;

    private static final int BLOCKS_PER_CHUNK = 16;

    private final boolean matchesAll;
    private final int leaveThreshold;
    /** Gate bounds: the arena bounds widened by the margin. */
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    ArenaGate(Arena arena, int chunkMargin, int leaveThreshold) {
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        matchesAll = arena.isMatchesAll();
        // Values below 1 become 1, so one outside run is enough to trigger the leave callback.
        this.leaveThreshold = clamp(leaveThreshold, 1, MAX_LEAVE_TICKS);

        // The margin is in blocks. For example, 2 chunks gives 32, and the 64-chunk cap gives
        // 1024.
        long margin = clamp(chunkMargin, 0, MAX_GATE_CHUNKS) * (long) BLOCKS_PER_CHUNK;
        minX = arena.getMinX() - margin;
        minY = arena.getMinY() - margin;
        minZ = arena.getMinZ() - margin;
        // The +1.0 covers the full cube of the highest block. For example, arena maxX 100 with a
        // 2-chunk margin gives 133.0, and minX 0 gives -32.0.
        maxX = arena.getMaxX() + 1.0 + margin;
        maxY = arena.getMaxY() + 1.0 + margin;
        maxZ = arena.getMaxZ() + 1.0 + margin;
    }

    boolean contains(double x, double y, double z) {
        // An arena that matches everything ignores all bounds.
        if (matchesAll) {
            return true;
        }
        // Bounds are inclusive on both ends.
        return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }

    int getLeaveThreshold() {
        return leaveThreshold;
    }

    boolean isMatchesAll() {
        return matchesAll;
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }
}
