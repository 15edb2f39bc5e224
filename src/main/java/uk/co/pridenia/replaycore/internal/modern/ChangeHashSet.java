/*
 * Keeps the latest BinaryRecord for each pair of packed key and modern key in an open-addressing
 * table with linear probing. keys and slotIndices form the slot table, and each slot stores a
 * one-based index into values, with zero meaning an empty slot. values holds the records densely
 * in insertion order. put replaces a match in place, so a record keeps its first-insertion
 * position, and it grows the table before the load threshold is passed. drain and clear reset the
 * slots and size but keep the arrays.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Open-addressing set of block changes keyed by packed position and block
 * identifier; a later change replaces an earlier one with the same key, and
 * changes drain in first-insertion order.
 */
public final class ChangeHashSet {
    private static final int DEFAULT_CAPACITY = 1024;
    private static final float LOAD_FACTOR = 0.65f;

    private long[] keys;
    private int[] slotIndices;
    private BinaryRecord[] values;
    private int size;
    private int threshold;

    public ChangeHashSet() {
        this(DEFAULT_CAPACITY);
    }

    ChangeHashSet(int calculatedExpectedBlocks) {
        // The default of 1024 gives ceil(1024 / 0.65) = 1576, which rounds up to a 2048-slot table
        // with a threshold of (int)(2048 * 0.65) = 1331.
        int tableSize = tableSizeFor(Math.max(4, calculatedExpectedBlocks));
        keys = new long[tableSize];
        slotIndices = new int[tableSize];
        values = new BinaryRecord[Math.max(4, calculatedExpectedBlocks)];
        threshold = Math.max(1, (int) (tableSize * LOAD_FACTOR));
    }

    public void put(BinaryRecord change) {
        if (change == null) {
            throw new IllegalArgumentException("change must not be null");
        }
        // This check runs before the lookup, so even a put that only replaces a record can grow
        // the table. Keeping size under the threshold leaves empty slots, so the probe loop in
        // findSlot always ends.
        if (size + 1 > threshold) {
            rehash(keys.length << 1);
        }

        long key = packKey(change.getStartTick(), change.getEndTick(), change.getChunkIndex());
        int slot = findSlot(key, change.getModernKey());
        int valueIndex = slotIndices[slot];
        // A match overwrites the record at its existing index, so size and drain order stay the
        // same.
        if (valueIndex != 0) {
            values[valueIndex - 1] = change;
            return;
        }

        ensureValueCapacity(size + 1);
        keys[slot] = key;
        slotIndices[slot] = size + 1;
        values[size] = change;
        size++;
    }

    public List<BinaryRecord> drain() {
        List<BinaryRecord> output = new ArrayList<BinaryRecord>(size);
        drainInto(output);
        return output;
    }

    public void drainInto(List<BinaryRecord> output) {
        if (output == null) {
            throw new IllegalArgumentException("destination must not be null");
        }
        for (int i = 0; i < size; i++) {
            output.add(values[i]);
            values[i] = null;
        }
        // Keys are left stale, because a zero slot index alone marks a slot as empty.
        Arrays.fill(slotIndices, 0);
        size = 0;
    }

    public int size() {
        return size;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        Arrays.fill(slotIndices, 0);
        size = 0;
    }

    private int findSlot(long key, String blockIdentifier) {
        int mask = keys.length - 1;
        int slot = mix(key) & mask;
        while (true) {
            int valueIndex = slotIndices[slot];
            if (valueIndex == 0) {
                return slot;
            }
            // Records with equal packed keys but different modern keys occupy separate slots.
            if (keys[slot] == key && values[valueIndex - 1].getModernKey().equals(blockIdentifier)) {
                return slot;
            }
            slot = (slot + 1) & mask;
        }
    }

    private void ensureValueCapacity(int requiredCapacity) {
        if (requiredCapacity <= values.length) {
            return;
        }
        int nextCapacity = values.length << 1;
        while (nextCapacity < requiredCapacity) {
            nextCapacity <<= 1;
        }
        values = Arrays.copyOf(values, nextCapacity);
    }

    /**
     * Only slot mappings move, and value indices keep their numbers, so insertion order is
     * unchanged. No equality check is needed, because each occupied old slot is a distinct entry.
     */
    private void rehash(int nextTableSize) {
        long[] oldKeys = keys;
        int[] oldSlotIndices = slotIndices;
        keys = new long[nextTableSize];
        slotIndices = new int[nextTableSize];
        threshold = Math.max(1, (int) (nextTableSize * LOAD_FACTOR));
        int mask = nextTableSize - 1;
        for (int oldSlot = 0; oldSlot < oldSlotIndices.length; oldSlot++) {
            int valueIndex = oldSlotIndices[oldSlot];
            if (valueIndex == 0) {
                continue;
            }
            long key = oldKeys[oldSlot];
            int slot = mix(key) & mask;
            while (slotIndices[slot] != 0) {
                slot = (slot + 1) & mask;
            }
            keys[slot] = key;
            slotIndices[slot] = valueIndex;
        }
    }

    private static int tableSizeFor(int expectedBlocks) {
        int tableSize = 1;
        int minimumSize = (int) Math.ceil(expectedBlocks / LOAD_FACTOR);
        while (tableSize < minimumSize) {
            tableSize <<= 1;
        }
        return tableSize;
    }

    /**
     * Xor-shift and multiply rounds spread all 64 bits before the low 32 are kept, so differences
     * in the high bits still reach the masked slot.
     */
    private static int mix(long value) {
        value ^= (value >>> 33);
        value *= 0xff51afd7ed558ccdL;
        value ^= (value >>> 33);
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= (value >>> 33);
        return (int) value;
    }

    /**
     * Keeps the low 26 bits of x at bit 38, the low 12 bits of y at bit 26 and the low 26 bits of
     * z at bit 0, and drops any higher bits. For example, x=1, y=2, z=3 gives (1<<38)|(2<<26)|3.
     */
    static long packKey(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (y & 0xFFF) << 26)
                | (long) (z & 0x3FFFFFF);
    }
}
