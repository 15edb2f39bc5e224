/*
 * Drives the legacy write-ahead log through the calls the recorder runtime makes. Sessions are
 * begun and fed frames, then either written out and discarded or retained, and a fresh open runs
 * startup recovery over the segment files left in the directory. The nested Recovery class is both
 * the candidate listener and the rebuild handler. It keeps everything recovery hands it, so tests
 * can compare rebuilt archives, spans, player peaks, skips and failures. Later tests write raw
 * frames with WalWriter or corrupt segment bytes and read them back with WalReplayReader to pin
 * the layout, truncation, version and removal rules.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.pridenia.replaycore.internal.modern.DurableFiles;
import uk.co.pridenia.replaycore.internal.modern.TrackedEntityEvent;

/**
 * The legacy lane's write-ahead log as the legacy recorder runtime drives it: sessions written,
 * committed, and rebuilt after a crash, with the rebuild markers; then the segment, reader and
 * rebuild rules that recovery rests on.
 */
class LegacyWalTest {

    private static final UUID TENANT = UUID.fromString("00000000-0000-0000-0000-0000000000aa");
    private static final UUID PLAYER = UUID.fromString("6b1f0c52-3a0e-4b8e-9d0c-3f6a2c1d7e90");
    private static final long T0 = 1_700_000_000_000L;

    /**
     * Every header uses the same tenant, names and start time, so a live and a rebuilt archive of
     * one session can be compared byte for byte.
     */
    private static ReplayHeaderSource world(UUID replayId) {
        ReplayHeader header = new ReplayHeader(replayId, TENANT, "Survival-1", "bedwars", "Lighthouse",
                T0, "2.4.0", new byte[] {7, 0, -1});
        return new ReplayHeaderSource(header, new Arena("world_nether", -100, 10, 200, 50, 120, 300, false),
                Collections.emptyList());
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static ParticleRecord player() {
        return new ParticleRecord(PLAYER, "Steve", "world_nether", 1.5, 64.0, -2.25, 90f, 10f,
                true, false, false, false);
    }

    /**
     * Starts a session and queues what the legacy recorder queues: the snapshot, a captured tick at
     * {@code firstTick}, a keyframe, a listener payload and an external-subject record at
     * {@code lastTick}. Five WAL records.
     */
    private static RecordingBuffer record(WriteAheadLog wal, UUID id, int firstTick, int lastTick) {
        RecordingBuffer session = wal.beginSession(id);
        session.append(world(id));
        EntityRecord zombie = new EntityRecord(7, "minecraft:zombie", 3.0, 64.0, 4.0, 0.6f, 1.95f, "Bob",
                2, 18.5f, true, 0.1f, 0.0f, -0.1f, 0xFF0000, "boss", 1, 4, -1);
        // One captured tick at firstTick carries a player, an entity, a block change and world
        // state; with the keyframe it makes events.bin large enough for the size checks in the
        // tests.
        session.append(firstTick, T0, List.of(player()), List.of(zombie),
                List.of(BlockChange.of(-3, 64, 5, 54, (byte) 2, "world_nether", new byte[] {10, 0})),
                new WorldState(6000, 1, "clear"));
        // The keyframe sits one tick after firstTick, 50 ms later.
        session.append(new Keyframe(firstTick + 1, T0 + 50L, List.of(player()), List.of(zombie)));
        byte[] payload = utf8("chest-open");
        session.append(lastTick, 63, -1, payload, payload.length);
        // The external-subject record at lastTick is the fifth record of the session.
        session.publishExternal(List.of(ExternalSubjectRecord.lifecycleRecord("npc-1", PLAYER, lastTick, T0,
                TrackedEntityEvent.SPAWN, null)));
        return session;
    }

    /** A session left unfinished (retained, as a stop without finalise does): its records stay for recovery. */
    private static void crashWith(Path dir, UUID id) {
        // A minimum span of 0 means no session is dropped for being short.
        WriteAheadLog wal = new Recovery().open(dir, 0L);
        // Retaining instead of discarding keeps the session's records in its segment, so the next
        // open finds an uncommitted session to rebuild.
        record(wal, id, 1, 40).retainForRecovery();
        assertTrue(wal.shutdown(5_000L, null));
    }

    private static Path onlyWalFile(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Exactly one .rwal segment is expected; none or several fails here.
            List<Path> wal = files.filter(p -> p.toString().endsWith(".rwal")).collect(Collectors.toList());
            assertEquals(1, wal.size(), wal.toString());
            return wal.get(0);
        }
    }

