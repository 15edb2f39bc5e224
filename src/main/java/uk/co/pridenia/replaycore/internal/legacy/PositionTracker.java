/*
 * Keeps the last position, rotation and world of up to 1024 UUIDs and filters out reports that
 * land exactly on a caller-given collapse point. In that case track substitutes the stored
 * position, marks the result stationary and leaves the entry as it was. Otherwise it stores the
 * new position and returns it unchanged. Both paths fill the one MoveResult held by the tracker,
 * and forget removes a UUID so that its next report is stored fresh.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PositionTracker {
    /**
     * Once this many entries exist, upsert adds no new UUIDs, though known ones still update;
     * forget frees room.
     */
    private static final int MAX_ENTRIES = 1024;

    private static final class TrackedEntry {
        String world;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
    }

    private final Map<UUID, TrackedEntry> entries = new HashMap<>();

    public MoveResult track(
            UUID uuid,
            String world,
            double nextX,
            double nextY,
            double nextZ,
            float nextYaw,
            float nextPitch,
            double collapseX,
            double collapseY,
            double collapseZ
    ) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid must not be null");
        }
        if (world == null) {
            throw new IllegalArgumentException("world must not be null");
        }
        TrackedEntry entry = entries.get(uuid);
        // The comparison is an exact double check, so a NaN collapse point never matches. Example:
        // stored (10, 64, 10) in world w, then next (0, 0, 0) with collapse (0, 0, 0) in w. The
        // result is stationary at (10, 64, 10) with the stored yaw and pitch, and the new yaw and
        // pitch are dropped.
        boolean atCollapse = nextX == collapseX && nextY == collapseY && nextZ == collapseZ;
        // With no entry yet, or after a world change, the collapse point is taken as a real
        // position.
        if (atCollapse && entry != null && world.equals(entry.world)) {
            double lastX = entry.x;
            double lastY = entry.y;
            double lastZ = entry.z;
            // If the stored position is itself the collapse point, the report is stored as a
            // normal move.
            if (lastX != collapseX || lastY != collapseY || lastZ != collapseZ) {
                // Position collapsed onto the marker: report the last known position instead.
                result.assign(true, lastX, lastY, lastZ, entry.yaw, entry.pitch);
                return result;
            }
        }
        // When the map is full and the UUID is new, nothing is stored, but the result still
        // reports the new position with stationary false.
        upsert(uuid, world, nextX, nextY, nextZ, nextYaw, nextPitch);
        result.assign(false, nextX, nextY, nextZ, nextYaw, nextPitch);
        return result;
    }

    // Reused for every call; callers must read it before the next track().
    private final MoveResult result = new MoveResult();

    private void upsert(UUID uuid, String world, double x, double y, double z, float yaw, float pitch) {
        TrackedEntry entry = entries.get(uuid);
        if (entry == null) {
            if (entries.size() >= MAX_ENTRIES) {
                return;
            }
            entry = new TrackedEntry();
            entries.put(uuid, entry);
        }
        entry.world = world;
        entry.x = x;
        entry.y = y;
        entry.z = z;
        entry.yaw = yaw;
        entry.pitch = pitch;
    }

    /**
     * A null UUID is ignored.
     */
    public void forget(UUID uuid) {
        if (uuid != null) {
            entries.remove(uuid);
        }
    }

    public int size() {
        return entries.size();
    }

    public static final class MoveResult {
        private boolean stationary;
        private double lastX;
        private double lastY;
        private double lastZ;
        private float lastYaw;
        private float lastPitch;

        void assign(boolean stationary, double x, double y, double z, float yaw, float pitch) {
            this.stationary = stationary;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.lastYaw = yaw;
            this.lastPitch = pitch;
        }

        public boolean isStationary() {
            return stationary;
        }

        public double getLastX() {
            return lastX;
        }

        public double getLastY() {
            return lastY;
        }

        public double getLastZ() {
            return lastZ;
        }

        public float getLastYaw() {
            return lastYaw;
        }

        public float getLastPitch() {
            return lastPitch;
        }
    }
}
