/*
 * Checked IOException subtype that always carries both a message and an underlying cause.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

public final class ReplayFormatException extends IOException {

    public ReplayFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
