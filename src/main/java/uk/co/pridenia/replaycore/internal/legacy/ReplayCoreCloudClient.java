/*
 * Signed HTTP client for the ReplayCore cloud API. It registers and releases a server, fetches,
 * acknowledges and imports the private configuration, creates recordings, uploads their parts,
 * completes or aborts them, and mints and checks watch links. Each public call builds its JSON
 * body by hand and sends it through send, one of two sendWithRetries loops, or sendWithTimeouts
 * directly. All of these end in the nine-argument sendWithTimeouts, which resolves the route, adds
 * headers and RequestSigner signature headers, and hands the request to an HttpTransport.
 * Responses come back as strings and are read with the regex patterns below; only the
 * configuration import goes through JsonCodec. Config, credential store and boot id are fixed per
 * instance, and reconfigure carries the credential and boot id into a new instance.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.TransientCloudException;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;

/**
 * Nothing is mutated after construction. Changing settings therefore means building a new instance
 * through reconfigure, which keeps the signer inputs and the boot id.
 */
public final class ReplayCoreCloudClient {
    /**
     * Passed only to RequestSigner. Routes carry their own literal "/v1" prefix.
     */
    private static final String apiVersion = "v1";
    private static final String jsonContentType = "application/json";
    private static final String octetStreamContentType = "application/octet-stream";
    // Upper bound on the participants sent with one recording.
    private static final int maxParticipants = 512;
    /**
     * The response patterns read raw JSON text with find, so the first match anywhere in the body
     * wins. Each capture stops at the next double quote, so a value holding an escaped quote is
     * cut at the backslash.
     */
    private static final Pattern serverIdPattern = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern recordingIdPattern = Pattern.compile("\"recording_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern alreadyCompletePattern = Pattern.compile("\"already_complete\"\\s*:\\s*true");
    private static final Pattern completingPattern = Pattern.compile("\"completing\"\\s*:\\s*true");
    private static final Pattern replayIdPattern = Pattern.compile("\"replay_id\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Accepts only 22 to 64 characters of letters, digits, underscore and hyphen. Any other token
     * fails to match, and parseWatchLink then returns null.
     */
    private static final Pattern tokenPattern = Pattern.compile("\"token\"\\s*:\\s*\"([A-Za-z0-9_-]{22,64})\"");
    /**
     * The URL must be 1 to 2048 characters with no quote or backslash. A URL written with JSON
     * escapes does not match and is treated as absent.
     */
    private static final Pattern watchUrlPattern = Pattern.compile("\"watch_url\"\\s*:\\s*\"([^\"\\\\]{1,2048})\"");
    /**
     * The error-code patterns look for the "code" field anywhere in the body, whatever the HTTP
     * status. Callers pair each one with the status they expect.
     */
    private static final Pattern instanceLimitPattern = Pattern.compile("\"code\"\\s*:\\s*\"INSTANCE_LIMIT\"");
    private static final Pattern identityCollisionPattern = Pattern.compile("\"code\"\\s*:\\s*\"SERVER_IDENTITY_COLLISION\"");
    private static final Pattern serverRemovedPattern = Pattern.compile("\"code\"\\s*:\\s*\"SERVER_REMOVED\"");
    private static final Pattern credentialMismatchPattern = Pattern.compile("\"code\"\\s*:\\s*\"CONFIG_CREDENTIAL_MISMATCH\"");
    private static final Pattern authFailedPattern = Pattern.compile("\"code\"\\s*:\\s*\"CONFIG_AUTH_FAILED\"");
    /**
     * Captures lowercase letters and hyphens only. register accepts just three of the possible
     * values.
     */
    private static final Pattern managedStatePattern = Pattern.compile("\"managed_configuration_state\"\\s*:\\s*\"([a-z-]+)\"");
    /**
     * A weak validator of the form W/"<digits>-<64 lowercase hex>". The shortest match is
     * therefore 70 characters, well under the 128-character limit in validateEtag.
     */
    private static final Pattern etagPattern = Pattern.compile("W/\"[0-9]+-[a-f0-9]{64}\"");
    /**
     * Lowercase hex only, so an uppercase digest in an import response is rejected.
     */
    private static final Pattern sha256Pattern = Pattern.compile("[a-f0-9]{64}");
    private static final Pattern duplicateInFlightPattern = Pattern.compile("\"code\"\\s*:\\s*\"DUPLICATE_IN_FLIGHT\"");
    /**
     * The capture may be empty. extractMessage returns "" when the field is missing.
     */
    private static final Pattern messagePattern = Pattern.compile("\"message\"\\s*:\\s*\"([^\"]*)\"");
    /**
     * Floor for completeMaxChecks. Short complete timeouts still allow 60 in-flight polls.
     */
    private static final int minCompleteChecks = 60;
    /**
     * Caps each wait in awaitInFlight and is the divisor that turns the complete timeout into a
     * check count.
     */
    private static final long pollIntervalMs = 2_000L;
    // Bounds response bodies so a malformed peer cannot force unbounded heap growth.
    private static final int maxResponseBytes = 2 * 1024 * 1024;
    /**
     * 448 KiB, i.e. 458752 bytes. It caps both the configuration fetch response and the import
     * request body, and is package-visible for other classes to share.
     */
    static final int configMaxBytes = 448 * 1024;
    private static final String userAgent = "ReplayCore-Recorder/v1";
    // Maximum UTF-8 size of the server name sent on registration.
    private static final int maxNameBytes = 128;

    /**
     * Supplies the base URI, timeouts, attempt limit and identity values read on every call. It is
     * never replaced, only swapped out by building a new client.
     */
    private final UploadConfig config;
    private final HttpTransport transport;
    /**
     * Built once from the tenant, key id and signing secret. This is why reconfigure refuses
     * settings that change any of them.
     */
    private final RequestSigner requestSigner;
    private final Sleeper sleeper;
    /**
     * May be null. The configuration calls then fail in credentialHeaders before any request, and
     * register omits the credential hash.
     */
    private final ConfigCredentialStore credential;
    /**
     * A random UUID per client built through the public constructors. reconfigure reuses it, so
     * register and release for one run send the same boot_id.
     */
    private final String bootId;

    public ReplayCoreCloudClient(UploadConfig config) {
        this(config, (ConfigCredentialStore) null);
    }

    public ReplayCoreCloudClient(UploadConfig config, ConfigCredentialStore credential) {
        // Production path: a real HttpURLConnection transport and Thread.sleep for backoff and
        // polling.
        this(config, new HttpUrlConnectionTransport(config.getRequestTimeout().toMillis()), new ThreadSleeper(), credential, UUID.randomUUID().toString());
    }

    /**
     * Lets callers skip the configuration calls, which all require the credential.
     */
    boolean hasCredential() {
        return credential != null;
    }

    /**
     * Package-private constructors let a test inject the transport and sleeper. Each gets a fresh
     * boot id, and without a credential store.
     */
    ReplayCoreCloudClient(UploadConfig config, HttpTransport transport) {
        this(config, transport, new ThreadSleeper(), null);
    }

    ReplayCoreCloudClient(UploadConfig config, HttpTransport transport, Sleeper sleeper) {
        this(config, transport, sleeper, null);
    }

    ReplayCoreCloudClient(UploadConfig config, HttpTransport transport, Sleeper sleeper, ConfigCredentialStore credential) {
        this(config, transport, sleeper, credential, UUID.randomUUID().toString());
    }

    private ReplayCoreCloudClient(
            UploadConfig config,
            HttpTransport transport,
            Sleeper sleeper,
            ConfigCredentialStore credential,
            String bootId
    ) {
        // Null checks run before the signer is built, so a null config fails here rather than
        // inside RequestSigner.
        this.config = Objects.requireNonNull(config, "config");
        this.transport = Objects.requireNonNull(transport, "http");
        this.sleeper = Objects.requireNonNull(sleeper, "sleeper");
        this.credential = credential;
        this.bootId = Objects.requireNonNull(bootId, "bootId");
        // The signer captures the secret from this config. Later requests never reread it.
        this.requestSigner = new RequestSigner(
                apiVersion,
                config.getTenantId(),
                config.getKeyId(),
                config.getSigningSecret());
    }

    /**
     * Builds a client for replacement settings. The tenant, key, server
     * fingerprint and signing secret must stay the same; the credential and
     * boot id are carried over.
     */
    public ReplayCoreCloudClient reconfigure(UploadConfig replacement) {
        // Builds a transport from the replacement's own request timeout.
        return reconfigure(replacement, new HttpUrlConnectionTransport(
                replacement.getRequestTimeout().toMillis()));
    }

    ReplayCoreCloudClient reconfigure(
            UploadConfig replacement,
            HttpTransport replacementTransport
    ) {
        Objects.requireNonNull(replacement, "replacement");
        // Arrays.equals compares secret contents, so a new array holding the same bytes passes.
        // Tenant, key id and fingerprint must be non-null in the current config, or equals throws.
        if (!config.getTenantId().equals(replacement.getTenantId())
                || !config.getKeyId().equals(replacement.getKeyId())
                || !config.getServerFingerprint().equals(replacement.getServerFingerprint())
                || !Arrays.equals(config.getSigningSecret(), replacement.getSigningSecret())) {
            throw new IllegalArgumentException(
                    "reconfigured cloud transport must preserve server identity");
        }
        // Credential and boot id carry over, but a fresh ThreadSleeper replaces whatever sleeper
        // this instance held.
        return new ReplayCoreCloudClient(
                replacement,
                Objects.requireNonNull(replacementTransport, "replacementTransport"),
                new ThreadSleeper(),
                credential,
                bootId);
    }

    /**
     * Returns the server id only; the managed state from register is dropped.
     */
    public String registerServerId() throws IOException, InterruptedException {
        return register().serverId();
    }

    public ServerRegistration register() throws IOException, InterruptedException {
        // The value is sent as player_count only when it is zero or more.
        int playerCount = config.getQueueDepth();
        // Every value goes through jsonString, whose escapeJson dereferences it. A null
        // fingerprint, platform, version or connection label therefore throws
        // NullPointerException, while a null label becomes "" in truncateName.
        StringBuilder body = new StringBuilder(160)
                .append("{")
                .append(jsonString("server_fingerprint", config.getServerFingerprint()))
                .append(",")
                .append(jsonString("boot_id", bootId))
                .append(",")
                .append(jsonString("name", truncateName(config.getServerLabel())))
                .append(",")
                .append(jsonString("platform", config.getPlatform()))
                .append(",")
                .append(jsonString("mc_version", config.getMinecraftVersion()))
                .append(",")
                .append(jsonString("plugin_version", config.getConnectionLabel()));
        // Only credential.sha256Hex() is sent here; the credential header itself goes with the
        // configuration calls.
        if (credential != null) {
            body.append(",").append(jsonString(
                    "config_credential_sha256",
                    credential.sha256Hex()));
        }
        // A negative count leaves the field out entirely instead of sending a negative number.
        if (playerCount >= 0) {
            body.append(",").append(jsonInt("player_count", playerCount));
        }
        body.append("}");
        HttpResponse response;
        try {
            // Retried through sendWithRetries. The key is "server-register-" plus the first 32
            // characters of the fingerprint digest, so every registration of one fingerprint
            // reuses the same key.
            response = sendWithRetries(
                    "POST",
                    "/v1/servers/register",
                    jsonContentType,
                    body.toString().getBytes(StandardCharsets.UTF_8),
                    "server-register-" + fingerprintKey(config.getServerFingerprint()));
        } catch (PlanLimitException planLimit) {
            // Rethrown as is so the plan limit stays distinguishable from the transient failure
            // wrapped below.
            throw planLimit;
        } catch (IOException exception) {
            // Covers transport errors, including those left after all attempts are used, and
            // reports them as TransientCloudException.
            throw new TransientCloudException(
                    "server registration is temporarily unavailable",
                    exception);
        }
        // Checks run in order: identity collision (409), credential mismatch (409), removed server
        // (403), retryable status, and finally any status other than 200 or 201.
        if (response.status() == 409 && isIdentityCollision(response.body())) {
            throw new IdentityException("this installation identity is already active");
        }
        if (response.status() == 409
                && isCredentialMismatch(response.body())) {
            // The short fingerprint is appended only when a credential exists, so the operator can
            // match the code shown in the Dashboard.
            throw new ConfigCredentialException(
                    "this server is bound to another private configuration credential"
                            + (credential == null ? "" : "; confirm code "
                                    + credential.shortFingerprint()
                                    + " in the Dashboard"));
        }
        if (response.status() == 403 && isServerRemoved(response.body())) {
            throw new ServerRemovedException("this server was removed in the Dashboard");
        }
        // A retryable status reaches this point only after sendWithRetries returned it on its last
        // attempt.
        if (isRetryableStatus(response.status())) {
            throw new TransientCloudException(
                    "server registration returned retryable HTTP " + response.status());
        }
        // Both 201 and 200 count as success. Any other non-retryable status, such as 400 or 404
        // without a known code, becomes SecureUrlException.
        if (response.status() != 201 && response.status() != 200) {
            throw new SecureUrlException(
                    "server registration was rejected with HTTP " + response.status());
        }
        // A success body without an "id" field throws IOException.
        String serverId = extractGroup(response.body(), serverIdPattern, "server id");
        Matcher state = managedStatePattern.matcher(response.body());
        // A missing managed_configuration_state field is treated as "unclaimed".
        String managedState = state.find() ? state.group(1) : "unclaimed";
        // Only these three states are accepted. For example, "revoked" would match the pattern but
        // still fail here.
        if (!"active".equals(managedState)
                && !"unclaimed".equals(managedState)
                && !"pending-owner-approval".equals(managedState)) {
            throw new SecureUrlException(
                    "ReplayCore cloud returned an unsupported managed configuration state");
        }
        return new ServerRegistration(serverId, managedState);
    }

    /**
     * Cuts the trimmed label to at most maxNameBytes UTF-8 bytes without splitting a code point.
     * For example, 43 euro signs (3 bytes each, 129 in all) become 42 signs, or 126 bytes.
     */
    private static String truncateName(String label) {
        // A label that fits after trimming is returned unchanged, with no per-character walk.
        String trimmed = label == null ? "" : label.trim();
        if (trimmed.getBytes(StandardCharsets.UTF_8).length <= maxNameBytes) {
            return trimmed;
        }
        StringBuilder builder = new StringBuilder(trimmed.length());
        int bytes = 0;
        for (int index = 0; index < trimmed.length(); ) {
            final int codePoint = trimmed.codePointAt(index);
            final String characters = new String(Character.toChars(codePoint));
            final int characterBytes = characters.getBytes(
                    StandardCharsets.UTF_8).length;
            // Stops at the first character that would overflow. Later, shorter characters are not
            // packed in.
            if (bytes + characterBytes > maxNameBytes) {
                break;
            }
            builder.append(characters);
            bytes += characterBytes;
            index += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    /**
     * A single unsigned-body GET with no retries. The raw status is returned without
     * interpretation, so the caller decides what 401 or 403 means.
     */
    public int probeAuth() throws IOException, InterruptedException {
        HttpResponse response = send("GET", "/v1/plugin/auth-probe", "", new byte[0], null);
        return response.status();
    }

    /**
     * One attempt only. The fingerprint and boot id name the registration to release.
     */
    public void release() throws IOException, InterruptedException {
        HttpResponse response = send(
                "POST",
                "/v1/servers/release",
                jsonContentType,
                ("{" + jsonString("server_fingerprint", config.getServerFingerprint())
                        + "," + jsonString("boot_id", bootId) + "}")
                        .getBytes(StandardCharsets.UTF_8),
                null);
        // 404 is accepted as well as 204, so releasing an unknown or already released server
        // succeeds.
        requireStatus(response, 204, 404);
    }

    /**
     * Checks run before any request in this order: credential present, ETag shape, server id.
     * Failing any of them throws IOException.
     */
    ConfigFetchResult fetchConfig(String serverId, String etag)
            throws IOException, InterruptedException {
        LinkedHashMap<String, String> credentialHeaders =
                credentialHeaders();
        // A null or blank ETag sends an unconditional fetch. Otherwise a malformed one aborts the
        // call.
        if (etag != null && !etag.trim().isEmpty()) {
            credentialHeaders.put("If-None-Match", validateEtag(etag));
        }
        // The id is only validated; the route carries no server id.
        validateServerId(serverId);
        // Single attempt with the configuration size cap on the response. The credential header
        // travels in the extra-header map.
        HttpResponse response = sendWithTimeouts(
                "GET",
                "/v1/plugin/config",
                "",
                new byte[0],
                null,
                config.getRequestTimeout(),
                config.getRequestTimeout(),
                configMaxBytes,
                credentialHeaders);
        // 304 means the cached configuration is unchanged. A 401 carrying CONFIG_AUTH_FAILED
        // becomes ConfigCredentialException instead of a plain IOException.
        requireConfigStatus(response, 200, 304);
        // The constructor validates the response ETag again, so a malformed ETag header from the
        // server throws IOException even on 200.
        return new ConfigFetchResult(
                response.status(), response.body(), response.etag());
    }

    /**
     * The body must be 1 to 65536 bytes, and only 204 is accepted.
     */
    void acknowledgeConfig(String serverId, byte[] body)
            throws IOException, InterruptedException {
        validateServerId(serverId);
        HttpResponse response = sendWithTimeouts(
                "POST",
                "/v1/plugin/config/ack",
                jsonContentType,
                requireSafeSize(
                        body, 65536, "configuration acknowledgement"),
                null,
                config.getRequestTimeout(),
                config.getRequestTimeout(),
                maxResponseBytes,
                credentialHeaders());
        requireConfigStatus(response, 204);
    }

    /**
     * Single attempt. The body must be 1 to configMaxBytes bytes, and only 202 is accepted.
     */
    ConfigImportResult importConfig(String serverId, byte[] body)
            throws IOException, InterruptedException {
        validateServerId(serverId);
        HttpResponse response = sendWithTimeouts(
                "PUT",
                "/v1/plugin/config/import",
                jsonContentType,
                requireSafeSize(body, configMaxBytes, "configuration import"),
                null,
                config.getRequestTimeout(),
                config.getRequestTimeout(),
                maxResponseBytes,
                credentialHeaders());
        requireConfigStatus(response, 202);
        // The response must parse to a JSON object. An array, a scalar or a parse failure ends the
        // call.
        final Object value = JsonCodec.parse(response.body());
        if (!(value instanceof Map)) {
            throw new IOException(
                    "ReplayCore configuration import response is invalid");
        }
        Map<?, ?> object = (Map<?, ?>) value;
        // Exactly four keys with these types; an extra field makes the response invalid. For
        // example, a hash of 63 hex characters is rejected.
        if (object.size() != 4 || !object.containsKey("hash")
                || !object.containsKey("created")
                || !object.containsKey("reviewRequired")
                || !object.containsKey("disposition")
                || !(object.get("hash") instanceof String)
                || !sha256Pattern.matcher((String) object.get("hash"))
                        .matches()
                || !(object.get("created") instanceof Boolean)
                || !(object.get("reviewRequired") instanceof Boolean)
                || !(object.get("disposition") instanceof String)) {
            throw new IOException(
                    "ReplayCore configuration import response is invalid");
        }
        boolean reviewRequired = (Boolean) object.get("reviewRequired");
        String disposition = (String) object.get("disposition");
        // reviewRequired must be true exactly when disposition is "pending". For example,
        // reviewRequired true with "accepted" is rejected, as is any disposition outside the four
        // listed.
        if (reviewRequired != "pending".equals(disposition)
                || (!"pending".equals(disposition)
                        && !"accepted".equals(disposition)
                        && !"dismissed".equals(disposition)
                        && !"superseded".equals(disposition))) {
            throw new IOException(
                    "ReplayCore configuration import response is invalid");
        }
        return new ConfigImportResult(
                (String) object.get("hash"),
                (Boolean) object.get("created"),
                reviewRequired,
                disposition);
    }

    /**
     * Returns a new mutable map on each call, so fetchConfig can add If-None-Match without
     * affecting other requests.
     */
    private java.util.LinkedHashMap<String, String> credentialHeaders()
            throws IOException {
        if (credential == null) {
            throw new IOException(
                    "ReplayCore managed configuration credential is unavailable");
        }
        java.util.LinkedHashMap<String, String> headers =
                new java.util.LinkedHashMap<>();
        headers.put(
                "X-ReplayCore-Config-Credential",
                credential.getCredential());
        return headers;
    }

    /**
     * The value is trimmed and lowercased, and must equal its own UUID round trip.
     * "ABCDEF00-0000-0000-0000-000000000001" with spaces passes, while "1-2-3-4-5" parses but
     * prints as 00000001-0002-0003-0004-000000000005 and is rejected.
     */
    private static void validateServerId(String value) throws IOException {
        final String serverId = value == null ? "" : value.trim()
                .toLowerCase(java.util.Locale.ROOT);
        try {
            // UUID.fromString throws IllegalArgumentException for non-UUID text, including the ""
            // used for null. The catch below turns both failures into one IOException.
            if (!java.util.UUID.fromString(serverId).toString()
                    .equals(serverId)) {
                throw new IllegalArgumentException("not canonical");
            }
        } catch (IllegalArgumentException exception) {
            throw new IOException(
                    "ReplayCore cloud returned an invalid server identity");
        }
    }

    private static byte[] requireSafeSize(
            byte[] body,
            int maximum,
            String description
    ) throws IOException {
        // Null and empty bodies are rejected as well as oversized ones.
        if (body == null || body.length == 0 || body.length > maximum) {
            throw new IOException(
                    "ReplayCore " + description
                            + " is outside the safe size limit");
        }
        return body;
    }

    private static String validateEtag(String value) throws IOException {
        String trimmed = value == null ? "" : value.trim();
        // The length check runs before the regex.
        if (trimmed.length() > 128 || !etagPattern.matcher(trimmed).matches()) {
            throw new IOException(
                    "ReplayCore managed configuration ETag is invalid");
        }
        return trimmed;
    }

    /**
     * No category and no session id, so each call uses a random idempotency key.
     */
    public CreatedRecording createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants
    ) throws IOException, InterruptedException {
        return createRecording(
                serverId, durationMs, playerCount, worldHash, participants, null);
    }

    /**
     * A category name alone is dropped further down the chain, because the next overload passes no
     * category id.
     */
    public CreatedRecording createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants,
            String category
    ) throws IOException, InterruptedException {
        return createRecording(
                serverId, durationMs, playerCount, worldHash, participants,
                category, null);
    }

    /**
     * Creates a recording with a category name but no category ID; without an
     * ID no category entry is sent.
     */
    public CreatedRecording createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants,
            String category,
            String recordingSessionId
    ) throws IOException, InterruptedException {
        return createRecording(
                serverId, durationMs, playerCount, worldHash, participants,
                null, category, recordingSessionId);
    }

