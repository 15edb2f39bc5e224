/*
 * Builds JSON request bodies by hand for replay collection lifecycle calls, asset creation,
 * batched timeline and clip events, and external recording lookups, then sends each one through a
 * single retrying path. Every public operation checks its arguments locally, renders a body, and
 * calls sendWithRetry. That method checks the body size and the circuit breaker, then signs and
 * sends each attempt through sendOnce. Most responses are read back with regular expressions into
 * CollectionOperationResult or BatchResult. External recording responses instead go through a
 * small, strict flat-object parser. The transport, sleeper, signer and breaker are shared by every
 * call on one instance, so breaker failures recorded by one call affect later calls.
 */
package uk.co.pridenia.replaycore.internal.modern;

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

/**
 * Delivers replay collections, timeline events and assets to the cloud API.
 *
 * <p>Collection, asset and batch calls return a result object that reports
 * success, the remote identifiers, or a classified failure with a retryable
 * flag. Only transient network failures and the retryable HTTP statuses are
 * retried; any other status is returned immediately.</p>
 *
 * <p>Every request is signed by {@link RequestSigner} with the configured
 * credentials and bounded by connect and read timeouts.</p>
 */
public final class RecorderCloudClient {

    /** Protocol version passed to the request signer. */
    private static final String API_VERSION = "v1";

    /**
     * Content-Type is added only when a request has a non-empty body, and the same value is handed
     * to the signer; requests without a body are signed with an empty content type instead.
     */
    private static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * Evaluates to ReplayCore-Recorder/v1 and is sent as the User-Agent header on every attempt.
     */
    private static final String USER_AGENT = "ReplayCore-Recorder/" + API_VERSION;

    /**
     * Shared zero-length body for the GET lookup and the lifecycle actions; because its length is
     * zero, sendOnce treats it as no body and sets no Content-Type header.
     */
    private static final byte[] EMPTY_BODY = new byte[0];
    /**
     * Upper bound, counted after trimming, that trimmedOrNull enforces on caller-supplied
     * idempotency keys before they become a header value.
     */
    private static final int MAX_IDEMPOTENCY_KEY_LENGTH = 200;

    /**
     * Accepted success statuses differ per endpoint: 200 or 201 for creates, 200 or 204 for
     * updates and lifecycle actions, 200 or 202 for finalize, and 200 or 207 for batches.
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_CREATED = 201;
    private static final int HTTP_NO_CONTENT = 204;
    private static final int HTTP_ACCEPTED = 202;
    private static final int HTTP_MULTI_STATUS = 207;
    /**
     * Used only inside isRetryableStatus, so a 409 is retried with backoff like a transient server
     * error.
     */
    private static final int HTTP_CONFLICT = 409;

    /** Standard hyphenated UUID. */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /** Opaque cloud identifier: a single JSON string value keyed by {@code id}. */
    private static final Pattern ID_PATTERN =
            Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

    /** Parent collection id in a response body. */
    private static final Pattern COLLECTION_ID_PATTERN =
            Pattern.compile("\"collection_id\"\\s*:\\s*\"([^\"]+)\"");

    /** Asset id in a response body. */
    private static final Pattern ASSET_ID_PATTERN =
            Pattern.compile("\"asset_id\"\\s*:\\s*\"([^\"]+)\"");

    /** Processing state reported by the cloud. */
    private static final Pattern PROCESSING_STATE_PATTERN =
            Pattern.compile("\"processing_state\"\\s*:\\s*\"([^\"]+)\"");

    /** Release state reported by the cloud. */
    private static final Pattern RELEASE_STATE_PATTERN =
            Pattern.compile("\"release_state\"\\s*:\\s*\"([^\"]+)\"");

    /** The cloud's own label for a failed state. */
    private static final Pattern FAILURE_CODE_PATTERN =
            Pattern.compile("\"failure_code\"\\s*:\\s*\"([^\"]+)\"");

    /** Whether a failed state asks for another attempt. */
    private static final Pattern RETRYABLE_PATTERN =
            Pattern.compile("\"retryable\"\\s*:\\s*(true|false)");

    /** Playable-at timestamp of the record. */
    private static final Pattern PLAYABLE_AT_PATTERN =
            Pattern.compile("\"playable_at\"\\s*:\\s*\"([^\"]+)\"");

    /** Resource URL advertised by collection and asset records. */
    private static final Pattern RESOURCE_URL_PATTERN =
            Pattern.compile("\"resource_url\"\\s*:\\s*\"([^\"]*)\"");

    /** Watch URL advertised by collection and asset records. */
    private static final Pattern WATCH_URL_PATTERN =
            Pattern.compile("\"watch_url\"\\s*:\\s*\"([^\"]*)\"");

    /** Cloud-owned ticket eligibility. */
    private static final Pattern WATCH_TICKET_ELIGIBLE_PATTERN =
            Pattern.compile("\"watch_ticket_eligible\"\\s*:\\s*(true|false)");

    /** The cloud's human message on a failed state. */
    private static final Pattern MESSAGE_PATTERN =
            Pattern.compile("\"message\"\\s*:\\s*\"([^\"]*)\"");

