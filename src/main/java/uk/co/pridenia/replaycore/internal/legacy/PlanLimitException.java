package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

/**
 * The workspace reached its server instance limit (INSTANCE_LIMIT). Retrying cannot help until a
 * slot is freed or the plan is upgraded.
 */
public final class PlanLimitException extends IOException {
    private static final long serialVersionUID = 1L;

    private final String registrationDetail;

    /**
     * @param registrationDetail the cloud's human message, possibly empty; null becomes ""
     */
    public PlanLimitException(String registrationDetail) {
        super("server instance limit reached"
                + (registrationDetail == null || registrationDetail.isEmpty() ? "" : ": " + registrationDetail));
        this.registrationDetail = registrationDetail == null ? "" : registrationDetail;
    }

    /** The cloud's message for the limit, never null. */
    public String getRegistrationDetail() {
        return registrationDetail;
    }
}
