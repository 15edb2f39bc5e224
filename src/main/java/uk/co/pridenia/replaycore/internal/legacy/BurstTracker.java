/*
 * Keeps a registry of in-flight burst operations, each keyed by a random UUID string and capped at
 * MAX_IN_FLIGHT entries. A caller opens a burst with beginBurst or beginReactiveBurst. It then
 * ends the burst with commitBurst, which yields a DiffHeader, or with rollbackBurst, which
 * discards it. Bursts that are never ended are dropped by periodic expireStale calls. Every public
 * method synchronizes on the tracker, so the single map is guarded by the instance's monitor. Once
 * an id is removed by commit, rollback or expiry, commitBurst rejects it.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BurstTracker
{
    /**
     * commitBurst appends the operation id to this prefix to build the diff base path, so each
     * committed burst gets its own path.
     */
    private static final String SNAPSHOT_PREFIX = "snapshots/schematic-";

    /**
     * Both begin methods throw once the map holds this many bursts. A deduplicated reactive call
     * returns before the cap check, so it still succeeds when the tracker is full.
     */
    public static final int MAX_IN_FLIGHT = 32;

    /**
     * A burst expires once currentTick - startTick exceeds this. A burst started at tick 100
     * survives expireStale(300) and is removed by expireStale(301).
     */
    public static final int STALE_TICKS = 200;

    public static final int MAX_BLOCK_CHANGES = 10_000;

    /**
     * Insertion order is kept, so activeOperationIds and expireStale walk bursts in the order they
     * were begun.
     */
    private final Map<String, Burst> operations = new LinkedHashMap<>();

    /**
     * Unlike the reactive variant, this never deduplicates: two calls with identical arguments
     * create two separate bursts.
     */
    public synchronized String beginBurst(String worldId, String actorId, int currentTick)
    {
        requireWorldId(worldId);
        requireActorId(actorId);

        // The tracker throws rather than evicting anything, so callers must commit, roll back or
        // expire bursts to free a slot.
        if (this.operations.size() >= MAX_IN_FLIGHT)
        {
            throw new IllegalStateException(
                "Cannot begin burst: " + MAX_IN_FLIGHT + " operations already in flight. Expire stale bursts first.");
        }

        String operationId = UUID.randomUUID().toString();
        this.operations.put(operationId, new Burst(operationId, worldId, actorId, currentTick, false));
        return operationId;
    }

    /**
     * If a burst already exists for the same world, actor and exact start tick, its id is
     * returned, whether or not that burst was begun reactively. The scan is linear over at most
     * MAX_IN_FLIGHT entries.
     */
    public synchronized String beginReactiveBurst(String worldId, String actorId, int currentTick)
    {
        requireWorldId(worldId);
        requireActorId(actorId);

        // Dedup: return an existing burst for the same world, actor and tick
        for (Burst op : this.operations.values())
        {
            if (op.worldId.equals(worldId) && op.actorId.equals(actorId) && op.startTick == currentTick)
            {
                return op.id;
            }
        }

        // Reached only when no matching burst was found, so the cap applies only to genuinely new
        // bursts.
        if (this.operations.size() >= MAX_IN_FLIGHT)
        {
            throw new IllegalStateException(
                "Cannot begin reactive burst: " + MAX_IN_FLIGHT + " operations already in flight.");
        }

        String operationId = UUID.randomUUID().toString();
        this.operations.put(operationId, new Burst(operationId, worldId, actorId, currentTick, true));
        return operationId;
    }

    /**
     * All arguments are validated before the map is touched, so a bad argument leaves the burst in
     * flight. A zero block count is accepted and copied straight into the header.
     */
    public synchronized DiffHeader commitBurst(String operationId, List<ChunkNbtPair> chunkDiffs,
        int totalBlockChanges)
    {
        if (operationId == null || operationId.isEmpty())
        {
            throw new IllegalArgumentException("operationId must not be null or empty");
        }

        if (chunkDiffs == null || chunkDiffs.isEmpty())
        {
            throw new IllegalArgumentException("chunkDiffs must not be null or empty");
        }

        if (totalBlockChanges < 0)
        {
            throw new IllegalArgumentException("blockChangeCount must not be negative");
        }

        // Removing before building the header makes each id committable once; a second commit of
        // the same id falls into the unknown-id error.
        Burst operation = this.operations.remove(operationId);
        if (operation == null)
        {
            throw new IllegalArgumentException(
                "Unknown operationId: " + operationId + ". Was it already committed, rolled back, or expired?");
        }

        String diffBasePath = SNAPSHOT_PREFIX + operationId;

        return new DiffHeader(operation.startTick, operationId, operation.actorId, operation.worldId, diffBasePath,
            totalBlockChanges);
    }

    /**
     * Null and unknown ids are ignored silently, so calling rollback after a commit or an expiry
     * is harmless.
     */
    public synchronized void rollbackBurst(String operationId)
    {
        if (operationId != null)
        {
            this.operations.remove(operationId);
        }
    }

    /**
     * Returns a copy taken under the lock, so bursts begun or ended later do not show in the
     * returned list.
     */
    public synchronized List<String> activeOperationIds()
    {
        return Collections.unmodifiableList(new ArrayList<>(this.operations.keySet()));
    }

    public synchronized int activeCount()
    {
        return this.operations.size();
    }

    public synchronized boolean isActive(String operationId)
    {
        return operationId != null && this.operations.containsKey(operationId);
    }

    /**
     * Removes entries through the iterator so the map can be modified mid-walk, and returns how
     * many were dropped. If currentTick is below a burst's start tick, the difference is negative
     * and that burst never expires here.
     */
    public synchronized int expireStale(int currentTick)
    {
        int expired = 0;
        Iterator<Map.Entry<String, Burst>> iterator = this.operations.entrySet().iterator();

        while (iterator.hasNext())
        {
            Burst op = iterator.next().getValue();
            if (currentTick - op.startTick > STALE_TICKS)
            {
                iterator.remove();
                expired++;
            }
        }

        return expired;
    }

    private static final class Burst
    {
        final String id;
        final String worldId;
        final String actorId;
        final int startTick;
        final boolean reactive;

        Burst(String id, String worldId, String actorId, int startTick, boolean reactive)
        {
            this.id = id;
            this.worldId = worldId;
            this.actorId = actorId;
            this.startTick = startTick;
            this.reactive = reactive;
        }
    }

    /**
     * Rejects both null and empty world ids, whereas requireActorId rejects only null, so an empty
     * actor id is allowed.
     */
    private static void requireWorldId(String worldId)
    {
        if (worldId == null || worldId.isEmpty())
        {
            throw new IllegalArgumentException("worldId must not be null or empty");
        }
    }

    private static void requireActorId(String actorId)
    {
        if (actorId == null)
        {
            throw new IllegalArgumentException("actorId must not be null");
        }
    }
}
