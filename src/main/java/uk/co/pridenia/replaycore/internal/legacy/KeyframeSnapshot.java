package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory representation of a keyframe snapshot: base values, primary and
 * secondary block entries, a bounded list of typed entries and a set of
 * optional attributes that are clamped to "absent" when out of range.
 */
public final class KeyframeSnapshot {
    /** Number of primary block slots. */
    public static final int PRIMARY_SLOTS = 4;
    /** Number of secondary block slots. */
    public static final int SECONDARY_SLOTS = 36;
    /** Maximum number of entries kept per keyframeSnapshot. */
    public static final int MAX_ENTRIES = 64;

    /** Sentinel meaning "no keyframe id". */
    public static final int NO_KEYFRAME_ID = -1;
    /** Sentinel meaning "no level". */
    public static final int NO_LEVEL = -1;
    /** Sentinel meaning "no slot". */
    public static final int NO_SLOT = -1;

    private final double weight;
    private final double intervalSeconds;
    private final int count;
    private final double ratio;
    private final int limit;
    private final ReplayEntry primaryBlock;
    private final ReplayEntry secondaryBlock;
    private final ReplayEntry[] primaryBlocks;
    private final ReplayEntry[] secondaryBlocks;
    private final List<TypeDescriptor> entries;

    /** Per-keyframe id; {@link #NO_KEYFRAME_ID} when absent. */
    private final int keyframeId;

    /** Non-negative tolerance; {@code 0.0} when absent. */
    private final double tolerance;

    /** Level in {@code [0, 8]}; {@code -1} when absent. */
    private final int level;

    /** Slot index; {@code -1} when absent. */
    private final int slot;

    /** Duration in ticks; {@code 0} when absent, negative values clamp to 0. */
    private final int duration;

    /**
     * Fraction in {@code (0, 1]}; {@code 0.0} when absent. NaN and
     * non-positive values clamp to 0.0, values above 1 clamp to 1.0.
     */
    private final double fraction;

    /**
     * Constructs a snapshot without any of the optional attributes.
     *
     * @param weight         base keyframeSnapshot weight
     * @param interval       base keyframeSnapshot interval; non-positive values default to 20.0
     * @param count          entry count
     * @param ratio          entry weight ratio
     * @param limit          entry limit
     * @param blockA         primary block entry
     * @param blockB         secondary block entry
     * @param blockSlots     primary block slots (copied into {@link #PRIMARY_SLOTS} slots)
     * @param secondarySlots secondary block slots (copied into {@link #SECONDARY_SLOTS} slots)
     * @param entries        typed entries (at most {@link #MAX_ENTRIES} are kept)
     */
    public KeyframeSnapshot(double weight,
                   double interval,
                   int count,
                   double ratio,
                   int limit,
                   ReplayEntry blockA,
                   ReplayEntry blockB,
                   ReplayEntry[] blockSlots,
                   ReplayEntry[] secondarySlots,
                   List<TypeDescriptor> entries) {
        this(weight, interval, count, ratio, limit, blockA, blockB, blockSlots, secondarySlots, entries, -1);
    }

    /**
     * Constructs a keyframeSnapshot with an assigned per-keyframe id.
     *
     * <p>Negative ids mean "no assigned id".</p>
     */
    public KeyframeSnapshot(double weight,
                   double interval,
                   int count,
                   double ratio,
                   int limit,
                   ReplayEntry blockA,
                   ReplayEntry blockB,
                   ReplayEntry[] blockSlots,
                   ReplayEntry[] secondarySlots,
                   List<TypeDescriptor> entries,
                   int keyframeId) {
        this(weight, interval, count, ratio, limit, blockA, blockB, blockSlots,
            secondarySlots, entries, keyframeId, 0.0);
    }

    /**
     * Constructs a keyframeSnapshot with an assigned per-keyframe id and a
     * tolerance. Negative tolerance values are clamped to 0.
     */
    public KeyframeSnapshot(double weight,
                   double interval,
                   int count,
                   double ratio,
                   int limit,
                   ReplayEntry blockA,
                   ReplayEntry blockB,
                   ReplayEntry[] blockSlots,
                   ReplayEntry[] secondarySlots,
                   List<TypeDescriptor> entries,
                   int keyframeId,
                   double tolerance) {
        this(weight, interval, count, ratio, limit, blockA, blockB, blockSlots,
            secondarySlots, entries, keyframeId, tolerance, -1);
    }

