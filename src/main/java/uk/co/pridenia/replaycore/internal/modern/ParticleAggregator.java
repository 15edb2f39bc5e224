package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregates particle events within one burst into buckets keyed by the
 * normalised particle name and a 2-block grid cell.
 *
 * <p>On drain, explosion-class buckets are always emitted; the remaining
 * buckets are limited to the capacity left after explosions, preferring the
 * most recently updated ones. All state is cleared after each drain.</p>
 */
public final class ParticleAggregator {

    /** Default capacity of the particle map per burst. */
    public static final int DEFAULT_CAPACITY = 64;

    /** Sentinel: particle had no colour. */
    public static final int NO_COLOUR = Integer.MIN_VALUE;

    /** Buckets keyed by name and grid cell; {@code null} until the first add. */
    private Map<String, ParticleBucket> buckets;
    /**
     * Always at least 1, after the clamp in the constructor.
     */
    private final int capacity;
    /**
     * Counts explosion buckets, not explosion packets. It only increases when a new explosion
     * bucket opens.
     */
    private int explosionCount;

    /**
     * Monotonic counter stamped onto a bucket each time it is updated; used
     * to rank buckets by recency when over capacity.
     */
    private long sequence;

    /** The drain calls the {@link ParticleSink} once per emitted bucket. */
    public interface ParticleSink {

        /** Receives a finished summary. */
        void accept(ParticleSummary summary);
    }

    /** A finished summary passed to the sink during drain. */
    public static final class ParticleSummary {

        /** Particle effect name, normalised by the classifier. */
        public final String name;
        /** X of the first particle that opened this bucket. */
        public final double x;
        /** Y of the first particle that opened this bucket. */
        public final double y;
        /** Z of the first particle that opened this bucket. */
        public final double z;
        /** X-offset of the first particle that opened this bucket. */
        public final float offsetX;
        /** Y-offset. */
        public final float offsetY;
        /** Z-offset. */
        public final float offsetZ;
        /** Sum of the counts folded into this bucket. */
        public final long count;
        /** Colour value; {@link #NO_COLOUR} when absent. */
        public final int colour;
        /** One of {@code 0 none} / {@code 1 effect} / {@code 2 explosion}. */
        public final int type;

        ParticleSummary(final ParticleBucket bucket) {
            this.name = bucket.name;
            this.x = bucket.x;
            this.y = bucket.y;
            this.z = bucket.z;
            this.offsetX = bucket.offsetX;
            this.offsetY = bucket.offsetY;
            this.offsetZ = bucket.offsetZ;
            this.count = bucket.count;
            this.colour = bucket.colour;
            this.type = bucket.type;
        }

        /** @return true when this summary carries a real colour. */
        public boolean hasColour() {
            return this.colour != NO_COLOUR;
        }
    }

    /** Default constructor with the standard bounded capacity. */
    public ParticleAggregator() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * @param capacity bound for the number of buckets emitted per drain
     *        (at least 1).
     */
    public ParticleAggregator(final int capacity) {
        // Zero or negative capacities become 1.
        this.capacity = capacity < 1 ? 1 : capacity;
    }

    /** @return true while no particle event has been added this burst. */
    public boolean isEmpty() {
        // The map is null before the first classified add and after every drain.
        return this.buckets == null || this.buckets.isEmpty();
    }

    /**
     * Adds a particle occurrence. Particles of an unclassified kind are
     * ignored. Position and offsets of a bucket come from the packet that
     * opened it; the colour is taken from the first packet that carries one.
     *
     * @param name particle effect name
     * @param x world X
     * @param y world Y
     * @param z world Z
     * @param offsetX X-offset of the effect spread
     * @param offsetY Y-offset
     * @param offsetZ Z-offset
     * @param count particle count; zero or negative counts as 1
     * @param colour colour value, or {@link #NO_COLOUR}
     */
    public void add(
            final String name,
            final double x,
            final double y,
            final double z,
            final float offsetX,
            final float offsetY,
            final float offsetZ,
            final int count,
            final int colour) {
        // Unclassified names return before the map is allocated, so isEmpty stays true.
        final int type = ParticleClassifier.kindOf(name);
        if (type == ParticleClassifier.KIND_NONE) {
            return;
        }
        final String nameLc = ParticleClassifier.normalise(name);
        // A count of zero or below adds 1. Sums are kept as long so that many adds of large ints
        // do not overflow.
        final long inc = count <= 0 ? 1L : count;
        if (this.buckets == null) {
            this.buckets = new HashMap<>();
        }
        // Particles with the same name in the same 2-block cell share a bucket. For example, x=2.0
        // and x=3.9 both fall in cell 1.
        final String key = keyOf(nameLc, x, y, z);
        ParticleBucket bucket = this.buckets.get(key);
        if (bucket == null) {
            bucket = new ParticleBucket(
                    nameLc, x, y, z, offsetX, offsetY, offsetZ, colour, type);
            this.buckets.put(key, bucket);
            // Explosion buckets are counted only when opened, so explosionCount matches the number
            // of pinned buckets.
            if (type == ParticleClassifier.KIND_EXPLOSION) {
                this.explosionCount++;
            }
        }
        bucket.count += inc;
        // Pre-increment stamps the first update as 1. Stamps are unique within a burst, so the
        // recency order has no ties.
        bucket.lastUpdate = ++this.sequence;
        // The first real colour wins.
        if (bucket.colour == NO_COLOUR && colour != NO_COLOUR) {
            bucket.colour = colour;
        }
    }

