/*
 * Drives WriteAheadLog through whole session lifecycles and recovery, then probes WalWriter,
 * WalReader and WalFileReader directly on a temporary directory. Sessions are begun with record.
 * Each is then either committed and marked reconstructed, or left open and shut down as in
 * crashWith. A later WriteAheadLog.open, with a Recovery instance as both entry listener and
 * rebuild sink, rebuilds each open session into a ZIP archive, which unzip and eventPayloads take
 * apart. The lower-level tests write records with WalWriter and damage or inspect the resulting
 * .rwal files to fix how torn, corrupt, short, committed and unrecognised data is read, filtered,
 * scanned and discarded.
 */
package uk.co.pridenia.replaycore.internal.modern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

/**
 * The write-ahead log as the recorder runtime drives it: sessions written, committed, and rebuilt
 * after a crash; then the reader and writer rules that recovery rests on.
 */
class WalTest {

    private static final UUID TENANT = UUID.fromString("00000000-0000-0000-0000-0000000000aa");

    /**
     * Fixed header and arena, so the rebuild test can check that the bounds come back unchanged.
     */
    private static ReplayWorld world(UUID replayId) {
        ReplayHeader header = new ReplayHeader(replayId, TENANT, "Survival-1", "bedwars", "Lighthouse",
                1_700_000_000_000L, "2.4.0", null);
        return new ReplayWorld(header, new Arena("world_nether", -100, 10, 200, 50, 120, 300),
                Collections.emptyList());
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Starts a session and queues its opening snapshot plus one legacy event per text, ticks 1, 2, ... */
    private static SessionBuffer record(WriteAheadLog wal, UUID id, String... events) {
        SessionBuffer session = wal.beginSession(id);
        session.enqueueSnapshot(world(id));
        // Event i gets tick i + 1 and its body's byte length as the last argument.
        for (int i = 0; i < events.length; i++) {
            byte[] body = utf8(events[i]);
            session.enqueueLegacyEvent(i + 1, 7, 42, body, body.length);
        }
        return session;
    }

    /** A session left unfinished in a daemon WAL that then stops: its records stay on disk as after a crash. */
    private static void crashWith(Path dir, UUID id, String... events) {
        // No commit is requested: retain is called and the WAL is shut down, so the next open
        // finds this session's records uncommitted.
        WriteAheadLog wal = new WriteAheadLog(dir);
        record(wal, id, events).retain();
        assertTrue(wal.shutdown(5_000L, null));
    }

    /**
     * Fails unless exactly one .rwal segment exists, which the single-file tests rely on when they
     * rewrite it.
     */
    private static Path onlyWalFile(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> wal = files.filter(p -> p.toString().endsWith(".rwal")).collect(Collectors.toList());
            assertEquals(1, wal.size(), wal.toString());
            return wal.get(0);
        }
    }

    /** The smallest recovery listener and rebuild sink: keeps what recovery hands them. */
    private static final class Recovery implements EntryListener, ReplaySink {
        final List<ReplayIndex> reported = new ArrayList<>();
        final Map<UUID, byte[]> rebuilt = new LinkedHashMap<>();
        final Map<UUID, ReplayWorld> headers = new LinkedHashMap<>();
        final List<String> errors = new ArrayList<>();
        boolean failing;

        @Override
        public void onEntry(ReplayIndex entry) {
            reported.add(entry);
        }

        @Override
        public void writeRecord(UUID sessionId, ReplayWorld header, int payloadCount, long wallMillis,
                                StreamWriter payloadWriter) throws IOException {
            if (failing) {
                throw new IOException("disk full");
            }
            // The payload writer streams the rebuilt archive, which is captured whole so it can be
            // unzipped.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            payloadWriter.write(out);
            rebuilt.put(sessionId, out.toByteArray());
            headers.put(sessionId, header);
        }

        @Override
        public void onError(String debugInfo, Throwable t) {
            errors.add(debugInfo);
        }

