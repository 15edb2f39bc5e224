package uk.co.pridenia.replaycore.api.plugin;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * Integrator-authored subjects recorded inside a match scope, and the durable result of the
 * recording they belong to.
 * <p>
 * A recording is addressed by an integration key and the integrator's own recording id. Publish
 * calls never throw for a refused input; they answer with an {@link ExternalSubjectPublishResult}.
 */
public interface ReplayCoreExternalSubjectApi {

    /**
     * Opens the match scope for an external recording; the returned scope is then used to
     * register subjects.
     */
    ReplayScope openScope(String integrationKey, String externalRecordingId, ReplayScopeOptions options);

    /** Latest known result of an external recording, if any is known. */
    Optional<ReplayResult> findByExternalRecordingId(String integrationKey, String externalRecordingId);

    /** Completes once the recording reaches a terminal state, waiting the default time. */
    CompletionStage<ReplayResult> awaitTerminalState(String integrationKey, String externalRecordingId);

    /** Completes once the recording reaches a terminal state, or fails after the timeout. */
    CompletionStage<ReplayResult> awaitTerminalState(
            String integrationKey, String externalRecordingId, Duration timeout);

    /** Retires every subject of the scope and ends the scope. */
    CompletionStage<ReplayResult> endScope(ReplayScope scope, EndScopeRequest request);

    /** Registers a subject in a scope; it spawns at the current replay tick. */
    ExternalSubjectHandle registerExternalSubject(ReplayScope scope, ExternalSubjectDescriptor descriptor);

    ExternalSubjectPublishResult publishExternalSubjectFrame(ExternalSubjectHandle handle, ExternalSubjectFrame frame);

    ExternalSubjectPublishResult publishExternalSubjectEvent(ExternalSubjectHandle handle, ExternalSubjectEvent event);

    /** Profile versions must strictly increase; a same-version identical presentation is a DUPLICATE. */
    ExternalSubjectPublishResult updateExternalSubjectPresentation(
            ExternalSubjectHandle handle, ExternalSubjectPresentation presentation);

    ExternalSubjectPublishResult despawnExternalSubject(ExternalSubjectHandle handle, long gameTick);

    /** Succeeds only for a despawned subject. */
    ExternalSubjectPublishResult respawnExternalSubject(ExternalSubjectHandle handle, ExternalSubjectFrame frame);

    /** After an accepted unregister, every later call with the handle answers CLOSED. */
    ExternalSubjectPublishResult unregisterExternalSubject(
            ExternalSubjectHandle handle, RemovalReason reason, long gameTick);
}
