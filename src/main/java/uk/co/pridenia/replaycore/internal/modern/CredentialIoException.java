/*
 * Checked IOException subtype holding just a message and no cause.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

public final class CredentialIoException extends IOException {
    public CredentialIoException(final String message) {
        super(message);
    }
}
