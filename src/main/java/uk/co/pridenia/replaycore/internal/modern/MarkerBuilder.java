/*
 * Turns replay players and entity definitions into MarkerLayer marker entries. Each non-null
 * player produces a "player" marker. Entities produce markers either for every non-null entity, or
 * only for those within a horizontal radius of some player, up to a maximum count. The static
 * methods allocate a fresh list and fresh entries on every call. The instance method reuses this
 * builder's own list, pooled entry objects and cached id strings, so state carries over between
 * its calls.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MarkerBuilder {
    /** Reused across {@link #collectNearbyMarkersPooled} calls; cleared to length 0 each build but the backing array keeps its capacity so the per-call ArrayList allocation disappears once the buffer has reached its high-water mark. */
    private final List<MarkerLayer.MarkerEntry> entries = new ArrayList<>();
    /** Pooled {@link MarkerLayer.MarkerEntry} objects, index-parallel to {@link #entries}: slot {@code k} in {@link #entries} is always {@code pool.get(k)}. Entries are mutated in place via {@link MarkerLayer.MarkerEntry#set}, so no per-frame entry allocations occur after warmup. */
    private final ArrayList<MarkerLayer.MarkerEntry> pool = new ArrayList<>();
    /** Entity ids cached by their numeric id so the {@code "e:<id>"} identity string is materialized at most once per entity over the lifetime of the builder. */
    private final HashMap<Integer, String> entityIds = new HashMap<>();

    /**
     * Builds a new list with the non-null players first, then nearby entities in input order until
     * maxEntityMarkers have been added; null and out-of-range entities do not count toward the
     * cap.
     */
    public static List<MarkerLayer.MarkerEntry> collectNearbyMarkers(List<ReplayMetadata> players,
                                                                     List<EntityDefinition> entities,
                                                                     int nearbyRadius,
                                                                     int maxEntityMarkers) {
        List<MarkerLayer.MarkerEntry> entries = new ArrayList<>();

        if (players != null) {
            for (ReplayMetadata player : players) {
                if (player == null) {
                    continue;
                }
                entries.add(new MarkerLayer.MarkerEntry(
                        player.getIdString(),
                        "player",
                        player.getPosX(),
                        player.getPosY(),
                        player.getPosZ()
                ));
            }
        }

        // Entity filtering needs player positions and a positive radius and cap, so a null player
        // list, a radius of 0 or a cap of 0 yields player markers only.
        if (entities == null || players == null || nearbyRadius <= 0 || maxEntityMarkers <= 0) {
            return entries;
        }

        // Widened to long before multiplying so that large radii cannot overflow int: a radius of
        // 50000 gives 2,500,000,000, which is above Integer.MAX_VALUE.
        long nearbyRadiusSq = (long) nearbyRadius * (long) nearbyRadius;
        int emitted = 0;
        for (EntityDefinition entity : entities) {
            if (emitted >= maxEntityMarkers) {
                break;
            }
            if (entity == null) {
                continue;
            }
            // The entity's getSizeX and getSizeZ values are tested against the players' X/Z
            // positions; Y takes no part in the distance but is copied into the marker.
            if (!isNearAnyPlayer(entity.getSizeX(), entity.getSizeZ(), players, nearbyRadiusSq)) {
                continue;
            }

            // A null or empty entity type falls back to the generic "entity" type.
            String entityType = entity.getEntityType() == null || entity.getEntityType().isEmpty()
                    ? "entity"
                    : entity.getEntityType();
            entries.add(new MarkerLayer.MarkerEntry(
                    "e:" + entity.getEntityId(),
                    entityType,
                    entity.getSizeX(),
                    entity.getSizeY(),
                    entity.getSizeZ()
            ));
            emitted++;
        }

        return entries;
    }

    /**
     * Makes the same selection as collectNearbyMarkers, but returns this builder's own entries
     * list, so the next call overwrites its contents and entry objects; callers must copy anything
     * that has to outlive that call.
     */
    public List<MarkerLayer.MarkerEntry> collectNearbyMarkersPooled(List<ReplayMetadata> players,
                                                                    List<EntityDefinition> entities,
                                                                    int nearbyRadius,
                                                                    int maxEntityMarkers) {
        entries.clear();
        int count = 0;
        if (players != null) {
            for (ReplayMetadata player : players) {
                if (player == null) {
                    continue;
                }
                // count indexes the pool across both loops, so player markers take the first slots
                // and entity markers follow; with 3 players and 2 entities, slots 0 to 4 are used.
                MarkerLayer.MarkerEntry entry = pooledEntry(count++);
                entry.set(
                        player.getIdString(),
                        "player",
                        player.getPosX(),
                        player.getPosY(),
                        player.getPosZ()
                );
                entries.add(entry);
            }
        }

        if (entities == null || players == null || nearbyRadius <= 0 || maxEntityMarkers <= 0) {
            return entries;
        }

        long nearbyRadiusSq = (long) nearbyRadius * (long) nearbyRadius;
        int emitted = 0;
        for (EntityDefinition entity : entities) {
            if (emitted >= maxEntityMarkers) {
                break;
            }
            if (entity == null) {
                continue;
            }
            if (!isNearAnyPlayer(entity.getSizeX(), entity.getSizeZ(), players, nearbyRadiusSq)) {
                continue;
            }
            String entityType = entity.getEntityType() == null || entity.getEntityType().isEmpty()
                    ? "entity"
                    : entity.getEntityType();
            MarkerLayer.MarkerEntry entry = pooledEntry(count++);
            entry.set(
                    entityIdFor(entity.getEntityId()),
                    entityType,
                    entity.getSizeX(),
                    entity.getSizeY(),
                    entity.getSizeZ()
            );
            entries.add(entry);
            emitted++;
        }
        return entries;
    }

    /**
     * Indices arrive in ascending order from 0, so a miss always means index equals the pool size,
     * and appending keeps the pool free of gaps.
     */
    private MarkerLayer.MarkerEntry pooledEntry(int index) {
        if (index < pool.size()) {
            return pool.get(index);
        }
        MarkerLayer.MarkerEntry entry = new MarkerLayer.MarkerEntry();
        pool.add(entry);
        return entry;
    }

    /**
     * Produces the same "e:<id>" string as the static methods, but stores each distinct id in the
     * map; nothing here removes entries, so the map grows with the number of distinct ids seen.
     */
    private String entityIdFor(int entityId) {
        String cached = entityIds.get(entityId);
        if (cached == null) {
            cached = "e:" + entityId;
            entityIds.put(entityId, cached);
        }
        return cached;
    }

    /**
     * Compares squared distances, so no square root is needed, and the boundary is inclusive: a
     * radius of 10 gives 100, and an offset of dx=6, dz=8 gives 36+64=100, which counts as near.
     */
    private static boolean isNearAnyPlayer(double entityX, double entityZ, List<ReplayMetadata> players, long nearbyRadiusSq) {
        for (ReplayMetadata player : players) {
            if (player == null) {
                continue;
            }
            double dx = entityX - player.getPosX();
            double dz = entityZ - player.getPosZ();
            if ((dx * dx) + (dz * dz) <= nearbyRadiusSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unfiltered variant: every non-null player and every non-null entity gets a marker, with no
     * radius check and no cap.
     */
    public static List<MarkerLayer.MarkerEntry> collectAllMarkers(List<ReplayMetadata> players, List<EntityDefinition> entities) {
        // Presizes the list to the combined input sizes, with a minimum of 1.
        int initialCapacity = Math.max(1, (players == null ? 0 : players.size()) + (entities == null ? 0 : entities.size()));
        List<MarkerLayer.MarkerEntry> entries = new ArrayList<>(initialCapacity);

        if (players != null) {
            for (ReplayMetadata player : players) {
                if (player == null) {
                    continue;
                }
                entries.add(new MarkerLayer.MarkerEntry(
                        player.getIdString(),
                        "player",
                        player.getPosX(),
                        player.getPosY(),
                        player.getPosZ()
                ));
            }
        }

        if (entities == null) {
            return entries;
        }

        for (EntityDefinition entity : entities) {
            if (entity == null) {
                continue;
            }
            String entityType = entity.getEntityType() == null || entity.getEntityType().isEmpty()
                    ? "entity"
                    : entity.getEntityType();
            entries.add(new MarkerLayer.MarkerEntry(
                    "e:" + entity.getEntityId(),
                    entityType,
                    entity.getSizeX(),
                    entity.getSizeY(),
                    entity.getSizeZ()
            ));
        }

        return entries;
    }
}
