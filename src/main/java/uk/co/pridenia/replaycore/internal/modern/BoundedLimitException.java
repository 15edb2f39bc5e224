package uk.co.pridenia.replaycore.internal.modern;

/**
 * Completes a match-scope operation exceptionally when a bounded limit is reached: too many
 * concurrently open scopes, or a scope already holding its limit of undelivered events. The
 * operation was not applied; the caller may retry once capacity frees up.
 */
public final class BoundedLimitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BoundedLimitException(String message) {
        super(message);
    }
}
