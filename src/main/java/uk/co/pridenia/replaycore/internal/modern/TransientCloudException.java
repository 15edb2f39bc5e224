package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

/**
 * The cloud could not be reached, or kept answering with a retryable status, so the call may
 * succeed later. Unlike the identity rejections it says nothing about this server's standing.
 */
public final class TransientCloudException extends IOException {

    private static final long serialVersionUID = 1L;

    public TransientCloudException(final String message) {
        super(message);
    }

    public TransientCloudException(final String message, final IOException cause) {
        super(message, cause);
    }
}
