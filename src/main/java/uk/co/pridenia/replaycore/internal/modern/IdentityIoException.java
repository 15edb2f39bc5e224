/*
 * Checked IOException subtype that holds only a message string.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

public final class IdentityIoException extends IOException {
    public IdentityIoException(final String message) {
        super(message);
    }
}
