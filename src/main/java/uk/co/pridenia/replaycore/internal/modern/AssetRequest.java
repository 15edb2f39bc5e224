/*
 * Describes one asset to be cut from a collection segment, as a request that cannot be changed
 * once built. Callers get a mutable builder from builder(...), which takes the required fields,
 * then optionally add an event kind and per-player relationships. build() hands the builder to the
 * private constructor, which does all the checks. Identifiers are trimmed, must not be blank, are
 * at most 200 characters and contain no control characters. The kind cannot be FULL_MATCH, an
 * event kind is allowed only with EVENT_CLIP, and the tick range must be non-negative and ordered.
 * Relationships are copied into an unmodifiable, insertion-ordered map.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.AssetKind;
import uk.co.pridenia.replaycore.api.plugin.AssetRelationship;
import uk.co.pridenia.replaycore.api.plugin.EventKind;

public final class AssetRequest {

    /**
     * Applied by requireText to the trimmed idempotency key and segment id, so surrounding
     * whitespace does not count toward the limit.
     */
    public static final int MAX_ID_LENGTH = 200;
    /**
     * Cap on how many player entries copyRelationships keeps; extra entries are dropped without an
     * error rather than rejected.
     */
    public static final int MAX_RELATIONSHIPS = 256;

    private final String idempotencyKey;
    private final AssetKind kind;
    private final EventKind eventKind;
    private final String segmentId;
    private final long startTick;
    private final long endTick;
    /**
     * Unmodifiable and in builder insertion order; it is an empty map, not null, when no
     * relationships were given.
     */
    private final Map<UUID, AssetRelationship> relationships;

    private AssetRequest(AssetRequestBuilder builder) {
        // Checks run in field order, so when several fields are invalid the exception reports the
        // first one met here.
        this.idempotencyKey = requireText(builder.idempotencyKey, "idempotencyKey");
        this.kind = Objects.requireNonNull(builder.kind, "kind must not be null");
        if (kind == AssetKind.FULL_MATCH) {
            throw new IllegalArgumentException("kind must not be FULL_MATCH; the full-match asset is "
                    + "produced by finalizeCollection");
        }
        // Safe to compare kind here because the line above has already rejected null.
        if (builder.eventKind != null && kind != AssetKind.EVENT_CLIP) {
            throw new IllegalArgumentException("eventKind may only be set when kind is EVENT_CLIP");
        }
        this.eventKind = builder.eventKind;
        this.segmentId = requireText(builder.segmentId, "segmentId");
        if (builder.startTick < 0) {
            throw new IllegalArgumentException("startTick must not be negative");
        }
        // Equal ticks pass, so start 10 and end 10 gives a zero-length range; start 10 and end 9
        // throws.
        if (builder.endTick < builder.startTick) {
            throw new IllegalArgumentException("endTick must not precede startTick");
        }
        this.startTick = builder.startTick;
        this.endTick = builder.endTick;
        // The copy is taken now, so later builder calls do not change a request that has already
        // been built.
        this.relationships = copyRelationships(builder.relationships);
    }

    /**
     * Stores the arguments unchecked; null or out-of-range values only fail when build() is
     * called.
     */
    public static AssetRequestBuilder builder(String idempotencyKey, AssetKind kind, String segmentId,
            long startTick, long endTick) {
        return new AssetRequestBuilder(idempotencyKey, kind, segmentId, startTick, endTick);
    }

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public AssetKind getKind() {
        return kind;
    }

    public EventKind getEventKind() {
        return eventKind;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public long getStartTick() {
        return startTick;
    }

    public long getEndTick() {
        return endTick;
    }

    public Map<UUID, AssetRelationship> getRelationships() {
        return relationships;
    }

    /**
     * Returns the trimmed value, so " seg-1 " becomes "seg-1". Null and whitespace-only input both
     * give the same "must not be empty" message.
     */
    private static String requireText(String value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        String clean = value.trim();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        if (clean.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException(name + " must be at most " + MAX_ID_LENGTH + " characters");
        }
        for (int i = 0; i < clean.length(); i++) {
            char ch = clean.charAt(i);
            // Characters below space, including tab and newline, and DEL (127) are rejected;
            // everything from space upward except 127 passes, non-ASCII included.
            if (ch >= ' ' && ch != 127) {
                continue;
            }
            throw new IllegalArgumentException(name + " must not contain control characters");
        }
        return clean;
    }

    /**
     * Skips entries with a null key or value and stops adding once 256 entries are held. For
     * example, 300 distinct players in insertion order keep only the first 256.
     */
    private static Map<UUID, AssetRelationship> copyRelationships(Map<UUID, AssetRelationship> value) {
        if (value == null || value.isEmpty()) {
            return Collections.emptyMap();
        }
        LinkedHashMap<UUID, AssetRelationship> copy = new LinkedHashMap<UUID, AssetRelationship>();
        for (Map.Entry<UUID, AssetRelationship> entry : value.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (copy.size() >= MAX_RELATIONSHIPS && !copy.containsKey(entry.getKey())) {
                break;
            }
            copy.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(copy);
    }

    private static String stripControlChars(String value, int length) {
        StringBuilder clean = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= ' ' && ch != 127) || ch == '\t') {
                clean.append(ch);
            }
        }
        return clean.length() <= length ? clean.toString() : clean.substring(0, length);
    }

    /**
     * Holds raw, unchecked values. Each build() call validates again and takes its own copy, so
     * one builder can produce several requests.
     */
    public static final class AssetRequestBuilder {

        private final String idempotencyKey;
        private final AssetKind kind;
        private final String segmentId;
        private final long startTick;
        private final long endTick;
        private EventKind eventKind;
        private Map<UUID, AssetRelationship> relationships;

        private AssetRequestBuilder(String idempotencyKey, AssetKind kind, String segmentId, long startTick, long endTick) {
            this.idempotencyKey = idempotencyKey;
            this.kind = kind;
            this.segmentId = segmentId;
            this.startTick = startTick;
            this.endTick = endTick;
        }

        public AssetRequestBuilder withEventKind(EventKind eventKind) {
            this.eventKind = eventKind;
            return this;
        }

        /**
         * Nulls are rejected here. Adding the same player again replaces the earlier relationship
         * but keeps that player's original position in the order.
         */
        public AssetRequestBuilder withRelationship(UUID playerUuid, AssetRelationship relationship) {
            Objects.requireNonNull(playerUuid, "playerUuid must not be null");
            Objects.requireNonNull(relationship, "relation must not be null");
            if (relationships == null) {
                relationships = new LinkedHashMap<UUID, AssetRelationship>();
            }
            relationships.put(playerUuid, relationship);
            return this;
        }

        /**
         * Merges the given map into any relationships already added. Unlike withRelationship, null
         * keys or values are accepted here and later skipped by copyRelationships.
         */
        public AssetRequestBuilder withRelationships(Map<UUID, AssetRelationship> relationships) {
            if (relationships == null || relationships.isEmpty()) {
                return this;
            }
            if (this.relationships == null) {
                this.relationships = new LinkedHashMap<UUID, AssetRelationship>();
            }
            this.relationships.putAll(relationships);
            return this;
        }

        public AssetRequest build() {
            return new AssetRequest(this);
        }
    }
}
