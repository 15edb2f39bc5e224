/*
 * Exposes the recording clock to the index as a ScopeSpan by reading one of four suppliers on
 * every call, so each getter reflects the clock at that moment rather than a stored value. The
 * start tick comes from the cumulative supplier, while the end and last ticks come from the
 * segment-local supplier.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.internal.modern.ScopeSpan;

/**
 * Adapter from the recording clock suppliers to index coordinates.
 *
 * <p>{@code getStartTick()} returns the cumulative tick.
 */
final class ReplayTimeSource implements ScopeSpan {
    private final LongSupplier cumulativeTick;
    private final Supplier<String> currentArchiveId;
    private final LongSupplier currentSegmentLocalTick;
    private final Supplier<Long> currentSegmentFirstTick;

    /**
     * All four suppliers are checked here, so a misconfigured source fails at construction instead
     * of on the first index read.
     */
    ReplayTimeSource(LongSupplier cumulativeTick,
                     Supplier<String> currentArchiveId,
                     LongSupplier currentSegmentLocalTick,
                     Supplier<Long> currentSegmentFirstTick) {
        if (cumulativeTick == null) throw new IllegalArgumentException("cumulativeTick must not be null");
        if (currentArchiveId == null) throw new IllegalArgumentException("currentArchiveId must not be null");
        if (currentSegmentLocalTick == null) throw new IllegalArgumentException("currentSegmentLocalTick must not be null");
        if (currentSegmentFirstTick == null) throw new IllegalArgumentException("currentSegmentFirstTick must not be null");
        this.cumulativeTick = cumulativeTick;
        this.currentArchiveId = currentArchiveId;
        this.currentSegmentLocalTick = currentSegmentLocalTick;
        this.currentSegmentFirstTick = currentSegmentFirstTick;
    }

    @Override public long getStartTick() { return cumulativeTick.getAsLong(); }
    @Override public String getArchiveId() { return currentArchiveId.get(); }
    @Override public long getEndTick() { return currentSegmentLocalTick.getAsLong(); }

    /**
     * Example: a segment-local tick of 40 gives 39, and a local tick of 0 gives max(0, -1), which
     * is 0.
     */
    @Override
    public long getLastTick() {
        // Last tick before the current segment-local tick, never negative.
        return Math.max(0L, currentSegmentLocalTick.getAsLong() - 1L);
    }

    @Override
    public Long getSegmentFirstTick() { return currentSegmentFirstTick.get(); }
}
