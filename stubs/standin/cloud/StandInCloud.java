// Stand-in of the replay cloud for this project's tests and runs: a loopback HTTP server that
// keeps registered servers, recordings, replays, watch links and match scopes in a folder. It
// refuses every licence probe.
package standin.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The replay cloud the plug-in's clients talk to, on {@code 127.0.0.1} and an ephemeral port.
 * Everything it holds is JSON under its folder: {@code servers/}, {@code recordings/} (with the
 * parts of each under {@code recordings/<id>.parts/}), {@code replays/} (each completed
 * recording assembled as {@code <replay id>.replaycore} beside its {@code .json}),
 * {@code links/}, {@code collections/}, {@code assets/}, {@code tickets/} and
 * {@code config-imports/}. Settings documents are files placed in the folder:
 * {@code plugin-config.json}, {@code replay-categories.json}, {@code deathcam-settings.json},
 * {@code capture-config.json} and {@code latest.json}.
 *
 * <p>{@code GET /v1/plugin/auth-probe} is answered 401, always; neither a fault nor anything
 * else changes that.
 */
public final class StandInCloud implements AutoCloseable {

    /** The version label that opens every signed string. */
    private static final String PRODUCT = "v1";
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final Pattern RECORDING_ROUTE =
            Pattern.compile("/v1/recordings/([^/]+)/(parts/(\\d{1,5})|complete|abort)");
    private static final Pattern AUTHORIZATION =
            Pattern.compile("ReplayCore tenant=([^,]*), ts=(\\d+), sig=([0-9a-f]{64}), kid=(.*)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private final StandInScopes scopes;
    private final List<Request> requests = new ArrayList<>();
    private final List<Fault> faults = new ArrayList<>();
    private byte[] signingSecret;

    private StandInCloud(final Path folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.executor = Executors.newFixedThreadPool(4, task -> {
            final Thread thread = new Thread(task, "stand-in-cloud");
            thread.setDaemon(true);
            return thread;
        });
        this.scopes = new StandInScopes(this);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a cloud keeping its state in {@code folder} (created when missing). */
    public static StandInCloud start(final Path folder) throws IOException {
        final StandInCloud cloud = new StandInCloud(folder);
        cloud.server.start();
        return cloud;
    }

    /** {@code http://127.0.0.1:<port>}: the value for {@code cloud.api-base-url}. */
    public URI baseUri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
    }

    public Path folder() {
        return folder;
    }

    /**
     * From now on a request is refused with 401 unless it carries a valid signature made with
     * {@code secret} (the tenant's signing secret); {@code null} stops checking. The update check
     * ({@code GET /v1/plugin/latest}) is unsigned and never checked.
     */
    public synchronized void verifySignatures(final byte[] secret) {
        this.signingSecret = secret == null ? null : secret.clone();
    }

    /**
     * The next {@code times} requests whose method is {@code method} (any when null) and whose
     * path starts with {@code pathPrefix} are answered {@code status} (400-599) instead.
     */
    public void failNext(final String method, final String pathPrefix, final int status, final int times) {
        failNext(method, pathPrefix, status, times, "{\"code\":\"INJECTED_FAULT\",\"message\":\"fault injected by the test\"}");
    }

    /** As {@link #failNext(String, String, int, int)}, answering {@code body}. */
    public synchronized void failNext(final String method, final String pathPrefix, final int status,
            final int times, final String body) {
        if (status < 400 || status > 599 || times < 1) {
            throw new IllegalArgumentException("a fault is a 4xx or 5xx status, given at least once");
        }
        faults.add(new Fault(method, pathPrefix, status, times, body));
    }

    /** Every request received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(final HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            final Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((name, values) ->
                    headers.put(name.toLowerCase(Locale.ROOT), String.join(",", values)));
            final String query = exchange.getRequestURI().getRawQuery();
            reply = answer(new Request(exchange.getRequestMethod().toUpperCase(Locale.ROOT),
                    exchange.getRequestURI().getRawPath(), query == null ? "" : query, headers, in.readAllBytes()));
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            reply = error(503, "SHUTTING_DOWN", "the cloud is stopping");
        } catch (final RuntimeException e) {
            reply = error(500, "INTERNAL", String.valueOf(e));
        }
        final byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (reply.etag != null) {
            exchange.getResponseHeaders().set("ETag", reply.etag);
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private synchronized Reply answer(final Request request) throws InterruptedException {
        requests.add(request);
        if (request.path.equals("/v1/plugin/auth-probe")) {
            return error(401, "LICENSE_REFUSED", "this cloud grants no licence");
        }
        if (signingSecret != null && !request.path.equals("/v1/plugin/latest") && !signedWell(request)) {
            return error(401, "SIGNATURE_INVALID", "the request signature does not verify");
        }
        for (final Iterator<Fault> it = faults.iterator(); it.hasNext(); ) {
            final Fault fault = it.next();
            if ((fault.method == null || fault.method.equalsIgnoreCase(request.method))
                    && request.path.startsWith(fault.pathPrefix)) {
                if (--fault.times == 0) {
                    it.remove();
                }
                return new Reply(fault.status, fault.body, null);
            }
        }
        try {
            return request.path.startsWith("/v1/recorder/") ? scopes.route(request) : route(request);
        } catch (final IllegalArgumentException invalid) {
            return error(422, "INVALID_REQUEST", invalid.getMessage());
        } catch (final IOException e) {
            return error(500, "STORAGE", String.valueOf(e));
        }
    }

    /** Rebuilds the canonical string the way the plug-in's request signer does and checks it. */
    private boolean signedWell(final Request request) {
        final Matcher auth = AUTHORIZATION.matcher(String.valueOf(request.header("Authorization")));
        final String bodyHash = sha256Hex(request.body);
        final String nonce = request.header("X-ReplayCore-Nonce");
        if (!auth.matches() || nonce == null || !bodyHash.equals(request.header("X-Body-SHA256"))) {
            return false;
        }
        final String contentType = request.header("Content-Type");
        final String canonical = String.join(".", PRODUCT, String.valueOf(request.header("Host")),
                auth.group(1), auth.group(4), auth.group(2), nonce, request.method,
                request.path.isEmpty() ? "/" : request.path, request.query,
                contentType == null ? "" : contentType, bodyHash);
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingSecret, "HmacSHA256"));
            final byte[] expected = hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.US_ASCII);
            return MessageDigest.isEqual(expected, auth.group(3).getBytes(StandardCharsets.US_ASCII));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the plug-in and recording routes ------------------------------------------------------

    private Reply route(final Request request) throws IOException {
        switch (request.method + " " + request.path) {
            case "POST /v1/servers/register": return register(object(request));
            case "POST /v1/servers/release": return release(object(request));
            case "GET /v1/plugin/config": return pluginConfig(request);
            case "POST /v1/plugin/config/ack": return acknowledge(request);
            case "PUT /v1/plugin/config/import": return importConfig(request);
            case "GET /v1/plugin/replay-categories": return document("replay-categories.json", "{\"categories\":[]}");
            case "GET /v1/plugin/deathcam-settings": return document("deathcam-settings.json", "{}");
            case "GET /v1/plugin/capture-config": return document("capture-config.json", "{}");
            case "GET /v1/plugin/latest": return document("latest.json", null);
            case "GET /v1/replays": return listReplays(query(request.query));
            case "POST /v1/recordings": return createRecording(object(request), request.header("Idempotency-Key"));
            case "POST /v1/plugin/deathcam-web-links": return mintLink(object(request));
            case "POST /v1/plugin/deathcam-web-links:window": return linkWindow(object(request));
            case "POST /v1/plugin/deathcam-web-links:bind": return bindLinks(object(request));
            default: break;
        }
        final Matcher recording = RECORDING_ROUTE.matcher(request.path);
        if (recording.matches() && request.method.equals(recording.group(3) != null ? "PUT" : "POST")) {
            final String id = recording.group(1);
            final Map<String, Object> record = load("recordings", id);
            if (record == null) {
                return error(404, "RECORDING_NOT_FOUND", "no recording " + id);
            }
            if (recording.group(3) != null) {
                return uploadPart(record, Integer.parseInt(recording.group(3)), request.body);
            }
            return recording.group(2).equals("complete") ? complete(record) : abort(record);
        }
        return error(404, "NOT_FOUND", "no route " + request.method + " " + request.path);
    }

    private Reply register(final Map<String, Object> body) throws IOException {
        final String fingerprint = text(body, "server_fingerprint");
        text(body, "boot_id");
        final String credentialHash = optionalText(body, "config_credential_sha256");
        Map<String, Object> record = findBy("servers", "server_fingerprint", fingerprint);
        final boolean created = record == null;
        if (created) {
            record = obj("id", UUID.randomUUID().toString(), "registered_at", Instant.now().toString());
        } else if (credentialHash != null && record.get("config_credential_sha256") != null
                && !credentialHash.equals(record.get("config_credential_sha256"))) {
            return error(409, "CONFIG_CREDENTIAL_MISMATCH", "this server is bound to another credential");
        }
        record.putAll(body);
        record.put("released", false);
        save("servers", (String) record.get("id"), record);
        return json(created ? 201 : 200, obj("id", record.get("id"), "managed_configuration_state",
                record.get("config_credential_sha256") == null
                        || !Files.isRegularFile(folder.resolve("plugin-config.json")) ? "unclaimed" : "active"));
    }

    private Reply release(final Map<String, Object> body) throws IOException {
        final Map<String, Object> record = findBy("servers", "server_fingerprint", text(body, "server_fingerprint"));
        if (record == null) {
            return error(404, "SERVER_NOT_FOUND", "no server has this fingerprint");
        }
        record.put("released", true);
        save("servers", (String) record.get("id"), record);
        return new Reply(204, "", null);
    }

    /** The server whose bound credential the request presents, or null. */
    private Map<String, Object> credentialServer(final Request request) throws IOException {
        final String credential = request.header("X-ReplayCore-Config-Credential");
        return credential == null ? null : findBy("servers", "config_credential_sha256",
                sha256Hex(credential.getBytes(StandardCharsets.US_ASCII)));
    }

    private Reply pluginConfig(final Request request) throws IOException {
        if (credentialServer(request) == null) {
            return error(401, "CONFIG_AUTH_FAILED", "the configuration credential is not bound to a server");
        }
        final Path file = folder.resolve("plugin-config.json");
        if (!Files.isRegularFile(file)) {
            return error(404, "CONFIG_NOT_FOUND", "no managed configuration is published");
        }
        final String body = Files.readString(file);
        String etag = null;
        try {
            final Map<?, ?> envelope = (Map<?, ?>) Json.parse(body);
            if (envelope.get("revision") instanceof Long && String.valueOf(envelope.get("hash")).matches("[a-f0-9]{64}")) {
                etag = "W/\"" + envelope.get("revision") + "-" + envelope.get("hash") + "\"";
            }
        } catch (final IllegalArgumentException | ClassCastException unreadable) {
            // Served as placed, without an ETag.
        }
        if (etag != null && etag.equals(request.header("If-None-Match"))) {
            return new Reply(304, "", etag);
        }
        return new Reply(200, body, etag);
    }

    private Reply acknowledge(final Request request) throws IOException {
        if (credentialServer(request) == null) {
            return error(401, "CONFIG_AUTH_FAILED", "the configuration credential is not bound to a server");
        }
        Files.write(folder.resolve("config-ack.json"), request.body);
        return new Reply(204, "", null);
    }

    /** Keeps an imported local configuration for the owner's review. */
    private Reply importConfig(final Request request) throws IOException {
        if (credentialServer(request) == null) {
            return error(401, "CONFIG_AUTH_FAILED", "the configuration credential is not bound to a server");
        }
        // The import's hash covers its document (values, messages, menus) as the plug-in wrote it.
        final String document = Json.rawMember(request.bodyText(), "document");
        if (document == null) {
            return error(422, "INVALID_IMPORT", "the import has no document");
        }
        final String hash = sha256Hex(document.getBytes(StandardCharsets.UTF_8));
        final Path file = folder.resolve("config-imports").resolve(hash + ".json");
        final boolean created = !Files.exists(file);
        Files.createDirectories(file.getParent());
        Files.write(file, request.body);
        return json(202, obj("hash", hash, "created", created, "reviewRequired", true, "disposition", "pending"));
    }

    /** A document placed in the folder, else {@code fallback} (404 when that is null). */
    private Reply document(final String name, final String fallback) throws IOException {
        final Path file = folder.resolve(name);
        if (Files.isRegularFile(file)) {
            return new Reply(200, Files.readString(file), null);
        }
        return fallback == null ? error(404, "NOT_FOUND", "no " + name) : new Reply(200, fallback, null);
    }

    private Reply createRecording(final Map<String, Object> body, final String idempotencyKey) throws IOException {
        number(body, "duration_ms");
        number(body, "player_count");
        text(body, "world_hash");
        text(body, "quality");
        final String serverId = text(body, "server_id");
        if (load("servers", serverId) == null) {
            return error(404, "SERVER_NOT_FOUND", "no server " + serverId);
        }
        String id = optionalText(body, "recording_id");
        Map<String, Object> existing = null;
        if (id != null) {
            if (!ID.matcher(id).matches()) {
                throw new IllegalArgumentException("recording_id is not a usable id");
            }
            existing = load("recordings", id);
        } else if (idempotencyKey != null) {
            existing = findBy("recordings", "idempotency_key", idempotencyKey);
        }
        if (existing != null) {
            return json(202, existing.get("replay_id") != null
                    ? obj("recording_id", existing.get("recording_id"), "already_complete", true)
                    : obj("recording_id", existing.get("recording_id")));
        }
        id = id == null ? UUID.randomUUID().toString() : id;
        final Map<String, Object> record = new LinkedHashMap<>(body);
        record.put("recording_id", id);
        record.put("idempotency_key", idempotencyKey);
        record.put("created_at", Instant.now().toString());
        save("recordings", id, record);
        return json(202, obj("recording_id", id));
    }

    private Reply uploadPart(final Map<String, Object> record, final int number, final byte[] bytes) throws IOException {
        if (number < 1 || number > 10_000) {
            throw new IllegalArgumentException("part numbers run from 1 to 10000");
        }
        if (record.get("replay_id") != null) {
            return error(409, "RECORDING_COMPLETE", "the recording is already complete");
        }
        final Path parts = folder.resolve("recordings").resolve(record.get("recording_id") + ".parts");
        Files.createDirectories(parts);
        Files.write(parts.resolve(Integer.toString(number)), bytes);
        return new Reply(204, "", null);
    }

    /** Joins parts 1..N into the replay archive and mints the replay id; a repeat gets the same id. */
    private Reply complete(final Map<String, Object> record) throws IOException {
        if (record.get("replay_id") != null) {
            return json(202, obj("replay_id", record.get("replay_id")));
        }
        final String id = (String) record.get("recording_id");
        final Path parts = folder.resolve("recordings").resolve(id + ".parts");
        final List<Integer> numbers = new ArrayList<>();
        if (Files.isDirectory(parts)) {
            try (Stream<Path> files = Files.list(parts)) {
                files.forEach(file -> numbers.add(Integer.valueOf(file.getFileName().toString())));
            }
        }
        Collections.sort(numbers);
        if (numbers.isEmpty() || numbers.get(numbers.size() - 1) != numbers.size()) {
            return error(422, "PARTS_MISSING", "the recording needs parts 1.." + Math.max(1, numbers.size()));
        }
        final String replayId = UUID.randomUUID().toString();
        final Path archive = folder.resolve("replays").resolve(replayId + ".replaycore");
        Files.createDirectories(archive.getParent());
        final MessageDigest digest = sha256();
        try (var out = Files.newOutputStream(archive)) {
            for (final Integer number : numbers) {
                final byte[] bytes = Files.readAllBytes(parts.resolve(number.toString()));
                digest.update(bytes);
                out.write(bytes);
            }
        }
        final Map<String, Object> server = load("servers", (String) record.get("server_id"));
        final String serverName = server == null ? "" : String.valueOf(server.get("name"));
        final long duration = (Long) record.get("duration_ms");
        final List<Object> participants = new ArrayList<>();
        for (final Object entry : list(record.get("participants"))) {
            final Map<?, ?> player = (Map<?, ?>) entry;
            participants.add(obj("uuid", player.get("uuid"), "name", player.get("name"),
                    "role", player.get("role") == null ? "player" : player.get("role")));
        }
        final Object category = record.get("category");
        save("replays", replayId, obj("id", replayId,
                "display_name", category != null ? category : serverName.isEmpty() ? "Replay" : serverName,
                "server_name", serverName, "integration", category,
                "started_at", Instant.parse((String) record.get("created_at")).minusMillis(duration).toString(),
                "duration_ms", duration, "quality", record.get("quality"), "participants", participants,
                "visibility", "participants", "storage_tier", "standard",
                "recording_id", id, "server_id", record.get("server_id"),
                "bytes", Files.size(archive), "sha256", hex(digest.digest())));
        record.put("replay_id", replayId);
        record.put("completed_at", Instant.now().toString());
        save("recordings", id, record);
        return json(202, obj("replay_id", replayId));
    }

    private Reply abort(final Map<String, Object> record) throws IOException {
        if (record.get("replay_id") != null) {
            return error(409, "RECORDING_COMPLETE", "a completed recording cannot be aborted");
        }
        final Path recordings = folder.resolve("recordings");
        final Path parts = recordings.resolve(record.get("recording_id") + ".parts");
        if (Files.isDirectory(parts)) {
            try (Stream<Path> files = Files.list(parts)) {
                for (final Path file : files.collect(Collectors.toList())) {
                    Files.delete(file);
                }
            }
            Files.delete(parts);
        }
        Files.delete(recordings.resolve(record.get("recording_id") + ".json"));
        return new Reply(204, "", null);
    }

    /** The completed replays the player (name or UUID) took part in, newest first. */
    private Reply listReplays(final Map<String, String> query) throws IOException {
        final String player = query.get("player");
        if (player == null || player.isBlank()) {
            throw new IllegalArgumentException("player is required");
        }
        final List<Map<String, Object>> found = new ArrayList<>();
        for (final Map<String, Object> replay : all("replays")) {
            for (final Object entry : list(replay.get("participants"))) {
                final Map<?, ?> participant = (Map<?, ?>) entry;
                if (player.equalsIgnoreCase(String.valueOf(participant.get("name")))
                        || player.equalsIgnoreCase(String.valueOf(participant.get("uuid")))) {
                    found.add(replay);
                    break;
                }
            }
        }
        found.sort(Comparator.comparing((Map<String, Object> replay) -> (String) replay.get("started_at")).reversed());
        final int size = pageSize(query);
        final int from = pageStart(query);
        final List<Object> results = new ArrayList<>();
        for (final Map<String, Object> replay : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            final Map<String, Object> result = new LinkedHashMap<>(replay);
            result.keySet().retainAll(List.of("id", "display_name", "server_name", "integration", "started_at",
                    "duration_ms", "quality", "participants", "visibility", "storage_tier"));
            results.add(result);
        }
        return json(200, obj("results", results,
                "next_page_token", from + size < found.size() ? Integer.toString(from + size) : null, "page_size", size));
    }

    /** Mints a death-cam or clip watch link for a recording session. */
    private Reply mintLink(final Map<String, Object> body) throws IOException {
        text(body, "recording_session_id");
        number(body, "death_epoch_ms");
        if (number(body, "window_start_ms") > number(body, "window_end_ms")) {
            throw new IllegalArgumentException("the window ends before it starts");
        }
        final String kind = body.get("kind") == null ? "death" : text(body, "kind");
        if (kind.equals("clip") && number(body, "window_start_tick") > number(body, "window_end_tick")) {
            throw new IllegalArgumentException("the tick window ends before it starts");
        }
        final String token = token();
        final Map<String, Object> link = new LinkedHashMap<>(body);
        link.put("token", token);
        link.put("kind", kind);
        link.put("created_at", Instant.now().toString());
        save("links", token, link);
        return json(201, obj("token", token, "watch_url", baseUri() + "/watch/" + token));
    }

    private Reply linkWindow(final Map<String, Object> body) throws IOException {
        final String token = text(body, "token");
        final Map<String, Object> link = load("links", token);
        if (link == null || !link.get("recording_session_id").equals(text(body, "recording_session_id"))) {
            return error(404, "LINK_NOT_FOUND", "no such watch link for this recording");
        }
        final long start = number(body, "window_start_tick");
        final long anchor = number(body, "death_anchor_tick");
        final long end = number(body, "window_end_tick");
        if (start < 0 || end <= start || anchor < start || anchor > end) {
            throw new IllegalArgumentException("the tick window is invalid");
        }
        link.put("window_start_tick", start);
        link.put("death_anchor_tick", anchor);
        link.put("window_end_tick", end);
        save("links", token, link);
        return new Reply(204, "", null);
    }

    /** Points every link of the recording session at its completed replay. */
    private Reply bindLinks(final Map<String, Object> body) throws IOException {
        final String session = text(body, "recording_session_id");
        final String replayId = text(body, "replay_id");
        int bound = 0;
        for (final Map<String, Object> link : all("links")) {
            if (session.equals(link.get("recording_session_id"))) {
                link.put("replay_id", replayId);
                save("links", (String) link.get("token"), link);
                bound++;
            }
        }
        return json(200, obj("bound", bound));
    }

    // ---- shared with the scope routes ----------------------------------------------------------

    /** One request as received; header names are matched without regard to case. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(final String method, final String path, final String query, final Map<String, String> headers,
                final byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
        }

        public String header(final String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Reply {
        final int status;
        final String body;
        final String etag;

        Reply(final int status, final String body, final String etag) {
            this.status = status;
            this.body = body;
            this.etag = etag;
        }
    }

    private static final class Fault {
        final String method;
        final String pathPrefix;
        final int status;
        final String body;
        int times;

        Fault(final String method, final String pathPrefix, final int status, final int times, final String body) {
            this.method = method;
            this.pathPrefix = pathPrefix == null ? "" : pathPrefix;
            this.status = status;
            this.times = times;
            this.body = body == null ? "" : body;
        }
    }

    static Reply json(final int status, final Map<String, Object> body) {
        return new Reply(status, Json.write(body), null);
    }

    static Reply error(final int status, final String code, final String message) {
        return json(status, obj("code", code, "failure_code", code, "retryable", false, "message", message));
    }

    static Map<String, Object> obj(final Object... pairs) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(final Request request) {
        final Object parsed = Json.parse(request.bodyText());
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("the body must be a JSON object");
        }
        return (Map<String, Object>) parsed;
    }

    static String text(final Map<String, Object> body, final String key) {
        final Object value = body.get(key);
        if (!(value instanceof String) || ((String) value).isBlank()) {
            throw new IllegalArgumentException(key + " must be a non-blank string");
        }
        return (String) value;
    }

    static String optionalText(final Map<String, Object> body, final String key) {
        final Object value = body.get(key);
        return value instanceof String && !((String) value).isBlank() ? (String) value : null;
    }

    static long number(final Map<String, Object> body, final String key) {
        final Object value = body.get(key);
        if (!(value instanceof Long)) {
            throw new IllegalArgumentException(key + " must be a whole number");
        }
        return (Long) value;
    }

    static List<?> list(final Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    static Map<String, String> query(final String raw) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (final String pair : raw.split("&")) {
            if (!pair.isEmpty()) {
                final int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** {@code page_size} clamped to 1-100, 20 when absent. */
    static int pageSize(final Map<String, String> query) {
        try {
            return Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("page_size", "20"))));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("page_size must be a number");
        }
    }

    /** A page token is the offset of the page's first result. */
    static int pageStart(final Map<String, String> query) {
        try {
            return Math.max(0, Integer.parseInt(query.getOrDefault("page_token", "0")));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("page_token is not one this cloud issued");
        }
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> load(final String kind, final String id) throws IOException {
        if (id == null || !ID.matcher(id).matches()) {
            return null;
        }
        final Path file = folder.resolve(kind).resolve(id + ".json");
        return Files.isRegularFile(file) ? (Map<String, Object>) Json.parse(Files.readString(file)) : null;
    }

    void save(final String kind, final String id, final Map<String, Object> record) throws IOException {
        final Path file = folder.resolve(kind).resolve(id + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, Json.write(record));
    }

    /** Every record of a kind, in file-name order. */
    List<Map<String, Object>> all(final String kind) throws IOException {
        final Path dir = folder.resolve(kind);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        final List<String> ids;
        try (Stream<Path> files = Files.list(dir)) {
            ids = files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - 5)).sorted().collect(Collectors.toList());
        }
        final List<Map<String, Object>> records = new ArrayList<>();
        for (final String id : ids) {
            records.add(load(kind, id));
        }
        return records;
    }

    Map<String, Object> findBy(final String kind, final String field, final Object value) throws IOException {
        for (final Map<String, Object> record : all(kind)) {
            if (value != null && value.equals(record.get(field))) {
                return record;
            }
        }
        return null;
    }

    /** 24 random bytes as 32 URL-safe Base64 characters. */
    static String token() {
        final byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256Hex(final byte[] bytes) {
        return hex(sha256().digest(bytes));
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder out = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }
}
