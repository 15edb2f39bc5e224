package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-tick dedup/cap for in-world sounds.
 *
 * A bounded event-style buffer: each sound "hit" is aggregated into one
 * {@code SoundEntry} per key (sound id + a coarse 2-block spatial cell), so
 * repeated sounds inside one cell collapse to one entry with {@code count}
 * incremented, bounding cost without losing the event. The aggregation window
 * is the containing tick batch (the caller {@link #drainTo drains} the buffer
 * once per tick), which is what makes it event-style rather than continuous:
 * nothing persists across ticks.
 *
 * <p>Cap policy: {@value #DEFAULT_CAPACITY} entries per tick. Entries classified
 * {@link SoundNames#CATEGORY_PRIORITY} ALWAYS win their slot (guaranteed
 * capture). When the distinct-entry count exceeds the capacity, {@link #drainTo}
 * drops the LEAST-RECENTLY-SEEN {@link SoundNames#CATEGORY_NORMAL} entries first
 * (priority entries never dropped) — recent activity survives over older noise.
 */
public final class SoundEventBuffer {

    /** Max distinct {@link SoundNames#CATEGORY_NORMAL}+PRIORITY entries per tick. */
    public static final int DEFAULT_CAPACITY = 48;

    /** Immutable per-entry snapshot handed to a {@link SnapshotSink}. */
    public static final class SoundEventSnapshot {
        public final String name;
        public final double x;
        public final double y;
        public final double z;
        public final int sourceType;
        public final float volume;
        public final float pitch;
        /** {@link SoundNames#CATEGORY_PRIORITY} or {@link SoundNames#CATEGORY_NORMAL}. */
        public final int priority;
        /** Hits aggregated into this entry this tick. */
        public final long count;

        SoundEventSnapshot(final SoundEntry e) {
            this.name = e.name;
            this.x = e.x;
            this.y = e.y;
            this.z = e.z;
            this.sourceType = e.sourceType;
            this.volume = e.volume;
            this.pitch = e.pitch;
            this.count = e.count;
            this.priority = e.classification;
        }
    }

    /** Sink for {@link #drainTo(SnapshotSink)}: one call per kept entry. */
    public interface SnapshotSink {
        void accept(SoundEventSnapshot snapshot);
    }

    /**
     * Per-key record for the current tick; per-hit updates only mutate
     * {@link #count} / {@link #lastSeen}.
     */
    private static final class SoundEntry {
        final String name;
        final double x, y, z;
        final int sourceType;
        final float volume;
        final float pitch;
        final int classification;
        long count;
        long lastSeen;

        SoundEntry(final String name, final double x, final double y, final double z,
                   final int sourceType, final float volume, final float pitch,
                   final int classification) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.sourceType = sourceType;
            this.volume = volume;
            this.pitch = pitch;
            this.classification = classification;
        }
    }

    private final int capacity;
    // Lazily allocated: idle ticks cost nothing.
    private Map<String, SoundEntry> entries;
    private long sequence;
    private int priorityCount;

    public SoundEventBuffer() {
        this(DEFAULT_CAPACITY);
    }

    public SoundEventBuffer(final int capacity) {
        // A capacity of zero or less is raised to 1, so the buffer always has at least one slot.
        this.capacity = capacity < 1 ? 1 : capacity;
    }

    /** @return true when nothing was recorded since the last {@link #drainTo}. */
    public boolean isEmpty() {
        return this.entries == null || this.entries.isEmpty();
    }

    /**
     * Records one sound hit. Muffled/ignored sounds (classification
     * {@link SoundNames#CATEGORY_IGNORED}) are dropped immediately — they never
     * occupy buffer space.
     *
     * @param name        sound id as reported (normalised internally)
     * @param sourceType  source type ordinal
     * @param x           emission x
     * @param y           emission y
     * @param z           emission z
     * @param volume      reported volume
     * @param pitch       reported pitch
     */
    public void add(final String name, final int sourceType, final double x, final double y,
                    final double z, final float volume, final float pitch) {
        // Classification runs before the map is allocated, so a tick in which every hit is ignored
        // leaves the map null and costs nothing.
        final int category = SoundNames.classify(name, sourceType);
        if (category == SoundNames.CATEGORY_IGNORED) {
            return;
        }
        final String normalized = SoundNames.normalize(name);
        if (this.entries == null) {
            this.entries = new HashMap<>();
        }
        // The key uses the normalised id, so "ns:Block.Bell.Use" and "block.bell.use" in the same
        // cell share one entry.
        final String key = keyOf(normalized, x, y, z);
        SoundEntry entry = this.entries.get(key);
        if (entry == null) {
            // The entry keeps the first hit's exact position, source type, volume and pitch. Later
            // hits in the same cell only raise count and lastSeen.
            entry = new SoundEntry(normalized, x, y, z, sourceType, volume, pitch, category);
            this.entries.put(key, entry);
            // This counts distinct priority keys, not hits, because it is compared against
            // capacity, which is also counted in entries.
            if (category == SoundNames.CATEGORY_PRIORITY) {
                this.priorityCount++;
            }
        }
        entry.count++;
        // Every hit stamps a new, strictly increasing sequence value. clear() resets it, so stamps
        // are only comparable within one tick.
        entry.lastSeen = ++this.sequence;
    }

    /**
     * Drains the tick's entries through {@code sink}: priority entries first,
     * then normal entries (newest-first when the cap applies), bounded to the
     * capacity — excess normal entries are dropped least-recently-seen first.
     * Clears the buffer for the next tick.
     *
     * @return the number of entries dropped by the cap, 0 when everything fit
     */
    public int drainTo(final SnapshotSink sink) {
        // This still calls clear() so the counters start from zero for the next tick.
        if (this.entries == null || this.entries.isEmpty()) {
            clear();
            return 0;
        }
        final List<SoundEntry> normals = new ArrayList<>();
        // This iterates a HashMap, so priority entries, and normal entries that all fit, reach the
        // sink in no defined order.
        for (final SoundEntry e : this.entries.values()) {
            if (e.classification == SoundNames.CATEGORY_PRIORITY) {
                sink.accept(new SoundEventSnapshot(e));
            } else {
                normals.add(e);
            }
        }
        // Priority entries can never be dropped; if they alone exceed capacity
        // we still keep them all (guaranteed capture wins) and drop all normals.
        final int normalBudget = Math.max(0, this.capacity - this.priorityCount);
        int dropped = 0;
        if (normals.size() <= normalBudget) {
            for (int i = 0; i < normals.size(); i++) {
                sink.accept(new SoundEventSnapshot(normals.get(i)));
            }
        } else {
            // most-recent first; everything past the budget is dropped.
            normals.sort(RECENCY_ORDER);
            for (int i = 0; i < normals.size(); i++) {
                if (i < normalBudget) {
                    sink.accept(new SoundEventSnapshot(normals.get(i)));
                } else {
                    dropped++;
                }
            }
        }
        // This runs only after every sink call has returned. If the sink throws, the entries stay
        // in place for the next drain.
        clear();
        return dropped;
    }

    private void clear() {
        // The map is released rather than emptied, so the next add() allocates a fresh one.
        this.entries = null;
        this.priorityCount = 0;
        this.sequence = 0L;
    }

    /** Dedup key: sound id + a 2-block spatial cell. */
    private static String keyOf(final String normalizedName, final double x, final double y,
                                final double z) {
        // The extra 24 characters cover the three separators and typical cell numbers.
        final StringBuilder sb = new StringBuilder(normalizedName.length() + 24);
        sb.append(normalizedName).append('|').append(cellOf(x)).append('|')
                .append(cellOf(y)).append('|').append(cellOf(z));
        return sb.toString();
    }

    private static long cellOf(final double coordinate) {
        // This uses floor, not a cast, so negative coordinates land in their own cells. For
        // example, -0.5 gives -1, 0.5 gives 0 and 3.9 gives 1. Truncation would fold -1.9..1.9
        // into one 4-block cell.
        return (long) Math.floor(coordinate / 2.0D);
    }

    private static final Comparator<SoundEntry> RECENCY_ORDER =
            new Comparator<SoundEntry>() {
                @Override
                public int compare(final SoundEntry a, final SoundEntry b) {
                    // Long.compare avoids subtraction overflow. Passing b before a gives
                    // descending lastSeen, so the newest entry comes first.
                    return Long.compare(b.lastSeen, a.lastSeen); // newest first
                }
            };
}
