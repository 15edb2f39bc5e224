/*
 * Runs one finalize job; any exception it throws signals failure.
 */
package uk.co.pridenia.replaycore.internal.modern;

@FunctionalInterface
public interface ScopeFinalizeProcessor {
    void process(ScopeFinalizeJob job) throws Exception;
}
