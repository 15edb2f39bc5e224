package uk.co.pridenia.replaycore.api.plugin;

/**
 * Opaque ReplayCore handle for one integrator-authored external subject.
 */
public interface ExternalSubjectHandle {
}
