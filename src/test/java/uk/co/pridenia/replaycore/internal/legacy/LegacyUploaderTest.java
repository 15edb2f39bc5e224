/*
 * Drives the legacy recorder's cloud upload path against a StandInCloud instance. The instance
 * records each request it receives and can be told to fail the next matching ones with a chosen
 * status and body. The runtime-shaped tests build upload settings, write a finished archive with
 * its sidecar, and list it back through UploadSpool as a stranded upload. They hand it to a
 * CloudReplayUploader that is drained and then closed, and judge the result from the ordered
 * routes, the spool's done and dead-letter files and the collected warnings. The other tests call
 * ReplayCoreCloudClient directly with a sleeper that only records, so retry, backoff, completion
 * polling and error mapping are checked without real waits.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.TransientCloudException;

/**
 * The legacy lane's cloud uploader as its recorder runtime wires it (upload settings, the client
 * with its configuration credential, the uploader; a finished recording's sidecar written, the
 * archive queued, the queue drained at stop), driven against the stand-in replay cloud; then the
 * client and uploader rules it rests on.
 */
class LegacyUploaderTest {

    private static final String TENANT = "tenant-legacy";
    /**
     * The tenant secret; the first test makes the cloud verify the signature on every request
     * against it.
     */
    private static final byte[] SECRET = "legacy-uploader-test-secret".getBytes(StandardCharsets.UTF_8);
    private static final String LABEL = "Legacy Server";
    private static final UUID ALEX = UUID.fromString("11111111-2222-4333-8444-555555555555");
    /**
     * ROSTER and CATEGORIES go into every sidecar, and the first test finds the name and the
     * category's display name again in the cloud's stored recording.
     */
    private static final List<ArchivePlayer> ROSTER = List.of(new ArchivePlayer(ALEX, "Alex"));
    private static final List<CategoryKey> CATEGORIES = List.of(new CategoryKey("bedwars", "Bed Wars"));

    /** As CloudConfigs.buildSettingsFull makes them; the enabled flag carries delete-after-upload. */
    private static UploadConfig settings(URI base, int maxAttempts, boolean deleteAfterUpload) {
        // Part size is the minimum allowed, so an archive of MIN_PART_BYTES + 4321 bytes goes up
        // as two parts. maxAttempts is how many tries the client makes for one request, so 3 gives
        // three PUTs and two waits below. The final flag decides whether a finished upload removes
        // the archive, its sidecar and the done marker.
        return new UploadConfig(base, TENANT, "default", SECRET, "fp-legacy-1", LABEL, "spigot", "1.8.8", "standard",
                UploadConfig.MIN_PART_BYTES, maxAttempts, Duration.ofSeconds(15),
                UploadConfig.MIN_COMPLETE_REQUEST_TIMEOUT, 16, 0L, deleteAfterUpload, "2.4.0", () -> 1);
    }

    /** A finished recording {@code recordings/<id>.replaycore} with the upload sidecar the runtime writes beside it. */
    private static Path finishedArchive(Path data, UUID id, int size) throws IOException {
        // The archive is named by the recording UUID plus UploadSpool.EXTENSION, and the tests
        // expect that same UUID back as the cloud recording id in every part and complete route.
        Path archive = data.resolve("recordings").resolve(id + UploadSpool.EXTENSION);
        Files.createDirectories(archive.getParent());
        byte[] bytes = new byte[size];
        // Seeding by size makes the bytes repeatable, and random content means a dropped or
        // reordered part could not match the stored replay in the first test.
        new Random(size).nextBytes(bytes);
        Files.write(archive, bytes);
        // A duration of 60 000 ms, two players and the label as world hash are the values the
        // first test later finds in the cloud's recording JSON.
        assertTrue(new UploadSpool(archive.getParent(), null)
                .writeSidecarWithCategories(archive, 60_000L, 2, LABEL, ROSTER, CATEGORIES));
        return archive;
    }

