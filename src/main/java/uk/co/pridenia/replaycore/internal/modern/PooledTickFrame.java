package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * A single reusable per-tick frame. The tick frame owns the tick's {@code ArrayList}s and
 * serialization buffer; appenders borrow one from a pool, copy the tick's data in via
 * {@link #fill(int, long, List, List, List)}, and hand it back (so its buffers are reused)
 * once it has been written.
 *
 * <p>{@link #fill} validates size caps and replaces this frame's three collections without content-equality
 * checks.
 */
final class PooledTickFrame extends WalPayload {

    /** Maximum players allowed per tick. */
    private static final int MAX_PLAYERS = 1024;

    /**
     * The pool this frame returns itself to in release.
     */
    private final ArrayBlockingQueue<PooledTickFrame> pool;

    private final ArrayList<ReplayMetadata> players = new ArrayList<>(16);
    private final ArrayList<EntityDefinition> entities = new ArrayList<>(64);
    private final ArrayList<BinaryRecord> blockChanges = new ArrayList<>(64);
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);

    private int tick;
    private long timestamp;
    private WorldState payload;

    PooledTickFrame(ArrayBlockingQueue<PooledTickFrame> pool) {
        if (pool == null) throw new IllegalArgumentException("pool must not be null");
        this.pool = pool;
    }

    /**
     * Copies the tick's collections into this frame's own lists, rejecting oversized collections.
     */
    void fill(int tick,
              long timestamp,
              List<ReplayMetadata> players,
              List<EntityDefinition> entities,
              List<BinaryRecord> blockChanges) {
        fillWithPayload(tick, timestamp, players, entities, blockChanges, null);
    }

    void fillWithPayload(int tick,
                         long timestamp,
                         List<ReplayMetadata> players,
                         List<EntityDefinition> entities,
                         List<BinaryRecord> blockChanges,
                         WorldState payload) {
        // All checks run before any field changes, so a rejected fill leaves the frame's previous
        // tick untouched.
        if (players == null) throw new IllegalArgumentException("players must not be null");
        if (entities == null) throw new IllegalArgumentException("entities must not be null");
        if (blockChanges == null) throw new IllegalArgumentException("blockChanges must not be null");
        // The caps are inclusive: exactly 1024 players, 20000 entities or 65536 block changes are
        // accepted.
        if (players.size() > MAX_PLAYERS) {
            throw new IllegalArgumentException("Too many players in tick "
                    + tick + ": " + players.size() + " > " + MAX_PLAYERS);
        }
        if (entities.size() > 20000) {
            throw new IllegalArgumentException("Too many entities in tick "
                    + tick + ": " + entities.size() + " > 20000");
        }
        if (blockChanges.size() > 65536) {
            throw new IllegalArgumentException("Too many block changes in tick "
                    + tick + ": " + blockChanges.size() + " > 65536");
        }
        this.tick = tick;
        this.timestamp = timestamp;
        this.payload = payload;
        copyInto(this.players, players);
        copyInto(this.entities, entities);
        copyInto(this.blockChanges, blockChanges);
    }

    /**
     * Copies element references into the frame's own list, so the caller may clear or reuse its
     * lists after fill; the elements themselves stay shared.
     */
    private static <T> void copyInto(ArrayList<T> target, List<T> source) {
        target.clear();
        for (int i = 0, n = source.size(); i < n; i++) target.add(source.get(i));
    }

    @Override
    byte type() {
        return 2;
    }

    @Override
    void apply(EventsBinWriter writer) throws IOException {
        writer.writeTickWithOptions(tick, players, entities, blockChanges, payload);
    }

    @Override
    void encode(DataOutputStream out) throws IOException {
        writeBatch(out, tick, timestamp, false, players, entities, blockChanges, payload, buffer);
    }

    @Override
    int encodedSize() {
        // Players and entities come from sizeWith, and block changes come from extraSize.
        return sizeWith(extraSize());
    }

    /** Estimated size of the players and entities plus {@code extra} bytes. */
    @Override
    int sizeWith(int extra) {
        int size = 32;
        for (int i = 0; i < players.size(); i++) size += players.get(i).estimateSize();
        for (int i = 0; i < entities.size(); i++) size += entities.get(i).estimateSerializedSize();
        return size + extra;
    }

    @Override
    int extraSize() {
        int size = 0;
        for (int i = 0; i < blockChanges.size(); i++) size += blockChanges.get(i).encodedSize();
        return size;
    }

    /**
     * Hand this frame back to the pool after it has been written, so its buffers are reused instead
     * of re-allocated each tick. The backing arrays are trimmed when any list held more than 1024
     * items, so a single large tick does not pin heap in every pooled slot.
     */
    @Override
    void release() {
        // Sizes are read before clear, since all three lists are empty afterwards.
        boolean trim = players.size() > 1024
                || entities.size() > 1024
                || blockChanges.size() > 1024;
        players.clear();
        entities.clear();
        blockChanges.clear();
        payload = null;
        if (trim) {
            // Trimming after clear shrinks the backing arrays to empty, so the next fill regrows
            // them.
            players.trimToSize();
            entities.trimToSize();
            blockChanges.trimToSize();
        }
        // offer does not block; if the pool is already full, this frame is not queued and is left
        // for garbage collection.
        pool.offer(this);
    }
}
