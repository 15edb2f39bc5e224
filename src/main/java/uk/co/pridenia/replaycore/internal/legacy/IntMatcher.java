/*
 * Predicate over an int chunk key; IntGenerationSet implements it for membership.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public interface IntMatcher {

    boolean test(int chunkKey);
}
