package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

/**
 * The cloud rejected a request for good (HTTP 422). Sending the same bytes again cannot succeed,
 * so the uploader dead-letters the archive at once instead of retrying.
 */
public final class ConfigException extends IOException {

    private static final long serialVersionUID = 1L;

    public ConfigException(final String message) {
        super(message);
    }
}
