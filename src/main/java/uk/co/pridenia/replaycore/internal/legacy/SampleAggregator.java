/*
 * Collects sampled visual events between drains, merging repeats and capping how many are
 * released. record looks up a category for the name, skips category 0, and merges samples that
 * share a normalized name and a 2-block cell into one entry. That entry's count grows with each
 * merge, and its sequence number marks its latest hit. drain passes every category-2 entry to the
 * visitor, fills the remaining capacity with other entries (newest first when there are too many),
 * and returns how many it dropped. Each drain clears all state, so one aggregator covers one batch
 * at a time.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded aggregator for particles and block changes.
 *
 * <p>Repeats at the same name and coarse position are coalesced. At drain time, category-2
 * entries are emitted first, followed by the remaining entries. Any surplus remaining
 * entries beyond the configured capacity are dropped, most recent kept first.</p>
 */
public final class SampleAggregator {

    public static final int DEFAULT_CAPACITY = 64;
    /**
     * Sentinel for an absent value; hasValue and the fill-in rule in record both test against it.
     */
    public static final int UNSET_VALUE = Integer.MIN_VALUE;
    private final int capacity;
    /**
     * Incremented on every recorded sample and copied into the touched entry, giving RECENCY_ORDER
     * a per-batch ordering; reset sets it back to 0.
     */
    private long sequence;
    /**
     * Created lazily on the first recorded sample and set to null by reset, so an idle aggregator
     * holds no map.
     */
    private Map<String, MutableEntry> entries;
    /**
     * Number of distinct category-2 keys in the current batch, counted when each such entry is
     * first created.
     */
    private int immediateCount;

    public static final class AggregatedEntry {
        public final String name;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;
        public final float roll;
        public final long count;
        public final int value;
        public final int kind;

        AggregatedEntry(final MutableEntry source) {
            this.name = source.name;
            this.x = source.x;
            this.y = source.y;
            this.z = source.z;
            this.yaw = source.yaw;
            this.pitch = source.pitch;
            this.roll = source.roll;
            this.count = source.count;
            this.value = source.value;
            this.kind = source.kind;
        }

        public boolean hasValue() {
            return value != UNSET_VALUE;
        }
    }

    public interface EntryVisitor {
        void accept(AggregatedEntry entry);
    }

    public SampleAggregator() {
        this(DEFAULT_CAPACITY);
    }

    public SampleAggregator(final int capacity) {
        // Capacities below 1 are raised to 1.
        this.capacity = capacity < 1 ? 1 : capacity;
    }

    public boolean isEmpty() {
        return entries == null || entries.isEmpty();
    }

    public void record(final String rawName, final double x, final double y, final double z,
                       final float yaw, final float pitch, final float roll, final int count, final int value) {
        final int kind = ParticleNames.categoryOf(rawName);
        // category 0: not recorded
        if (kind == 0) {
            return;
        }
        final String name = ParticleNames.normalizeName(rawName);

        // A non-positive count is recorded as a single occurrence.
        final long delta = count <= 0 ? 1L : (long) count;

        if (entries == null) {
            entries = new HashMap<>();
        }

        // Position is coarsened before keying, so nearby samples merge: x values of 3.9 and 2.1
        // both map to cell 1, and -0.5 maps to -1 because floor rounds down.
        final String key = keyOf(name, x, y, z);
        MutableEntry entry = entries.get(key);
        if (entry == null) {
            // The first sample's exact position, rotation and kind are kept; later merges never
            // overwrite them.
            entry = new MutableEntry(name, x, y, z, yaw, pitch, roll, value, kind);
            entries.put(key, entry);
            // category 2: always emitted, reserved out of the capacity
            if (kind == 2) {
                immediateCount++;
            }
        }
        entry.count += delta;
        entry.sequence = ++sequence;
        // A later sample can supply a value only if none was set yet, so the first real value
        // wins.
        if (entry.value == UNSET_VALUE && value != UNSET_VALUE) {
            entry.value = value;
        }
    }

    public int drain(final EntryVisitor visitor) {
        if (entries == null || entries.isEmpty()) {
            reset();
            return 0;
        }

        final List<MutableEntry> particles = new ArrayList<>();
        for (final MutableEntry entry : entries.values()) {
            if (entry.kind == 2) {
                visitor.accept(new AggregatedEntry(entry));
            } else {
                particles.add(entry);
            }
        }

        int dropped = 0;
        // Category-2 entries take capacity before the others. With capacity 64 and 10 category-2
        // entries, 54 slots remain, so 60 other entries would emit 54 and return 6 dropped. If
        // category-2 entries alone exceed capacity, no others are emitted.
        final int particleCapacity = Math.max(0, capacity - immediateCount);
        // When everything fits, no sort is needed, so emission follows the map's iteration order.
        if (particles.size() <= particleCapacity) {
            for (int i = 0; i < particles.size(); i++) {
                visitor.accept(new AggregatedEntry(particles.get(i)));
            }
        } else {
            particles.sort(RECENCY_ORDER);
            for (int i = 0; i < particles.size(); i++) {
                if (i < particleCapacity) {
                    visitor.accept(new AggregatedEntry(particles.get(i)));
                } else {
                    dropped++;
                }
            }
        }
        // Clearing here means later samples start a new batch, with sequence and the category-2
        // count back at zero.
        reset();
        return dropped;
    }

    private void reset() {
        entries = null;
        immediateCount = 0;
        sequence = 0L;
    }

    private static String keyOf(final String name, final double x, final double y, final double z) {
        final StringBuilder stringBuilder = new StringBuilder(name.length() + 24);
        return stringBuilder.append(name).append('|').append(blockCoordinate(x)).append('|').append(blockCoordinate(y))
                .append('|').append(blockCoordinate(z)).toString();
    }

    private static long blockCoordinate(final double value) {
        return (long) Math.floor(value / 2.0d);
    }

    private static final Comparator<MutableEntry> RECENCY_ORDER = new Comparator<MutableEntry>() {
        @Override
        public int compare(final MutableEntry left, final MutableEntry right) {
            // The arguments are reversed so the highest sequence, the most recently hit entry,
            // sorts first.
            return Long.compare(right.sequence, left.sequence);
        }
    };

    private static final class MutableEntry {
        final String name;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;
        final float roll;
        final int kind;
        /**
         * count, value and sequence change on each merge; the other fields are fixed at creation.
         */
        long count;
        int value;
        long sequence;

        MutableEntry(final String name, final double x, final double y, final double z,
                     final float yaw, final float pitch, final float roll, final int value, final int kind) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
            this.value = value;
            this.kind = kind;
        }
    }
}
