/*
 * Registers and finalises scope coverage with the cloud client on behalf of the lifecycle.
 * beginScope resolves the scope's policy (falling back to a closed one with a warning), requires a
 * registered server id, builds a begin request and segment list from the descriptor, and returns
 * the collection id the client reports. finishScope runs the same policy and server-id checks,
 * opens the collection under a creation key derived from its collection id, then ends it with the
 * same segment list and turns the end result into a FinalizeOutcome. Retryable client failures
 * surface as IOException in both paths. Non-retryable ones throw ReplayException when beginning
 * but come back as a FAILED outcome when finalising. The class keeps no mutable state between
 * calls.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.api.plugin.BeginScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.EndScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.ProcessingState;
import uk.co.pridenia.replaycore.api.plugin.ReplayVisibility;
import uk.co.pridenia.replaycore.internal.legacy.CloudRegistrar;
import uk.co.pridenia.replaycore.internal.legacy.CollectionOperationResult;
import uk.co.pridenia.replaycore.internal.legacy.RecordingDescriptor;
import uk.co.pridenia.replaycore.internal.legacy.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.legacy.ReplayException;
import uk.co.pridenia.replaycore.internal.legacy.ScopeFinalizeCommand;
import uk.co.pridenia.replaycore.internal.modern.PolicySnapshot;
import uk.co.pridenia.replaycore.internal.modern.ScopeSegment;

/**
 * Bridges the lifecycle's {@link CloudRegistrar} seam to the cloud client:
 * begin registers a scope's coverage with its segments under the configured
 * policy; finalise opens the collection, ends it and reports its processing state.
 *
 * <p>A policy name that is not configured falls back to a closed policy:
 * {@link PolicySnapshot.ReleaseTrigger#EXPLICIT} full-replay and event-clip release and
 * {@link ReplayVisibility#PRIVATE} visibility.
 */
final class CloudScopeRecorder implements CloudRegistrar {

	/**
	 * All four fields are checked non-null in the constructor. The server id supplier is queried
	 * on each call, so a registration that completes after construction is picked up by the next
	 * begin or finish.
	 */
	private final ReplayCloudClient client;
	private final Map<String, PolicySnapshot> policies;
	private final Supplier<String> serverIds;
	private final Consumer<String> warnings;

	/**
	 * @param client open/end transport
	 * @param policies configured policy definitions by name
	 * @param serverIdSupplier the registered server id ({@code null}/empty before the first registration)
	 * @param warn warning emitter for missing configured policies
	 */
	CloudScopeRecorder(final ReplayCloudClient client,
	                   final Map<String, PolicySnapshot> policies,
	                   final Supplier<String> serverIdSupplier,
	                   final Consumer<String> warn) {
		this.client = Objects.requireNonNull(client, "client must not be null");
		this.policies = Objects.requireNonNull(policies, "policies must not be null");
		this.serverIds = Objects.requireNonNull(serverIdSupplier,
				"serverIdSupplier must not be null");
		this.warnings = Objects.requireNonNull(warn, "warn must not be null");
	}

	/**
	 * A new instance per call: explicit full-replay and event-clip release, private visibility, and the
	 * flag false.
	 */
	private static PolicySnapshot closedPolicy() {
		return new PolicySnapshot(PolicySnapshot.ReleaseTrigger.EXPLICIT, PolicySnapshot.ReleaseTrigger.EXPLICIT,
				ReplayVisibility.PRIVATE, false);
	}

