package uk.co.pridenia.replaycore.internal.modern;

/**
 * The shared failure shape for the catalogue APIs.
 *
 * <p>Those APIs complete their CompletionStage exceptionally with this type when
 * the underlying call reports a failure or the worker queue is saturated. It
 * carries a stable error code, a retryable flag and a caller-facing message.</p>
 */
public final class CatalogException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final boolean retryable;

    /**
     * @param code      the stable caller-facing error code
     * @param retryable whether the condition may succeed on a later attempt
     * @param message   the caller-facing human message
     */
    public CatalogException(String code, boolean retryable, String message) {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }

    /** The stable caller-facing error code. */
    public String code() {
        return code;
    }

    /** Whether the condition may succeed on a later attempt. */
    public boolean isRetryable() {
        return retryable;
    }
}
