package uk.co.pridenia.replaycore.internal.modern;

/**
 * Minimal int-set abstraction.
 */
public interface IntSet {
    /**
     * Takes a primitive int so lookups need no boxing.
     */
    boolean contains(int value);
}
