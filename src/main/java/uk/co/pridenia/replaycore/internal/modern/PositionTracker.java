package uk.co.pridenia.replaycore.internal.modern;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Tracks the last known position of each player per
 * {@code (world, x, y, z, yaw, pitch)} to detect relocations.
 *
 * <p>{@link #track(UUID, String, double, double, double, float, float, double, double, double)}
 * reports a relocation when the new packet shows no movement but the stored
 * position in the same world differs from the packet's previous position; the
 * stored position is then returned. Otherwise the new position is stored and
 * returned.</p>
 */
public final class PositionTracker {

    /**
     * Maximum simultaneously tracked players. A <em>new</em> UUID is not
     * stored at this bound; already-known players are always updated.
     */
    private static final int MAX_TRACKED = 1024;

    /** Mutable per-player last-known-position snapshot. */
    private static final class LastPosition {

        /** World name. */
        String world;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
    }

    /** Per-player last-known-position map. */
    private final Map<UUID, LastPosition> entries = new HashMap<>();

    /**
     * Tracks a new position snapshot and reports whether it represents a
     * relocation since the last observation.
     *
     * @param uuid player UUID
     * @param world world name (relocation is only detected within the same world)
     * @param x current X
     * @param y current Y
     * @param z current Z
     * @param yaw current yaw
     * @param pitch current pitch
     * @param fromX previous X
     * @param fromY previous Y
     * @param fromZ previous Z
     * @return the shared result holder
     */
    public MoveResult track(
            final UUID uuid,
            final String world,
            final double x,
            final double y,
            final double z,
            final float yaw,
            final float pitch,
            final double fromX,
            final double fromY,
            final double fromZ) {
        // Both null checks run before any lookup, so null never reaches the map.
        if (uuid == null) {
            throw new IllegalArgumentException("uuid must not be null");
        }
        if (world == null) {
            throw new IllegalArgumentException("world must not be null");
        }
        final LastPosition last = this.entries.get(uuid);
        // Uses exact double equality. Stationary means the packet's target equals its source.
        final boolean stationary = x == fromX && y == fromY && z == fromZ;
        // For example, with (10,64,10) stored and a packet from (20,64,20) to (20,64,20) in the
        // same world, the result is relocated and reports (10,64,10) with the stored yaw and
        // pitch. The stored entry is left unchanged.
        if (stationary
                && last != null
                && world.equals(last.world)
                && (last.x != fromX || last.y != fromY || last.z != fromZ)) {
            // Stationary packet that disagrees with our last-known position in the
            // same world: report the last-known position.
            this.result.set(true, last.x, last.y, last.z, last.yaw, last.pitch);
            // The same holder is returned on every call and is overwritten by the next call, so
            // read it before tracking again.
            return this.result;
        }
        // Otherwise track the new position and report no-relocation.
        this.store(uuid, world, x, y, z, yaw, pitch);
        // Without a relocation, the from getters report the new position, not the previous one.
        this.result.set(false, x, y, z, yaw, pitch);
        return this.result;
    }

    /**
     * Remembers {@code (world, x, y, z, yaw, pitch)} as the latest position
     * for {@code uuid}. A new UUID is admitted only while fewer than
     * {@link #MAX_TRACKED} players are tracked.
     */
    private void store(
            final UUID uuid,
            final String world,
            final double x,
            final double y,
            final double z,
            final float yaw,
            final float pitch) {
        LastPosition e = this.entries.get(uuid);
        if (e == null) {
            // At capacity an unknown player is silently not stored and keeps getting no-relocation
            // results.
            if (this.entries.size() >= MAX_TRACKED) {
                return;
            }
            e = new LastPosition();
            this.entries.put(uuid, e);
        }
        e.world = world;
        e.x = x;
        e.y = y;
        e.z = z;
        e.yaw = yaw;
        e.pitch = pitch;
    }

    /** Forgets any tracked state for {@code uuid}. */
    public void forget(final UUID uuid) {
        // Null is ignored rather than rejected, unlike in track.
        if (uuid != null) {
            this.entries.remove(uuid);
        }
    }

    /** @return count of players currently tracked. */
    public int trackedCount() {
        return this.entries.size();
    }

    /**
     * Result holder reused across {@link #track} calls to avoid per-call
     * allocations.
     */
    public static final class MoveResult {

        private boolean relocated;
        private double fromX;
        private double fromY;
        private double fromZ;
        private float yaw;
        private float pitch;

        void set(
                final boolean relocated,
                final double fromX,
                final double fromY,
                final double fromZ,
                final float yaw,
                final float pitch) {
            this.relocated = relocated;
            this.fromX = fromX;
            this.fromY = fromY;
            this.fromZ = fromZ;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        /** @return true when a relocation was detected. */
        public boolean isRelocated() {
            return relocated;
        }

        /** @return the reported X coordinate. */
        public double getFromX() {
            return fromX;
        }

        /** @return the reported Y coordinate. */
        public double getFromY() {
            return fromY;
        }

        /** @return the reported Z coordinate. */
        public double getFromZ() {
            return fromZ;
        }

        /** @return the reported yaw. */
        public float getYaw() {
            return yaw;
        }

        /** @return the reported pitch. */
        public float getPitch() {
            return pitch;
        }
    }

    /** Reused result holder returned by every {@link #track} call. */
    private final MoveResult result = new MoveResult();
}
