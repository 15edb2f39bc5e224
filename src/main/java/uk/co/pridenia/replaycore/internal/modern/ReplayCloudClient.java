/*
 * Signs and sends HTTP calls to a replay cloud API. It registers and releases the server, creates
 * recordings, uploads their numbered parts, completes or aborts them, mints and binds watch links,
 * and fetches, acknowledges or imports managed configuration. Each public call builds its JSON or
 * byte body by hand and goes through sendWithRetry, completeWithRetry or a single
 * sendOnce/sendRequest. sendRequest adds headers, signs with RequestSigner and hands the request
 * to an HttpTransport. Replies are read with regular expressions, except the import reply, which
 * JsonCodec parses. All collaborators are final per instance, and reconfigure returns a new
 * instance that keeps the same identity, credential and boot id.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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

import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;

/**
 * Every field is final and set in the constructor, so calls on one instance share only the
 * injected transport, signer, sleeper and credential store, never mutable state of this class.
 */
public final class ReplayCloudClient {

    private static final String API_VERSION = "v1";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String OCTET_STREAM_CONTENT_TYPE = "application/octet-stream";
    private static final int MAX_PARTICIPANTS = 512;
    /**
     * Each response pattern is applied with find() to the raw body text. It matches the first
     * occurrence anywhere in the text, including inside nested objects. Capturing groups stop at
     * the next double quote.
     */
    private static final Pattern SERVER_ID_PATTERN =
            Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RECORDING_ID_PATTERN =
            Pattern.compile("\"recording_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ALREADY_COMPLETE_PATTERN =
            Pattern.compile("\"already_complete\"\\s*:\\s*true");
    private static final Pattern COMPLETING_PATTERN =
            Pattern.compile("\"completing\"\\s*:\\s*true");
    private static final Pattern REPLAY_ID_PATTERN =
            Pattern.compile("\"replay_id\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * A watch-link token must be 22 to 64 characters drawn from letters, digits, underscore and
     * hyphen. Anything else fails to match, and parseWatchLink then returns null.
     */
    private static final Pattern TOKEN_PATTERN =
            Pattern.compile("\"token\"\\s*:\\s*\"([A-Za-z0-9_-]{22,64})\"");
    /**
     * A watch URL is 1 to 2048 characters with no double quote or backslash. A URL written with
     * JSON escapes does not match, so the link is returned without a URL.
     */
    private static final Pattern WATCH_URL_PATTERN =
            Pattern.compile("\"watch_url\"\\s*:\\s*\"([^\"\\\\]{1,2048})\"");
    /**
     * The error-code patterns below are only consulted after a caller has seen a specific status,
     * for example 429 for INSTANCE_LIMIT or 409 for DUPLICATE_IN_FLIGHT.
     */
    private static final Pattern INSTANCE_LIMIT_PATTERN =
            Pattern.compile("\"code\"\\s*:\\s*\"INSTANCE_LIMIT\"");
    private static final Pattern IDENTITY_COLLISION_PATTERN =
            Pattern.compile("\"code\"\\s*:\\s*\"SERVER_IDENTITY_COLLISION\"");
    private static final Pattern SERVER_REMOVED_PATTERN =
            Pattern.compile("\"code\"\\s*:\\s*\"SERVER_REMOVED\"");
    private static final Pattern CREDENTIAL_MISMATCH_PATTERN =
            Pattern.compile("\"code\"\\s*:\\s*\"CONFIG_CREDENTIAL_MISMATCH\"");
    private static final Pattern AUTH_FAILED_PATTERN =
            Pattern.compile("\"code\"\\s*:\\s*\"CONFIG_AUTH_FAILED\"");
    /**
     * Only lowercase letters and hyphens are captured. A state in any other form does not match,
     * and registerServer then falls back to "unclaimed".
     */
    private static final Pattern MANAGED_STATE_PATTERN =
            Pattern.compile("\"managed_configuration_state\"\\s*:\\s*\"([a-z-]+)\"");
    /**
     * Accepts only a weak ETag of the form W/"<digits>-<64 lowercase hex>". For example, a
     * two-digit prefix gives 71 characters, well inside the 128-character cap in validateEtag.
     */
    private static final java.util.regex.Pattern ETAG_PATTERN =
            java.util.regex.Pattern.compile("W/\"[0-9]+-[a-f0-9]{64}\"");
    private static final java.util.regex.Pattern SHA256_HEX_PATTERN =
            java.util.regex.Pattern.compile("[a-f0-9]{64}");
    private static final Pattern DUPLICATE_IN_FLIGHT_PATTERN =
            Pattern.compile("\"code\"\\s*:\\s*\"DUPLICATE_IN_FLIGHT\"");
    private static final Pattern MESSAGE_PATTERN =
            Pattern.compile("\"message\"\\s*:\\s*\"([^\"]*)\"");
    /**
     * Floor on the number of in-flight polls in completeMaxChecks, used even when the complete
     * timeout is short.
     */
    private static final int MIN_COMPLETE_CHECKS = 60;
    /**
     * Upper bound on each wait between completion polls. pauseForCompletePoll shortens it when
     * less budget remains.
     */
    private static final long COMPLETE_POLL_INTERVAL_MS = 2_000L;
    /**
     * 2 MiB cap on any response body read by UrlConnectionTransport, unless a call passes its own
     * cap.
     */
    private static final int DEFAULT_MAX_RESPONSE_BYTES = 2_097_152;
    /**
     * 448 KiB (458,752 bytes). It caps both the configuration fetch response and the configuration
     * import request body.
     */
    static final int CONFIG_MAX_RESPONSE_BYTES = 448 * 1024;
    private static final String USER_AGENT = "ReplayCore-Recorder/v1";
    private final ReplayUploadConfig config;
    private final HttpTransport transport;
    private final RequestSigner signer;
    private final Sleeper sleeper;
    private final ConfigCredentialStore credential;
    /**
     * Random per client chain. reconfigure passes it on, so registerServer and releaseServer
     * report the same boot_id across reconfigurations.
     */
    private final String bootId;
    /**
     * Byte limit for the UTF-8 "name" field that truncateUtf8 enforces at registration.
     */
    private static final int MAX_NAME_BYTES = 128;

    /**
     * The public constructors use the real UrlConnectionTransport and ThreadSleeper. Without a
     * credential store, every managed-configuration call fails in credentialHeaders.
     */
    public ReplayCloudClient(ReplayUploadConfig config) {
        this(config, (ConfigCredentialStore) null);
    }

    public ReplayCloudClient(ReplayUploadConfig config, ConfigCredentialStore credential) {
        this(
                config,
                new UrlConnectionTransport(config.getRequestTimeout().toMillis()),
                new ThreadSleeper(),
                credential,
                UUID.randomUUID().toString());
    }

    /**
     * When this is false, fetchConfig, acknowledgeConfig and importConfig throw IOException before
     * sending anything.
     */
    boolean hasConfigCredential() {
        return credential != null;
    }

    /**
     * Package-private constructors let a caller inject a transport and sleeper, while the boot id
     * stays random.
     */
    ReplayCloudClient(ReplayUploadConfig config, HttpTransport transport) {
        this(config, transport, new ThreadSleeper(), null);
    }

    ReplayCloudClient(ReplayUploadConfig config, HttpTransport transport, Sleeper sleeper) {
        this(config, transport, sleeper, null);
    }

    ReplayCloudClient(
            ReplayUploadConfig config,
            HttpTransport transport,
            Sleeper sleeper,
            ConfigCredentialStore credential) {
        this(config, transport, sleeper, credential, UUID.randomUUID().toString());
    }

    /**
     * Every constructor ends here. Null config, transport, sleeper or boot id throws
     * NullPointerException, but the credential store may be null. The signer is built once from
     * the config's tenant, key and secret, so those values cannot change for this instance.
     */
    private ReplayCloudClient(
            ReplayUploadConfig config,
            HttpTransport transport,
            Sleeper sleeper,
            ConfigCredentialStore credential,
            String bootId) {
        this.config = Objects.requireNonNull(config, "config");
        this.transport = Objects.requireNonNull(transport, "http");
        this.sleeper = Objects.requireNonNull(sleeper, "sleeper");
        this.credential = credential;
        this.bootId = Objects.requireNonNull(bootId, "bootId");
        this.signer = new RequestSigner(
                API_VERSION,
                config.getTenantId(),
                config.getKeyId(),
                config.getSigningSecret());
    }

    /**
     * Public variant that builds a fresh UrlConnectionTransport from the replacement's request
     * timeout.
     */
    public ReplayCloudClient reconfigure(ReplayUploadConfig replacement) {
        return reconfigure(replacement, new UrlConnectionTransport(replacement.getRequestTimeout().toMillis()));
    }

    /**
     * Only non-identity settings may change. Tenant, key id and server fingerprint are compared
     * with equals, and the signing secret is compared by content with Arrays.equals. The new
     * client keeps this one's credential and boot id, but always gets a new ThreadSleeper, even if
     * this client was built with an injected sleeper.
     */
    ReplayCloudClient reconfigure(ReplayUploadConfig replacement, HttpTransport replacementTransport) {
        Objects.requireNonNull(replacement, "replacement");
        if (!config.getTenantId().equals(replacement.getTenantId())
                || !config.getKeyId().equals(replacement.getKeyId())
                || !config.getServerFingerprint().equals(replacement.getServerFingerprint())
                || !java.util.Arrays.equals(config.getSigningSecret(), replacement.getSigningSecret())) {
            throw new IllegalArgumentException(
                    "reconfigured cloud transport must preserve server identity");
        }
        return new ReplayCloudClient(
                replacement,
                Objects.requireNonNull(replacementTransport, "replacementTransport"),
                new ThreadSleeper(),
                credential,
                bootId);
    }

    /**
     * Convenience wrapper that drops the managed state and keeps only the server id.
     */
    public String registerServerId() throws IOException, InterruptedException {
        return registerServer().getServerId();
    }

    /**
     * Registers the server identity and reports its managed-configuration state.
     */
    public ServerRegistration registerServer() throws IOException, InterruptedException {
        // The queue depth goes out as player_count only when it is zero or more. A value such as
        // -1 leaves the field out entirely.
        int playerCount = config.getQueueDepth();
        StringBuilder body = new StringBuilder(160)
                .append("{")
                .append(jsonStringField("server_fingerprint", config.getServerFingerprint())).append(",")
                .append(jsonStringField("boot_id", bootId)).append(",")
                .append(jsonStringField("name", truncateUtf8(config.getClientFingerprint()))).append(",")
                .append(jsonStringField("platform", config.getPlatform())).append(",")
                .append(jsonStringField("mc_version", config.getMinecraftVersion())).append(",")
                .append(jsonStringField("plugin_version", config.getLabel()));
        // Only credential.sha256Hex() goes into the registration body. The raw credential travels
        // only as a header on the managed-configuration calls.
        if (credential != null) {
            body.append(",").append(jsonStringField("config_credential_sha256", credential.sha256Hex()));
        }
        if (playerCount >= 0) {
            body.append(",").append(jsonIntField("player_count", playerCount));
        }
        body.append("}");

        HttpResponse response;
        try {
            // The idempotency key comes from the server fingerprint. Every retry and every later
            // registration of the same server therefore sends the same "server-register-" key,
            // followed by 32 characters of digest.
            response = sendWithRetry(
                    "POST",
                    "/v1/servers/register",
                    JSON_CONTENT_TYPE,
                    body.toString().getBytes(StandardCharsets.UTF_8),
                    "server-register-" + shortDigest(config.getServerFingerprint()));
        } catch (InstanceLimitException exception) {
            // An instance-limit refusal is passed on as is. Every other IOException, including one
            // thrown after the last retry, becomes a TransientCloudException.
            throw exception;
        } catch (IOException exception) {
            throw new TransientCloudException(
                    "server registration is temporarily unavailable",
                    exception);
        }
        // The status checks run in a fixed order: the two 409 codes first, then the 403 removal,
        // then statuses that were still retryable after sendWithRetry ran out of attempts. Any
        // other status except 200 or 201 is an identity rejection, so specific codes always win
        // over the generic cases.
        if (response.getStatusCode() == 409 && isIdentityCollision(response.getBody())) {
            throw new ManagedConfigIoException(
                    "this installation identity is already active");
        }
        if (response.getStatusCode() == 409 && isCredentialMismatch(response.getBody())) {
            throw new CredentialIoException(
                    "this server is bound to another private configuration credential"
                            + (credential == null ? "" : "; confirm code "
                            + credential.shortFingerprint() + " in the Dashboard"));
        }
        if (response.getStatusCode() == 403 && isServerRemoved(response.getBody())) {
            throw new ArchiveIoException("this server was removed in the Dashboard");
        }
        if (isRetryableStatus(response.getStatusCode())) {
            throw new TransientCloudException(
                    "server registration returned retryable HTTP " + response.getStatusCode());
        }
        if (response.getStatusCode() != 201 && response.getStatusCode() != 200) {
            throw new IdentityIoException(
                    "server registration was rejected with HTTP " + response.getStatusCode());
        }
        // A missing id throws IOException. A missing state counts as "unclaimed". Any state other
        // than active, unclaimed or pending-owner-approval is rejected.
        String serverId = requireMatch(response.getBody(), SERVER_ID_PATTERN, "server id");
        Matcher stateMatcher = MANAGED_STATE_PATTERN.matcher(response.getBody());
        String state = stateMatcher.find() ? stateMatcher.group(1) : "unclaimed";
        if (!"active".equals(state)
                && !"unclaimed".equals(state)
                && !"pending-owner-approval".equals(state)) {
            throw new IdentityIoException("ReplayCore cloud returned an unsupported managed configuration state");
        }
        return new ServerRegistration(serverId, state);
    }

    /**
     * Trims the value, treating null as an empty string, then keeps whole code points until the
     * next one would pass 128 UTF-8 bytes. For example, 127 ASCII characters followed by "é" (2
     * bytes) gives 129 bytes, so the result stops at the 127 ASCII characters. A surrogate pair is
     * always kept or dropped as one 4-byte character.
     */
    private static String truncateUtf8(String value) {
        String source = value == null ? "" : value.trim();
        if (source.getBytes(StandardCharsets.UTF_8).length <= MAX_NAME_BYTES) {
            return source;
        }
        StringBuilder output = new StringBuilder(source.length());
        int bytes = 0;
        for (int index = 0; index < source.length();) {
            int codePoint = source.codePointAt(index);
            String character = new String(Character.toChars(codePoint));
            int characterBytes = character.getBytes(StandardCharsets.UTF_8).length;
            if (bytes + characterBytes > MAX_NAME_BYTES) break;
            output.append(character);
            bytes += characterBytes;
            index += Character.charCount(codePoint);
        }
        return output.toString();
    }

    /**
     * Sends a single signed GET with no retry and returns the raw status, leaving the caller to
     * interpret values such as 401.
     */
    public int probeAuth() throws IOException, InterruptedException {
        return sendOnce("GET", "/v1/plugin/auth-probe", "", new byte[0], null).getStatusCode();
    }

    /**
     * A single attempt with no retry. A 404 is accepted alongside 204, so releasing a server the
     * cloud no longer knows does not throw.
     */
    public void releaseServer() throws IOException, InterruptedException {
        expectStatus(sendOnce(
                "POST",
                "/v1/servers/release",
                JSON_CONTENT_TYPE,
                ("{" + jsonStringField("server_fingerprint", config.getServerFingerprint())
                        + "," + jsonStringField("boot_id", bootId) + "}")
                        .getBytes(StandardCharsets.UTF_8),
                null), 204, 404);
    }

    /**
     * A single attempt. The credential header is built first, so a missing credential fails before
     * the ETag or server id is checked. A non-blank ETag must pass validateEtag and is sent as
     * If-None-Match, so a 304 reply means unchanged. The response is capped at 448 KiB.
     */
    ConfigFetchResult fetchConfig(String server, String etag)
            throws IOException, InterruptedException {
        java.util.LinkedHashMap<String, String> headers = credentialHeaders();
        if (etag != null && !etag.trim().isEmpty()) {
            headers.put("If-None-Match", validateEtag(etag));
        }
        validateServerId(server);
        HttpResponse response = sendRequest(
                "GET",
                "/v1/plugin/config",
                "",
                new byte[0],
                null,
                config.getRequestTimeout(),
                config.getRequestTimeout(),
                CONFIG_MAX_RESPONSE_BYTES,
                headers);
        // checkResponse turns a 401 carrying CONFIG_AUTH_FAILED into a credential error before the
        // normal status check.
        checkResponse(response, 200, 304);
        // ConfigFetchResult validates the returned ETag again, so a malformed ETag from the cloud
        // makes this call throw IOException.
        return new ConfigFetchResult(response.getStatusCode(), response.getBody(), response.getEtag());
    }

    /**
     * The acknowledgement body must be 1 byte to 64 KiB, the call is sent once, and only 204
     * counts as success.
     */
    void acknowledgeConfig(String server, byte[] body) throws IOException, InterruptedException {
        validateServerId(server);
        checkResponse(
                sendRequest(
                        "POST",
                        "/v1/plugin/config/ack",
                        JSON_CONTENT_TYPE,
                        requireSafeSize(body, 64 * 1024, "configuration acknowledgement"),
                        null,
                        config.getRequestTimeout(),
                        config.getRequestTimeout(),
                        DEFAULT_MAX_RESPONSE_BYTES,
                        credentialHeaders()),
                204);
    }

    /**
     * PUT of a configuration body of 1 byte to 448 KiB, sent once. It expects 202, and the reply
     * is parsed as JSON instead of being matched with regular expressions.
     */
    ConfigImportResult importConfig(String server, byte[] body)
            throws IOException, InterruptedException {
        validateServerId(server);
        HttpResponse response = sendRequest(
                "PUT",
                "/v1/plugin/config/import",
                JSON_CONTENT_TYPE,
                requireSafeSize(body, CONFIG_MAX_RESPONSE_BYTES, "configuration import"),
                null,
                config.getRequestTimeout(),
                config.getRequestTimeout(),
                DEFAULT_MAX_RESPONSE_BYTES,
                credentialHeaders());
        checkResponse(response, 202);
        Object parsed = JsonCodec.parse(response.getBody());
        if (!(parsed instanceof java.util.Map<?, ?>)) {
            throw new IOException("ReplayCore configuration import response is invalid");
        }
        java.util.Map<?, ?> map = (java.util.Map<?, ?>) parsed;
        // The reply must be a map with exactly these four keys and the expected value types. A
        // fifth field, or a hash that is not 64 lowercase hex characters, rejects the whole reply.
        if (map.size() != 4
                || !map.containsKey("hash")
                || !map.containsKey("created")
                || !map.containsKey("reviewRequired")
                || !map.containsKey("disposition")
                || !(map.get("hash") instanceof String)
                || !SHA256_HEX_PATTERN.matcher((String) map.get("hash")).matches()
                || !(map.get("created") instanceof Boolean)
                || !(map.get("reviewRequired") instanceof Boolean)
                || !(map.get("disposition") instanceof String)) {
            throw new IOException("ReplayCore configuration import response is invalid");
        }
        boolean review = (Boolean) map.get("reviewRequired");
        String disposition = (String) map.get("disposition");
        // reviewRequired must be true exactly when disposition is "pending", and disposition must
        // be one of the four known values. For example, false with "accepted" passes, while false
        // with "pending" or true with "accepted" throws.
        if (review != "pending".equals(disposition)
                || !("pending".equals(disposition)
                || "accepted".equals(disposition)
                || "dismissed".equals(disposition)
                || "superseded".equals(disposition))) {
            throw new IOException("ReplayCore configuration import response is invalid");
        }
        return new ConfigImportResult((String) map.get("hash"), (Boolean) map.get("created"), review, disposition);
    }

    /**
     * Throws IOException when no credential store is set. Each call returns a new mutable map, so
     * fetchConfig can add If-None-Match without affecting other calls.
     */
    private java.util.LinkedHashMap<String, String> credentialHeaders() throws IOException {
        if (credential == null) {
            throw new IOException("ReplayCore managed configuration credential is unavailable");
        }
        java.util.LinkedHashMap<String, String> headers = new java.util.LinkedHashMap<>();
        headers.put("X-ReplayCore-Config-Credential", credential.getCredential());
        return headers;
    }

    /**
     * Trims and lowercases the value, treating null as empty, then requires the canonical UUID
     * text form. UUID.fromString accepts short forms such as "1-2-3-4-5", but their toString
     * differs from the input, so they are rejected. Any parse failure surfaces as IOException.
     */
    private static void validateServerId(String value) throws IOException {
        String normalised = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        try {
            if (!UUID.fromString(normalised).toString().equals(normalised)) {
                throw new IllegalArgumentException("not canonical");
            }
        } catch (IllegalArgumentException exception) {
            throw new IOException("ReplayCore cloud returned an invalid server identity");
        }
    }

    /**
     * Null, empty or over-limit bodies are rejected. Otherwise the same array is returned
     * unchanged.
     */
    private static byte[] requireSafeSize(byte[] body, int limit, String label) throws IOException {
        if (body == null || body.length == 0 || body.length > limit) {
            throw new IOException("ReplayCore " + label + " is outside the safe size limit");
        }
        return body;
    }

    /**
     * Trims the value, treating null as empty, then requires at most 128 characters that fully
     * match ETAG_PATTERN.
     */
    private static String validateEtag(String etag) throws IOException {
        String value = etag == null ? "" : etag.trim();
        if (value.length() > 128 || !ETAG_PATTERN.matcher(value).matches()) {
            throw new IOException("ReplayCore managed configuration ETag is invalid");
        }
        return value;
    }

    /**
     * The overloads narrow step by step: no category, then a named category with no id, then both
     * id and name, ending in the list-based method below.
     */
    public RecordingCreateResult createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants) throws IOException, InterruptedException {
        return createRecording(serverId, durationMs, playerCount, worldHash, participants, null);
    }

    public RecordingCreateResult createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants,
            String category) throws IOException, InterruptedException {
        return createRecording(serverId, durationMs, playerCount, worldHash, participants, category, null);
    }

