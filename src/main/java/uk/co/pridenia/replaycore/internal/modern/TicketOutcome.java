/*
 * Immutable result of a watch-ticket request: either accepted with a ticket, or rejected with a
 * retryable flag, a reason and a detail. The constructor is private, so the two package-level
 * factories are the only way to build one.
 */
package uk.co.pridenia.replaycore.internal.modern;

import uk.co.pridenia.replaycore.api.plugin.WatchTicketResult;

public final class TicketOutcome {
    private final boolean accepted;
    private final WatchTicketResult ticket;
    private final boolean retryable;
    private final String reason;
    private final String detail;

    private TicketOutcome(boolean accepted, WatchTicketResult ticket,
                          boolean retryable, String reason, String detail) {
        this.accepted = accepted;
        this.ticket = ticket;
        this.retryable = retryable;
        this.reason = reason;
        this.detail = detail;
    }

    /**
     * Accepted outcomes carry the ticket, are never retryable, and have a null reason and detail.
     */
    static TicketOutcome accepted(WatchTicketResult ticket) {
        return new TicketOutcome(true, ticket, false, null, null);
    }

    /**
     * Rejected outcomes always have a null ticket, so callers should check isAccepted before
     * calling getTicket.
     */
    static TicketOutcome rejected(boolean retryable, String reason, String detail) {
        return new TicketOutcome(false, null, retryable, reason, detail);
    }

    public boolean isAccepted() {
        return accepted;
    }

    public WatchTicketResult getTicket() {
        return ticket;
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
