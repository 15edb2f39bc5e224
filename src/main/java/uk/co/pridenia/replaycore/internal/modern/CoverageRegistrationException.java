package uk.co.pridenia.replaycore.internal.modern;

/**
 * A permanent refusal of a coverage registration by the cloud. Unlike a retryable failure (an
 * {@link java.io.IOException}), it is not retried: the coverage snapshot is dead-lettered at once.
 */
public final class CoverageRegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CoverageRegistrationException(String message) {
        super(message);
    }
}
