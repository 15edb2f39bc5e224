/*
 * Keeps recent positions per world for a short time and, on each collectNearby call, searches for
 * entities around some of them, adding what it finds to the caller's map. The number of searches
 * is limited by a budget that reset refills. Armor stands and text or block displays found this
 * way become tracked entities, which later calls add without a search until they are invalid or
 * dead. collectWorlds turns the world names in this state into loaded worlds. Every non-private
 * method is synchronized, so all state is guarded by the instance lock.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

final class NearbyEntityCache {
    /**
     * Half-size of the search box around a sample, in blocks along each axis.
     */
    static final double searchRadius = 16.0;
    /**
     * Samples expire this long after they were recorded or last refreshed.
     */
    static final long retentionMillis = 15_000L;
    /**
     * When full, the sample at the front of the list is dropped; collectNearby's rotation changes
     * which one that is.
     */
    static final int maxSamples = 128;
    /**
     * Searches allowed between resets, shared by all worlds and all collectNearby calls.
     */
    static final int lookupBudget = 8;
    /**
     * Beyond this many tracked entities, the earliest inserted key is dropped.
     */
    static final int maxTrackedEntities = 512;

    // Squared distance under which a new sample is merged into an existing one.
    private static final double matchDistanceSquared = 16.0;

    /**
     * Holds samples in recording order, except that collectNearby moves each sample it inspects to
     * the back.
     */
    private final LinkedList<PositionSample> samples = new LinkedList<>();
    /**
     * Keyed by "world:entityId" in insertion order; tracking the same entity again replaces the
     * value without moving the key.
     */
    private final LinkedHashMap<String, TrackedEntity> trackedEntities = new LinkedHashMap<>();
    /**
     * Scratch list reused by collectWorlds and cleared on each call.
     */
    private final LinkedList<String> worldNames = new LinkedList<>();
    /**
     * Starts at 0, so collectNearby searches nothing until reset has run.
     */
    private int remainingLookups;

    synchronized void reset() {
        remainingLookups = lookupBudget;
    }

    /**
     * Example: with a sample at (0, 64, 0) in the same world, a point at (2, 65, 3) gives 4 + 1 +
     * 9 = 14 ≤ 16 and only refreshes that sample's expiry, keeping its old coordinates; (3, 64, 3)
     * gives 18 and adds a new sample.
     */
    synchronized void recordSample(String worldName, double x, double y, double z, long now) {
        if (worldName == null || worldName.isEmpty()) {
            return;
        }
        pruneExpired(now);
        for (PositionSample sample : samples) {
            double dx = sample.x - x;
            double dy = sample.y - y;
            double dz = sample.z - z;
            if (sample.world.equals(worldName)
                    && dx * dx + dy * dy + dz * dz <= matchDistanceSquared) {
                sample.expiresAt = now + retentionMillis;
                return;
            }
        }
        while (samples.size() >= maxSamples) {
            samples.removeFirst();
        }
        samples.addLast(new PositionSample(worldName, x, y, z, now + retentionMillis));
    }

    /**
     * out is keyed by entity id, so an entity found by several samples, or also tracked, appears
     * once. Tracked entities in this world are added first, and any that are invalid, dead or
     * throw are removed from tracking.
     */
    synchronized void collectNearby(World world, LinkedHashMap<Integer, Entity> out, long now) {
        pruneExpired(now);
        String name = world.getName();
        Iterator<Map.Entry<String, TrackedEntity>> trackedIt = trackedEntities.entrySet().iterator();
        while (trackedIt.hasNext()) {
            TrackedEntity tracked = trackedIt.next().getValue();
            if (!tracked.world.equals(name)) {
                continue;
            }
            try {
                if (tracked.entity.isValid() && !tracked.entity.isDead()) {
                    out.put(tracked.entity.getEntityId(), tracked.entity);
                } else {
                    trackedIt.remove();
                }
            } catch (Throwable ex) {
                trackedIt.remove();
            }
        }
        // Rotate through the samples, spending at most the remaining lookup budget.
        int inspected = samples.size();
        // inspected limits the pass to one full turn of the list; samples in other worlds are
        // rotated without costing budget, so later calls start from different samples.
        while (inspected-- > 0 && remainingLookups > 0) {
            PositionSample sample = samples.removeFirst();
            samples.addLast(sample);
            if (!sample.world.equals(name)) {
                continue;
            }
            // The budget is spent before searching, so a search that throws still uses it.
            remainingLookups--;
            Collection<Entity> nearby;
            try {
                nearby = world.getNearbyEntities(new Location(world, sample.x, sample.y, sample.z),
                        searchRadius, searchRadius, searchRadius);
            } catch (Throwable ex) {
                continue;
            }
            for (Entity entity : nearby) {
                out.put(entity.getEntityId(), entity);
                // Tracked entities are added on later calls even after every sample near them has
                // expired.
                if (shouldTrack(entity)) {
                    track(name, entity);
                }
            }
        }
    }

    /**
     * The key includes the world, so the same id in two worlds gives two entries.
     */
    private void track(String worldName, Entity entity) {
        String key = worldName + ':' + entity.getEntityId();
        trackedEntities.put(key, new TrackedEntity(worldName, entity));
        while (trackedEntities.size() > maxTrackedEntities) {
            trackedEntities.remove(trackedEntities.keySet().iterator().next());
        }
    }

    /**
     * Compares enum names as strings; any failure reading the type means the entity isn't tracked.
     */
    private static boolean shouldTrack(Entity entity) {
        try {
            String type = entity.getType().name();
            return "ARMOR_STAND".equals(type) || "TEXT_DISPLAY".equals(type) || "BLOCK_DISPLAY".equals(type);
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Counts only unexpired samples, pruning the expired ones first.
     */
    synchronized int countSamples(long now) {
        pruneExpired(now);
        return samples.size();
    }

    /**
     * Adds loaded worlds named by live samples or tracked entities, skipping worlds already in the
     * list by reference and names that no longer resolve. Names from samples come before those
     * from tracked entities, and tracked entities are not checked for validity here.
     */
    synchronized void collectWorlds(List<World> worlds, long now) {
        pruneExpired(now);
        worldNames.clear();
        for (PositionSample sample : samples) {
            rememberWorld(sample.world);
        }
        for (TrackedEntity tracked : trackedEntities.values()) {
            rememberWorld(tracked.world);
        }
        for (String name : worldNames) {
            World world;
            try {
                world = Bukkit.getWorld(name);
            } catch (Throwable ex) {
                continue;
            }
            if (world == null) {
                continue;
            }
            boolean present = false;
            for (World existing : worlds) {
                if (existing == world) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                worlds.add(world);
            }
        }
    }

    private void rememberWorld(String name) {
        if (!worldNames.contains(name)) {
            worldNames.add(name);
        }
    }

    /**
     * A sample is removed once now reaches expiresAt, e.g. one recorded at 1000 with 15000 ms
     * retention is gone at 16000.
     */
    private void pruneExpired(long now) {
        for (Iterator<PositionSample> it = samples.iterator(); it.hasNext(); ) {
            PositionSample sample = it.next();
            if (sample.expiresAt <= now) {
                it.remove();
            }
        }
    }

    /**
     * expiresAt is mutable so that a merge in recordSample can extend it in place.
     */
    private static final class PositionSample {
        final String world;
        final double x;
        final double y;
        final double z;
        long expiresAt;

        PositionSample(String world, double x, double y, double z, long expiresAt) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.expiresAt = expiresAt;
        }
    }

    private static final class TrackedEntity {
        final String world;
        final Entity entity;

        TrackedEntity(String world, Entity entity) {
            this.world = world;
            this.entity = entity;
        }
    }
}
