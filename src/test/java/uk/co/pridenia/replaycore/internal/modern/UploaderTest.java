/*
 * Builds a finished recording the way the recorder runtime does (WAL session, archive, sidecar),
 * lets ReplayCloudUploader push it to a StandInCloud server, then checks the request sequence, the
 * stored metadata and the done or dead-letter marker the UploadSpool sees. finishedArchive must
 * run before uploadStranded, because the uploader only learns of archives through
 * findStrandedUploads. awaitEither then blocks until one of the two markers appears. The remaining
 * tests call RequestSigner, TransportSecurity and ReplayCloudClient directly to pin down the
 * canonical signing string, the loopback-only plain-HTTP rule and which HTTP statuses are retried.
 */
package uk.co.pridenia.replaycore.internal.modern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.StandInCloud;

/**
 * The cloud uploader as the recorder runtime wires it (upload settings, client with its
 * configuration credential, uploader, and the spool's stranded archives), driven against the
 * stand-in replay cloud; then the signing, transport and retry rules it rests on.
 */
class UploaderTest {

    /**
     * HMAC key given both to the upload settings and, in the first test, to the cloud's signature
     * check; the signing test also recomputes the MAC with it through javax.crypto.
     */
    private static final byte[] SECRET = "uploader-test-signing-secret".getBytes(StandardCharsets.UTF_8);
    private static final UUID TENANT = UUID.fromString("00000000-0000-0000-0000-0000000000aa");

    /**
     * Only the base URI and the attempt limit vary between tests. Building the config already
     * rejects a plain-http non-loopback base, as the transport test shows by expecting
     * IllegalArgumentException from this method.
     */
    private static ReplayUploadConfig settings(URI base, int maxAttempts) {
        return new ReplayUploadConfig(base, "tenant-1", "default", SECRET, "srv-test-1", "Test Server", "paper",
                "1.20.4", "standard", ReplayUploadConfig.MIN_PART_BYTES, maxAttempts, Duration.ofSeconds(15),
                ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT, 16, 0L, false, "2.4.0", () -> 0);
    }

    /** A finished session published as {@code recordings/<id>.replaycore} with the sidecar the runtime writes. */
    private static Path finishedArchive(Path data, UUID id) throws Exception {
        ReplayWorld world = new ReplayWorld(new ReplayHeader(id, TENANT, "Survival-1", "bedwars", "Lighthouse",
                1_700_000_000_000L, "2.4.0", null), new Arena("world", -100, 10, 200, 50, 120, 300),
                Collections.emptyList());
        // The WAL gets a no-op entry listener and no rebuild sink, and awaitStarted is asserted
        // before a session is begun on it.
        WriteAheadLog wal = WriteAheadLog.open(data.resolve("wal"), entry -> { }, null);
        assertTrue(wal.awaitStarted(5, TimeUnit.SECONDS));
        SessionBuffer session = wal.beginSession(id);
        session.enqueueSnapshot(world);
        session.enqueueLegacyEvent(3, 7, 42, "hello".getBytes(StandardCharsets.UTF_8), 5);
        Path archive = data.resolve("recordings").resolve(id + UploadSpool.RECORDING_SUFFIX);
        Files.createDirectories(archive.getParent());
        // AtomicArchiveWriter must report success for the session's own output. The sidecar beside
        // it carries 60 000 ms, two players, the world hash, one participant and one category,
        // which the first test later finds in the cloud's recording JSON.
        assertTrue(AtomicArchiveWriter.writeAtomically(archive.toFile(), out -> session.writeTo(out, world)));
        assertTrue(new UploadSpool(archive.getParent(), null).writeSidecarWithCategories(archive, 60_000L, 2,
                "world-hash-1", List.of(new ArchivePlayer(UUID.fromString("11111111-2222-4333-8444-555555555555"), "Alex")),
                List.of(new CategoryDescriptor("bedwars", "Bed Wars"))));
        // Committing and marking the session reconstructed keeps a later open of this WAL
        // directory from rebuilding it as a crashed session, as WalTest's first test shows for a
        // finished session.
        wal.requestCommit(id);
        wal.markReconstructed(id);
        assertTrue(wal.shutdown(5_000L, null));
        return archive;
    }

