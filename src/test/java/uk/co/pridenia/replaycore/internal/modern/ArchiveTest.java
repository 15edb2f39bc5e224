/*
 * Writes replay data in temporary folders and reads it back: unzip lists archive entries in stored
 * order, and frames splits events.bin into length-prefixed CBOR maps keyed by byte offset. The
 * first test takes a session through WriteAheadLog, SessionBuffer and AtomicArchiveWriter, then
 * checks entry order, digests, event frames, the keyframe index and the WAL cleanup. The second
 * drives EventsBinWriter directly at CBOR integer and text-length boundaries and checks clamping
 * of sourced values. The third checks how publishing treats a stale part file, identical bytes,
 * different bytes and a failing writer.
 */
package uk.co.pridenia.replaycore.internal.modern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A finished session written as a {@code .replaycore} archive and read back, then the encoding and
 * publishing rules it rests on.
 */
class ArchiveTest {

    /**
     * Fixed ids let the digest manifest's replay_id and the header frame's ri be compared exactly.
     */
    private static final UUID REPLAY = UUID.fromString("0d9c1f3e-5b7a-4c2e-9f10-2a4b6c8d0e12");
    private static final UUID TENANT = UUID.fromString("00000000-0000-0000-0000-0000000000aa");

    /**
     * The header's "Survival-1" and 1_700_000_000_000L reappear as sn and ts in the first
     * events.bin frame.
     */
    private static ReplayWorld world() {
        ReplayHeader header = new ReplayHeader(REPLAY, TENANT, "Survival-1", "bedwars", "Lighthouse",
                1_700_000_000_000L, "2.4.0", null);
        return new ReplayWorld(header, new Arena("world", -100, 10, 200, 50, 120, 300), Collections.emptyList());
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> unzip(byte[] archive) throws IOException {
        // LinkedHashMap keeps entries in the order they sit in the zip, so the order assertion
        // checks the archive's real layout.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    /** events.bin frames (4-byte length, then one CBOR map) decoded with the project's CBOR reader, by offset. */
    @SuppressWarnings("unchecked")
    private static Map<Integer, Map<String, Object>> frames(byte[] eventsBin) {
        ByteBuffer events = ByteBuffer.wrap(eventsBin);
        Map<Integer, Map<String, Object>> frames = new LinkedHashMap<>();
        while (events.hasRemaining()) {
            int offset = events.position();
            // ByteBuffer reads the 4-byte length big-endian; the offset is taken before the
            // length, so the keys match the offsets that events.idx stores.
            byte[] frame = new byte[events.getInt()];
            events.get(frame);
            frames.put(offset, (Map<String, Object>) CborCodec.decode(frame));
        }
        return frames;
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFinishedSessionIsPublishedAsAnArchiveThatReadsBack(@TempDir Path dir) throws Exception {
        Path wal = dir.resolve("wal");
        // Opened with a no-op entry callback; awaitStarted must succeed within five seconds before
        // a session can begin.
        WriteAheadLog log = WriteAheadLog.open(wal, entry -> { }, null);
        assertTrue(log.awaitStarted(5, TimeUnit.SECONDS));
        SessionBuffer session = log.beginSession(REPLAY);
        session.enqueueSnapshot(world());
        // Reads back as t=3, k=7, e=42, d="hello"; the final 5 is the text length, so all of
        // "hello" is kept.
        session.enqueueLegacyEvent(3, 7, 42, utf8("hello"), 5);
        session.enqueueAnticheatFlag(4, 9, utf8("KillAura"), 8, utf8("reach"), 5, 12, 2);
        session.enqueueMarker(new Keyframe(5, 1_700_000_000_250L, List.of(), List.of()));
        File target = dir.resolve("recordings").resolve(REPLAY + ".replaycore").toFile();
        Files.createDirectories(target.toPath().getParent());

        // The archive is published before the session is committed in the WAL; the test ends by
        // checking that no .rwal file is left after shutdown.
        assertTrue(AtomicArchiveWriter.writeAtomically(target, out -> session.writeTo(out, world())));
        log.requestCommit(REPLAY);
        log.markReconstructed(REPLAY);
        assertTrue(log.shutdown(5_000L, null));

        Map<String, byte[]> archive = unzip(Files.readAllBytes(target.toPath()));
        // The digest manifest and signature come first and the other eight entries follow in
        // alphabetical order.
        assertEquals(List.of("digest-manifest.json", "signature.sig", "bookmarks.json", "chat.bin", "events.bin",
                "events.idx", "flags.json", "manifest.json", "metadata.json", "snapshots/baseline.srf"),
                new ArrayList<>(archive.keySet()));
        Map<String, Object> digests = (Map<String, Object>) JsonCodec.parse(
                new String(archive.get("digest-manifest.json"), StandardCharsets.UTF_8));
        assertEquals(REPLAY.toString(), digests.get("replay_id"));
        Map<String, String> listed = new LinkedHashMap<>();
        for (Object entry : (List<Object>) digests.get("entries")) {
            Map<String, Object> fields = (Map<String, Object>) entry;
            listed.put((String) fields.get("path"), (String) fields.get("sha256"));
        }
        Set<String> hashed = new TreeSet<>(archive.keySet());
        // All entries except the manifest and signature, eight here, must be listed with a
        // matching SHA-256 of their bytes.
        hashed.removeAll(Set.of("digest-manifest.json", "signature.sig"));
        assertEquals(hashed, listed.keySet());
        listed.forEach((path, sha) -> assertEquals(ReplayArchiveWriter.sha256Hex(archive.get(path)), sha, path));
        // flags.json stays an empty object although a flag was enqueued; the flag appears as the
        // third event frame instead.
        assertEquals("{}", new String(archive.get("flags.json"), StandardCharsets.UTF_8));

        List<Map<String, Object>> events = new ArrayList<>(frames(archive.get("events.bin")).values());
        // Header, legacy event, anticheat flag and keyframe, in enqueue order.
        assertEquals(4, events.size());
        assertEquals("Survival-1", events.get(0).get("sn"));
        assertEquals(1_700_000_000_000L, events.get(0).get("ts"));
        assertEquals(REPLAY.toString(), events.get(0).get("ri"));
        assertEquals(Map.of("t", 3L, "k", 7L, "e", 42L, "d", "hello"), events.get(1));
        assertEquals(Map.of("src", "KillAura", "chk", "reach", "vl", 12L, "sev", 2L), events.get(2).get("d"));
        ByteBuffer index = ByteBuffer.wrap(archive.get("events.idx"));
        // Twelve bytes is one entry: a 4-byte int (the keyframe's 5) followed by an 8-byte offset
        // into events.bin.
        assertEquals(12, index.remaining());
        assertEquals(5, index.getInt());
        assertEquals(Map.of("t", 5L, "k", 2L, "p", List.of(), "e", List.of()),
                frames(archive.get("events.bin")).get((int) index.getLong()), "the index points at the keyframe");
        try (Stream<Path> left = Files.list(wal)) {
            assertTrue(left.noneMatch(p -> p.toString().endsWith(".rwal")), "a committed session leaves no WAL");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void eventIntegersAndTextReadBackAtEveryCborWidthAndSourcedValuesAreClamped(@TempDir Path dir)
            throws Exception {
        // Brackets each CBOR width change: 0..23 fit the initial byte, 24..255 take one byte,
        // 256..65535 two and larger values four; negatives store -1-n, so -24 fits the initial
        // byte while -25 needs one byte and -257 needs two.
        int[] widths = {0, 23, 24, 255, 256, 65_535, 65_536, Integer.MAX_VALUE, -1, -24, -25, -257, Integer.MIN_VALUE};
        // 23 and 24 characters bracket the one-byte length boundary, and 200 é characters make 400
        // UTF-8 bytes, which needs a two-byte length.
        String[] texts = {"", "x".repeat(23), "x".repeat(24), "é".repeat(200)};
        EventsBinWriter writer = new EventsBinWriter(dir);
        writer.writeHeader(world());
        for (int value : widths) {
            // The same value goes in as both t and e, and kind 0xEF must read back as 239.
            writer.writeRawEvent(value, 0xEF, value, new byte[0], 0);
        }
        for (String text : texts) {
            byte[] bytes = utf8(text + "-cut");
            // The "-cut" suffix lies past the given length, so only the original text may be
            // written.
            writer.writeRawEvent(1, 5, 0, bytes, bytes.length - 4);
        }
        // -5 and 300 must read back as vl 0 and sev 255; 7 and -1 as vl 7 and sev 0.
        writer.writeSourcedEvent(2, 9, utf8("a"), 1, utf8("b"), 1, -5, 300);
        writer.writeSourcedEvent(3, 9, utf8("a"), 1, utf8("b"), 1, 7, -1);
        // Kind 0xF0 is rejected although 0xEF was accepted above.
        assertThrows(IllegalArgumentException.class, () -> writer.writeRawEvent(1, 0xF0, 0, new byte[0], 0));
        // The spilled bytes are read before close; frame 0 is the header, so value frames start at
        // index 1.
        List<Map<String, Object>> frames = new ArrayList<>(frames(writer.readSpilledBytes()).values());
        writer.close();

        for (int i = 0; i < widths.length; i++) {
            assertEquals((long) widths[i], frames.get(1 + i).get("t"));
            assertEquals((long) widths[i], frames.get(1 + i).get("e"));
            assertEquals(239L, frames.get(1 + i).get("k"));
        }
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], frames.get(1 + widths.length + i).get("d"), "only the given length is written");
        }
        Map<String, Object> clampedUp = (Map<String, Object>) frames.get(frames.size() - 2).get("d");
        Map<String, Object> clampedDown = (Map<String, Object>) frames.get(frames.size() - 1).get("d");
        assertEquals(List.of(0L, 255L), List.of(clampedUp.get("vl"), clampedUp.get("sev")));
        assertEquals(List.of(7L, 0L), List.of(clampedDown.get("vl"), clampedDown.get("sev")));
    }

    @Test
    void publishingNeverReplacesADifferentArchiveAndLeavesNoPartialFileBehind(@TempDir Path dir) throws Exception {
        File target = dir.resolve("r.replaycore").toFile();
        File part = dir.resolve("r.replaycore.part").toFile();
        // A leftover part file exists before the first publish.
        Files.write(part.toPath(), utf8("stale half-written archive"));
        byte[] first = utf8("archive one");

        assertTrue(AtomicArchiveWriter.writeAtomically(target, out -> out.write(first)));
        assertArrayEquals(first, Files.readAllBytes(target.toPath()));
        assertFalse(part.exists(), "the stale part is cleared and the new one linked away");

        assertTrue(AtomicArchiveWriter.writeAtomically(target, out -> out.write(first)),
                "rewriting identical bytes is accepted");
        assertFalse(part.exists());

        // Different bytes for an existing target fail with FileAlreadyExistsException; the target
        // keeps its first bytes and the finished part stays on disk.
        assertThrows(FileAlreadyExistsException.class,
                () -> AtomicArchiveWriter.writeAtomically(target, out -> out.write(utf8("archive two"))));
        assertArrayEquals(first, Files.readAllBytes(target.toPath()));
        assertTrue(part.exists(), "the complete part is kept when the target holds other bytes");

        File fresh = dir.resolve("fresh.replaycore").toFile();
        // The writer's own IOException is passed on, and neither the target nor its part file is
        // left behind.
        IOException failure = assertThrows(IOException.class, () -> AtomicArchiveWriter.writeAtomically(fresh, out -> {
            out.write(first);
            throw new IOException("disk full");
        }));
        assertEquals("disk full", failure.getMessage());
        assertFalse(fresh.exists());
        assertFalse(new File(dir.toFile(), "fresh.replaycore.part").exists());
    }
}
