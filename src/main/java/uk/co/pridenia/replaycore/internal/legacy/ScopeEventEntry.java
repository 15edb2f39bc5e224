package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.AssetRelationship;
import uk.co.pridenia.replaycore.api.plugin.EventKind;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

/**
 * One immutable scope event waiting in a {@link SegmentQueue}: a MARKER (a bookmark at a tick)
 * or a CLIP (an event kind over a tick window, with its asset relationships). Fields of the other
 * shape stay null, zero or empty. The revision counts failed delivery attempts.
 */
public final class ScopeEventEntry {

    public enum EntryKind { MARKER, CLIP }

    private final EntryKind kind;
    private final String collectionId;
    private final String archiveId;
    private final int sequence;
    private final String clientEventId;
    private final IntegrationBookmark bookmark;
    private final long tick;
    private final EventKind eventKind;
    private final long windowStart;
    private final long windowEnd;
    private final Map<UUID, AssetRelationship> assetRelationships;
    private final int revision;

    private ScopeEventEntry(EntryKind kind, String collectionId, String archiveId, int sequence,
                            String clientEventId, IntegrationBookmark bookmark, long tick,
                            EventKind eventKind, long windowStart, long windowEnd,
                            Map<UUID, AssetRelationship> assetRelationships, int revision) {
        this.kind = kind;
        this.collectionId = collectionId;
        this.archiveId = archiveId;
        this.sequence = sequence;
        this.clientEventId = clientEventId;
        this.bookmark = bookmark;
        this.tick = tick;
        this.eventKind = eventKind;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.assetRelationships = assetRelationships;
        this.revision = revision;
    }

    static ScopeEventEntry createMarker(String collectionId, String archiveId, int sequence,
                                        String clientEventId, IntegrationBookmark bookmark, long tick) {
        return new ScopeEventEntry(EntryKind.MARKER, collectionId, archiveId, sequence, clientEventId,
                bookmark, tick, null, 0L, 0L, Collections.<UUID, AssetRelationship>emptyMap(), 0);
    }

    /** The relationships are copied, so later changes to the caller's map do not reach the entry. */
    static ScopeEventEntry createClip(String collectionId, String archiveId, int sequence,
                                      String clientEventId, EventKind eventKind, long windowStart,
                                      long windowEnd, Map<UUID, AssetRelationship> relationships) {
        Map<UUID, AssetRelationship> copy = relationships == null || relationships.isEmpty()
                ? Collections.<UUID, AssetRelationship>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<UUID, AssetRelationship>(relationships));
        return new ScopeEventEntry(EntryKind.CLIP, collectionId, archiveId, sequence, clientEventId,
                null, 0L, eventKind, windowStart, windowEnd, copy, 0);
    }

    public EntryKind getKind() { return kind; }
    public String getCollectionId() { return collectionId; }
    public String getArchiveId() { return archiveId; }
    public int getSequence() { return sequence; }
    public String getClientEventId() { return clientEventId; }
    public IntegrationBookmark getBookmark() { return bookmark; }
    public long getTick() { return tick; }
    public EventKind getEventKind() { return eventKind; }
    public long getWindowStart() { return windowStart; }
    public long getWindowEnd() { return windowEnd; }
    public Map<UUID, AssetRelationship> getAssetRelationships() { return assetRelationships; }
    public int getRevision() { return revision; }

    /** A null or unchanged id returns this entry; every other field carries over. */
    ScopeEventEntry withCollectionId(String newCollectionId) {
        if (newCollectionId == null || newCollectionId.equals(collectionId)) {
            return this;
        }
        return new ScopeEventEntry(kind, newCollectionId, archiveId, sequence, clientEventId, bookmark,
                tick, eventKind, windowStart, windowEnd, assetRelationships, revision);
    }

    ScopeEventEntry incrementRevision() {
        return new ScopeEventEntry(kind, collectionId, archiveId, sequence, clientEventId, bookmark,
                tick, eventKind, windowStart, windowEnd, assetRelationships, revision + 1);
    }

    /** A marker is ready at once; a clip once its window end has been recorded. */
    boolean isReadyAt(long currentTick) {
        return kind == EntryKind.MARKER || currentTick >= windowEnd;
    }

    /**
     * Shortens a clip window to end at {@code lastTick}, never below its start. A marker, or a
     * window already ending by then, returns this entry.
     */
    ScopeEventEntry clampWindowEnd(long lastTick) {
        if (kind == EntryKind.MARKER || windowEnd <= lastTick) {
            return this;
        }
        return new ScopeEventEntry(kind, collectionId, archiveId, sequence, clientEventId, bookmark,
                tick, eventKind, windowStart, Math.max(windowStart, lastTick), assetRelationships, revision);
    }
}
