package uk.co.pridenia.replaycore.internal.modern;

public interface ScopeSpan {

    long getStartTick();

    String getArchiveId();

    long getEndTick();

    Long getSegmentFirstTick();

    /**
     * The live tick of the current archive, in its local ticks: the point the open segment has
     * reached, which is getEndTick.
     */
    default long getCurrentTick() {
        return getEndTick();
    }

    /**
     * One less than getEndTick, floored at 0: end 100 gives 99, end 0 gives 0.
     */
    default long getLastTick() {
        return Math.max(0L, getEndTick() - 1L);
    }
}
