/*
 * Checked IOException subtype that carries only a message and no cause.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

public final class ManagedConfigIoException extends IOException {
    public ManagedConfigIoException(final String message) {
        super(message);
    }
}
