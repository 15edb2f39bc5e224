/*
 * Keeps a map of in-flight burst operations keyed by random UUID strings. A begin call registers
 * an operation and returns its id, and the operation stays pending until a commit, rollback or
 * expiry removes it. commitBurst turns the removed entry into a BlockDiffHeader whose snapshot
 * path is derived from the id. Every public method locks the registry instance, so the plain map
 * is only touched under that lock. Both begin methods refuse a new entry once 32 are pending.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tracks pending schematic burst operations until they are committed, rolled back, or expired.
 */
public final class BurstRegistry {
    public static final int MAX_OPERATIONS_IN_FLIGHT = 10_000;
    /** Maximum pending operations accepted by {@link #beginBurst} and {@link #beginReactiveBurst}. */
    public static final int MAX_OPERATIONS_IN_FLIGHT_REACTIVE = 32;
    /** Ticks to preserve an unfinished operation before it is considered stale. */
    public static final int STALE_AFTER_TICKS = 200;
    /**
     * Prefixed to the operation id to form the header's snapshot path, e.g. id "abc" gives
     * "snapshots/schematic-abc".
     */
    private static final String SNAPSHOT_PREFIX = "snapshots/schematic-";

    /**
     * Insertion-ordered, so getOperationIds lists ids oldest first; the map is not thread-safe by
     * itself, hence every accessor is synchronized.
     */
    private final Map<String, PendingBurst> operations = new LinkedHashMap<>();

    public synchronized String beginBurst(String worldId, String actorId, int startTick) {
        requireWorldId(worldId);
        requireActorId(actorId);
        // With 32 entries pending, a 33rd begin throws until something is committed, rolled back
        // or expired.
        if (operations.size() >= MAX_OPERATIONS_IN_FLIGHT_REACTIVE) {
            throw new IllegalStateException("Cannot begin burst: " + MAX_OPERATIONS_IN_FLIGHT_REACTIVE
                    + " operations already in flight. Expire stale bursts first.");
        }

        // A fresh random UUID is both the map key and the id returned to the caller, who must pass
        // it back to commit or roll back.
        String operationId = UUID.randomUUID().toString();
        operations.put(operationId, new PendingBurst(operationId, worldId, actorId, startTick, false));
        return operationId;
    }

    /**
     * Begins a reactive burst. A pending operation with the same world, actor and start tick is
     * returned instead of creating a duplicate.
     */
    public synchronized String beginReactiveBurst(String worldId, String actorId, int startTick) {
        requireWorldId(worldId);
        requireActorId(actorId);
        // Linear scan over all pending entries, including non-reactive ones from beginBurst; a
        // match on world, actor and tick returns the existing id, so repeated calls for the same
        // event share one operation. The compared fields are non-null because both begin methods
        // validate them.
        for (PendingBurst burst : operations.values()) {
            if (burst.worldId.equals(worldId) && burst.actorId.equals(actorId) && burst.startTick == startTick) {
                return burst.operationId;
            }
        }
        // The cap is checked after the duplicate scan, so a repeat request still returns its id
        // when the registry is full.
        if (operations.size() >= MAX_OPERATIONS_IN_FLIGHT_REACTIVE) {
            throw new IllegalStateException("Cannot begin reactive burst: "
                    + MAX_OPERATIONS_IN_FLIGHT_REACTIVE + " operations already in flight.");
        }
        String operationId = UUID.randomUUID().toString();
        operations.put(operationId, new PendingBurst(operationId, worldId, actorId, startTick, true));
        return operationId;
    }

    /**
     * Commits a pending operation and returns the header to append.
     */
    public synchronized BlockDiffHeader commitBurst(String operationId, List<ChunkNbtSnapshot> chunkDiffs,
                                                    int blockChangeCount) {
        requireOperationId(operationId);
        // All arguments are validated before the entry is removed, so a rejected call leaves the
        // operation pending.
        if (chunkDiffs == null || chunkDiffs.isEmpty()) {
            throw new IllegalArgumentException("chunkDiffs must not be null or empty");
        }
        if (blockChangeCount < 0) {
            throw new IllegalArgumentException("blockChangeCount must not be negative");
        }

        // Removing first makes commit single-use: a second commit of the same id finds nothing and
        // throws.
        PendingBurst existing = operations.remove(operationId);
        if (existing == null) {
            throw new IllegalArgumentException("Unknown operationId: " + operationId
                    + ". Was it already committed, rolled back, or expired?");
        }

        // The header carries the tick, actor and world recorded at begin time; only the count
        // comes from this call.
        return new BlockDiffHeader(
                existing.startTick,
                operationId,
                existing.actorId,
                existing.worldId,
                SNAPSHOT_PREFIX + operationId,
                blockChangeCount
        );
    }

    public synchronized void rollbackBurst(String operationId) {
        // Null, empty or unknown ids do nothing, so a rollback after commit or expiry has no
        // effect.
        if (operationId == null) return;
        operations.remove(operationId);
    }

    public synchronized List<String> getOperationIds() {
        // The keys are copied under the lock, so later registry changes do not show in the
        // returned list, and callers cannot modify it.
        return Collections.unmodifiableList(new ArrayList<>(operations.keySet()));
    }

    public synchronized int size() {
        return operations.size();
    }

    public synchronized boolean isActive(String operationId) {
        return operationId != null && operations.containsKey(operationId);
    }

    /**
     * Removes operations started more than {@link #STALE_AFTER_TICKS} ticks before
     * {@code currentTick}. Returns the count expired.
     */
    public synchronized int expireStale(int currentTick) {
        int expired = 0;
        Iterator<Map.Entry<String, PendingBurst>> iterator = operations.entrySet().iterator();
        while (iterator.hasNext()) {
            // Strictly greater than: with startTick 100, currentTick 300 keeps the entry
            // (difference 200) and 301 expires it. An entry started after currentTick gives a
            // negative difference and stays. Removing through the iterator lets the loop delete
            // entries while walking the map.
            if (currentTick - iterator.next().getValue().startTick > STALE_AFTER_TICKS) {
                iterator.remove();
                expired++;
            }
        }
        return expired;
    }

    /**
     * Immutable record of the arguments given at begin time.
     */
    private static final class PendingBurst {
        final String operationId;
        final String worldId;
        final String actorId;
        final int startTick;
        final boolean reactive;

        PendingBurst(String operationId, String worldId, String actorId, int startTick, boolean reactive) {
            this.operationId = operationId;
            this.worldId = worldId;
            this.actorId = actorId;
            this.startTick = startTick;
            this.reactive = reactive;
        }
    }

    private static void requireOperationId(String operationId) {
        if (operationId == null || operationId.isEmpty()) {
            throw new IllegalArgumentException("operationId must not be null or empty");
        }
    }

    private static void requireWorldId(String worldId) {
        if (worldId == null || worldId.isEmpty()) {
            throw new IllegalArgumentException("worldId must not be null or empty");
        }
    }

    /**
     * Unlike worldId and operationId, an empty actor id is accepted; only null is rejected.
     */
    private static void requireActorId(String actorId) {
        if (actorId == null) {
            throw new IllegalArgumentException("actorId must not be null");
        }
    }
}
