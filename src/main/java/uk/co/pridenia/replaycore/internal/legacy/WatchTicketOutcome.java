/*
 * Result of a watch-ticket request, built only through the two package-private factories. An
 * accepted outcome carries a WatchTicketResult and no reason or detail. A rejected one carries a
 * retryable flag, a reason and a detail, with a null result.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import uk.co.pridenia.replaycore.api.plugin.WatchTicketResult;

public final class WatchTicketOutcome {

    private final boolean accepted;
    private final WatchTicketResult result;
    private final boolean retryable;
    private final String reason;
    private final String detail;

    private WatchTicketOutcome(final boolean accepted, final WatchTicketResult result,
                               final boolean retryable, final String reason, final String detail) {
        this.accepted = accepted;
        this.result = result;
        this.retryable = retryable;
        this.reason = reason;
        this.detail = detail;
    }

    /**
     * Accepted outcomes always report isRetryable() as false.
     */
    static WatchTicketOutcome ofAccepted(final WatchTicketResult result) {
        return new WatchTicketOutcome(true, result, false, null, null);
    }

    /**
     * Rejected outcomes leave getResult null, so callers should check isAccepted before reading
     * it.
     */
    static WatchTicketOutcome ofRejected(final boolean retryable, final String reason,
                                         final String detail) {
        return new WatchTicketOutcome(false, null, retryable, reason, detail);
    }

    public boolean isAccepted() {
        return accepted;
    }

    public WatchTicketResult getResult() {
        return result;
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
