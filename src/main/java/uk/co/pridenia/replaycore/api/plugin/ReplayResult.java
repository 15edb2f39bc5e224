package uk.co.pridenia.replaycore.api.plugin;

import java.net.URI;
import java.time.Instant;
import java.util.Optional;

/**
 * Durable result of an external recording, addressed by integration key and external recording id.
 */
public final class ReplayResult {
    private final String localCollectionId;
    private final String cloudCollectionId;
    private final String integrationKey;
    private final String externalRecordingId;
    private final ReplayState state;
    private final URI watchUrl;
    private final String failureCode;
    private final boolean retryable;
    private final String operationId;
    private final String assetId;
    private final ProcessingState processingState;
    private final Instant playableAt;
    private final URI resourceUrl;
    private final boolean watchTicketEligible;

    /**
     * A result without an asset operation.
     *
     * @param localCollectionId local collection id; may be null
     * @param cloudCollectionId cloud collection id; may be null
     * @param integrationKey integration key
     * @param externalRecordingId the integrator's recording id
     * @param state replay state
     * @param watchUrl watch URL; may be null
     * @param failureCode failure code; may be null
     * @param retryable whether a failure may be retried
     */
    public ReplayResult(final String localCollectionId, final String cloudCollectionId,
            final String integrationKey, final String externalRecordingId, final ReplayState state,
            final URI watchUrl, final String failureCode, final boolean retryable) {
        this(localCollectionId, cloudCollectionId, integrationKey, externalRecordingId, state, watchUrl,
                failureCode, retryable, null, null, null, null, null, false);
    }

    /**
     * A result carrying the asset operation as well; the last six values may be null or false.
     */
    public ReplayResult(final String localCollectionId, final String cloudCollectionId,
            final String integrationKey, final String externalRecordingId, final ReplayState state,
            final URI watchUrl, final String failureCode, final boolean retryable, final String operationId,
            final String assetId, final ProcessingState processingState, final Instant playableAt,
            final URI resourceUrl, final boolean watchTicketEligible) {
        this.localCollectionId = localCollectionId;
        this.cloudCollectionId = cloudCollectionId;
        this.integrationKey = integrationKey;
        this.externalRecordingId = externalRecordingId;
        this.state = state;
        this.watchUrl = watchUrl;
        this.failureCode = failureCode;
        this.retryable = retryable;
        this.operationId = operationId;
        this.assetId = assetId;
        this.processingState = processingState;
        this.playableAt = playableAt;
        this.resourceUrl = resourceUrl;
        this.watchTicketEligible = watchTicketEligible;
    }

    public String localCollectionId() {
        return localCollectionId;
    }

    public String cloudCollectionId() {
        return cloudCollectionId;
    }

    public String integrationKey() {
        return integrationKey;
    }

    public String externalRecordingId() {
        return externalRecordingId;
    }

    public ReplayState state() {
        return state;
    }

    /** @return true once the state is READY, FAILED, EXPIRED or DELETED */
    public boolean terminal() {
        return state == ReplayState.READY || state == ReplayState.FAILED
                || state == ReplayState.EXPIRED || state == ReplayState.DELETED;
    }

    public Optional<URI> watchUrl() {
        return Optional.ofNullable(watchUrl);
    }

    public Optional<String> failureCode() {
        return Optional.ofNullable(failureCode);
    }

    public boolean retryable() {
        return retryable;
    }

    public Optional<String> operationId() {
        return Optional.ofNullable(operationId);
    }

    public Optional<String> assetId() {
        return Optional.ofNullable(assetId);
    }

    public Optional<ProcessingState> processingState() {
        return Optional.ofNullable(processingState);
    }

    public Optional<Instant> playableAt() {
        return Optional.ofNullable(playableAt);
    }

    public Optional<URI> resourceUrl() {
        return Optional.ofNullable(resourceUrl);
    }

    public boolean watchTicketEligible() {
        return watchTicketEligible;
    }
}
