/*
 * Contract for finishing a recording session, given a callback that publishes its replacement.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public interface Finaliser {
  boolean finalise(RecordingSession session, Runnable onComplete);
}
