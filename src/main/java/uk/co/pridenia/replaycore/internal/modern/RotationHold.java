package uk.co.pridenia.replaycore.internal.modern;

/**
 * Holds back segment rotation while a death is being turned into a replay link, so the segment
 * holding the death is not cut and uploaded before its scene is complete. Each hold is keyed by
 * an owner object and lasts until its deadline or until it is released.
 */
public interface RotationHold {

    /** Does nothing: rotation is never held. */
    RotationHold NONE = new RotationHold() {
        @Override
        public void hold(Object owner, long untilMillis) {
            // No-op
        }

        @Override
        public void refresh(Object owner, long untilMillis) {
            // No-op
        }

        @Override
        public void release(Object owner) {
            // No-op
        }
    };

    /** Starts holding rotation for {@code owner} until the wall-clock deadline. */
    void hold(Object owner, long untilMillis);

    /** Moves the deadline of the hold kept for {@code owner}. */
    void refresh(Object owner, long untilMillis);

    /** Ends the hold kept for {@code owner}. */
    void release(Object owner);
}
