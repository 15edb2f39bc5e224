/*
 * Records a short legacy session through WriteAheadLog and RecordingBuffer, publishes it with
 * ArchivePublisher and reads the zip back with java.util.zip. The first test checks entry order,
 * the digest manifest, the JSON metadata and each CBOR frame in events.bin against the values put
 * in. Helpers unzip entries into an ordered map and split events.bin into length-prefixed frames
 * keyed by byte offset, so events.idx offsets can be looked up; a strict CBOR reader decodes each
 * frame. Further tests cover map patch flags, failed publishing, which must leave no archive or
 * temporary file behind, and the masked, deflated chunk baseline for the main and extra worlds.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A finished legacy session published as a {@code .replaycore} bundle and read back with
 * {@code java.util.zip}, then the publishing and baseline rules it rests on.
 */
class LegacyArchiveTest {

    private static final UUID REPLAY = UUID.fromString("0d9c1f3e-5b7a-4c2e-9f10-2a4b6c8d0e12");
    private static final UUID TENANT = UUID.fromString("00000000-0000-0000-0000-0000000000aa");
    private static final UUID PLAYER = UUID.fromString("6b1f0c52-3a0e-4b8e-9d0c-3f6a2c1d7e90");
    /**
     * T0 is epoch milliseconds; metadata.json must give it back as an ISO-8601 UTC instant, and
     * the header frame as the raw number.
     */
    private static final long T0 = 1_700_000_000_000L;
    /**
     * The server name holds double quotes and a backslash, which JSON output has to escape for the
     * value to read back equal.
     */
    private static final String SERVER = "Survival \"EU\" \\ 1";

