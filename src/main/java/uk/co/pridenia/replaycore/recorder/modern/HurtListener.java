/*
 * Callback that takes the id of an entity to record as hurt.
 */
package uk.co.pridenia.replaycore.recorder.modern;

@FunctionalInterface
interface HurtListener {
    void recordHurt(int entityId);
}
