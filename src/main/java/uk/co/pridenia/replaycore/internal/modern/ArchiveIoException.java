/*
 * Checked IOException subtype that carries only a message, no cause.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

public final class ArchiveIoException extends IOException {
    public ArchiveIoException(final String message) {
        super(message);
    }
}
