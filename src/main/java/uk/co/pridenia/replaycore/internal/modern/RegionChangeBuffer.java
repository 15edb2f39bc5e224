package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ReplayCore: bounded buffer of block changes grouped by 16x16x16 region.
 *
 * <p>Each region holds at most {@link #MAX_PER_REGION} changes; further changes
 * for a region already at its cap are dropped. Changes are drained region by
 * region, in the order the regions were first seen.
 */
public final class RegionChangeBuffer {
    /** Maximum changes kept per region. */
    public static final int MAX_PER_REGION = 4096;

    /** Region key -> changes buffered for it, in first-seen order. */
    private final Map<RegionKey, ArrayList<BinaryRecord>> regions = new LinkedHashMap<>();

    public RegionChangeBuffer() {
    }

    /**
     * Buffers one change under its region. Changes for a region already at
     * {@link #MAX_PER_REGION} are dropped.
     *
     * @param change the change to buffer (must not be null)
     */
    public void add(BinaryRecord change) {
        if (change == null) {
            throw new IllegalArgumentException("change must not be null");
        }
        // Any number of changes in the same 16-block cube share one key and one bucket.
        RegionKey region = RegionKey.regionOf(change);
        ArrayList<BinaryRecord> bucket = regions.get(region);
        if (bucket == null) {
            // Buckets start small and grow on demand up to MAX_PER_REGION.
            bucket = new ArrayList<>(Math.min(64, MAX_PER_REGION));
            regions.put(region, bucket);
        }
        // Once a region is at the cap, later changes for it are silently dropped, so the oldest
        // changes win.
        if (bucket.size() < MAX_PER_REGION) {
            bucket.add(change);
        }
    }

    /** The number of regions that have at least one buffered change. */
    public int regionCount() {
        return regions.size();
    }

    /** The total number of changes buffered across all regions. */
    public int size() {
        int total = 0;
        for (ArrayList<BinaryRecord> bucket : regions.values()) {
            total += bucket.size();
        }
        return total;
    }

    /**
     * Drains the buffered changes as one batch per region, in region-first-seen
     * order, and empties the buffer.
     *
     * @return one list of changes per region; the lists are returned without a
     *         defensive copy
     */
    public List<List<BinaryRecord>> drainBatches() {
        // Bucket lists are handed over directly. After the clear below the buffer holds no
        // reference to them, so ownership passes to the caller.
        List<List<BinaryRecord>> batches = new ArrayList<>(regions.size());
        for (ArrayList<BinaryRecord> bucket : regions.values()) {
            batches.add(bucket);
        }
        regions.clear();
        return batches;
    }

    /** Discards every buffered change without emitting anything. */
    public void clear() {
        regions.clear();
    }

    /**
     * A region key: a change's block coordinates shifted down by four per axis.
     */
    static final class RegionKey {
        private final int regionX;
        private final int regionY;
        private final int regionZ;

        private RegionKey(int regionX, int regionY, int regionZ) {
            this.regionX = regionX;
            this.regionY = regionY;
            this.regionZ = regionZ;
        }

        static RegionKey regionOf(BinaryRecord change) {
            // The arithmetic shift floors negative coordinates. For example, x=15 gives 0, x=16
            // gives 1 and x=-1 gives -1, so -16..-1 form one region.
            return new RegionKey(change.getStartTick() >> 4, change.getEndTick() >> 4, change.getChunkIndex() >> 4);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RegionKey)) {
                return false;
            }
            RegionKey that = (RegionKey) other;
            return regionX == that.regionX && regionY == that.regionY && regionZ == that.regionZ;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * regionX + regionY) + regionZ;
        }
    }
}