    private static ReplayCoreCloudClient client(Path data, UploadConfig settings) {
        // Credentials are loaded from, or first created under, the data folder, so clients built
        // on the same folder present the same credential. The registration test shows a client
        // with another folder's credential being refused for a server already bound.
        return new ReplayCoreCloudClient(settings, ConfigCredentialStore.loadOrCreate(data));
    }

    /** Queues the archives and stops as the runtime's finalise and stop do: drain, then close. */
    private static void upload(Path data, UploadConfig settings, List<String> warnings, List<UploadSpool.SpoolEntry> entries) {
        // The fourth argument is the registration-notice callback used in the unclaimed-server
        // test and is unused here; warnings go to the caller's list so assertions can quote them.
        CloudReplayUploader uploader = new CloudReplayUploader(client(data, settings), settings, LABEL, null, warnings::add);
        // Each spool entry is enqueued with the sidecar values it was listed with; a refused
        // enqueue fails the test at once rather than producing a confusing route list later.
        for (UploadSpool.SpoolEntry entry : entries) {
            assertTrue(uploader.enqueueArchive(entry.getPath(), entry.getDurationMillis(), entry.getPlayerCount(),
                    entry.getWorldHash(), entry.getParticipants(), entry.getCategoryRefs()));
        }
        // Draining waits for the queue, bounded at 30 s, before close; in runs that end cleanly
        // the server release shows up as the last route.
        uploader.drainAndShutdown(Duration.ofSeconds(30));
        uploader.close();
    }

    private static List<String> routes(StandInCloud cloud) {
        // Routes come back in arrival order as "METHOD path" strings, which is what the ordered
        // list assertions compare.
        return cloud.requests().stream().map(r -> r.method + " " + r.path).collect(Collectors.toList());
    }

