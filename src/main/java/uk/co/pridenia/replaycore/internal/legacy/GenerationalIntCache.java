package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Arrays;

/**
 * A two-generation open-addressing hash cache of int keys to long values.
 *
 * <p>Performs {@code O(1)} lookup, insert, and generation advance. Entries older than the
 * previous generation are stale; they are dropped when the backing arrays are rebuilt during
 * resize, keeping the arrays bounded by the live entry count.
 */
public final class GenerationalIntCache {

    /**
     * findSlot masks with length - 1, so this must be a power of two. resize() only doubles it,
     * which keeps that property.
     */
    private static final int GENERATION_SIZE = 256;
    private static final float LOAD_FACTOR = 0.65f;

    private int[] keys;
    private long[] values;
    private long[] stamps;
    private int size;
    private int threshold;
    /**
     * This starts at 1 because a stamp of 0 marks an empty slot. A live entry's stamp is therefore
     * never 0.
     */
    private long generation = 1L;

    public GenerationalIntCache() {
        keys = new int[GENERATION_SIZE];
        values = new long[GENERATION_SIZE];
        stamps = new long[GENERATION_SIZE];
        // With 256 slots this gives a threshold of 166, the last size at which an insert may
        // proceed without resizing.
        threshold = (int) (GENERATION_SIZE * LOAD_FACTOR);
    }

    /**
     * Packs a type discriminator and two values into a single long key.
     *
     * @param type discriminator byte
     * @param q0 first value (low 8 bits used)
     * @param q1 second value (sign-extended into the upper bits)
     * @return packed long key
     */
    public static long packKey(final int type, final int q0, final int q1) {
        // type takes bits 0-7, q0 bits 8-15, and q1 bits 16 and up. A negative q1 sets all upper
        // bits. For example, type 3, q0 5 and q1 2 pack to 3 + 1280 + 131072 = 132355.
        return (type & 0xFFL)
            | ((q0 & 0xFFL) << 8)
            | ((long) q1 << 16);
    }

    /** Advances to the next generation. Entries older than the preceding generation become stale. */
    public void advanceGeneration() {
        // Nothing is scanned here. Staleness is worked out from the stamps when they are next
        // read.
        generation++;
    }

    /**
     * Checks the key's slot state.
     *
     * @param key cache key
     * @return {@code true} if the key is absent or was last seen before the previous generation
     */
    public boolean contains(final int key) {
        final int index = findSlot(key);
        // true means "not fresh". That covers both a never-seen key and one last stamped before
        // generation - 1.
        return stamps[index] == 0L || isStale(index);
    }

    /**
     * Inserts the key if absent, or updates the value only if it changed.
     *
     * <p>Always updates the entry's generation stamp so it survives into the next cycle.
     *
     * @param key cache key
     * @param value new long value
     * @return {@code true} if the value changed or the key was not present in the previous generation
     */
    public boolean putIfChanged(final int key, final long value) {
        int index = findSlot(key);
        if (stamps[index] == 0L) {
            // resize() replaces the arrays, so the slot has to be found again before the insert.
            if (size + 1 > threshold) {
                resize();
                index = findSlot(key);
            }
            keys[index] = key;
            values[index] = value;
            stamps[index] = generation;
            size++;
            return true;
        }

        // Staleness is read before restamping, so a stale entry reports as changed even when its
        // value is equal.
        final boolean stale = isStale(index);
        stamps[index] = generation;
        if (stale || values[index] != value) {
            values[index] = value;
            return true;
        }
        return false;
    }

    /** No-op; stale entries are dropped on resize. */
    public void compact() {
        // No-op: resize already drops stale entries.
    }

    /** Removes every cached entry. */
    public void clear() {
        // Only stamps are zeroed. Keys and values left behind are ignored because stamp 0 means
        // empty. Capacity is not reduced.
        Arrays.fill(stamps, 0L);
        size = 0;
    }

    /**
     * Returns {@code true} if the slot's generation is older than the previous generation.
     *
     * @param index the slot index to check
     * @return {@code true} if the entry is stale and may be evicted during resize
     */
    private boolean isStale(int index) {
        // With generation 5, stamps 4 and 5 are live and stamp 3 is stale.
        return stamps[index] < generation - 1L;
    }

    /**
     * Finds an empty slot or the slot that already contains the given key.
     *
     * @param key cache key
     * @return the slot index
     */
    private int findSlot(final int key) {
        final int mask = keys.length - 1;
        int index = hash(key) & mask;
        // Stale entries still occupy slots and keep probe chains unbroken until resize. The loop
        // ends because the load factor always leaves an empty slot.
        while (stamps[index] != 0L && keys[index] != key) {
            index = (index + 1) & mask;
        }
        return index;
    }

    /**
     * Rehashes live entries into new backing arrays of at least the current capacity,
     * dropping stale entries.
     */
    private void resize() {
        // Only live entries are counted, so a table full of stale entries can be rebuilt at the
        // same capacity.
        int live = 0;
        for (int i = 0; i < stamps.length; i++) {
            if (stamps[i] != 0L && !isStale(i)) {
                live++;
            }
        }

        int newCapacity = keys.length;
        // This doubles until one more entry fits under the load factor. For example, 166 live
        // entries in 256 slots move to 512.
        while (live + 1 > (int) (newCapacity * LOAD_FACTOR)) {
            newCapacity <<= 1;
        }

        final int[] oldKeys = keys;
        final long[] oldValues = values;
        final long[] oldStamps = stamps;
        keys = new int[newCapacity];
        values = new long[newCapacity];
        stamps = new long[newCapacity];
        threshold = Math.max(1, (int) (newCapacity * LOAD_FACTOR));
        size = 0;

        final int mask = newCapacity - 1;
        for (int i = 0; i < oldStamps.length; i++) {
            // This is the isStale test written out against oldStamps, because isStale() now reads
            // the new, still empty array.
            if (oldStamps[i] == 0L || oldStamps[i] < generation - 1L) {
                continue;
            }
            int index = hash(oldKeys[i]) & mask;
            while (stamps[index] != 0L) {
                index = (index + 1) & mask;
            }
            keys[index] = oldKeys[i];
            values[index] = oldValues[i];
            // Entries keep their old stamps, so they keep ageing normally after a resize.
            stamps[index] = oldStamps[i];
            size++;
        }
    }

    /**
     * Mixes a key's bits with a fixed scramble to reduce hash collisions for clustered keys.
     *
     * @param key cache key
     * @return a well-distributed hash code
     */
    private static int hash(final int key) {
        // This mixes the high bits into the low bits that the mask keeps, so sequential keys
        // spread across the table.
        int hash = key;
        hash ^= hash >>> 16;
        hash *= 0x85ebca6b;
        hash ^= hash >>> 13;
        hash *= 0xc2b2ae35;
        hash ^= hash >>> 16;
        return hash;
    }
}
