package uk.co.pridenia.replaycore.api.plugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Request for a clip of a scope around the current tick.
 */
public final class ScopeClipRequest {
    private final String clientEventId;
    private final EventKind eventKind;
    private final long preRollTicks;
    private final long postRollTicks;
    private final Map<UUID, AssetRelationship> relationships;

    /**
     * @param clientEventId the caller's id for the clip; null lets ReplayCore mint one
     * @param eventKind kind of event the clip shows
     * @param preRollTicks ticks before the current tick to include
     * @param postRollTicks ticks after the current tick to include
     * @param relationships how players relate to the clip; null is treated as empty
     */
    public ScopeClipRequest(final String clientEventId, final EventKind eventKind, final long preRollTicks,
            final long postRollTicks, final Map<UUID, AssetRelationship> relationships) {
        this.clientEventId = clientEventId;
        this.eventKind = eventKind;
        this.preRollTicks = preRollTicks;
        this.postRollTicks = postRollTicks;
        this.relationships = relationships == null
                ? Collections.<UUID, AssetRelationship>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(relationships));
    }

    /** @return the caller's clip id, or null */
    public String clientEventId() {
        return clientEventId;
    }

    public EventKind eventKind() {
        return eventKind;
    }

    public long preRollTicks() {
        return preRollTicks;
    }

    public long postRollTicks() {
        return postRollTicks;
    }

    public Map<UUID, AssetRelationship> relationships() {
        return relationships;
    }
}
