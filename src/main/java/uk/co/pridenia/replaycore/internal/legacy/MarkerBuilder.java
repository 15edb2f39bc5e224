/*
 * Turns player positions and entities into Markers.Marker lists for display. The two static
 * methods allocate a fresh list and fresh markers on every call. The instance methods build and
 * buildFrame refill one shared list from a growing pool of reused markers and cache entity id
 * strings. Each such call therefore invalidates the list and marker contents returned by the
 * previous call on the same instance. In every method players come first, tagged "player",
 * followed by entities whose id is "e:" plus the numeric entity id and whose type falls back to
 * "entity" when null or empty.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MarkerBuilder {

    /**
     * The list returned by build and buildFrame; it is cleared at the start of each of those
     * calls, so callers must copy it to keep it past the next call.
     */
    private final List<Markers.Marker> markers = new ArrayList<>();
    /**
     * Markers handed out by index: a call needing n markers reuses the first n and appends new
     * ones, so the pool only grows, up to the largest count any call has needed.
     */
    private final ArrayList<Markers.Marker> markerPool = new ArrayList<>();
    /**
     * Caches the "e:" id string per numeric entity id, so later frames reuse the same String
     * instead of concatenating again.
     */
    private final HashMap<Integer, String> entityIds = new HashMap<>();

    /**
     * Allocating variant of build. Every non-null player becomes a marker, then at most cap
     * entities within radius of any player are added in list order. When entities or positions is
     * null, or radius or cap is not positive, only the player markers are returned.
     */
    public static List<Markers.Marker> collectNearby(final List<ParticleRecord> positions,
                                                            final List<EntityRecord> entities,
                                                            final int radius,
                                                            final int cap) {
        final List<Markers.Marker> result = new ArrayList<>();
        if (positions != null) {
            for (final ParticleRecord position : positions) {
                if (position == null) {
                    continue;
                }
                result.add(new Markers.Marker(position.getUuidString(), "player",
                    position.getX(), position.getY(), position.getZ()));
            }
        }
        if (entities == null || positions == null || radius <= 0 || cap <= 0) {
            return result;
        }
        // Squared as a long so a large radius cannot overflow int, and squared distances avoid a
        // square root. With radius 10, an entity 6 along X and 8 along Z from a player gives 36 +
        // 64 = 100, which is in range.
        final long radiusSquared = (long) radius * radius;
        int added = 0;
        for (final EntityRecord entity : entities) {
            // The cap counts only entity markers actually added; null or distant entities do not
            // use it up.
            if (added >= cap) {
                break;
            }
            if (entity == null || !isNearAnyPlayer(entity.getX(), entity.getZ(),
                positions, radiusSquared)) {
                continue;
            }
            final String type = entity.getEntityType() == null || entity.getEntityType().isEmpty()
                ? "entity" : entity.getEntityType();
            result.add(new Markers.Marker("e:" + entity.getEntityId(), type,
                entity.getX(), entity.getY(), entity.getZ()));
            added++;
        }
        return result;
    }

    /**
     * Same selection as collectNearby, but markers come from the pool and ids from the cache. The
     * returned list is the shared field, overwritten by the next build or buildFrame call.
     */
    public List<Markers.Marker> build(final List<ParticleRecord> positions,
                                             final List<EntityRecord> entities,
                                             final int radius,
                                             final int cap) {
        markers.clear();
        int poolIndex = 0;
        if (positions != null) {
            for (final ParticleRecord position : positions) {
                if (position == null) {
                    continue;
                }
                // poolIndex runs on across players and entities, so each output slot gets its own
                // pooled marker.
                final Markers.Marker marker = obtainMarker(poolIndex++);
                marker.set(position.getUuidString(), "player",
                    position.getX(), position.getY(), position.getZ());
                markers.add(marker);
            }
        }
        if (entities == null || positions == null || radius <= 0 || cap <= 0) {
            return markers;
        }
        // Same squared-radius test as in collectNearby.
        final long radiusSquared = (long) radius * radius;
        int added = 0;
        for (final EntityRecord entity : entities) {
            if (added >= cap) {
                break;
            }
            if (entity == null || !isNearAnyPlayer(entity.getX(), entity.getZ(),
                positions, radiusSquared)) {
                continue;
            }
            final String type = entity.getEntityType() == null || entity.getEntityType().isEmpty()
                ? "entity" : entity.getEntityType();
            final Markers.Marker marker = obtainMarker(poolIndex++);
            marker.set(entityIdFor(entity.getEntityId()), type,
                entity.getX(), entity.getY(), entity.getZ());
            markers.add(marker);
            added++;
        }
        return markers;
    }

    /**
     * One death-cam frame: up to maxPlayers players, then up to maxEntities entities, with no
     * radius. Like build, the returned list and its markers are reused by the next call.
     */
    public List<Markers.Marker> buildFrame(final List<ParticleRecord> players,
                                           final List<EntityRecord> entities,
                                           final int maxPlayers,
                                           final int maxEntities) {
        markers.clear();
        int poolIndex = 0;
        if (players != null) {
            for (final ParticleRecord player : players) {
                if (player == null) {
                    continue;
                }
                // Null players are skipped before this test, so maxPlayers limits markers produced
                // rather than list entries scanned; a value of 0 or less yields no players.
                if (poolIndex >= maxPlayers) {
                    break;
                }
                final Markers.Marker marker = obtainMarker(poolIndex++);
                marker.set(player.getUuidString(), "player", player.getX(), player.getY(), player.getZ());
                markers.add(marker);
            }
        }
        if (entities != null) {
            int added = 0;
            for (final EntityRecord entity : entities) {
                // Entities are counted apart from players, so maxEntities of 0 or less adds none,
                // whatever maxPlayers is.
                if (added >= maxEntities) {
                    break;
                }
                if (entity == null) {
                    continue;
                }
                final String type = entity.getEntityType() == null || entity.getEntityType().isEmpty()
                    ? "entity" : entity.getEntityType();
                // Continues from the player count, so entity markers take the pool slots after the
                // players.
                final Markers.Marker marker = obtainMarker(poolIndex++);
                marker.set(entityIdFor(entity.getEntityId()), type, entity.getX(), entity.getY(), entity.getZ());
                markers.add(marker);
                added++;
            }
        }
        return markers;
    }

    /**
     * Returns the pooled marker at index, or creates and appends one when index equals the pool
     * size. Callers pass consecutive indices from 0, so index never skips past the end of the
     * pool.
     */
    private Markers.Marker obtainMarker(final int index) {
        if (index < markerPool.size()) {
            return markerPool.get(index);
        }
        final Markers.Marker created = new Markers.Marker();
        markerPool.add(created);
        return created;
    }

    private String entityIdFor(final int entityId) {
        String id = entityIds.get(entityId);
        if (id == null) {
            id = "e:" + entityId;
            entityIds.put(entityId, id);
        }
        return id;
    }

    /**
     * Tests X and Z only, ignoring Y, and returns at the first player in range; null positions are
     * skipped. The list is non-null here because both callers return early when it is null.
     */
    private static boolean isNearAnyPlayer(final double x, final double z,
                                           final List<ParticleRecord> positions,
                                           final long radiusSquared) {
        for (final ParticleRecord position : positions) {
            if (position == null) {
                continue;
            }
            final double dx = x - position.getX();
            final double dz = z - position.getZ();
            if (dx * dx + dz * dz <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allocating variant with no radius or cap: every non-null player and every non-null entity
     * becomes a marker.
     */
    public static List<Markers.Marker> collectAll(final List<ParticleRecord> positions,
                                                         final List<EntityRecord> entities) {
        // Sized for every input entry, nulls included, with a floor of 1 when both lists are null
        // or empty.
        final int capacity = Math.max(1, (positions == null ? 0 : positions.size())
            + (entities == null ? 0 : entities.size()));
        final List<Markers.Marker> result = new ArrayList<>(capacity);
        if (positions != null) {
            for (final ParticleRecord position : positions) {
                if (position == null) {
                    continue;
                }
                result.add(new Markers.Marker(position.getUuidString(), "player",
                    position.getX(), position.getY(), position.getZ()));
            }
        }
        if (entities != null) {
            for (final EntityRecord entity : entities) {
                if (entity == null) {
                    continue;
                }
                final String type = entity.getEntityType() == null || entity.getEntityType().isEmpty()
                    ? "entity" : entity.getEntityType();
                result.add(new Markers.Marker("e:" + entity.getEntityId(), type,
                    entity.getX(), entity.getY(), entity.getZ()));
            }
        }
        return result;
    }
}
