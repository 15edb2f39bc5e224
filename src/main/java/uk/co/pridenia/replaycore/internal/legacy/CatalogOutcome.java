package uk.co.pridenia.replaycore.internal.legacy;

import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogPage;

/**
 * Either a successful catalogue page, or a failure carrying a reason code, a retry flag and a
 * human-readable detail. A success has a null reason and detail; a failure a null page.
 */
public final class CatalogOutcome {
    private final boolean success;
    private final ReplayCatalogPage page;
    private final boolean retryable;
    private final String reason;
    private final String detail;

    private CatalogOutcome(final boolean success, final ReplayCatalogPage page, final boolean retryable,
                           final String reason, final String detail) {
        this.success = success;
        this.page = page;
        this.retryable = retryable;
        this.reason = reason;
        this.detail = detail;
    }

    static CatalogOutcome ofSuccess(final ReplayCatalogPage page) {
        return new CatalogOutcome(true, page, false, null, null);
    }

    static CatalogOutcome ofFailure(final boolean retryable, final String reason, final String detail) {
        return new CatalogOutcome(false, null, retryable, reason, detail);
    }

    public boolean isSuccess() {
        return success;
    }

    public ReplayCatalogPage getPage() {
        return page;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public String getReason() {
        return reason;
    }

    public String getDetail() {
        return detail;
    }
}