	@Override
	public String beginScope(final RecordingDescriptor command)
			throws Exception {
		Objects.requireNonNull(command, "command must not be null");
		// A missing policy does not abort registration: the warning names the absent key and the
		// scope proceeds under the closed policy built fresh by closedPolicy().
		PolicySnapshot policy = policies.get(command.getPolicyId());
		if (policy == null) {
			warnings.accept("no policies.\""
					+ command.getPolicyId() + "\" is configured on this server; registering"
					+ " this scope's coverage under a closed (explicit/private) policy"
					+ " instead of leaving the archive uncovered");
			policy = closedPolicy();
		}
		// A null or blank id such as "  " is rejected before any request is built or sent, so
		// nothing reaches the client until this server has registered.
		final String serverId = serverIds.get();
		if (serverId == null || serverId.trim().isEmpty()) {
			throw new IllegalStateException(
					"this server has not yet completed cloud registration");
		}
		final BeginScopeRequest body = BeginScopeRequest
				.builder(command.getIdempotencyKey(),
						command.getExternalMatchId(), command.getCategory(),
						command.getMode(), command.getPolicyId())
				.worlds(command.getWorlds())
				.participants(command.getParticipants())
				.teams(command.getTeams())
				.spectators(command.getSpectators())
				.competitionHierarchy(command.getGameVersion(),
						command.getGameBuild(), command.getServerName(),
						command.getMatchTitle(), command.getRoundNumber(),
						command.getRoundCount(), command.getMapName())
				.metadata(command.getMetadata())
				.externalRecording(command.getExternalRecordingId(),
						command.getExternalRecordingToken())
				.build();
		// Segment indexes run continuously across the scope: closed segments keep
		// their list indexes, and the still-open segment follows them.
		final List<ReplayCloudClient.Segment> entries = buildCommandEntries(command);
		// The descriptor's start tick and collection id travel alongside the request body, the
		// resolved policy and the segment entries.
		final CollectionOperationResult result = client.beginScope(serverId,
				command.getStartTick(), body, policy, entries,
				command.getCollectionId());
		// Retryability is conveyed only by the exception type: IOException when the client marks
		// the failure retryable, ReplayException otherwise. Both messages carry the scope id,
		// failure code and client message.
		if (!result.isSuccess()) {
			final String message = "ReplayCore could not register coverage for scope "
					+ command.getScopeId() + " with the cloud ("
					+ result.getFailureCode() + "): " + result.getMessage();
			if (result.isRetryable()) {
				throw new IOException(message);
			}
			throw new ReplayException(message);
		}
		return result.getCollectionId();
	}

	/**
	 * Closed segments get their list position as index and a boxed end tick; the open segment is
	 * appended last with a null end tick. Example: two closed segments give indexes 0 and 1, then
	 * the open one at 2. With no closed segments the list holds only the open entry at index 0.
	 */
	private static List<ReplayCloudClient.Segment> buildCommandEntries(
			final RecordingDescriptor command) {
		final List<ScopeSegment> closed = command.getClosedSegments();
		final List<ReplayCloudClient.Segment> entries
				= new ArrayList<>(closed.size() + 1);
		for (int i = 0; i < closed.size(); i++) {
			final ScopeSegment segment = closed.get(i);
			entries.add(new ReplayCloudClient.Segment(segment.getArchiveId(), i,
					segment.getStartTick(), Long.valueOf(segment.getEndTick()),
					segment.getSegmentFirstTick()));
		}
		entries.add(new ReplayCloudClient.Segment(command.getOpenSegmentArchiveId(),
				closed.size(), command.getOpenSegmentStartTick(), null,
				command.getOpenSegmentFirstTick()));
		return entries;
	}

