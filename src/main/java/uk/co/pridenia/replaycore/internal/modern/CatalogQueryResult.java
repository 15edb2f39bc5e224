package uk.co.pridenia.replaycore.internal.modern;

import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogPage;

/**
 * Result of a catalogue listing. A success carries a page, no code, and is never retryable. A
 * failure carries no page, plus a stable code, a message and whether a retry may succeed.
 */
public final class CatalogQueryResult {
    private final boolean success;
    private final ReplayCatalogPage value;
    private final boolean retryable;
    private final String code;
    private final String message;

    private CatalogQueryResult(boolean success, ReplayCatalogPage value,
                               boolean retryable, String code, String message) {
        this.success = success;
        this.value = value;
        this.retryable = retryable;
        this.code = code;
        this.message = message;
    }

    static CatalogQueryResult success(ReplayCatalogPage page) {
        return new CatalogQueryResult(true, page, false, null, null);
    }

    static CatalogQueryResult failure(boolean retryable, String code, String message) {
        return new CatalogQueryResult(false, null, retryable, code, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public ReplayCatalogPage value() {
        return value;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public String code() {
        return code;
    }

    public String message() {
        return message;
    }
}
