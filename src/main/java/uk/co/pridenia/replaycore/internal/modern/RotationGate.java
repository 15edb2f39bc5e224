package uk.co.pridenia.replaycore.internal.modern;

/**
 * Implementations may ignore latch, unlatch and release; RotationGates.NONE ignores all three.
 */
public interface RotationGate {

    /** Returns whether a cut is permitted for the given elapsed time and estimated size. */
    boolean permits(long elapsedMillis, long estimatedBytes);

    /** Releases the gate. */
    void release();

    /** Latches the gate so that it permits a cut regardless of thresholds, where supported. */
    void latch();

    /** Unlatches the rotation gate. */
    void unlatch();
}
