/*
 * Turns recording scope commands into calls on the cloud client. registerCoverage sends one
 * begin-scope call and returns the collection id, throwing on failure. createScope sends
 * begin-scope and then end-scope with the same segment list, and reports non-retryable failures as
 * a FAILED outcome. Both resolve the command's policy id through the supplied resolver and read
 * the server id from its supplier at call time. Segment lists are rebuilt from the command, and
 * each segment's list position is its sequence number.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.api.plugin.BeginScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.EndScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.ProcessingState;
import uk.co.pridenia.replaycore.internal.modern.CloudRegistrar;
import uk.co.pridenia.replaycore.internal.modern.CollectionOperationResult;
import uk.co.pridenia.replaycore.internal.modern.CoverageRegistrationException;
import uk.co.pridenia.replaycore.internal.modern.PolicySnapshot;
import uk.co.pridenia.replaycore.internal.modern.RecorderCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayManifest;
import uk.co.pridenia.replaycore.internal.modern.ScopeFinalizeCommand;
import uk.co.pridenia.replaycore.internal.modern.ScopeSegment;

/**
 * {@link CloudRegistrar} backed by the {@link RecorderCloudClient}. Translates a
 * {@link ReplayManifest} or a {@link ScopeFinalizeCommand} into cloud requests; retryable
 * failures surface as {@link IOException}.
 */
final class ScopeRegistrar implements CloudRegistrar {

    private final RecorderCloudClient client;
    /**
     * Read on each call rather than once, so later requests pick up a server id that changes after
     * construction.
     */
    private final Supplier<String> serverId;
    /**
     * Maps a policy id to the snapshot sent with begin-scope; its result is passed on unchecked.
     */
    private final Function<String, PolicySnapshot> policyResolver;

    ScopeRegistrar(RecorderCloudClient client,
                               Supplier<String> serverId,
                               Function<String, PolicySnapshot> policyResolver) {
        this.client = Objects.requireNonNull(client, "client");
        this.serverId = Objects.requireNonNull(serverId, "serverId");
        this.policyResolver = Objects.requireNonNull(policyResolver, "policyResolver");
    }

    @Override
    public String registerCoverage(ReplayManifest command) throws Exception {
        // Unlike createScope, this path takes the begin-scope idempotency key straight from the
        // command.
        Objects.requireNonNull(command, "command must not be null");
        PolicySnapshot policy = policyResolver.apply(command.getPolicyId());
        BeginScopeRequest beginRequest = BeginScopeRequest
                .builder(command.getIdempotencyKey(), command.getExternalMatchId(),
                        command.getCategory(), command.getMode(), command.getPolicyId())
                .worlds(command.getWorlds())
                .participants(command.getParticipants())
                .teams(command.getTeams())
                .spectators(command.getSpectators())
                .competitionHierarchy(command.getReplayTitle(), command.getMapName(), command.getGameVersion(),
                        command.getServerName(), command.getMaxPlayers(), command.getDurationTicks(),
                        command.getSourceLabel())
                .metadata(command.getMetadata())
                .externalRecording(command.getExternalArchiveId(), command.getExternalSegmentId())
                .build();
        List<RecorderCloudClient.ArchiveSegment> segments = buildEntries(command);
        CollectionOperationResult outcome = client.beginScope(serverId.get(),
                command.getStartTick(), beginRequest, policy, segments, command.getCollectionId());
        // A retryable failure is thrown as IOException and any other failure as
        // CoverageRegistrationException; both carry the scope id, failure code and message.
        if (!outcome.getSuccess()) {
            String failure = "ReplayCore could not register coverage for scope " + command.getScopeId()
                    + " with the cloud (" + outcome.getFailureCode() + "): " + outcome.getMessage();
            if (outcome.getRetryable()) {
                throw new IOException(failure);
            }
            throw new CoverageRegistrationException(failure);
        }
        // The collection id is returned as reported; unlike createScope, this path does not check
        // it for null.
        return outcome.getCollectionId();
    }

    /**
     * The carried segments keep their list positions as sequence numbers; the replay-producing
     * recording is always appended as one final entry without an end tick.
     */
    private static List<RecorderCloudClient.ArchiveSegment> buildEntries(ReplayManifest c) {
        // Example: two carried segments become entries with sequence 0 and 1, and the replay
        // archive follows as sequence 2, starting at getReplayStartTick with a null end tick.
        List<ScopeSegment> carried = c.getSegments();
        List<RecorderCloudClient.ArchiveSegment> out =
                new ArrayList<RecorderCloudClient.ArchiveSegment>(carried.size() + 1);
        for (int i = 0; i < carried.size(); i++) {
            ScopeSegment s = carried.get(i);
            out.add(new RecorderCloudClient.ArchiveSegment(s.getArchiveId(), i,
                    s.getStartTick(), s.getEndTick(), s.getSegmentFirstTick()));
        }
        out.add(new RecorderCloudClient.ArchiveSegment(c.getReplayArchiveId(),
                carried.size(), c.getReplayStartTick(), null, c.getReplaySegmentFirstTick()));
        return out;
    }

