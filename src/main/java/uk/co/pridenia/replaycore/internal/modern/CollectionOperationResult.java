/*
 * Holds the outcome of one collection operation as a value that cannot be changed. The two
 * package-private factories fill different fields. ofSuccess sets the ids, states, timestamp and
 * tracing ids, with no failure code, retryable false and an empty message. ofFailure sets the
 * status, collection id, retryability, failure code and message, and leaves every id, state and
 * timestamp null with complete false. Every message passes through sanitize in the constructor, so
 * getMessage never returns null and never contains control characters.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.time.Instant;

import uk.co.pridenia.replaycore.api.plugin.ProcessingState;
import uk.co.pridenia.replaycore.api.plugin.ReleaseState;

public final class CollectionOperationResult {

    /**
     * Upper bound on the number of kept characters in the sanitized message.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;

    private final boolean success;
    private final int httpStatus;
    private final String operationId;
    private final String collectionId;
    private final String assetId;
    private final ProcessingState processingState;
    private final ReleaseState releaseState;
    private final String failureCode;
    private final boolean retryable;
    private final Instant timestamp;
    private final String requestId;
    private final String correlationId;
    private final boolean complete;
    private final String message;

    private CollectionOperationResult(boolean success, int httpStatus, String operationId,
            String collectionId, String assetId, ProcessingState processingState, ReleaseState releaseState,
            String failureCode, boolean retryable, Instant timestamp, String requestId, String correlationId,
            boolean complete, String message) {
        this.success = success;
        this.httpStatus = httpStatus;
        this.operationId = operationId;
        this.collectionId = collectionId;
        this.assetId = assetId;
        this.processingState = processingState;
        this.releaseState = releaseState;
        this.failureCode = failureCode;
        this.retryable = retryable;
        this.timestamp = timestamp;
        this.requestId = requestId;
        this.correlationId = correlationId;
        this.complete = complete;
        // The message is the only field that is transformed; every other argument is stored as
        // given.
        this.message = sanitize(message);
    }

    static CollectionOperationResult ofSuccess(int httpStatus, String operationId, String collectionId,
            String assetId, ProcessingState processingState, ReleaseState releaseState, Instant timestamp,
            String requestId, String correlationId, boolean complete) {
        // Passes a null message, which sanitize turns into "", and a null failure code.
        return new CollectionOperationResult(true, httpStatus, operationId, collectionId, assetId,
                processingState, releaseState, null, false, timestamp, requestId, correlationId, complete, null);
    }

    static CollectionOperationResult ofFailure(int httpStatus, String collectionId, boolean retryable,
            String failureCode, String message) {
        // No operation or asset id, timestamp or tracing ids are recorded on failure.
        return new CollectionOperationResult(false, httpStatus, null, collectionId, null, null, null,
                failureCode, retryable, null, null, null, false, message);
    }

    public boolean getSuccess() {
        return success;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getAssetId() {
        return assetId;
    }

    public ProcessingState getProcessingState() {
        return processingState;
    }

    public ReleaseState getReleaseState() {
        return releaseState;
    }

    public String getFailureCode() {
        return failureCode;
    }

    public boolean getRetryable() {
        return retryable;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public boolean getComplete() {
        return complete;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Drops characters below space, tab and newline included, and DEL. The loop stops once 256
     * characters are kept, so the limit counts kept characters: 300 characters containing 10
     * newlines yield the first 256 printable ones.
     */
    private static String sanitize(String message) {
        if (message == null) {
            return "";
        }
        StringBuilder safe = new StringBuilder(Math.min(message.length(), MAX_MESSAGE_LENGTH));
        for (int index = 0; index < message.length() && safe.length() < MAX_MESSAGE_LENGTH; index++) {
            char value = message.charAt(index);
            if ((value < ' ' || value == 127) && value != ' ') {
                continue;
            }
            safe.append(value);
        }
        return safe.toString();
    }

    @Override
    public String toString() {
        return "CollectionOperationResult[success=" + success
                + ", httpStatus=" + httpStatus
                + ", operationId=" + operationId
                + ", collectionId=" + collectionId
                + ", assetId=" + assetId
                + ", processingState=" + processingState
                + ", releaseState=" + releaseState
                + ", failureCode=" + failureCode
                + ", retryable=" + retryable
                + ", message=" + message
                + "]";
    }
}
