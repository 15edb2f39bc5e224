package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

/**
 * This installation's server identity is active elsewhere, or the cloud answered with a different
 * identity than the one already resolved.
 */
public final class IdentityException extends IOException {
    private static final long serialVersionUID = 1L;

    public IdentityException(String message) {
        super(message);
    }
}
