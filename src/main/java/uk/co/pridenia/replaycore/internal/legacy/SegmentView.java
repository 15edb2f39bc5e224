package uk.co.pridenia.replaycore.internal.legacy;

/**
 * The match-scope service's view of the archive being recorded: which archive is live and where
 * its ticks stand. The runtime implements it over its live recording session.
 */
public interface SegmentView {

    /** The live tick the scope service stamps scope starts, bookmarks and clips with. */
    long getStartTick();

    /** The id of the archive being recorded, or empty when none is live. */
    String getArchiveId();

    /** The live archive's end tick, where a scope ending now closes its segment. */
    long getEndTick();

    /** The last tick recorded into the live archive, used for scope window starts and ends. */
    long getLastTick();

    /** The live-tick origin of the live archive, or {@code null} when not known. */
    Long getSegmentFirstTick();
}
