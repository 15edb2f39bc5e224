/*
 * Immutable outcome of ending a match scope, assembled through the nested Builder. builder() takes
 * the operation and collection ids. Setters fill in the asset, failure, timing, playback links,
 * collection ids and external recording link, and build() checks the processing state and derives
 * the replay state. build() throws NullPointerException if processingState was never set, and when
 * no replay state is given it is taken from ReplayState.fromProcessingState. The asset, failure,
 * timing and link fields are exposed as Optional, but the collection and recording ids come back
 * as plain strings that may be null.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of ending a match scope. A first answer is usually QUEUED; the terminal outcome follows
 * once the cloud has finalized the scope.
 */
public final class FinalizeResult {
    private final String operationId;
    private final String collectionId;
    private final ProcessingState processingState;
    private final ReplayState state;
    private final String assetId;
    private final String failureCode;
    private final boolean retryable;
    private final Instant playableAt;
    private final String resourceUrl;
    private final String watchUrl;
    private final boolean watchTicketEligible;
    private final String localCollectionId;
    private final String cloudCollectionId;
    private final String integrationKey;
    private final String externalRecordingId;

    private FinalizeResult(final Builder builder) {
        this.operationId = builder.operationId;
        this.collectionId = builder.collectionId;
        // The check runs at build time, not in the setter, so processingState may be set in any
        // order but must be set before build().
        this.processingState = Objects.requireNonNull(builder.processingState, "processingState must not be null");
        // An explicit state wins over the mapping. Example: a builder with processingState set and
        // state left unset takes its state from fromProcessingState, while state(X) keeps X
        // whatever the processing state is.
        this.state = builder.state == null ? ReplayState.fromProcessingState(processingState) : builder.state;
        this.assetId = builder.assetId;
        this.failureCode = builder.failureCode;
        this.retryable = builder.retryable;
        this.playableAt = builder.playableAt;
        this.resourceUrl = builder.resourceUrl;
        this.watchUrl = builder.watchUrl;
        this.watchTicketEligible = builder.watchTicketEligible;
        this.localCollectionId = builder.localCollectionId;
        this.cloudCollectionId = builder.cloudCollectionId;
        this.integrationKey = builder.integrationKey;
        this.externalRecordingId = builder.externalRecordingId;
    }

    /**
     * @param operationId id of the finalize operation
     * @param collectionId collection the scope's replay belongs to
     */
    public static Builder builder(final String operationId, final String collectionId) {
        // Neither id is null-checked; both are stored as given.
        return new Builder(operationId, collectionId);
    }

    public String operationId() {
        return operationId;
    }

    public String collectionId() {
        return collectionId;
    }

    public ProcessingState processingState() {
        return processingState;
    }

    /** @return the replay state; unless set explicitly, derived from the processing state */
    public ReplayState state() {
        return state;
    }

    /**
     * These Optional accessors wrap fields that default to null in the builder, so a value never
     * set reads as Optional.empty().
     */
    public Optional<String> assetId() {
        return Optional.ofNullable(assetId);
    }

    public Optional<String> failureCode() {
        return Optional.ofNullable(failureCode);
    }

    public boolean retryable() {
        return retryable;
    }

    public Optional<Instant> playableAt() {
        return Optional.ofNullable(playableAt);
    }

    public Optional<String> resourceUrl() {
        return Optional.ofNullable(resourceUrl);
    }

    public Optional<String> watchUrl() {
        return Optional.ofNullable(watchUrl);
    }

    public boolean watchTicketEligible() {
        return watchTicketEligible;
    }

    /** @return the local collection id, or null */
    public String localCollectionId() {
        return localCollectionId;
    }

    /** @return the cloud collection id, or null until the cloud assigned one */
    public String cloudCollectionId() {
        return cloudCollectionId;
    }

    /** @return integration key of the scope's external recording, or null */
    public String integrationKey() {
        return integrationKey;
    }

    /** @return id of the scope's external recording, or null */
    public String externalRecordingId() {
        return externalRecordingId;
    }

    /** Builder of {@link FinalizeResult}; the processing state is required. */
    public static final class Builder {
        private final String operationId;
        private final String collectionId;
        /**
         * Not final and not set by the constructor, unlike the two ids, so it stays null until
         * processingState() is called.
         */
        private ProcessingState processingState;
        private ReplayState state;
        private String assetId;
        private String failureCode;
        /**
         * The primitive booleans default to false, while the reference fields default to null.
         */
        private boolean retryable;
        private Instant playableAt;
        private String resourceUrl;
        private String watchUrl;
        private boolean watchTicketEligible;
        private String localCollectionId;
        private String cloudCollectionId;
        private String integrationKey;
        private String externalRecordingId;

        private Builder(final String operationId, final String collectionId) {
            this.operationId = operationId;
            this.collectionId = collectionId;
        }

        public Builder processingState(final ProcessingState value) {
            // Accepts null; the failure only surfaces at build().
            this.processingState = value;
            return this;
        }

        public Builder state(final ReplayState value) {
            // Passing null brings back derivation from the processing state.
            this.state = value;
            return this;
        }

        public Builder assetId(final String value) {
            this.assetId = value;
            return this;
        }

        public Builder failureCode(final String value) {
            this.failureCode = value;
            return this;
        }

        public Builder retryable(final boolean value) {
            this.retryable = value;
            return this;
        }

        public Builder playableAt(final Instant value) {
            this.playableAt = value;
            return this;
        }

        public Builder resourceUrl(final String value) {
            this.resourceUrl = value;
            return this;
        }

        public Builder watchUrl(final String value) {
            this.watchUrl = value;
            return this;
        }

        public Builder watchTicketEligible(final boolean value) {
            this.watchTicketEligible = value;
            return this;
        }

        public Builder localCollectionId(final String value) {
            this.localCollectionId = value;
            return this;
        }

        public Builder cloudCollectionId(final String value) {
            this.cloudCollectionId = value;
            return this;
        }

        public Builder integrationKey(final String value) {
            this.integrationKey = value;
            return this;
        }

        public Builder externalRecordingId(final String value) {
            this.externalRecordingId = value;
            return this;
        }

        public FinalizeResult build() {
            // Each call rereads processingState and state, so a builder can be adjusted and built
            // again; a missing processing state throws here.
            return new FinalizeResult(this);
        }
    }
}
