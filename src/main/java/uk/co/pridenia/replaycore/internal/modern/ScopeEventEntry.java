/*
 * Immutable record of one scope event: either a marker at a single tick carrying a bookmark, or a
 * clip spanning a tick window with related assets. Package-private factories set the fields that
 * the kind uses and zero or null the rest. The with-methods return copies with one field changed;
 * withCollectionId and withWindowEnd return this instance when nothing would change.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.AssetRelationship;
import uk.co.pridenia.replaycore.api.plugin.EventKind;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

public final class ScopeEventEntry {
    public enum ScopeEventType { MARKER, CLIP }

    private final ScopeEventType kind;
    private final String collectionId;
    private final String archiveId;
    private final int seq;
    private final String clientEventId;

    private final IntegrationBookmark bookmark;
    private final long tick;

    private final EventKind eventKind;
    private final long windowStart;
    private final long windowEnd;
    private final Map<UUID, AssetRelationship> assets;
    /**
     * Starts at 0 from both factories; only withNextRevision raises it.
     */
    private final int revision;

    private ScopeEventEntry(ScopeEventType kind, String collectionId, String archiveId,
                            int seq, String clientEventId,
                            IntegrationBookmark bookmark, long tick,
                            EventKind eventKind, long windowStart, long windowEnd,
                            Map<UUID, AssetRelationship> assets, int revision) {
        this.kind = kind;
        this.collectionId = collectionId;
        this.archiveId = archiveId;
        this.seq = seq;
        this.clientEventId = clientEventId;
        this.bookmark = bookmark;
        this.tick = tick;
        this.eventKind = eventKind;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.assets = assets;
        this.revision = revision;
    }

    /**
     * Markers get a null event kind, a 0..0 window and no assets.
     */
    static ScopeEventEntry newMarker(String collectionId, String archiveId, int seq,
                                     String clientEventId, IntegrationBookmark bookmark, long tick) {
        return new ScopeEventEntry(ScopeEventType.MARKER, collectionId, archiveId, seq,
                clientEventId, bookmark, tick, null, 0, 0,
                Collections.emptyMap(), 0);
    }

    /**
     * A null or empty asset map becomes an empty map; otherwise entries are copied into an
     * insertion-ordered map behind an unmodifiable view, so later changes to the caller's map are
     * not seen.
     */
    static ScopeEventEntry newClip(String collectionId, String archiveId, int seq,
                                   String clientEventId, EventKind kind,
                                   long windowStart, long windowEnd,
                                   Map<UUID, AssetRelationship> assets) {
        Map<UUID, AssetRelationship> copy = (assets == null || assets.isEmpty())
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<UUID, AssetRelationship>(assets));
        return new ScopeEventEntry(ScopeEventType.CLIP, collectionId, archiveId, seq,
                clientEventId, null, 0, kind, windowStart, windowEnd, copy, 0);
    }

    public ScopeEventType getKind() {
        return kind;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public int getSeq() {
        return seq;
    }

    public String getClientEventId() {
        return clientEventId;
    }

    public IntegrationBookmark getBookmark() {
        return bookmark;
    }

    public long getTick() {
        return tick;
    }

    public EventKind getEventKind() {
        return eventKind;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    public Map<UUID, AssetRelationship> getAssets() {
        return assets;
    }

    public int getRevision() {
        return revision;
    }

    /**
     * A null or equal id returns this instance; the revision is carried over unchanged.
     */
    ScopeEventEntry withCollectionId(String newCollectionId) {
        if (newCollectionId == null || newCollectionId.equals(this.collectionId)) {
            return this;
        }
        return new ScopeEventEntry(kind, newCollectionId, archiveId, seq, clientEventId,
                bookmark, tick, eventKind, windowStart, windowEnd, assets, revision);
    }

    ScopeEventEntry withNextRevision() {
        return new ScopeEventEntry(kind, collectionId, archiveId, seq, clientEventId,
                bookmark, tick, eventKind, windowStart, windowEnd, assets, revision + 1);
    }

    /**
     * Markers are visible at any tick; a clip is visible only from its window end onward, so a
     * clip ending at 200 is hidden at 199 and shown at 200.
     */
    public boolean isVisibleAt(long candidateTick) {
        if (kind == ScopeEventType.MARKER) {
            return true;
        }
        return candidateTick >= windowEnd;
    }

    /**
     * Only shortens a clip's window: for 100..200, newEnd 150 gives 100..150, newEnd 50 is clamped
     * to 100..100, and newEnd 250 returns this unchanged. Markers are always returned as they are,
     * and the revision is not bumped.
     */
    public ScopeEventEntry withWindowEnd(long newEnd) {
        if (kind == ScopeEventType.MARKER || windowEnd <= newEnd) {
            return this;
        }
        long clamped = Math.max(windowStart, newEnd);
        return new ScopeEventEntry(kind, collectionId, archiveId, seq, clientEventId,
                bookmark, tick, eventKind, windowStart, clamped, assets, revision);
    }

    /**
     * Shows the tick for markers and the window for clips.
     */
    @Override
    public String toString() {
        return "ScopeEventEntry{" + kind
                + " collection=" + collectionId
                + " archive=" + archiveId
                + " seq=" + seq
                + " clientEventId=" + clientEventId
                + (kind == ScopeEventType.MARKER
                ? " tick=" + tick
                : " window=" + windowStart + ".." + windowEnd) + '}';
    }
}
