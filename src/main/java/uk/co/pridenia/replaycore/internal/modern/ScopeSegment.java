/*
 * Immutable, validated span of ticks within one archive, optionally recording the segment's first
 * tick. Equality and hashing use only the archive id and the two ticks.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Objects;

public final class ScopeSegment {
    private final String archiveId;
    private final long startTick;
    private final long endTick;
    private final Long segmentFirstTick;

    /**
     * Creates a segment whose first tick is unknown; the cast selects the boxed overload.
     */
    public ScopeSegment(String archiveId, long startTick, long endTick) {
        this(archiveId, startTick, endTick, (Long) null);
    }

    public ScopeSegment(String archiveId, long startTick, long endTick, long segmentFirstTick) {
        this(archiveId, startTick, endTick, Long.valueOf(segmentFirstTick));
    }

    /**
     * @param segmentFirstTick the segment's first tick, or {@code null} when not known.
     */
    public ScopeSegment(String archiveId, long startTick, long endTick, Long segmentFirstTick) {
        // Rules: a non-blank archive id, a non-negative start, an end not before the start (start
        // equal to end is allowed), and a first tick that is null or non-negative.
        if (archiveId == null || archiveId.trim().isEmpty()) {
            throw new IllegalArgumentException("archiveId must not be blank");
        }
        if (startTick < 0L) {
            throw new IllegalArgumentException("startTick must not be negative");
        }
        if (endTick < startTick) {
            throw new IllegalArgumentException("endTick must not be before startTick");
        }
        if (segmentFirstTick != null && segmentFirstTick < 0L) {
            throw new IllegalArgumentException("segmentFirstTick must not be negative");
        }
        this.archiveId = archiveId;
        this.startTick = startTick;
        this.endTick = endTick;
        this.segmentFirstTick = segmentFirstTick;
    }

    public String getArchiveId() { return archiveId; }
    public long getStartTick() { return startTick; }
    public long getEndTick() { return endTick; }
    /** The segment's first tick, or {@code null} when not known. */
    public Long getSegmentFirstTick() { return segmentFirstTick; }

    /**
     * Ignores segmentFirstTick, so segments differing only in it are equal, share a hash code and
     * collapse to one entry in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScopeSegment)) {
            return false;
        }
        ScopeSegment that = (ScopeSegment) o;
        return startTick == that.startTick
                && endTick == that.endTick
                && archiveId.equals(that.archiveId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(archiveId, startTick, endTick);
    }

    @Override
    public String toString() {
        return "ScopeSegment{archiveId=" + archiveId
                + ", startTick=" + startTick
                + ", endTick=" + endTick
                + ", segmentFirstTick=" + segmentFirstTick + '}';
    }
}
