package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

/**
 * A permanent rejection (HTTP 422): the request is final and must not be retried.
 */
public final class ManagedConfigException extends IOException {
    private static final long serialVersionUID = 1L;

    public ManagedConfigException(String message) {
        super(message);
    }
}
