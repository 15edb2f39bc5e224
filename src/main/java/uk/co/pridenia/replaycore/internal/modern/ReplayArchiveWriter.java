/*
 * Builds a replay archive as a ZIP on the caller's stream. The archive holds JSON descriptors, a
 * chunk baseline in a binary grid layout, event data, optional extra-world and schematic grids,
 * and a digest manifest that lists a SHA-256 and mutable/redactable flags for each content entry.
 * Each writeArchive overload checks its arguments, renders and hashes every payload in memory, and
 * sorts the entries by path to build digest-manifest.json. Only then does it open the
 * ZipOutputStream and write that manifest and signature.sig ahead of the content. Streamed event
 * data is read twice, once to hash it and once into the archive, so both reads must yield
 * identical bytes.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ReplayArchiveWriter {

    // Digest manifest and signature are always stored; other entries are deflated from the threshold size on.
    private static int methodFor(String name, long size) {
        if ("digest-manifest.json".equals(name) || "signature.sig".equals(name)) {
            return java.util.zip.ZipEntry.STORED;
        }
        // With the threshold at 256, a 255-byte entry is stored and a 256-byte one is deflated.
        // For streamed entries the size passed in is the declared one from the events writer, not
        // a measured count.
        return size >= COMPRESS_THRESHOLD
                ? java.util.zip.ZipEntry.DEFLATED : java.util.zip.ZipEntry.STORED;
    }

    private static final String ARCHIVE_COMMENT = "REPLAYCORE/v1";
    static final int MODE_SINGLE = 1;
    static final int MODE_MULTI = 2;
    private static final int LEGACY_FORMAT = 1;
    private static final int CURRENT_FORMAT = 1;
    private static final byte[] SIGNATURE_BYTES = new byte[64];
    private static final int COMPRESS_THRESHOLD = 256;

    private static final int EPOCH_YEAR = 1980;
    // Every entry gets the same timestamp: 1980-01-01 00:00:00.000 local time.
    private static final long ENTRY_TIME = fixedEntryTime();

    /**
     * Uses the JVM's default time zone, matching ZipEntry.setTime, so the DOS date and time fields
     * come out the same on every host. 1980 is the first year the ZIP DOS date field can hold.
     */
    private static long fixedEntryTime() {
        final java.util.Calendar cal = java.util.Calendar.getInstance();
        // clear() resets every field first, so no part of the current time or date leaks into the
        // result.
        cal.clear();
        cal.set(EPOCH_YEAR, java.util.Calendar.JANUARY, 1, 0, 0, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @FunctionalInterface
    private interface EntryWriter {
        void writeTo(final OutputStream out) throws IOException;
    }

    /**
     * Discards every byte. Both write forms are overridden, so bulk writes are not split into
     * single-byte calls by OutputStream's default.
     */
    private static final OutputStream NULL_SINK = new OutputStream() {
        @Override public void write(final int b) {}
        @Override public void write(final byte[] b, final int off, final int len) {}
    };

    /**
     * Pairs the lowercase hex SHA-256 with the CRC32 value gathered in one digestOf pass over the
     * same bytes.
     */
    private static final class DigestResult {
        final String hash;
        final long crc;
        DigestResult(final String hash, final long crc) {
            this.hash = hash;
            this.crc = crc;
        }
    }

    /**
     * Pairs a block-diff header with at least one chunk diff. The list is copied into an
     * unmodifiable one, so later changes to the caller's list do not reach it; the diff objects
     * themselves are shared.
     */
    public static final class SchematicSnapshot {
        private final BlockDiffHeader header;
        private final List<ChunkNbtSnapshot> diffs;

        public SchematicSnapshot(final BlockDiffHeader header, final List<ChunkNbtSnapshot> diffs) {
            if (header == null) {
                throw new IllegalArgumentException("operation must not be null");
            }
            if (diffs == null || diffs.isEmpty()) {
                throw new IllegalArgumentException("chunkDiffs must not be null or empty");
            }
            this.header = header;
            this.diffs = Collections.unmodifiableList(new ArrayList<>(diffs));
        }

        public BlockDiffHeader getHeader() {
            return header;
        }

        public List<ChunkNbtSnapshot> getDiffs() {
            return diffs;
        }
    }

    /**
     * One content entry as listed in the digest manifest. data is null for the streamed events
     * entries, whose sha256 comes from digestOf; for the others sha256 is set after construction
     * from data. mutable and redactable are only echoed into the manifest.
     */
    private static final class ArchiveEntry {
        final String path;
        final byte[] data;
        final boolean mutable;
        final boolean redactable;
        String sha256;

        ArchiveEntry(final String path, final byte[] data, final boolean mutable, final boolean redactable) {
            this.path = path;
            this.data = data;
            this.mutable = mutable;
            this.redactable = redactable;
        }
    }

    /**
     * Compares paths with String.compareTo, that is by UTF-16 code units, so uppercase sorts
     * before lowercase and "chat.bin" precedes "events.bin". Collections.sort is stable, so equal
     * paths would keep their insertion order.
     */
    private static final Comparator<ArchiveEntry> ENTRY_ORDER = new Comparator<ArchiveEntry>() {
        @Override
        public int compare(final ArchiveEntry a, final ArchiveEntry b) {
            return a.path.compareTo(b.path);
        }
    };

    /**
     * Streamed-events form. It delegates through the signingKid overload to the full one, which
     * ends with crashRecovered false, so flags.json is written as {}.
     */
    public static void writeArchive(
            final OutputStream out,
            final ReplayWorld snapshot,
            final EventsBinWriter eventsWriter
    ) throws IOException {
        writeArchive(out, snapshot, eventsWriter, "");
    }

    public static void writeArchive(
            final OutputStream out,
            final ReplayWorld snapshot,
            final EventsBinWriter eventsWriter,
            final String signingKid
    ) throws IOException {
        writeArchive(out, snapshot, eventsWriter, signingKid, false);
    }

    /**
     * Every argument must be non-null, otherwise IllegalArgumentException is thrown before any
     * byte reaches out. eventsWriter must return the same bytes on each copy call, because each
     * one is called twice.
     */
    public static void writeArchive(
            final OutputStream out,
            final ReplayWorld snapshot,
            final EventsBinWriter eventsWriter,
            final String signingKid,
            final boolean crashRecovered
    ) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("out must not be null");
        }
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot must not be null");
        }
        if (eventsWriter == null) {
            throw new IllegalArgumentException("eventsWriter must not be null");
        }
        if (signingKid == null) {
            throw new IllegalArgumentException("signingKid must not be null");
        }

        // All small payloads are built before the zip opens. A failure here, such as an oversized
        // SRF region, leaves out untouched.
        final ReplayHeader header = snapshot.getMetadata();
        final int format = formatVersion(snapshot);
        final byte[] manifest = manifestJson(header, format, snapshot.getArena().getPrimaryWorld());
        final byte[] metadata = metadataJson(header);
        final byte[] baseline = baselineBytes(snapshot);
        final byte[] chatBin = new byte[0];
        final byte[] bookmarks = "[]".getBytes(StandardCharsets.UTF_8);
        final byte[] flags = flagsJson(crashRecovered);
        // World entries come back with their sha256 already set.
        final List<ArchiveEntry> worldEntries = worldEntries(snapshot);

        // copySpilledTo feeds events.bin and writeBufferedTo feeds events.idx.
        final EntryWriter binWriter = new EntryWriter() {
            @Override
            public void writeTo(final OutputStream sink) throws IOException {
                eventsWriter.copySpilledTo(sink);
            }
        };
        final EntryWriter idxWriter = new EntryWriter() {
            @Override
            public void writeTo(final OutputStream sink) throws IOException {
                eventsWriter.writeBufferedTo(sink);
            }
        };
        // The digests need a full read before any zip bytes are written. The manifest holding
        // their hashes is the first entry, and a stored entry needs its CRC32 before putNextEntry.
        final DigestResult binDigest = digestOf(binWriter);
        final DigestResult idxDigest = digestOf(idxWriter);
        // These sizes decide store versus deflate. For stored entries they are also declared to
        // ZipOutputStream, which throws ZipException in closeEntry if the bytes written differ in
        // count or CRC.
        final long binSize = eventsWriter.getBytesWritten();
        final long idxSize = eventsWriter.getBufferedSize();

        final List<ArchiveEntry> all = new ArrayList<ArchiveEntry>();
        all.add(new ArchiveEntry("bookmarks.json", bookmarks, true, false));
        all.add(new ArchiveEntry("chat.bin", chatBin, true, true));
        all.add(new ArchiveEntry("flags.json", flags, true, false));
        all.add(new ArchiveEntry("manifest.json", manifest, false, false));
        all.add(new ArchiveEntry("metadata.json", metadata, false, false));
        all.add(new ArchiveEntry("snapshots/baseline.srf", baseline, false, false));
        // Hashing runs before the events entries are added, because their data is null and must
        // not reach sha256Hex.
        for (ArchiveEntry e : all) {
            e.sha256 = sha256Hex(e.data);
        }
        all.add(new ArchiveEntry("events.bin", null, false, true));
        // The entry just added is last in the list, so this sets its hash from the streamed
        // digest; the same step follows for events.idx.
        all.get(all.size() - 1).sha256 = binDigest.hash;
        all.add(new ArchiveEntry("events.idx", null, false, false));
        all.get(all.size() - 1).sha256 = idxDigest.hash;
        all.addAll(worldEntries);

        // Sorting a copy leaves all unchanged. Only the manifest uses the path order; the zip
        // below follows its own fixed order.
        final ArrayList<ArchiveEntry> sorted = new ArrayList<ArchiveEntry>(all);
        Collections.sort(sorted, ENTRY_ORDER);
        // The manifest covers content entries only; digest-manifest.json and signature.sig are not
        // listed in it.
        final byte[] digestManifest = digestManifestJson(header, sorted, signingKid, format);

        // FlushOnCloseStream lets zip.close() complete the archive without closing the caller's
        // stream.
        final ZipOutputStream zip = new ZipOutputStream(new FlushOnCloseStream(out));
        try {
            zip.setComment(ARCHIVE_COMMENT);
            // The digest manifest and signature come first, then the fixed entries in alphabetical
            // order, then the extra-world baselines in list order.
            putEntry(zip, "digest-manifest.json", digestManifest);
            putEntry(zip, "signature.sig", SIGNATURE_BYTES);
            putEntry(zip, "bookmarks.json", bookmarks);
            putEntry(zip, "chat.bin", chatBin);
            putEntry(zip, "events.bin", binWriter, binSize, binDigest.crc);
            putEntry(zip, "events.idx", idxWriter, idxSize, idxDigest.crc);
            putEntry(zip, "flags.json", flags);
            putEntry(zip, "manifest.json", manifest);
            putEntry(zip, "metadata.json", metadata);
            putEntry(zip, "snapshots/baseline.srf", baseline);
            for (ArchiveEntry e : worldEntries) {
                putEntry(zip, e.path, e.data);
            }
            // finish writes the central directory and the archive comment. The close in finally
            // then only flushes out, and it also runs when a put fails.
            zip.finish();
        } finally {
            zip.close();
        }
    }

    /**
     * Schematic form; it delegates to the overload that takes a signingKid.
     */
    public static void writeArchive(
            final OutputStream out,
            final ReplayWorld snapshot,
            final EventsBinWriter eventsWriter,
            final List<SchematicSnapshot> schematicSnapshots
    ) throws IOException {
        writeArchive(out, snapshot, eventsWriter, schematicSnapshots, "");
    }

    /**
     * Like the streamed overload, except that flags.json is always {} and each schematic snapshot
     * adds a before grid and an after grid at paths taken from its header. schematicSnapshots must
     * be non-null but may be empty.
     */
    public static void writeArchive(
            final OutputStream out,
            final ReplayWorld snapshot,
            final EventsBinWriter eventsWriter,
            final List<SchematicSnapshot> schematicSnapshots,
            final String signingKid
    ) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("out must not be null");
        }
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot must not be null");
        }
        if (eventsWriter == null) {
            throw new IllegalArgumentException("eventsWriter must not be null");
        }
        if (schematicSnapshots == null) {
            throw new IllegalArgumentException("schematicSnapshots must not be null");
        }
        if (signingKid == null) {
            throw new IllegalArgumentException("signingKid must not be null");
        }

        final ReplayHeader header = snapshot.getMetadata();
        final int format = formatVersion(snapshot);
        final byte[] manifest = manifestJson(header, format, snapshot.getArena().getPrimaryWorld());
        final byte[] metadata = metadataJson(header);
        final byte[] baseline = baselineBytes(snapshot);
        final byte[] bookmarks = "[]".getBytes(StandardCharsets.UTF_8);
        final byte[] flags = "{}".getBytes(StandardCharsets.UTF_8);
        final List<ArchiveEntry> worldEntries = worldEntries(snapshot);

        final EntryWriter binWriter = new EntryWriter() {
            @Override
            public void writeTo(final OutputStream sink) throws IOException {
                eventsWriter.copySpilledTo(sink);
            }
        };
        final EntryWriter idxWriter = new EntryWriter() {
            @Override
            public void writeTo(final OutputStream sink) throws IOException {
                eventsWriter.writeBufferedTo(sink);
            }
        };
        final DigestResult binDigest = digestOf(binWriter);
        final DigestResult idxDigest = digestOf(idxWriter);
        final long binSize = eventsWriter.getBytesWritten();
        final long idxSize = eventsWriter.getBufferedSize();

        final List<ArchiveEntry> all = new ArrayList<ArchiveEntry>();
        all.add(new ArchiveEntry("bookmarks.json", bookmarks, true, false));
        all.add(new ArchiveEntry("chat.bin", new byte[0], true, true));
        all.add(new ArchiveEntry("flags.json", flags, true, false));
        all.add(new ArchiveEntry("manifest.json", manifest, false, false));
        all.add(new ArchiveEntry("metadata.json", metadata, false, false));
        all.add(new ArchiveEntry("snapshots/baseline.srf", baseline, false, false));
        for (ArchiveEntry e : all) {
            e.sha256 = sha256Hex(e.data);
        }

        // Schematic grids are built after the fixed entries are hashed, and each one already
        // carries its own hash.
        final List<ArchiveEntry> schematicEntries = schematicEntries(schematicSnapshots);

        all.add(new ArchiveEntry("events.bin", null, false, true));
        all.get(all.size() - 1).sha256 = binDigest.hash;
        all.add(new ArchiveEntry("events.idx", null, false, false));
        all.get(all.size() - 1).sha256 = idxDigest.hash;
        // Both extra lists join the manifest. In the zip, schematic pairs are written before the
        // world baselines. All paths must be distinct, since ZipOutputStream rejects a repeated
        // entry name.
        all.addAll(schematicEntries);
        all.addAll(worldEntries);

        final ArrayList<ArchiveEntry> sorted = new ArrayList<ArchiveEntry>(all);
        Collections.sort(sorted, ENTRY_ORDER);
        final byte[] digestManifest = digestManifestJson(header, sorted, signingKid, format);

        final ZipOutputStream zip = new ZipOutputStream(new FlushOnCloseStream(out));
        try {
            zip.setComment(ARCHIVE_COMMENT);
            putEntry(zip, "digest-manifest.json", digestManifest);
            putEntry(zip, "signature.sig", SIGNATURE_BYTES);
            putEntry(zip, "bookmarks.json", bookmarks);
            putEntry(zip, "chat.bin", new byte[0]);
            putEntry(zip, "events.bin", binWriter, binSize, binDigest.crc);
            putEntry(zip, "events.idx", idxWriter, idxSize, idxDigest.crc);
            putEntry(zip, "flags.json", flags);
            putEntry(zip, "manifest.json", manifest);
            putEntry(zip, "metadata.json", metadata);
            putEntry(zip, "snapshots/baseline.srf", baseline);
            for (ArchiveEntry e : schematicEntries) {
                putEntry(zip, e.path, e.data);
            }
            for (ArchiveEntry e : worldEntries) {
                putEntry(zip, e.path, e.data);
            }
            zip.finish();
        } finally {
            zip.close();
        }
    }

    /**
     * In-memory events form; it delegates to the overload that takes a signingKid.
     */
    public static void writeArchive(
            final OutputStream out,
            final ReplayWorld snapshot,
            final byte[] eventsBin,
            final byte[] eventsIdx
    ) throws IOException {
        writeArchive(out, snapshot, eventsBin, eventsIdx, "");
    }

    /**
     * events.bin and events.idx arrive as arrays here. They are hashed and written like any other
     * entry, and no second read or declared size is needed.
     */
    public static void writeArchive(
            final OutputStream out,
            final ReplayWorld snapshot,
            final byte[] eventsBin,
            final byte[] eventsIdx,
            final String signingKid
    ) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("out must not be null");
        }
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot must not be null");
        }
        if (eventsBin == null) {
            throw new IllegalArgumentException("eventsBin must not be null");
        }
        if (eventsIdx == null) {
            throw new IllegalArgumentException("eventsIdx must not be null");
        }
        if (signingKid == null) {
            throw new IllegalArgumentException("signingKid must not be null");
        }

        final ReplayHeader header = snapshot.getMetadata();
        final int format = formatVersion(snapshot);
        final byte[] manifest = manifestJson(header, format, snapshot.getArena().getPrimaryWorld());
        final byte[] metadata = metadataJson(header);
        final byte[] baseline = baselineBytes(snapshot);
        final byte[] chatBin = new byte[0];
        final byte[] bookmarks = "[]".getBytes(StandardCharsets.UTF_8);
        final byte[] flags = "{}".getBytes(StandardCharsets.UTF_8);
        final List<ArchiveEntry> worldEntries = worldEntries(snapshot);

        final List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
        entries.add(new ArchiveEntry("bookmarks.json", bookmarks, true, false));
        entries.add(new ArchiveEntry("chat.bin", chatBin, true, true));
        entries.add(new ArchiveEntry("events.bin", eventsBin, false, true));
        entries.add(new ArchiveEntry("events.idx", eventsIdx, false, false));
        entries.add(new ArchiveEntry("flags.json", flags, true, false));
        entries.add(new ArchiveEntry("manifest.json", manifest, false, false));
        entries.add(new ArchiveEntry("metadata.json", metadata, false, false));
        entries.add(new ArchiveEntry("snapshots/baseline.srf", baseline, false, false));
        entries.addAll(worldEntries);
        // Only the world entries arrive already hashed; the null check skips them so their hash is
        // not recomputed.
        for (ArchiveEntry e : entries) {
            if (e.sha256 == null) {
                e.sha256 = sha256Hex(e.data);
            }
        }

        final ArrayList<ArchiveEntry> sorted = new ArrayList<ArchiveEntry>(entries);
        Collections.sort(sorted, ENTRY_ORDER);
        final byte[] digestManifest = digestManifestJson(header, sorted, signingKid, format);

        final ZipOutputStream zip = new ZipOutputStream(new FlushOnCloseStream(out));
        try {
            zip.setComment(ARCHIVE_COMMENT);
            putEntry(zip, "digest-manifest.json", digestManifest);
            putEntry(zip, "signature.sig", SIGNATURE_BYTES);
            // The zip follows list order, not the sorted copy: fixed entries in the order added,
            // then the world baselines.
            for (ArchiveEntry e : entries) {
                putEntry(zip, e.path, e.data);
            }
            zip.finish();
        } finally {
            zip.close();
        }
    }

    /**
     * Only a true crashRecovered adds the crash_recovered key; otherwise the flags object is
     * empty.
     */
    private static byte[] flagsJson(final boolean crashRecovered) {
        final String json = crashRecovered ? "{\"crash_recovered\":true}" : "{}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Hand-built JSON with the keys in a fixed order. The optional primary_world, degraded and
     * segment keys each start with ",\n", so the last key written never carries a trailing comma.
     */
    private static byte[] manifestJson(final ReplayHeader header, final int format, final String primaryWorld) {
        final StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"format_version\": ").append(format).append(",\n");
        // protocol_version is header.getSegmentIndex() when that value is positive; zero or a
        // negative value yields 765.
        final int protocol = header.getSegmentIndex() > 0
                ? header.getSegmentIndex()
                : 765;
        json.append("  \"protocol_version\": ").append(protocol).append(",\n");
        json.append("  \"recording_lane\": \"").append(jsonEscape(header.getGameMode())).append("\",\n");
        json.append("  \"replay_id\": \"").append(header.getReplayId()).append("\",\n");
        json.append("  \"replaycore_version\": \"").append(jsonEscape(header.getReplaycoreVersion())).append("\",\n");
        json.append("  \"tenant_id\": \"").append(header.getTenantId()).append("\"");
        // primary_world is omitted when the arena reports null or an empty name.
        if (primaryWorld != null && !primaryWorld.isEmpty()) {
            json.append(",\n");
            json.append("  \"primary_world\": \"").append(jsonEscape(primaryWorld)).append("\"");
        }
        // degraded is written only when header.isEnded() returns true.
        if (header.isEnded()) {
            json.append(",\n");
            json.append("  \"degraded\": true");
        }
        final ReplayHeader.SessionSegment seg = header.getSegment();
        // With a segment, four segment keys follow; without one, the object closes right after the
        // last written key.
        if (seg != null) {
            json.append(",\n");
            json.append("  \"segment_mode\": true,\n");
            json.append("  \"session_id\": \"").append(seg.getSessionId()).append("\",\n");
            json.append("  \"segment_seq\": ").append(seg.getSeq()).append(",\n");
            json.append("  \"segment_first_tick\": ").append(seg.getFirstTick());
            // segment_final is written only when the segment reports isContinuation().
            if (seg.isContinuation()) {
                json.append(",\n");
                json.append("  \"segment_final\": true");
            }
            json.append("\n");
        } else {
            json.append("\n");
        }
        json.append("}");
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Six fixed keys in alphabetical order. recorded_at is the header's start time rendered as an
     * ISO-8601 UTC instant.
     */
    private static byte[] metadataJson(final ReplayHeader header) {
        final StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"game_mode\": \"").append(jsonEscape(header.getGameMode())).append("\",\n");
        json.append("  \"map_name\": \"").append(jsonEscape(header.getMapName())).append("\",\n");
        json.append("  \"recorded_at\": \"").append(isoTimestamp(header.getStartedAt())).append("\",\n");
        json.append("  \"replay_id\": \"").append(header.getReplayId()).append("\",\n");
        json.append("  \"server_name\": \"").append(jsonEscape(header.getServerName())).append("\",\n");
        json.append("  \"tenant_id\": \"").append(header.getTenantId()).append("\"\n");
        json.append("}");
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Grid for the primary world. The arena origin matters only when there are no chunks;
     * otherwise the grid origin comes from the chunks themselves.
     */
    private static byte[] baselineBytes(final ReplayWorld snapshot) throws IOException {
        return srfBytes(snapshot.getChunks(),
                snapshot.getArena().getOriginX(), snapshot.getArena().getOriginZ());
    }

    // SRF layout: magic and version, origin chunk, grid size, presence bitmap,
    // length-prefixed payloads of present cells, then three zero trailer ints.
    private static byte[] srfBytes(
            final List<ReplayWorld.ChunkData> chunks,
            final int originX,
            final int originZ
    ) throws IOException {
        // With no chunks, the grid is a single absent cell at the clamped arena origin.
        if (chunks.isEmpty()) {
            return emptySrf(clampShort(originX), clampShort(originZ));
        }

        // Finds the bounding box of all chunk coordinates. For chunks at (-2,5) and (1,6) it gives
        // x from -2 to 1 and z from 5 to 6.
        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        for (final ReplayWorld.ChunkData chunk : chunks) {
            if (chunk.getChunkX() < minChunkX) {
                minChunkX = chunk.getChunkX();
            }
            if (chunk.getChunkZ() < minChunkZ) {
                minChunkZ = chunk.getChunkZ();
            }
            if (chunk.getChunkX() > maxChunkX) {
                maxChunkX = chunk.getChunkX();
            }
            if (chunk.getChunkZ() > maxChunkZ) {
                maxChunkZ = chunk.getChunkZ();
            }
        }

        // In that example, width is 4 and depth is 2, giving 8 cells.
        final int width = maxChunkX - minChunkX + 1;
        final int depth = maxChunkZ - minChunkZ + 1;
        // The limits keep width and depth within their unsigned 16-bit fields and cap the grid at
        // 16777216 cells. The long product keeps the check itself from overflowing int.
        if (width > 65535 || depth > 65535 || (long) width * (long) depth > 16777216L) {
            throw new IOException("SRF region too large: " + width + "x" + depth);
        }

        final int cells = width * depth;
        // One presence bit per cell, rounded up to whole bytes: 8 cells need 1 byte, 9 cells need
        // 2.
        final byte[] presence = new byte[(cells + 7) / 8];
        final byte[][] payloads = new byte[cells][];

        for (final ReplayWorld.ChunkData chunk : chunks) {
            final int localX = chunk.getChunkX() - minChunkX;
            final int localZ = chunk.getChunkZ() - minChunkZ;
            // Cells are numbered row by row along z. Chunk (1,6) in the example is local (3,1), so
            // its index is 1*4+3 = 7, which sets bit 7 (0x80) of byte 0. Repeated coordinates set
            // the same bit, and the later payload replaces the earlier.
            final int index = (localZ * width) + localX;
            presence[index / 8] = (byte) (presence[index / 8] | (1 << (index % 8)));
            // Baseline payloads are zlib-deflated before storing, unlike schematic payloads.
            payloads[index] = deflate(chunk.getPayload());
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        // These three leading bytes are identical in emptySrf and schematicSrfBytes.
        out.write(177);
        out.write(11);
        out.write(1);
        // The origin written is the grid's minimum chunk, big-endian through the short cast.
        writeShort(out, (short) minChunkX);
        writeShort(out, (short) minChunkZ);
        writeUint16(out, width);
        writeUint16(out, depth);
        out.write(presence);

        // Payloads follow in cell index order, each behind a big-endian int32 length. Absent cells
        // add nothing, so a reader has to walk the bitmap to pair payloads with cells.
        for (int i = 0; i < cells; i++) {
            if (payloads[i] != null) {
                writeInt32(out, payloads[i].length);
                out.write(payloads[i]);
            }
        }

        writeInt32(out, 0);
        writeInt32(out, 0);
        writeInt32(out, 0);
        return out.toByteArray();
    }

    /**
     * Saturates to the short range before emptySrf's short cast: 40000 becomes 32767 and -40000
     * becomes -32768, rather than wrapping to the other sign.
     */
    private static int clampShort(final int value) {
        if (value < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        if (value > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        return value;
    }

    /**
     * Same layout as srfBytes for a 1x1 grid. The single zero presence byte marks the cell absent,
     * so the trailer follows directly with no payload.
     */
    private static byte[] emptySrf(final int originX, final int originZ) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(32);
        out.write(177);
        out.write(11);
        out.write(1);
        writeShort(out, (short) originX);
        writeShort(out, (short) originZ);
        writeUint16(out, 1);
        writeUint16(out, 1);
        out.write(0);
        writeInt32(out, 0);
        writeInt32(out, 0);
        writeInt32(out, 0);
        return out.toByteArray();
    }

    /**
     * Path for an extra world's baseline; a world named "My World!" maps to
     * snapshots/baseline.My_World_.srf.
     */
    static String baselineFileName(final String worldName) {
        return "snapshots/baseline." + sanitizeWorldName(worldName)
                + ".srf";
    }

    /**
     * Keeps ASCII letters, digits, '.', '_' and '-' and turns every other char into '_', so '/'
     * can never add a directory level. A name with no chars yields "world".
     */
    private static String sanitizeWorldName(final String worldName) {
        final StringBuilder safe = new StringBuilder(worldName.length());
        for (int i = 0; i < worldName.length(); i++) {
            final char c = worldName.charAt(i);
            final boolean allowed = (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-';
            safe.append(allowed ? c : '_');
        }
        return safe.length() == 0 ? "world" : safe.toString();
    }

    /**
     * Builds one grid per extra world, in list order, and hashes each one here. The origin 0,0
     * applies only to a world that has no chunks.
     */
    private static List<ArchiveEntry> worldEntries(final ReplayWorld snapshot) throws IOException {
        final List<ReplayWorld.WorldEntry> worlds = snapshot.getExtraWorlds();
        final List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>(worlds.size());
        for (int i = 0; i < worlds.size(); i++) {
            final ReplayWorld.WorldEntry world = worlds.get(i);
            final byte[] data = srfBytes(world.getChunks(), 0, 0);
            final ArchiveEntry entry = new ArchiveEntry(
                    baselineFileName(world.getWorldName()), data, false, false);
            entry.sha256 = sha256Hex(data);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Format 1 when there are no extra worlds, 2 otherwise. The same value goes into manifest.json
     * and digest-manifest.json.
     */
    private static int formatVersion(final ReplayWorld snapshot) {
        return snapshot.getExtraWorlds().isEmpty() ? 1 : 2;
    }

    /**
     * Produces two entries per snapshot, before then after, both built from the same diff list;
     * the capacity is sized for those pairs.
     */
    private static List<ArchiveEntry> schematicEntries(final List<SchematicSnapshot> schematicSnapshots) throws IOException {
        final List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>(schematicSnapshots.size() * 2);
        for (int i = 0; i < schematicSnapshots.size(); i++) {
            final SchematicSnapshot schematic = schematicSnapshots.get(i);
            final BlockDiffHeader header = schematic.getHeader();
            final List<ChunkNbtSnapshot> diffs = schematic.getDiffs();
            final byte[] beforeData = schematicSrfBytes(diffs, true);
            final byte[] afterData = schematicSrfBytes(diffs, false);
            final ArchiveEntry before = new ArchiveEntry(header.getBeforePath(), beforeData, false, false);
            before.sha256 = sha256Hex(beforeData);
            final ArchiveEntry after = new ArchiveEntry(header.getAfterPath(), afterData, false, false);
            after.sha256 = sha256Hex(afterData);
            entries.add(before);
            entries.add(after);
        }
        return entries;
    }

    /**
     * Same grid layout as srfBytes, built from one side of each diff. Payloads are written raw,
     * not deflated, and the origin comes only from the diffs.
     */
    static byte[] schematicSrfBytes(final List<ChunkNbtSnapshot> diffs, final boolean before) throws IOException {
        // SchematicSnapshot already rejects empty lists; this guard covers callers that pass a
        // list directly.
        if (diffs.isEmpty()) {
            throw new IllegalArgumentException("diffs must not be empty");
        }

        // The bounding box covers every diff, including those with an empty payload on this side,
        // so the before and after grids of one snapshot share the same origin and size.
        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        for (int i = 0; i < diffs.size(); i++) {
            final ChunkNbtSnapshot diff = diffs.get(i);
            if (diff.getChunkX() < minChunkX) {
                minChunkX = diff.getChunkX();
            }
            if (diff.getChunkZ() < minChunkZ) {
                minChunkZ = diff.getChunkZ();
            }
            if (diff.getChunkX() > maxChunkX) {
                maxChunkX = diff.getChunkX();
            }
            if (diff.getChunkZ() > maxChunkZ) {
                maxChunkZ = diff.getChunkZ();
            }
        }

        final int width = maxChunkX - minChunkX + 1;
        final int depth = maxChunkZ - minChunkZ + 1;
        if (width > 65535 || depth > 65535 || (long) width * (long) depth > 16777216L) {
            throw new IOException("Schematic SRF region too large: " + width + "x" + depth);
        }

        // Cell indexing and bitmap bits follow srfBytes: row by row along z, least significant bit
        // first within each byte.
        final int cells = width * depth;
        final byte[] presence = new byte[(cells + 7) / 8];
        final byte[][] payloads = new byte[cells][];
        for (int i = 0; i < diffs.size(); i++) {
            final ChunkNbtSnapshot diff = diffs.get(i);
            final int localX = diff.getChunkX() - minChunkX;
            final int localZ = diff.getChunkZ() - minChunkZ;
            final int index = (localZ * width) + localX;
            // before selects getBeforeNbt and false selects getAfterNbt, so a chunk can be present
            // in one grid and absent in the other.
            final byte[] payload = before ? diff.getBeforeNbt() : diff.getAfterNbt();
            // Empty payloads leave the cell marked absent.
            if (payload.length > 0) {
                presence[index / 8] = (byte) (presence[index / 8] | (1 << (index % 8)));
                payloads[index] = payload;
            }
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        out.write(177);
        out.write(11);
        out.write(1);
        writeShort(out, (short) minChunkX);
        writeShort(out, (short) minChunkZ);
        writeUint16(out, width);
        writeUint16(out, depth);
        out.write(presence);

        for (int i = 0; i < cells; i++) {
            if (payloads[i] != null) {
                writeInt32(out, payloads[i].length);
                out.write(payloads[i]);
            }
        }

        writeInt32(out, 0);
        writeInt32(out, 0);
        writeInt32(out, 0);
        return out.toByteArray();
    }

    /**
     * Keys are in alphabetical order and entries appear in the order given; callers pass them
     * sorted by path. The comma is left off after the last entry so the array stays valid JSON.
     */
    private static byte[] digestManifestJson(
            final ReplayHeader header,
            final List<ArchiveEntry> entries,
            final String signingKid,
            final int format
    ) {
        final StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"created_at\": \"").append(isoTimestamp(header.getStartedAt())).append("\",\n");
        json.append("  \"entries\": [\n");
        for (int i = 0; i < entries.size(); i++) {
            final ArchiveEntry entry = entries.get(i);
            json.append("    {\n");
            json.append("      \"mutable\": ").append(entry.mutable).append(",\n");
            json.append("      \"path\": \"").append(jsonEscape(entry.path)).append("\",\n");
            json.append("      \"redactable\": ").append(entry.redactable).append(",\n");
            json.append("      \"sha256\": \"").append(entry.sha256).append("\"\n");
            json.append("    }");
            if (i < entries.size() - 1) {
                json.append(",");
            }
            json.append("\n");
        }
        json.append("  ],\n");
        json.append("  \"format_version\": ").append(format).append(",\n");
        json.append("  \"manifest_version\": 1,\n");
        json.append("  \"previous_signatures\": [],\n");
        json.append("  \"replay_id\": \"").append(header.getReplayId()).append("\",\n");
        // signing_kid goes through jsonEscape, so a quote or backslash in it cannot break the
        // string.
        json.append("  \"signing_kid\": \"").append(jsonEscape(signingKid)).append("\",\n");
        json.append("  \"tenant_id\": \"").append(header.getTenantId()).append("\"\n");
        json.append("}");
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Closing only flushes, so the caller's stream stays open after the zip is closed.
    private static final class FlushOnCloseStream extends FilterOutputStream {
        FlushOnCloseStream(final OutputStream out) {
            super(out);
        }

        /**
         * Passes whole arrays through in one call; FilterOutputStream's default would write them
         * one byte at a time.
         */
        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            out.flush();
        }
    }

    /**
     * A stored entry must carry its size, compressed size and CRC before putNextEntry; a deflated
     * one lets ZipOutputStream compute them. The writer runs here for the second time, after
     * digestOf.
     */
    private static void putEntry(
            final ZipOutputStream zip,
            final String name,
            final EntryWriter writer,
            final long size,
            final long crc
    ) throws IOException {
        final ZipEntry entry = new ZipEntry(name);
        final int method = methodFor(name, size);
        entry.setMethod(method);
        if (method == ZipEntry.STORED) {
            entry.setSize(size);
            entry.setCompressedSize(size);
            entry.setCrc(crc);
        }
        // The fixed time keeps entry timestamps from varying between runs.
        entry.setTime(ENTRY_TIME);
        zip.putNextEntry(entry);
        writer.writeTo(zip);
        zip.closeEntry();
    }

    // Runs the writer once against a discarding sink to get its SHA-256 and CRC32.
    private static DigestResult digestOf(final EntryWriter writer) throws IOException {
        final java.security.MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so a failure here is treated as
            // impossible.
            throw new AssertionError("SHA-256 not available", e);
        }
        final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // Each byte passes through the SHA-256 digest, then through the CRC32 checksum, and is
        // then discarded.
        final OutputStream sink =
                new java.security.DigestOutputStream(
                        new java.util.zip.CheckedOutputStream(NULL_SINK, crc),
                        digest);
        writer.writeTo(sink);
        return new DigestResult(toHex(digest.digest()), crc.getValue());
    }

    /**
     * Two lowercase hex digits per byte. The & 0xFF keeps a byte of -1 as "ff" rather than a
     * sign-extended value.
     */
    private static String toHex(final byte[] bytes) {
        final StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Array form of putEntry: the method is chosen from data.length, and for stored entries the
     * CRC32 is computed here over the whole array.
     */
    private static void putEntry(final ZipOutputStream zip, final String name, final byte[] data) throws IOException {
        final ZipEntry entry = new ZipEntry(name);
        final int method = methodFor(name, data.length);
        entry.setMethod(method);
        if (method == ZipEntry.STORED) {
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
        }
        entry.setTime(ENTRY_TIME);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Returns 64 lowercase hex chars, the same format toHex gives, so hashes from either path
     * compare alike in the manifest.
     */
    static String sha256Hex(final byte[] data) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(data);
            final StringBuilder hex = new StringBuilder(64);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError("SHA-256 not available", e);
        }
    }

    /**
     * Produces zlib-wrapped deflate output at the default level. close() finishes the compressed
     * stream; without it the returned bytes would be cut short.
     */
    private static byte[] deflate(final byte[] data) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        final DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        deflater.write(data);
        deflater.close();
        return out.toByteArray();
    }

    /**
     * Big-endian two's complement: -1 gives 0xFF 0xFF and 258 gives 0x01 0x02.
     */
    private static void writeShort(final ByteArrayOutputStream out, final short value) {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * Writes the low 16 bits big-endian: 300 gives 0x01 0x2C. Callers keep the value within 0 to
     * 65535.
     */
    private static void writeUint16(final ByteArrayOutputStream out, final int value) {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * Big-endian: 1000 gives 0x00 0x00 0x03 0xE8.
     */
    private static void writeInt32(final ByteArrayOutputStream out, final int value) {
        out.write((value >> 24) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * Instant.toString renders the time in UTC in ISO-8601 form with a trailing Z.
     */
    private static String isoTimestamp(final long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).toString();
    }

    static String jsonEscape(final String value) {
        if (value == null) {
            return "";
        }
        final StringBuilder escaped = new StringBuilder(value.length() + 4);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"') {
                escaped.append("\\\"");
            } else if (c == '\\') {
                escaped.append("\\\\");
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