    /**
     * Constructs a keyframeSnapshot with an id, tolerance and a level in
     * {@code [0, 8]} (or -1 for "absent").
     */
    public KeyframeSnapshot(double weight,
                   double interval,
                   int count,
                   double ratio,
                   int limit,
                   ReplayEntry blockA,
                   ReplayEntry blockB,
                   ReplayEntry[] blockSlots,
                   ReplayEntry[] secondarySlots,
                   List<TypeDescriptor> entries,
                   int keyframeId,
                   double tolerance,
                   int level) {
        this(weight, interval, count, ratio, limit, blockA, blockB, blockSlots,
            secondarySlots, entries, keyframeId, tolerance, level, -1, 0);
    }

    /**
     * Constructs a keyframeSnapshot with id, tolerance, level, slot and
     * duration. Equivalent to the full constructor with {@code fraction == 0.0}.
     */
    public KeyframeSnapshot(double weight,
                   double interval,
                   int count,
                   double ratio,
                   int limit,
                   ReplayEntry blockA,
                   ReplayEntry blockB,
                   ReplayEntry[] blockSlots,
                   ReplayEntry[] secondarySlots,
                   List<TypeDescriptor> entries,
                   int keyframeId,
                   double tolerance,
                   int level,
                   int slot,
                   int duration) {
        this(weight, interval, count, ratio, limit, blockA, blockB, blockSlots,
            secondarySlots, entries, keyframeId, tolerance, level, slot, duration, 0.0);
    }

    /**
     * Constructs a keyframeSnapshot with the full attribute set:
     * id, tolerance, level, slot, duration, and fraction. Out-of-range
     * attributes are silently clamped.
     */
    public KeyframeSnapshot(double weight,
                   double interval,
                   int count,
                   double ratio,
                   int limit,
                   ReplayEntry blockA,
                   ReplayEntry blockB,
                   ReplayEntry[] blockSlots,
                   ReplayEntry[] secondarySlots,
                   List<TypeDescriptor> entries,
                   int keyframeId,
                   double tolerance,
                   int level,
                   int slot,
                   int duration,
                   double fraction) {
        this.weight = clampNonNegative(weight);
        // The test is written as "> 0" so that zero, negative and NaN intervals all fall back to
        // 20.0, because NaN > 0 is false.
        this.intervalSeconds = interval > 0 ? interval : 20.0;
        this.count = Math.max(0, count);
        this.ratio = clampNonNegative(ratio);
        this.limit = Math.max(0, limit);
        // Both single block entries are stored as given and may be null; estimateSize counts a
        // null entry as 1 byte.
        this.primaryBlock = blockA;
        this.secondaryBlock = blockB;
        // The slot arrays always have exactly PRIMARY_SLOTS and SECONDARY_SLOTS elements. A
        // shorter source leaves the trailing slots null, and a longer one is cut off; for example,
        // a 2-element source fills slots 0 and 1 only.
        this.primaryBlocks = copyBlocks(blockSlots, PRIMARY_SLOTS);
        this.secondaryBlocks = copyBlocks(secondarySlots, SECONDARY_SLOTS);
        // Null and empty lists both map to the shared immutable empty list, so getEntries never
        // returns null.
        if (entries == null || entries.isEmpty()) {
            this.entries = Collections.emptyList();
        } else {
            // Keep at most MAX_ENTRIES entries.
            List<TypeDescriptor> copy;
            if (entries.size() <= MAX_ENTRIES) {
                copy = new ArrayList<TypeDescriptor>(entries);
            } else {
                // The subList view is copied into a new list, so later changes to the caller's
                // list do not reach this snapshot; 70 entries keep indices 0 to 63.
                copy = new ArrayList<TypeDescriptor>(entries.subList(0, MAX_ENTRIES));
            }
            this.entries = Collections.unmodifiableList(copy);
        }
        // tri-state id: -1 (or any negative) = absent, non-negative = present.
        this.keyframeId = keyframeId >= 0 ? keyframeId : -1;
        // Negative / NaN tolerance treated as absent.
        this.tolerance = clampNonNegative(tolerance);
        // Level: only 0..8 accepted; anything else absent.
        this.level = (level >= 0 && level <= 8) ? level : -1;
        // The slot has no upper bound; only negative values become NO_SLOT.
        this.slot = slot >= 0 ? slot : -1;
        this.duration = Math.max(0, duration);
        // Fraction in (0, 1]; non-positive or NaN clamps to 0, above 1 clamps to 1.
        this.fraction = clampFraction(fraction);
    }

    /**
     * The NaN check is needed because NaN < 0.0 is false, so without it NaN would be stored
     * unchanged.
     */
    private static double clampNonNegative(double v) {
        return (Double.isNaN(v) || v < 0.0) ? 0.0 : v;
    }