    public RecordingCreateResult createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants,
            String category,
            String recordingSessionId) throws IOException, InterruptedException {
        return createRecording(serverId, durationMs, playerCount, worldHash,
                participants, null, category, recordingSessionId);
    }

    /**
     * Overload for a single category given by id and name; it is sent only when both are set.
     */
    public RecordingCreateResult createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants,
            String categoryId,
            String category,
            String recordingSessionId) throws IOException, InterruptedException {
        // A category is only sent when both id and name are non-null. Otherwise the list is empty
        // and no category fields are written.
        return createRecording(serverId, durationMs, playerCount, worldHash,
                participants, categoryId == null || category == null
                        ? java.util.Collections.<CategoryDescriptor>emptyList()
                        : java.util.Collections.singletonList(
                                new CategoryDescriptor(categoryId, category)),
                recordingSessionId);
    }

    /** Creates a recording with its category set; the first category also fills the single-category fields. */
    public RecordingCreateResult createRecording(
            String serverId,
            long durationMs,
            int playerCount,
            String worldHash,
            List<ArchivePlayer> participants,
            List<CategoryDescriptor> categories,
            String recordingSessionId) throws IOException, InterruptedException {
        // The first list element feeds category_id and category, and the whole list feeds
        // categories. Negative durations and player counts are clamped to 0. Each optional
        // fragment starts with its own comma, so an absent fragment adds nothing to the body.
        CategoryDescriptor primary = categories == null || categories.isEmpty()
                ? null : categories.get(0);
        StringBuilder body = new StringBuilder()
                .append("{").append("\"duration_ms\":").append(Math.max(0L, durationMs)).append(",")
                .append("\"player_count\":").append(Math.max(0, playerCount)).append(",")
                .append(jsonStringField("world_hash", worldHash)).append(",")
                .append(jsonStringField("server_id", serverId)).append(",")
                .append(jsonStringField("quality", config.getQuality()))
                .append(recordingIdsJson(recordingSessionId))
                .append(categoryFieldsJson(primary == null ? null : primary.id(),
                        primary == null ? null : primary.name()))
                .append(categoriesJson(categories))
                .append(participantsJson(participants))
                .append("}");

        // The random key is made once, before sendWithRetry, so all attempts of this call share
        // it. When a session id is present, no key header is sent, and the body carries that id as
        // recording_id instead.
        String idempotencyKey = recordingSessionId == null || recordingSessionId.trim().isEmpty()
                ? "recording-create-" + UUID.randomUUID()
                : null;
        HttpResponse response = sendWithRetry(
                "POST",
                "/v1/recordings",
                JSON_CONTENT_TYPE,
                body.toString().getBytes(StandardCharsets.UTF_8),
                idempotencyKey);
        // Only 202 is accepted, and a recording id is required. The two flags are true only when
        // the body literally contains "already_complete": true or "completing": true.
        expectStatus(response, 202);
        return new RecordingCreateResult(
                requireMatch(response.getBody(), RECORDING_ID_PATTERN, "recording id"),
                response.getBody() != null && ALREADY_COMPLETE_PATTERN.matcher(response.getBody()).find(),
                response.getBody() != null && COMPLETING_PATTERN.matcher(response.getBody()).find());
    }

    /**
     * Drops null entries and repeats of an id already seen, keeping the first. If nothing remains,
     * it returns an empty string so the field is left out.
     */
    private static String categoriesJson(List<CategoryDescriptor> categories) {
        if (categories == null || categories.isEmpty()) return "";
        StringBuilder output = new StringBuilder(",\"categories\":[");
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        int count = 0;
        for (CategoryDescriptor category : categories) {
            if (category == null || !seen.add(category.id())) continue;
            if (count++ > 0) output.append(',');
            output.append('{')
                    .append(jsonStringField("id", category.id())).append(',')
                    .append(jsonStringField("name", category.name()))
                    .append('}');
        }
        return count == 0 ? "" : output.append(']').toString();
    }

    /**
     * The same trimmed session id is written under both recording_id and recording_session_id. A
     * blank id writes neither.
     */
    private static String recordingIdsJson(String recordingSessionId) {
        if (recordingSessionId == null || recordingSessionId.trim().isEmpty()) return "";
        String value = recordingSessionId.trim();
        return "," + jsonStringField("recording_id", value) + ","
                + jsonStringField("recording_session_id", value);
    }

    private static String categoryOnlyJson(String category) {
        return categoryFieldsJson(null, category);
    }

    /**
     * A non-blank id is trimmed and written. A non-blank name is trimmed and cut to its first 48
     * UTF-16 characters, so a 60-character name is sent as its first 48.
     */
    private static String categoryFieldsJson(String categoryId, String category) {
        StringBuilder value = new StringBuilder();
        if (categoryId != null && !categoryId.trim().isEmpty()) {
            value.append(',').append(jsonStringField("category_id", categoryId.trim()));
        }
        if (category == null) return value.toString();
        String trimmed = category.trim();
        if (trimmed.isEmpty()) return value.toString();
        if (trimmed.length() > 48) {
            trimmed = trimmed.substring(0, 48);
        }
        value.append(',').append(jsonStringField("category", trimmed));
        return value.toString();
    }

    /**
     * Entries that are null or have a null UUID are skipped. After deduplication, at most 512
     * entries are written, and a null name is sent as an empty string.
     */
    private static String participantsJson(List<ArchivePlayer> participants) {
        if (participants == null || participants.isEmpty()) {
            return "";
        }
        StringBuilder output = new StringBuilder(Math.max(64, participants.size() * 80))
                .append(",\"participants\":[");
        // One entry per UUID, in first-seen order; a staff duplicate marks the entry as staff.
        LinkedHashMap<UUID, ArchivePlayer> unique = new LinkedHashMap<>(participants.size() * 2);
        for (ArchivePlayer participant : participants) {
            if (participant == null || participant.uuid() == null) continue;
            ArchivePlayer existing = unique.get(participant.uuid());
            // put on an existing key keeps its first-seen position. So A, B, then A marked staff
            // gives [A as staff, B], keeping the name from A's first entry.
            if (existing == null || (!existing.isStaff() && participant.isStaff())) {
                unique.put(
                        participant.uuid(),
                        existing == null ? participant : new ArchivePlayer(existing.uuid(), existing.name(), true));
            }
        }
        int index = 0;
        for (ArchivePlayer participant : unique.values()) {
            if (index >= MAX_PARTICIPANTS) break;
            if (index++ > 0) {
                output.append(',');
            }
            String displayName = participant.name() == null ? "" : participant.name();
            output.append("{")
                    .append(jsonStringField("uuid", participant.uuid().toString())).append(",")
                    .append(jsonStringField("name", displayName));
            // role is written only for staff. Other participants carry just uuid and name.
            if (participant.isStaff()) {
                output.append(",").append(jsonStringField("role", "staff"));
            }
            output.append("}");
        }
        output.append("]");
        return output.toString();
    }
    /**
     * Adds the server query parameter, URL-encoded, only when the config fingerprint is non-blank.
     * The call is retried on retryable statuses, and the body is returned verbatim on 200.
     */
    public String fetchReplayCategories() throws IOException, InterruptedException {
        String path = "/v1/plugin/replay-categories";
        String fingerprint = config.getServerFingerprint();
        if (fingerprint != null && fingerprint.trim().length() > 0) {
            path = path + "?server=" + urlEncode(fingerprint);
        }
        HttpResponse response = sendWithRetry("GET", path, "", new byte[0], null);
        expectStatus(response, 200);
        return response.getBody();
    }

    // Reads the server's deathcam settings and returns the cloud body verbatim.
    public String fetchDeathcamSettings() throws IOException, InterruptedException {
        // The server query parameter is added only when the config fingerprint is non-blank. Any
        // status other than 200 throws through expectStatus.
        String fp = config.getServerFingerprint();
        String path = "/v1/plugin/deathcam-settings";
        if (fp != null && fp.trim().length() > 0) {
            path = path + "?server=" + urlEncode(fp);
        }
        HttpResponse response = sendWithRetry("GET", path, "", new byte[0], null);
        expectStatus(response, 200);
        return response.getBody();
    }

    /**
     * Fetches the server's capture configuration and returns the cloud body verbatim.
     */
    public String fetchCaptureConfig(String serverFingerprint) throws IOException, InterruptedException {
        // Unlike the other fetches, this one uses the server_id parameter and the argument rather
        // than the config fingerprint. It skips only null or empty values, so a whitespace-only
        // value is still sent.
        String path = "/v1/plugin/capture-config";
        if (serverFingerprint != null && !serverFingerprint.isEmpty()) {
            path = path + "?server_id=" + urlEncode(serverFingerprint);
        }
        HttpResponse response = sendWithRetry("GET", path, "", new byte[0], null);
        expectStatus(response, 200);
        return response.getBody();
    }

    public String listReplays(String player, String pageToken, int pageSize)
            throws IOException, InterruptedException {
        // A blank player throws IllegalArgumentException before any request. Page size is clamped
        // to 1..100, so 0 becomes 1 and 250 becomes 100.
        if (player == null || player.trim().isEmpty()) {
            throw new IllegalArgumentException("player must not be blank");
        }
        int bounded = pageSize < 1 ? 1 : Math.min(pageSize, 100);
        StringBuilder path = new StringBuilder("/v1/replays?player=")
                .append(urlEncode(player.trim())).append("&page_size=").append(bounded);
        if (pageToken != null && !pageToken.trim().isEmpty()) {
            path.append("&page_token=").append(urlEncode(pageToken.trim()));
        }
        HttpResponse response = sendWithRetry("GET", path.toString(), "", new byte[0], null);
        expectStatus(response, 200);
        return response.getBody();
    }

    public void uploadRecordingPart(String recordingId, int partNumber, byte[] body)
            throws IOException, InterruptedException {
        // Part numbers outside 1..10000 throw before sending. The key is fixed per recording and
        // part, so retries of the same part share it.
        if (partNumber < 1 || partNumber > 10_000) {
            throw new IllegalArgumentException("partNumber must be between 1 and 10000");
        }
        HttpResponse response = sendWithRetry(
                "PUT",
                "/v1/recordings/" + recordingId + "/parts/" + partNumber,
                OCTET_STREAM_CONTENT_TYPE,
                body,
                "recording-part-" + recordingId + "-" + partNumber);
        expectStatus(response, 204);
    }

    /**
     * Uses an always-true continuation, so no ShutdownException can come from that check. Polling
     * ends only when the check count or time budget runs out, or when retryable attempts are used
     * up.
     */
    public ReplayCompleteResult completeRecording(String recordingId)
            throws IOException, InterruptedException {
        HttpResponse response = completeWithRetry(
                "/v1/recordings/" + recordingId + "/complete",
                "recording-complete-" + recordingId,
                AlwaysTrueSupplier.INSTANCE);
        expectStatus(response, 202);
        return new ReplayCompleteResult(requireMatch(response.getBody(), REPLAY_ID_PATTERN, "replay id"));
    }

    /**
     * Lets the caller stop polling during shutdown. A null supplier behaves as always true inside
     * completeWithRetry.
     */
    ReplayCompleteResult completeRecording(String recordingId, BooleanSupplier shouldContinue)
            throws IOException, InterruptedException {
        HttpResponse response = completeWithRetry(
                "/v1/recordings/" + recordingId + "/complete",
                "recording-complete-" + recordingId,
                shouldContinue);
        expectStatus(response, 202);
        return new ReplayCompleteResult(requireMatch(response.getBody(), REPLAY_ID_PATTERN, "replay id"));
    }

    /**
     * Mints a watch link for a deathcam replay window. Returns null unless the cloud answers
     * 201 with exactly one token.
     */
    public WatchLinkMintResult mintDeathcamLink(
            String recordingSessionId, long deathEpochMs, long windowStartMs, long windowEndMs) throws IOException, InterruptedException {
        // Passes null camera and chat modes, so the camera, HUD and chat fields are left out and
        // the HUD flags have no effect.
        return mintDeathcamLink(recordingSessionId, deathEpochMs, windowStartMs,
                windowEndMs, null, true, true, null);
    }

    /** Mints a deathcam watch link carrying camera, HUD and chat replay settings. */
    public WatchLinkMintResult mintDeathcamLink(
            String recordingSessionId,
            long deathEpochMs,
            long windowStartMs,
            long windowEndMs,
            String cameraMode,
            boolean showKillerHud,
            boolean showVictimHud,
            String chatReplayMode) throws IOException, InterruptedException {
        // Modes are trimmed and lowercased, and "overhead" is renamed "orbit", so " Overhead " is
        // sent as "orbit". Camera and chat modes must be both present or both null; otherwise
        // IllegalArgumentException is thrown before any request.
        String normalizedCameraMode = cameraMode == null
                ? null : cameraMode.trim().toLowerCase(Locale.ROOT);
        if ("overhead".equals(normalizedCameraMode)) normalizedCameraMode = "orbit";
        String normalizedChatMode = chatReplayMode == null
                ? null : chatReplayMode.trim().toLowerCase(Locale.ROOT);
        if ((normalizedCameraMode == null) != (normalizedChatMode == null)) {
            throw new IllegalArgumentException(
                    "cameraMode and chatReplayMode must be supplied together");
        }
        // Only death_epoch_ms is clamped to 0 or more. The window bounds are sent as given.
        StringBuilder body = new StringBuilder("{")
                .append(jsonStringField("recording_session_id", recordingSessionId)).append(",")
                .append("\"death_epoch_ms\":").append(Math.max(0L, deathEpochMs)).append(",")
                .append("\"window_start_ms\":").append(windowStartMs).append(",")
                .append("\"window_end_ms\":").append(windowEndMs);
        if (normalizedCameraMode != null) {
            body.append(",").append(jsonStringField("camera_mode", normalizedCameraMode))
                    .append(",\"show_killer_hud\":").append(showKillerHud)
                    .append(",\"show_victim_hud\":").append(showVictimHud).append(",")
                    .append(jsonStringField("chat_replay_mode", normalizedChatMode));
        }
        body.append("}");
        // A random key is made per call and shared across its retries. Any status other than 201
        // returns null instead of throwing, including a still-retryable status after the last
        // attempt. Transport failures still throw.
        HttpResponse response = sendWithRetry("POST", "/v1/plugin/deathcam-web-links", JSON_CONTENT_TYPE,
                body.toString().getBytes(StandardCharsets.UTF_8), "deathcam-weblink-" + UUID.randomUUID());
        if (response.getStatusCode() != 201) return null;
        return parseWatchLink(response.getBody());
    }

    /**
     * Mints a clip watch link: the deathcam link request with {@code kind: "clip"} and the
     * tick window. Returns null unless the cloud answers 201 with exactly one token.
     */
    public WatchLinkMintResult mintClipLink(
            String recordingSessionId,
            long windowStartMs,
            long windowEndMs,
            long windowStartTick,
            long windowEndTick,
            String followUuid) throws IOException, InterruptedException {
        // The start is clamped to 0 or more and the end to at least the start. A 1000 to 5000
        // window anchors at 3000. An end of 400 becomes 1000, giving an empty window anchored at
        // 1000.
        long lo = Math.max(0L, windowStartMs);
        long hi = Math.max(lo, windowEndMs);
        // death_epoch_ms is anchored at the window midpoint.
        long anchor = lo + (hi - lo) / 2L;
        StringBuilder body = new StringBuilder("{")
                .append(jsonStringField("recording_session_id", recordingSessionId)).append(",")
                .append("\"death_epoch_ms\":").append(anchor).append(",")
                .append("\"kind\":\"clip\",")
                .append("\"window_start_ms\":").append(lo).append(",")
                .append("\"window_end_ms\":").append(hi).append(",")
                .append("\"window_start_tick\":").append(Math.max(0L, windowStartTick)).append(",")
                .append("\"window_end_tick\":").append(Math.max(windowStartTick, windowEndTick));
        // follow_uuid is sent only when it is non-empty, and it is not checked to be a UUID.
        if (followUuid != null && !followUuid.isEmpty()) {
            body.append(",").append(jsonStringField("follow_uuid", followUuid));
        }
        body.append("}");
        HttpResponse response = sendWithRetry("POST", "/v1/plugin/deathcam-web-links", JSON_CONTENT_TYPE,
                body.toString().getBytes(StandardCharsets.UTF_8), "clip-weblink-" + UUID.randomUUID());
        if (response.getStatusCode() != 201) return null;
        return parseWatchLink(response.getBody());
    }

    /**
     * A null body counts as empty, which yields no token and so null. The token is required, but
     * the URL is optional.
     */
    private static WatchLinkMintResult parseWatchLink(String responseBody) {
        String body = responseBody == null ? "" : responseBody;
        Matcher token = TOKEN_PATTERN.matcher(body);
        // Exactly one token is required; a second watch URL makes the URL ambiguous and drops it.
        if (!token.find()) return null;
        String secret = token.group(1);
        if (token.find()) return null;
        Matcher watchUrl = WATCH_URL_PATTERN.matcher(body);
        // A missing or repeated watch URL leaves the URL null, but the token is still returned.
        String parsedWatchUrl = watchUrl.find() ? watchUrl.group(1) : null;
        if (parsedWatchUrl != null && watchUrl.find()) {
            parsedWatchUrl = null;
        }
        return WatchLinkMintResult.fromCloud(secret, parsedWatchUrl);
    }

    /**
     * Publishes the extracted deathcam window for a recording. Returns true on 204; an
     * invalid window returns false without a request.
     */
    public boolean sendDeathcamWindow(
            String recordingSessionId,
            String watchLinkToken,
            long windowStartTick,
            long deathAnchorTick,
            long windowEndTick) throws IOException, InterruptedException {
        // The window must satisfy 0 <= start < end and start <= anchor <= end. For example,
        // 100/150/200 is sent, while an end of 100 with a start of 100 returns false without a
        // request.
        if (windowStartTick < 0 || windowEndTick <= windowStartTick
                || deathAnchorTick < windowStartTick || deathAnchorTick > windowEndTick) {
            return false;
        }
        String body = "{" + jsonStringField("token", watchLinkToken) + ","
                + jsonStringField("recording_session_id", recordingSessionId) + ","
                + "\"window_start_tick\":" + windowStartTick + ","
                + "\"death_anchor_tick\":" + deathAnchorTick + ","
                + "\"window_end_tick\":" + windowEndTick + "}";
        HttpResponse response = sendWithRetry("POST", "/v1/plugin/deathcam-web-links:window", JSON_CONTENT_TYPE,
                body.getBytes(StandardCharsets.UTF_8), "deathcam-window-" + UUID.randomUUID());
        // Any status other than 204 returns false, including retryable statuses after the last
        // attempt. Transport failures throw.
        return response.getStatusCode() == 204;
    }

    /**
     * Binds a deathcam recording to its replay id. A 200 is success; anything else throws.
     */
    public void bindDeathcamLink(String recordingSessionId, String localDeathUlid)
            throws IOException, InterruptedException {
        // The key is fixed per session, so repeated binds for the same session, including retries,
        // share one idempotency key.
        String body = "{" + jsonStringField("recording_session_id", recordingSessionId) + ","
                + jsonStringField("replay_id", localDeathUlid) + "}";
        HttpResponse response = sendWithRetry(
                "POST", "/v1/plugin/deathcam-web-links:bind", JSON_CONTENT_TYPE,
                body.getBytes(StandardCharsets.UTF_8), "deathcam-bind-" + recordingSessionId);
        expectStatus(response, 200);
    }

    /**
     * Sends an empty POST with a key fixed per recording. Only 204 counts as success.
     */
    public void abortRecording(String recordingId) throws IOException, InterruptedException {
        HttpResponse response = sendWithRetry(
                "POST",
                "/v1/recordings/" + recordingId + "/abort",
                "",
                new byte[0],
                "recording-abort-" + recordingId);
        expectStatus(response, 204);
    }

    /**
     * With a max of 3 and three 503 replies, the first two are followed by waits of about 250 and
     * 500 ms plus jitter, and the third is returned to the caller. IOExceptions are retried the
     * same way and rethrown on the last attempt. An instance-limit 429 throws at once.
     */
    private HttpResponse sendWithRetry(
            String method,
            String path,
            String contentType,
            byte[] body,
            String idempotencyKey) throws IOException, InterruptedException {
        IOException lastIo = null;
        HttpResponse lastRetryable = null;
        for (int attempt = 1; attempt <= config.getMaxAttempts(); attempt++) {
            try {
                HttpResponse response = sendOnce(method, path, contentType, body, idempotencyKey);
                if (response.getStatusCode() == 429 && isInstanceLimit(response.getBody())) {
                    throw new InstanceLimitException(extractMessage(response.getBody()));
                }
                if (!isRetryableStatus(response.getStatusCode())
                        || attempt == config.getMaxAttempts()) {
                    return response;
                }
                lastRetryable = response;
            } catch (InstanceLimitException e) {
                throw e;
            } catch (IOException exception) {
                lastIo = exception;
                if (attempt == config.getMaxAttempts()) {
                    throw exception;
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before rethrowing, so code further up the stack
                // still sees the interruption.
                Thread.currentThread().interrupt();
                throw exception;
            }
            // Runs only between attempts, because the last attempt always returns or throws inside
            // the loop.
            backoff(attempt);
        }
        // The loop ends normally only when getMaxAttempts() is below 1. In that case no request is
        // sent and null is returned.
        if (lastIo != null) {
            throw lastIo;
        }
        return lastRetryable;
    }

    /**
     * Two counters drive this loop. completionChecks counts polls for an in-flight duplicate or a
     * socket timeout, and those polls are bounded by time and count, not by attempts. attempts
     * counts retryable statuses and other IOExceptions, which wait through backoff. Each time the
     * loop would wait, the continuation is asked first, and false ends it with ShutdownException.
     */
    private HttpResponse completeWithRetry(
            String path,
            String idempotencyKey,
            BooleanSupplier shouldContinue) throws IOException, InterruptedException {
        int attempts = 0;
        int completionChecks = 0;
        long firstCheckMs = 0L;
        BooleanSupplier continuation = shouldContinue == null
                ? AlwaysTrueSupplier.INSTANCE : shouldContinue;
        while (true) {
            try {
                // Picked fresh on every pass. While continuing, it uses the full complete timeout;
                // once shutting down, it uses the shorter default connect timeout.
                Duration timeout = completeTimeout(continuation);
                HttpResponse response = sendRequest(
                        "POST",
                        path,
                        "",
                        new byte[0],
                        idempotencyKey,
                        timeout,
                        timeout);
                if (response.getStatusCode() == 429
                        && isInstanceLimit(response.getBody())) {
                    throw new InstanceLimitException(
                            extractMessage(response.getBody()));
                }
                // An in-flight duplicate and a timeout are polled without using up an attempt.
                if (response.getStatusCode() == 409 && isDuplicateInFlight(response.getBody())) {
                    // During shutdown a complete that is still in flight is abandoned with
                    // ShutdownException instead of being polled further.
                    if (!continuation.getAsBoolean()) {
                        throw new ShutdownException(
                                "ReplayCore cloud complete remained in-flight during shutdown");
                    }
                    completionChecks++;
                    firstCheckMs = pauseForCompletePoll(
                            completionChecks,
                            firstCheckMs,
                            null);
                    continue;
                }
                // Non-retryable statuses, including 4xx errors, are returned as they are. The
                // caller's expectStatus decides whether they fail.
                if (!isRetryableStatus(response.getStatusCode())) {
                    return response;
                }
                // When retryable attempts run out, the last retryable response is returned rather
                // than thrown, and expectStatus in the caller then raises it.
                attempts++;
                if (attempts >= config.getMaxAttempts()) {
                    return response;
                }
                if (!continuation.getAsBoolean()) {
                    throw new ShutdownException(
                            "ReplayCore cloud complete returned retryable HTTP "
                                    + response.getStatusCode() + " during shutdown");
                }
            } catch (InstanceLimitException e) {
                throw e;
            } catch (SocketTimeoutException timeout) {
                if (!continuation.getAsBoolean()) {
                    throw new ShutdownException(
                            "ReplayCore cloud complete timed out during shutdown",
                            timeout);
                }
                completionChecks++;
                firstCheckMs = pauseForCompletePoll(
                        completionChecks,
                        firstCheckMs,
                        timeout);
                continue;
            } catch (IOException exception) {
                if (!continuation.getAsBoolean()) {
                    throw new ShutdownException(
                            "ReplayCore cloud complete failed during shutdown",
                            exception);
                }
                attempts++;
                if (attempts >= config.getMaxAttempts()) {
                    throw exception;
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw exception;
            }
            // Uses the attempt count for the delay. The polling branches skip this line with
            // continue, so they wait only through pauseForCompletePoll.
            backoff(attempts);
        }
    }

    /**
     * A firstCheckMs of 0 marks the first poll, which then starts the clock at now. The poll
     * throws IOException once checks exceed completeMaxChecks or elapsed time exceeds the complete
     * timeout, attaching the socket timeout as the cause when there is one. For example, a budget
     * of 120000 ms with 119500 ms elapsed sleeps 500 ms instead of 2000.
     */
    private long pauseForCompletePoll(
            int checks,
            long firstCheckMs,
            IOException timeout) throws IOException, InterruptedException {
        long now = System.currentTimeMillis();
        long firstCheck = firstCheckMs == 0L ? now : firstCheckMs;
        long elapsedMs = Math.max(0L, now - firstCheck);
        long budgetMs = completeTimeoutMillis();
        int maxChecks = completeMaxChecks();
        if (checks > maxChecks || elapsedMs > budgetMs) {
            IOException exhausted = new IOException(
                    "ReplayCore cloud complete remained in-flight after "
                            + checks + " checks over " + elapsedMs + "ms");
            if (timeout != null) exhausted.initCause(timeout);
            throw exhausted;
        }
        sleeper.sleep(Math.min(COMPLETE_POLL_INTERVAL_MS, Math.max(1L, budgetMs - elapsedMs)));
        return firstCheck;
    }

    /**
     * Never shorter than 1 ms, so a zero timeout is not passed through to the transport.
     */
    private Duration completeTimeout(BooleanSupplier shouldContinue) {
        Duration timeout = shouldContinue.getAsBoolean()
                ? config.getCompleteRequestTimeout()
                : ReplayUploadConfig.DEFAULT_CONNECT_TIMEOUT;
        return Duration.ofMillis(Math.max(1L, timeout.toMillis()));
    }

    private long completeTimeoutMillis() {
        return Math.max(1L, config.getCompleteRequestTimeout().toMillis());
    }

    /**
     * Enough polls to cover the budget at 2 s each, plus one, and never fewer than 60. A 120000 ms
     * budget gives 60 + 1 = 61; a 30000 ms budget gives 16, so the floor of 60 applies.
     */
    private int completeMaxChecks() {
        long budgetMs = completeTimeoutMillis();
        long needed = Math.max(
                MIN_COMPLETE_CHECKS,
                (budgetMs + COMPLETE_POLL_INTERVAL_MS - 1L)
                        / COMPLETE_POLL_INTERVAL_MS + 1L
        );
        return (int) Math.min(Integer.MAX_VALUE, needed);
    }

    /**
     * One attempt that uses the configured request timeout for both connect and read, with the
     * default response cap and no extra headers.
     */
    private HttpResponse sendOnce(
            String method,
            String path,
            String contentType,
            byte[] body,
            String idempotencyKey) throws IOException, InterruptedException {
        return sendRequest(
                method,
                path,
                contentType,
                body,
                idempotencyKey,
                config.getRequestTimeout(),
                config.getRequestTimeout());
    }

    private HttpResponse sendRequest(
            String method,
            String path,
            String contentType,
            byte[] body,
            String idempotencyKey,
            Duration connectTimeout,
            Duration readTimeout) throws IOException, InterruptedException {
        return sendRequest(
                method,
                path,
                contentType,
                body,
                idempotencyKey,
                connectTimeout,
                readTimeout,
                DEFAULT_MAX_RESPONSE_BYTES,
                java.util.Collections.<String, String>emptyMap());
    }

    /**
     * Every request passes through here. Content-Type and Idempotency-Key are added only when
     * non-blank, extra headers follow, and the signer adds its headers last. Because headers is a
     * map, a later header with the same name replaces an earlier one.
     */
    private HttpResponse sendRequest(
            String method,
            String path,
            String contentType,
            byte[] body,
            String idempotencyKey,
            Duration connectTimeout,
            Duration readTimeout,
            int maxResponseBytes,
            Map<String, String> extraHeaders) throws IOException, InterruptedException {
        // URI.resolve with a path starting with "/" replaces the base URI's path, and any query
        // string in the path is kept.
        URI uri = config.getApiBaseUri().resolve(path);
        HttpTransport.HttpRequest request = new HttpTransport.HttpRequest(
                uri,
                method.toUpperCase(Locale.ROOT),
                body,
                toMillisCapped(connectTimeout),
                toMillisCapped(readTimeout),
                maxResponseBytes);
        request.addHeader("User-Agent", USER_AGENT);
        if (contentType != null && contentType.trim().length() > 0) {
            request.addHeader("Content-Type", contentType);
        }
        if (idempotencyKey != null && idempotencyKey.trim().length() > 0) {
            request.addHeader("Idempotency-Key", idempotencyKey);
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // The signer is given the URI, the method as passed by the caller, the content type (empty
        // when null) and the body. It writes its headers back through addHeader.
        signer.sign(request::addHeader, uri, method, contentType == null ? "" : contentType, body);
        return transport.send(request);
    }

    /**
     * The base delay doubles from 250 ms and stops at 4000 ms from attempt 5 on. Jitter of 50 to
     * 199 ms is added, so attempt 1 waits 300 to 449 ms and attempt 3 waits 1050 to 1199 ms.
     */
    private void backoff(int attempt) throws InterruptedException {
        long baseDelay = Math.min(5_000L, 250L << Math.min(attempt - 1, 4));
        long jitter = ThreadLocalRandom.current().nextLong(50L, 200L);
        sleeper.sleep(baseDelay + jitter);
    }

    /**
     * Clamps the value to 1..Integer.MAX_VALUE. HttpURLConnection reads a timeout of 0 as no
     * timeout at all, so zero or negative durations become 1 ms instead.
     */
    private static int toMillisCapped(Duration duration) {
        long millis = Math.max(1L, duration.toMillis());
        return (int) Math.min(Integer.MAX_VALUE, millis);
    }

    /**
     * 429 is listed here, but callers check for the instance-limit 429 first and throw instead of
     * retrying it.
     */
    static boolean isRetryableStatus(int statusCode) {
        return statusCode == 408
                || statusCode == 425
                || statusCode == 429
                || statusCode == 500
                || statusCode == 502
                || statusCode == 503
                || statusCode == 504;
    }

    /**
     * Each code check returns false for a null body and looks only for the code anywhere in the
     * text.
     */
    static boolean isInstanceLimit(String body) {
        return body != null && INSTANCE_LIMIT_PATTERN.matcher(body).find();
    }

    static boolean isIdentityCollision(String body) {
        return body != null && IDENTITY_COLLISION_PATTERN.matcher(body).find();
    }

    static boolean isServerRemoved(String body) {
        return body != null && SERVER_REMOVED_PATTERN.matcher(body).find();
    }

    static boolean isCredentialMismatch(String body) {
        return body != null && CREDENTIAL_MISMATCH_PATTERN.matcher(body).find();
    }

    static boolean isDuplicateInFlight(String body) {
        return body != null && DUPLICATE_IN_FLIGHT_PATTERN.matcher(body).find();
    }

    /**
     * Returns the first "message" value as raw text, with JSON escapes left undecoded. It returns
     * an empty string when the body is null or has no message.
     */
    static String extractMessage(String body) {
        if (body == null) {
            return "";
        }
        Matcher matcher = MESSAGE_PATTERN.matcher(body);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The response passes if its status is in the list. Otherwise 422 becomes ConfigException and
     * any other status becomes IOException, and both messages include the response body.
     */
    private static void expectStatus(HttpResponse response, int... expected) throws IOException {
        for (int statusCode : expected) {
            if (response.getStatusCode() == statusCode) {
                return;
            }
        }
        if (response.getStatusCode() == 422) {
            throw new ConfigException(
                    "ReplayCore cloud returned permanent HTTP 422: " + response.getBody());
        }
        throw new IOException("ReplayCore cloud returned HTTP " + response.getStatusCode() + ": " + response.getBody());
    }
    /**
     * Used only by the managed-configuration calls. A 401 carrying CONFIG_AUTH_FAILED becomes
     * CredentialIoException, with the short fingerprint added when a credential exists.
     */
    private void checkResponse(HttpResponse response, int... expected)
            throws IOException {
        if (response.getStatusCode() == 401
                && response.getBody() != null
                && AUTH_FAILED_PATTERN.matcher(response.getBody()).find()) {
            throw new CredentialIoException(
                    "the server configuration credential was reset"
                            + (credential == null ? "" : "; confirm code "
                            + credential.shortFingerprint() + " in the Dashboard"));
        }
        expectStatus(response, expected);
    }

    /**
     * Returns capture group 1 of the first match. A null body is matched as empty, so it always
     * throws.
     */
    private static String requireMatch(String responseBody, Pattern pattern, String fieldName) throws IOException {
        Matcher matcher = pattern.matcher(responseBody == null ? "" : responseBody);
        if (!matcher.find()) {
            throw new IOException("ReplayCore cloud response did not include " + fieldName);
        }
        return matcher.group(1);
    }

    /**
     * Form-style encoding, so a space becomes "+" and "/" becomes "%2F".
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException("UTF-8 is unavailable", exception);
        }
    }

    /**
     * The name is not escaped, because callers pass fixed literals. The value must be non-null,
     * since escapeJson reads its length.
     */
    private static String jsonStringField(String name, String value) {
        return "\"" + name + "\":\"" + escapeJson(value) + "\"";
    }

    private static String jsonIntField(String name, int value) {
        return "\"" + name + "\":" + value;
    }

    private static String escapeJson(String value) {
        StringBuilder output = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '\\':
                    output.append("\\\\");
                    break;
                case '"':
                    output.append("\\\"");
                    break;
                case '\b':
                    output.append("\\b");
                    break;
                case '\f':
                    output.append("\\f");
                    break;
                case '\n':
                    output.append("\\n");
                    break;
                case '\r':
                    output.append("\\r");
                    break;
                case '\t':
                    output.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        output.append(String.format("\\u%04x", (int) character));
                    } else {
                        output.append(character);
                    }
                    break;
            }
        }
        return output.toString();
    }

    /**
     * Returns the first 32 characters of the SHA-256 string from RequestSigner. The value is used
     * only to build the registration idempotency key.
     */
    private static String shortDigest(String value) {
        return RequestSigner.sha256Hex(value.getBytes(StandardCharsets.UTF_8)).substring(0, 32);
    }

    /**
     * Both flags default to false in the shorter constructors, so older callers that pass only an
     * id see a plain new recording.
     */
    public static final class RecordingCreateResult {
        private final String recordingId;
        private final boolean alreadyComplete;
        private final boolean completing;

        public RecordingCreateResult(String recordingId) {
            this(recordingId, false, false);
        }

        public RecordingCreateResult(String recordingId, boolean alreadyComplete) {
            this(recordingId, alreadyComplete, false);
        }

        public RecordingCreateResult(
                String recordingId,
                boolean alreadyComplete,
                boolean completing) {
            this.recordingId = recordingId;
            this.alreadyComplete = alreadyComplete;
            this.completing = completing;
        }

        public String getRecordingId() {
            return recordingId;
        }

        public boolean isAlreadyComplete() {
            return alreadyComplete;
        }

        public boolean isCompleting() {
            return completing;
        }
    }

    public static final class ReplayCompleteResult {
        private final String replayId;

        public ReplayCompleteResult(String replayId) {
            this.replayId = replayId;
        }

        public String getReplayId() {
            return replayId;
        }
    }

    /**
     * Status, decoded body and ETag header as the transport returned them. The ETag is null when
     * the header is absent.
     */
    static final class HttpResponse {
        private final int statusCode;
        private final String body;

        private final String etag;

        HttpResponse(int statusCode, String body) {
            this(statusCode, body, null);
        }

        HttpResponse(int statusCode, String body, String etag) {
            this.statusCode = statusCode;
            this.body = body;
            this.etag = etag;
        }

        int getStatusCode() {
            return statusCode;
        }

        String getBody() {
            return body;
        }

        String getEtag() {
            return etag;
        }
    }

    /** Result of a managed configuration fetch; a present ETag is validated. */
    static final class ConfigFetchResult {
        private final int statusCode;
        private final String body;
        private final String etag;

        /**
         * A null body is stored as empty. A non-null ETag goes through validateEtag, so an invalid
         * one makes construction throw IOException.
         */
        ConfigFetchResult(int statusCode, String body, String etag) throws IOException {
            this.statusCode = statusCode;
            this.body = body == null ? "" : body;
            this.etag = etag == null ? null : validateEtag(etag);
        }

        int getStatusCode() {
            return statusCode;
        }

        String getBody() {
            return body;
        }

        String getEtag() {
            return etag;
        }
    }

    /**
     * Built only by importConfig after every field and the review/disposition pairing have been
     * checked.
     */
    static final class ConfigImportResult {
        private final String hash;
        private final boolean created;
        private final boolean reviewRequired;
        private final String disposition;

        ConfigImportResult(String hash, boolean created, boolean reviewRequired,
                           String disposition) {
            this.hash = hash;
            this.created = created;
            this.reviewRequired = reviewRequired;
            this.disposition = disposition;
        }

        String getHash() {
            return hash;
        }

        boolean isCreated() {
            return created;
        }

        boolean isReviewRequired() {
            return reviewRequired;
        }

        String getDisposition() {
            return disposition;
        }
    }

    /**
     * The seam between request building and the network. sendRequest fills in an HttpRequest and
     * hands it to send.
     */
    interface HttpTransport {
        HttpResponse send(HttpRequest request) throws IOException, InterruptedException;

        /**
         * A plain request value read directly by the transport. Headers keep insertion order, and
         * a repeated name keeps only the last value.
         */
        final class HttpRequest {
            final URI uri;
            final String method;
            final byte[] body;
            final int connectTimeoutMillis;
            final int readTimeoutMillis;
            final int maxResponseBytes;
            final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

            HttpRequest(
                    URI uri,
                    String method,
                    byte[] body,
                    int connectTimeoutMillis,
                    int readTimeoutMillis) {
                this(
                        uri,
                        method,
                        body,
                        connectTimeoutMillis,
                        readTimeoutMillis,
                        DEFAULT_MAX_RESPONSE_BYTES);
            }

            HttpRequest(
                    URI uri,
                    String method,
                    byte[] body,
                    int connectTimeoutMillis,
                    int readTimeoutMillis,
                    int maxResponseBytes) {
                this.uri = uri;
                this.method = method;
                this.body = body;
                this.connectTimeoutMillis = connectTimeoutMillis;
                this.readTimeoutMillis = readTimeoutMillis;
                // Zero is allowed and rejects any non-empty body, because the transport's size
                // checks fail on the first byte.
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
     * Used both by backoff and by completion polling, so a test sleeper can replace real waiting
     * in both paths.
     */
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    private static final class ThreadSleeper implements Sleeper {
        @Override
        public void sleep(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }
    }

    private enum AlwaysTrueSupplier implements BooleanSupplier {
        INSTANCE;

        @Override
        public boolean getAsBoolean() {
            return true;
        }
    }

    /**
     * Extends IOException, so callers that already catch IOException also receive shutdown aborts.
     */
    static final class ShutdownException extends IOException {
        ShutdownException(String message) {
            super(message);
        }

        ShutdownException(String message, IOException cause) {
            super(message, cause);
        }
    }

    static final class UrlConnectionTransport implements HttpTransport {
        UrlConnectionTransport(long ignoredRequestTimeoutMillis) {
        }

        @Override
        public HttpResponse send(HttpRequest request) throws IOException {
            HttpURLConnection connection =
                    (HttpURLConnection) request.uri.toURL().openConnection();
            try {
                // Connect and read timeouts come from each request, which lets completeWithRetry
                // change them between passes.
                connection.setConnectTimeout(request.connectTimeoutMillis);
                connection.setReadTimeout(request.readTimeoutMillis);
                // Redirects are not followed. A 3xx status is returned as is and fails in
                // expectStatus.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(request.method);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // The body is written only when non-empty. Fixed-length streaming sends the exact
                // Content-Length without buffering the body a second time.
                if (request.body != null && request.body.length > 0) {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(request.body.length);
                    OutputStream output = connection.getOutputStream();
                    try {
                        output.write(request.body);
                    } finally {
                        output.close();
                    }
                }

                // The response code and body are read before disconnect runs in the finally block.
                int statusCode = connection.getResponseCode();
                String body = readBody(connection, statusCode, request.maxResponseBytes);
                return new HttpResponse(statusCode, body, connection.getHeaderField("ETag"));
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads the error stream for status 400 and above, or the input stream otherwise. The body
         * is decoded as UTF-8, and a null stream gives an empty body.
         */
        private static String readBody(
                HttpURLConnection connection,
                int statusCode,
                int maxBytes) throws IOException {
            // getContentLengthLong returns -1 when the length is unknown, so only a declared
            // oversize length is rejected here. The read loop enforces the cap on everything else.
            if (connection.getContentLengthLong() > maxBytes) {
                throw new IOException(
                        "ReplayCore cloud response exceeds the safe size limit");
            }
            InputStream input = statusCode >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            if (input == null) {
                return "";
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each chunk is stored. With a 458752-byte cap, the chunk that
                    // would take the total past that limit throws, and none of its bytes are kept.
                    if (output.size() + read > maxBytes) {
                        throw new IOException(
                                "ReplayCore cloud response exceeds the safe size limit");
                    }
                    output.write(buffer, 0, read);
                }
            } finally {
                input.close();
            }
            // Malformed UTF-8 bytes are replaced with U+FFFD rather than causing an error.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * When produced by registerServer, managedState is always one of active, unclaimed or
     * pending-owner-approval.
     */
    public static final class ServerRegistration {
        private final String serverId;
        private final String managedState;

        ServerRegistration(String serverId, String managedState) {
            this.serverId = serverId;
            this.managedState = managedState;
        }

        public String getServerId() {
            return serverId;
        }

        public String getManagedState() {
            return managedState;
        }

        public boolean isActive() {
            return "active".equals(managedState);
        }
    }
}
