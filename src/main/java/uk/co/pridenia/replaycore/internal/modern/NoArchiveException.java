package uk.co.pridenia.replaycore.internal.modern;

/**
 * Completes a scope begin exceptionally when no archive is being recorded, so the scope has no
 * footage to cover. Nothing was opened.
 */
public final class NoArchiveException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoArchiveException(String message) {
        super(message);
    }
}