    private static ReplayHeaderSource world(List<ReplayHeaderSource.ChunkPayload> chunks,
                                            List<ReplayHeaderSource.ExtraWorld> extraWorlds) {
        // The last argument is opaque bytes that must come back unchanged as the lt field of the
        // first frame.
        ReplayHeader header = new ReplayHeader(REPLAY, TENANT, SERVER, "bedwars", "Lighthouse", T0, "2.4.0",
                new byte[] {7, 0, -1});
        // The arena's world is world_nether, the value manifest.json is later expected to report
        // as primary_world.
        return new ReplayHeaderSource(header, new Arena("world_nether", -100, 10, 200, 50, 120, 300, false),
                chunks, extraWorlds);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> unzip(byte[] archive) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            // getNextEntry returns null after the last entry, and readAllBytes reads only the
            // current entry's data.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // LinkedHashMap keeps the zip's own entry order, which the first test asserts.
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] bytes) throws IOException {
        return (Map<String, Object>) JsonCodec.parse(text(bytes));
    }

    /** events.bin frames (4-byte big-endian length, then exactly one CBOR item), by offset. */
    @SuppressWarnings("unchecked")
    private static Map<Integer, Map<String, Object>> frames(byte[] eventsBin) {
        ByteBuffer events = ByteBuffer.wrap(eventsBin);
        Map<Integer, Map<String, Object>> frames = new LinkedHashMap<>();
        while (events.hasRemaining()) {
            int offset = events.position();
            // Each frame starts with a four-byte big-endian length (ByteBuffer's default order),
            // which sizes the array read next.
            byte[] frame = new byte[events.getInt()];
            events.get(frame);
            ByteBuffer in = ByteBuffer.wrap(frame);
            // The key is the offset of the length prefix, not of the item, because that is the
            // value events.idx must point at.
            frames.put(offset, (Map<String, Object>) cbor(in));
            // A frame must hold exactly one CBOR item with no bytes left over.
            assertFalse(in.hasRemaining(), "bytes after the item in the frame at " + offset);
        }
        return frames;
    }

    /**
     * A strict CBOR (RFC 8949) reader for what the frame writer emits: definite lengths, integers,
     * byte and text strings, arrays, text-keyed maps without repeats, booleans, null, 64-bit floats.
     */
    private static Object cbor(ByteBuffer in) {
        // The top three bits give the major type and the low five the additional info; for
        // example, head 0xA2 gives major 5, a map, with info 2, meaning two pairs.
        int head = in.get() & 0xFF;
        int major = head >>> 5;
        int info = head & 0x1F;
        // Major type 7 holds simple values and floats: 20 is false, 21 true, 22 null and 27 a
        // 64-bit double. Any other info fails, so half and single floats are rejected.
        if (major == 7) {
            switch (info) {
                case 20: return Boolean.FALSE;
                case 21: return Boolean.TRUE;
                case 22: return null;
                case 27: return in.getDouble();
                default: throw new AssertionError("unexpected simple value " + info);
            }
        }
        long n;
        // Info below 24 is the value itself. Info 24 to 27 reads 1, 2, 4 or 8 more bytes, with the
        // shorter reads masked to unsigned. Info 28 and above, including indefinite length 31,
        // fails.
        switch (info) {
            case 24: n = in.get() & 0xFF; break;
            case 25: n = in.getShort() & 0xFFFF; break;
            case 26: n = in.getInt() & 0xFFFFFFFFL; break;
            case 27: n = in.getLong(); break;
            default:
                if (info > 27) {
                    throw new AssertionError("indefinite or reserved length " + info);
                }
                n = info;
        }
        switch (major) {
            case 0: return n;
            // A negative integer is encoded as n with value -1 minus n, so n = 4 decodes to -5.
            case 1: return -1L - n;
            case 2:
            case 3: {
                // Byte strings (major 2) stay raw and text strings (major 3) are decoded as UTF-8.
                byte[] bytes = new byte[(int) n];
                in.get(bytes);
                return major == 2 ? bytes : text(bytes);
            }
            case 4: {
                List<Object> list = new ArrayList<>();
                for (long i = 0; i < n; i++) {
                    list.add(cbor(in));
                }
                return list;
            }
            default: {
                // The remaining case is read as a map of n pairs; each key must be a text string
                // that has not already appeared in that map.
                Map<String, Object> map = new LinkedHashMap<>();
                for (long i = 0; i < n; i++) {
                    Object key = cbor(in);
                    assertTrue(key instanceof String, "map key " + key);
                    assertFalse(map.containsKey(key), "repeated key " + key);
                    map.put((String) key, cbor(in));
                }
                return map;
            }
        }
    }

    /**
     * Inflates zlib-wrapped data, the format InflaterInputStream expects by default; it is used to
     * check each baseline chunk.
     */
    private static byte[] inflate(byte[] zlib) throws IOException {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(zlib))) {
            return in.readAllBytes();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFinishedSessionIsPublishedAsAnArchiveThatReadsBack(@TempDir Path dir) throws Exception {
        // The WAL gets a no-op callback and must finish starting within 5 seconds before a session
        // can begin.
        WriteAheadLog wal = WriteAheadLog.open(dir.resolve("wal"), candidate -> { }, null);
        assertTrue(wal.awaitStartup(5, TimeUnit.SECONDS));
        ReplayHeaderSource world = world(Collections.emptyList(), Collections.emptyList());
        ParticleRecord steve = new ParticleRecord(PLAYER, "Steve", "world_nether", 1.5, 64.0, -2.25, 90f, 10f,
                true, false, false, false, 18.0f, 12, null);
        EntityRecord zombie = new EntityRecord(7, "minecraft:zombie", 3.0, 64.0, 4.0, 0.5f, 2.0f, "Bob",
                2, 18.5f, true, 0.5f, 0.0f, -0.5f, 0xFF0000, "boss", 1, 4, -1);
        // The session receives the world header, then a full tick with one player, one entity, one
        // block change and world state, then a keyframe at tick 101, then an event at tick 102,
        // making four frames.
        RecordingBuffer session = wal.beginSession(REPLAY);
        session.append(world);
        session.append(100, T0, List.of(steve), List.of(zombie),
                List.of(BlockChange.of(-3, 64, 5, 54, (byte) 2, "world_nether", new byte[] {10, 0})),
                new WorldState(6000, 1, "clear"));
        session.append(new Keyframe(101, T0 + 50L, List.of(steve), List.of(zombie)));
        // This event comes back as the fourth frame, with t 102, k 63, e -1 and d as the payload
        // text.
        session.append(102, 63, -1, utf8("chest-open"), 10);
        File target = Files.createDirectories(dir.resolve("recordings")).resolve(REPLAY + ".replaycore").toFile();

        // publish returns true once writeTo has written the whole archive and target holds it.
        assertTrue(ArchivePublisher.publish(target, out -> session.writeTo(out, world)));
        // The WAL shutdown must complete within 5000 ms, and only after the session has been
        // written out.
        assertTrue(wal.shutdown(5_000L, null));

        try (ZipFile zip = new ZipFile(target)) {
            // ZipFile is used here because ZipInputStream does not expose the archive comment.
            assertEquals("REPLAYCORE/v1", zip.getComment());
        }
        Map<String, byte[]> archive = unzip(Files.readAllBytes(target.toPath()));
        // digest-manifest.json and signature.sig come first, and the remaining entries follow in
        // alphabetical order.
        assertEquals(List.of("digest-manifest.json", "signature.sig", "bookmarks.json", "chat.bin", "events.bin",
                "events.idx", "flags.json", "manifest.json", "metadata.json", "snapshots/baseline.srf"),
                new ArrayList<>(archive.keySet()));
        Map<String, Object> digests = json(archive.get("digest-manifest.json"));
        assertEquals(REPLAY.toString(), digests.get("replay_id"));
        Map<String, String> listed = new LinkedHashMap<>();
        for (Object entry : (List<Object>) digests.get("entries")) {
            Map<String, Object> fields = (Map<String, Object>) entry;
            listed.put((String) fields.get("path"), (String) fields.get("sha256"));
        }
        // The digest manifest must list every entry except itself and the signature, in the path
        // order a TreeSet gives, each with the SHA-256 hex of its bytes.
        Set<String> hashed = new TreeSet<>(archive.keySet());
        hashed.removeAll(Set.of("digest-manifest.json", "signature.sig"));
        assertEquals(new ArrayList<>(hashed), new ArrayList<>(listed.keySet()), "every other entry, by path");
        listed.forEach((path, sha) -> assertEquals(ReplayBundleWriter.sha256Hex(archive.get(path)), sha, path));
        Map<String, Object> manifest = json(archive.get("manifest.json"));
        // With no extra worlds, format_version is 1; the baseline test shows 2 once an extra world
        // is present.
        assertEquals(1L, manifest.get("format_version"));
        assertEquals("world_nether", manifest.get("primary_world"));
        Map<String, Object> metadata = json(archive.get("metadata.json"));
        assertEquals(SERVER, metadata.get("server_name"));
        // recorded_at is T0 rendered as an ISO-8601 UTC instant at whole-second precision.
        assertEquals("2023-11-14T22:13:20Z", metadata.get("recorded_at"));

        Map<Integer, Map<String, Object>> byOffset = frames(archive.get("events.bin"));
        List<Map<String, Object>> events = new ArrayList<>(byOffset.values());
        // The four frames are the header, the tick, the keyframe and the event.
        assertEquals(4, events.size());
        Map<String, Object> header = events.get(0);
        // The header frame has tick 0 and kind 0 and carries the server name, mode, map, T0 and
        // both UUIDs as strings.
        assertEquals(List.of(0L, 0L, SERVER, "bedwars", "Lighthouse", T0, REPLAY.toString(), TENANT.toString()),
                List.of(header.get("t"), header.get("k"), header.get("sn"), header.get("gm"), header.get("mn"),
                        header.get("ts"), header.get("ri"), header.get("ti")));
        assertArrayEquals(new byte[] {7, 0, -1}, (byte[]) header.get("lt"));
        Map<String, Object> tick = events.get(1);
        // The full tick is kind 1, and its world state arrives as the to, we and wd fields.
        assertEquals(List.of(100L, 1L, 6000L, 1L, "clear"),
                List.of(tick.get("t"), tick.get("k"), tick.get("to"), tick.get("we"), tick.get("wd")));
        Map<String, Object> player = ((List<Map<String, Object>>) tick.get("p")).get(0);
        // Floats come back as doubles (90f as 90.0) because the reader accepts only 64-bit floats,
        // and ints come back as Long.
        assertEquals(List.of(PLAYER.toString(), "Steve", 1.5, 64.0, -2.25, 90.0, 10.0, true, 18.0, 12L),
                List.of(player.get("id"), player.get("nm"), player.get("x"), player.get("y"), player.get("z"),
                        player.get("yw"), player.get("pt"), player.get("sn"), player.get("by"), player.get("po")));
        Map<String, Object> entity = ((List<Map<String, Object>>) tick.get("e")).get(0);
        // Only a subset of the entity's fields is checked, by the short keys the writer uses.
        assertEquals(List.of(7L, "minecraft:zombie", 3.0, 0.5, 2.0, "Bob", 2L, 18.5, 0.5, -0.5, "boss"),
                List.of(entity.get("eid"), entity.get("tp"), entity.get("x"), entity.get("yw"), entity.get("pt"),
                        entity.get("nm"), entity.get("ty"), entity.get("by"), entity.get("vx"), entity.get("vz"),
                        entity.get("ii")));
        Map<String, Object> block = ((List<Map<String, Object>>) tick.get("b")).get(0);
        assertEquals(List.of(-3L, 64L, 5L, 54L, 2L, "world_nether"), List.of(block.get("x"), block.get("y"),
                block.get("z"), block.get("li"), block.get("ld"), block.get("w")));
        // The block entity bytes travel as a CBOR byte string and so come back as byte[].
        assertArrayEquals(new byte[] {10, 0}, (byte[]) block.get("te"));
        // Map.of equality also proves the event frame has no keys beyond these four.
        assertEquals(Map.of("t", 102L, "k", 63L, "e", -1L, "d", "chest-open"), events.get(3));
        // events.idx holds one 12-byte entry per keyframe: a four-byte tick, then an eight-byte
        // offset into events.bin.
        ByteBuffer index = ByteBuffer.wrap(archive.get("events.idx"));
        assertEquals(12, index.remaining(), "one entry per keyframe");
        assertEquals(101, index.getInt());
        // The lookup only succeeds if the offset equals the start of the keyframe's length prefix
        // exactly.
        Map<String, Object> keyframe = byOffset.get((int) index.getLong());
        // The keyframe is kind 2 and has no b key.
        assertEquals(List.of(101L, 2L, false), List.of(keyframe.get("t"), keyframe.get("k"),
                keyframe.containsKey("b")), "the index points at the keyframe, which carries no block changes");
    }

    @Test
    @SuppressWarnings("unchecked")
    void aLockedMapThatDoesNotTrackPositionIsWrittenWithLkTrueAndTrFalse(@TempDir Path dir) throws Exception {
        WriteAheadLog wal = WriteAheadLog.open(dir.resolve("wal"), candidate -> { }, null);
        assertTrue(wal.awaitStartup(5, TimeUnit.SECONDS));
        ReplayHeaderSource world = world(Collections.emptyList(), Collections.emptyList());
        RecordingBuffer session = wal.beginSession(REPLAY);
        session.append(world);
        // The two flags, passed as false then true, are expected back as tr false and lk true, so
        // swapping them in the writer fails this test.
        session.append(100, new MapPatch(42, PLAYER, 2, false, true, 0, 0, 1, 1, new byte[] {5},
                Collections.emptyList()));
        File target = dir.resolve(REPLAY + ".replaycore").toFile();

        assertTrue(ArchivePublisher.publish(target, out -> session.writeTo(out, world)));
        assertTrue(wal.shutdown(5_000L, null));

        List<Map<String, Object>> events = new ArrayList<>(
                frames(unzip(Files.readAllBytes(target.toPath())).get("events.bin")).values());
        // The patch is the last frame, after the header, and has kind 92.
        Map<String, Object> patch = events.get(events.size() - 1);
        assertEquals(List.of(100L, 92L), List.of(patch.get("t"), patch.get("k")));
        // The patch's own fields are in a nested map under d.
        Map<String, Object> data = (Map<String, Object>) patch.get("d");
        assertEquals(List.of(42L, true, false), List.of(data.get("mid"), data.get("lk"), data.get("tr")),
                "lk carries the locked flag and tr the tracking-position flag");
    }

    @Test
    void aFailedWriteLeavesNeitherTheArchiveNorItsTemporaryFileAndKeepsAnEarlierArchive(@TempDir Path dir)
            throws Exception {
        File target = dir.resolve("r.replaycore").toFile();
        File temporary = dir.resolve("r.replaycore.tmp").toFile();
        // The writer sends part of an archive and then throws, and publish lets the IOException
        // through with its message unchanged.
        IOException failure = assertThrows(IOException.class, () -> ArchivePublisher.publish(target, out -> {
            out.write(utf8("half an archive"));
            throw new IOException("disk full");
        }));
        assertEquals("disk full", failure.getMessage());
        // Neither the target nor the .tmp file beside it survives the failure.
        assertFalse(target.exists());
        assertFalse(temporary.exists());

        byte[] first = utf8("archive one");
        // A successful publish leaves the target holding exactly these bytes.
        assertTrue(ArchivePublisher.publish(target, out -> out.write(first)));
        // A later publish that fails with an unchecked exception propagates it too, keeps the
        // first archive's bytes in place and removes the temporary file.
        assertThrows(IllegalStateException.class, () -> ArchivePublisher.publish(target, out -> {
            out.write(utf8("archive two"));
            throw new IllegalStateException("encoder fault");
        }));
        assertArrayEquals(first, Files.readAllBytes(target.toPath()));
        assertFalse(temporary.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    void baselineChunksAreMaskedAndDeflatedAndExtraWorldsGetTheirOwnBaselineAndFormatVersion(@TempDir Path dir)
            throws Exception {
        byte[] near = utf8("chunk -2,5");
        byte[] far = utf8("chunk 0,6");
        byte[] nether = utf8("nether 3,3");
        // There are two main-world chunks, at (-2,5) and (0,6), and one extra world named The
        // Nether with a chunk at (3,3).
        ReplayHeaderSource world = world(
                List.of(ReplayHeaderSource.ChunkPayload.create(-2, 5, near),
                        ReplayHeaderSource.ChunkPayload.create(0, 6, far)),
                List.of(new ReplayHeaderSource.ExtraWorld("The Nether",
                        List.of(ReplayHeaderSource.ChunkPayload.create(3, 3, nether)))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The serializer works in the temporary folder; the world header is written before
        // writeReplay, and the try block closes the serializer only after the bundle is out.
        try (ArenaSerializer events = new ArenaSerializer(dir)) {
            events.writeWorldHeader(world);
            ReplayBundleWriter.writeReplay(out, world, events);
        }

        Map<String, byte[]> archive = unzip(out.toByteArray());
        // An extra world raises format_version to 2 in both the manifest and the digest manifest.
        assertEquals(2L, json(archive.get("manifest.json")).get("format_version"));
        Map<String, Object> digests = json(archive.get("digest-manifest.json"));
        assertEquals(2L, digests.get("format_version"));
        assertTrue(((List<Map<String, Object>>) digests.get("entries")).stream()
                .anyMatch(e -> "snapshots/baseline.The_Nether.srf".equals(e.get("path"))));
        ByteBuffer baseline = ByteBuffer.wrap(archive.get("snapshots/baseline.srf"));
        // The first three bytes are checked as fixed values before the grid header.
        assertEquals(List.of(0xB1, 0x0B, 1),
                List.of(baseline.get() & 0xFF, baseline.get() & 0xFF, (int) baseline.get()));
        // The origin is the smallest chunk x and z, (-2,5); width 3 covers x -2 to 0 and height 2
        // covers z 5 to 6.
        assertEquals(List.of(-2, 5, 3, 2), List.of((int) baseline.getShort(), (int) baseline.getShort(),
                (int) baseline.getShort(), (int) baseline.getShort()), "origin chunk, then width and height");
        // There is one mask bit per cell, low bit first, with cell index (z - 5) * 3 + (x + 2). So
        // (-2,5) is 0 and (0,6) is 1 * 3 + 2 = 5, which sets bits 0 and 5.
        assertEquals(0b0010_0001, baseline.get(), "cells 0 (-2,5) and 5 (0,6), row-major");
        // Present cells follow in mask order, each as a four-byte length and then zlib data that
        // inflates to the original payload.
        for (byte[] payload : List.of(near, far)) {
            byte[] compressed = new byte[baseline.getInt()];
            baseline.get(compressed);
            assertArrayEquals(payload, inflate(compressed));
        }
        // Three zero ints come after the chunks and end the file.
        assertEquals(List.of(0, 0, 0), List.of(baseline.getInt(), baseline.getInt(), baseline.getInt()));
        assertFalse(baseline.hasRemaining());
        ByteBuffer extra = ByteBuffer.wrap(archive.get("snapshots/baseline.The_Nether.srf"));
        // The three leading bytes are skipped, as they were already checked on the main baseline.
        extra.position(3);
        // A single chunk gives origin (3,3) and a 1 by 1 grid, so the mask is just bit 0.
        assertEquals(List.of(3, 3, 1, 1), List.of((int) extra.getShort(), (int) extra.getShort(),
                (int) extra.getShort(), (int) extra.getShort()));
        assertEquals(1, extra.get());
        byte[] compressed = new byte[extra.getInt()];
        extra.get(compressed);
        assertArrayEquals(nether, inflate(compressed));
    }
}
