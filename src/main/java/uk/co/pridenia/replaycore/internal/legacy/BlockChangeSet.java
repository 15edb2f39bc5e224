/*
 * Deduplicates block changes by packed position plus the change's text() value, so a later change
 * with the same coordinates and text replaces the earlier one but keeps the earlier one's place in
 * order. A power-of-two open-addressing table of long keys maps each slot to a 1-based index into
 * the dense changes array. Draining or clearing empties both together, so the next add starts from
 * an empty table.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collector for block changes, keeping the latest change per position and world.
 *
 * Packs (x,y,z) into the long key and uses a flat open-addressing table plus a dense change array.
 */
public final class BlockChangeSet {
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * The table grows once more than 65% of its slots would be filled, which keeps linear probe
     * runs short.
     */
    private static final float LOAD_FACTOR = 0.65F;

    /**
     * A slot's key counts only while its slotIndexes entry is non-zero, so stale keys left behind
     * by clear need no wiping.
     */
    private long[] keys;
    /**
     * Holds a 1-based index into changes for each slot; 0 means the slot is empty.
     */
    private int[] slotIndexes;
    private BlockChange[] changes;
    private int size;
    private int threshold;

    /**
     * Creates a collector with default capacity.
     */
    public BlockChangeSet() {
        this(DEFAULT_CAPACITY);
    }

    BlockChangeSet(int initialCapacity) {
        // Sizes the table so the requested count fits under the load factor. For the default 1024,
        // ceil(1024 / 0.65) = 1576 slots, rounded up to 2048, which gives a threshold of 1331.
        int tableCapacity = tableSizeFor(Math.max(4, initialCapacity));
        this.keys = new long[tableCapacity];
        this.slotIndexes = new int[tableCapacity];
        this.changes = new BlockChange[Math.max(4, initialCapacity)];
        this.threshold = Math.max(1, (int) (tableCapacity * LOAD_FACTOR));
    }

    /**
     * Adds a block change, replacing any earlier change at the same position.
     *
     * @param change block change
     */
    public void add(BlockChange change) {
        if (change == null) {
            throw new IllegalArgumentException("change must not be null");
        }
        // The size check runs before looking for an existing entry, so even a replacing add can
        // trigger growth. Rehashing first keeps the slot found below valid in the resized table.
        if (size + 1 > threshold) {
            rehash(keys.length << 1);
        }
        long key = pack(change.x(), change.y(), change.z());
        // Probing also matches on text(), so equal coordinates with different text get separate
        // slots and separate entries.
        int slot = findSlot(key, change.text());
        int existingIndex = slotIndexes[slot];
        if (existingIndex != 0) {
            // A replacement overwrites in place, so it keeps the first change's position in drain
            // order and size stays the same.
            changes[existingIndex - 1] = change;
            return;
        }
        ensureChangeCapacity(size + 1);
        keys[slot] = key;
        // The index is stored as size + 1 so that 0 can keep meaning an empty slot.
        slotIndexes[slot] = size + 1;
        changes[size] = change;
        size++;
    }

    /**
     * Moves all changes, in insertion order, into a new list and clears the collector.
     *
     * @return list of the collected changes
     */
    public List<BlockChange> toList() {
        List<BlockChange> copy = new ArrayList<>(size);
        drainTo(copy);
        return copy;
    }

    /**
     * Moves all changes into a caller-owned list and clears the collector.
     *
     * @param out destination list
     */
    public void drainTo(List<BlockChange> out) {
        if (out == null) {
            throw new IllegalArgumentException("destination must not be null");
        }
        for (int index = 0; index < size; index++) {
            out.add(changes[index]);
            changes[index] = null;
        }
        // Zeroing the slot indexes alone empties the table; keys and the changes array keep their
        // lengths for reuse.
        Arrays.fill(slotIndexes, 0);
        size = 0;
    }

    /**
     * @return number of collected changes
     */
    public int size() {
        return size;
    }

    /**
     * Clears the collector.
     */
    public void clear() {
        for (int index = 0; index < size; index++) {
            changes[index] = null;
        }
        Arrays.fill(slotIndexes, 0);
        size = 0;
    }

    private int findSlot(long key, String worldHashingId) {
        int mask = keys.length - 1;
        int slot = hash(key) & mask;
        while (true) {
            int storedIndex = slotIndexes[slot];
            if (storedIndex == 0) {
                return slot;
            }
            if (keys[slot] == key) {
                BlockChange stored = changes[storedIndex - 1];
                if (stored.text().equals(worldHashingId)) {
                    return slot;
                }
            }
            // Linear probing wraps around through the mask, and the load-factor growth keeps empty
            // slots available to end the loop.
            slot = (slot + 1) & mask;
        }
    }

    private void ensureChangeCapacity(int required) {
        if (required <= changes.length) {
            return;
        }
        // Doubles until the array fits: length 1024 with 1025 required grows to 2048.
        int next = changes.length << 1;
        while (next < required) {
            next <<= 1;
        }
        changes = Arrays.copyOf(changes, next);
    }

    private void rehash(int newCapacity) {
        long[] oldKeys = keys;
        int[] oldSlots = slotIndexes;
        keys = new long[newCapacity];
        slotIndexes = new int[newCapacity];
        threshold = Math.max(1, (int) (newCapacity * LOAD_FACTOR));
        int mask = newCapacity - 1;

        // Entries are already unique, so each occupied slot just probes to the first free slot
        // without comparing keys or text. The changes array itself is untouched.
        for (int oldIndex = 0; oldIndex < oldSlots.length; oldIndex++) {
            int changeIndex = oldSlots[oldIndex];
            if (changeIndex == 0) {
                continue;
            }
            long key = oldKeys[oldIndex];
            int newSlot = hash(key) & mask;
            while (slotIndexes[newSlot] != 0) {
                newSlot = (newSlot + 1) & mask;
            }
            keys[newSlot] = key;
            slotIndexes[newSlot] = changeIndex;
        }
    }

    private static int tableSizeFor(int capacity) {
        int minimum = (int) Math.ceil(capacity / LOAD_FACTOR);
        int size = 1;
        while (size < minimum) {
            size <<= 1;
        }
        return size;
    }

    /**
     * Mixes all 64 bits so that the low bits kept by the mask depend on x and y, which sit in the
     * high and middle bits of the key, as well as on z.
     */
    private static int hash(long value) {
        long mixed = value;
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        mixed *= 0xc4ceb9fe1a85ec53L;
        mixed ^= mixed >>> 33;
        return (int) mixed;
    }

    /**
     * Keeps 26 bits of x, 12 of y and 26 of z in two's complement. For example, pack(1, 2, 3) is
     * (1 << 38) | (2 << 26) | 3, and x = -1 becomes 0x3ffffff; coordinates outside those ranges
     * share keys with others.
     */
    static long pack(int x, int y, int z) {
        return ((x & 0x3ffffffL) << 38)
                | ((y & 0xfffL) << 26)
                | (z & 0x3ffffffL);
    }
}
