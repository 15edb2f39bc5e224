/*
 * Holds an immutable snapshot of one catalogue replay asset, put together through a mutable nested
 * Builder. A caller gets the Builder from the static factory with the three required values, sets
 * any optional fields through chained setters, then calls build, which copies every builder field
 * into a new entry. Unset reference fields stay null and unset flags stay false. Four of the
 * optional getters wrap their value in Optional, while the others return it as stored.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One replay asset in a player's catalogue.
 */
public final class ReplayCatalogEntry {
    /**
     * These three identity fields are the only ones checked for null, so every built entry has
     * them.
     */
    private final String replayId;
    private final String collectionId;
    private final AssetKind kind;
    /**
     * processingState, releaseState, visibility and the two timestamps come back without Optional,
     * so callers must handle null when the builder never set them.
     */
    private final ProcessingState processingState;
    private final ReleaseState releaseState;
    private final ReplayVisibility visibility;
    private final Instant createdAt;
    private final Instant updatedAt;
    /**
     * All three flags default to false when the builder never sets them.
     */
    private final boolean thumbnailReady;
    private final boolean playbackEligible;
    private final boolean expired;
    private final EventKind eventKind;
    private final AssetRelationship viewerRelation;
    /**
     * Boxed so that null can stand for an unknown duration, which durationTicks() exposes as an
     * empty Optional.
     */
    private final Long durationTicks;
    private final String watchUrl;
    /**
     * Never null and unmodifiable; the constructor decides when its copy is taken.
     */
    private final List<AssetParticipant> participants;

    private ReplayCatalogEntry(final Builder builder) {
        this.replayId = builder.replayId;
        this.collectionId = builder.collectionId;
        this.kind = builder.kind;
        this.processingState = builder.processingState;
        this.releaseState = builder.releaseState;
        this.visibility = builder.visibility;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
        this.thumbnailReady = builder.thumbnailReady;
        this.playbackEligible = builder.playbackEligible;
        this.expired = builder.expired;
        this.eventKind = builder.eventKind;
        this.viewerRelation = builder.viewerRelation;
        this.durationTicks = builder.durationTicks;
        this.watchUrl = builder.watchUrl;
        // The builder's list is copied at build time before it is wrapped, so later changes to the
        // caller's list or to the builder leave this entry unchanged. Changes made to the list
        // before build still show up.
        this.participants = Collections.unmodifiableList(new ArrayList<>(builder.participants));
    }

    /**
     * @param replayId replay asset id, non-null
     * @param collectionId collection the asset belongs to, non-null
     * @param kind asset kind, non-null
     */
    public static Builder builder(final String replayId, final String collectionId, final AssetKind kind) {
        // Fails fast with a NullPointerException naming the missing argument, before any optional
        // field can be set.
        return new Builder(replayId, collectionId, kind);
    }

    public String replayId() {
        return replayId;
    }

    public String collectionId() {
        return collectionId;
    }

    public AssetKind kind() {
        return kind;
    }

    /**
     * May return null, unlike the Optional-returning getters further down.
     */
    public ProcessingState processingState() {
        return processingState;
    }

    public ReleaseState releaseState() {
        return releaseState;
    }

    public ReplayVisibility visibility() {
        return visibility;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }

    public boolean thumbnailReady() {
        return thumbnailReady;
    }

    public boolean playbackEligible() {
        return playbackEligible;
    }

    public boolean expired() {
        return expired;
    }

    /**
     * The four getters that follow turn a null field into an empty Optional.
     */
    public Optional<EventKind> eventKind() {
        return Optional.ofNullable(eventKind);
    }

    public Optional<AssetRelationship> viewerRelation() {
        return Optional.ofNullable(viewerRelation);
    }

    public Optional<Long> durationTicks() {
        return Optional.ofNullable(durationTicks);
    }

    public Optional<String> watchUrl() {
        return Optional.ofNullable(watchUrl);
    }

    /** @return immutable participants, empty when none are known */
    public List<AssetParticipant> participants() {
        return participants;
    }

    /** Builder of {@link ReplayCatalogEntry}. */
    public static final class Builder {
        private final String replayId;
        private final String collectionId;
        private final AssetKind kind;
        private ProcessingState processingState;
        private ReleaseState releaseState;
        private ReplayVisibility visibility;
        private Instant createdAt;
        private Instant updatedAt;
        private boolean thumbnailReady;
        private boolean playbackEligible;
        private boolean expired;
        private EventKind eventKind;
        private AssetRelationship viewerRelation;
        private Long durationTicks;
        private String watchUrl;
        /**
         * Starts empty so that build works even when participants is never called.
         */
        private List<AssetParticipant> participants = Collections.emptyList();

        private Builder(final String replayId, final String collectionId, final AssetKind kind) {
            // Each required value is checked on its own, so the exception message names the first
            // null argument in this order.
            this.replayId = Objects.requireNonNull(replayId, "replayId must not be null");
            this.collectionId = Objects.requireNonNull(collectionId, "collectionId must not be null");
            this.kind = Objects.requireNonNull(kind, "kind must not be null");
        }

        public Builder processingState(final ProcessingState value) {
            this.processingState = value;
            return this;
        }

        public Builder releaseState(final ReleaseState value) {
            this.releaseState = value;
            return this;
        }

        public Builder visibility(final ReplayVisibility value) {
            this.visibility = value;
            return this;
        }

        public Builder createdAt(final Instant value) {
            this.createdAt = value;
            return this;
        }

        public Builder updatedAt(final Instant value) {
            this.updatedAt = value;
            return this;
        }

        public Builder thumbnailReady(final boolean value) {
            this.thumbnailReady = value;
            return this;
        }

        public Builder playbackEligible(final boolean value) {
            this.playbackEligible = value;
            return this;
        }

        public Builder expired(final boolean value) {
            this.expired = value;
            return this;
        }

        public Builder eventKind(final EventKind value) {
            this.eventKind = value;
            return this;
        }

        public Builder viewerRelation(final AssetRelationship value) {
            this.viewerRelation = value;
            return this;
        }

        public Builder durationTicks(final Long value) {
            this.durationTicks = value;
            return this;
        }

        public Builder watchUrl(final String value) {
            this.watchUrl = value;
            return this;
        }

        public Builder participants(final List<AssetParticipant> value) {
            // Keeps the caller's list reference as is, and null resets it to the empty list. The
            // defensive copy is only made later, in build.
            this.participants = value == null ? Collections.<AssetParticipant>emptyList() : value;
            return this;
        }

        public ReplayCatalogEntry build() {
            // Each call makes a separate entry from the builder's current values, so one builder
            // can yield several entries that differ by the setter calls made between builds.
            return new ReplayCatalogEntry(this);
        }
    }
}
