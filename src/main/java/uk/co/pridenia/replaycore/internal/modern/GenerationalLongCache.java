/*
 * Maps int keys to long values in an open-addressing table with linear probing. Each slot is
 * stamped with the generation in which it was last written. Callers move time forward with
 * advanceGeneration; an entry not written in the current or previous generation counts as stale,
 * reads as changed in putIfChanged and is dropped at the next rehash. A stamp of 0 marks an empty
 * slot.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Arrays;

public final class GenerationalLongCache {

    private static final int CAPACITY = 256;
    private static final float LOAD_FACTOR = 0.65f;

    private int[] keys;
    private long[] values;
    private long[] stamps;
    private int size;
    private int threshold;
    /**
     * Starts at 1 so that the stamp of a written slot is never 0, the empty marker.
     */
    private long generation;

    public GenerationalLongCache() {
        generation = 1L;
        keys = new int[CAPACITY];
        values = new long[CAPACITY];
        stamps = new long[CAPACITY];
        threshold = (int) (CAPACITY * LOAD_FACTOR);
    }

    /**
     * pose and flags keep their low 8 bits. vehicleId is sign-extended from bit 16, so a negative
     * value sets all high bits. For example, packKey(1, 2, 3) = 0x030201.
     */
    public static long packKey(int pose, int flags, int vehicleId) {
        return ((long) pose & 0xFF)
             | (((long) flags & 0xFF) << 8)
             | ((long) vehicleId << 16);
    }

    public void advanceGeneration() {
        generation++;
    }

    public boolean isStaleOrAbsent(int key) {
        int index = findSlot(key);
        return stamps[index] == 0 || isStale(index);
    }

    /**
     * Returns true when the key is new, stale or has a different value, and false only for an
     * unchanged value written in the current or previous generation; the stamp is refreshed in
     * every case.
     */
    public boolean putIfChanged(int key, long value) {
        int index = findSlot(key);

        if (stamps[index] == 0) {
            // size counts stale entries too, so a rehash may only purge them without growing; the
            // arrays are replaced, so the slot is looked up again.
            if (size + 1 > threshold) {
                rehash();
                index = findSlot(key);
            }
            keys[index] = key;
            values[index] = value;
            stamps[index] = generation;
            size++;
            return true;
        }

        boolean wasStale = isStale(index);
        stamps[index] = generation;
        if (wasStale || values[index] != value) {
            values[index] = value;
            return true;
        }

        return false;
    }

    public void trim() {
    }

    public void clear() {
        // Only the stamps need resetting; old keys and values are ignored once their stamp is 0.
        Arrays.fill(stamps, 0L);
        size = 0;
    }

    /**
     * Example: an entry written at generation 5 is still fresh at 6 and becomes stale at 7, since
     * 5 < 7 - 1.
     */
    private boolean isStale(int index) {
        return stamps[index] < generation - 1;
    }

    /**
     * Stops at the key's slot or at the first empty one. The threshold keeps at least one slot
     * empty, so the probe always ends. Capacity stays a power of two, which the mask relies on.
     */
    private int findSlot(int key) {
        int mask = keys.length - 1;
        int index = hash(key) & mask;

        while (stamps[index] != 0 && keys[index] != key) {
            index = (index + 1) & mask;
        }

        return index;
    }

    private void rehash() {
        int currentSize = 0;
        for (int i = 0; i < stamps.length; i++) {
            if (stamps[i] != 0 && !isStale(i)) {
                currentSize++;
            }
        }

        int capacity = keys.length;
        // Doubles only as far as the live entries need. At capacity 256 the threshold is 166, so
        // 166 live entries plus the new one move to 512, while 100 live entries stay at 256.
        while (currentSize + 1 > (int) (capacity * LOAD_FACTOR)) {
            capacity <<= 1;
        }

        int[] oldKeys = keys;
        long[] oldValues = values;
        long[] oldStamps = stamps;

        keys = new int[capacity];
        values = new long[capacity];
        stamps = new long[capacity];
        threshold = Math.max(1, (int) (capacity * LOAD_FACTOR));
        size = 0;

        int mask = capacity - 1;
        for (int oldIndex = 0; oldIndex < oldStamps.length; oldIndex++) {
            // Empty and stale slots are skipped; surviving entries keep their original stamps.
            if (oldStamps[oldIndex] == 0 || oldStamps[oldIndex] < generation - 1) {
                continue;
            }

            int index = hash(oldKeys[oldIndex]) & mask;
            while (stamps[index] != 0) {
                index = (index + 1) & mask;
            }

            keys[index] = oldKeys[oldIndex];
            values[index] = oldValues[oldIndex];
            stamps[index] = oldStamps[oldIndex];
            size++;
        }
    }

    /**
     * Mixes the high bits into the low bits so that masking by the table size uses the whole key.
     */
    private static int hash(int key) {
        int h = key;
        h = h ^ (h >>> 16);
        h = h * 0x85EBCA6B;
        h = h ^ (h >>> 13);
        h = h * 0xC2B2AE35;
        h = h ^ (h >>> 16);
        return h;
    }
}
