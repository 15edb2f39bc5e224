/*
 * Looks up an installed plugin under any of several alternative names.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

public interface PluginDetector {
    OptionalPlugin find(String... aliases);
}
