package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Failure of a catalogue request, carrying a reason code and whether a retry
 * may succeed.
 */
public final class CatalogException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final boolean retryable;

    /**
     * The message holds the human-readable detail, while code is the machine-readable reason.
     * Neither is null-checked.
     */
    public CatalogException(String code, boolean retryable, String message) {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }

    public String getCode() {
        return code;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
