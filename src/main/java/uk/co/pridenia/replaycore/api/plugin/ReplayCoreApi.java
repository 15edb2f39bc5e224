/*
 * Exposes ReplayCore's API: a version string, required timeline and recording-control
 * capabilities, optional match, clip, kill-replay and external-subject capabilities, and listener
 * registration.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.util.Optional;

/**
 * Main ReplayCore API surface.
 */
public interface ReplayCoreApi {

    String apiVersion();

    ReplayCoreTimelineApi timeline();

    /** Recording-capable runtime capability. */
    RecordingControlApi recordingControl();

    /**
     * Empty by default, so an implementer without match support need not override it.
     */
    default Optional<ReplayCoreMatchApi> matches() {
        return Optional.empty();
    }

    Optional<ReplayCoreClipApi> clips();

    Optional<KillReplayApi> killReplay();

    default Optional<ReplayCoreExternalSubjectApi> externalSubjects() {
        return Optional.empty();
    }

    void registerListener(RecordingListener listener);

    void unregisterListener(RecordingListener listener);
}
