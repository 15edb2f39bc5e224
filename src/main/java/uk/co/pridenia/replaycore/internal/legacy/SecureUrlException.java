package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

/**
 * The cloud rejected this server connection with an answer the plugin cannot accept, such as an
 * unexpected status or managed configuration state.
 */
public final class SecureUrlException extends IOException {
    private static final long serialVersionUID = 1L;

    public SecureUrlException(String message) {
        super(message);
    }
}