        /** Opens the WAL on {@code dir} as the runtime does, waits for recovery, then stops it cleanly. */
        Recovery start(Path dir) {
            // The caller reads the collected results only after shutdown has returned true.
            WriteAheadLog wal = WriteAheadLog.open(dir, this, this);
            assertTrue(wal.awaitStarted(5, TimeUnit.SECONDS));
            assertTrue(wal.shutdown(5_000L, null));
            return this;
        }
    }

    /**
     * Archive entries by name in stored order; a repeated name keeps the last one read.
     */
    private static Map<String, byte[]> unzip(byte[] archive) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    /** The "d" payloads of the events.bin frames after the header frame, decoded with the project's CBOR reader. */
    @SuppressWarnings("unchecked")
    private static List<Object> eventPayloads(byte[] archive) throws IOException {
        // Each frame is a 4-byte big-endian length (ByteBuffer's default order) followed by that
        // many CBOR bytes. Maps holding an 'sn' key are left out, so only the event payloads
        // remain, in order.
        ByteBuffer events = ByteBuffer.wrap(unzip(archive).get("events.bin"));
        List<Object> payloads = new ArrayList<>();
        while (events.hasRemaining()) {
            byte[] frame = new byte[events.getInt()];
            events.get(frame);
            Map<String, Object> map = (Map<String, Object>) CborCodec.decode(frame);
            if (!map.containsKey("sn")) {
                payloads.add(map.get("d"));
            }
        }
        return payloads;
    }

    @Test
    void anUncommittedSessionIsRebuiltCrashRecoveredOnOpenAndACommittedOneIsSkipped(@TempDir Path dir)
            throws Exception {
        UUID finished = UUID.randomUUID();
        UUID crashed = UUID.randomUUID();
        WriteAheadLog wal = new WriteAheadLog(dir);
        SessionBuffer done = record(wal, finished, "kill");
        SessionBuffer open = record(wal, crashed, "hello", "world");
        // The finished session is written out to a discarded stream, committed and marked
        // reconstructed, so recovery must leave it alone. The crashed session is only retained.
        done.writeTo(OutputStream.nullOutputStream(), world(finished));
        wal.requestCommit(finished);
        wal.markReconstructed(finished);
        open.retain();
        assertTrue(wal.shutdown(5_000L, null));

        Recovery recovery = new Recovery().start(dir);

        // Only the crashed session is rebuilt and reported, as one whole entry with limit 3; that
        // session wrote a snapshot and two events.
        assertEquals(Set.of(crashed), recovery.rebuilt.keySet());
        assertEquals(1, recovery.reported.size());
        assertEquals(Set.of(crashed), recovery.reported.get(0).getSubjects());
        assertEquals(3, recovery.reported.get(0).getLimit());
        assertFalse(recovery.reported.get(0).isPartial());
        byte[] archive = recovery.rebuilt.get(crashed);
        // The rebuilt archive is flagged crash-recovered in flags.json and keeps the events in the
        // order they were queued.
        assertEquals("{\"crash_recovered\":true}",
                new String(unzip(archive).get("flags.json"), StandardCharsets.UTF_8));
        assertEquals(List.of("hello", "world"), eventPayloads(archive));
    }

    @Test
    void aTornFinalRecordIsDroppedAndTheRecordsBeforeItAreRebuilt(@TempDir Path dir) throws Exception {
        UUID crashed = UUID.randomUUID();
        crashWith(dir, crashed, "one", "two", "three");
        Path segment = onlyWalFile(dir);
        byte[] bytes = Files.readAllBytes(segment);
        // Cutting the last three bytes tears the final record. Recovery drops it, reports the
        // entry as partial, and rebuilds from the snapshot and the first two events.
        Files.write(segment, Arrays.copyOf(bytes, bytes.length - 3));

        Recovery recovery = new Recovery().start(dir);

        assertEquals(1, recovery.reported.size());
        assertTrue(recovery.reported.get(0).isPartial());
        assertEquals(3, recovery.reported.get(0).getLimit());
        assertEquals(List.of("one", "two"), eventPayloads(recovery.rebuilt.get(crashed)));
    }