    /** Starts the uploader and re-enqueues the spool's stranded archives, as the runtime does at start. */
    private static ReplayCloudUploader uploadStranded(StandInCloud cloud, Path data, List<String> warnings) {
        ReplayUploadConfig settings = settings(cloud.baseUri(), 5);
        // The client takes its credential from ConfigCredentialStore in the data directory.
        // Uploader warnings land in the caller's list so a failed assertion can print them.
        ReplayCloudClient client = new ReplayCloudClient(settings, ConfigCredentialStore.loadOrCreate(data));
        ReplayCloudUploader uploader = new ReplayCloudUploader(client, settings, "Test Server", null, warnings::add);
        // Once either a done or a dead-letter marker exists, findStrandedUploads no longer returns
        // the archive, as both tests assert. Each stranded archive is re-enqueued with its
        // sidecar's own duration, player count, hash, participants and categories, and
        // enqueueArchive must accept it.
        for (UploadSpool.SidecarRecord stranded : new UploadSpool(data.resolve("recordings"), null).findStrandedUploads()) {
            assertTrue(uploader.enqueueArchive(stranded.getPath(), stranded.getDurationMillis(),
                    stranded.getPlayerCount(), stranded.getWorldHash(), stranded.getParticipants(),
                    stranded.getCategories()));
        }
        return uploader;
    }

