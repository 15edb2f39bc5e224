/*
 * An IOException meaning the cloud refused registration because the plan's instance limit was
 * reached. It appends the reason to the message only when the reason is not blank, and getReason
 * returns "" instead of null.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

public final class InstanceLimitException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String reason;

    public InstanceLimitException(String reason) {
        super("ReplayCore cloud rejected registration: tenant plan instance limit reached"
                + (reason == null || reason.trim().isEmpty() ? "" : " (" + reason + ")"));
        this.reason = reason == null ? "" : reason;
    }

    public String getReason() {
        return reason;
    }
}