    @Test
    void aFinishedRecordingIsUploadedSignedThroughEveryStepRetryingA503(@TempDir Path dir) throws Exception {
        UUID id = UUID.fromString("0d9c1f3e-5b7a-4c2e-9f10-2a4b6c8d0e12");
        Path data = dir.resolve("plugin");
        Path archive = finishedArchive(data, id, UploadConfig.MIN_PART_BYTES + 4321);
        UploadSpool spool = new UploadSpool(archive.getParent(), null);
        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            // Signature checking is on for this run only, so every request must be signed with
            // SECRET or the cloud refuses it.
            cloud.verifySignatures(SECRET);
            // The first PUT under /v1/recordings/ gets a 503 once; with five attempts allowed the
            // client sends that part again instead of failing the upload.
            cloud.failNext("PUT", "/v1/recordings/", 503, 1);
            // The archive reaches the uploader only through its sidecar listing, not through a
            // direct enqueue.
            upload(data, settings(cloud.baseUri(), 5, false), warnings, spool.listStrandedUploads());

            String part = "PUT /v1/recordings/" + id + "/parts/";
            // Traced order: register, create, part 1 refused with 503, part 1 again, part 2
            // carrying the last 4321 bytes, complete, the link bind, then release at close.
            assertEquals(List.of("POST /v1/servers/register", "POST /v1/recordings", part + 1, part + 1, part + 2,
                    "POST /v1/recordings/" + id + "/complete", "POST /v1/plugin/deathcam-web-links:bind",
                    "POST /v1/servers/release"), routes(cloud), "the 503 part is sent again: " + warnings);
            for (StandInCloud.Request request : cloud.requests()) {
                assertTrue(request.header("Authorization").startsWith("ReplayCore tenant=" + TENANT + ", ts="));
            }
            // Success leaves a done marker and no dead letter, and an archive with a done marker
            // is no longer listed as stranded.
            assertTrue(Files.exists(spool.donePath(archive)));
            assertFalse(Files.exists(spool.deadLetterPath(archive)));
            assertTrue(spool.listStrandedUploads().isEmpty());
            String recording = Files.readString(cloud.folder().resolve("recordings").resolve(id + ".json"));
            // Sidecar values reach the stored recording: duration, player count, the label as
            // world_hash, the roster name and the category's display name.
            assertTrue(recording.contains("\"duration_ms\":60000") && recording.contains("\"player_count\":2")
                    && recording.contains("\"world_hash\":\"Legacy Server\"") && recording.contains("\"Alex\"")
                    && recording.contains("\"category\":\"Bed Wars\""), recording);
            Path replay;
            try (Stream<Path> replays = Files.list(cloud.folder().resolve("replays"))) {
                // The cloud keeps the assembled replay as a .replaycore file, and a byte
                // comparison with the archive proves both parts arrived whole and in order.
                replay = replays.filter(p -> p.toString().endsWith(".replaycore")).findFirst().orElseThrow();
            }
            assertArrayEquals(Files.readAllBytes(archive), Files.readAllBytes(replay), "both parts, in order");
        }
    }

    @Test
    void a422IsDeadLetteredBesideTheArchiveWithoutRetry(@TempDir Path dir) throws Exception {
        UUID id = UUID.fromString("7b1e2d3c-4a5f-4687-9a8b-0c1d2e3f4a5b");
        Path data = dir.resolve("plugin");
        Path archive = finishedArchive(data, id, 1000);
        UploadSpool spool = new UploadSpool(archive.getParent(), null);
        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            // A 422 on the first part is a permanent refusal, so no second PUT, no complete and no
            // bind follow; only the release at shutdown does.
            cloud.failNext("PUT", "/v1/recordings/", 422, 1);
            // Delete-after-upload is on here to show that a rejected archive is still kept.
            upload(data, settings(cloud.baseUri(), 5, true), warnings, spool.listStrandedUploads());

            assertEquals(List.of("POST /v1/servers/register", "POST /v1/recordings",
                    "PUT /v1/recordings/" + id + "/parts/1", "POST /v1/servers/release"), routes(cloud));
            // The dead-letter file sits beside the archive and marks it permanently rejected,
            // which also keeps it out of the next stranded listing.
            assertTrue(Files.readString(spool.deadLetterPath(archive)).contains("upload_permanently_rejected=true"));
            assertFalse(Files.exists(spool.donePath(archive)));
            assertTrue(Files.exists(archive), "kept for support");
            assertTrue(spool.listStrandedUploads().isEmpty(), "not queued again at the next start");
            assertTrue(warnings.stream().anyMatch(w -> w.contains("HTTP 422")), warnings.toString());
        }
    }

    @Test
    void onlyTransientAnswersAreRetriedWithGrowingBackoffUnderOneIdempotencyKey(@TempDir Path dir) throws Exception {
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            List<Long> sleeps = new ArrayList<>();
            // Passing sleeps::add as the sleeper records each wait in milliseconds instead of
            // sleeping, so the backoff can be checked exactly and the test stays fast.
            ReplayCoreCloudClient client = new ReplayCoreCloudClient(settings(cloud.baseUri(), 3, false),
                    new ReplayCoreCloudClient.HttpUrlConnectionTransport(0L), sleeps::add);

            // Three 503s with maxAttempts 3 use up every try, and the IOException carries the last
            // status.
            cloud.failNext("PUT", "/v1/recordings/r1/parts/1", 503, 3);
            IOException exhausted = assertThrows(IOException.class, () -> client.uploadPart("r1", 1, new byte[] {1, 2}));
            assertTrue(exhausted.getMessage().contains("HTTP 503"), exhausted.getMessage());
            List<StandInCloud.Request> sent = cloud.requests();
            assertEquals(3, sent.size(), "maxAttempts bounds the tries");
            // All tries reuse one idempotency key built from recording id and part number, while
            // each try gets a fresh nonce.
            assertEquals(List.of("recording-part-r1-1"),
                    sent.stream().map(r -> r.header("Idempotency-Key")).distinct().collect(Collectors.toList()));
            assertEquals(3, sent.stream().map(r -> r.header("X-ReplayCore-Nonce")).distinct().count());
            assertEquals(2, sleeps.size(), "no wait after the last try");
            // Worked ranges: the first wait is 250 ms plus 50..199 ms of jitter, so 300..449; the
            // second doubles the base to 500 ms, so 550..699.
            assertTrue(sleeps.get(0) >= 300 && sleeps.get(0) < 450 && sleeps.get(1) >= 550 && sleeps.get(1) < 700,
                    "250 ms then 500 ms, each with 50-199 ms jitter: " + sleeps);

            sleeps.clear();
            cloud.failNext("PUT", "/v1/recordings/r1/parts/2", 422, 1);
            // A 422 maps to ManagedConfigException and is not retried.
            assertThrows(ManagedConfigException.class, () -> client.uploadPart("r1", 2, new byte[] {3}));
            // With no failure queued, the cloud itself answers 404 for part 3, and that too is
            // sent only once.
            IOException missing = assertThrows(IOException.class, () -> client.uploadPart("r1", 3, new byte[] {4}));
            assertTrue(missing.getMessage().contains("HTTP 404"), missing.getMessage());
            // A 429 whose body code is INSTANCE_LIMIT becomes PlanLimitException, carrying the
            // body's message as its registration detail.
            cloud.failNext("POST", "/v1/recordings", 429, 1, "{\"code\":\"INSTANCE_LIMIT\",\"message\":\"3 of 3\"}");
            PlanLimitException limit = assertThrows(PlanLimitException.class,
                    () -> client.createRecording("srv", 1_000L, 1, "w", List.of()));
            assertEquals("3 of 3", limit.getRegistrationDetail());
            // Six is the three 503 tries plus one each for the 422, the 404 and the 429, and the
            // empty sleep list shows none of those three waited.
            assertEquals(6, cloud.requests().size(), "a 422, a 404 and an instance-limit 429 are sent once each");
            assertTrue(sleeps.isEmpty());
        }
    }

    @Test
    void aFailedAttemptIsRetriedUnderTheSameReplayIdButNotWhileStopping(@TempDir Path dir) throws Exception {
        UUID id = UUID.fromString("4e5f6a7b-8c9d-4e0f-9a1b-2c3d4e5f6a7b");
        UUID late = UUID.fromString("6f7a8b9c-0d1e-4f2a-8b3c-4d5e6f7a8b9c");
        Path data = dir.resolve("plugin");
        Path archive = finishedArchive(data, id, 1000);
        UploadSpool spool = new UploadSpool(archive.getParent(), null);
        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            // maxAttempts 1 turns off the client's own retry, so any retry seen here comes from
            // the uploader repeating the whole attempt.
            UploadConfig settings = settings(cloud.baseUri(), 1, false);
            CloudReplayUploader uploader = new CloudReplayUploader(client(data, settings), settings, LABEL, null, warnings::add);
            // The part fails once; the uploader waits a second and starts again from creating the
            // recording, and the recording id stays the archive UUID.
            cloud.failNext("PUT", "/v1/recordings/", 503, 1);
            assertTrue(uploader.enqueueArchive(archive, 60_000L, 2, LABEL, ROSTER, CATEGORIES));
            // The upload runs in the background, so the test polls for the done marker for up to
            // 20 s.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            while (!Files.exists(spool.donePath(archive)) && System.nanoTime() < deadline) {
                Thread.sleep(20);
            }
            String part = "PUT /v1/recordings/" + id + "/parts/1";
            assertEquals(List.of("POST /v1/servers/register", "POST /v1/recordings", part, "POST /v1/recordings", part,
                    "POST /v1/recordings/" + id + "/complete", "POST /v1/plugin/deathcam-web-links:bind"), routes(cloud),
                    warnings.toString());
            // PT1S is Duration's text form of the one-second delay before the second attempt.
            assertTrue(warnings.stream().anyMatch(w -> w.contains("attempt 1 failed; retrying in PT1S")), warnings.toString());

            // A second archive, enqueued just before stopping, hits a 503 on its only part
            // attempt.
            Path stopping = finishedArchive(data, late, 1000);
            cloud.failNext("PUT", "/v1/recordings/" + late, 503, 1);
            assertTrue(uploader.enqueueArchive(stopping, 60_000L, 2, LABEL, ROSTER, CATEGORIES));
            uploader.drainAndShutdown(Duration.ofSeconds(20));
            uploader.close();
            // drainAndShutdown does not sit out the retry delay: that recording gets exactly one
            // PUT, and its sidecar stays pending for a later start.
            assertEquals(1, routes(cloud).stream().filter(r -> r.startsWith("PUT /v1/recordings/" + late)).count(),
                    "a stop does not wait out a retry");
            assertTrue(spool.isPendingUpload(stopping), "left for the next start");
        }
    }

    @Test
    void completionPollsAnInFlightAnswerButGivesUpAtOnceDuringShutdown(@TempDir Path dir) throws Exception {
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            List<Long> sleeps = new ArrayList<>();
            ReplayCoreCloudClient client = new ReplayCoreCloudClient(settings(cloud.baseUri(), 3, false),
                    new ReplayCoreCloudClient.HttpUrlConnectionTransport(0L), sleeps::add);
            // Two recordings with one part each are set up through the ordinary endpoints, so
            // completion has something to finish.
            String serverId = client.register().serverId();
            String first = client.createRecording(serverId, 1_000L, 1, "w", List.of()).recordingId();
            String second = client.createRecording(serverId, 1_000L, 1, "w", List.of()).recordingId();
            client.uploadPart(first, 1, new byte[] {1});
            client.uploadPart(second, 1, new byte[] {2});
            String inFlight = "{\"code\":\"DUPLICATE_IN_FLIGHT\",\"message\":\"completing\"}";

            // Two 409 DUPLICATE_IN_FLIGHT answers mean completion is still running; the client
            // waits 2 000 ms after each, and the third call succeeds, giving three complete
            // requests and two waits.
            cloud.failNext("POST", "/v1/recordings/" + first + "/complete", 409, 2, inFlight);
            String replayId = client.completeRecording(first).replayId();
            assertEquals(List.of(2_000L, 2_000L), sleeps);
            assertEquals(3, routes(cloud).stream().filter(r -> r.endsWith(first + "/complete")).count());
            // Completing again is answered with the replay id already made, not a new one.
            assertEquals(replayId, client.completeRecording(first).replayId(), "a repeat names the same replay");

            sleeps.clear();
            cloud.failNext("POST", "/v1/recordings/" + second + "/complete", 409, 1, inFlight);
            // The second argument reports whether the client may keep waiting; returning false
            // turns an in-flight answer into an immediate ShutdownException instead of a poll.
            assertThrows(ReplayCoreCloudClient.ShutdownException.class, () -> client.completeRecording(second, () -> false));
            cloud.failNext("POST", "/v1/recordings/" + second + "/complete", 503, 1);
            // A 503 under the same condition also ends at once with ShutdownException, and neither
            // case recorded a wait.
            assertThrows(ReplayCoreCloudClient.ShutdownException.class, () -> client.completeRecording(second, () -> false));
            assertTrue(sleeps.isEmpty());
        }
    }

    @Test
    void registrationFailuresAreToldApartForTheRuntime(@TempDir Path dir) throws Exception {
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            UploadConfig settings = settings(cloud.baseUri(), 2, false);
            ReplayCoreCloudClient.HttpTransport transport = new ReplayCoreCloudClient.HttpUrlConnectionTransport(0L);
            // The sleeper does nothing, so the 503 retries below run immediately; this client's
            // credential lives under folder a.
            ReplayCoreCloudClient bound = new ReplayCoreCloudClient(settings, transport, millis -> { },
                    ConfigCredentialStore.loadOrCreate(dir.resolve("a")));
            // With plugin-config.json present in the cloud folder, register reports the server
            // active.
            Files.writeString(cloud.folder().resolve("plugin-config.json"), "{}"); // the owner has configured it
            assertTrue(bound.register().isActive());
            ReplayCoreCloudClient other = new ReplayCoreCloudClient(settings, transport, millis -> { },
                    ConfigCredentialStore.loadOrCreate(dir.resolve("b")));
            // A client with a fresh credential from folder b and the same settings is refused,
            // because the server is already bound to folder a's credential.
            assertThrows(ConfigCredentialException.class, other::register, "another credential for this server");

            String register = "/v1/servers/register";
            // Each queued answer maps to its own type: identity collision, removed server, a
            // transient outage after both attempts (hence two 503s), and SecureUrlException for
            // any other 409 code or a plain 400.
            cloud.failNext("POST", register, 409, 1, "{\"code\":\"SERVER_IDENTITY_COLLISION\"}");
            assertThrows(IdentityException.class, bound::register);
            cloud.failNext("POST", register, 403, 1, "{\"code\":\"SERVER_REMOVED\"}");
            assertThrows(ServerRemovedException.class, bound::register);
            cloud.failNext("POST", register, 503, 2);
            assertThrows(TransientCloudException.class, bound::register);
            cloud.failNext("POST", register, 409, 1, "{\"code\":\"SOMETHING_ELSE\"}");
            assertThrows(SecureUrlException.class, bound::register);
            cloud.failNext("POST", register, 400, 1);
            assertThrows(SecureUrlException.class, bound::register);
            // None of those failures changes the binding, so the next clean register is still
            // active.
            assertTrue(bound.register().isActive(), "the binding is unchanged");
        }
    }

    @Test
    void anUnclaimedServerStartsItsManagedRefreshOnlyOnceItsOwnerConfiguresIt(@TempDir Path dir) throws Exception {
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            UploadConfig settings = settings(cloud.baseUri(), 2, false);
            CountDownLatch registered = new CountDownLatch(1);
            CountDownLatch configured = new CountDownLatch(1);
            List<String> seen = Collections.synchronizedList(new ArrayList<>());
            // The notice callback counts down once registration has answered; the warning sink is
            // null here.
            CloudReplayUploader uploader = new CloudReplayUploader(client(dir.resolve("plugin"), settings), settings, LABEL,
                    notice -> registered.countDown(), null);
            // The id listener snapshots the routes at the moment a server id is accepted, then
            // releases the test.
            uploader.setServerIdListener(id -> { seen.addAll(routes(cloud)); configured.countDown(); });
            uploader.submitIdentityResolution();
            assertTrue(registered.await(20, TimeUnit.SECONDS));
            Files.writeString(cloud.folder().resolve("plugin-config.json"), "{}"); // the owner configures it
            // The heartbeat makes the uploader register again, now as a configured server, which
            // is what lets the id listener fire.
            uploader.sendHeartbeat();
            assertTrue(configured.await(20, TimeUnit.SECONDS));
            // When the id is accepted only the two register calls have gone out, so nothing else
            // was sent while the server was unclaimed.
            assertEquals(List.of("POST /v1/servers/register", "POST /v1/servers/register"), seen, "not while unclaimed");
            uploader.close();
        }
    }

    @Test
    void aPlanLimitOrAChangedIdentityStopsTheUploaderWithoutReleasingTheServer(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugin");
        Path archive = finishedArchive(data, UUID.fromString("5a6b7c8d-9e0f-4a1b-8c2d-3e4f5a6b7c8d"), 1000);
        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            UploadConfig settings = settings(cloud.baseUri(), 5, false);
            // A 429 INSTANCE_LIMIT on creating the recording is handled as a plan cap that stops
            // the uploader, not as a transient failure to retry.
            cloud.failNext("POST", "/v1/recordings", 429, 1, "{\"code\":\"INSTANCE_LIMIT\",\"message\":\"3 of 3 servers\"}");
            CloudReplayUploader limited = new CloudReplayUploader(client(data, settings), settings, LABEL, null, warnings::add);
            List<IOException> failures = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch stopped = new CountDownLatch(1);
            // The error listener receives the stopping failure, and the latch lets the test wait
            // for the background attempt.
            limited.setErrorListener(failure -> {
                failures.add(failure);
                stopped.countDown();
            });
            assertTrue(limited.enqueueArchive(archive, 60_000L, 2, LABEL, ROSTER, CATEGORIES));
            assertTrue(stopped.await(20, TimeUnit.SECONDS));
            assertInstanceOf(PlanLimitException.class, failures.get(0));
            // With the cap reached, the uploader refuses new archives, and close sends no release,
            // leaving only register and create in the log.
            assertTrue(limited.isCapReached());
            assertFalse(limited.enqueueArchive(archive, 60_000L, 2, LABEL, ROSTER, CATEGORIES), "no further work");
            limited.close();
            assertEquals(List.of("POST /v1/servers/register", "POST /v1/recordings"), routes(cloud), "not released");
            // The archive's sidecar stays pending, so a later start can try again.
            assertTrue(new UploadSpool(archive.getParent(), null).isPendingUpload(archive), "kept for the next start");
            // The warning names the server label and quotes the cloud's message.
            assertTrue(warnings.stream().anyMatch(w -> w.contains("server '" + LABEL + "'") && w.contains("3 of 3 servers")),
                    warnings.toString());

            ReplayCoreCloudClient client = client(data, settings);
            CloudReplayUploader moved = new CloudReplayUploader(client, settings, LABEL, null, warnings::add);
            // The uploader takes the registered id; a second, different id is refused with
            // IllegalStateException and stops the uploader, after which enqueue is refused.
            moved.acceptServerIdentity(client.register().serverId(), true);
            assertThrows(IllegalStateException.class, () -> moved.acceptServerIdentity(UUID.randomUUID().toString(), true));
            assertFalse(moved.enqueueArchive(archive, 60_000L, 2, LABEL, ROSTER, CATEGORIES));
            List<IOException> late = new ArrayList<>();
            // The IdentityException was raised before this listener existed, yet it is handed over
            // as soon as the listener is installed.
            moved.setErrorListener(late::add);
            assertInstanceOf(IdentityException.class, late.get(0), "a listener installed afterwards still hears it");
            moved.close();
            assertFalse(routes(cloud).contains("POST /v1/servers/release"));
        }
    }

    @Test
    void anIdentityCollisionWhileUploadingStopsTheUploaderInsteadOfRetrying(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugin");
        Path archive = finishedArchive(data, UUID.fromString("6b7c8d9e-0f1a-4b2c-8d3e-4f5a6b7c8d9e"), 1000);
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            UploadConfig settings = settings(cloud.baseUri(), 5, false);
            // The collision comes at registration, the first step of an upload; the uploader stops
            // with IdentityException instead of retrying, so register is the only request.
            cloud.failNext("POST", "/v1/servers/register", 409, 1, "{\"code\":\"SERVER_IDENTITY_COLLISION\"}");
            CloudReplayUploader uploader = new CloudReplayUploader(client(data, settings), settings, LABEL, null, null);
            List<IOException> failures = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch stopped = new CountDownLatch(1);
            uploader.setErrorListener(failure -> {
                failures.add(failure);
                stopped.countDown();
            });
            assertTrue(uploader.enqueueArchive(archive, 60_000L, 2, LABEL, ROSTER, CATEGORIES));
            assertTrue(stopped.await(10, TimeUnit.SECONDS), "the identity is marked lost");
            assertInstanceOf(IdentityException.class, failures.get(0));
            uploader.close();
            assertEquals(List.of("POST /v1/servers/register"), routes(cloud), "not retried");
        }
    }

    @Test
    void anArchiveTheCloudAlreadyCompletedIsReconciledWithoutSendingItAgain(@TempDir Path dir) throws Exception {
        UUID id = UUID.fromString("2c3d4e5f-6a7b-4c8d-9e0f-1a2b3c4d5e6f");
        Path data = dir.resolve("plugin");
        Path archive = finishedArchive(data, id, 1000);
        UploadSpool spool = new UploadSpool(archive.getParent(), null);
        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            // The first run uploads normally, and deleting its done marker makes the archive look
            // stranded again.
            upload(data, settings(cloud.baseUri(), 5, false), warnings, spool.listStrandedUploads());
            Files.delete(spool.donePath(archive));
            // Only routes after this count belong to the second run.
            int before = cloud.requests().size();

            upload(data, settings(cloud.baseUri(), 5, true), warnings, spool.listStrandedUploads());

            // The second run creates the recording and, finding it already completed, skips the
            // parts and completion and goes straight to the bind and release.
            assertEquals(List.of("POST /v1/servers/register", "POST /v1/recordings",
                    "POST /v1/plugin/deathcam-web-links:bind", "POST /v1/servers/release"),
                    routes(cloud).subList(before, cloud.requests().size()), warnings.toString());
            // Reconciliation counts as success, so delete-after-upload removes the archive, its
            // sidecar and the done marker.
            assertFalse(Files.exists(archive), "delete-after-upload removes the archive");
            assertFalse(Files.exists(spool.sidecarPath(archive)));
            assertFalse(Files.exists(spool.donePath(archive)));
        }
    }

    @Test
    void theRecordingCarriesEachParticipantAndCategoryOnce(@TempDir Path dir) throws Exception {
        UUID bob = UUID.fromString("99999999-8888-4777-8666-555555555555");
        // Padding and a length over 48 characters make both the trimming and the truncation
        // visible.
        String longName = "  " + "Capture the Flag Tournament Finals, Season Twelve" + "  ";
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            ReplayCoreCloudClient client = client(dir.resolve("plugin"), settings(cloud.baseUri(), 1, false));
            // The participants include a staff duplicate of the first player and an entry with no
            // UUID; the categories repeat id ctf; the duration is negative.
            String id = client.createRecording(client.register().serverId(), -5L, 3, "world-1",
                    List.of(new ArchivePlayer(ALEX, "Alex"), new ArchivePlayer(bob, "Bob"),
                            new ArchivePlayer(ALEX, "Alex", true), new ArchivePlayer(null, "Nobody")),
                    List.of(new CategoryKey("ctf", longName), new CategoryKey("ctf", "Other"),
                            new CategoryKey("sw", "Sky Wars")), null).recordingId();

            Map<?, ?> recording = (Map<?, ?>) JsonCodec.parse(
                    Files.readString(cloud.folder().resolve("recordings").resolve(id + ".json")));
            // A negative duration of -5 ms is stored as 0.
            assertEquals(0L, recording.get("duration_ms"));
            // Participants are deduplicated by UUID in first-seen order. The staff duplicate sets
            // the kept entry's role to staff, and the entry without a UUID is dropped.
            assertEquals(List.of(Map.of("uuid", ALEX.toString(), "name", "Alex", "role", "staff"),
                    Map.of("uuid", bob.toString(), "name", "Bob")), recording.get("participants"),
                    "a staff duplicate marks the first entry staff; no UUID, no entry");
            // The first category for each id wins, and its name is trimmed.
            assertEquals(List.of(Map.of("id", "ctf", "name", longName.trim()), Map.of("id", "sw", "name", "Sky Wars")),
                    recording.get("categories"));
            assertEquals("ctf", recording.get("category_id"));
            // The top-level category is the first category's trimmed name cut to 48 characters,
            // alongside that category's id.
            assertEquals(longName.trim().substring(0, 48), recording.get("category"));
        }
    }
}
