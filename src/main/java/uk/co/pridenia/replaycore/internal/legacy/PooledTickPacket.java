/*
 * Holds one tick's players, entities and block changes in internal lists that are reused across
 * pool cycles, and returns itself to a bounded queue when cleared. The intended order is: take an
 * instance from the pool, fill it with populate or populateWithContext, serialize or size it
 * through apply, write, size and sizeWith, then call clear. clear empties the instance and offers
 * it back to the pool. Only element references are copied in, so elements are shared with the
 * caller's lists while the lists themselves are private. Nothing here is synchronized, so each
 * instance should be used by one thread at a time.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

final class PooledTickPacket extends ReplayFrame
{
    /**
     * clear offers the packet to this queue. ArrayBlockingQueue.offer returns false when the queue
     * is full, and in that case the packet is simply not pooled.
     */
    private final ArrayBlockingQueue<PooledTickPacket> pool;
    private final ArrayList<ParticleRecord> players = new ArrayList<>(16);
    private final ArrayList<EntityRecord> entities = new ArrayList<>(64);
    private final ArrayList<BlockChange> blockChanges = new ArrayList<>(64);
    /**
     * A scratch buffer handed to writeBlock on every write and kept for the life of the pooled
     * instance.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
    private int tick;
    private long timestamp;
    private WorldState context;

    private static final int MAX_PLAYERS = 1024;

    PooledTickPacket(ArrayBlockingQueue<PooledTickPacket> pool)
    {
        if (pool == null)
        {
            throw new IllegalArgumentException("pool must not be null");
        }
        this.pool = pool;
    }

    void populate(int tick, long timestamp, List<ParticleRecord> players, List<EntityRecord> entities,
            List<BlockChange> blockChanges)
    {
        populateWithContext(tick, timestamp, players, entities, blockChanges, null);
    }

    /**
     * Every check runs before any field is assigned, so a rejected call leaves the previous
     * contents untouched. The limits are inclusive: exactly 1024 players, 20000 entities or 65536
     * block changes still pass. The context may be null, as populate passes.
     */
    void populateWithContext(int tick, long timestamp, List<ParticleRecord> players, List<EntityRecord> entities,
            List<BlockChange> blockChanges, WorldState context)
    {
        if (players == null)
        {
            throw new IllegalArgumentException("players must not be null");
        }

        if (entities == null)
        {
            throw new IllegalArgumentException("entities must not be null");
        }

        if (blockChanges == null)
        {
            throw new IllegalArgumentException("blockChanges must not be null");
        }

        if (players.size() > MAX_PLAYERS)
        {
            throw new IllegalArgumentException("Too many players in tick " + tick + ": " + players.size() + " > " + MAX_PLAYERS);
        }

        if (entities.size() > 20000)
        {
            throw new IllegalArgumentException("Too many entities in tick " + tick + ": " + entities.size() + " > " + 20000);
        }

        if (blockChanges.size() > 65536)
        {
            throw new IllegalArgumentException("Too many block changes in tick " + tick + ": " + blockChanges.size() + " > " + 65536);
        }

        this.tick = tick;
        this.timestamp = timestamp;
        this.context = context;
        // Copying into the owned lists lets the caller reuse or mutate its own lists after this
        // returns without changing the packet.
        copyInto(this.players, players);
        copyInto(this.entities, entities);
        copyInto(this.blockChanges, blockChanges);
    }

    /**
     * Clears the target first so leftovers from an earlier tick never remain. The indexed loop
     * reuses the target's existing capacity.
     */
    private static <T> void copyInto(ArrayList<T> target, List<T> source)
    {
        target.clear();

        for (int index = 0, size = source.size(); index < size; ++index)
        {
            target.add(source.get(index));
        }
    }

    @Override
    byte kind()
    {
        return 2;
    }

    @Override
    void apply(ArenaSerializer serializer) throws IOException
    {
        // Hands the internal lists over directly, so they are valid only until clear is called.
        serializer.writeTick(this.tick, this.players, this.entities, this.blockChanges, this.context);
    }

    @Override
    void write(DataOutputStream output) throws IOException
    {
        writeBlock(output, this.tick, this.timestamp, false, this.players, this.entities,
            this.blockChanges, this.context, this.buffer);
    }

    @Override
    int size()
    {
        return sizeWith(extraSize());
    }

    /**
     * The estimate is a fixed 32 plus each player's and entity's estimateSize plus extraSize. For
     * example, two players estimating 40 each, no entities and extraSize 10 give 32 + 80 + 10 =
     * 122.
     */
    @Override
    int sizeWith(int extraSize)
    {
        int total = 32;
        for (int index = 0; index < this.players.size(); index++)
        {
            total += this.players.get(index).estimateSize();
        }
        for (int index = 0; index < this.entities.size(); index++)
        {
            total += this.entities.get(index).estimateSize();
        }
        return total + extraSize;
    }

    /**
     * Block changes are counted here through getEncodedSize rather than in sizeWith's loops, so
     * size() includes them by passing this total in.
     */
    @Override
    int extraSize()
    {
        int total = 0;
        for (int index = 0; index < this.blockChanges.size(); index++)
        {
            total += this.blockChanges.get(index).getEncodedSize();
        }
        return total;
    }

    @Override
    void clear()
    {
        // Lists that grew past 1024 entries release their backing arrays before returning to the pool.
        boolean oversized = this.players.size() > 1024
            || this.entities.size() > 1024
            || this.blockChanges.size() > 1024;

        // The context is nulled so a pooled instance does not keep a world state alive. tick and
        // timestamp are left as they are because the next populate overwrites them.
        this.players.clear();
        this.entities.clear();
        this.blockChanges.clear();
        this.context = null;

        if (oversized)
        {
            // Trimming after clearing shrinks each list's capacity to zero, so an unusually large
            // tick does not keep big arrays pinned in the pool.
            this.players.trimToSize();
            this.entities.trimToSize();
            this.blockChanges.trimToSize();
        }

        // After this the instance may be handed to another user, so the caller must drop its
        // reference.
        this.pool.offer(this);
    }
}