    /** Per-entry item status in the cloud's batch responses. */
    private static final Pattern STATUS_PATTERN =
            Pattern.compile("\"status\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Supplies the base URI, request timeout, attempt count and signing credentials;
     * getMaxAttempts is read again on each pass of the retry loop.
     */
    private final ReplayUploadConfig config;
    /**
     * Sends one prepared request and either returns the response or throws IOException; every use
     * of it goes through sendWithRetry.
     */
    private final ReplayCloudClient.HttpTransport http;
    /**
     * Performs the backoff waits between attempts; the public constructor uses ThreadSleeper.
     */
    private final ReplayCloudClient.Sleeper sleeper;
    /**
     * Built once in the constructor from the config's tenant, key id and secret, and applied again
     * to every attempt in sendOnce.
     */
    private final RequestSigner signer;
    /**
     * One breaker serves every operation on this instance: while allowRequest returns false, each
     * call returns CIRCUIT_OPEN without sending anything.
     */
    private final CircuitBreaker breaker;

    /** Creates a client for production use with the real network transport. */
    public RecorderCloudClient(ReplayUploadConfig config) {
        // The transport's timeout comes from the same request timeout that sendOnce later applies
        // to each request, converted to milliseconds.
        this(config, new ReplayCloudClient.UrlConnectionTransport(config.getRequestTimeout().toMillis()),
                new ThreadSleeper(), new CircuitBreaker());
    }

    /** Injectable transport, sleeper and breaker. */
    RecorderCloudClient(ReplayUploadConfig config, ReplayCloudClient.HttpTransport http,
            ReplayCloudClient.Sleeper sleeper, CircuitBreaker breaker) {
        // The config is checked first because the signer construction below reads credentials from
        // it, and a null config would otherwise fail there without the named message.
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        this.sleeper = Objects.requireNonNull(sleeper, "sleeper");
        this.breaker = Objects.requireNonNull(breaker, "breaker");
        this.signer = new RequestSigner(API_VERSION, config.getTenantId(),
                config.getKeyId(), config.getSigningSecret());
    }

    /** Opens a collection without transmitting archive segment identifiers. */
    public CollectionOperationResult beginScope(String serverId, long startTick,
            BeginScopeRequest request, PolicySnapshot policySnapshot) throws InterruptedException {
        // Passes an empty segment list, so no segments field is rendered; the next overload then
        // passes a null local collection id, so no external recording fields are sent either.
        return beginScope(serverId, startTick, request, policySnapshot, Collections.<ArchiveSegment>emptyList());
    }

    /**
     * Looks up one external recording by integration key and recording id;
     * returns {@code null} when the cloud answers 404.
     */
    public ReplayResult lookupExternalRecording(String integrationKey, String externalRecordingId)
            throws InterruptedException {
        // No idempotency key is passed, so the GET carries no Idempotency-Key header; both query
        // values are form-encoded by urlEncode.
        CallOutcome outcome = sendWithRetry("GET", "/v1/recorder/external-recordings?integration_key="
                + urlEncode(integrationKey) + "&external_recording_id=" + urlEncode(externalRecordingId),
                EMPTY_BODY, null);
        // Unlike the collection operations, a call that got no response throws, with a message
        // such as CIRCUIT_OPEN or TIMEOUT followed by the outcome's text.
        if (!outcome.hasResponse()) {
            throw new IllegalStateException(outcome.errorCode + ": " + outcome.errorMessage);
        }
        // 404 is not in the retryable set, so it comes back from the first attempt and is mapped
        // to null rather than to an exception.
        if (outcome.response.getStatusCode() == 404) {
            return null;
        }
        // Every status other than 200 and 404 becomes an exception, including a retryable status
        // that remained after the last attempt.
        if (outcome.response.getStatusCode() != HTTP_OK) {
            throw new IllegalStateException("external recording lookup returned HTTP "
                    + outcome.response.getStatusCode());
        }
        // parseExternalRecording throws IllegalStateException when the body is not a flat JSON
        // object or lacks its identity or state.
        return parseExternalRecording(outcome.response.getBody());
    }

    /** Waits, bounded by the request timeout, for the external recording to reach a terminal state. */
    public ReplayResult awaitExternalRecording(String integrationKey, String externalRecordingId, int timeoutMillis)
            throws InterruptedException {
        // Caps the wait sent to the cloud at 250 ms below the request timeout and at 30 seconds,
        // with a floor of 1 ms. Example: a 10 s request timeout and timeoutMillis 60000 give
        // min(60000, min(30000, 9750)) = 9750. A 200 ms request timeout gives -50, which is raised
        // to 1, and a zero or negative timeoutMillis also becomes 1.
        int bounded = Math.max(1, Math.min(timeoutMillis,
                (int) Math.max(1L, Math.min(30_000L, config.getRequestTimeout().toMillis() - 250L))));
        // The bounded wait is sent in the body as timeout_ms and no idempotency key is attached; a
        // retryable status or a network failure makes the whole await be posted again after
        // backoff.
        CallOutcome outcome = sendWithRetry("POST", "/v1/recorder/external-recordings/await-terminal",
                ("{" + jsonField("integration_key", integrationKey) + ","
                        + jsonField("external_recording_id", externalRecordingId)
                        + ",\"timeout_ms\":" + bounded + "}").getBytes(StandardCharsets.UTF_8), null);
        // A missing response and any non-200 status both throw; the message names the HTTP status
        // when there was a response, and otherwise the outcome's error code and text.
        if (!outcome.hasResponse() || outcome.response.getStatusCode() != HTTP_OK) {
            throw new IllegalStateException(outcome.hasResponse()
                    ? "external recording await returned HTTP " + outcome.response.getStatusCode()
                    : outcome.errorCode + ": " + outcome.errorMessage);
        }
        return parseExternalRecording(outcome.response.getBody());
    }

    /**
     * Opens a live replay collection.
     *
     * <p>{@code POST /v1/recorder/replay-collections}. The
     * {@linkplain BeginScopeRequest#idempotencyKey() idempotency key} and the
     * request signature travel on every attempt.</p>
     *
     * @param serverId    the Replay Core server id (a UUID)
     * @param startTick   the tick the scope opened at, zero or greater
     * @param request     the open request
     * @param policySnapshot the policy snapshot, sent under {@code policy_snapshot}
     * @param segments    the archive segments to send; must not be {@code null}
     * @return the operation result; never thrown for expected network trouble
     * @throws InterruptedException if interrupted while waiting between attempts
     */
    public CollectionOperationResult beginScope(String serverId, long startTick,
            BeginScopeRequest request, PolicySnapshot policySnapshot,
            List<ArchiveSegment> segments) throws InterruptedException {
        return beginScope(serverId, startTick, request, policySnapshot, segments, null);
    }

    /**
     * Also links the collection to an external recording when both the
     * integration key and the local collection id are present.
     */
    public CollectionOperationResult beginScope(String serverId, long startTick,
            BeginScopeRequest request, PolicySnapshot policySnapshot,
            List<ArchiveSegment> segments, String externalRecordingCollectionId) throws InterruptedException {
        // Null request or segments throw, whereas a bad serverId, snapshot or tick comes back as a
        // non-retryable INVALID_REQUEST result with status -1; -1 marks failures produced before
        // anything was sent.
        Objects.requireNonNull(request, "request must not be null");
        Objects.requireNonNull(segments, "segments must not be null");
        if (!isUuid(serverId)) {
            return CollectionOperationResult.ofFailure(-1, null, false, "INVALID_REQUEST",
                    "serverId must be a UUID");
        }
        if (policySnapshot == null) {
            return CollectionOperationResult.ofFailure(-1, null, false, "INVALID_REQUEST",
                    "policySnapshot must be supplied at scope start (RFC-0009 section 6)");
        }
        if (startTick < 0L) {
            return CollectionOperationResult.ofFailure(-1, null, false, "INVALID_REQUEST",
                    "startTick must not be negative");
        }

        // Required request strings pass through jsonField, and its escapeJson reads
        // value.length(), so a null one throws NullPointerException while the body is built.
        byte[] body = beginScopeBody(serverId, startTick, request, policySnapshot, segments,
                externalRecordingCollectionId);
        // The request's idempotency key is passed on without trimmedOrNull's checks; sendOnce
        // leaves out the header only when the key is null or empty.
        CallOutcome outcome = sendWithRetry("POST", "/v1/recorder/replay-collections",
                body, request.idempotencyKey());

        // This covers a network failure, an open breaker and an oversized body: the status stays
        // -1, and the outcome's flag is true for TIMEOUT, IO_ERROR and CIRCUIT_OPEN and false for
        // REQUEST_TOO_LARGE.
        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, null, outcome.retryable,
                    outcome.errorCode, outcome.errorMessage);
        }
        ReplayCloudClient.HttpResponse response = outcome.response;
        // Any other status, including a retryable one left after the last attempt, is classified
        // by resultFromOutcome, which prefers the cloud's failure_code and retryable fields when
        // present.
        if (response.getStatusCode() != HTTP_OK && response.getStatusCode() != HTTP_CREATED) {
            return resultFromOutcome(outcome, null);
        }
        // ID_PATTERN needs a quote right before id, so it does not match collection_id or
        // asset_id; it takes the first id string found anywhere in the body, nested or not.
        String id = firstGroup(response.getBody(), ID_PATTERN);
        // A success status without an id is reported as a retryable MALFORMED_RESPONSE that keeps
        // the real status code.
        if (id == null) {
            return CollectionOperationResult.ofFailure(response.getStatusCode(), null, true,
                    "MALFORMED_RESPONSE", "the cloud response did not include a collection id");
        }
        // An unknown or absent processing_state gives null instead of failing the call.
        ProcessingState state = parseProcessingState(
                firstGroup(response.getBody(), PROCESSING_STATE_PATTERN));
        // The parsed id goes into the collection-id position; the record id, asset id, release
        // state, time and URLs stay null and ticket eligibility is false.
        return CollectionOperationResult.ofSuccess(response.getStatusCode(), null,
                id, null, state, null, null, null, null, false);
    }

    /**
     * Merges new participants, teams and metadata into an open collection.
     *
     * <p>{@code POST /v1/recorder/replay-collections/{collectionId}}. Delivery
     * is retried like every other call, with the caller's idempotency key
     * sent on every attempt.</p>
     *
     * @param collectionId    the cloud collection id (a UUID)
     * @param idempotencyKey  the update's idempotency key; must not be blank
     * @param update          the mutable fields to merge; must not be {@code null}
     * @return the operation result; never thrown for expected network trouble
     */
    public CollectionOperationResult updateScope(String collectionId, String idempotencyKey,
            ScopeUpdate update) throws InterruptedException {
        // collectionId is checked before the key, so when both are bad only the collectionId
        // problem is reported.
        Objects.requireNonNull(update, "update must not be null");
        if (!isUuid(collectionId)) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false, "INVALID_REQUEST",
                    "collectionId must be a UUID");
        }
        // The trimmed key is what gets sent. A key with surrounding spaces goes out without them,
        // and one that is blank, longer than 200 characters or has inner control characters is
        // refused here.
        String key = trimmedOrNull(idempotencyKey);
        if (key == null) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false, "INVALID_REQUEST",
                    "idempotencyKey must not be blank");
        }

        // An update whose four parts are all empty renders as {} and is still sent.
        byte[] body = updateScopeBody(update);
        CallOutcome outcome = sendWithRetry("POST",
                "/v1/recorder/replay-collections/" + collectionId, body, key);
        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, collectionId,
                    outcome.retryable, outcome.errorCode, outcome.errorMessage);
        }
        ReplayCloudClient.HttpResponse response = outcome.response;
        // 204 carries no record, so the success result echoes the caller's collectionId without
        // reading the body.
        if (response.getStatusCode() != HTTP_OK && response.getStatusCode() != HTTP_NO_CONTENT) {
            return resultFromOutcome(outcome, collectionId);
        }
        return CollectionOperationResult.ofSuccess(response.getStatusCode(), null,
                collectionId, null, null, null, null, null, null, false);
    }

    /**
     * Ends a collection at its known end tick.
     *
     * <p>{@code POST /v1/recorder/replay-collections/{collectionId}/finalize}.
     * Delivery is retried: a transient network failure or a retryable status
     * is delivered again, while any other status is returned immediately. No
     * archive segment identifiers are sent.</p>
     *
     * <p>The participants, teams and metadata of the {@link EndScopeRequest}
     * are carried on the finalize body; empty ones are omitted.</p>
     *
     * @param collectionId    the cloud collection id (a UUID)
     * @param endTick         the tick the scope closed at, zero or greater
     * @param request         the close request supplying the idempotency key
     * @return the operation result; never thrown for expected network trouble
     */
    public CollectionOperationResult endScope(String collectionId, long endTick,
            EndScopeRequest request) throws InterruptedException {
        // Passes an empty segment list; the next overloads then pass null external fields, so
        // neither segments nor external recording fields are rendered.
        return endScope(collectionId, endTick, request, Collections.<ArchiveSegment>emptyList());
    }

    /** Sends the archive segment identifiers for exact clip evidence. */
    public CollectionOperationResult endScope(String collectionId, long endTick,
            EndScopeRequest request, List<ArchiveSegment> segments) throws InterruptedException {
        // Both external recording values are null here, so those fields stay absent from the
        // finalize body.
        return endScope(collectionId, endTick, request, segments, null, null);
    }

    /** Also carries the external recording integration key and id when both are present. */
    public CollectionOperationResult endScope(String collectionId, long endTick,
            EndScopeRequest request, List<ArchiveSegment> segments,
            String externalIntegrationKey, String externalRecordingId)
            throws InterruptedException {
        Objects.requireNonNull(request, "request must not be null");
        Objects.requireNonNull(segments, "segments must not be null");
        if (!isUuid(collectionId)) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false,
                    "INVALID_REQUEST", "collectionId must be a UUID");
        }
        // Only the sign of endTick is checked locally; it is not compared with any start tick.
        if (endTick < 0L) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false,
                    "INVALID_REQUEST", "endTick must not be negative");
        }

        // External fields are added only when both the key and the id are non-null; when just one
        // is set, neither is sent.
        byte[] body = endScopeBody(endTick, request, segments, externalIntegrationKey, externalRecordingId);
        // As in beginScope, the request's idempotency key is passed on without trimmedOrNull's
        // checks.
        CallOutcome outcome = sendWithRetry("POST",
                "/v1/recorder/replay-collections/" + collectionId + "/finalize",
                body, request.idempotencyKey());

        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, collectionId,
                    outcome.retryable, outcome.errorCode, outcome.errorMessage);
        }
        ReplayCloudClient.HttpResponse response = outcome.response;
        // Both 200 and 202 count as an accepted finalize.
        if (response.getStatusCode() != HTTP_OK && response.getStatusCode() != HTTP_ACCEPTED) {
            return resultFromOutcome(outcome, collectionId);
        }
        // resultFromResponse reads the record from the body and falls back to this collectionId
        // when the body has no collection_id.
        return resultFromResponse(response, collectionId);
    }

    /**
     * Creates one asset under a collection.
     *
     * <p>{@code POST /v1/recorder/replay-collections/{collectionId}/assets}.
     * The {@link AssetRequest#getIdempotencyKey() idempotency key} is sent as
     * a header, not a body field.</p>
     *
     * @param collectionId the parent collection's cloud id (a UUID)
     * @param request      the asset to create
     */
    public CollectionOperationResult createAsset(String collectionId, AssetRequest request)
            throws InterruptedException {
        Objects.requireNonNull(request, "request must not be null");
        if (!isUuid(collectionId)) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false,
                    "INVALID_REQUEST", "collectionId must be a UUID");
        }

        // The body is rendered before sending, so a null kind or segment id throws
        // NullPointerException here instead of becoming a failure result.
        byte[] body = assetBody(request);
        // getIdempotencyKey is passed on as is, without trimmedOrNull's checks.
        CallOutcome outcome = sendWithRetry("POST",
                "/v1/recorder/replay-collections/" + collectionId + "/assets",
                body, request.getIdempotencyKey());

        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, collectionId,
                    outcome.retryable, outcome.errorCode, outcome.errorMessage);
        }
        ReplayCloudClient.HttpResponse response = outcome.response;
        // Both 200 and 201 count as a created asset.
        if (response.getStatusCode() != HTTP_OK
                && response.getStatusCode() != HTTP_CREATED) {
            return resultFromOutcome(outcome, collectionId);
        }
        // The result can carry both the asset_id and the parent collection_id when the body has
        // them.
        return resultFromResponse(response, collectionId);
    }

    /** Delivers timeline events as one batch. */
    public BatchResult postTimelineEvents(List<TimelineEventEntry> entries, String idempotencyKey)
            throws InterruptedException {
        Objects.requireNonNull(entries, "entries must not be null");
        // An empty batch is refused locally as non-retryable and never reaches the cloud.
        if (entries.isEmpty()) {
            return BatchResult.ofError("INVALID_REQUEST", false, "entries must not be empty");
        }
        // Each entry appends its own object and commas go before every entry after the first,
        // giving {"entries":[{...},{...}]}.
        StringBuilder json = new StringBuilder(256).append("{\"entries\":[");
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            entries.get(i).appendJson(json);
        }
        json.append("]}");
        // The entry count is passed on so that the response can be checked for exactly one status
        // per entry.
        return postBatch("/v1/recorder/timeline-events/batch", json, idempotencyKey, entries.size());
    }

    /** Delivers event-clip replay assets as one batch. */
    public BatchResult postClipEvents(List<ClipEventEntry> entries, String idempotencyKey)
            throws InterruptedException {
        Objects.requireNonNull(entries, "entries must not be null");
        if (entries.isEmpty()) {
            return BatchResult.ofError("INVALID_REQUEST", false, "entries must not be empty");
        }
        // Same layout as the timeline batch; each clip entry also writes kind EVENT_CLIP and a
        // tick range.
        StringBuilder json = new StringBuilder(512).append("{\"entries\":[");
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            entries.get(i).appendJson(json);
        }
        json.append("]}");
        return postBatch("/v1/recorder/replay-assets/batch", json, idempotencyKey, entries.size());
    }

    private BatchResult postBatch(String path, StringBuilder json, String idempotencyKey, int expected)
            throws InterruptedException {
        // The body is encoded to UTF-8 here, so the size bound in sendWithRetry measures encoded
        // bytes, not characters.
        CallOutcome outcome = sendWithRetry("POST", path,
                json.toString().getBytes(StandardCharsets.UTF_8), idempotencyKey);
        if (!outcome.hasResponse()) {
            return BatchResult.ofError(outcome.errorCode, outcome.retryable, outcome.errorMessage);
        }
        ReplayCloudClient.HttpResponse response = outcome.response;
        // 207 is accepted alongside 200 because the per-entry outcomes are read from the body in
        // both cases.
        if (response.getStatusCode() != HTTP_OK && response.getStatusCode() != HTTP_MULTI_STATUS) {
            int status = response.getStatusCode();
            // Besides the general retryable statuses, 403 and 404 are flagged retryable for
            // batches, while others such as 400 or 401 are not. Example: a 404 is not retried
            // inside sendWithRetry, so it returns after one attempt as HTTP_404 with retryable
            // true.
            boolean retryable = isRetryableStatus(status) || status == 403 || status == 404;
            return BatchResult.ofError("HTTP_" + status, retryable,
                    "the batch delivery call returned HTTP " + status);
        }
        // Yields null unless the body holds exactly as many status fields as entries were sent.
        List<BatchItemStatus> items = parseBatchItems(response.getBody(), expected);
        if (items == null) {
            // A count mismatch becomes a retryable MALFORMED_RESPONSE, so no entry is reported as
            // delivered.
            return BatchResult.ofError("MALFORMED_RESPONSE", true,
                    "the batch delivery response did not carry one result per entry");
        }
        return BatchResult.ofItems(items);
    }

    /** Extracts per-entry statuses without treating a malformed response as success. */
    private static List<BatchItemStatus> parseBatchItems(String body, int expected) {
        // A null body yields null, and therefore MALFORMED_RESPONSE, never an empty success list.
        if (body == null) {
            return null;
        }
        List<BatchItemStatus> items = new ArrayList<BatchItemStatus>(expected);
        // Every status string in the body counts, in document order, wherever it appears; position
        // i of the list stands for entry i of the batch.
        Matcher matcher = STATUS_PATTERN.matcher(body);
        while (matcher.find()) {
            String status = matcher.group(1);
            if ("accepted".equalsIgnoreCase(status)) {
                items.add(BatchItemStatus.ACCEPTED);
            } else if ("retryable".equalsIgnoreCase(status)) {
                items.add(BatchItemStatus.RETRYABLE);
            } else {
                // Any status other than accepted or retryable, including unknown words, counts as
                // a permanent rejection.
                items.add(BatchItemStatus.REJECTED_PERMANENT);
            }
        }
        // Example: three entries sent and statuses accepted, retryable, accepted give [ACCEPTED,
        // RETRYABLE, ACCEPTED]; a body with two or four statuses gives null.
        return items.size() == expected ? items : null;
    }

    /** Per-entry batch outcome. */
    public enum BatchItemStatus { ACCEPTED, REJECTED_PERMANENT, RETRYABLE }

    /** Result of one batch delivery call. */
    public static final class BatchResult {
        /**
         * Non-null exactly for a successful call; isSuccess depends on this field alone.
         */
        private final List<BatchItemStatus> items;
        private final String errorCode;
        private final boolean retryable;
        private final String message;

        private BatchResult(List<BatchItemStatus> items, String errorCode,
                boolean retryable, String message) {
            this.items = items;
            this.errorCode = errorCode;
            this.retryable = retryable;
            this.message = message;
        }

        /**
         * Wraps the parsed list in an unmodifiable view, so callers cannot change statuses through
         * items().
         */
        static BatchResult ofItems(List<BatchItemStatus> items) {
            return new BatchResult(Collections.unmodifiableList(items), null, false, null);
        }

        /**
         * Leaves items null, which is what makes isSuccess false.
         */
        static BatchResult ofError(String errorCode, boolean retryable, String message) {
            return new BatchResult(null, errorCode, retryable, message);
        }

        /** Whether the call reached the cloud and returned a 200/207. */
        public boolean isSuccess() {
            return items != null;
        }

        /** One status per submitted entry, in order; {@code null} when {@link #isSuccess()} is false. */
        public List<BatchItemStatus> items() {
            return items;
        }

        /** Stable code classifying a failed call. */
        public String errorCode() {
            return errorCode;
        }

        /** Whether the failed call is worth retrying. */
        public boolean retryable() {
            return retryable;
        }

        /** Human-readable failure reason, or {@code null} on success. */
        public String message() {
            return message;
        }
    }

    /** One timeline-event submission entry. */
    public static final class TimelineEventEntry {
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
         * Throws IllegalArgumentException for a blank id or label and for a negative index or
         * tick; category, actor and integration may be null and are then left out of the JSON.
         * collectionId is only checked for blankness, not UUID form.
         */
        public TimelineEventEntry(String collectionId, String archiveId, int segmentSequenceIndex,
                String clientEventId, long tick, String label, String category, String actor,
                String integration) {
            // trim() makes a whitespace-only id count as blank, but the untrimmed value is stored
            // and sent.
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

        /**
         * Writes one object with a fixed field order and appends the three optional fields after
         * label only when non-null. Example:
         * {"collection_id":"c","archive_id":"a1","segment_sequence_index":0,"client_event_id":"e1","tick":40,"label":"goal"}.
         */
        void appendJson(StringBuilder json) {
            json.append('{').append(jsonField("collection_id", collectionId)).append(',')
                    .append(jsonField("archive_id", archiveId)).append(',')
                    .append("\"segment_sequence_index\":").append(segmentSequenceIndex).append(',')
                    .append(jsonField("client_event_id", clientEventId)).append(',')
                    .append("\"tick\":").append(tick).append(',')
                    .append(jsonField("label", label));
            if (category != null) {
                json.append(',').append(jsonField("category", category));
            }
            if (actor != null) {
                json.append(',').append(jsonField("actor", actor));
            }
            if (integration != null) {
                json.append(',').append(jsonField("integration", integration));
            }
            json.append('}');
        }
    }

    /** One event-clip submission entry. */
    public static final class ClipEventEntry {
        private final String collectionId;
        private final String archiveId;
        private final int segmentSequenceIndex;
        private final String clientEventId;
        private final String eventKind;
        private final long startTick;
        private final long endTick;
        private final Map<UUID, AssetRelationship> relationships;

        public ClipEventEntry(String collectionId, String archiveId, int segmentSequenceIndex,
                String clientEventId, String eventKind, long startTick, long endTick,
                Map<UUID, AssetRelationship> relationships) {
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
            // endTick equal to startTick is allowed, so a single-tick clip passes.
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
            // A null map is replaced by an empty one so that appendJson can call isEmpty directly;
            // a non-null map is kept as passed in.
            this.relationships = relationships == null ? Collections.<UUID, AssetRelationship>emptyMap()
                    : relationships;
        }

        /**
         * kind is always EVENT_CLIP, while event_kind carries the caller's value.
         */
        void appendJson(StringBuilder json) {
            json.append('{').append(jsonField("collection_id", collectionId)).append(',')
                    .append(jsonField("archive_id", archiveId)).append(',')
                    .append("\"segment_sequence_index\":").append(segmentSequenceIndex).append(',')
                    .append(jsonField("client_event_id", clientEventId)).append(',')
                    .append(jsonField("kind", "EVENT_CLIP")).append(',')
                    .append(jsonField("event_kind", eventKind)).append(',')
                    .append("\"start_tick\":").append(startTick).append(',')
                    .append("\"end_tick\":").append(endTick);
            // Relationships are left out entirely when empty; otherwise they are sent in the map's
            // iteration order as player_uuid and relation pairs, with relation being the enum
            // constant name.
            if (!relationships.isEmpty()) {
                json.append(",\"relationships\":[");
                int index = 0;
                for (Map.Entry<java.util.UUID, AssetRelationship> e : relationships.entrySet()) {
                    if (index++ > 0) {
                        json.append(',');
                    }
                    json.append('{').append(jsonField("player_uuid", e.getKey().toString()))
                            .append(',').append(jsonField("relation", e.getValue().name()))
                            .append('}');
                }
                json.append(']');
            }
            json.append('}');
        }
    }

    /**
     * Posts the {@code hold} action for a collection.
     *
     * <p>{@code POST /v1/recorder/replay-collections/{collectionId}/hold}.
     * Delivery is retried like every other call.</p>
     *
     * @param collectionId   the collection's cloud id (a UUID)
     * @param idempotencyKey the request's idempotency key; must not be blank
     * @return the operation result; never thrown for expected network trouble
     */
    public CollectionOperationResult holdScope(String collectionId, String idempotencyKey)
            throws InterruptedException {
        // The action word becomes the last path segment, as in .../{collectionId}/hold; release
        // and revoke differ only in that word.
        return transitionScope("hold", collectionId, idempotencyKey);
    }

    /**
     * Posts the {@code release} action for a collection.
     *
     * <p>{@code POST /v1/recorder/replay-collections/{collectionId}/release}.</p>
     *
     * @param collectionId   the collection's cloud id (a UUID)
     * @param idempotencyKey the request's idempotency key; must not be blank
     * @return the operation result; never thrown for expected network trouble
     */
    public CollectionOperationResult releaseScope(String collectionId, String idempotencyKey)
            throws InterruptedException {
        return transitionScope("release", collectionId, idempotencyKey);
    }

    /**
     * Posts the {@code revoke} action for a collection.
     *
     * <p>{@code POST /v1/recorder/replay-collections/{collectionId}/revoke}.</p>
     *
     * @param collectionId   the collection's cloud id (a UUID)
     * @param idempotencyKey the request's idempotency key; must not be blank
     * @return the operation result; never thrown for expected network trouble
     */
    public CollectionOperationResult revokeScope(String collectionId, String idempotencyKey)
            throws InterruptedException {
        return transitionScope("revoke", collectionId, idempotencyKey);
    }

    /**
     * Posts one of the collection lifecycle actions.
     *
     * <p>Each action is a POST with an empty body against the collection.</p>
     */
    private CollectionOperationResult transitionScope(String action, String collectionId,
            String idempotencyKey) throws InterruptedException {
        // Same local checks as updateScope: UUID form first, then the key through trimmedOrNull.
        if (!isUuid(collectionId)) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false,
                    "INVALID_REQUEST", "collectionId must be a UUID");
        }
        String key = trimmedOrNull(idempotencyKey);
        if (key == null) {
            return CollectionOperationResult.ofFailure(-1, collectionId, false,
                    "INVALID_REQUEST", "idempotencyKey must not be blank");
        }

        // EMPTY_BODY has length zero, so sendOnce sets no Content-Type and signs with an empty
        // content type.
        CallOutcome outcome = sendWithRetry("POST",
                "/v1/recorder/replay-collections/" + collectionId + "/" + action,
                EMPTY_BODY, key);
        if (!outcome.hasResponse()) {
            return CollectionOperationResult.ofFailure(-1, collectionId,
                    outcome.retryable, outcome.errorCode, outcome.errorMessage);
        }
        ReplayCloudClient.HttpResponse response = outcome.response;
        if (response.getStatusCode() != HTTP_OK && response.getStatusCode() != HTTP_NO_CONTENT) {
            return resultFromOutcome(outcome, collectionId);
        }
        // A 204 reply may have no body; then both states parse to null and the result only echoes
        // collectionId.
        String body = response.getBody();
        ProcessingState state = parseProcessingState(firstGroup(body, PROCESSING_STATE_PATTERN));
        ReleaseState releaseState = parseReleaseState(firstGroup(body, RELEASE_STATE_PATTERN));
        // Only the two states are read here, unlike resultFromResponse; ids other than the
        // collection, the time and the URLs are left null.
        return CollectionOperationResult.ofSuccess(response.getStatusCode(), null,
                collectionId, null, state, releaseState, null, null, null, false);
    }

    /**
     * Sends with bounded retry, exponential backoff with jitter, credential
     * signing on every attempt, and a circuit breaker guarding the endpoint.
     *
     * <p>The circuit breaker is consulted first: while it is open the request
     * is not sent at all. Only transient failures (network errors and
     * retryable statuses) are retried; a non-retryable status is returned
     * immediately.</p>
     */
    private CallOutcome sendWithRetry(String method, String path, byte[] body,
            String idempotencyKey) throws InterruptedException {
        // The size check runs before the breaker, so an oversized body never counts as a breaker
        // failure and is reported as non-retryable. Example: a 600000-byte body exceeds 524288 and
        // yields REQUEST_TOO_LARGE.
        if (body != null && body.length > MAX_REQUEST_BYTES) {
            return CallOutcome.ofError("REQUEST_TOO_LARGE", false,
                    "request body of " + body.length + " bytes exceeds the "
                            + MAX_REQUEST_BYTES + "-byte bound");
        }
        // An open breaker returns at once with a retryable CIRCUIT_OPEN, with no attempt and no
        // sleep.
        if (!breaker.allowRequest()) {
            return CallOutcome.ofError("CIRCUIT_OPEN", true,
                    "the cloud circuit breaker is open after sustained failures");
        }

        // Holds the most recent network failure so that the final outcome can tell a timeout from
        // other I/O errors.
        IOException lastException = null;
        // With maxAttempts of 0 or less the loop never runs, lastException stays null, a breaker
        // failure is still recorded and the outcome is IO_ERROR with the generic message.
        for (int attempt = 1; attempt <= config.getMaxAttempts(); attempt++) {
            try {
                ReplayCloudClient.HttpResponse response = sendOnce(method, path, body, idempotencyKey);
                // A retryable status with attempts left sleeps and tries again without touching
                // the breaker. Example with three attempts: 503, 503, 200 sleeps twice, returns
                // the 200 and records one success.
                if (isRetryableStatus(response.getStatusCode()) && attempt < config.getMaxAttempts()) {
                    backoff(attempt);
                    continue;
                }
                // On the last attempt a retryable status is still returned as a response but
                // counts as a breaker failure; any non-retryable status, including a 400 or 404,
                // counts as a breaker success.
                if (isRetryableStatus(response.getStatusCode())) {
                    breaker.recordFailure();
                } else {
                    breaker.recordSuccess();
                }
                return CallOutcome.ofResponse(response);
            } catch (IOException e) {
                lastException = e;
                // No sleep follows the final failed attempt, so the outcome returns without delay.
                if (attempt < config.getMaxAttempts()) {
                    backoff(attempt);
                }
            }
        }
        // Reached only when every attempt threw IOException or none ran; one breaker failure is
        // recorded for the whole call, not one per attempt.
        breaker.recordFailure();
        return CallOutcome.ofException(lastException);
    }

    /** Builds and sends one signed request attempt. */
    private ReplayCloudClient.HttpResponse sendOnce(String method, String path, byte[] body,
            String idempotencyKey) throws IOException, InterruptedException {
        // Resolving a path that starts with a slash keeps the base URI's scheme and authority but
        // replaces its whole path; the lookup's query string is kept.
        URI uri = config.getApiBaseUri().resolve(path);
        // The same capped value serves as both the connect and the read timeout.
        int timeoutMillis = toMillisCapped(config.getRequestTimeout());
        ReplayCloudClient.HttpTransport.HttpRequest request =
                new ReplayCloudClient.HttpTransport.HttpRequest(uri, method.toUpperCase(Locale.ROOT),
                        body, timeoutMillis, timeoutMillis);

        request.addHeader("User-Agent", USER_AGENT);
        // A zero-length body counts as no body, both for the Content-Type header and for the
        // content type given to the signer.
        boolean hasBody = body != null && body.length > 0;
        if (hasBody) {
            request.addHeader("Content-Type", JSON_CONTENT_TYPE);
        }
        // Keys from beginScope, endScope, createAsset and the batch calls arrive untrimmed, while
        // updateScope and the lifecycle actions pass the result of trimmedOrNull.
        if (idempotencyKey != null && !idempotencyKey.isEmpty()) {
            request.addHeader("Idempotency-Key", idempotencyKey);
        }

        // Signed last, after the other headers are set.
        signer.sign(request::addHeader, uri, method, hasBody ? JSON_CONTENT_TYPE : "", body);
        // An IOException from the transport propagates to sendWithRetry, which decides whether to
        // try again.
        return http.send(request);
    }

    /** Sleeps for an exponentially growing delay with jitter. */
    private void backoff(int attempt) throws InterruptedException {
        // Example: attempt 1 gives 250 ms, 2 gives 500, 3 gives 1000 and 4 gives 2000; from
        // attempt 5 the shift stays at 4, so the base holds at 4000, under the 5000 cap.
        long base = Math.min(5_000L, 250L * (1L << Math.min(attempt - 1, 4)));
        // Adds 50 to 199 ms, since the upper bound of nextLong is exclusive; attempt 1 therefore
        // sleeps 300 to 449 ms in total.
        long jitter = ThreadLocalRandom.current().nextLong(50, 200);
        // An InterruptedException from the sleeper ends the whole call and reaches the caller of
        // the public method.
        sleeper.sleep(base + jitter);
    }

    /**
     * Clamps to between 1 and Integer.MAX_VALUE milliseconds, so a zero or negative Duration
     * becomes 1 ms and a very long one cannot overflow the int cast.
     */
    private static int toMillisCapped(Duration timeout) {
        long millis = Math.max(1L, Math.min(Integer.MAX_VALUE, timeout.toMillis()));
        return (int) millis;
    }

    /** Whether the status is worth retrying (transient server or rate limit). */
    private static boolean isRetryableStatus(int status) {
        // Apart from the codes listed, every status is final, including 501 and all other 4xx
        // codes.
        return status == 408
                || status == HTTP_CONFLICT
                || status == 425
                || status == 429
                || status == 500
                || status == 502
                || status == 503
                || status == 504;
    }

    /** Builds a success result from a response whose body carries the record. */
    private CollectionOperationResult resultFromResponse(ReplayCloudClient.HttpResponse response,
            String collectionId) {
        // With a null body every lookup below returns null, so the result carries only the status,
        // the argument collectionId and false eligibility.
        String body = response.getBody();
        String id = firstGroup(body, ID_PATTERN);
        // Prefers the body's collection_id and falls back to the caller's, so asset responses
        // still report their parent collection.
        String resolvedCollectionId = orDefault(firstGroup(body, COLLECTION_ID_PATTERN), collectionId);
        String assetId = firstGroup(body, ASSET_ID_PATTERN);
        ProcessingState state = parseProcessingState(firstGroup(body, PROCESSING_STATE_PATTERN));
        ReleaseState releaseState = parseReleaseState(firstGroup(body, RELEASE_STATE_PATTERN));
        // A malformed playable_at becomes null through parseInstant instead of failing the call.
        Instant playableAt = parseInstant(firstGroup(body, PLAYABLE_AT_PATTERN));
        String resourceUrl = firstGroup(body, RESOURCE_URL_PATTERN);
        String watchUrl = firstGroup(body, WATCH_URL_PATTERN);
        // A missing watch_ticket_eligible counts as false.
        Boolean watchTicketEligible = firstBoolean(body, WATCH_TICKET_ELIGIBLE_PATTERN);
        return CollectionOperationResult.ofSuccess(response.getStatusCode(), id, resolvedCollectionId,
                assetId, state, releaseState, playableAt, resourceUrl, watchUrl,
                watchTicketEligible != null && watchTicketEligible);
    }

    /**
     * Builds a failure result that keeps the cloud's own reading of the
     * failure, falling back to the status line when the body has none.
     */
    private CollectionOperationResult resultFromOutcome(CallOutcome outcome, String collectionId) {
        // Only called for outcomes that have a response, so response is non-null here.
        ReplayCloudClient.HttpResponse response = outcome.response;
        String body = response.getBody();
        String cloudFailureCode = firstGroup(body, FAILURE_CODE_PATTERN);
        Boolean bodyRetryable = firstBoolean(body, RETRYABLE_PATTERN);
        // The body's retryable flag, when present, overrides the status list. Example: a 409 whose
        // body says retryable false is final, while a 503 with no body stays retryable through
        // isRetryableStatus.
        boolean retryable = bodyRetryable != null
                ? bodyRetryable
                : isRetryableStatus(response.getStatusCode());
        // Without a failure_code the code is built from the status, such as HTTP_422.
        String errorCode = cloudFailureCode != null
                ? cloudFailureCode
                : "HTTP_" + response.getStatusCode();
        String resolvedCollectionId = orDefault(firstGroup(body, COLLECTION_ID_PATTERN), collectionId);
        String message = firstGroup(body, MESSAGE_PATTERN);
        // When the body has no message field, the whole raw body becomes the message, which is
        // null when there is no body.
        return CollectionOperationResult.ofFailure(response.getStatusCode(), resolvedCollectionId,
                retryable, errorCode, message != null ? message : body);
    }

    /** Parses a processing state case-insensitively; an unknown or missing state yields {@code null}. */
    private static ProcessingState parseProcessingState(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Trimming and upper-casing let differently cased or padded text map to the same
            // constant; Locale.ROOT keeps that mapping independent of the default locale.
            return ProcessingState.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Parses a release state case-insensitively; an unknown or missing state yields {@code null}. */
    private static ReleaseState parseReleaseState(String value) {
        if (value == null) {
            return null;
        }
        try {
            return ReleaseState.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Strict parser for one flat JSON object whose values are strings, booleans or null. It walks
     * the source with a single cursor, and rejects numbers, arrays, nested objects, duplicate keys
     * and trailing content. It reports each problem as an IllegalArgumentException carrying the
     * offset.
     */
    private static final class JsonObjectParser {
        private final String source;
        /**
         * Index of the next unread character; every helper advances it, and error reports its
         * value.
         */
        private int pos;

        private JsonObjectParser(String source) {
            this.source = source;
        }

        /**
         * A null body throws here; parseExternalRecording turns this and every other parse error
         * into IllegalStateException.
         */
        static Map<String, Object> parse(String json) {
            if (json == null) {
                throw new IllegalArgumentException("JSON body is null");
            }
            return new JsonObjectParser(json).parseObject();
        }

        private Map<String, Object> parseObject() {
            Map<String, Object> fields = new LinkedHashMap<String, Object>();
            skipWhitespace();
            expect('{');
            skipWhitespace();
            // An empty object {} is accepted, and still only whitespace may follow it.
            if (consume('}')) {
                skipWhitespace();
                requireEnd();
                return fields;
            }
            while (true) {
                skipWhitespace();
                String key = parseString();
                skipWhitespace();
                expect(':');
                skipWhitespace();
                Object value = parseValue();
                // A key seen twice is rejected even when its first value was null, because
                // containsKey also sees null-valued entries.
                if (fields.containsKey(key)) {
                    throw error("duplicate field " + key);
                }
                // LinkedHashMap keeps the body's field order, although callers look fields up only
                // by name.
                fields.put(key, value);
                skipWhitespace();
                // A comma always leads to another key, so a trailing comma before the closing
                // brace fails in parseString's expect for a quote.
                if (consume(',')) {
                    continue;
                }
                expect('}');
                break;
            }
            skipWhitespace();
            // Anything other than whitespace after the closing brace fails as trailing content.
            requireEnd();
            return fields;
        }

        /**
         * Literals are matched exactly and case-sensitively; a number or a nested value falls
         * through to the error below.
         */
        private Object parseValue() {
            if (peek() == '"') {
                return parseString();
            }
            if (consumeLiteral("true")) {
                return Boolean.TRUE;
            }
            if (consumeLiteral("false")) {
                return Boolean.FALSE;
            }
            if (consumeLiteral("null")) {
                // JSON null becomes a null map value, which jsonString and jsonBoolean then treat
                // the same as a missing field.
                return null;
            }
            throw error("only string, boolean and null values are supported");
        }

        private String parseString() {
            expect('"');
            StringBuilder builder = new StringBuilder();
            // Reads until the closing quote; running out of input falls through to the
            // unterminated string error.
            while (pos < source.length()) {
                char current = source.charAt(pos++);
                if (current == '"') {
                    return builder.toString();
                }
                // Raw characters below 0x20 must appear escaped inside JSON strings, so they are
                // rejected.
                if (current < 0x20) {
                    throw error("raw control character in string");
                }
                if (current != '\\') {
                    builder.append(current);
                    continue;
                }
                if (pos >= source.length()) {
                    throw error("unterminated escape");
                }
                char escaped = source.charAt(pos++);
                switch (escaped) {
                    case '"':
                    case '\\':
                    case '/':
                        builder.append(escaped);
                        break;
                    case 'b':
                        builder.append('\b');
                        break;
                    case 'f':
                        builder.append('\f');
                        break;
                    case 'n':
                        builder.append('\n');
                        break;
                    case 'r':
                        builder.append('\r');
                        break;
                    case 't':
                        builder.append('\t');
                        break;
                    // Four hex digits give one UTF-16 code unit; a surrogate pair arrives as two
                    // separate escapes and is appended one unit at a time.
                    case 'u':
                        if (pos + 4 > source.length()) {
                            throw error("short Unicode escape");
                        }
                        try {
                            builder.append((char) Integer.parseInt(source.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException e) {
                            throw error("invalid Unicode escape");
                        }
                        pos += 4;
                        break;
                    default:
                        throw error("invalid string escape");
                }
            }
            throw error("unterminated string");
        }

        private boolean consumeLiteral(String literal) {
            // regionMatches returns false when the literal would run past the end, so a truncated
            // literal at the end of input is simply not matched.
            if (!source.regionMatches(pos, literal, 0, literal.length())) {
                return false;
            }
            pos += literal.length();
            return true;
        }

        private void skipWhitespace() {
            while (pos < source.length()) {
                char current = source.charAt(pos);
                // Only the four JSON whitespace characters are skipped; any other character, such
                // as a form feed, stops the scan.
                if (current == ' ' || current == '\t' || current == '\r' || current == '\n') {
                    pos++;
                    continue;
                }
                return;
            }
        }

        private char peek() {
            // Returns NUL past the end, so consume and expect fail with an offset message instead
            // of indexing out of range.
            return pos < source.length() ? source.charAt(pos) : '\0';
        }

        private boolean consume(char expected) {
            if (peek() != expected) {
                return false;
            }
            pos++;
            return true;
        }

        private void expect(char expected) {
            if (!consume(expected)) {
                throw error("expected " + expected);
            }
        }

        private void requireEnd() {
            if (pos != source.length()) {
                throw error("trailing content");
            }
        }

        /**
         * Builds the exception without throwing it, so call sites write throw error(...) and the
         * compiler sees that branch end.
         */
        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at offset " + pos);
        }
    }

    /**
     * 512 × 1024 = 524288 bytes, compared with the encoded body length in sendWithRetry.
     */
    static final int MAX_REQUEST_BYTES = 512 * 1024;

    /** Parses one exact external recording lookup response at the cloud boundary. */
    private static ReplayResult parseExternalRecording(String body) {
        Map<String, Object> fields;
        try {
            fields = JsonObjectParser.parse(body);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalStateException("external recording response is not valid flat JSON", invalid);
        }
        String integrationKey = jsonString(fields, "integration_key");
        String externalRecordingId = jsonString(fields, "external_recording_id");
        String stateText = jsonString(fields, "state");
        // These three fields are required; every other field may be absent or null.
        if (integrationKey == null || externalRecordingId == null || stateText == null) {
            throw new IllegalStateException("external recording response is missing its durable identity or state");
        }
        ReplayState state;
        try {
            // state is matched case-insensitively like processing_state, but an unknown value here
            // fails the call instead of giving null.
            state = ReplayState.valueOf(stateText.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new IllegalStateException("external recording response has an unknown state", unknown);
        }
        String watchUrl = jsonString(fields, "watch_url");
        String operationId = jsonString(fields, "operation_id");
        String assetId = jsonString(fields, "asset_id");
        // An unrecognised processing_state string parses to null here and so counts as absent in
        // the check below.
        ProcessingState processingState = parseProcessingState(jsonString(fields, "processing_state"));
        String resourceUrl = jsonString(fields, "resource_url");
        // Chooses between the two ReplayResult forms: when none of these four fields is present,
        // the short form without operation details is built.
        boolean returnedOperationIdentity = operationId != null || assetId != null
                || processingState != null || resourceUrl != null;
        if (!returnedOperationIdentity) {
            // retryable is true only when the body holds the literal true; a malformed watch_url
            // makes URI.create throw IllegalArgumentException, which is not wrapped.
            return new ReplayResult(
                    jsonString(fields, "local_collection_id"),
                    jsonString(fields, "cloud_collection_id"),
                    integrationKey, externalRecordingId, state,
                    watchUrl == null ? null : URI.create(watchUrl),
                    jsonString(fields, "failure_code"),
                    Boolean.TRUE.equals(jsonBoolean(fields, "retryable")));
        }
        // Once any operation field is present, a known processing state is required. Example:
        // asset_id with an unrecognised processing_state throws, while an unrecognised
        // processing_state alone falls into the short form.
        if (processingState == null) {
            throw new IllegalStateException("external recording response has an unknown processing state");
        }
        // The full form adds the operation and asset ids, the processing state, playable_at (null
        // when malformed) and the resource URL; watch_ticket_eligible counts only when literally
        // true.
        return new ReplayResult(
                jsonString(fields, "local_collection_id"),
                jsonString(fields, "cloud_collection_id"),
                integrationKey, externalRecordingId, state,
                watchUrl == null ? null : URI.create(watchUrl),
                jsonString(fields, "failure_code"),
                Boolean.TRUE.equals(jsonBoolean(fields, "retryable")),
                operationId, assetId, processingState,
                parseInstant(jsonString(fields, "playable_at")),
                resourceUrl == null ? null : URI.create(resourceUrl),
                Boolean.TRUE.equals(jsonBoolean(fields, "watch_ticket_eligible")));
    }

    /**
     * A missing field and a JSON null both give null; a boolean where a string is expected throws
     * IllegalStateException naming the field.
     */
    private static String jsonString(Map<String, Object> fields, String key) {
        Object value = fields.get(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new IllegalStateException("external recording response field " + key + " must be a string");
        }
        return (String) value;
    }

    /**
     * Only JSON literals true and false pass; a string such as "true" throws IllegalStateException
     * naming the field.
     */
    private static Boolean jsonBoolean(Map<String, Object> fields, String key) {
        Object value = fields.get(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Boolean)) {
            throw new IllegalStateException("external recording response field " + key + " must be a boolean");
        }
        return (Boolean) value;
    }

    /**
     * Uses form encoding, so a space becomes + and characters such as & and = are percent-encoded,
     * which keeps each value inside its own query parameter.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // Every Java platform is required to support UTF-8, so this branch is not expected to
            // run.
            throw new IllegalStateException("UTF-8 must be available", impossible);
        }
    }

    /** A malformed date is ignored rather than aborting the call. */
    private static Instant parseInstant(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // Instant.parse expects ISO-8601 instant text; any other text yields null instead of
            // an exception.
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    // ---- Response parsing (first capture group) -----------------------------

    private static String firstGroup(String body, Pattern pattern) {
        // Patterns are searched rather than matched whole, so the first occurrence anywhere in the
        // body wins, top-level or nested; the captured text is raw JSON, ends at the next quote
        // and keeps its escape sequences undecoded.
        if (body == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Boolean firstBoolean(String body, Pattern pattern) {
        if (body == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(body);
        // The patterns match only lower-case true or false, so Boolean.valueOf sees exactly those
        // two words.
        return matcher.find() ? Boolean.valueOf(matcher.group(1)) : null;
    }

    private static String orDefault(String value, String fallback) {
        return value != null ? value : fallback;
    }

    // ---- Request body builders ----------------------------------------------

    /** Renders the scope-open request body. */
    private static byte[] beginScopeBody(String serverId, long startTick,
            BeginScopeRequest request, PolicySnapshot policySnapshot,
            List<ArchiveSegment> segments, String externalRecordingCollectionId) {
        // The fixed fields come first, so every later optional part can start with its own comma.
        StringBuilder json = new StringBuilder(512).append('{');
        // These four fields, server_id and start_tick are always present; a null among the four
        // request strings makes escapeJson throw NullPointerException.
        json.append(jsonField("external_match_id", request.externalMatchId())).append(',');
        json.append(jsonField("category", request.category())).append(',');
        json.append(jsonField("mode", request.mode())).append(',');
        json.append(jsonField("policy_id", request.policyId())).append(',');
        json.append(jsonField("server_id", serverId)).append(',');
        json.append("\"start_tick\":").append(startTick);
        // Each append helper writes nothing for null or empty input and otherwise starts with a
        // comma.
        appendWorldIds(json, request.worlds());
        appendParticipants(json, request.participants(), request.spectators());
        appendTeams(json, request.teams());
        appendMetadata(json, request.metadata());
        appendOptionalIds(json, request.competitionId(), request.seriesId(), request.roundId(),
                request.bracketMatchId(), request.gameNumber(), request.bestOf(), request.partyEventId());
        // Only the integration key and the local collection id are checked for null; the external
        // recording id itself goes to escapeJson unchecked.
        if (request.externalRecordingIntegrationKey() != null && externalRecordingCollectionId != null) {
            json.append(',').append(jsonField("external_recording_integration_key",
                    request.externalRecordingIntegrationKey()));
            json.append(',').append(jsonField("external_recording_id",
                    request.externalRecordingId()));
            json.append(',').append(jsonField("external_recording_local_collection_id",
                    externalRecordingCollectionId));
        }
        appendSegments(json, segments);
        // The snapshot's toJson output is inserted verbatim, without escaping, and policy_snapshot
        // is always the last field of the body.
        json.append(",\"policy_snapshot\":").append(policySnapshot.toJson());
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Renders a {@link ScopeUpdate} into the update body.
     *
     * <p>Empty fields are omitted entirely, never sent as {@code []}. Fields
     * that did change are carried in full.</p>
     */
    private static byte[] updateScopeBody(ScopeUpdate update) {
        StringBuilder json = new StringBuilder(256).append('{');
        // Tracks whether a field has been written so that commas appear only between fields.
        // Example: with only teams and metadata set, the body is {"teams":[...],"metadata":{...}}.
        boolean wroteField = false;

        if (!update.participantsJoined().isEmpty()) {
            json.append("\"participants_joined\":[");
            List<ReplayParticipant> joined = update.participantsJoined();
            for (int i = 0; i < joined.size(); i++) {
                if (i > 0) {
                    json.append(',');
                }
                json.append(participantJson(joined.get(i)));
            }
            json.append(']');
            wroteField = true;
        }
        if (!update.participantsLeft().isEmpty()) {
            if (wroteField) {
                json.append(',');
            }
            json.append("\"participants_left\":[");
            int emitted = 0;
            // Each departed UUID is written as a plain JSON string; UUID text needs no escaping.
            for (UUID uuid : update.participantsLeft()) {
                if (emitted++ > 0) {
                    json.append(',');
                }
                json.append('"').append(uuid).append('"');
            }
            json.append(']');
            wroteField = true;
        }
        if (!update.teams().isEmpty()) {
            if (wroteField) {
                json.append(',');
            }
            appendTeamsArray(json, update.teams());
            wroteField = true;
        }
        if (!update.metadata().isEmpty()) {
            if (wroteField) {
                json.append(',');
            }
            // metadata is the last field written, so wroteField is not updated after it.
            json.append("\"metadata\":").append(metadataJson(update.metadata()));
        }
        // With all four parts empty the body is {}.
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] endScopeBody(long endTick, EndScopeRequest request,
            List<ArchiveSegment> segments, String externalIntegrationKey, String externalRecordingId) {
        StringBuilder json = new StringBuilder(256).append('{');
        // end_tick is always written first, so every later part can start with a comma
        // unconditionally.
        json.append("\"end_tick\":").append(endTick);

        // Participants, teams and metadata are each omitted when empty.
        if (!request.participants().isEmpty()) {
            json.append(",\"participants\":[");
            List<ReplayParticipant> finalParticipants = request.participants();
            for (int i = 0; i < finalParticipants.size(); i++) {
                if (i > 0) {
                    json.append(',');
                }
                json.append(participantJson(finalParticipants.get(i)));
            }
            json.append(']');
        }
        if (!request.teams().isEmpty()) {
            json.append(',');
            appendTeamsArray(json, request.teams());
        }
        // appendMetadata and appendSegments write their own leading comma and write nothing when
        // their input is empty.
        appendMetadata(json, request.metadata());
        appendSegments(json, segments);
        if (externalIntegrationKey != null && externalRecordingId != null) {
            json.append(',').append(jsonField("external_recording_integration_key", externalIntegrationKey));
            json.append(',').append(jsonField("external_recording_id", externalRecordingId));
        }
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendSegments(StringBuilder json, List<ArchiveSegment> segments) {
        // With no segments the field is left out entirely instead of being sent as an empty array.
        if (segments == null || segments.isEmpty()) {
            return;
        }
        json.append(",\"segments\":[");
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            ArchiveSegment segment = segments.get(i);
            json.append('{').append(jsonField("archive_id", segment.archiveId())).append(',')
                    .append("\"sequence_index\":").append(segment.sequenceIndex()).append(',')
                    .append("\"start_tick\":").append(segment.startTick()).append(',');
            // Unlike most optional values in these bodies, a missing end tick or first tick is
            // written as an explicit JSON null, so every segment object has the same five keys.
            if (segment.endTick() != null) {
                json.append("\"end_tick\":").append(segment.endTick().longValue());
            } else {
                json.append("\"end_tick\":null");
            }
            json.append(',');
            if (segment.segmentFirstTick() != null) {
                json.append("\"segment_first_tick\":").append(segment.segmentFirstTick().longValue());
            } else {
                json.append("\"segment_first_tick\":null");
            }
            json.append('}');
        }
        json.append(']');
    }

    private static byte[] assetBody(AssetRequest request) {
        StringBuilder json = new StringBuilder(256).append('{');
        // kind and event_kind use enum constant names; when event_kind is null it is skipped
        // together with its trailing comma.
        json.append(jsonField("kind", request.getKind().name())).append(',');
        if (request.getEventKind() != null) {
            json.append(jsonField("event_kind", request.getEventKind().name())).append(',');
        }
        // segment_id and both ticks are always present; the idempotency key travels only as a
        // header.
        json.append(jsonField("segment_id", request.getSegmentId())).append(',');
        json.append("\"start_tick\":").append(request.getStartTick()).append(',');
        json.append("\"end_tick\":").append(request.getEndTick());

        // Relationships follow the same layout as in ClipEventEntry.appendJson: left out when
        // empty, otherwise player_uuid and relation pairs in map order.
        if (!request.getRelationships().isEmpty()) {
            json.append(",\"relationships\":[");
            int index = 0;
            for (Map.Entry<java.util.UUID, AssetRelationship> e
                    : request.getRelationships().entrySet()) {
                if (index++ > 0) {
                    json.append(',');
                }
                json.append('{').append(jsonField("player_uuid", e.getKey().toString()))
                        .append(',').append(jsonField("relation", e.getValue().name()))
                        .append('}');
            }
            json.append(']');
        }
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendWorldIds(StringBuilder json, List<String> worldIds) {
        if (worldIds == null || worldIds.isEmpty()) {
            return;
        }
        json.append(",\"world_ids\":[");
        for (int i = 0; i < worldIds.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            // Each world id is escaped and quoted individually, for example
            // "world_ids":["lobby","arena"].
            json.append('"').append(escapeJson(worldIds.get(i))).append('"');
        }
        json.append(']');
    }

    private static void appendParticipants(StringBuilder json, List<ReplayParticipant> participants,
            Set<UUID> spectators) {
        // Holds the UUIDs already written, so a player listed twice, or as both participant and
        // spectator, appears once and the first occurrence wins. Example: participant A plus
        // spectator A yields only A's full participant object with its own role.
        LinkedHashSet<UUID> emitted = new LinkedHashSet<UUID>();
        // Entries go into a separate buffer so that the participants field can be skipped when
        // nothing survives the filtering.
        StringBuilder body = new StringBuilder();
        int count = 0;
        if (participants != null) {
            for (ReplayParticipant participant : participants) {
                // Null entries are skipped without error.
                if (participant == null || !emitted.add(participant.uuid())) {
                    continue;
                }
                if (count++ > 0) {
                    body.append(',');
                }
                body.append(participantJson(participant));
            }
        }
        if (spectators != null) {
            for (UUID uuid : spectators) {
                if (uuid == null || !emitted.add(uuid)) {
                    continue;
                }
                if (count++ > 0) {
                    body.append(',');
                }
                // Spectator entries carry only player_uuid and the fixed role spectator.
                body.append('{').append(jsonField("player_uuid", uuid.toString())).append(',')
                        .append(jsonField("role", "spectator")).append('}');
            }
        }
        // Nothing is written when both inputs are null or empty, or hold only nulls and
        // duplicates.
        if (count == 0) {
            return;
        }
        json.append(",\"participants\":[").append(body).append(']');
    }

    /** JSON object for one participant; a nullable field is omitted, never sent null. */
    private static String participantJson(ReplayParticipant participant) {
        // player_uuid is always present, so a participant with a null uuid throws on toString.
        StringBuilder json = new StringBuilder(128).append('{')
                .append(jsonField("player_uuid", participant.uuid().toString()));
        // An empty username is treated like a missing one and left out.
        if (participant.username() != null && !participant.username().isEmpty()) {
            json.append(',').append(jsonField("player_name", participant.username()));
        }
        if (participant.teamId() != null) {
            json.append(',').append(jsonField("team_key", participant.teamId()));
        }
        // Roles are sent in lower case.
        json.append(',').append(jsonField("role", participant.role().name().toLowerCase(Locale.ROOT)));
        if (participant.joinedAt() != null) {
            // joined_at and left_at carry the value's toString text.
            json.append(',').append(jsonField("joined_at", participant.joinedAt().toString()));
        }
        if (participant.leftAt() != null) {
            json.append(',').append(jsonField("left_at", participant.leftAt().toString()));
        }
        if (participant.result() != null) {
            json.append(',').append(jsonField("result", participant.result()));
        }
        return json.append('}').toString();
    }

    /** Appends {@code "teams":[...]} unless there is nothing to send. */
    private static void appendTeams(StringBuilder json, List<ReplayTeam> teams) {
        // Writes the leading comma that appendTeamsArray leaves out; the update body calls that
        // helper directly and manages its own commas.
        if (teams == null || teams.isEmpty()) {
            return;
        }
        json.append(',');
        appendTeamsArray(json, teams);
    }

    private static void appendTeamsArray(StringBuilder json, List<ReplayTeam> teams) {
        json.append("\"teams\":[");
        for (int i = 0; i < teams.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append(teamJson(teams.get(i)));
        }
        json.append(']');
    }

    private static String teamJson(ReplayTeam team) {
        // The team key is required, since a null teamId makes escapeJson throw; name and result
        // are left out when null, and placement is written as a JSON number.
        StringBuilder json = new StringBuilder(96).append('{').append(jsonField("key", team.teamId()));
        if (team.name() != null) {
            json.append(',').append(jsonField("name", team.name()));
        }
        if (team.result() != null) {
            json.append(',').append(jsonField("result", team.result()));
        }
        if (team.placement() != null) {
            json.append(",\"placement\":").append(team.placement().intValue());
        }
        return json.append('}').toString();
    }

    private static void appendMetadata(StringBuilder json, Map<String, String> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        json.append(",\"metadata\":").append(metadataJson(metadata));
    }

    /** Renders a string-to-string metadata map as a JSON object. */
    private static String metadataJson(Map<String, String> metadata) {
        StringBuilder json = new StringBuilder(64).append('{');
        int emitted = 0;
        // Entries follow the map's iteration order; keys and values are both escaped, and a null
        // key or value makes escapeJson throw.
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            if (emitted++ > 0) {
                json.append(',');
            }
            json.append('"').append(escapeJson(entry.getKey())).append("\":\"")
                    .append(escapeJson(entry.getValue())).append('"');
        }
        return json.append('}').toString();
    }

    private static void appendOptionalIds(StringBuilder json, String competitionId,
            String seriesId, String roundId, String bracketMatchId, Integer gameNumber,
            Integer bestOf, String partyEventId) {
        // Each value is left out when null; game_number and best_of are written as JSON numbers,
        // the rest as strings.
        if (competitionId != null) {
            json.append(',').append(jsonField("competition_id", competitionId));
        }
        if (seriesId != null) {
            json.append(',').append(jsonField("series_id", seriesId));
        }
        if (roundId != null) {
            json.append(',').append(jsonField("round_id", roundId));
        }
        if (bracketMatchId != null) {
            json.append(',').append(jsonField("bracket_match_id", bracketMatchId));
        }
        if (gameNumber != null) {
            json.append(",\"game_number\":").append(gameNumber.intValue());
        }
        if (bestOf != null) {
            json.append(",\"best_of\":").append(bestOf.intValue());
        }
        if (partyEventId != null) {
            json.append(',').append(jsonField("party_event_id", partyEventId));
        }
    }

    private static String jsonField(String key, String value) {
        // Only the value is escaped, because every key passed in this class is a literal. Example:
        // key label with value a"b gives "label":"a\"b".
        return "\"" + key + "\":\"" + escapeJson(value) + "\"";
    }

    private static boolean isUuid(String value) {
        // Accepts only the 36-character 8-4-4-4-12 hex form in either letter case; null, braces,
        // missing hyphens or surrounding spaces all fail.
        return value != null && UUID_PATTERN.matcher(value).matches();
    }

    /** The key is a header value: non-blank, bounded, and free of control bytes. */
    private static String trimmedOrNull(String value) {
        if (value == null) {
            return null;
        }
        // trim strips leading and trailing characters up to U+0020, so the loop below catches
        // control characters inside the key. Example: " abc " becomes abc, while a key with a
        // newline in the middle returns null.
        String trimmed = value.trim();
        // 200 characters after trimming is allowed; 201 is refused.
        if (trimmed.isEmpty() || trimmed.length() > MAX_IDEMPOTENCY_KEY_LENGTH) {
            return null;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char current = trimmed.charAt(i);
            if (current < 0x20 || current == 0x7f) {
                return null;
            }
        }
        return trimmed;
    }

    /** Escapes quotes, backslashes and control characters; leaves the rest. */
    private static String escapeJson(String value) {
        // value is dereferenced at once, so a null argument throws NullPointerException.
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            switch (current) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                default:
                    if (current < 0x20) {
                        escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) current));
                    } else {
                        escaped.append(current);
                    }
            }
        }
        return escaped.toString();
    }

    // ---- Result and helper types --------------------------------------------

    /** Outcome of one HTTP delivery call, before it is folded into an operation result. */
    private static final class CallOutcome {
        /**
         * Exactly one form is set: either a response, or an error code with its retryable flag and
         * message.
         */
        final ReplayCloudClient.HttpResponse response;
        final String errorCode;
        final boolean retryable;
        final String errorMessage;

        private CallOutcome(ReplayCloudClient.HttpResponse response, String errorCode,
                boolean retryable, String errorMessage) {
            this.response = response;
            this.errorCode = errorCode;
            this.retryable = retryable;
            this.errorMessage = errorMessage;
        }

        static CallOutcome ofResponse(ReplayCloudClient.HttpResponse response) {
            // The retryable flag is unused for responses; callers classify the status themselves.
            return new CallOutcome(response, null, false, null);
        }

        static CallOutcome ofError(String code, boolean retryable, String message) {
            return new CallOutcome(null, code, retryable, message);
        }

        static CallOutcome ofException(IOException cause) {
            // A SocketTimeoutException maps to TIMEOUT, and any other IOException or a null cause
            // maps to IO_ERROR; both are marked retryable.
            String code = cause instanceof SocketTimeoutException
                    ? "TIMEOUT" : "IO_ERROR";
            // String.valueOf turns a null exception message into the text null, so errorMessage is
            // non-null whenever a cause exists.
            String message = cause == null ? "the request failed with no response" : String.valueOf(cause.getMessage());
            return new CallOutcome(null, code, true, message);
        }

        boolean hasResponse() {
            return response != null;
        }
    }

    /**
     * Immutable segment description checked at construction; a null endTick or segmentFirstTick is
     * allowed and appendSegments writes it as JSON null.
     */
    public static final class ArchiveSegment {
        private final String archiveId;
        private final int sequenceIndex;
        private final long startTick;
        private final Long endTick;
        private final Long segmentFirstTick;

        public ArchiveSegment(String archiveId, int sequenceIndex, long startTick,
                Long endTick, Long segmentFirstTick) {
            if (archiveId == null || archiveId.trim().isEmpty()) {
                throw new IllegalArgumentException("archiveId must not be blank");
            }
            if (sequenceIndex < 0) {
                throw new IllegalArgumentException("sequenceIndex must not be negative");
            }
            if (startTick < 0L) {
                throw new IllegalArgumentException("startTick must not be negative");
            }
            // endTick may equal startTick; only an end before the start is rejected.
            if (endTick != null && endTick.longValue() < startTick) {
                throw new IllegalArgumentException("endTick must not be before startTick");
            }
            // segmentFirstTick is checked only for sign, not compared with startTick or endTick.
            if (segmentFirstTick != null && segmentFirstTick.longValue() < 0L) {
                throw new IllegalArgumentException("segmentFirstTick must not be negative");
            }
            this.archiveId = archiveId;
            this.sequenceIndex = sequenceIndex;
            this.startTick = startTick;
            this.endTick = endTick;
            this.segmentFirstTick = segmentFirstTick;
        }

        public String archiveId() { return archiveId; }
        public int sequenceIndex() { return sequenceIndex; }
        public long startTick() { return startTick; }
        public Long endTick() { return endTick; }
        public Long segmentFirstTick() { return segmentFirstTick; }
    }

    /** {@link ReplayCloudClient.Sleeper} that delegates to {@link Thread#sleep(long)}. */
    private static final class ThreadSleeper implements ReplayCloudClient.Sleeper {
        @Override
        public void sleep(long millis) throws InterruptedException {
            // Thread.sleep throws InterruptedException when the thread is interrupted, which lets
            // backoff end a call early and pass the interruption to the caller.
            Thread.sleep(millis);
        }
    }
}