    @Test
    void aFailedRebuildIsRetriedOnTheNextStartAndADoneOneIsReportedWithoutASecondRebuild(@TempDir Path dir)
            throws Exception {
        UUID crashed = UUID.randomUUID();
        crashWith(dir, crashed, "hello");
        Path segment = onlyWalFile(dir);

        Recovery failed = new Recovery();
        // With a failing sink, the error holds the WAL file name, nothing is reported, and no
        // .reconstructed marker appears beside the segment, so the next start tries again.
        failed.failing = true;
        failed.start(dir);
        assertEquals(List.of(segment.getFileName().toString()), failed.errors);
        assertTrue(failed.reported.isEmpty(), "an entry not rebuilt is not reported");
        assertFalse(Files.exists(dir.resolve(segment.getFileName() + ".reconstructed")));

        // The retry succeeds and reports the entry. Its marker then exists, so the third start
        // reports the same segment without rebuilding it.
        Recovery retried = new Recovery().start(dir);
        assertEquals(Set.of(crashed), retried.rebuilt.keySet());
        assertEquals(1, retried.reported.size());

        Recovery again = new Recovery().start(dir);
        assertTrue(again.rebuilt.isEmpty(), "the marker stops a second rebuild");
        assertEquals(segment, again.reported.get(0).getPath());
    }

    @Test
    void rebuildKeepsTheHeaderBoundsSkipsShortSpansAndRejectsSessionsWithoutAHeader(@TempDir Path dir)
            throws Exception {
        UUID longOne = UUID.randomUUID();
        UUID shortOne = UUID.randomUUID();
        UUID headless = UUID.randomUUID();
        // Records are written straight through WalWriter with explicit ticks. Two sessions open
        // with an ofSession header; the third has only events.
        try (WalWriter writer = new WalWriter(dir)) {
            writer.append(longOne, WalPayload.ofSession(world(longOne)));
            writer.append(shortOne, WalPayload.ofSession(world(shortOne)));
            writer.append(longOne, WalPayload.ofBytes(100, 7, 1, utf8("a"), 1));
            writer.append(shortOne, WalPayload.ofBytes(5, 7, 1, utf8("b"), 1));
            writer.append(headless, WalPayload.ofBytes(1, 7, 1, utf8("c"), 1));
            writer.append(headless, WalPayload.ofBytes(90, 7, 1, utf8("c"), 1));
            writer.append(longOne, WalPayload.ofBytes(139, 7, 1, utf8("d"), 1));
        }
        Map<UUID, Long> spans = new LinkedHashMap<>();
        Map<UUID, Arena> arenas = new LinkedHashMap<>();

        // readFiltered gets no excluded ids and a 1 000 ms minimum span. Worked: the long session
        // spans ticks 100 to 139, (139 - 100 + 1) x 50 ms = 2 000 ms, and is accepted. The short
        // one has a single tick, 50 ms, and is skipped. The headless one is rejected, although its
        // ticks 1 to 90 would span 4 500 ms.
        WalReader.ReadResult result = new WalReader().readFiltered(onlyWalFile(dir),
                (id, header, payloads, span, body) -> {
                    spans.put(id, span);
                    arenas.put(id, header.getArena());
                }, Collections.emptySet(), 1_000L);

        assertEquals(Map.of(longOne, 2_000L), spans, "ticks 100..139 span 40 ticks of 50 ms");
        assertEquals(1, result.accepted);
        assertEquals(1, result.skipped);
        assertEquals(1, result.rejected);
        // The arena read back from the header keeps its world name and all six bounds.
        Arena arena = arenas.get(longOne);
        assertEquals("world_nether", arena.getWorldName());
        assertArrayEquals(new int[] {-100, 10, 200, 50, 120, 300}, new int[] {arena.getMinX(), arena.getMinY(),
                arena.getMinZ(), arena.getMaxX(), arena.getMaxY(), arena.getMaxZ()});
    }

