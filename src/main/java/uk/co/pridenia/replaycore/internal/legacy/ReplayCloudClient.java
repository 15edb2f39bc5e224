package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.pridenia.replaycore.api.plugin.AssetRelationship;
import uk.co.pridenia.replaycore.api.plugin.BeginScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.EndScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.ProcessingState;
import uk.co.pridenia.replaycore.api.plugin.ReleaseState;
import uk.co.pridenia.replaycore.api.plugin.ReplayParticipant;
import uk.co.pridenia.replaycore.api.plugin.ReplayResult;
import uk.co.pridenia.replaycore.api.plugin.ReplayState;
import uk.co.pridenia.replaycore.api.plugin.ReplayTeam;
import uk.co.pridenia.replaycore.api.plugin.ScopeUpdate;
import uk.co.pridenia.replaycore.internal.legacy.ReplayCoreCloudClient.HttpResponse;
import uk.co.pridenia.replaycore.internal.legacy.ReplayCoreCloudClient.HttpTransport.HttpRequest;
import uk.co.pridenia.replaycore.internal.legacy.ReplayCoreCloudClient.HttpUrlConnectionTransport;
import uk.co.pridenia.replaycore.internal.modern.AssetRequest;
import uk.co.pridenia.replaycore.internal.modern.PolicySnapshot;

/**
 * Calls the hosted ReplayCore replay-management endpoints for the scope lifecycle, external
 * recordings and batch delivery. Every request is signed, and scope and batch calls return
 * sanitized results instead of throwing on transport failures.
 */
public final class ReplayCloudClient {
    private static final String API_VERSION = "v1";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String USER_AGENT = "ReplayCore-Recorder/v1";

    private static final byte[] EMPTY_BODY = new byte[0];

    static final int MAX_BODY_BYTES = 524288;