    /**
     * Examples: -0.2 and NaN become 0.0, 0.5 is kept, and 1.5 or positive infinity become 1.0.
     */
    private static double clampFraction(double v) {
        if (Double.isNaN(v) || v <= 0.0) {
            return 0.0;
        }
        return v > 1.0 ? 1.0 : v;
    }

    /**
     * Always returns a fresh array of expectedSize with null for unfilled slots; only the array is
     * new, and the elements are the caller's objects.
     */
    private static ReplayEntry[] copyBlocks(ReplayEntry[] source, int expectedSize) {
        ReplayEntry[] out = new ReplayEntry[expectedSize];
        if (source != null) {
            int n = Math.min(source.length, expectedSize);
            System.arraycopy(source, 0, out, 0, n);
        }
        return out;
    }

    /** @return base keyframeSnapshot weight */
    public double getWeight() {
        return weight;
    }

    /** @return base keyframeSnapshot interval */
    public double getIntervalSeconds() {
        return intervalSeconds;
    }

    /** @return entry count */
    public int getCount() {
        return count;
    }

    /** @return entry weight ratio */
    public double getRatio() {
        return ratio;
    }

    /** @return entry limit */
    public int getLimit() {
        return limit;
    }

    /** @return primary block entry */
    public ReplayEntry getPrimaryBlock() {
        return primaryBlock;
    }

    /** @return secondary block entry */
    public ReplayEntry getSecondaryBlock() {
        return secondaryBlock;
    }

    /** @return primary block slot array (4 slots) */
    public ReplayEntry[] getPrimaryBlocks() {
        // Returns the internal array, so writes by the caller change this snapshot; the same
        // applies to getSecondaryBlocks.
        return primaryBlocks;
    }

    /** @return secondary block slot array (36 slots) */
    public ReplayEntry[] getSecondaryBlocks() {
        return secondaryBlocks;
    }

    /** @return typed entries */
    public List<TypeDescriptor> getEntries() {
        return entries;
    }

    /**
     * Assigned per-keyframe id. Returns {@link #NO_KEYFRAME_ID} when no id was
     * assigned.
     */
    public int getKeyframeId() {
        return keyframeId;
    }

    /** @return {@code true} when this keyframeSnapshot carries an assigned id. */
    public boolean hasKeyframeId() {
        return keyframeId != NO_KEYFRAME_ID;
    }

    /** Tolerance; {@code 0.0} is the absent default. */
    public double getTolerance() {
        return tolerance;
    }

    /** @return {@code true} when this keyframeSnapshot declared a positive tolerance. */
    public boolean hasTolerance() {
        // A declared tolerance of 0.0 cannot be told apart from an absent one.
        return tolerance > 0.0;
    }

    /** Declared level (0..8). Returns {@link #NO_LEVEL} when no level was declared. */
    public int getLevel() {
        return level;
    }

    /** @return {@code true} when this keyframe declared a level. */
    public boolean hasLevel() {
        return level != NO_LEVEL;
    }

    /** Declared slot; {@link #NO_SLOT} when absent. */
    public int getSlot() {
        return slot;
    }

    /** @return {@code true} when this keyframe declared a slot. */
    public boolean hasSlot() {
        return slot != NO_SLOT;
    }

    /** Declared duration in ticks; {@code 0} when absent. */
    public int getDuration() {
        return duration;
    }

    /** @return {@code true} when this keyframe declared a duration. */
    public boolean hasDuration() {
        // A declared duration of 0 reads as absent, just like a negative one clamped to 0.
        return duration > 0;
    }

    /** Declared fraction; {@code 0.0} is the absent default. */
    public double getFraction() {
        return fraction;
    }

    /** @return {@code true} when this keyframe declared a fraction. */
    public boolean hasFraction() {
        return fraction > 0.0;
    }

    /** Rough estimate of the encoded size in bytes. */
    public int estimateSize() {
        // Fixed base of 48, plus each block entry (1 per null), plus a 4-byte count and 24 bytes
        // per entry regardless of label length. With all blocks null and no entries: 48 + 1 + 1 +
        // 4 + 36 + 4 = 94.
        int size = 48;
        size += sizeOf(this.primaryBlock);
        size += sizeOf(this.secondaryBlock);
        for (int i = 0; i < this.primaryBlocks.length; i++) {
            size += sizeOf(this.primaryBlocks[i]);
        }
        for (int i = 0; i < this.secondaryBlocks.length; i++) {
            size += sizeOf(this.secondaryBlocks[i]);
        }
        size += 4 + this.entries.size() * 24;
        return size;
    }

    private static int sizeOf(ReplayEntry entry) {
        return entry == null ? 1 : entry.encodedSize();
    }
}