    @Test
    void aDamagedRecordEndsTheReadAndAFileWithABadHeaderIsLeftOutOfTheScan(@TempDir Path dir) throws Exception {
        UUID id = UUID.randomUUID();
        try (WalWriter writer = new WalWriter(dir)) {
            // Three records at tick 1, each with a readable text body so its bytes can be found in
            // the file.
            for (String text : new String[] {"first", "second", "third"}) {
                writer.append(id, WalPayload.ofBytes(1, 7, 1, utf8(text), text.length()));
            }
        }
        Path segment = onlyWalFile(dir);
        byte[] clean = Files.readAllBytes(segment);
        WalFileReader reader = new WalFileReader();
        assertEquals(3, reader.readFile(segment).records.size());
        assertFalse(reader.readFile(segment).truncated);

        byte[] flipped = clean.clone();
        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the second
        // body. Flipping one bit there breaks that record's checksum, and the reader keeps only
        // the first record and flags the file as truncated.
        flipped[new String(clean, StandardCharsets.ISO_8859_1).indexOf("second")] ^= 0x01;
        Files.write(segment, flipped);
        WalFileReader.WalFile crcMismatch = reader.readFile(segment);
        assertEquals(1, crcMismatch.records.size(), "the bad record and all after it are dropped");
        assertTrue(crcMismatch.truncated);

        // Eight trailing bytes, an int 3 then an int 0, form no valid record, so the three good
        // records survive and the file is flagged truncated.
        byte[] badLength = Arrays.copyOf(clean, clean.length + 8);
        ByteBuffer.wrap(badLength, clean.length, 8).putInt(3).putInt(0);
        Files.write(segment, badLength);
        WalFileReader.WalFile shortLength = reader.readFile(segment);
        assertEquals(3, shortLength.records.size());
        assertTrue(shortLength.truncated);

        // Changing the first byte makes the file unrecognisable. readFile throws, and scan lists
        // it neither as an entry to recover nor among its files.
        byte[] foreign = clean.clone();
        foreign[0] = 'X';
        Files.write(segment, foreign);
        assertThrows(IOException.class, () -> reader.readFile(segment));
        WalFileReader.ScanResult scan = reader.scan(dir);
        assertTrue(scan.entries.isEmpty());
        assertTrue(scan.files.isEmpty(), "an unreadable file is neither recovered nor deleted");
    }

    @Test
    void aCommitInALaterFileCommitsEarlierRecordsAndOnlyFullyCommittedFilesAreDiscarded(@TempDir Path dir)
            throws Exception {
        UUID committed = UUID.randomUUID();
        UUID open = UUID.randomUUID();
        // Two 3 MiB payloads push the writer past its file size limit, so it rolls over to a
        // second file.
        byte[] big = new byte[3 * 1024 * 1024];
        List<Path> files;
        try (WalWriter writer = new WalWriter(dir)) {
            writer.append(open, WalPayload.ofBytes(1, 7, 1, utf8("x"), 1));
            writer.append(committed, WalPayload.ofBytes(1, 7, 1, big, big.length));
            writer.append(committed, WalPayload.ofBytes(2, 7, 1, big, big.length));
            writer.append(committed, WalPayload.terminator());
            writer.close();
            files = WalFileReader.listWalFiles(dir);
            assertEquals(2, files.size(), "a record past the size limit rolls over to a new file");

            // The terminator in the second file commits the session across both files. scan lists
            // it in committedIds, the first file's entry names only the open session (limit 1),
            // and only the second file is offered in scan.files.
            WalFileReader.ScanResult scan = new WalFileReader().scan(dir);
            assertEquals(Set.of(committed), scan.committedIds);
            assertEquals(1, scan.entries.size());
            assertEquals(files.get(0), scan.entries.get(0).getPath());
            assertEquals(Set.of(open), scan.entries.get(0).getSubjects());
            assertEquals(1, scan.entries.get(0).getLimit());
            assertEquals(List.of(files.get(1)), scan.files);

            // discardCommitted deletes only the file whose sessions are all committed; the first
            // file survives because it still holds the open session.
            writer.discardCommitted(Set.of(committed));
        }
        assertTrue(Files.exists(files.get(0)), "a file still holding an open session stays");
        assertFalse(Files.exists(files.get(1)));
    }
}
