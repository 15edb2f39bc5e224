/*
 * An immutable answer built only through its two static factories, which keep success and failure
 * fields apart. A success fills the ids, states, timestamp, correlation id, detail and finalised
 * flag, with the retry flag false and no failure code or message. A failure keeps only the HTTP
 * status, the collection id, the retry flag, the failure code and the message; every other
 * reference is null and finalised is false. Callers read {@link #isSuccess()} first, since the
 * state getters return null on a failure.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.time.Instant;

import uk.co.pridenia.replaycore.api.plugin.ProcessingState;
import uk.co.pridenia.replaycore.api.plugin.ReleaseState;

/**
 * The sanitized outcome of one {@link ReplayCloudClient} scope call. A success carries what the
 * cloud's answer exposed; a failure carries a code, a retry flag and a message, and no states.
 */
public final class CollectionOperationResult {
    private final boolean success;
    private final int httpStatus;
    private final String id;
    private final String collectionId;
    private final String assetId;
    private final ProcessingState processingState;
    private final ReleaseState releaseState;
    private final Instant occurredAt;
    private final String correlationId;
    private final String detail;
    /**
     * Always false on a failure, so a failed call never reads as a finalised scope.
     */
    private final boolean finalised;
    private final boolean retryable;
    private final String failureCode;
    private final String message;

    /**
     * Private, so every instance comes from ofSuccess or ofFailure and the success and failure
     * field sets never mix.
     */
    private CollectionOperationResult(boolean success, int httpStatus, String id, String collectionId,
                                      String assetId, ProcessingState processingState,
                                      ReleaseState releaseState, Instant occurredAt, String correlationId,
                                      String detail, boolean finalised, boolean retryable,
                                      String failureCode, String message) {
        this.success = success;
        this.httpStatus = httpStatus;
        this.id = id;
        this.collectionId = collectionId;
        this.assetId = assetId;
        this.processingState = processingState;
        this.releaseState = releaseState;
        this.occurredAt = occurredAt;
        this.correlationId = correlationId;
        this.detail = detail;
        this.finalised = finalised;
        this.retryable = retryable;
        this.failureCode = failureCode;
        this.message = message;
    }

    /** A success is never retryable and has no failure code or message. */
    static CollectionOperationResult ofSuccess(int httpStatus, String id, String collectionId, String assetId,
                                               ProcessingState processingState, ReleaseState releaseState,
                                               Instant occurredAt, String correlationId, String detail,
                                               boolean finalised) {
        return new CollectionOperationResult(true, httpStatus, id, collectionId, assetId, processingState,
                releaseState, occurredAt, correlationId, detail, finalised, false, null, null);
    }

    /** {@code httpStatus} is -1 when no answer was received. */
    static CollectionOperationResult ofFailure(int httpStatus, String collectionId, boolean retryable,
                                               String failureCode, String message) {
        // The collection id is kept even on failure, so the caller can still tie the error to its
        // scope while the asset id, states and correlation id stay null.
        return new CollectionOperationResult(false, httpStatus, null, collectionId, null, null, null,
                null, null, null, false, retryable, failureCode, message);
    }

    public boolean isSuccess() { return success; }
    public int getHttpStatus() { return httpStatus; }
    public String getId() { return id; }
    public String getCollectionId() { return collectionId; }
    public String getAssetId() { return assetId; }
    /**
     * Null on every failure; on a success it is whatever the cloud's answer exposed, which may
     * also be null.
     */
    public ProcessingState getProcessingState() { return processingState; }
    public ReleaseState getReleaseState() { return releaseState; }
    public Instant getOccurredAt() { return occurredAt; }
    public String getCorrelationId() { return correlationId; }
    public String getDetail() { return detail; }
    public boolean isFinalised() { return finalised; }
    public boolean isRetryable() { return retryable; }
    public String getFailureCode() { return failureCode; }
    public String getMessage() { return message; }
}
