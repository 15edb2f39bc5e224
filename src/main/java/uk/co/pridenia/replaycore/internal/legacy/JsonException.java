package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

/**
 * The cloud answered with a JSON error code that ends this server's standing, so a retry cannot
 * succeed.
 */
public class JsonException extends IOException {
    private static final long serialVersionUID = 1L;

    public JsonException(String message) {
        super(message);
    }
}
