package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups block changes into 16x16x16 block regions, keeping insertion order.
 */
public final class BlockChangeBuckets {

	public static final int MAX_BUCKET_SIZE = 4096;

	/**
	 * A LinkedHashMap keeps buckets in the order their regions were first seen. drainBuckets
	 * relies on this.
	 */
	private final Map<RegionKey, ArrayList<BlockChange>> buckets = new LinkedHashMap<>();

	/**
	 * Adds a block change to the appropriate region bucket.
	 *
	 * <p>Changes beyond {@link #MAX_BUCKET_SIZE} in one bucket are dropped.</p>
	 *
	 * @param change block change
	 */
	public void add(BlockChange change) {
		if (change == null) {
			throw new IllegalArgumentException("change must not be null");
		}
		RegionKey key = RegionKey.of(change);
		ArrayList<BlockChange> bucket = buckets.get(key);
		if (bucket == null) {
			// Every bucket starts with room for 64 entries and grows up to MAX_BUCKET_SIZE.
			bucket = new ArrayList<>(Math.min(64, MAX_BUCKET_SIZE));
			buckets.put(key, bucket);
		}
		// Once a bucket is full, later changes for that region are silently discarded and are not
		// counted anywhere.
		if (bucket.size() < MAX_BUCKET_SIZE) {
			bucket.add(change);
		}
	}

	/**
	 * @return number of non-empty region buckets
	 */
	public int bucketCount() {
		return buckets.size();
	}

	/**
	 * @return total number of stored changes
	 */
	public int changeCount() {
		int total = 0;
		for (ArrayList<BlockChange> bucket : buckets.values()) {
			total += bucket.size();
		}
		return total;
	}

	/**
	 * Takes ownership of all buckets and resets the collector.
	 *
	 * @return buckets in insertion order
	 */
	public List<List<BlockChange>> drainBuckets() {
		// The internal bucket lists are handed over as they are, not copied. After the clear, the
		// collector no longer refers to them.
		List<List<BlockChange>> result = new ArrayList<>(buckets.size());
		for (ArrayList<BlockChange> bucket : buckets.values()) {
			result.add(bucket);
		}
		buckets.clear();
		return result;
	}

	/**
	 * Clears all buckets.
	 */
	public void clear() {
		buckets.clear();
	}

	/**
	 * Region key for 16x16x16 block regions.
	 */
	static final class RegionKey {
		private final int x;
		private final int y;
		private final int z;

		private RegionKey(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		static RegionKey of(BlockChange change) {
			// The arithmetic shift rounds toward negative infinity. So x = 35 gives region 2, and
			// every x from -16 to -1 gives region -1.
			return new RegionKey(change.x() >> 4, change.y() >> 4, change.z() >> 4);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof RegionKey)) {
				return false;
			}
			RegionKey key = (RegionKey) other;
			return x == key.x && y == key.y && z == key.z;
		}

		@Override
		public int hashCode() {
			int result = x;
			result = 31 * result + y;
			result = 31 * result + z;
			return result;
		}
	}
}