	@Override
	public FinalizeOutcome finishScope(final ScopeFinalizeCommand command)
			throws Exception {
		Objects.requireNonNull(command, "command must not be null");
		// Same fallback as beginScope: warn, then finalise under a fresh closed policy rather than
		// failing.
		PolicySnapshot policy = policies.get(command.getPolicyId());
		if (policy == null) {
			warnings.accept("no policies.\""
					+ command.getPolicyId() + "\" is configured on this server; finalising"
					+ " this scope's collection under a closed (explicit/private) policy"
					+ " instead of leaving the archive uncovered");
			policy = closedPolicy();
		}
		final String serverId = serverIds.get();
		if (serverId == null || serverId.trim().isEmpty()) {
			// Unregistered server: nothing reachable yet.
			throw new IllegalStateException("this server has not yet completed cloud"
					+ " registration; the scope stays spooled for retry");
		}
		// The creation key comes from the collection id rather than the command's idempotency key,
		// so repeated finalise attempts for one collection reuse the same open key; the
		// idempotency key is kept for the end request.
		final BeginScopeRequest body = BeginScopeRequest
				.builder(scopeCreateId(command.getCollectionId()),
						command.getExternalMatchId(),
						command.getCategory(),
						command.getMode(),
						command.getPolicyId())
				.worlds(command.getWorlds())
				.participants(command.getParticipants())
				.teams(command.getTeams())
				.spectators(command.getSpectators())
				.competitionHierarchy(command.getTitle(), command.getOwnerName(),
						command.getSourceVersion(), command.getGameVersion(),
						command.getPlayerCount(), command.getTeamCount(),
						command.getRecordingVersion())
				.metadata(command.getMetadata())
				.externalRecording(command.getIntegrationKey(),
						command.getExternalRecordingId())
				.build();
		// Every segment here is treated as closed and gets a boxed end tick. The same list is sent
		// to both the open and the end call.
		final List<ReplayCloudClient.Segment> entries = toEntries(command.getSegments());
		final CollectionOperationResult opened = client.beginScope(serverId,
				command.getWindowStartTick(), body, policy, entries,
				command.getCollectionId());
		// A non-retryable open failure is returned as a FAILED outcome instead of thrown, and the
		// end call is skipped.
		if (!opened.isSuccess()) {
			if (opened.isRetryable()) {
				throw new IOException("ReplayCore could not open the cloud collection for"
						+ " scope " + command.getScopeId() + " ("
						+ opened.getFailureCode() + "): " + opened.getMessage());
			}
			return failure(opened.getFailureCode(), opened.getMessage());
		}
		final String collectionId = opened.getCollectionId();
		// A success without a usable collection id cannot be ended, so it becomes a FAILED outcome
		// with code MALFORMED_RESPONSE.
		if (collectionId == null || collectionId.trim().isEmpty()) {
			return failure("MALFORMED_RESPONSE", "the cloud did not return a collection id");
		}
		final EndScopeRequest endBody = EndScopeRequest
				.builder(command.getIdempotencyKey())
				.participants(command.getParticipants())
				.teams(command.getTeams())
				.metadata(command.getMetadata())
				.build();
		// The end call uses the id the open call returned, not the command's collection id, and
		// ends at the window's end tick.
		final CollectionOperationResult finalised = client.endScope(collectionId,
				command.getWindowEndTick(), endBody, entries,
				command.getIntegrationKey(), command.getExternalRecordingId());
		if (!finalised.isSuccess()) {
			if (finalised.isRetryable()) {
				throw new IOException("ReplayCore could not finalise the cloud collection "
						+ collectionId + " for scope " + command.getScopeId() + " ("
						+ finalised.getFailureCode() + "): " + finalised.getMessage());
			}
			return failure(finalised.getFailureCode(), finalised.getMessage());
		}
		// A success that reports no processing state is treated as PROCESSING.
		final ProcessingState state = finalised.getProcessingState() != null
				? finalised.getProcessingState()
				: ProcessingState.PROCESSING;
		// The failure-reason slot is null on success; asset id, timestamps, correlation id, detail
		// and the finalised flag are copied from the end result.
		return new FinalizeOutcome(collectionId, finalised.getAssetId(), state,
				null, false, finalised.getOccurredAt(), finalised.getCorrelationId(),
				finalised.getDetail(), finalised.isFinalised());
	}

	/** Creation key derived from the collection id. */
	private static String scopeCreateId(final String collectionId) {
		// Example: collection id "c42" yields "scope-create-c42".
		return "scope-create-" + collectionId;
	}

	private static List<ReplayCloudClient.Segment> toEntries(
			final List<ScopeSegment> segments) {
		final List<ReplayCloudClient.Segment> entries
				= new ArrayList<>(segments.size());
		for (int i = 0; i < segments.size(); i++) {
			final ScopeSegment segment = segments.get(i);
			entries.add(new ReplayCloudClient.Segment(segment.getArchiveId(), i,
					segment.getStartTick(), Long.valueOf(segment.getEndTick()),
					segment.getSegmentFirstTick()));
		}
		return entries;
	}

	private static FinalizeOutcome failure(final String code, final String detail) {
		// A null or blank failure code is reported as UNKNOWN_ERROR, so a FAILED outcome always
		// carries a non-blank reason.
		final String reason = code == null || code.trim().isEmpty() ? "UNKNOWN_ERROR" : code;
		return new FinalizeOutcome(null, null, ProcessingState.FAILED, reason,
				false, null, null, null, false);
	}
}
