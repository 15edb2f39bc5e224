/*
 * Keeps a set of ints in a linear-probing table where a slot counts as a member only if its stamp
 * equals the current generation. add and contains share findSlot's probe order. advanceGeneration
 * empties the set in constant time but leaves old keys occupying slots, and grow reclaims them by
 * rehashing only current-generation keys.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Arrays;

/**
 * Small allocation-light int set based on a generation-stamped open-address
 * table. Clearing is O(1) by advancing the generation.
 */
public final class GenerationIntSet implements IntSet {

    private static final int INITIAL_CAPACITY = 64;
    private static final float LOAD_FACTOR = 0.65f;

    private int[] keys;
    private long[] stamps;
    /**
     * Starts at 1 because a stamp of 0 marks a never-used slot.
     */
    private long generation = 1L;
    /**
     * Counts occupied slots, stale ones included; grow resets it to the live count.
     */
    private int size;
    private int threshold;

    public GenerationIntSet() {
        keys = new int[INITIAL_CAPACITY];
        stamps = new long[INITIAL_CAPACITY];
        threshold = (int) (INITIAL_CAPACITY * LOAD_FACTOR);
    }

    public void add(int value) {
        int slot = findSlot(value);
        // A zero stamp means the value holds no slot yet; a stale match is just re-stamped in
        // place.
        if (stamps[slot] == 0L) {
            if (size + 1 > threshold) {
                grow();
                // Growing changes capacity and placement, so the slot is searched again.
                slot = findSlot(value);
            }
            keys[slot] = value;
            size++;
        }
        stamps[slot] = generation;
    }

    @Override
    public boolean contains(int value) {
        return stamps[findSlot(value)] == generation;
    }

    public void advanceGeneration() {
        generation++;
    }

    /** Fresh-table clear. */
    public void clear() {
        Arrays.fill(stamps, 0L);
        size = 0;
    }

    private int findSlot(int value) {
        // Capacity stays a power of two (64, doubled), so masking acts as modulo.
        int mask = keys.length - 1;
        int i = hash(value) & mask;
        while (stamps[i] != 0L && keys[i] != value) {
            i = (i + 1) & mask;
        }
        return i;
    }

    private void grow() {
        int active = 0;
        for (int i = 0; i < stamps.length; i++) {
            if (stamps[i] == generation) {
                active++;
            }
        }
        int newCapacity = keys.length;
        // With 40 live keys at 64 slots, 41 > 41 is false, so the table is rebuilt at 64 without
        // stale slots; with 41 live keys it doubles to 128.
        while (active + 1 > (int) (newCapacity * LOAD_FACTOR)) {
            newCapacity <<= 1;
        }

        int[] oldKeys = keys;
        long[] oldStamps = stamps;
        keys = new int[newCapacity];
        stamps = new long[newCapacity];
        threshold = Math.max(1, (int) (newCapacity * LOAD_FACTOR));
        size = 0;
        int mask = newCapacity - 1;
        for (int i = 0; i < oldStamps.length; i++) {
            if (oldStamps[i] != generation) {
                continue;
            }
            int j = hash(oldKeys[i]) & mask;
            while (stamps[j] != 0L) {
                j = (j + 1) & mask;
            }
            keys[j] = oldKeys[i];
            stamps[j] = oldStamps[i];
            size++;
        }
    }

    /**
     * Mixes high bits into low bits so the mask spreads nearby values apart.
     */
    private static int hash(int value) {
        int h = value;
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }
}