    /**
     * Creates a recording in one category, which is sent only when both its ID
     * and its name are given.
     */
    public CreatedRecording createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants,
            String categoryId,
            String category,
            String recordingSessionId
    ) throws IOException, InterruptedException {
        // Builds a single-entry list only when both id and name are non-null; otherwise the list
        // is empty.
        return createRecording(
                serverId, durationMs, playerCount, worldHash, participants,
                categoryId == null || category == null
                        ? Collections.<CategoryKey>emptyList()
                        : Collections.singletonList(
                                new CategoryKey(categoryId, category)),
                recordingSessionId);
    }

    /**
     * Creates one recording with all of its categories. The first category is
     * also sent in the singular category fields.
     */
    public CreatedRecording createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants,
            List<CategoryKey> categories,
            String recordingSessionId
    ) throws IOException, InterruptedException {
        // A null or empty list gives no singular category fields.
        CategoryKey compatibilityCategory =
                categories == null || categories.isEmpty()
                        ? null : categories.get(0);
        // Negative duration and player count are sent as 0. worldHash and serverId must be
        // non-null because jsonString dereferences them, and each helper below returns either ""
        // or a fragment starting with a comma.
        String body = "{"
                + "\"duration_ms\":" + Math.max(0L, durationMs)
                + ",\"player_count\":" + Math.max(0, playerCount)
                + "," + jsonString("world_hash", worldHash)
                + "," + jsonString("server_id", serverId)
                + "," + jsonString("quality", config.getQuality())
                + recordingIdentityJson(recordingSessionId)
                + categoryJson(
                        compatibilityCategory == null
                                ? null : compatibilityCategory.getId(),
                        compatibilityCategory == null
                                ? null : compatibilityCategory.getName())
                + categoriesJson(categories)
                + participantsJson(participants)
                + "}";

        // Without a session id each call gets a fresh idempotency key; with one,
        // the session id in the body identifies the recording instead.
        final String idempotencyKey =
                recordingSessionId == null || recordingSessionId.trim().isEmpty()
                        ? "recording-create-" + UUID.randomUUID().toString()
                        : null;
        // Retries reuse the one key chosen above, and with a session id no key is sent at all.
        HttpResponse response = sendWithRetries(
                "POST",
                "/v1/recordings",
                jsonContentType,
                body.getBytes(StandardCharsets.UTF_8),
                idempotencyKey);
        // Only 202 is accepted. A 422 becomes ManagedConfigException and anything else becomes
        // IOException.
        requireStatus(response, 202);
        String recordingId = extractGroup(response.body(), recordingIdPattern, "recording id");
        // Both flags default to false when the fields are missing or not literally true.
        boolean terminal = response.body() != null
                && alreadyCompletePattern.matcher(response.body()).find();
        boolean completing = response.body() != null
                && completingPattern.matcher(response.body()).find();
        return new CreatedRecording(recordingId, terminal, completing);
    }

    /**
     * Emits each category once, keyed by id, with the first entry winning. For example, [A, A,
     * null, B] yields two entries. Names are sent in full here, unlike the 48-character cut in
     * categoryJson.
     */
    private static String categoriesJson(List<CategoryKey> categories) {
        if (categories == null || categories.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(",\"categories\":[");
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        int emitted = 0;
        for (CategoryKey category : categories) {
            // HashSet.add returns false for an id already seen, which skips the duplicate.
            if (category == null || !seen.add(category.getId())) {
                continue;
            }
            if (emitted++ > 0) {
                builder.append(',');
            }
            builder.append('{')
                    .append(jsonString("id", category.getId()))
                    .append(',')
                    .append(jsonString("name", category.getName()))
                    .append('}');
        }
        // A list made only of nulls gives "" instead of an empty array.
        if (emitted == 0) {
            return "";
        }
        return builder.append(']').toString();
    }

    private static String recordingIdentityJson(String recordingSessionId) {
        // The same trimmed session id is sent as both recording_id and recording_session_id.
        if (recordingSessionId == null || recordingSessionId.trim().isEmpty()) {
            return "";
        }
        String sessionId = recordingSessionId.trim();
        return "," + jsonString("recording_id", sessionId)
                + "," + jsonString("recording_session_id", sessionId);
    }

    private static String categoryOnlyJson(String category) {
        return categoryJson(null, category);
    }

    /**
     * Emits the optional category_id field and the category name, trimmed and
     * cut to 48 characters.
     */
    private static String categoryJson(String categoryId, String category) {
        // Blank ids and names are omitted. The 48-character cut counts Java chars, not bytes.
        StringBuilder fields = new StringBuilder();
        if (categoryId != null && !categoryId.trim().isEmpty()) {
            fields.append(",").append(jsonString("category_id",
                    categoryId.trim()));
        }
        if (category == null) {
            return fields.toString();
        }
        String trimmed = category.trim();
        if (trimmed.isEmpty()) {
            return fields.toString();
        }
        if (trimmed.length() > 48) {
            trimmed = trimmed.substring(0, 48);
        }
        fields.append(",").append(jsonString("category", trimmed));
        return fields.toString();
    }

    /**
     * Builds the participant roster sent with recording create, at most
     * {@link #maxParticipants} entries. Names are sent unchanged.
     */
    private static String participantsJson(List<ArchivePlayer> participants) {
        // Null entries and entries without a UUID are skipped.
        if (participants == null || participants.isEmpty()) {
            return "";
        }
        StringBuilder json = new StringBuilder(participants.size() * 80);
        json.append(",\"participants\":[");
        java.util.LinkedHashMap<java.util.UUID, ArchivePlayer> unique =
                new java.util.LinkedHashMap<>(participants.size() * 2);
        for (ArchivePlayer participant : participants) {
            if (participant == null || participant.getUuid() == null) {
                continue;
            }
            // Duplicates collapse to the first entry, marked staff if any duplicate is staff.
            ArchivePlayer merged = unique.get(participant.getUuid());
            // With [alice non-staff, alice2 staff] under one UUID, the second entry replaces the
            // value with a staff copy that keeps the name "alice".
            if (merged != null && (merged.isStaff() || !participant.isStaff())) {
                continue;
            }
            // Replacing a key in a LinkedHashMap keeps its original position, so order follows
            // first appearance.
            unique.put(participant.getUuid(), merged == null ? participant
                    : new ArchivePlayer(
                            merged.getUuid(), merged.getName(), true));
        }
        int emitted = 0;
        for (ArchivePlayer participant : unique.values()) {
            // The cap applies after de-duplication, so the first 512 distinct players are sent.
            if (emitted >= maxParticipants) {
                break;
            }
            if (emitted > 0) {
                json.append(',');
            }
            // A null name is sent as an empty string.
            String name = participant.getName() == null ? "" : participant.getName();
            json.append("{")
                    .append(jsonString("uuid", participant.getUuid().toString()))
                    .append(",").append(jsonString("name", name));
            if (participant.isStaff()) {
                json.append(",").append(jsonString("role", "staff"));
            }
            json.append("}");
            emitted++;
        }
        return json.append("]").toString();
    }

    /**
     * Fetches the replay categories for the configured server fingerprint.
     */
    public String fetchReplayCategories() throws IOException, InterruptedException {
        // The fingerprint goes in the query, form-encoded. A null or blank fingerprint requests
        // the route without it.
        String route = "/v1/plugin/replay-categories";
        String serverId = config.getServerFingerprint();
        if (serverId != null && serverId.trim().length() > 0) {
            route += "?server=" + urlEncode(serverId);
        }
        HttpResponse response = send("GET", route, "", new byte[0], null);
        requireStatus(response, 200);
        return response.body();
    }

    public String fetchDeathcamSettings() throws IOException, InterruptedException {
        String serverId = config.getServerFingerprint();
        String route = "/v1/plugin/deathcam-settings";
        if (serverId != null && serverId.trim().length() > 0) {
            route += "?server=" + urlEncode(serverId);
        }
        HttpResponse response = send("GET", route, "", new byte[0], null);
        requireStatus(response, 200);
        return response.body();
    }

    /**
     * Fetches the capture controls, for the given server id when one is supplied.
     */
    public String fetchCaptureConfig(String serverId)
            throws IOException, InterruptedException {
        // Only null or empty omits the parameter. A whitespace-only id is encoded and sent.
        String route = "/v1/plugin/capture-config";
        if (serverId != null && !serverId.isEmpty()) {
            route += "?server_id=" + urlEncode(serverId);
        }
        HttpResponse response = send(
                "GET", route, "", new byte[0], null);
        requireStatus(response, 200);
        return response.body();
    }

    /**
     * Fetches the replay history for one player. The cursor is forwarded
     * unchanged.
     *
     * @param player player to list replays for
     * @param pageToken cursor returned by a previous response, or null/blank
     * @param pageSize requested page size, clamped to 1..100
     * @return raw JSON response body
     */
    public String listReplays(String player, String pageToken, int pageSize)
            throws IOException, InterruptedException {
        if (player == null || player.trim().isEmpty()) {
            throw new IllegalArgumentException("player must not be blank");
        }
        // For example, 0 becomes 1 and 250 becomes 100.
        int safePageSize = pageSize < 1 ? 1 : Math.min(pageSize, 100);

        StringBuilder route = new StringBuilder()
                .append("/v1/replays?player=")
                .append(urlEncode(player.trim()))
                .append("&page_size=")
                .append(safePageSize);
        // Both player and cursor are trimmed and form-encoded, so spaces become '+'.
        if (pageToken != null && !pageToken.trim().isEmpty()) {
            route.append("&page_token=").append(urlEncode(pageToken.trim()));
        }

        HttpResponse response = send("GET", route.toString(), "", new byte[0], null);
        requireStatus(response, 200);
        return response.body();
    }

    /**
     * Retried with one key per recording and part, so a repeated upload of the same part number
     * reuses it.
     */
    public void uploadPart(String recordingId, int partNumber, byte[] bytes)
            throws IOException, InterruptedException {
        // The range is checked before any request.
        if (partNumber < 1 || partNumber > 10000) {
            throw new IllegalArgumentException("partNumber must be between 1 and 10000");
        }
        HttpResponse response = sendWithRetries(
                "PUT",
                "/v1/recordings/" + recordingId + "/parts/" + partNumber,
                octetStreamContentType,
                bytes,
                "recording-part-" + recordingId + "-" + partNumber);
        requireStatus(response, 204);
    }

    /**
     * Waits as long as the complete timeout allows, because the supplier never asks to stop.
     */
    public ReplayCompletion completeRecording(String recordingId)
            throws IOException, InterruptedException {
        HttpResponse response = sendWithRetries(
                "/v1/recordings/" + recordingId + "/complete",
                "recording-complete-" + recordingId,
                AlwaysTrueSupplier.INSTANCE);
        requireStatus(response, 202);
        return new ReplayCompletion(extractGroup(response.body(), replayIdPattern, "replay id"));
    }

    /**
     * When keepWaiting turns false, later attempts use UploadConfig.SHORT_TIMEOUT, and in-flight
     * or retryable answers end in ShutdownException.
     */
    ReplayCompletion completeRecording(String recordingId, BooleanSupplier keepWaiting)
            throws IOException, InterruptedException {
        HttpResponse response = sendWithRetries(
                "/v1/recordings/" + recordingId + "/complete",
                "recording-complete-" + recordingId,
                keepWaiting);
        requireStatus(response, 202);
        return new ReplayCompletion(extractGroup(response.body(), replayIdPattern, "replay id"));
    }

    /**
     * Mints a deathcam watch link; returns null unless the cloud answers 201.
     */
    public WatchLinkMintResult mintDeathcamLink(
            String recordingId,
            long deathEpochMs,
            long windowStartMs,
            long windowEndMs
    ) throws IOException, InterruptedException {
        return mintDeathcamLink(
                recordingId, deathEpochMs, windowStartMs, windowEndMs, null, true, true, null);
    }

    public WatchLinkMintResult mintDeathcamLink(
            String recordingId,
            long deathEpochMs,
            long windowStartMs,
            long windowEndMs,
            String cameraMode,
            boolean showKillerHud,
            boolean showVictimHud,
            String chatReplayMode
    ) throws IOException, InterruptedException {
        // Mode and chat mode are trimmed and lowercased before the pairing check.
        String mode = cameraMode == null
                ? null : cameraMode.trim().toLowerCase(java.util.Locale.ROOT);
        if ("overhead".equals(mode)) {
            // "overhead" is sent as "orbit".
            mode = "orbit";
        }
        String chat = chatReplayMode == null
                ? null : chatReplayMode.trim().toLowerCase(java.util.Locale.ROOT);
        // For example, a camera mode with a null chat mode throws IllegalArgumentException before
        // any request.
        if ((mode == null) != (chat == null)) {
            throw new IllegalArgumentException(
                    "cameraMode and chatReplayMode must be supplied together");
        }
        // Only the death time is clamped at zero; the window bounds are sent as given.
        StringBuilder body = new StringBuilder()
                .append("{").append(jsonString("recording_session_id", recordingId))
                .append(",").append("\"death_epoch_ms\":").append(Math.max(0L, deathEpochMs))
                .append(",").append("\"window_start_ms\":").append(windowStartMs)
                .append(",").append("\"window_end_ms\":").append(windowEndMs);
        if (mode != null) {
            body.append(",").append(jsonString("camera_mode", mode))
                    .append(",\"show_killer_hud\":").append(showKillerHud)
                    .append(",\"show_victim_hud\":").append(showVictimHud)
                    .append(",").append(jsonString("chat_replay_mode", chat));
        }
        body.append("}");
        // A new random key per call: retries within this call share it, separate calls never do.
        HttpResponse response = sendWithRetries(
                "POST",
                "/v1/plugin/deathcam-web-links",
                jsonContentType,
                body.toString().getBytes(StandardCharsets.UTF_8),
                "deathcam-weblink-" + UUID.randomUUID());
        // Any status other than 201, including 4xx and a retryable status left after the last
        // attempt, gives null. Transport errors still throw.
        if (response.status() != 201) {
            return null;
        }
        return parseWatchLink(response.body());
    }

    /**
     * Mints a clip watch link for a recording window.
     *
     * @param recordingId the recording session to mint against
     * @param windowStartMs clip start in epoch milliseconds
     * @param windowEndMs clip end in epoch milliseconds
     * @param windowStartTick clip start tick
     * @param windowEndTick clip end tick
     * @param followUuid player to follow, or null/empty for none
     * @return the parsed mint result, or null when the mint was rejected
     */
    public WatchLinkMintResult mintClipLink(
            String recordingId,
            long windowStartMs,
            long windowEndMs,
            long windowStartTick,
            long windowEndTick,
            String followUuid
    ) throws IOException, InterruptedException {
        // The death anchor is placed at the midpoint of the clip window.
        long safeStartMs = Math.max(0L, windowStartMs);
        // For example, start -5 and end 100 give 0 and 100 with an anchor at 50, while start 1000
        // and end 900 give 1000, 1000 and an anchor at 1000.
        long safeEndMs = Math.max(safeStartMs, windowEndMs);
        long anchorMs = safeStartMs + (safeEndMs - safeStartMs) / 2L;
        // The start tick is clamped at zero. The end tick is the larger of the raw start and end
        // ticks, so an end before the start is raised to the start.
        StringBuilder body = new StringBuilder()
                .append("{").append(jsonString("recording_session_id", recordingId))
                .append(",").append("\"death_epoch_ms\":").append(anchorMs)
                .append(",").append("\"kind\":\"clip\"")
                .append(",").append("\"window_start_ms\":").append(safeStartMs)
                .append(",").append("\"window_end_ms\":").append(safeEndMs)
                .append(",").append("\"window_start_tick\":")
                        .append(Math.max(0L, windowStartTick))
                .append(",").append("\"window_end_tick\":")
                        .append(Math.max(windowStartTick, windowEndTick));
        // A null or empty follow UUID omits the field.
        if (followUuid != null && !followUuid.isEmpty()) {
            body.append(",").append(jsonString("follow_uuid", followUuid));
        }
        body.append("}");
        HttpResponse response = sendWithRetries(
                "POST",
                "/v1/plugin/deathcam-web-links",
                jsonContentType,
                body.toString().getBytes(StandardCharsets.UTF_8),
                "clip-weblink-" + UUID.randomUUID());
        if (response.status() != 201) {
            return null;
        }
        return parseWatchLink(response.body());
    }

    /**
     * Parses a mint response. Returns null when the token is missing or
     * appears more than once.
     */
    private static WatchLinkMintResult parseWatchLink(String body) {
        // A null body is read as "", which finds no token and returns null.
        String response = body == null ? "" : body;
        Matcher token = tokenPattern.matcher(response);
        if (!token.find()) {
            return null;
        }
        String tokenValue = token.group(1);
        if (token.find()) {
            // More than one token is ambiguous.
            return null;
        }

        // The watch URL is optional; a missing one still yields a result with just the token.
        Matcher link = watchUrlPattern.matcher(response);
        String watchUrl = link.find() ? link.group(1) : null;
        if (watchUrl != null && link.find()) {
            // More than one watch URL is ambiguous; keep only the token.
            watchUrl = null;
        }
        // WatchLinkMintResult.fromCloud receives the token and either the single URL or null.
        return WatchLinkMintResult.fromCloud(tokenValue, watchUrl);
    }

    /**
     * Asks the cloud whether a death cam window may be served. Returns true
     * only when the cloud answers 204; an inconsistent window returns false
     * without a request.
     */
    public boolean verifyDeathcamWindow(
            String recordingId,
            String recordingToken,
            long windowStartTick,
            long deathTick,
            long windowEndTick
    ) throws IOException, InterruptedException {
        // For example, start 100, death 150 and end 200 are sent. An end equal to the start, or a
        // death outside the window, returns false.
        if (windowStartTick < 0L || windowEndTick <= windowStartTick
                || deathTick < windowStartTick || deathTick > windowEndTick) {
            // Fail closed before using the credential in a request.
            return false;
        }
        // The token and recording id go through jsonString, so null values throw
        // NullPointerException.
        StringBuilder body = new StringBuilder()
                .append("{").append(jsonString("token", recordingToken))
                .append(",").append(jsonString("recording_session_id", recordingId))
                .append(",\"window_start_tick\":").append(windowStartTick)
                .append(",\"death_anchor_tick\":").append(deathTick)
                .append(",\"window_end_tick\":").append(windowEndTick)
                .append("}");
        // Retried with a random key for this call.
        HttpResponse response = sendWithRetries(
                "POST",
                "/v1/plugin/deathcam-web-links:window",
                jsonContentType,
                body.toString().getBytes(StandardCharsets.UTF_8),
                "deathcam-window-" + UUID.randomUUID());
        // Every other status, including 4xx, yields false instead of an exception.
        return response.status() == 204;
    }

    /**
     * Binds a recording session to its replay id.
     */
    public void bindReplay(String recordingId, String replayId)
            throws IOException, InterruptedException {
        // The idempotency key is derived from the recording so retries repeat the same request.
        HttpResponse response = sendWithRetries(
                "POST",
                "/v1/plugin/deathcam-web-links:bind",
                jsonContentType,
                ("{" + jsonString("recording_session_id", recordingId)
                        + "," + jsonString("replay_id", replayId) + "}")
                        .getBytes(StandardCharsets.UTF_8),
                "deathcam-bind-" + recordingId);
        // Only 200 is accepted.
        requireStatus(response, 200);
    }

    /**
     * An empty body with no content type. The key ties retries to this recording, and only 204 is
     * accepted.
     */
    public void abortRecording(String recordingId) throws IOException, InterruptedException {
        HttpResponse response = sendWithRetries(
                "POST",
                "/v1/recordings/" + recordingId + "/abort",
                "",
                new byte[0],
                "recording-abort-" + recordingId);
        requireStatus(response, 204);
    }

    /**
     * Up to getMaxAttempts tries. Retryable statuses and IOExceptions back off and try again, and
     * the last retryable response is returned rather than thrown. For example, with three
     * attempts, 503, 503, 503 returns the third 503 after two backoffs. With a limit below 1 the
     * loop never runs and null is returned.
     */
    private HttpResponse sendWithRetries(
            String method,
            String route,
            String contentType,
            byte[] body,
            String idempotencyKey
    ) throws IOException, InterruptedException {
        IOException lastIoException = null;
        HttpResponse lastResponse = null;
        for (int attempt = 1; attempt <= config.getMaxAttempts(); attempt++) {
            try {
                HttpResponse response = send(method, route, contentType, body, idempotencyKey);
                if (response.status() == 429 && isInstanceLimit(response.body())) {
                    // The instance limit is not retried.
                    throw new PlanLimitException(extractMessage(response.body()));
                }
                // On the last attempt a retryable response is handed back, so the caller's status
                // checks decide the error.
                if (!isRetryableStatus(response.status()) || attempt == config.getMaxAttempts()) {
                    return response;
                }
                lastResponse = response;
            } catch (PlanLimitException planLimit) {
                // The plan-limit exception leaves the loop at once, with no further attempts.
                throw planLimit;
            } catch (IOException exception) {
                lastIoException = exception;
                if (attempt == config.getMaxAttempts()) {
                    throw exception;
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before propagating, so callers further up still see
                // the interrupt.
                Thread.currentThread().interrupt();
                throw exception;
            }
            // Reached only after a retryable response or an IOException on a non-final attempt.
            backoff(attempt);
        }
        // Reached only when the loop body never ran.
        if (lastIoException != null) {
            throw lastIoException;
        }
        return lastResponse;
    }

    /**
     * Sends a recording completion. DUPLICATE_IN_FLIGHT answers and socket
     * timeouts are polled within the complete-request timeout; other retryable
     * failures keep the ordinary attempt limit.
     */
    private HttpResponse sendWithRetries(
            String route,
            String idempotencyKey,
            BooleanSupplier keepWaiting
    ) throws IOException, InterruptedException {
        // transientFailures counts retryable statuses and IOExceptions. inFlightChecks counts
        // DUPLICATE_IN_FLIGHT answers and socket timeouts. firstInFlightAt stays 0 until
        // awaitInFlight records the first check's time.
        int transientFailures = 0;
        int inFlightChecks = 0;
        long firstInFlightAt = 0L;
        // A null supplier behaves like the public completeRecording and keeps waiting.
        BooleanSupplier shouldWait =
                keepWaiting == null ? AlwaysTrueSupplier.INSTANCE : keepWaiting;
        while (true) {
            try {
                // Recomputed on every attempt, so a shutdown signal switches the next request to
                // the short timeout.
                Duration completeTimeout = timeoutFor(shouldWait);
                // An empty body with one fixed idempotency key, so every attempt asks about the
                // same completion.
                HttpResponse response = sendWithTimeouts(
                        "POST", route, "", new byte[0], idempotencyKey,
                        completeTimeout, completeTimeout);
                if (response.status() == 429 && isInstanceLimit(response.body())) {
                    // The instance limit is not retried.
                    throw new PlanLimitException(extractMessage(response.body()));
                }
                // An in-flight duplicate neither counts as a transient failure nor triggers
                // backoff; only awaitInFlight's poll interval spaces the checks.
                if (response.status() == 409 && isDuplicateInFlight(response.body())) {
                    if (!shouldWait.getAsBoolean()) {
                        throw new ShutdownException(
                                "ReplayCore cloud complete remained in-flight during shutdown");
                    }
                    inFlightChecks++;
                    // If awaitInFlight gives up here, its IOException is caught by the IOException
                    // handler below and counted as a transient failure. The loop therefore stops
                    // on this path only when transientFailures reaches the attempt limit.
                    firstInFlightAt = awaitInFlight(
                            inFlightChecks, firstInFlightAt, null,
                            completeTimeoutMs(), completeMaxChecks());
                    continue;
                }
                // Non-retryable answers, including 404 or other errors, go back to
                // completeRecording, whose requireStatus rejects anything but 202.
                if (!isRetryableStatus(response.status())) {
                    return response;
                }

                transientFailures++;
                // After the attempt limit the retryable response itself is returned, not an
                // exception.
                if (transientFailures >= config.getMaxAttempts()) {
                    return response;
                }
                // During shutdown the loop stops instead of backing off.
                if (!shouldWait.getAsBoolean()) {
                    throw new ShutdownException(
                            "ReplayCore cloud complete returned retryable HTTP "
                                    + response.status() + " during shutdown");
                }
            } catch (PlanLimitException planLimit) {
                throw planLimit;
            } catch (java.net.SocketTimeoutException timeout) {
                // A timed-out completion is polled like an in-flight duplicate.
                if (!shouldWait.getAsBoolean()) {
                    throw new ShutdownException(
                            "ReplayCore cloud complete timed out during shutdown",
                            timeout);
                }
                inFlightChecks++;
                // This call sits inside the catch block, so an exhausted wait throws straight out
                // of the loop. The handler must stay above the IOException one because
                // SocketTimeoutException is an IOException.
                firstInFlightAt = awaitInFlight(
                        inFlightChecks, firstInFlightAt, timeout,
                        completeTimeoutMs(), completeMaxChecks());
                continue;
            } catch (IOException exception) {
                // The shutdown check comes first, so any IOException during shutdown becomes
                // ShutdownException with the original as cause.
                if (!shouldWait.getAsBoolean()) {
                    throw new ShutdownException(
                            "ReplayCore cloud complete failed during shutdown",
                            exception);
                }
                transientFailures++;
                if (transientFailures >= config.getMaxAttempts()) {
                    throw exception;
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw exception;
            }
            // Only transient failures reach the backoff. Both in-flight paths continue early,
            // because awaitInFlight has already slept.
            backoff(transientFailures);
        }
    }

    /**
     * Sleeps between in-flight checks, or throws once the check count or elapsed time is used up.
     * With a 30000 ms timeout, the first check sleeps min(2000, 30000) = 2000 ms, and at 29500 ms
     * elapsed it sleeps 500 ms.
     */
    private long awaitInFlight(
            int inFlightChecks,
            long firstInFlightAt,
            IOException cause,
            long timeoutMs,
            int maxChecks
    ) throws IOException, InterruptedException {
        long now = System.currentTimeMillis();
        // The first call passes 0 and the current time becomes the start. The caller keeps the
        // returned value for later checks.
        long firstAt = firstInFlightAt == 0L ? now : firstInFlightAt;
        long elapsed = Math.max(0L, now - firstAt);
        // Both limits are exclusive. Check number maxChecks + 1, or any elapsed time past the
        // timeout, ends the wait.
        if (inFlightChecks > maxChecks || elapsed > timeoutMs) {
            IOException exhausted = new IOException(
                    "ReplayCore cloud complete remained in-flight after "
                            + inFlightChecks + " checks over " + elapsed + "ms");
            if (cause != null) {
                exhausted.initCause(cause);
            }
            throw exhausted;
        }
        // Never sleeps past the remaining time and never less than 1 ms.
        sleeper.sleep(Math.min(
                pollIntervalMs, Math.max(1L, timeoutMs - elapsed)));
        return firstAt;
    }

    /**
     * Clamped to at least 1 ms, so a zero setting never reaches the connection as an unlimited
     * timeout.
     */
    private Duration timeoutFor(BooleanSupplier shouldWait) {
        Duration timeout = shouldWait.getAsBoolean()
                ? config.getCompleteRequestTimeout()
                : UploadConfig.SHORT_TIMEOUT;
        return Duration.ofMillis(Math.max(1L, timeout.toMillis()));
    }

    /**
     * Same 1 ms floor as timeoutFor, used for the elapsed-time limit in awaitInFlight.
     */
    private long completeTimeoutMs() {
        return Math.max(1L, config.getCompleteRequestTimeout().toMillis());
    }

    private int completeMaxChecks() {
        // One check per poll interval across the timeout, but never fewer than minCompleteChecks.
        long scaled = (completeTimeoutMs() + pollIntervalMs - 1L) / pollIntervalMs + 1L;
        // For example, a 300000 ms timeout gives 150 + 1 = 151 checks, while 30000 ms gives 16,
        // which the floor raises to 60.
        return (int) Math.min(
                Integer.MAX_VALUE,
                Math.max(minCompleteChecks, scaled));
    }

    /**
     * One attempt with the ordinary request timeout used for both connect and read.
     */
    private HttpResponse send(
            String method,
            String route,
            String contentType,
            byte[] body,
            String idempotencyKey
    ) throws IOException, InterruptedException {
        return sendWithTimeouts(
                method,
                route,
                contentType,
                body,
                idempotencyKey,
                config.getRequestTimeout(),
                config.getRequestTimeout());
    }

    /**
     * Uses the default response cap and no extra headers, which is what every call except the
     * configuration ones needs.
     */
    private HttpResponse sendWithTimeouts(
            String method,
            String route,
            String contentType,
            byte[] body,
            String idempotencyKey,
            Duration connectTimeout,
            Duration readTimeout
    ) throws IOException, InterruptedException {
        return sendWithTimeouts(
                method, route, contentType, body, idempotencyKey,
                connectTimeout, readTimeout, maxResponseBytes, java.util.Collections.<String, String>emptyMap());
    }

    /**
     * The single place where requests are assembled and handed to the transport.
     */
    private HttpResponse sendWithTimeouts(
            String method,
            String route,
            String contentType,
            byte[] body,
            String idempotencyKey,
            Duration connectTimeout,
            Duration readTimeout,
            int responseLimit,
            Map<String, String> requestHeaders
    ) throws IOException, InterruptedException {
        // Routes start with a slash, so URI.resolve keeps only the base URI's scheme and
        // authority, replaces its path, and keeps any query the route carries.
        URI uri = config.getApiBaseUri().resolve(route);
        HttpTransport.HttpRequest request = new HttpTransport.HttpRequest(
                uri,
                method.toUpperCase(Locale.ROOT),
                body,
                toMillisInt(connectTimeout),
                toMillisInt(readTimeout),
                responseLimit);
        // HttpRequest keeps headers in insertion order, and a later header with the same name
        // replaces the earlier value.
        request.addHeader("User-Agent", userAgent);
        if (contentType != null && contentType.trim().length() > 0) {
            request.addHeader("Content-Type", contentType);
        }
        if (idempotencyKey != null && idempotencyKey.trim().length() > 0) {
            request.addHeader("Idempotency-Key", idempotencyKey);
        }
        // The extra headers are added before signing, after the idempotency key.
        if (requestHeaders != null) {
            for (Map.Entry<String, String> header
                    : requestHeaders.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // Signing comes last. The signer writes its headers through request::addHeader, using the
        // resolved URI, the method, the content type ("" when null) and the exact body bytes.
        requestSigner.addSignatureHeaders(
                request::addHeader,
                uri,
                method,
                contentType == null ? "" : contentType,
                body);
        return transport.send(request);
    }

    /**
     * The base delay doubles from 250 ms per attempt up to 4000 ms: 250, 500, 1000, 2000, then
     * 4000 from attempt 5 on. So the 5000 ms cap is never reached.
     */
    private void backoff(int attempt) throws InterruptedException {
        long baseMs = Math.min(5_000L, 250L << Math.min(attempt - 1, 4));
        // Jitter is 50 to 199 ms because the upper bound of nextLong is exclusive.
        long jitterMs = ThreadLocalRandom.current().nextLong(50L, 200L);
        sleeper.sleep(baseMs + jitterMs);
    }

    /**
     * HttpURLConnection treats 0 as an infinite timeout, so zero or negative durations become 1
     * ms. Values above Integer.MAX_VALUE are capped.
     */
    private static int toMillisInt(Duration duration) {
        long millis = Math.max(1L, duration.toMillis());
        return (int) Math.min(Integer.MAX_VALUE, millis);
    }

    /**
     * Request timeout, too-early, rate-limit and the listed 5xx codes are retried. Other 5xx
     * codes, such as 501, are returned at once.
     */
    private static boolean isRetryableStatus(int status) {
        return status == 408 || status == 425 || status == 429
                || status == 500 || status == 502 || status == 503 || status == 504;
    }

    /**
     * Matches the machine-readable INSTANCE_LIMIT error code; such answers
     * are not retried.
     */
    static boolean isInstanceLimit(String body) {
        return body != null && instanceLimitPattern.matcher(body).find();
    }

    /**
     * The error-code checks all return false for a null body, and match the code anywhere in the
     * text.
     */
    static boolean isIdentityCollision(String body) {
        return body != null
                && identityCollisionPattern.matcher(body).find();
    }

    static boolean isServerRemoved(String body) {
        return body != null && serverRemovedPattern.matcher(body).find();
    }

    static boolean isCredentialMismatch(String body) {
        return body != null
                && credentialMismatchPattern.matcher(body).find();
    }

    static boolean isDuplicateInFlight(String body) {
        return body != null && duplicateInFlightPattern.matcher(body).find();
    }

    /** Best-effort extraction of the upstream human message for the PlanLimitException. */
    static String extractMessage(String body) {
        if (body == null) {
            return "";
        }
        // Returns the first "message" value. An escaped quote ends the capture early, and a
        // missing field gives "".
        Matcher matcher = messagePattern.matcher(body);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Returns quietly when the status is in the accepted list. With an empty list it always
     * throws.
     */
    private static void requireStatus(HttpResponse response, int... acceptedStatuses)
            throws IOException {
        for (int acceptedStatus : acceptedStatuses) {
            if (response.status() == acceptedStatus) {
                return;
            }
        }
        // A 422 is singled out as permanent so callers can tell it from other failures. The body
        // text is included in the message.
        if (response.status() == 422) {
            throw new ManagedConfigException(
                    "ReplayCore cloud returned permanent HTTP 422: "
                            + response.body());
        }
        throw new IOException(
                "ReplayCore cloud returned HTTP " + response.status() + ": " + response.body());
    }

    /**
     * A 401 that is not CONFIG_AUTH_FAILED falls through to requireStatus and becomes a plain
     * IOException.
     */
    private void requireConfigStatus(
            HttpResponse response,
            int... acceptedStatuses
    ) throws IOException {
        if (
                response.status() == 401
                        && response.body() != null
                        && authFailedPattern.matcher(response.body()).find()
        ) {
            // A reset credential is reported as a credential problem.
            throw new ConfigCredentialException(
                    "the server configuration credential was reset"
                            + (credential == null ? "" : "; confirm code "
                                    + credential.shortFingerprint()
                                    + " in the Dashboard"));
        }
        requireStatus(response, acceptedStatuses);
    }

    /**
     * Uses the first match. A null body is read as "" and throws the missing-field IOException.
     */
    private static String extractGroup(String body, Pattern pattern, String fieldName)
            throws IOException {
        Matcher matcher = pattern.matcher(body == null ? "" : body);
        if (!matcher.find()) {
            throw new IOException("ReplayCore cloud response did not include " + fieldName);
        }
        return matcher.group(1);
    }

    /**
     * Form encoding turns spaces into '+' and percent-encodes reserved characters, making the
     * value usable as a query parameter.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException("UTF-8 is unavailable", exception);
        }
    }

    /**
     * The field name is inserted unescaped, so only literal names may be passed. The value must be
     * non-null.
     */
    private static String jsonString(String name, String value) {
        return "\"" + name + "\":\"" + escapeJson(value) + "\"";
    }

    private static String jsonInt(String name, int value) {
        return "\"" + name + "\":" + value;
    }

    /**
     * Escapes quotes, backslashes and all control characters below 0x20. Other characters,
     * non-ASCII ones included, pass through and become UTF-8 when the body is encoded.
     */
    private static String escapeJson(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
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
                default:
                    if (character < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) character));
                    } else {
                        escaped.append(character);
                    }
            }
        }
        return escaped.toString();
    }

    /**
     * The first 32 characters of the digest of the fingerprint's UTF-8 bytes. The register key is
     * therefore stable for one fingerprint without carrying the fingerprint itself.
     */
    private static String fingerprintKey(String serverFingerprint) {
        return RequestSigner.sha256Hex(serverFingerprint.getBytes(StandardCharsets.UTF_8))
                .substring(0, 32);
    }

    /**
     * Result of recording create. Both flags are false unless the create response set them to
     * true.
     */
    public static final class CreatedRecording {
        private final String recordingId;
        // True when the server reported this recording as already complete.
        private final boolean alreadyComplete;
        // True when the server reported this recording as still completing.
        private final boolean completing;

        public CreatedRecording(String recordingId) {
            this(recordingId, false, false);
        }

        public CreatedRecording(String recordingId, boolean alreadyComplete) {
            this(recordingId, alreadyComplete, false);
        }

        public CreatedRecording(String recordingId, boolean alreadyComplete, boolean completing) {
            this.recordingId = recordingId;
            this.alreadyComplete = alreadyComplete;
            this.completing = completing;
        }

        public String recordingId() {
            return recordingId;
        }

        public boolean alreadyComplete() {
            return alreadyComplete;
        }

        public boolean completing() {
            return completing;
        }
    }

    /**
     * The managed state is always one of "active", "unclaimed" or "pending-owner-approval",
     * because register rejects anything else.
     */
    public static final class ServerRegistration {
        private final String serverId;
        private final String managedState;

        ServerRegistration(String serverId, String managedState) {
            this.serverId = serverId;
            this.managedState = managedState;
        }

        public String serverId() {
            return serverId;
        }

        public String managedState() {
            return managedState;
        }

        /**
         * True only for "active"; both other states return false.
         */
        public boolean isActive() {
            return "active".equals(managedState);
        }
    }

    /**
     * Holds the replay id read from a 202 completion response.
     */
    public static final class ReplayCompletion {
        private final String replayId;

        public ReplayCompletion(String replayId) {
            this.replayId = replayId;
        }

        public String replayId() {
            return replayId;
        }
    }

    /**
     * Seam between request building and network I/O. Tests supply their own transport through the
     * package-private constructors.
     */
    interface HttpTransport {
        HttpResponse send(HttpRequest request) throws IOException, InterruptedException;

        /**
         * Carries everything the transport needs: target, method, body, timeouts in ms, response
         * cap and ordered headers.
         */
        final class HttpRequest {
            final URI uri;
            final String method;
            final byte[] body;
            final int connectTimeoutMs;
            final int readTimeoutMs;
            final int maxResponseBytes;
            /**
             * Filled by addHeader before the request is sent. Header order follows first
             * insertion.
             */
            final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

            /**
             * Uses the client's default 2 MiB response cap.
             */
            HttpRequest(URI uri, String method, byte[] body, int connectTimeoutMs, int readTimeoutMs) {
                this(uri, method, body, connectTimeoutMs, readTimeoutMs, ReplayCoreCloudClient.maxResponseBytes);
            }

            HttpRequest(
                    URI uri,
                    String method,
                    byte[] body,
                    int connectTimeoutMs,
                    int readTimeoutMs,
                    int maxResponseBytes
            ) {
                this.uri = uri;
                this.method = method;
                this.body = body;
                this.connectTimeoutMs = connectTimeoutMs;
                this.readTimeoutMs = readTimeoutMs;
                // Zero is allowed, and then any non-empty response body exceeds the limit.
                // Negative values are rejected here.
                if (maxResponseBytes < 0) {
                    throw new IllegalArgumentException(
                            "maxResponseBytes must not be negative");
                }
                this.maxResponseBytes = maxResponseBytes;
            }

            void addHeader(String name, String value) {
                headers.put(name, value);
            }
        }
    }

    /**
     * Status, response body and ETag header as the transport returned them. The body is "" when
     * the connection gave no stream, and the ETag is null when the header is missing.
     */
    static final class HttpResponse {
        private final int status;
        private final String body;
        private final String etag;

        HttpResponse(int status, String body) {
            this(status, body, null);
        }

        HttpResponse(int status, String body, String etag) {
            this.status = status;
            this.body = body;
            this.etag = etag;
        }

        int status() {
            return status;
        }

        String body() {
            return body;
        }

        String etag() {
            return etag;
        }
    }

    /**
     * Configuration fetch outcome. The constructor throws IOException for a malformed ETag.
     */
    static final class ConfigFetchResult {
        private final int status;
        private final String body;
        private final String etag;

        ConfigFetchResult(int status, String body, String etag)
                throws IOException {
            this.status = status;
            // A null body becomes "", so callers can read it without null checks after a 304.
            this.body = body == null ? "" : body;
            // A null ETag stays null. Any other value must pass validateEtag.
            this.etag = etag == null ? null : validateEtag(etag);
        }

        int status() {
            return status;
        }

        String body() {
            return body;
        }

        String etag() {
            return etag;
        }
    }

    /**
     * Validated import outcome. Hash, flags and disposition have already passed the checks in
     * importConfig.
     */
    static final class ConfigImportResult {
        private final String hash;
        private final boolean created;
        private final boolean reviewRequired;
        private final String disposition;

        ConfigImportResult(
                String hash,
                boolean created,
                boolean reviewRequired,
                String disposition
        ) {
            this.hash = hash;
            this.created = created;
            this.reviewRequired = reviewRequired;
            this.disposition = disposition;
        }

        String hash() {
            return hash;
        }

        boolean created() {
            return created;
        }

        boolean reviewRequired() {
            return reviewRequired;
        }

        String disposition() {
            return disposition;
        }
    }

    /**
     * Lets tests replace real sleeping in backoff and awaitInFlight.
     */
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    /**
     * Real sleeping via Thread.sleep, which throws InterruptedException when the thread is
     * interrupted.
     */
    private static final class ThreadSleeper implements Sleeper {
        @Override
        public void sleep(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }
    }

    /**
     * Default keep-waiting supplier for completion. It never signals shutdown.
     */
    private enum AlwaysTrueSupplier implements BooleanSupplier {
        INSTANCE;

        @Override
        public boolean getAsBoolean() {
            return true;
        }
    }

    /**
     * Raised only by the completion loop once waiting is no longer wanted. As an IOException, it
     * is also caught by handlers for that type.
     */
    static final class ShutdownException extends IOException {
        ShutdownException(String message) {
            super(message);
        }

        ShutdownException(String message, IOException cause) {
            super(message, cause);
        }
    }

    /**
     * Sends one request per call over HttpURLConnection and reads a size-capped response.
     */
    static final class HttpUrlConnectionTransport implements HttpTransport {
        HttpUrlConnectionTransport(long requestTimeoutMs) {
            // Timeouts are taken from each HttpRequest.
        }

        @Override
        public HttpResponse send(HttpRequest request) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) request.uri.toURL().openConnection();
            try {
                connection.setConnectTimeout(request.connectTimeoutMs);
                connection.setReadTimeout(request.readTimeoutMs);
                // Redirects are not followed, so a 3xx status comes back to the client's status
                // checks as is.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(request.method);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                byte[] body = request.body;
                // Output is enabled only for a non-empty body, so GETs and empty POSTs send no
                // content.
                if (body != null && body.length > 0) {
                    connection.setDoOutput(true);
                    // Fixed-length streaming sends exactly body.length bytes instead of buffering
                    // the whole request inside the connection.
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream outputStream = connection.getOutputStream();
                    try {
                        outputStream.write(body);
                    } finally {
                        outputStream.close();
                    }
                }
                // getResponseCode completes the exchange. The response is then read according to
                // that status.
                int status = connection.getResponseCode();
                String responseBody = readBody(connection, status, request.maxResponseBytes);
                // The ETag header is passed along raw. ConfigFetchResult validates it later.
                return new HttpResponse(
                        status,
                        responseBody,
                        connection.getHeaderField("ETag"));
            } finally {
                // Disconnecting in finally releases the connection on success and on every
                // exception path.
                connection.disconnect();
            }
        }

        /**
         * Enforces the response cap twice: against the declared length before reading, and against
         * the bytes actually read.
         */
        private static String readBody(
                HttpURLConnection connection,
                int status,
                int maxResponseBytes
        ) throws IOException {
            // An unknown length is reported as -1 and passes this check. The streamed count below
            // still applies.
            long declaredLength = connection.getContentLengthLong();
            if (declaredLength > maxResponseBytes) {
                throw new IOException(
                        "ReplayCore cloud response exceeds the safe size limit");
            }
            // Statuses of 400 and above are read from the error stream, so error bodies with codes
            // such as INSTANCE_LIMIT can still be matched.
            InputStream inputStream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            // A connection with no stream yields an empty body instead of an error.
            if (inputStream == null) {
                return "";
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    // The check runs before each write, so at most maxResponseBytes bytes are ever
                    // buffered. With the 2 MiB cap, a chunk that would bring the total to 2097153
                    // bytes throws.
                    if (output.size() + read > maxResponseBytes) {
                        throw new IOException(
                                "ReplayCore cloud response exceeds the safe size limit");
                    }
                    output.write(buffer, 0, read);
                }
            } finally {
                inputStream.close();
            }
            // The bytes are decoded as UTF-8, whatever charset the response declares.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