    /**
     * Creates the scope and then finalizes it with a second call. A retryable failure of either
     * call throws; any other failure yields a {@link ProcessingState#FAILED} outcome.
     */
    @Override
    public CloudRegistrar.FinalizeOutcome createScope(ScopeFinalizeCommand command) throws Exception {
        // The policy, begin request and segment list are all built before any cloud call.
        PolicySnapshot policy = policyResolver.apply(command.getPolicyId());
        BeginScopeRequest beginRequest = buildBeginRequest(command);
        List<RecorderCloudClient.ArchiveSegment> segments = toEntries(command.getSegments());
        CollectionOperationResult created = client.beginScope(
            serverId.get(), command.getStartTick(), beginRequest, policy,
            segments, command.getCollectionId());
        // A non-retryable create failure returns here, so the finalize call is never made.
        if (!created.getSuccess()) {
            return failedResult(created, "create");
        }
        // A successful create without a collection id cannot be finalized, so it is thrown as
        // IOException, the same type used for retryable failures.
        if (created.getCollectionId() == null) {
            throw new IOException(
                "ReplayCore cloud accepted the scope-create call but returned no collection id");
        }
        EndScopeRequest endRequest = buildEndRequest(command);
        // Finalize uses the collection id returned by create and the same segment entries that
        // were registered.
        CollectionOperationResult finalized = client.endScope(created.getCollectionId(),
            command.getEndTick(), endRequest, segments,
            command.getExternalArchiveId(), command.getExternalSegmentId());
        if (!finalized.getSuccess()) {
            return failedResult(finalized, "finalize");
        }
        // A successful finalize that reports no processing state is treated as PROCESSING.
        ProcessingState state = finalized.getProcessingState() != null ? finalized.getProcessingState() : ProcessingState.PROCESSING;
        return new CloudRegistrar.FinalizeOutcome(created.getCollectionId(), finalized.getAssetId(), state,
            finalized.getFailureCode(), finalized.getRetryable(), finalized.getTimestamp(), finalized.getRequestId(), finalized.getCorrelationId(), finalized.getComplete());
    }

    private static CloudRegistrar.FinalizeOutcome failedResult(CollectionOperationResult result, String action)
            throws IOException {
        // Retryable failures throw rather than return; the action name in the message shows which
        // of the two calls failed.
        if (result.getRetryable()) {
            throw new IOException("ReplayCore scope " + action + " call failed ("
                + result.getFailureCode() + "): " + result.getMessage());
        }
        // Without a failure code, the HTTP status is used, so status 409 gives HTTP_409. The
        // outcome carries no ids and is marked non-retryable and incomplete.
        String code = result.getFailureCode() != null ? result.getFailureCode() : "HTTP_" + result.getHttpStatus();
        return new CloudRegistrar.FinalizeOutcome(null, null, ProcessingState.FAILED, code, false, null, null, null, false);
    }

    /** Request key of the scope-create call for the given context. */
    private static String scopeCreateName(String contextId) {
        // For example, collection id abc gives scope-create-abc, so every finalize of one
        // collection sends the same create key.
        return "scope-create-" + contextId;
    }

    private static BeginScopeRequest buildBeginRequest(ScopeFinalizeCommand c) {
        return BeginScopeRequest
            .builder(scopeCreateName(c.getCollectionId()), c.getExternalMatchId(), c.getCategory(), c.getMode(), c.getPolicyId())
            .worlds(c.getWorlds())
            .participants(c.getParticipants())
            .teams(c.getTeams())
            .spectators(c.getSpectators())
            .competitionHierarchy(c.getReplayTitle(), c.getMapName(), c.getGameVersion(),
                c.getServerName(), c.getMaxPlayers(), c.getDurationTicks(), c.getSourceLabel())
            .metadata(c.getMetadata())
            .externalRecording(c.getExternalArchiveId(), c.getExternalSegmentId())
            .build();
    }

    /**
     * Numbers segments the same way as buildEntries, position i becoming sequence i, but without
     * the extra replay entry.
     */
    private static List<RecorderCloudClient.ArchiveSegment> toEntries(List<ScopeSegment> segments) {
        List<RecorderCloudClient.ArchiveSegment> out = new ArrayList<RecorderCloudClient.ArchiveSegment>(segments.size());
        for (int i = 0; i < segments.size(); i++) {
            ScopeSegment s = segments.get(i);
            out.add(new RecorderCloudClient.ArchiveSegment(s.getArchiveId(), i,
                s.getStartTick(), s.getEndTick(), s.getSegmentFirstTick()));
        }
        return out;
    }

    private static EndScopeRequest buildEndRequest(ScopeFinalizeCommand c) {
        // The end request is keyed by the command's own idempotency key and carries only
        // participants, teams and metadata.
        return EndScopeRequest.builder(c.getIdempotencyKey())
            .participants(c.getParticipants())
            .teams(c.getTeams())
            .metadata(c.getMetadata())
            .build();
    }

}
