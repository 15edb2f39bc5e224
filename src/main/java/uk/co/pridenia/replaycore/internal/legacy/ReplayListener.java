/*
 * Callback interface with one method, called per recovery candidate.
 */
package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Receives recovery candidates.
 */
public interface ReplayListener {

    void onEvent(RecoveryCandidate candidate);
}
