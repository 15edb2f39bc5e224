/*
 * Keeps a set of int keys in an open-addressing table with linear probing. A parallel stamp array
 * marks each slot as empty (0) or tagged with the generation that last added its key. A key is a
 * member only when its slot's stamp equals the current generation. clearLazily therefore empties
 * the set in constant time, while stale entries keep their slots until grow drops them or clear
 * zeroes the stamps.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Arrays;

public final class IntGenerationSet implements IntMatcher {

    private static final int INITIAL_CAPACITY = 64;

    private static final float LOAD_FACTOR = 0.65f;

    private int[] keys;
    private long[] stamps;
    private int size;
    private int resizeThreshold;
    /**
     * Starts at 1 because a stamp of 0 marks an empty slot.
     */
    private long generation = 1L;


    public IntGenerationSet() {
        keys = new int[INITIAL_CAPACITY];
        stamps = new long[INITIAL_CAPACITY];
        resizeThreshold = (int) (INITIAL_CAPACITY * LOAD_FACTOR);
    }


    public void add(int key) {
        int slot = probe(key);
        if (stamps[slot] == 0L) {
            // size also counts stale entries, so the table keeps filling across lazy clears; with
            // 64 slots the threshold is 41, so the 42nd distinct key triggers grow.
            if (size + 1 > resizeThreshold) {
                grow();
                // Slot positions change after grow, so the key is probed again.
                slot = probe(key);
            }
            keys[slot] = key;
            size++;
        }
        stamps[slot] = generation;
    }


    @Override
    public boolean test(int key) {
        return stamps[probe(key)] == generation;
    }


    public void clearLazily() {
        generation++;
    }


    public void clear() {
        Arrays.fill(stamps, 0L);
        size = 0;
    }


    /**
     * The loop ends because the resize threshold keeps at least one slot with a zero stamp.
     */
    private int probe(int key) {
        int mask = keys.length - 1;
        int slot = hash(key) & mask;
        while (stamps[slot] != 0L && keys[slot] != key) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }


    private void grow() {
        // Rebuilds the table keeping only entries stamped with the current generation.
        int liveCount = 0;
        for (int i = 0; i < stamps.length; i++) {
            if (stamps[i] == generation) {
                liveCount++;
            }
        }
        int newCapacity = keys.length;
        // Capacity doubles only for live entries: after a lazy clear liveCount is 0, 1 > 41 is
        // false, and the table is rebuilt empty at 64 slots.
        while (liveCount + 1 > (int) (newCapacity * LOAD_FACTOR)) {
            newCapacity <<= 1;
        }
        int[] oldKeys = keys;
        long[] oldStamps = stamps;
        keys = new int[newCapacity];
        stamps = new long[newCapacity];
        resizeThreshold = Math.max(1, (int) (newCapacity * LOAD_FACTOR));
        size = 0;
        int mask = newCapacity - 1;
        for (int i = 0; i < oldStamps.length; i++) {
            if (oldStamps[i] == generation) {
                int slot = hash(oldKeys[i]) & mask;
                while (stamps[slot] != 0L) {
                    slot = (slot + 1) & mask;
                }
                keys[slot] = oldKeys[i];
                stamps[slot] = oldStamps[i];
                size++;
            }
        }
    }


    private static int hash(int key) {
        int h = key;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }
}
