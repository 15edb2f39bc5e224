/*
 * Finds an optional plugin under any of several names; callers treat null as absent.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

public interface PluginDetector { OptionalPlugin find(String... names); }