    private static Map<String, byte[]> unzip(byte[] archive) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            // Entries are kept by name in archive order so a live and a rebuilt archive can be
            // compared entry by entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * The smallest recovery listener and rebuild handler (what CrashRecoveryListener and
     * CrashRecoveryHandler plug in as): keeps what recovery hands them, and can move delivered
     * segments away as the runtime's listener does.
     */
    private static final class Recovery implements ReplayListener, ReconstructionListener {
        final List<RecoveryCandidate> delivered = new ArrayList<>();
        final Map<UUID, byte[]> rebuilt = new LinkedHashMap<>();
        final Map<UUID, Long> spans = new LinkedHashMap<>();
        final Map<UUID, Integer> players = new LinkedHashMap<>();
        final List<String> failures = new ArrayList<>();
        final List<List<Long>> progress = new ArrayList<>();
        Path moveTo;
        boolean failing;

        @Override
        public void onEvent(RecoveryCandidate candidate) {
            delivered.add(candidate);
            // With moveTo set, the delivered segment is moved out of the WAL directory; an I/O
            // error escapes unchecked because onEvent declares none.
            if (moveTo != null) {
                try {
                    Files.createDirectories(moveTo);
                    Files.move(candidate.getPath(), moveTo.resolve(candidate.getPath().getFileName()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }

        @Override
        public void onRecovered(UUID sessionId, ReplayHeaderSource header, int playerPeak, long spanMillis,
                                SessionWriter writer) throws IOException {
            // Setting failing makes every rebuild throw, so a test can check that a failed rebuild
            // writes no marker and is not delivered.
            if (failing) {
                throw new IOException("disk full");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The writer streams the rebuilt archive, and its bytes, span and player peak are
            // stored per session.
            writer.writeTo(out);
            rebuilt.put(sessionId, out.toByteArray());
            spans.put(sessionId, spanMillis);
            players.put(sessionId, playerPeak);
        }

        @Override
        public void onProgress(int skipped, long minimumDurationMillis) {
            // Each report pairs the count of sessions skipped as too short with the minimum
            // duration in force.
            progress.add(List.of((long) skipped, minimumDurationMillis));
        }

        @Override
        public void onFailure(String walFile, Throwable error) {
            failures.add(walFile);
        }

        /** Opens the WAL as the runtime's initWal does and waits for startup recovery. */
        WriteAheadLog open(Path dir, long minimumMillis) {
            // minimumMillis is the shortest span a crashed session must cover to be rebuilt, and
            // awaitStartup fails the test if recovery has not finished within 5 s.
            WriteAheadLog wal = WriteAheadLog.open(dir, this, this, minimumMillis);
            assertTrue(wal.awaitStartup(5, TimeUnit.SECONDS));
            return wal;
        }

        /**
         * Opening and shutting down straight away runs one startup recovery pass, and returning
         * this lets the caller read the results.
         */
        Recovery start(Path dir) {
            assertTrue(open(dir, 0L).shutdown(5_000L, null));
            return this;
        }
    }

    @Test
    void aCommittedSessionIsNotRecoveredAndACrashedOneIsRebuiltWithTheLiveEventsBin(@TempDir Path dir)
            throws Exception {
        UUID committed = UUID.randomUUID();
        UUID crashed = UUID.randomUUID();
        WriteAheadLog wal = new Recovery().open(dir, 0L);
        RecordingBuffer done = record(wal, committed, 100, 139);
        RecordingBuffer open = record(wal, crashed, 200, 239);
        // The committed session is written out and discarded; retaining it afterwards does not
        // bring it back, since recovery later rebuilds only the crashed one.
        done.writeTo(OutputStream.nullOutputStream(), world(committed));
        wal.discard(committed);
        wal.retainForRecovery(committed);
        // Written, but its upload sidecar never persisted, so the runtime keeps its WAL records.
        ByteArrayOutputStream live = new ByteArrayOutputStream();
        // The live archive is kept to compare with what recovery rebuilds.
        open.writeTo(live, world(crashed));
        assertTrue(wal.shutdown(5_000L, null));

        Recovery recovery = new Recovery().start(dir);

        // A single candidate covers only the crashed session and its five records.
        assertEquals(Set.of(crashed), recovery.rebuilt.keySet());
        assertEquals(1, recovery.delivered.size());
        assertEquals(Set.of(crashed), recovery.delivered.get(0).getUuids());
        assertEquals(5, recovery.delivered.get(0).getCount());
        Map<String, byte[]> liveEntries = unzip(live.toByteArray());
        Map<String, byte[]> rebuiltEntries = unzip(recovery.rebuilt.get(crashed));
        assertEquals(liveEntries.keySet(), rebuiltEntries.keySet());
        // A sizeable events.bin makes the byte comparison below meaningful.
        assertTrue(liveEntries.get("events.bin").length > 300);
        for (String name : liveEntries.keySet()) {
            // Every entry except flags.json and the digest manifest must match exactly. Those two
            // differ because the rebuild marks the archive crash-recovered, and the manifest
            // differs with it.
            if (!name.equals("flags.json") && !name.equals("digest-manifest.json")) {
                assertArrayEquals(liveEntries.get(name), rebuiltEntries.get(name), name);
            }
        }
        assertEquals("{}", new String(liveEntries.get("flags.json"), StandardCharsets.UTF_8));
        assertEquals("{\"crash_recovered\":true}",
                new String(rebuiltEntries.get("flags.json"), StandardCharsets.UTF_8));
        assertNotEquals(new String(liveEntries.get("digest-manifest.json"), StandardCharsets.UTF_8),
                new String(rebuiltEntries.get("digest-manifest.json"), StandardCharsets.UTF_8));
    }

    @Test
    void aFailedRebuildLeavesNoMarkerAndIsRetriedAndADoneRebuildIsDeliveredWithoutASecond(@TempDir Path dir)
            throws Exception {
        UUID crashed = UUID.randomUUID();
        crashWith(dir, crashed);
        Path segment = onlyWalFile(dir);
        // The marker is named after the segment with .reconstructed appended, in the same
        // directory.
        Path marker = dir.resolve(segment.getFileName() + ".reconstructed");

        Recovery failed = new Recovery();
        failed.failing = true;
        failed.start(dir);
        // The failure is reported by segment file name.
        assertEquals(List.of(segment.getFileName().toString()), failed.failures);
        assertTrue(failed.delivered.isEmpty(), "a segment not rebuilt is not handed on");
        assertFalse(Files.exists(marker));

        Recovery retried = new Recovery().start(dir);
        assertEquals(Set.of(crashed), retried.rebuilt.keySet());
        assertEquals(1, retried.delivered.size());
        // After a successful rebuild the marker exists and is empty.
        assertTrue(DurableFiles.matchesContent(marker, new byte[0]), "an empty marker records the rebuild");

        // A third start sees the marker, so there is no rebuild, yet the same segment is still
        // delivered.
        Recovery again = new Recovery().start(dir);
        assertTrue(again.rebuilt.isEmpty(), "the marker stops a second archive of the same segment");
        assertEquals(segment, again.delivered.get(0).getPath());
    }

    @Test
    void startupClearsSpillFilesAndTheMarkersOfMovedSegmentsSoAReusedSegmentNameIsRebuilt(@TempDir Path dir)
            throws Exception {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        crashWith(dir, first);
        Path name = onlyWalFile(dir).getFileName();
        // A file left in the spill folder by an earlier run must be gone once the WAL has opened.
        Path spill = Files.createDirectories(dir.resolve("spill")).resolve("replaycore-events42.bin");
        Files.write(spill, utf8("left by the last run"));

        Recovery moving = new Recovery();
        // This listener moves the delivered segment into recovered/, freeing its name in the WAL
        // directory.
        moving.moveTo = dir.resolve("recovered");
        WriteAheadLog wal = moving.open(dir, 0L);
        assertFalse(Files.exists(spill));
        record(wal, second, 1, 40).retainForRecovery();
        assertTrue(wal.shutdown(5_000L, null));
        assertEquals(Set.of(first), moving.rebuilt.keySet());
        // The new writer takes the freed name, and the old segment's marker was removed. Without
        // that removal the new session in that file would be treated as already rebuilt.
        assertEquals(name, onlyWalFile(dir).getFileName(), "the writer reuses the moved segment's name");
        assertFalse(Files.exists(dir.resolve(name + ".reconstructed")));

        // The next start therefore rebuilds the second session from the reused name.
        Recovery next = new Recovery().start(dir);
        assertEquals(Set.of(second), next.rebuilt.keySet());
    }

    @Test
    void rebuildDropsShortSpansReportsThemAndSkipsSessionsWithoutAHeaderOrACommit(@TempDir Path dir)
            throws Exception {
        UUID longOne = UUID.randomUUID();
        UUID shortOne = UUID.randomUUID();
        UUID headless = UUID.randomUUID();
        UUID committed = UUID.randomUUID();
        // Frames are written directly, so each session's ticks are chosen exactly; headless never
        // gets a header.
        try (WalWriter writer = new WalWriter(dir)) {
            for (UUID id : List.of(longOne, shortOne, committed)) {
                writer.append(id, ReplayFrame.fromHeader(world(id)));
            }
            writer.append(longOne, ReplayFrame.fromChunk(100, 7, 1, utf8("a"), 1));
            writer.append(shortOne, ReplayFrame.fromChunk(5, 7, 1, utf8("b"), 1));
            writer.append(headless, ReplayFrame.fromChunk(1, 7, 1, utf8("c"), 1));
            writer.append(headless, ReplayFrame.fromChunk(90, 7, 1, utf8("c"), 1));
            writer.append(committed, ReplayFrame.fromChunk(1, 7, 1, utf8("d"), 1));
            writer.append(committed, ReplayFrame.fromChunk(500, 7, 1, utf8("d"), 1));
            writer.append(longOne, ReplayFrame.fromRound(new Keyframe(120, T0, List.of(player(),
                    new ParticleRecord(UUID.randomUUID(), "Alex", 0, 64, 0, 0f, 0f, true, false, false, false)),
                    List.of())));
            writer.append(longOne, ReplayFrame.fromChunk(139, 7, 1, utf8("e"), 1));
            // An empty frame commits the session.
            writer.append(committed, ReplayFrame.empty());
        }

        Recovery recovery = new Recovery();
        assertTrue(recovery.open(dir, 1_000L).shutdown(5_000L, null));

        // Worked span: longOne's first tick is 100 and its last is 139, so (139 - 100 + 1) × 50 ms
        // = 2 000 ms. shortOne covers only tick 5, 50 ms, under the 1 000 ms minimum, so it is
        // dropped and reported as one skip. headless is not rebuilt, and committed is neither
        // rebuilt nor offered as a candidate.
        assertEquals(Map.of(longOne, 2_000L), recovery.spans, "ticks 100..139 span 40 ticks of 50 ms");
        // The player peak comes from the keyframe at tick 120, which carries two players.
        assertEquals(Map.of(longOne, 2), recovery.players, "the largest player list of any frame");
        assertEquals(List.of(List.of(1L, 1_000L)), recovery.progress);
        assertTrue(recovery.failures.isEmpty());
        assertEquals(Set.of(longOne, shortOne, headless), recovery.delivered.get(0).getUuids());
    }

    @Test
    void anAnticheatFlagCountsTowardsTheSpanByItsTickNotItsFlagType(@TempDir Path dir) throws Exception {
        UUID id = UUID.randomUUID();
        try (WalWriter writer = new WalWriter(dir)) {
            writer.append(id, ReplayFrame.fromHeader(world(id)));
            writer.append(id, ReplayFrame.fromChunk(100, 7, 1, utf8("a"), 1));
            // The patch's tick 139, not its leading 3, ends the span, giving again 40 ticks × 50
            // ms = 2 000 ms.
            writer.append(id, ReplayFrame.fromPatch(3, 139, utf8("KillAura"), 8, utf8("A"), 1, 2, 5));
        }

        Recovery recovery = new Recovery();
        assertTrue(recovery.open(dir, 1_000L).shutdown(5_000L, null));
        assertEquals(Map.of(id, 2_000L), recovery.spans, "ticks 100..139 span 40 ticks of 50 ms");
    }

    @Test
    void aDamagedRecordEndsTheReadKeepingThoseBeforeItAndAForeignVersionIsNeitherRecoveredNorDeleted(
            @TempDir Path dir) throws Exception {
        crashWith(dir, UUID.randomUUID());
        Path segment = onlyWalFile(dir);
        // The clean segment holds the five records of one crashed session.
        byte[] clean = Files.readAllBytes(segment);
        WalReplayReader reader = new WalReplayReader();
        assertEquals(5, reader.readWalFile(segment).records.size());
        assertFalse(reader.readWalFile(segment).truncated);

        // Cutting the last three bytes tears the fifth record: four are kept and the file is
        // flagged truncated, and the directory scan reports the same.
        Files.write(segment, Arrays.copyOf(clean, clean.length - 3));
        WalReplayReader.WalFile torn = reader.readWalFile(segment);
        assertEquals(4, torn.records.size());
        assertTrue(torn.truncated);
        RecoveryCandidate candidate = reader.scanDirectory(dir).entries.get(0);
        assertTrue(candidate.isTruncated());
        assertEquals(4, candidate.getCount());

        byte[] flipped = clean.clone();
        // Layout used here: an 8-byte file header whose second int is the version, then records
        // each led by a 4-byte length. So the second record starts at 8 + 4 + the first record's
        // length.
        int second = 8 + 4 + ByteBuffer.wrap(clean, 8, 4).getInt();
        // Flipping one bit inside the second record's body breaks its checksum, so only the first
        // record survives.
        flipped[second + 4 + 1 + 16 + 8] ^= 0x01;
        Files.write(segment, flipped);
        assertEquals(1, reader.readWalFile(segment).records.size(), "a checksum mismatch drops it and all after it");

        // Appending a length of 28 followed by zero bytes adds a bogus record; the five real
        // records remain and the read is marked truncated.
        byte[] badLength = Arrays.copyOf(clean, clean.length + 4 + 40);
        ByteBuffer.wrap(badLength, clean.length, 4).putInt(28);
        Files.write(segment, badLength);
        assertEquals(5, reader.readWalFile(segment).records.size());
        assertTrue(reader.readWalFile(segment).truncated);

        byte[] otherVersion = clean.clone();
        // A raised version makes the whole file unreadable rather than partly read, and the scan
        // neither offers it for recovery nor lists it among the files to delete.
        ByteBuffer.wrap(otherVersion, 4, 4).putInt(WalWriter.WAL_VERSION + 1);
        Files.write(segment, otherVersion);
        assertThrows(IOException.class, () -> reader.readWalFile(segment));
        WalReplayReader.ReplayIndex scan = reader.scanDirectory(dir);
        assertTrue(scan.entries.isEmpty());
        assertTrue(scan.files.isEmpty(), "a segment of another version is not deleted at startup");
    }

    @Test
    void segmentsRollOverContinueNumberingAndOnlyFullyCommittedOnesAreRemoved(@TempDir Path dir) throws Exception {
        UUID older = UUID.randomUUID();
        UUID open = UUID.randomUUID();
        UUID committed = UUID.randomUUID();
        // Two 3 MiB chunks make the writer roll over, giving the three segment files asserted
        // below.
        byte[] big = new byte[3 * 1024 * 1024];
        try (WalWriter first = new WalWriter(dir)) {
            // This first writer leaves segment 0 holding one uncommitted session.
            first.append(older, ReplayFrame.fromChunk(1, 7, 1, utf8("x"), 1));
        }
        Path oldest = dir.resolve("wal-00000000000000000000.rwal");
        byte[] oldBytes = Files.readAllBytes(oldest);
        Path mixed = dir.resolve("wal-00000000000000000001.rwal");
        Path committedOnly = dir.resolve("wal-00000000000000000002.rwal");
        // A second writer continues numbering at 1 instead of reopening segment 0.
        WalWriter writer = new WalWriter(dir);
        writer.append(open, ReplayFrame.fromChunk(1, 7, 1, utf8("y"), 1));
        writer.append(committed, ReplayFrame.fromChunk(2, 7, 1, big, big.length));
        writer.append(committed, ReplayFrame.fromChunk(3, 7, 1, big, big.length));
        writer.append(committed, ReplayFrame.empty());
        writer.close();

        assertEquals(List.of(oldest, mixed, committedOnly), WalReplayReader.listWalFiles(dir));
        assertArrayEquals(oldBytes, Files.readAllBytes(oldest), "a new writer never reopens an older segment");
        WalReplayReader.ReplayIndex scan = new WalReplayReader().scanDirectory(dir);
        // Only the committed session counts as committed, and the candidates are the two segments
        // still holding uncommitted records.
        assertEquals(Set.of(committed), scan.uuids);
        assertEquals(List.of(oldest, mixed), scan.entries.stream().map(RecoveryCandidate::getPath)
                .collect(Collectors.toList()));
        // The committed session's records in the mixed segment are excluded because its commit in
        // the later segment covers them, leaving only the open session's single record.
        assertEquals(Set.of(open), scan.entries.get(1).getUuids(), "a commit in a later segment covers this one");
        assertEquals(1, scan.entries.get(1).getCount());
        assertEquals(List.of(committedOnly), scan.files);

        // Removal deletes only segments whose every session is committed, so the mixed segment
        // stays.
        writer.removeCoveredSegments(Set.of(committed));
        assertTrue(Files.exists(mixed));
        assertFalse(Files.exists(committedOnly));
    }

    @Test
    void aWriterThatCannotOpenItsDirectoryOrEncodeAFrameFailsThatSessionInsteadOfHangingIt(@TempDir Path dir)
            throws Exception {
        UUID id = UUID.randomUUID();
        Path notADirectory = Files.write(dir.resolve("wal-file"), utf8("x"));
        // The path is a regular file, so the WAL cannot use it as its directory; writing the
        // session out must fail with IOException within 10 s instead of hanging.
        RecordingBuffer orphan = new WriteAheadLog(notADirectory).beginSession(id);
        orphan.append(world(id));
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
                assertThrows(IOException.class, () -> orphan.writeTo(OutputStream.nullOutputStream(), world(id))));

        WriteAheadLog wal = new Recovery().open(dir.resolve("wal"), 0L);
        UUID bad = UUID.randomUUID();
        RecordingBuffer broken = wal.beginSession(bad);
        broken.append(world(bad));
        // A frame the writer cannot encode fails only its own session.
        broken.append(1, 240, 0, utf8("x"), 1);
        RecordingBuffer healthy = record(wal, id, 1, 40);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
                assertThrows(IOException.class, () -> broken.writeTo(OutputStream.nullOutputStream(), world(bad))));
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // The healthy session in the same WAL still writes a full archive.
        healthy.writeTo(archive, world(id));
        assertTrue(unzip(archive.toByteArray()).get("events.bin").length > 300);
        assertTrue(wal.shutdown(5_000L, null));
    }
}
