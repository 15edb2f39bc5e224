/*
 * Carries an immutable result of one asset operation, built through a nested mutable Builder. The
 * Builder receives the operation and collection ids up front and the optional fields through
 * chained setters. build copies the current builder values into a new object; unset strings and
 * instants stay null, and both flags stay false. Getters wrap the five optional values in
 * Optional, while the ids, processingState and the flags come back as stored.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.time.Instant;
import java.util.Optional;

/**
 * Outcome of an asset operation, passed to {@link RecordingListener#onAssetReady} and
 * {@link RecordingListener#onAssetFailed}.
 */
public final class ReplayOperationResult {
    /**
     * Neither id is checked for null, unlike in the catalogue entry builder, so a null passed to
     * builder() is kept as is.
     */
    private final String operationId;
    private final String collectionId;
    private final String assetId;
    private final ProcessingState processingState;
    /**
     * failureCode and retryable are set independently; nothing here ties retryable to a failure
     * code being present.
     */
    private final String failureCode;
    private final boolean retryable;
    private final Instant playableAt;
    private final String resourceUrl;
    private final String watchUrl;
    private final boolean watchTicketEligible;

    /**
     * Copies each builder field once, so setter calls made on the builder afterwards do not change
     * this result.
     */
    private ReplayOperationResult(final Builder builder) {
        this.operationId = builder.operationId;
        this.collectionId = builder.collectionId;
        this.assetId = builder.assetId;
        this.processingState = builder.processingState;
        this.failureCode = builder.failureCode;
        this.retryable = builder.retryable;
        this.playableAt = builder.playableAt;
        this.resourceUrl = builder.resourceUrl;
        this.watchUrl = builder.watchUrl;
        this.watchTicketEligible = builder.watchTicketEligible;
    }

    /**
     * @param operationId id of the operation
     * @param collectionId collection the asset belongs to
     */
    public static Builder builder(final String operationId, final String collectionId) {
        return new Builder(operationId, collectionId);
    }

    public String operationId() {
        return operationId;
    }

    public String collectionId() {
        return collectionId;
    }

    public Optional<String> assetId() {
        return Optional.ofNullable(assetId);
    }

    /**
     * Returned without Optional, so it is null when the builder never set a processing state.
     */
    public ProcessingState processingState() {
        return processingState;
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

    /** Builder of {@link ReplayOperationResult}. */
    public static final class Builder {
        private final String operationId;
        private final String collectionId;
        private String assetId;
        private ProcessingState processingState;
        private String failureCode;
        private boolean retryable;
        private Instant playableAt;
        private String resourceUrl;
        private String watchUrl;
        private boolean watchTicketEligible;

        /**
         * Stores the ids without any validation.
         */
        private Builder(final String operationId, final String collectionId) {
            this.operationId = operationId;
            this.collectionId = collectionId;
        }

        public Builder assetId(final String value) {
            this.assetId = value;
            return this;
        }

        public Builder processingState(final ProcessingState value) {
            this.processingState = value;
            return this;
        }

        public Builder failureCode(final String value) {
            this.failureCode = value;
            return this;
        }

        /**
         * Defaults to false when this setter is never called.
         */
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

        /**
         * Defaults to false when this setter is never called.
         */
        public Builder watchTicketEligible(final boolean value) {
            this.watchTicketEligible = value;
            return this;
        }

        public ReplayOperationResult build() {
            // Each call gives a new, independent result from the builder's current values, so one
            // builder can be reused for several results.
            return new ReplayOperationResult(this);
        }
    }
}