    private static final int HTTP_OK = 200;

    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    private static final Pattern ID_PATTERN = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern COLLECTION_ID_PATTERN =
            Pattern.compile("\"collection_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern STATUS_PATTERN = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ASSET_ID_PATTERN = Pattern.compile("\"asset_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PROCESSING_STATE_PATTERN =
            Pattern.compile("\"processing_state\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RELEASE_STATE_PATTERN =
            Pattern.compile("\"release_state\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern FAILURE_CODE_PATTERN =
            Pattern.compile("\"failure_code\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RETRYABLE_PATTERN =
            Pattern.compile("\"retryable\"\\s*:\\s*(true|false)");
    private static final Pattern PLAYABLE_AT_PATTERN =
            Pattern.compile("\"playable_at\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RESOURCE_URL_PATTERN =
            Pattern.compile("\"resource_url\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern WATCH_URL_PATTERN =
            Pattern.compile("\"watch_url\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern WATCH_TICKET_ELIGIBLE_PATTERN =
            Pattern.compile("\"watch_ticket_eligible\"\\s*:\\s*(true|false)");
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("\"message\"\\s*:\\s*\"([^\"]*)\"");

    private final UploadConfig config;
    private final ReplayCoreCloudClient.HttpTransport http;
    private final ReplayCoreCloudClient.Sleeper sleeper;
    private final RequestSigner signer;
    private final CircuitBreaker breaker;

    /**
     * @param config the runtime configuration
     */
    public ReplayCloudClient(final UploadConfig config) {
        this(config, new HttpUrlConnectionTransport(config.getRequestTimeout().toMillis()),
                new ThreadSleeper(), new CircuitBreaker());
    }

    ReplayCloudClient(
            final UploadConfig config,
            final ReplayCoreCloudClient.HttpTransport http,
            final ReplayCoreCloudClient.Sleeper sleeper,
            final CircuitBreaker breaker) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        this.sleeper = Objects.requireNonNull(sleeper, "sleeper");
        this.breaker = Objects.requireNonNull(breaker, "breaker");
        this.signer = new RequestSigner(
                API_VERSION,
                config.getTenantId(),
                config.getKeyId(),
                config.getSigningSecret());
    }

    // ---------------- Scope lifecycle (RFC-0009) ----------------

    /**
     * Opens the scope with the server, match and participant slice, the policy snapshot and no
     * archive segments. See {@link #beginScope(String, long, BeginScopeRequest, PolicySnapshot,
     * List)}.
     */
    public CollectionOperationResult beginScope(final String serverId,
                                                final long startTick,
                                                final BeginScopeRequest request,
                                                final PolicySnapshot policy) throws InterruptedException {
        return beginScope(serverId, startTick, request, policy, Collections.<Segment>emptyList());
    }

    /** Looks a replay up by (integrationKey, externalRecordingId); null on 404. */
    public ReplayResult lookupExternalRecording(final String integrationKey,
                                                final String externalRecordingId)
            throws InterruptedException {
        final CallOutcome outcome = sendWithRetry(
                "GET",
                "/v1/recorder/external-recordings?integration_key=" + urlEncode(integrationKey)
                        + "&external_recording_id=" + urlEncode(externalRecordingId),
                EMPTY_BODY, null);
        if (!outcome.hasResponse()) {
            throw new IllegalStateException(outcome.errorCode + ": " + outcome.errorMessage);
        }
        if (outcome.response.status() == 404) {
            return null;
        }
        if (outcome.response.status() != HTTP_OK) {
            throw new IllegalStateException("external recording lookup returned HTTP "
                    + outcome.response.status());
        }
        return parseExternalRecording(outcome.response.body());
    }

    /** Bounded long-poll for a terminal external-recording state. */
    public ReplayResult awaitExternalRecording(final String integrationKey,
                                               final String externalRecordingId,
                                               final int timeoutMs) throws InterruptedException {
        final int cappedTimeout = Math.max(1, Math.min(timeoutMs,
                (int) Math.max(1L, Math.min(30_000L, config.getRequestTimeout().toMillis() - 250L))));
        final CallOutcome outcome = sendWithRetry(
                "POST",
                "/v1/recorder/external-recordings/await-terminal",
                ("{" + jsonField("integration_key", integrationKey) + ","
                        + jsonField("external_recording_id", externalRecordingId)
                        + ",\"timeout_ms\":" + cappedTimeout + "}")
                        .getBytes(StandardCharsets.UTF_8),
                null);
        if (!outcome.hasResponse() || outcome.response.status() != HTTP_OK) {
            throw new IllegalStateException(outcome.hasResponse()
                    ? "external recording await returned HTTP " + outcome.response.status()
                    : outcome.errorCode + ": " + outcome.errorMessage);
        }
        return parseExternalRecording(outcome.response.body());
    }

    /**
     * Opens a cloud replay scope (POST {@code /v1/recorder/replay-collections}) carrying the
     * snapshotted policy and any initial segments. A 200 or 201 answer maps to a successful result
     * with the {@code collectionId} and any processing state; any other answer maps to a failure
     * result.
     *
     * @param serverId the non-secret local server identifier
     * @param startTick the scope start tick
     * @param request the scope-open request
     * @param policy the policy snapshotted at scope start (never {@code null})
     * @param segments the initial archive segments (may be empty)
     * @return the open result with the cloud collection id
     */
    public CollectionOperationResult beginScope(final String serverId,
                                                final long startTick,
                                                final BeginScopeRequest request,
                                                final PolicySnapshot policy,
                                                final List<Segment> segments)
            throws InterruptedException {
        return beginScope(serverId, startTick, request, policy, segments, null);
    }

    public CollectionOperationResult beginScope(final String serverId,
                                                final long startTick,
                                                final BeginScopeRequest request,
                                                final PolicySnapshot policy,
                                                final List<Segment> segments,
                                                final String externalLocalCollectionId)
            throws InterruptedException {
        Objects.requireNonNull(request, "request must not be null");
        Objects.requireNonNull(segments, "segments must not be null");
        if (!isUuid(serverId)) {
            return CollectionOperationResult.ofFailure(-1, null, false, "INVALID_REQUEST",
                    "serverId must be a UUID");
        }
        if (policy == null) {
            return CollectionOperationResult.ofFailure(-1, null, false, "INVALID_REQUEST",
                    "policySnapshot must be supplied at scope start (RFC-0009 section 6)");
        }
        if (startTick < 0L) {
            return CollectionOperationResult.ofFailure(-1, null, false, "INVALID_REQUEST",
                    "startTick must not be negative");
        }
        final CallOutcome outcome = sendWithRetry(
                "POST", "/v1/recorder/replay-collections",
                beginScopeBody(serverId, startTick, request, policy, segments,
                        externalLocalCollectionId),
                request.idempotencyKey());
        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, null,
                    outcome.retryable, outcome.errorCode, outcome.errorMessage);
        }
        final HttpResponse response = outcome.response;
        if (response.status() == 200 || response.status() == 201) {
            final String collectionId = firstMatch(response.body(), ID_PATTERN);
            if (collectionId == null) {
                return CollectionOperationResult.ofFailure(response.status(), null, true,
                        "MALFORMED_RESPONSE", "the cloud response did not include a collection id");
            }
            final ProcessingState processingState =
                    parseProcessingState(firstMatch(response.body(), PROCESSING_STATE_PATTERN));
            return CollectionOperationResult.ofSuccess(response.status(), null,
                    collectionId, null, processingState, null, null, null, null, false);
        }
        return toErrorResult(outcome, null);
    }

    /**
     * Sends a participant/team/metadata update (POST
     * {@code /v1/recorder/replay-collections/{collectionId}}). A 200 or 204 answer maps to a successful
     * result; any other answer maps to a failure result.
     *
     * @param collectionId the local-UUID cloud collection id
     * @param idempotencyKey the update's {@code Idempotency-Key}
     * @param update the participant/team/metadata change set
     * @return the update result
     */
    public CollectionOperationResult updateScope(final String collectionId,
                                                 final String idempotencyKey,
                                                 final ScopeUpdate update)
            throws InterruptedException {
        Objects.requireNonNull(update, "update must not be null");
        if (!isUuid(collectionId)) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false, "INVALID_REQUEST",
                    "collectionId must be a UUID");
        }
        final String key = cleanIdempotencyKey(idempotencyKey);
        if (key == null) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false, "INVALID_REQUEST",
                    "idempotencyKey must not be blank");
        }
        final byte[] body = updateScopeBody(update);
        final CallOutcome outcome = sendWithRetry(
                "POST", "/v1/recorder/replay-collections/" + collectionId, body, key);
        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, collectionId,
                    outcome.retryable, outcome.errorCode, outcome.errorMessage);
        }
        final HttpResponse response = outcome.response;
        if (response.status() == 200 || response.status() == 204) {
            return CollectionOperationResult.ofSuccess(response.status(), null,
                    collectionId, null, null, null, null, null, null, false);
        }
        return toErrorResult(outcome, collectionId);
    }

    /**
     * Finalizes the scope with no archive segments. See
     * {@link #endScope(String, long, EndScopeRequest, List)}.
     */
    public CollectionOperationResult endScope(final String collectionId,
                                              final long endTick,
                                              final EndScopeRequest request)
            throws InterruptedException {
        return endScope(collectionId, endTick, request, Collections.<Segment>emptyList());
    }

    /**
     * Finalizes the scope with the queued archive segments. A 200 or 202 answer maps to a successful
     * result carrying whatever the response body exposes; any other answer maps to a failure result.
     *
     * @param collectionId the local-UUID cloud collection id
     * @param endTick the scope end tick
     * @param request the end-scope request
     * @param segments the archive segments (may be empty)
     * @return the end-scope result
     */
    public CollectionOperationResult endScope(final String collectionId,
                                              final long endTick,
                                              final EndScopeRequest request,
                                              final List<Segment> segments)
            throws InterruptedException {
        return endScope(collectionId, endTick, request, segments, null, null);
    }

    /** Finalizes the scope, optionally attaching the external recording identity. */
    public CollectionOperationResult endScope(final String collectionId,
                                              final long endTick,
                                              final EndScopeRequest request,
                                              final List<Segment> segments,
                                              final String integrationKey,
                                              final String externalRecordingId)
            throws InterruptedException {
        Objects.requireNonNull(request, "request must not be null");
        Objects.requireNonNull(segments, "segments must not be null");
        if (!isUuid(collectionId)) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false, "INVALID_REQUEST",
                    "collectionId must be a UUID");
        }
        if (endTick < 0L) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false, "INVALID_REQUEST",
                    "endTick must not be negative");
        }
        final byte[] body = endScopeBody(endTick, request, segments, integrationKey, externalRecordingId);
        final CallOutcome outcome = sendWithRetry(
                "POST", "/v1/recorder/replay-collections/" + collectionId + "/finalize",
                body, request.idempotencyKey());
        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, collectionId,
                    outcome.retryable, outcome.errorCode, outcome.errorMessage);
        }
        final HttpResponse response = outcome.response;
        if (response.status() == 200 || response.status() == 202) {
            return toScopeResult(response, collectionId);
        }
        return toErrorResult(outcome, collectionId);
    }

    /**
     * Adds an asset to the collection (POST
     * {@code /v1/recorder/replay-collections/{collectionId}/assets}). A 200 or 201 answer maps to a
     * successful result; any other answer maps to a failure result.
     *
     * @param collectionId the local-UUID cloud collection id
     * @param request the asset request (its idempotency key is sent verbatim)
     * @return the asset result
     */
    public CollectionOperationResult addAsset(final String collectionId, final AssetRequest request)
            throws InterruptedException {
        Objects.requireNonNull(request, "request must not be null");
        if (!isUuid(collectionId)) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false, "INVALID_REQUEST",
                    "collectionId must be a UUID");
        }
        final byte[] body = assetBody(request);
        final CallOutcome outcome = sendWithRetry(
                "POST", "/v1/recorder/replay-collections/" + collectionId + "/assets",
                body, request.getIdempotencyKey());
        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, collectionId,
                    outcome.retryable, outcome.errorCode, outcome.errorMessage);
        }
        final HttpResponse response = outcome.response;
        if (response.status() == 200 || response.status() == 201) {
            return toScopeResult(response, collectionId);
        }
        return toErrorResult(outcome, collectionId);
    }

    // ---------------- Batch delivery ----------------

    /**
     * Sends one {@code /v1/recorder/timeline-events/batch} request.
     */
    public BatchResult sendTimelineEvents(final List<TimelineEntry> entries,
                                          final String idempotencyKey)
            throws InterruptedException {
        Objects.requireNonNull(entries, "entries must not be null");
        if (entries.isEmpty()) {
            return BatchResult.ofFailure("INVALID_REQUEST", false, "entries must not be empty");
        }
        final StringBuilder builder = new StringBuilder(256).append("{\"entries\":[");
        for (int index = 0; index < entries.size(); index++) {
            if (index > 0) {
                builder.append(',');
            }
            entries.get(index).appendJson(builder);
        }
        builder.append("]}");
        return postBatch("/v1/recorder/timeline-events/batch", builder, idempotencyKey,
                entries.size());
    }

    /**
     * Sends one {@code /v1/recorder/replay-assets/batch} request.
     */
    public BatchResult sendAssetBatch(final List<AssetEntry> entries,
                                      final String idempotencyKey)
            throws InterruptedException {
        Objects.requireNonNull(entries, "entries must not be null");
        if (entries.isEmpty()) {
            return BatchResult.ofFailure("INVALID_REQUEST", false, "entries must not be empty");
        }
        final StringBuilder builder = new StringBuilder(512).append("{\"entries\":[");
        for (int index = 0; index < entries.size(); index++) {
            if (index > 0) {
                builder.append(',');
            }
            entries.get(index).appendJson(builder);
        }
        builder.append("]}");
        return postBatch("/v1/recorder/replay-assets/batch", builder, idempotencyKey,
                entries.size());
    }

    private BatchResult postBatch(final String path,
                                  final StringBuilder body,
                                  final String idempotencyKey,
                                  final int entryCount)
            throws InterruptedException {
        final CallOutcome outcome = sendWithRetry(
                "POST", path, body.toString().getBytes(StandardCharsets.UTF_8), idempotencyKey);
        if (!outcome.hasResponse()) {
            return BatchResult.ofFailure(outcome.errorCode, outcome.retryable, outcome.errorMessage);
        }
        final HttpResponse response = outcome.response;
        if (response.status() != 200 && response.status() != 207) {
            final int status = response.status();
            final boolean retryable = isRetryableStatus(status) || status == 403 || status == 404;
            return BatchResult.ofFailure("HTTP_" + status, retryable,
                    "the batch delivery call returned HTTP " + status);
        }
        final List<BatchEntryStatus> statuses = parseEntryStatuses(response.body(), entryCount);
        if (statuses == null) {
            return BatchResult.ofFailure("MALFORMED_RESPONSE", true,
                    "the batch delivery response did not carry one result per entry");
        }
        return BatchResult.ofStatuses(statuses);
    }

    /**
     * Extracts one {@link BatchEntryStatus} per entry from a per-entry result array body. Unknown
     * statuses are treated as permanently rejected; if the number of statuses does not match the
     * number of entries sent, {@code null} is returned so the caller can surface a malformed-response
     * failure.
     *
     * @param body the response body
     * @param expected the number of entries sent
     * @return the ordered statuses, or {@code null} if they do not match {@code expected}
     */
    private static List<BatchEntryStatus> parseEntryStatuses(final String body, final int expected) {
        if (body == null) {
            return null;
        }
        final List<BatchEntryStatus> statuses = new ArrayList<BatchEntryStatus>(expected);
        final Matcher matcher = STATUS_PATTERN.matcher(body);
        while (matcher.find()) {
            final String value = matcher.group(1);
            if ("accepted".equalsIgnoreCase(value)) {
                statuses.add(BatchEntryStatus.ACCEPTED);
            } else if ("retryable".equalsIgnoreCase(value)) {
                statuses.add(BatchEntryStatus.RETRYABLE);
            } else {
                statuses.add(BatchEntryStatus.REJECTED_PERMANENT);
            }
        }
        if (statuses.size() != expected) {
            return null;
        }
        return statuses;
    }

    /**
     * The transport-safe classification of one per-entry batch result.
     */
    public static enum BatchEntryStatus {
        /** The entry was accepted. */
        ACCEPTED,
        /** The entry was rejected permanently. */
        REJECTED_PERMANENT,
        /** The entry may succeed if sent again. */
        RETRYABLE
    }

    /**
     * The outcome of one batch HTTP call, carrying either one {@link BatchEntryStatus} per entry or a
     * sanitized call-level failure.
     */
    public static final class BatchResult {
        private final List<BatchEntryStatus> statuses;
        private final String errorCode;
        private final boolean retryable;
        private final String errorMessage;

        private BatchResult(final List<BatchEntryStatus> statuses,
                            final String errorCode,
                            final boolean retryable,
                            final String errorMessage) {
            this.statuses = statuses;
            this.errorCode = errorCode;
            this.retryable = retryable;
            this.errorMessage = errorMessage;
        }

        static BatchResult ofStatuses(final List<BatchEntryStatus> statuses) {
            return new BatchResult(Collections.unmodifiableList(statuses), null, false, null);
        }

        static BatchResult ofFailure(final String errorCode,
                                     final boolean retryable,
                                     final String errorMessage) {
            return new BatchResult(null, errorCode, retryable, errorMessage);
        }

        /**
         * @return true when the service returned one decision per entry
         */
        public boolean isSuccess() {
            return statuses != null;
        }

        /**
         * @return one status per entry, in request order, or {@code null} on a call-level failure
         */
        public List<BatchEntryStatus> getStatuses() {
            return statuses;
        }

        /**
         * @return the sanitized failure code, or {@code null} on success
         */
        public String getErrorCode() {
            return errorCode;
        }

        /**
         * @return true when the call may succeed if retried
         */
        public boolean isRetryable() {
            return retryable;
        }

        /**
         * @return a sanitized failure message, or {@code null} on success
         */
        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * One timeline event destined for {@code /v1/recorder/timeline-events/batch}.
     */
    public static final class TimelineEntry {
        private final String collectionId;
        private final String archiveId;
        private final int segmentSequenceIndex;
        private final String clientEventId;
        private final long tick;
        private final String label;
        private final String category;
        private final String actor;
        private final String integration;

        /**
         * @param collectionId the local-UUID cloud collection id
         * @param archiveId the owner archive id
         * @param segmentSequenceIndex the owner segment's sequence index (non-negative)
         * @param clientEventId the stable, non-blank idempotency identity
         * @param tick the event tick (non-negative)
         * @param label the non-blank display label
         * @param category the optional category, or null
         * @param actor the optional actor, or null
         * @param integration the optional integration name, or null
         */
        public TimelineEntry(final String collectionId,
                             final String archiveId,
                             final int segmentSequenceIndex,
                             final String clientEventId,
                             final long tick,
                             final String label,
                             final String category,
                             final String actor,
                             final String integration) {
            if (collectionId == null || collectionId.trim().isEmpty()) {
                throw new IllegalArgumentException("collectionId must not be blank");
            }
            if (archiveId == null || archiveId.trim().isEmpty()) {
                throw new IllegalArgumentException("archiveId must not be blank");
            }
            if (segmentSequenceIndex < 0) {
                throw new IllegalArgumentException("segmentSequenceIndex must not be negative");
            }
            if (clientEventId == null || clientEventId.trim().isEmpty()) {
                throw new IllegalArgumentException("clientEventId must not be blank");
            }
            if (tick < 0L) {
                throw new IllegalArgumentException("tick must not be negative");
            }
            if (label == null || label.trim().isEmpty()) {
                throw new IllegalArgumentException("label must not be blank");
            }
            this.collectionId = collectionId;
            this.archiveId = archiveId;
            this.segmentSequenceIndex = segmentSequenceIndex;
            this.clientEventId = clientEventId;
            this.tick = tick;
            this.label = label;
            this.category = category;
            this.actor = actor;
            this.integration = integration;
        }

        void appendJson(final StringBuilder out) {
            out.append('{').append(jsonField("collection_id", collectionId))
                    .append(',').append(jsonField("archive_id", archiveId))
                    .append(',').append("\"segment_sequence_index\":").append(segmentSequenceIndex)
                    .append(',').append(jsonField("client_event_id", clientEventId))
                    .append(',').append("\"tick\":").append(tick)
                    .append(',').append(jsonField("label", label));
            if (category != null) {
                out.append(',').append(jsonField("category", category));
            }
            if (actor != null) {
                out.append(',').append(jsonField("actor", actor));
            }
            if (integration != null) {
                out.append(',').append(jsonField("integration", integration));
            }
            out.append('}');
        }
    }

    /**
     * One asset destined for {@code /v1/recorder/replay-assets/batch}.
     */
    public static final class AssetEntry {
        private final String collectionId;
        private final String archiveId;
        private final int segmentSequenceIndex;
        private final String clientEventId;
        private final String eventKind;
        private final long startTick;
        private final long endTick;
        private final Map<UUID, AssetRelationship> relationships;

        /**
         * @param collectionId the local-UUID cloud collection id
         * @param archiveId the owner archive id
         * @param segmentSequenceIndex the owner segment's sequence index (non-negative)
         * @param clientEventId the stable, non-blank idempotency identity
         * @param eventKind the event kind (sent as the asset's event_kind)
         * @param startTick the clip start tick (non-negative)
         * @param endTick the clip end tick, not before {@code startTick}
         * @param relationships the per-player relationships; a null or empty map sends none
         */
        public AssetEntry(final String collectionId,
                          final String archiveId,
                          final int segmentSequenceIndex,
                          final String clientEventId,
                          final String eventKind,
                          final long startTick,
                          final long endTick,
                          final Map<UUID, AssetRelationship> relationships) {
            if (collectionId == null || collectionId.trim().isEmpty()) {
                throw new IllegalArgumentException("collectionId must not be blank");
            }
            if (archiveId == null || archiveId.trim().isEmpty()) {
                throw new IllegalArgumentException("archiveId must not be blank");
            }
            if (segmentSequenceIndex < 0) {
                throw new IllegalArgumentException("segmentSequenceIndex must not be negative");
            }
            if (clientEventId == null || clientEventId.trim().isEmpty()) {
                throw new IllegalArgumentException("clientEventId must not be blank");
            }
            if (eventKind == null || eventKind.trim().isEmpty()) {
                throw new IllegalArgumentException("eventKind must not be blank");
            }
            if (startTick < 0L) {
                throw new IllegalArgumentException("startTick must not be negative");
            }
            if (endTick < startTick) {
                throw new IllegalArgumentException("endTick must not precede startTick");
            }
            this.collectionId = collectionId;
            this.archiveId = archiveId;
            this.segmentSequenceIndex = segmentSequenceIndex;
            this.clientEventId = clientEventId;
            this.eventKind = eventKind;
            this.startTick = startTick;
            this.endTick = endTick;
            this.relationships = relationships == null
                    ? Collections.<UUID, AssetRelationship>emptyMap() : relationships;
        }

        void appendJson(final StringBuilder out) {
            out.append('{').append(jsonField("collection_id", collectionId))
                    .append(',').append(jsonField("archive_id", archiveId))
                    .append(',').append("\"segment_sequence_index\":").append(segmentSequenceIndex)
                    .append(',').append(jsonField("client_event_id", clientEventId))
                    // Batch assets are always sent as event clips.
                    .append(',').append(jsonField("kind", "EVENT_CLIP"))
                    .append(',').append(jsonField("event_kind", eventKind))
                    .append(',').append("\"start_tick\":").append(startTick)
                    .append(',').append("\"end_tick\":").append(endTick);
            if (!relationships.isEmpty()) {
                out.append(",\"relationships\":[");
                int index = 0;
                for (final Map.Entry<UUID, AssetRelationship> entry : relationships.entrySet()) {
                    if (index++ > 0) {
                        out.append(',');
                    }
                    out.append('{').append(jsonField("player_uuid", entry.getKey().toString()))
                            .append(',').append(jsonField("relation", entry.getValue().name()))
                            .append('}');
                }
                out.append(']');
            }
            out.append('}');
        }
    }

    /**
     * Holds a scope (POST {@code /v1/recorder/replay-collections/{collectionId}/hold}). A 200 or 204
     * answer maps to a successful result carrying the collection id; any other answer maps to a
     * failure result. An invalid collection id or blank idempotency key is rejected locally, with no
     * request sent.
     *
     * @param collectionId the local-UUID cloud collection id to hold
     * @param idempotencyKey the action's non-blank idempotency key
     * @return the action result
     */
    public CollectionOperationResult holdScope(final String collectionId, final String idempotencyKey)
            throws InterruptedException {
        return postScopeAction("hold", collectionId, idempotencyKey);
    }

    /**
     * Releases a scope (POST {@code /v1/recorder/replay-collections/{collectionId}/release}). A 200 or
     * 204 answer maps to a successful result carrying the collection id; any other answer maps to a
     * failure result. An invalid collection id or blank idempotency key is rejected locally, with no
     * request sent.
     *
     * @param collectionId the local-UUID cloud collection id to release
     * @param idempotencyKey the action's non-blank idempotency key
     * @return the action result
     */
    public CollectionOperationResult releaseScope(final String collectionId, final String idempotencyKey)
            throws InterruptedException {
        return postScopeAction("release", collectionId, idempotencyKey);
    }

    /**
     * Revokes a scope (POST {@code /v1/recorder/replay-collections/{collectionId}/revoke}). A 200 or
     * 204 answer maps to a successful result carrying the collection id; any other answer maps to a
     * failure result. An invalid collection id or blank idempotency key is rejected locally, with no
     * request sent.
     *
     * @param collectionId the local-UUID cloud collection id to revoke
     * @param idempotencyKey the action's non-blank idempotency key
     * @return the action result
     */
    public CollectionOperationResult revokeScope(final String collectionId, final String idempotencyKey)
            throws InterruptedException {
        return postScopeAction("revoke", collectionId, idempotencyKey);
    }

    private CollectionOperationResult postScopeAction(final String action,
                                                      final String collectionId,
                                                      final String idempotencyKey)
            throws InterruptedException {
        if (!isUuid(collectionId)) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false, "INVALID_REQUEST",
                    "collectionId must be a UUID");
        }
        final String key = cleanIdempotencyKey(idempotencyKey);
        if (key == null) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false, "INVALID_REQUEST",
                    "idempotencyKey must not be blank");
        }
        final CallOutcome outcome = sendWithRetry(
                "POST", "/v1/recorder/replay-collections/" + collectionId + "/" + action,
                EMPTY_BODY, key);
        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, collectionId,
                    outcome.retryable, outcome.errorCode, outcome.errorMessage);
        }
        final HttpResponse response = outcome.response;
        if (response.status() == 200 || response.status() == 204) {
            final String body = response.body();
            final ProcessingState processingState =
                    parseProcessingState(firstMatch(body, PROCESSING_STATE_PATTERN));
            final ReleaseState releaseState = parseReleaseState(firstMatch(body, RELEASE_STATE_PATTERN));
            return CollectionOperationResult.ofSuccess(response.status(), null, collectionId, null,
                    processingState, releaseState, null, null, null, false);
        }
        return toErrorResult(outcome, collectionId);
    }

    // ---------------- Shared request machinery ----------------

    /**
     * Sends one request with bounded retry of transient conditions.
     *
     * <p>An IO failure or a retryable status (408, 409, 425, 429, 500, 502, 503, 504) is retried with
     * exponential backoff plus randomized jitter up to {@link UploadConfig#getMaxAttempts()}, and the
     * final outcome is recorded on the shared {@link CircuitBreaker}: a non-retryable answer as a
     * success and a retryable status or transport failure as a failure. Any other status is returned
     * immediately. A body over {@link #MAX_BODY_BYTES} is refused, and when the breaker is open the
     * call fails fast with a retryable circuit-open outcome; in both cases no request is sent.
     */
    private CallOutcome sendWithRetry(final String method,
                                      final String path,
                                      final byte[] body,
                                      final String idempotencyKey)
            throws InterruptedException {
        if (body != null && body.length > MAX_BODY_BYTES) {
            return CallOutcome.ofError("REQUEST_TOO_LARGE", false,
                    "request body of " + body.length + " bytes exceeds the "
                            + MAX_BODY_BYTES + "-byte bound");
        }
        // Short-circuit before sending when the circuit is open, so a failing cloud sheds load.
        if (!breaker.allowRequest()) {
            return CallOutcome.ofError("CIRCUIT_OPEN", true,
                    "the cloud circuit breaker is open after sustained failures");
        }
        IOException lastIo = null;
        final int attempts = config.getMaxAttempts();
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                final HttpResponse response = executeHttpCall(method, path, body, idempotencyKey);
                if (isRetryableStatus(response.status()) && attempt < attempts) {
                    backoffSleep(attempt);
                    continue;
                }
                if (isRetryableStatus(response.status())) {
                    breaker.recordFailure();
                } else {
                    breaker.recordSuccess();
                }
                return CallOutcome.ofResponse(response);
            } catch (IOException ex) {
                lastIo = ex;
                if (attempt < attempts) {
                    backoffSleep(attempt);
                }
            }
        }
        // Every attempt failed at the transport level.
        breaker.recordFailure();
        return CallOutcome.ofIoError(lastIo);
    }

    /**
     * Sends a single signed request and returns the raw response.
     */
    private HttpResponse executeHttpCall(final String method,
                                         final String path,
                                         final byte[] body,
                                         final String idempotencyKey)
            throws IOException, InterruptedException {
        final URI uri = config.getApiBaseUri().resolve(path);
        final int timeoutMs = durationToMillis(config.getRequestTimeout());
        // The request is sent with the upper-cased method.
        final HttpRequest request = new HttpRequest(
                uri,
                method.toUpperCase(Locale.ROOT),
                body,
                timeoutMs,
                timeoutMs);
        request.addHeader("User-Agent", USER_AGENT);
        final boolean hasBody = body != null && body.length > 0;
        if (hasBody) {
            request.addHeader("Content-Type", JSON_CONTENT_TYPE);
        }
        if (idempotencyKey != null && !idempotencyKey.isEmpty()) {
            request.addHeader("Idempotency-Key", idempotencyKey);
        }
        signer.addSignatureHeaders(request::addHeader, uri, method,
                hasBody ? JSON_CONTENT_TYPE : "", body);
        return http.send(request);
    }

    /**
     * Sleeps for an exponentially growing interval with small random jitter, so a retry storm
     * against a recovering cloud is avoided. The jitter uses the thread-local generator.
     */
    private void backoffSleep(final int attempt) throws InterruptedException {
        final long base = 250L;
        final long cap = 5000L;
        // Exponential backoff: base * 2^(attempt - 1), clamped to the cap.
        final long exponential = base << Math.min(attempt - 1, 4);
        final long delay = Math.min(cap, exponential);
        final long jitter = ThreadLocalRandom.current().nextLong(50L, 200L);
        sleeper.sleep(delay + jitter);
    }

    private static int durationToMillis(final Duration timeout) {
        final long millis = timeout.toMillis();
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, millis));
    }

    /**
     * Classifies an HTTP status as worth retrying: request-timeout (408), conflict (409),
     * too-early (425), rate-limit (429) and the transient 5xx statuses (500, 502, 503, 504).
     * Every other status returns false.
     */
    private static boolean isRetryableStatus(final int status) {
        return status == 408
                || status == 409
                || status == 425
                || status == 429
                || status == 500
                || status == 502
                || status == 503
                || status == 504;
    }

    /**
     * Maps a scope-call response onto a success result, carrying whatever the body exposes. Used for
     * the finalize and asset answers.
     */
    private CollectionOperationResult toScopeResult(final HttpResponse response,
                                                    final String collectionId) {
        final String body = response.body();
        final String id = firstMatch(body, ID_PATTERN);
        final String resolvedCollectionId = orDefault(firstMatch(body, COLLECTION_ID_PATTERN), collectionId);
        final String assetId = firstMatch(body, ASSET_ID_PATTERN);
        final ProcessingState processingState =
                parseProcessingState(firstMatch(body, PROCESSING_STATE_PATTERN));
        final ReleaseState releaseState =
                parseReleaseState(firstMatch(body, RELEASE_STATE_PATTERN));
        final Instant playableAt = parseInstant(firstMatch(body, PLAYABLE_AT_PATTERN));
        final String resourceUrl = firstMatch(body, RESOURCE_URL_PATTERN);
        final String watchUrl = firstMatch(body, WATCH_URL_PATTERN);
        final Boolean watchTicketEligible = firstBooleanMatch(body, WATCH_TICKET_ELIGIBLE_PATTERN);
        return CollectionOperationResult.ofSuccess(response.status(), id, resolvedCollectionId,
                assetId, processingState, releaseState, playableAt, resourceUrl, watchUrl,
                watchTicketEligible != null && watchTicketEligible.booleanValue());
    }

    /**
     * Maps a non-success response onto a failure result, preferring the body's failure code,
     * retryable flag and message over values derived from the status.
     */
    private CollectionOperationResult toErrorResult(final CallOutcome outcome,
                                                    final String collectionId) {
        final HttpResponse response = outcome.response;
        final String body = response.body();
        final String failureCode = firstMatch(body, FAILURE_CODE_PATTERN);
        final Boolean retryableField = firstBooleanMatch(body, RETRYABLE_PATTERN);
        final boolean retryable = retryableField != null
                ? retryableField.booleanValue()
                : isRetryableStatus(response.status());
        final String errorCode = failureCode != null ? failureCode : "HTTP_" + response.status();
        final String resolvedCollectionId =
                orDefault(firstMatch(body, COLLECTION_ID_PATTERN), collectionId);
        final String message = firstMatch(body, MESSAGE_PATTERN);
        return CollectionOperationResult.ofFailure(response.status(), resolvedCollectionId,
                retryable, errorCode, message != null ? message : body);
    }

    private static ProcessingState parseProcessingState(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return ProcessingState.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ReplayResult parseExternalRecording(final String body) {
        final Map<String, Object> json;
        try {
            json = FlatJsonParser.parseFlatObject(body);
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException("external recording response is not valid flat JSON",
                    ex);
        }
        final String integrationKey = stringField(json, "integration_key");
        final String externalId = stringField(json, "external_recording_id");
        final String stateName = stringField(json, "state");
        if (integrationKey == null || externalId == null || stateName == null) {
            throw new IllegalStateException(
                    "external recording response is missing its durable identity or state");
        }
        final ReplayState state;
        try {
            state = ReplayState.valueOf(stateName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException("external recording response has an unknown state", ex);
        }
        final String watchUrl = stringField(json, "watch_url");
        final String operationId = stringField(json, "operation_id");
        final String assetId = stringField(json, "asset_id");
        final ProcessingState processingState =
                parseProcessingState(stringField(json, "processing_state"));
        final String resourceUrl = stringField(json, "resource_url");
        if (operationId != null || assetId != null || processingState != null
                || resourceUrl != null) {
            if (processingState == null) {
                throw new IllegalStateException(
                        "external recording response has an unknown processing state");
            }
            return new ReplayResult(stringField(json, "local_collection_id"),
                    stringField(json, "cloud_collection_id"), integrationKey, externalId, state,
                    watchUrl == null ? null : URI.create(watchUrl),
                    stringField(json, "failure_code"),
                    Boolean.TRUE.equals(booleanField(json, "retryable")),
                    operationId,
                    assetId,
                    processingState,
                    parseInstant(stringField(json, "playable_at")),
                    resourceUrl == null ? null : URI.create(resourceUrl),
                    Boolean.TRUE.equals(booleanField(json, "watch_ticket_eligible")));
        }
        return new ReplayResult(stringField(json, "local_collection_id"),
                stringField(json, "cloud_collection_id"), integrationKey, externalId, state,
                watchUrl == null ? null : URI.create(watchUrl), stringField(json, "failure_code"),
                Boolean.TRUE.equals(booleanField(json, "retryable")));
    }

    private static String stringField(final Map<String, Object> json, final String name) {
        final Object value = json.get(name);
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new IllegalStateException("external recording response field " + name
                    + " must be a string");
        }
        return (String) value;
    }

    private static Boolean booleanField(final Map<String, Object> json, final String name) {
        final Object value = json.get(name);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Boolean)) {
            throw new IllegalStateException("external recording response field " + name
                    + " must be a boolean");
        }
        return (Boolean) value;
    }

    private static String urlEncode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException ex) {
            throw new IllegalStateException("UTF-8 must be available", ex);
        }
    }

    /**
     * A capability-bounded parser for the flat string, boolean and null ReplayCore external
     * recording documents. It deliberately rejects nested arrays and objects, duplicate members,
     * numbers and malformed escapes so a cloud response cannot be interpreted as a broader type.
     */
    private static final class FlatJsonParser {
        private final String input;
        private int position;

        private FlatJsonParser(final String input) {
            this.input = input;
        }

        static Map<String, Object> parseFlatObject(final String body) {
            if (body == null) {
                throw new IllegalArgumentException("JSON body is null");
            }
            return new FlatJsonParser(body).parseObject();
        }

        private Map<String, Object> parseObject() {
            final Map<String, Object> values = new LinkedHashMap<String, Object>();
            skipWhitespace();
            expectChar('{');
            skipWhitespace();
            if (consumeChar('}')) {
                skipWhitespace();
                expectEnd();
                return values;
            }
            do {
                skipWhitespace();
                final String field = parseString();
                skipWhitespace();
                expectChar(':');
                skipWhitespace();
                final Object value = parseValue();
                if (values.containsKey(field)) {
                    throw syntaxError("duplicate field " + field);
                }
                values.put(field, value);
                skipWhitespace();
            } while (consumeChar(','));
            expectChar('}');
            skipWhitespace();
            expectEnd();
            return values;
        }

        private Object parseValue() {
            final char current = peekChar();
            if (current == '"') {
                return parseString();
            }
            if (consumeLiteral("true")) {
                return Boolean.TRUE;
            }
            if (consumeLiteral("false")) {
                return Boolean.FALSE;
            }
            if (consumeLiteral("null")) {
                return null;
            }
            throw syntaxError("only string, boolean and null values are supported");
        }

        private String parseString() {
            expectChar('"');
            final StringBuilder output = new StringBuilder();
            while (position < input.length()) {
                final char current = input.charAt(position++);
                if (current == '"') {
                    return output.toString();
                }
                if (current < 0x20) {
                    throw syntaxError("raw control character in string");
                }
                if (current != '\\') {
                    output.append(current);
                    continue;
                }
                if (position >= input.length()) {
                    throw syntaxError("unterminated escape");
                }
                final char escaped = input.charAt(position++);
                switch (escaped) {
                    case '"': output.append('"'); break;
                    case '\\': output.append('\\'); break;
                    case '/': output.append('/'); break;
                    case 'b': output.append('\b'); break;
                    case 'f': output.append('\f'); break;
                    case 'n': output.append('\n'); break;
                    case 'r': output.append('\r'); break;
                    case 't': output.append('\t'); break;
                    case 'u':
                        if (position + 4 > input.length()) {
                            throw syntaxError("short Unicode escape");
                        }
                        final String hex = input.substring(position, position + 4);
                        try {
                            output.append((char) Integer.parseInt(hex, 16));
                        } catch (final NumberFormatException ex) {
                            throw syntaxError("invalid Unicode escape");
                        }
                        position += 4;
                        break;
                    default:
                        throw syntaxError("invalid string escape");
                }
            }
            throw syntaxError("unterminated string");
        }

        private boolean consumeLiteral(final String literal) {
            if (!input.regionMatches(position, literal, 0, literal.length())) {
                return false;
            }
            position += literal.length();
            return true;
        }

        private void skipWhitespace() {
            while (position < input.length()) {
                final char current = input.charAt(position);
                if (current != ' ' && current != '\t' && current != '\r' && current != '\n') {
                    return;
                }
                position++;
            }
        }

        private char peekChar() {
            return position < input.length() ? input.charAt(position) : '\u0000';
        }

        private boolean consumeChar(final char expected) {
            if (peekChar() != expected) {
                return false;
            }
            position++;
            return true;
        }

        private void expectChar(final char expected) {
            if (!consumeChar(expected)) {
                throw syntaxError("expected " + expected);
            }
        }

        private void expectEnd() {
            if (position != input.length()) {
                throw syntaxError("trailing content");
            }
        }

        private IllegalArgumentException syntaxError(final String message) {
            return new IllegalArgumentException(message + " at offset " + position);
        }
    }

    private static Boolean firstBooleanMatch(final String body, final Pattern pattern) {
        if (body == null) {
            return null;
        }
        final Matcher matcher = pattern.matcher(body);
        return matcher.find() ? Boolean.valueOf(Boolean.parseBoolean(matcher.group(1))) : null;
    }

    private static ReleaseState parseReleaseState(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return ReleaseState.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static Instant parseInstant(final String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private static String firstMatch(final String body, final Pattern pattern) {
        if (body == null) {
            return null;
        }
        final Matcher matcher = pattern.matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String orDefault(final String value, final String fallback) {
        return value != null ? value : fallback;
    }

    // ---------------- Validation and encoding ----------------

    private static boolean isUuid(final String value) {
        return value != null && UUID_PATTERN.matcher(value).matches();
    }

    /**
     * Trims an idempotency key, rejecting a blank value, one longer than 200 characters and one
     * containing control characters.
     */
    private static String cleanIdempotencyKey(final String raw) {
        if (raw == null) {
            return null;
        }
        final String value = raw.trim();
        if (value.isEmpty() || value.length() > 200) {
            return null;
        }
        for (int index = 0; index < value.length(); index++) {
            final char current = value.charAt(index);
            if (current < 0x20 || current == 0x7F) {
                return null;
            }
        }
        return value;
    }

    /**
     * Builds the begin-scope request body from the {@link BeginScopeRequest} fields, carrying the
     * snapshotted policy. Optional fields are omitted when absent.
     */
    private static byte[] beginScopeBody(final String serverId,
                                         final long startTick,
                                         final BeginScopeRequest request,
                                         final PolicySnapshot policy,
                                         final List<Segment> segments,
                                         final String externalLocalCollectionId) {
        final StringBuilder out = new StringBuilder(512).append('{');
        out.append(jsonField("external_match_id", request.externalMatchId())).append(',');
        out.append(jsonField("category", request.category())).append(',');
        out.append(jsonField("mode", request.mode())).append(',');
        out.append(jsonField("policy_id", request.policyId())).append(',');
        out.append(jsonField("server_id", serverId)).append(',');
        out.append("\"start_tick\":").append(startTick);
        appendWorldIds(out, request.worlds());
        appendParticipants(out, request.participants(), request.spectators());
        appendTeamsIfAny(out, request.teams());
        appendMetadata(out, request.metadata());
        appendCompetition(out, request.competitionId(), request.seriesId(), request.roundId(),
                request.bracketMatchId(), request.gameNumber(), request.bestOf(),
                request.partyEventId());
        if (request.externalRecordingIntegrationKey() != null
                && externalLocalCollectionId != null) {
            out.append(',').append(jsonField("external_recording_integration_key",
                    request.externalRecordingIntegrationKey()));
            out.append(',').append(jsonField("external_recording_id", request.externalRecordingId()));
            out.append(',').append(jsonField("external_recording_local_collection_id",
                    externalLocalCollectionId));
        }
        appendSegments(out, segments);
        out.append(",\"policy_snapshot\":").append(policy.toJson());
        out.append('}');
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds the participant/team/metadata update body. Empty collections and an empty metadata map
     * are omitted.
     */
    private static byte[] updateScopeBody(final ScopeUpdate update) {
        final StringBuilder out = new StringBuilder(256).append('{');
        boolean wroteAny = false;
        if (!update.participantsJoined().isEmpty()) {
            out.append("\"participants_joined\":[");
            final List<ReplayParticipant> joined = update.participantsJoined();
            for (int index = 0; index < joined.size(); index++) {
                if (index > 0) {
                    out.append(',');
                }
                out.append(participantJson(joined.get(index)));
            }
            out.append(']');
            wroteAny = true;
        }
        if (!update.participantsLeft().isEmpty()) {
            if (wroteAny) {
                out.append(',');
            }
            out.append("\"participants_left\":[");
            int index = 0;
            for (final UUID id : update.participantsLeft()) {
                if (index++ > 0) {
                    out.append(',');
                }
                out.append('"').append(id).append('"');
            }
            out.append(']');
            wroteAny = true;
        }
        if (!update.teams().isEmpty()) {
            if (wroteAny) {
                out.append(',');
            }
            appendTeams(out, update.teams());
            wroteAny = true;
        }
        if (!update.metadata().isEmpty()) {
            if (wroteAny) {
                out.append(',');
            }
            out.append("\"metadata\":").append(metadataJson(update.metadata()));
        }
        out.append('}');
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds the end-scope request body: the end tick, optional closing participant/team/metadata
     * fields, the archive segments and the optional external recording identity. Empty participant
     * and team lists and a null or empty metadata map are omitted.
     */
    private static byte[] endScopeBody(final long endTick,
                                       final EndScopeRequest request,
                                       final List<Segment> segments,
                                       final String integrationKey,
                                       final String externalRecordingId) {
        final StringBuilder out = new StringBuilder(256).append('{');
        out.append("\"end_tick\":").append(endTick);
        if (!request.participants().isEmpty()) {
            out.append(",\"participants\":[");
            final List<ReplayParticipant> participants = request.participants();
            for (int index = 0; index < participants.size(); index++) {
                if (index > 0) {
                    out.append(',');
                }
                out.append(participantJson(participants.get(index)));
            }
            out.append(']');
        }
        if (!request.teams().isEmpty()) {
            out.append(',');
            appendTeams(out, request.teams());
        }
        appendMetadata(out, request.metadata());
        appendSegments(out, segments);
        if (integrationKey != null && externalRecordingId != null) {
            out.append(',').append(jsonField("external_recording_integration_key", integrationKey));
            out.append(',').append(jsonField("external_recording_id", externalRecordingId));
        }
        out.append('}');
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Appends the {@code segments} array shared by the begin-scope and end-scope bodies, omitting
     * the field when there are no segments.
     */
    private static void appendSegments(final StringBuilder out, final List<Segment> segments) {
        if (segments == null || segments.isEmpty()) {
            return;
        }
        out.append(",\"segments\":[");
        for (int index = 0; index < segments.size(); index++) {
            if (index > 0) {
                out.append(',');
            }
            final Segment segment = segments.get(index);
            out.append('{').append(jsonField("archive_id", segment.getArchiveId()))
                    .append(',').append("\"sequence_index\":").append(segment.getSequenceIndex())
                    .append(',').append("\"start_tick\":").append(segment.getStartTick())
                    .append(',');
            if (segment.getEndTick() != null) {
                out.append("\"end_tick\":").append(segment.getEndTick().longValue());
            } else {
                out.append("\"end_tick\":null");
            }
            out.append(',');
            if (segment.getSegmentFirstTick() != null) {
                out.append("\"segment_first_tick\":").append(segment.getSegmentFirstTick().longValue());
            } else {
                out.append("\"segment_first_tick\":null");
            }
            out.append('}');
        }
        out.append(']');
    }

    /**
     * Builds the add-asset request body.
     */
    private static byte[] assetBody(final AssetRequest request) {
        final StringBuilder out = new StringBuilder(256).append('{');
        out.append(jsonField("kind", request.getKind().name())).append(',');
        if (request.getEventKind() != null) {
            out.append(jsonField("event_kind", request.getEventKind().name())).append(',');
        }
        out.append(jsonField("segment_id", request.getSegmentId())).append(',');
        out.append("\"start_tick\":").append(request.getStartTick()).append(',');
        out.append("\"end_tick\":").append(request.getEndTick());
        if (!request.getRelationships().isEmpty()) {
            out.append(",\"relationships\":[");
            int index = 0;
            for (final Map.Entry<UUID, AssetRelationship> entry : request.getRelationships().entrySet()) {
                if (index++ > 0) {
                    out.append(',');
                }
                out.append('{').append(jsonField("player_uuid", entry.getKey().toString()))
                        .append(',').append(jsonField("relation", entry.getValue().name()))
                        .append('}');
            }
            out.append(']');
        }
        out.append('}');
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendWorldIds(final StringBuilder out, final List<String> worldIds) {
        if (worldIds == null || worldIds.isEmpty()) {
            return;
        }
        out.append(",\"world_ids\":[");
        for (int index = 0; index < worldIds.size(); index++) {
            if (index > 0) {
                out.append(',');
            }
            out.append('"').append(escapeJson(worldIds.get(index))).append('"');
        }
        out.append(']');
    }

    private static void appendParticipants(final StringBuilder out,
                                           final List<ReplayParticipant> participants,
                                           final Set<UUID> spectators) {
        // De-duplicates by UUID across participants and spectators; the first entry for a player wins.
        final LinkedHashSet<UUID> seen = new LinkedHashSet<UUID>();
        final StringBuilder items = new StringBuilder();
        int written = 0;
        if (participants != null) {
            for (final ReplayParticipant participant : participants) {
                if (participant == null || !seen.add(participant.uuid())) {
                    continue;
                }
                if (written++ > 0) {
                    items.append(',');
                }
                items.append(participantJson(participant));
            }
        }
        if (spectators != null) {
            for (final UUID spectator : spectators) {
                if (spectator == null || !seen.add(spectator)) {
                    continue;
                }
                if (written++ > 0) {
                    items.append(',');
                }
                items.append('{').append(jsonField("player_uuid", spectator.toString()))
                        .append(',').append(jsonField("role", "spectator")).append('}');
            }
        }
        if (written == 0) {
            return;
        }
        out.append(",\"participants\":[").append(items).append(']');
    }

    private static String participantJson(final ReplayParticipant participant) {
        final StringBuilder out = new StringBuilder(128).append('{')
                .append(jsonField("player_uuid", participant.uuid().toString()));
        if (participant.username() != null && !participant.username().isEmpty()) {
            out.append(',').append(jsonField("player_name", participant.username()));
        }
        if (participant.teamId() != null) {
            out.append(',').append(jsonField("team_key", participant.teamId()));
        }
        out.append(',').append(jsonField("role", participant.role().name().toLowerCase(Locale.ROOT)));
        if (participant.joinedAt() != null) {
            out.append(',').append(jsonField("joined_at", participant.joinedAt().toString()));
        }
        if (participant.leftAt() != null) {
            out.append(',').append(jsonField("left_at", participant.leftAt().toString()));
        }
        if (participant.result() != null) {
            out.append(',').append(jsonField("result", participant.result()));
        }
        return out.append('}').toString();
    }

    private static void appendTeamsIfAny(final StringBuilder out, final List<ReplayTeam> teams) {
        if (teams == null || teams.isEmpty()) {
            return;
        }
        out.append(',');
        appendTeams(out, teams);
    }

    private static void appendTeams(final StringBuilder out, final List<ReplayTeam> teams) {
        out.append("\"teams\":[");
        for (int index = 0; index < teams.size(); index++) {
            if (index > 0) {
                out.append(',');
            }
            out.append(teamJson(teams.get(index)));
        }
        out.append(']');
    }

    private static String teamJson(final ReplayTeam team) {
        final StringBuilder out = new StringBuilder(96).append('{')
                .append(jsonField("key", team.teamId()));
        if (team.name() != null) {
            out.append(',').append(jsonField("name", team.name()));
        }
        if (team.result() != null) {
            out.append(',').append(jsonField("result", team.result()));
        }
        if (team.placement() != null) {
            out.append(",\"placement\":").append(team.placement().intValue());
        }
        return out.append('}').toString();
    }

    private static void appendMetadata(final StringBuilder out, final Map<String, String> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        out.append(",\"metadata\":").append(metadataJson(metadata));
    }

    private static String metadataJson(final Map<String, String> metadata) {
        final StringBuilder out = new StringBuilder(64).append('{');
        int index = 0;
        for (final Map.Entry<String, String> entry : metadata.entrySet()) {
            if (index++ > 0) {
                out.append(',');
            }
            out.append('"').append(escapeJson(entry.getKey())).append("\":\"")
                    .append(escapeJson(entry.getValue())).append('"');
        }
        return out.append('}').toString();
    }

    private static void appendCompetition(final StringBuilder out,
                                          final String competitionId,
                                          final String seriesId,
                                          final String roundId,
                                          final String bracketMatchId,
                                          final Integer gameNumber,
                                          final Integer bestOf,
                                          final String partyEventId) {
        if (competitionId != null) {
            out.append(',').append(jsonField("competition_id", competitionId));
        }
        if (seriesId != null) {
            out.append(',').append(jsonField("series_id", seriesId));
        }
        if (roundId != null) {
            out.append(',').append(jsonField("round_id", roundId));
        }
        if (bracketMatchId != null) {
            out.append(',').append(jsonField("bracket_match_id", bracketMatchId));
        }
        if (gameNumber != null) {
            out.append(",\"game_number\":").append(gameNumber.intValue());
        }
        if (bestOf != null) {
            out.append(",\"best_of\":").append(bestOf.intValue());
        }
        if (partyEventId != null) {
            out.append(',').append(jsonField("party_event_id", partyEventId));
        }
    }

    private static String jsonField(final String name, final String value) {
        return "\"" + name + "\":\"" + escapeJson(value) + "\"";
    }

    private static String escapeJson(final String value) {
        final StringBuilder out = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            final char current = value.charAt(index);
            switch (current) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                default:
                    if (current < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) current));
                    } else {
                        out.append(current);
                    }
                    break;
            }
        }
        return out.toString();
    }

    /**
     * A replay archive segment sent to the cloud at scope start or finalize.
     *
     * <p>{@link #getEndTick()} and {@link #getSegmentFirstTick()} are emitted as JSON {@code null}
     * when absent.
     */
    public static final class Segment {
        private final String archiveId;
        private final int sequenceIndex;
        private final long startTick;
        private final Long endTick;
        private final Long segmentFirstTick;

        /**
         * @param archiveId the owning archive id, never blank
         * @param sequenceIndex the segment order within the recording (non-negative)
         * @param startTick the first simulation tick the segment carries (non-negative)
         * @param endTick the last simulation tick, or null
         * @param segmentFirstTick the segment's first tick (non-negative), or null
         */
        public Segment(final String archiveId,
                       final int sequenceIndex,
                       final long startTick,
                       final Long endTick,
                       final Long segmentFirstTick) {
            if (archiveId == null || archiveId.trim().isEmpty()) {
                throw new IllegalArgumentException("archiveId must not be blank");
            }
            if (sequenceIndex < 0) {
                throw new IllegalArgumentException("sequenceIndex must not be negative");
            }
            if (startTick < 0L) {
                throw new IllegalArgumentException("startTick must not be negative");
            }
            if (endTick != null && endTick < startTick) {
                throw new IllegalArgumentException("endTick must not be before startTick");
            }
            if (segmentFirstTick != null && segmentFirstTick < 0L) {
                throw new IllegalArgumentException("segmentFirstTick must not be negative");
            }
            this.archiveId = archiveId;
            this.sequenceIndex = sequenceIndex;
            this.startTick = startTick;
            this.endTick = endTick;
            this.segmentFirstTick = segmentFirstTick;
        }

        /**
         * @return the owning archive id, never null
         */
        public String getArchiveId() {
            return archiveId;
        }

        /**
         * @return the segment order within the recording
         */
        public int getSequenceIndex() {
            return sequenceIndex;
        }

        /**
         * @return the first simulation tick the segment carries
         */
        public long getStartTick() {
            return startTick;
        }

        /**
         * @return the last simulation tick, or null
         */
        public Long getEndTick() {
            return endTick;
        }

        /**
         * @return the segment's first tick, or null
         */
        public Long getSegmentFirstTick() {
            return segmentFirstTick;
        }
    }

    /**
     * The outcome of one HTTP call before it is mapped to a public result: either a transport
     * response or a sanitized error.
     */
    private static final class CallOutcome {
        final HttpResponse response;
        final String errorCode;
        final boolean retryable;
        final String errorMessage;

        private CallOutcome(
                final HttpResponse response, final String errorCode, final boolean retryable,
                final String errorMessage) {
            this.response = response;
            this.errorCode = errorCode;
            this.retryable = retryable;
            this.errorMessage = errorMessage;
        }

        static CallOutcome ofResponse(final HttpResponse response) {
            return new CallOutcome(response, null, false, null);
        }

        static CallOutcome ofError(final String errorCode, final boolean retryable,
                                   final String errorMessage) {
            return new CallOutcome(null, errorCode, retryable, errorMessage);
        }

        static CallOutcome ofIoError(final IOException ex) {
            // Every transport failure is reported as retryable; a socket timeout gets its own code.
            final String code = ex instanceof SocketTimeoutException ? "TIMEOUT" : "IO_ERROR";
            return new CallOutcome(null, code, true,
                    ex == null ? "the request failed with no response" : String.valueOf(ex.getMessage()));
        }

        boolean hasResponse() {
            return response != null;
        }
    }

    /**
     * Sleeps on the calling thread.
     */
    private static final class ThreadSleeper implements ReplayCoreCloudClient.Sleeper {
        @Override
        public void sleep(final long millis) throws InterruptedException {
            Thread.sleep(millis);
        }
    }
}
