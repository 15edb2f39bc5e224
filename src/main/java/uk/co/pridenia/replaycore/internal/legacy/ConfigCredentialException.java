package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

/**
 * The cloud no longer accepts this installation's private configuration credential: the server is
 * bound to another credential, or its credential was reset in the Dashboard.
 */
public final class ConfigCredentialException extends IOException {
    private static final long serialVersionUID = 1L;

    public ConfigCredentialException(String message) {
        super(message);
    }
}
