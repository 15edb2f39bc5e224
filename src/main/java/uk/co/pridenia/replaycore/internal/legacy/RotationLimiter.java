package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Decides whether live rotation may start its next segment.
 */
public interface RotationLimiter {

    /**
     * @return true when rotation may proceed
     */
    boolean tryAcquire(long nowMillis, long framesWritten);

    void release();

    /**
     * Implementations may ignore suspend and resume, and the no-op limiter does.
     */
    void suspend();

    void resume();
}