    /**
     * Polls every 20 ms for up to 20 s and returns quietly on timeout, leaving the caller's marker
     * assertions to report which outcome was missing.
     */
    private static void awaitEither(Path first, Path second) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!Files.exists(first) && !Files.exists(second) && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
    }

    /**
     * Method and path of every request in arrival order, so a whole exchange can be compared as
     * one list.
     */
    private static List<String> routes(StandInCloud cloud) {
        return cloud.requests().stream().map(r -> r.method + " " + r.path).collect(Collectors.toList());
    }

    @Test
    void aStrandedArchiveIsUploadedThroughSignedRegisterRecordingPartsAndCompleteRetryingA503(@TempDir Path dir)
            throws Exception {
        UUID id = UUID.fromString("0d9c1f3e-5b7a-4c2e-9f10-2a4b6c8d0e12");
        Path data = dir.resolve("plugin");
        Path archive = finishedArchive(data, id);
        UploadSpool spool = new UploadSpool(archive.getParent(), null);
        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            // The cloud gets the same key as the settings, and its signature check is switched on
            // only in this test.
            cloud.verifySignatures(SECRET);
            // Exactly one PUT under /v1/recordings/ fails with 503. The part upload is the only
            // PUT sent, so its first try fails and the client repeats it.
            cloud.failNext("PUT", "/v1/recordings/", 503, 1);
            try (ReplayCloudUploader uploader = uploadStranded(cloud, data, warnings)) {
                awaitEither(spool.doneMarkerFor(archive), spool.deadLetterMarkerFor(archive));
            }

            // Warnings are appended to the message so a timeout or failure shows the uploader's
            // own reason.
            assertTrue(Files.exists(spool.doneMarkerFor(archive)), "upload finished: " + warnings);
            assertFalse(Files.exists(spool.deadLetterMarkerFor(archive)));
            assertTrue(spool.findStrandedUploads().isEmpty());
            String part = "PUT /v1/recordings/" + id + "/parts/1";
            // One part carries this small archive. The part path appears twice because of the
            // injected 503, and complete comes only after the retried part.
            assertEquals(List.of("POST /v1/servers/register", "POST /v1/recordings", part, part,
                    "POST /v1/recordings/" + id + "/complete", "POST /v1/plugin/deathcam-web-links:bind",
                    "POST /v1/servers/release"), routes(cloud), "the 503 part is sent again");
            // Every request, including register and release, carries the ReplayCore Authorization
            // scheme for tenant-1, a nonce header and a body hash that matches the body the cloud
            // actually received.
            for (StandInCloud.Request request : cloud.requests()) {
                assertTrue(request.header("Authorization").startsWith("ReplayCore tenant=tenant-1, ts="));
                assertNotNull(request.header(RequestSigner.HEADER_NONCE));
                assertEquals(RequestSigner.sha256Hex(request.body), request.header(RequestSigner.HEADER_BODY_SHA256));
            }
            // The stored recording must echo the sidecar: the world hash, the participant's name,
            // the category's display name rather than its key, and the 60 000 ms duration.
            String recording = Files.readString(cloud.folder().resolve("recordings").resolve(id + ".json"));
            assertTrue(recording.contains("\"world_hash\":\"world-hash-1\"") && recording.contains("\"Alex\"")
                    && recording.contains("\"category\":\"Bed Wars\"") && recording.contains("\"duration_ms\":60000"),
                    recording);
            Path replay;
            // A byte-for-byte match between the cloud's assembled replay and the local archive
            // shows the uploaded bytes arrived unchanged.
            try (Stream<Path> replays = Files.list(cloud.folder().resolve("replays"))) {
                replay = replays.filter(p -> p.toString().endsWith(".replaycore")).findFirst().orElseThrow();
            }
            assertArrayEquals(Files.readAllBytes(archive), Files.readAllBytes(replay), "the cloud assembled the archive");
        }
    }

    @Test
    void a422IsDeadLetteredBesideTheArchiveWithoutRetry(@TempDir Path dir) throws Exception {
        UUID id = UUID.fromString("7b1e2d3c-4a5f-4687-9a8b-0c1d2e3f4a5b");
        Path data = dir.resolve("plugin");
        Path archive = finishedArchive(data, id);
        UploadSpool spool = new UploadSpool(archive.getParent(), null);
        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            // A 422 on the part upload is final. The client does not repeat it, so the route list
            // has one PUT and no complete or bind.
            cloud.failNext("PUT", "/v1/recordings/", 422, 1);
            try (ReplayCloudUploader uploader = uploadStranded(cloud, data, warnings)) {
                awaitEither(spool.doneMarkerFor(archive), spool.deadLetterMarkerFor(archive));
            }

            // The dead-letter marker records the permanent rejection. The archive stays on disk
            // but is neither pending nor stranded, so the next start leaves it alone.
            assertTrue(Files.readString(spool.deadLetterMarkerFor(archive)).contains("upload_permanently_rejected=true"));
            assertFalse(Files.exists(spool.doneMarkerFor(archive)));
            assertTrue(Files.exists(archive), "the archive is kept");
            assertFalse(spool.isPendingUpload(archive));
            assertTrue(spool.findStrandedUploads().isEmpty(), "not re-enqueued at the next start");
            assertEquals(List.of("POST /v1/servers/register", "POST /v1/recordings",
                    "PUT /v1/recordings/" + id + "/parts/1", "POST /v1/servers/release"), routes(cloud));
            // The status reaches the caller through the warning callback wired in uploadStranded.
            assertTrue(warnings.stream().anyMatch(w -> w.contains("HTTP 422")), warnings.toString());
        }
    }

    @Test
    void theSignatureCoversEveryCanonicalFieldInOrder() throws Exception {
        // A fixed clock pins the timestamp to 1700000000123 ms so the canonical string can be
        // rebuilt exactly. Only the nonce is random, and it is read back from the headers.
        Clock clock = Clock.fixed(Instant.ofEpochMilli(1_700_000_000_123L), ZoneOffset.UTC);
        RequestSigner signer = new RequestSigner("v1", "tenant-1", "kid-2", SECRET, clock);
        byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<>();
        // The method is given in lower case and the URL has a port and a query, so the canonical
        // string below shows how each is normalised.
        signer.sign(headers::put, URI.create("https://cloud.test:8443/v1/replays?player=Alex&page_size=5"), "get",
                "application/json", body);

        String hash = RequestSigner.sha256Hex(body);
        String nonce = headers.get(RequestSigner.HEADER_NONCE);
        assertEquals(hash, headers.get(RequestSigner.HEADER_BODY_SHA256));
        assertEquals(22, nonce.length());
        // Canonical form, joined by dots: version, host:port, tenant, key id, timestamp, the
        // 22-character nonce, upper-cased method, path, raw query in its given order, content
        // type, body SHA-256 hex. The Authorization value holds the hex HMAC-SHA256 of that UTF-8
        // string, framed as tenant, ts, sig, kid.
        String canonical = "v1.cloud.test:8443.tenant-1.kid-2.1700000000123." + nonce
                + ".GET./v1/replays.player=Alex&page_size=5.application/json." + hash;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        assertEquals("ReplayCore tenant=tenant-1, ts=1700000000123, sig="
                + RequestSigner.toHex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))) + ", kid=kid-2",
                headers.get("Authorization"));

        assertEquals("v1.h.tenant-1.kid-2.5.n.POST./..." + RequestSigner.sha256Hex(new byte[0]),
                signer.canonicalRequest(URI.create("http://h"), "post", "", RequestSigner.sha256Hex(null), "5", "n"),
                "no path signs as '/', no query and no content type as empty, a null body as an empty one");
        // A second signing, this time with a null content type, must draw a new nonce even with
        // the same signer and clock.
        Map<String, String> again = new LinkedHashMap<>();
        signer.sign(again::put, URI.create("https://cloud.test:8443/v1/replays"), "GET", null, body);
        assertNotEquals(nonce, again.get(RequestSigner.HEADER_NONCE), "every request gets a fresh nonce");
    }

    @Test
    void plainHttpIsAcceptedOnlyForALoopbackHost() {
        // Accepted: https with any host or IP. Plain http is accepted only for localhost in any
        // letter case, any 127.x.x.x address or [::1], with or without a port.
        for (String accepted : List.of("https://cloud.test", "https://10.1.2.3:8443", "http://localhost:8080",
                "http://LOCALHOST", "http://127.0.0.1:9000", "http://127.45.6.7", "http://[::1]:8080")) {
            assertDoesNotThrow(() -> TransportSecurity.enforceSecureScheme(URI.create(accepted), "api"), accepted);
        }
        for (String refused : List.of("http://cloud.test", "http://10.1.2.3", "http://localhost.cloud.test",
                "http://127.0.0.1.cloud.test", "http://[::2]", "ftp://localhost", "//localhost/v1")) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                    () -> TransportSecurity.enforceSecureScheme(URI.create(refused), "api"), refused);
            assertTrue(error.getMessage().startsWith("api must use https://"));
        }
        assertThrows(IllegalArgumentException.class,
                () -> settings(URI.create("http://cloud.test"), 5), "the upload settings enforce it");
    }

    @Test
    void onlyTransientStatusesAreRetriedWithGrowingBackoffAndTheSameIdempotencyKey(@TempDir Path dir)
            throws Exception {
        // Retryable: request timeout, too early, too many requests and the 500, 502, 503 and 504
        // server errors. Success, other client errors, 501 and 505 are final.
        for (int status : new int[] {408, 425, 429, 500, 502, 503, 504}) {
            assertTrue(ReplayCloudClient.isRetryableStatus(status), "retryable " + status);
        }
        for (int status : new int[] {200, 400, 401, 403, 404, 409, 422, 501, 505}) {
            assertFalse(ReplayCloudClient.isRetryableStatus(status), "final " + status);
        }
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            List<Long> sleeps = new ArrayList<>();
            // Three attempts, and sleeps::add in place of a real sleep, so each backoff is
            // recorded instead of waited out.
            ReplayCloudClient client = new ReplayCloudClient(settings(cloud.baseUri(), 3),
                    new ReplayCloudClient.UrlConnectionTransport(0L), sleeps::add);

            // All three attempts fail with 503. The final IOException names the status, each try
            // reuses the Idempotency-Key but gets a new nonce, and only the two gaps between tries
            // are waited.
            cloud.failNext("PUT", "/v1/recordings/r1/parts/1", 503, 3);
            IOException exhausted = assertThrows(IOException.class,
                    () -> client.uploadRecordingPart("r1", 1, new byte[] {1, 2, 3}));
            assertTrue(exhausted.getMessage().contains("HTTP 503"), exhausted.getMessage());
            List<StandInCloud.Request> sent = cloud.requests();
            assertEquals(3, sent.size(), "maxAttempts bounds the tries");
            assertEquals(1, sent.stream().map(r -> r.header("Idempotency-Key")).distinct().count());
            assertEquals(3, sent.stream().map(r -> r.header(RequestSigner.HEADER_NONCE)).distinct().count());
            assertEquals(2, sleeps.size(), "no wait after the last attempt");
            // The first wait falls in 300 to 449 ms and the second in 550 to 699 ms, so the
            // backoff grows between attempts; each range's width allows for variation between
            // runs.
            assertTrue(sleeps.get(0) >= 300 && sleeps.get(0) < 450, "first backoff " + sleeps);
            assertTrue(sleeps.get(1) >= 550 && sleeps.get(1) < 700, "second backoff " + sleeps);

            sleeps.clear();
            // A 422 surfaces as ConfigException after a single request.
            cloud.failNext("PUT", "/v1/recordings/r1/parts/2", 422, 1);
            assertThrows(ConfigException.class, () -> client.uploadRecordingPart("r1", 2, new byte[] {4}));
            // A 429 is normally retryable, but with the INSTANCE_LIMIT code in its body it becomes
            // InstanceLimitException carrying the message field as its reason, and it is not
            // retried.
            cloud.failNext("POST", "/v1/recordings", 429, 1, "{\"code\":\"INSTANCE_LIMIT\",\"message\":\"3 of 3\"}");
            InstanceLimitException limit = assertThrows(InstanceLimitException.class,
                    () -> client.createRecording("srv", 1_000L, 1, "w", List.of()));
            assertEquals("3 of 3", limit.getReason());
            // Five requests in all: three for the 503 run, plus one each for the 422 and the 429,
            // with no waits recorded for the last two.
            assertEquals(5, cloud.requests().size(), "a 422 and an instance-limit 429 are sent once");
            assertTrue(sleeps.isEmpty());
        }
    }
}
