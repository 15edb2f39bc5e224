/*
 * Remembers recent positions per world and uses them to gather entities near those positions,
 * keyed by entity id. recordSample adds or refreshes a sample that lives 15 seconds.
 * collectNearbyEntities first re-emits remembered armor stands, then queries the world around
 * samples in round-robin order, spending one unit of a scan budget per query. The budget starts at
 * zero and is restored only by resetScanBudget, so no queries run until that is called. The
 * synchronized methods share the sample list, the armor-stand map and the budget, and the private
 * helpers run under the same lock.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

final class NearbyEntityTracker {

    static final double SEARCH_RADIUS = 16.0D;
    private static final double MATCH_RADIUS = SEARCH_RADIUS;
    static final long SAMPLE_TTL_MS = 15_000L;
    static final int MAX_SAMPLES = 128;
    static final int SCAN_BUDGET = 8;
    static final int MAX_TRACKED_ENTITIES = 512;

    private final LinkedList<PositionSample> samples = new LinkedList<PositionSample>();
    private final LinkedHashMap<String, TrackedEntity> trackedEntities = new LinkedHashMap<String, TrackedEntity>();
    /**
     * Counts the world queries still allowed. It is decremented per query even when the query
     * throws, and collectNearbyEntities never resets it.
     */
    private int scanBudget;

    synchronized void resetScanBudget() {
        scanBudget = SCAN_BUDGET;
    }

    synchronized void recordSample(String worldName, double x, double y, double z, long now) {
        if (worldName == null || worldName.isEmpty()) {
            return;
        }
        pruneExpired(now);
        // When a sample in the same world matches, only the first such sample has its expiry
        // refreshed and nothing new is added.
        for (PositionSample sample : samples) {
            double distX = sample.x - x;
            double distY = sample.y - y;
            double distZ = sample.z - z;
            // the squared distance is compared against MATCH_RADIUS directly
            if (sample.worldName.equals(worldName)
                    && distX * distX + distY * distY + distZ * distZ <= MATCH_RADIUS) {
                sample.expiresAt = now + SAMPLE_TTL_MS;
                return;
            }
        }
        // Removes from the head, which after rotation in collectNearbyEntities is the next sample
        // due to be scanned, not necessarily the oldest one.
        while (samples.size() >= MAX_SAMPLES) {
            samples.removeFirst();
        }
        samples.addLast(new PositionSample(worldName, x, y, z, now + SAMPLE_TTL_MS));
    }

    synchronized void collectNearbyEntities(
            World world,
            LinkedHashMap<Integer, Entity> collected,
            long now
    ) {
        pruneExpired(now);
        String worldName = world.getName();

        // Remembered armor stands are emitted even after their samples expire; entries that are
        // invalid, dead or throwing are dropped here.
        Iterator<Map.Entry<String, TrackedEntity>> trackedIterator = trackedEntities.entrySet().iterator();
        while (trackedIterator.hasNext()) {
            TrackedEntity tracked = trackedIterator.next().getValue();
            if (!tracked.worldName.equals(worldName)) {
                continue;
            }
            try {
                if (!tracked.entity.isValid() || tracked.entity.isDead()) {
                    trackedIterator.remove();
                    continue;
                }
                collected.put(tracked.entity.getEntityId(), tracked.entity);
            } catch (Throwable ignored) {
                trackedIterator.remove();
            }
        }

        int sampleCount = samples.size();
        // Bounded by the sample count, so each sample is visited at most once per call. Moving
        // each visited sample to the tail makes the next call continue where this one stopped, and
        // samples from other worlds rotate without spending budget.
        for (int walked = 0; walked < sampleCount && scanBudget > 0; walked++) {
            PositionSample sample = samples.removeFirst();
            samples.addLast(sample);
            if (!sample.worldName.equals(worldName)) {
                continue;
            }
            scanBudget--;
            final Collection<Entity> nearby;
            try {
                nearby = world.getNearbyEntities(new Location(world, sample.x, sample.y, sample.z),
                        MATCH_RADIUS, MATCH_RADIUS, MATCH_RADIUS);
            } catch (Throwable t) {
                continue;
            }
            for (Entity entity : nearby) {
                collected.put(entity.getEntityId(), entity);
                if (isArmorStand(entity)) {
                    trackEntity(worldName, entity);
                }
            }
        }
    }

    /**
     * Keyed by world and entity id. Re-putting an existing key keeps its insertion position in the
     * LinkedHashMap, so when more than 512 are held, the armor stand tracked earliest is evicted
     * first.
     */
    private void trackEntity(String worldName, Entity entity) {
        String key = worldName + ':' + entity.getEntityId();
        trackedEntities.put(key, new TrackedEntity(worldName, entity));
        while (trackedEntities.size() > MAX_TRACKED_ENTITIES) {
            String oldest = trackedEntities.keySet().iterator().next();
            trackedEntities.remove(oldest);
        }
    }

    private static boolean isArmorStand(Entity entity) {
        try {
            return "ARMOR_STAND".equals(entity.getType().name());
        } catch (Throwable t) {
            return false;
        }
    }

    synchronized int countSamples(long now) {
        pruneExpired(now);
        return samples.size();
    }

    /**
     * Removes samples whose expiry is at or before now: a sample recorded at now=1000 expires at
     * 16000 and is gone on a call with now=16000.
     */
    private void pruneExpired(long now) {
        Iterator<PositionSample> iterator = samples.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().expiresAt <= now) {
                iterator.remove();
            }
        }
    }

    private static final class PositionSample {
        final String worldName;
        final double x;
        final double y;
        final double z;
        long expiresAt;

        PositionSample(String worldName, double x, double y, double z, long expiresAt) {
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.expiresAt = expiresAt;
        }
    }

    private static final class TrackedEntity {
        final String worldName;
        final Entity entity;

        TrackedEntity(String worldName, Entity entity) {
            this.worldName = worldName;
            this.entity = entity;
        }
    }
}
