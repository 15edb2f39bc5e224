package uk.co.pridenia.replaycore.internal.modern;

/** Minimal primitive-index callback. */
public interface IndexCallback {
    /**
     * Takes a primitive int so no Integer is boxed on each call.
     */
    void accept(int index);
}