    /**
     * Drains every bucket to {@code sink}. Explosion events bypass the capacity;
     * remaining slots are filled most recently updated first. Clears the
     * aggregator.
     *
     * @return the number of buckets dropped for lack of capacity
     */
    public int drain(final ParticleSink sink) {
        // Still clears, so the sequence restarts at 0 even after an empty burst.
        if (this.buckets == null || this.buckets.isEmpty()) {
            this.clear();
            return 0;
        }
        // Partition pinned (explosion) vs ranked (effect) buckets.
        final List<ParticleBucket> ranked = new ArrayList<>();
        // Explosions are emitted first, in hash order, and are never dropped, even when there are
        // more than capacity.
        for (ParticleBucket bucket : this.buckets.values()) {
            if (bucket.type == ParticleClassifier.KIND_EXPLOSION) {
                sink.accept(new ParticleSummary(bucket));
            } else {
                ranked.add(bucket);
            }
        }
        // With capacity 64 and 10 explosions, 54 slots remain, so 60 effect buckets drop 6. With
        // 70 explosions, 0 remain and every effect bucket is dropped.
        final int remaining = Math.max(0, this.capacity - this.explosionCount);
        int dropped = 0;
        if (ranked.size() <= remaining) {
            // Every remaining bucket fits the budget.
            for (int i = 0; i < ranked.size(); i++) {
                // Within budget the buckets are emitted unsorted, in hash order.
                sink.accept(new ParticleSummary(ranked.get(i)));
            }
        } else {
            // Over budget: keep the most recently updated buckets.
            ranked.sort(RECENCY);
            for (int i = 0; i < ranked.size(); i++) {
                if (i < remaining) {
                    sink.accept(new ParticleSummary(ranked.get(i)));
                } else {
                    dropped++;
                }
            }
        }
        // This is reached only if every sink call returns. An exception from the sink leaves the
        // burst state in place.
        this.clear();
        return dropped;
    }

    /** Clears all per-burst state. */
    private void clear() {
        this.buckets = null;
        this.explosionCount = 0;
        this.sequence = 0L;
    }

    /** Orders buckets most recently updated first. */
    @SuppressWarnings("rawtypes")
    private static final Comparator<ParticleBucket> RECENCY =
            new Comparator() {
        @Override
        public int compare(final Object mine, final Object other) {
            // The arguments are reversed, so the ordering is descending by lastUpdate and the
            // newest bucket comes first.
            return Long.compare(
                    ((ParticleBucket) other).lastUpdate,
                    ((ParticleBucket) mine).lastUpdate);
        }
    };

    /** Bucket key (name + grid cell). */
    private static String keyOf(
            final String nameLc,
            final double x,
            final double y,
            final double z) {
        final StringBuilder sb = new StringBuilder(nameLc.length() + 24);
        sb.append(nameLc).append('|')
                .append(cellOf(x)).append('|')
                .append(cellOf(y)).append('|')
                .append(cellOf(z));
        return sb.toString();
    }

    /** Returns the 2-block grid cell containing the coordinate. */
    private static long cellOf(final double value) {
        // floor keeps negative coordinates in their own cell. For example, -0.5 maps to cell -1,
        // whereas truncation would give 0 and merge it with 0..2.
        return (long) Math.floor(value / 2.0);
    }

    /** Per-bucket running state (mutable). */
    private static final class ParticleBucket {

        final String name;
        final double x;
        final double y;
        final double z;
        final float offsetX;
        final float offsetY;
        final float offsetZ;
        final int type;
        long count;
        int colour;
        /**
         * The {@link ParticleAggregator#sequence} value of the packet that
         * last updated this bucket.
         */
        long lastUpdate;

        ParticleBucket(
                final String name,
                final double x,
                final double y,
                final double z,
                final float offsetX,
                final float offsetY,
                final float offsetZ,
                final int colour,
                final int type) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.colour = colour;
            this.type = type;
        }
    }
}
