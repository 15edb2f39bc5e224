package uk.co.pridenia.replaycore.internal.legacy;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serializes a REPLAYCORE/v1 bundle ZIP carrying the literal comment
 * {@code "REPLAYCORE/v1"}.
 *
 * <p>Compression strategy (per-entry):
 * <ul>
 *   <li>{@code digest-manifest.json} and {@code signature.sig}: always STORED.</li>
 *   <li>Every other entry: STORED below 256 bytes, DEFLATED otherwise.</li>
 * </ul>
 *
 * <p>Streaming behaviour: the outputs of {@link ArenaSerializer} are digested
 * first and then written directly into the ZipOutputStream without
 * materialising the event log as a contiguous byte[]. The JSON entries and
 * SRF buffers are fully assembled in memory.
 */
public final class ReplayBundleWriter {

    // ---- format constants ----

    private static final String FORMAT_TAG  = "REPLAYCORE/v1";
    /**
     * This buffer is written as signature.sig in every bundle. It is never listed in the digest
     * manifest.
     */
    private static final byte[] EMPTY_SIGNATURE = new byte[64];

    /**
     * The check is strict, so a 255-byte entry is STORED and a 256-byte entry is DEFLATED.
     */
    private static final int COMPRESS_THRESHOLD = 256;

    // Timestamp zero (1 Jan 1980, ZIP epoch minimum)
    private static final int ZIP_EPOCH_YEAR = 1980;

    private static final int SRF_VERSION = 1;

    private static final int MANIFEST_VERSION = 1;

    /**
     * Selects the ZIP storage method for a given entry.
     *
     * <ul>
     *   <li>STORED (0): digest-manifest, signature and every entry below the
     *       compression threshold.</li>
     *   <li>DEFLATED (8): all other entries.</li>
     * </ul>
     */
    private static int chooseZipMethod(String name, long length) {
        // Sealed entries are never compressed, whatever their size.
        if (digestManifestName.equals(name) || signatureName.equals(name)) {
            // These two entries keep their bytes verbatim in the archive at any size.
            return ZipEntry.STORED;
        }
        if (length < COMPRESS_THRESHOLD) return ZipEntry.STORED;
        return ZipEntry.DEFLATED;
    }

    /** ZIP local-file-header epoch (1980). */
    private static final long ZIP_TIMESTAMP = zipTimestampMillis();

    /** Materialises the 1980-01-01 ms epoch. Computed once. */
    private static long zipTimestampMillis() {
        // Calendar uses the default time zone. ZipEntry.setTime converts back to local DOS time,
        // so the entry date field holds 1980-01-01 00:00, the smallest DOS date.
        Calendar c = Calendar.getInstance();
        // clear() resets every field, including milliseconds and any state left by getInstance,
        // before the date is set.
        c.clear();
        // The month is zero-based, so 0 is January.
        c.set(ZIP_EPOCH_YEAR, 0, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ============================ entry ============================

    /**
     * Per-operation diffs bundled with the header that names their files.
     */
    public static final class OperationDiffs {
        private final DiffHeader operation;
        private final List<ChunkNbtPair> chunkDiffs;

        public OperationDiffs(DiffHeader operation, List<ChunkNbtPair> chunkDiffs) {
            if (operation == null) {
                throw new IllegalArgumentException("operation must not be null");
            }
            // An empty list would make encodeSchematicSrf throw later, so it is refused up front.
            if (chunkDiffs == null || chunkDiffs.isEmpty()) {
                throw new IllegalArgumentException("chunkDiffs must not be null or empty");
            }
            this.operation = operation;
            // This copies the caller's list; later changes to it do not reach this object.
            this.chunkDiffs = Collections.unmodifiableList(new ArrayList<ChunkNbtPair>(chunkDiffs));
        }

        public DiffHeader getOperation() { return operation; }
        public List<ChunkNbtPair> getChunkDiffs() { return chunkDiffs; }
    }

    private static final class DigestResult {
        final String digest;
        final long crc32;

        DigestResult(String digest, long crc32) {
            this.digest = digest;
            this.crc32 = crc32;
        }
    }

    /** Bundle format version for a bundle without extra worlds. */
    static final int FORMAT_VERSION_SINGLE_WORLD = 1;

    /** Bundle format version for a bundle with extra-world snapshots. */
    static final int FORMAT_VERSION_MULTI_WORLD = 2;

    // ============================ public API ============================

    /**
     * Write a complete bundle to {@code out}.
     *
     * @param out          destination stream (caller closes)
     * @param snapshot     arena snapshot (chunks + metadata)
     * @param eventsWriter writer that emits the already-serialized arena streams
     * @throws IOException on I/O failure
     * @throws IllegalArgumentException if any argument is null
     */
    public static void writeReplay(OutputStream out, ReplayHeaderSource snapshot,
                                   ArenaSerializer eventsWriter) throws IOException {
        // An empty kid is written as "signing_kid": "".
        writeReplay(out, snapshot, eventsWriter, "");
    }

    /**
     * Write a complete bundle to {@code out} with a specific signing kid hint.
     *
     * @param out          destination stream (caller closes)
     * @param snapshot     arena snapshot (chunks + metadata)
     * @param eventsWriter writer that emits the already-serialized arena streams
     * @param signingKid   kid of the signing key; written into digest-manifest.json
     * @throws IOException on I/O failure
     * @throws IllegalArgumentException if any argument is null
     */
    public static void writeReplay(OutputStream out, ReplayHeaderSource snapshot,
                                   ArenaSerializer eventsWriter, String signingKid) throws IOException {
        writeReplay(out, snapshot, eventsWriter, signingKid, false);
    }

    /**
     * Write a complete bundle to {@code out}. When {@code crashRecovered} is
     * {@code true}, flags.json carries {@code "crash_recovered": true}.
     *
     * @param out              destination stream (caller closes)
     * @param snapshot         arena snapshot (chunks + metadata)
     * @param eventsWriter     writer that emits the already-serialized arena streams
     * @param signingKid       kid of the signing key; written into digest-manifest.json
     * @param crashRecovered   {@code true} if this replay was recovered from a crash
     * @throws IOException on I/O failure
     * @throws IllegalArgumentException if any argument is null
     */
    public static void writeReplay(OutputStream out, ReplayHeaderSource snapshot,
                                   ArenaSerializer eventsWriter,
                                   String signingKid,
                                   boolean crashRecovered) throws IOException {
        if (out         == null) throw new IllegalArgumentException("out must not be null");
        if (snapshot    == null) throw new IllegalArgumentException("snapshot must not be null");
        if (eventsWriter == null) throw new IllegalArgumentException("eventsWriter must not be null");
        if (signingKid  == null) throw new IllegalArgumentException("signingKid must not be null");

        ReplayHeader header = snapshot.getMetadata();
        // Version 2 is used when the snapshot has any extra world, and version 1 otherwise. The
        // same value goes into manifest.json and the digest manifest.
        int formatVersion = formatVersionFor(snapshot);

        // ---- build in-memory JSON entries ----
        byte[] manifestJson = buildManifestJson(header, formatVersion, snapshot.getArena().getWorldName());
        byte[] metadataJson = buildMetadataJson(header);
        byte[] baselineSrf   = buildBaselineSrf(snapshot);
        byte[] chatBin       = new byte[0];
        byte[] bookmarksJson = "[]".getBytes(StandardCharsets.UTF_8);
        byte[] flagsJson     = buildFlagsJson(crashRecovered);

        // ---- compute digests and lengths for streamed entries ----
        StreamWriter eventsBinWriter = new StreamWriter() {
            @Override public void writeTo(OutputStream stream) throws IOException { eventsWriter.copySpillTo(stream); }
        };
        StreamWriter eventsIdxWriter = new StreamWriter() {
            @Override public void writeTo(OutputStream stream) throws IOException { eventsWriter.writeBufferTo(stream); }
        };

        // Every extra world is encoded fully in memory here, before any ZIP output starts.
        List<ManifestEntry> snapshotEntries = buildSnapshotEntries(snapshot);

        // Digest the streamed index and binary payload up front. STORED entries
        // must carry size and CRC before their data, so the CRC is collected too.
        DigestResult eventsBinDigest   = digestStream(eventsBinWriter);
        DigestResult eventsIdxDigest   = digestStream(eventsIdxWriter);
        // These lengths come from the serializer, not from counting the digest pass. They choose
        // STORED or DEFLATED, and for a STORED entry they must equal the bytes written later, or
        // closeEntry throws a ZipException.
        long eventsBinLength = eventsWriter.getBytesWritten();
        long eventsIdxLength = eventsWriter.bufferedSize();

        // Digest small in-memory entries.
        List<ManifestEntry> fixedEntries = new ArrayList<ManifestEntry>();
        fixedEntries.add(new ManifestEntry(bookmarksName, bookmarksJson, true, false));
        fixedEntries.add(new ManifestEntry(chatName, chatBin, true, true));
        fixedEntries.add(new ManifestEntry(flagsName, flagsJson, true, false));
        fixedEntries.add(new ManifestEntry(manifestName, manifestJson, false, false));
        fixedEntries.add(new ManifestEntry(metadataName, metadataJson, false, false));
        fixedEntries.add(new ManifestEntry(baselineName, baselineSrf, false, false));
        // Digests are taken over the exact arrays later written to the ZIP.
        for (ManifestEntry e : fixedEntries) e.sha256 = sha256Hex(e.content);

        // Build the full manifest entry list including streamed entries.
        List<ManifestEntry> allEntries = new ArrayList<ManifestEntry>(fixedEntries);
        // Streamed entries carry no content. Their digest comes from the earlier streaming pass,
        // and they are written through putStreamEntry.
        ManifestEntry evBinEntry = new ManifestEntry(eventsBinName, null, false, true);
        evBinEntry.sha256 = eventsBinDigest.digest;
        ManifestEntry evIdxEntry = new ManifestEntry(eventsIdxName, null, false, false);
        evIdxEntry.sha256 = eventsIdxDigest.digest;
        allEntries.add(evBinEntry);
        allEntries.add(evIdxEntry);
        allEntries.addAll(snapshotEntries);

        // Sort alphabetically for the digest manifest.
        ArrayList<ManifestEntry> sorted = new ArrayList<ManifestEntry>(allEntries);
        // Only the digest manifest uses this sorted order. The ZIP entries below are written in a
        // fixed order of their own.
        Collections.sort(sorted, PATH_ORDER);

        // The digest manifest has to exist before the ZIP is opened, because it is the first entry
        // written.
        byte[] digestManifest = buildDigestManifest(header, sorted, signingKid, formatVersion);

        // ---- now write the ZIP ----
        ZipOutputStream zos = new ZipOutputStream(new FlushOnCloseStream(out));
        try {
            zos.setComment(FORMAT_TAG);

            // Sealed entries are written first.
            putBytesEntry(zos, digestManifestName, digestManifest);
            // The signature follows the digest manifest, so both sealed entries come before all
            // listed entries.
            putBytesEntry(zos, signatureName, EMPTY_SIGNATURE);

            // bookmarks.json
            putBytesEntry(zos, bookmarksName, bookmarksJson);
            // chat.bin
            putBytesEntry(zos, chatName, chatBin);
            // events.bin (streamed)
            putStreamEntry(zos, eventsBinName, eventsBinWriter, eventsBinLength, eventsBinDigest.crc32);
            // events.idx (streamed)
            putStreamEntry(zos, eventsIdxName, eventsIdxWriter, eventsIdxLength, eventsIdxDigest.crc32);
            // flags.json
            putBytesEntry(zos, flagsName, flagsJson);
            // manifest.json
            putBytesEntry(zos, manifestName, manifestJson);
            // metadata.json
            putBytesEntry(zos, metadataName, metadataJson);

            // snapshots/ entries
            putBytesEntry(zos, baselineName, baselineSrf);
            for (ManifestEntry se : snapshotEntries) {
                putBytesEntry(zos, se.path, se.content);
            }

            // finish() writes the central directory and the archive comment. The close() that
            // follows reaches only FlushOnCloseStream, which flushes.
            zos.finish();
        } finally {
            zos.close();
        }
    }

    /**
     * Write a complete bundle to {@code out}, including before/after SRF entries
     * for every schematic operation.
     *
     * @param out                   destination stream (caller closes)
     * @param snapshot              arena snapshot (chunks + metadata)
     * @param eventsWriter          writer that emits the already-serialized arena streams
     * @param schematicSnapshots    per-operation diffs; empty if no schematic exports
     * @param signingKid            kid of the signing key; written into digest-manifest.json
     * @throws IOException on I/O failure
     * @throws IllegalArgumentException if any argument is null
     */
    public static void writeReplayWithSchematics(OutputStream out, ReplayHeaderSource snapshot,
                                                 ArenaSerializer eventsWriter,
                                                 List<OperationDiffs> schematicSnapshots,
                                                 String signingKid) throws IOException {
        if (out == null) throw new IllegalArgumentException("out must not be null");
        if (snapshot == null) throw new IllegalArgumentException("snapshot must not be null");
        if (eventsWriter == null) throw new IllegalArgumentException("eventsWriter must not be null");
        if (schematicSnapshots == null) {
            throw new IllegalArgumentException("schematicSnapshots must not be null");
        }
        if (signingKid == null) throw new IllegalArgumentException("signingKid must not be null");

        ReplayHeader header = snapshot.getMetadata();
        int formatVersion = formatVersionFor(snapshot);

        byte[] manifestJson = buildManifestJson(header, formatVersion, snapshot.getArena().getWorldName());
        byte[] metadataJson = buildMetadataJson(header);
        byte[] baselineSrf = buildBaselineSrf(snapshot);
        byte[] chatBin       = new byte[0];
        byte[] bookmarksJson = "[]".getBytes(StandardCharsets.UTF_8);
        // This path has no crash-recovered option, so flags.json is always {}.
        byte[] flagsJson     = "{}".getBytes(StandardCharsets.UTF_8);

        List<ManifestEntry> snapshotEntries = buildSnapshotEntries(snapshot);

        StreamWriter eventsBinWriter = new StreamWriter() {
            @Override public void writeTo(OutputStream stream) throws IOException { eventsWriter.copySpillTo(stream); }
        };
        StreamWriter eventsIdxWriter = new StreamWriter() {
            @Override public void writeTo(OutputStream stream) throws IOException { eventsWriter.writeBufferTo(stream); }
        };

        DigestResult eventsBinDigest   = digestStream(eventsBinWriter);
        DigestResult eventsIdxDigest   = digestStream(eventsIdxWriter);
        long eventsBinLength = eventsWriter.getBytesWritten();
        long eventsIdxLength = eventsWriter.bufferedSize();

        List<ManifestEntry> fixedEntries = new ArrayList<ManifestEntry>();
        fixedEntries.add(new ManifestEntry(bookmarksName, bookmarksJson, true, false));
        fixedEntries.add(new ManifestEntry(chatName, chatBin, true, true));
        fixedEntries.add(new ManifestEntry(flagsName, flagsJson, true, false));
        fixedEntries.add(new ManifestEntry(manifestName, manifestJson, false, false));
        fixedEntries.add(new ManifestEntry(metadataName, metadataJson, false, false));
        fixedEntries.add(new ManifestEntry(baselineName, baselineSrf, false, false));
        for (ManifestEntry e : fixedEntries) e.sha256 = sha256Hex(e.content);

        // Before and after file names come from the operation headers unchanged. A name equal to
        // any other entry's path makes putNextEntry throw a duplicate-entry ZipException.
        List<ManifestEntry> schematicEntries = buildSchematicEntries(schematicSnapshots);

        List<ManifestEntry> allEntries = new ArrayList<ManifestEntry>(fixedEntries);
        ManifestEntry evBinEntry = new ManifestEntry(eventsBinName, null, false, true);
        evBinEntry.sha256 = eventsBinDigest.digest;
        ManifestEntry evIdxEntry = new ManifestEntry(eventsIdxName, null, false, false);
        evIdxEntry.sha256 = eventsIdxDigest.digest;
        allEntries.add(evBinEntry);
        allEntries.add(evIdxEntry);
        allEntries.addAll(schematicEntries);
        allEntries.addAll(snapshotEntries);

        ArrayList<ManifestEntry> sorted = new ArrayList<ManifestEntry>(allEntries);
        Collections.sort(sorted, PATH_ORDER);

        byte[] digestManifest = buildDigestManifest(header, sorted, signingKid, formatVersion);

        ZipOutputStream zos = new ZipOutputStream(new FlushOnCloseStream(out));
        try {
            zos.setComment(FORMAT_TAG);
            putBytesEntry(zos, digestManifestName, digestManifest);
            putBytesEntry(zos, signatureName, EMPTY_SIGNATURE);
            putBytesEntry(zos, bookmarksName, bookmarksJson);
            putBytesEntry(zos, chatName, chatBin);
            putStreamEntry(zos, eventsBinName, eventsBinWriter, eventsBinLength, eventsBinDigest.crc32);
            putStreamEntry(zos, eventsIdxName, eventsIdxWriter, eventsIdxLength, eventsIdxDigest.crc32);
            putBytesEntry(zos, flagsName, flagsJson);
            putBytesEntry(zos, manifestName, manifestJson);
            putBytesEntry(zos, metadataName, metadataJson);
            putBytesEntry(zos, baselineName, baselineSrf);
            // Schematic entries are written in operation order, before then after for each
            // operation.
            for (ManifestEntry se : schematicEntries) putBytesEntry(zos, se.path, se.content);
            for (ManifestEntry se : snapshotEntries) putBytesEntry(zos, se.path, se.content);
            zos.finish();
        } finally {
            zos.close();
        }
    }

    /**
     * Write a complete bundle with schematic entries and an empty signing kid.
     *
     * @param out                   destination stream (caller closes)
     * @param snapshot              arena snapshot (chunks + metadata)
     * @param eventsWriter          writer that emits the already-serialized arena streams
     * @param schematicSnapshots    per-operation diff payloads
     * @throws IOException on I/O failure
     * @throws IllegalArgumentException if any argument is null
     */
    public static void writeReplayWithSchematics(OutputStream out, ReplayHeaderSource snapshot,
                                                 ArenaSerializer eventsWriter,
                                                 List<OperationDiffs> schematicSnapshots) throws IOException {
        writeReplayWithSchematics(out, snapshot, eventsWriter, schematicSnapshots, "");
    }

    /**
     * Write a complete bundle from already-built {@code events.bin} and
     * {@code events.idx} bytes, with an empty signing kid.
     *
     * @param out                  destination stream (caller closes)
     * @param snapshot             arena snapshot for header fields + chunk list
     * @param eventsBin            {@code events.bin} bytes
     * @param eventsIdx            {@code events.idx} bytes
     * @throws IOException on I/O failure
     * @throws IllegalArgumentException if any argument is null
     */
    public static void writeReplayRaw(OutputStream out, ReplayHeaderSource snapshot,
                                      byte[] eventsBin, byte[] eventsIdx) throws IOException {
        writeReplayRaw(out, snapshot, eventsBin, eventsIdx, "");
    }

    /**
     * Write a complete bundle from already-built {@code events.bin} and
     * {@code events.idx} bytes.
     *
     * @param out                  destination stream (caller closes)
     * @param snapshot             arena snapshot for header fields + chunk list
     * @param eventsBin            {@code events.bin} bytes (must be non-null)
     * @param eventsIdx            {@code events.idx} bytes (must be non-null)
     * @param signingKid           kid label written into {@code digest-manifest.json}
     * @throws IOException on I/O failure
     * @throws IllegalArgumentException if any argument is null
     */
    public static void writeReplayRaw(OutputStream out, ReplayHeaderSource snapshot,
                                      byte[] eventsBin, byte[] eventsIdx,
                                      String signingKid) throws IOException {
        if (out         == null) throw new IllegalArgumentException("out must not be null");
        if (snapshot    == null) throw new IllegalArgumentException("snapshot must not be null");
        if (eventsBin   == null) throw new IllegalArgumentException("eventsBin must not be null");
        if (eventsIdx   == null) throw new IllegalArgumentException("eventsIdx must not be null");
        if (signingKid  == null) throw new IllegalArgumentException("signingKid must not be null");

        ReplayHeader header = snapshot.getMetadata();
        int formatVersion = formatVersionFor(snapshot);

        byte[] manifestJson  = buildManifestJson(header, formatVersion, snapshot.getArena().getWorldName());
        byte[] metadataJson  = buildMetadataJson(header);
        byte[] baselineSrf   = buildBaselineSrf(snapshot);
        byte[] chatBin       = new byte[0];
        byte[] bookmarksJson = "[]".getBytes(StandardCharsets.UTF_8);
        byte[] flagsJson     = "{}".getBytes(StandardCharsets.UTF_8);

        List<ManifestEntry> snapshotEntries = buildSnapshotEntries(snapshot);

        List<ManifestEntry> all = new ArrayList<ManifestEntry>();
        all.add(new ManifestEntry(bookmarksName, bookmarksJson, true,  false));
        all.add(new ManifestEntry(chatName,       chatBin,       true,  true));
        all.add(new ManifestEntry(eventsBinName,  eventsBin,     false, true));
        all.add(new ManifestEntry(eventsIdxName,  eventsIdx,     false, false));
        all.add(new ManifestEntry(flagsName,      flagsJson,     true,  false));
        all.add(new ManifestEntry(manifestName,   manifestJson,  false, false));
        all.add(new ManifestEntry(metadataName,   metadataJson,  false, false));
        all.add(new ManifestEntry(baselineName,   baselineSrf,   false, false));
        all.addAll(snapshotEntries);

        // Snapshot entries already carry their digest.
        for (ManifestEntry e : all) {
            // Entries built here start with a null digest. Extra-world snapshot entries arrive
            // with theirs already set.
            if (e.sha256 == null) e.sha256 = sha256Hex(e.content);
        }

        ArrayList<ManifestEntry> sorted = new ArrayList<ManifestEntry>(all);
        Collections.sort(sorted, PATH_ORDER);

        byte[] digestManifest = buildDigestManifest(header, sorted, signingKid, formatVersion);

        ZipOutputStream zos = new ZipOutputStream(new FlushOnCloseStream(out));
        try {
            zos.setComment(FORMAT_TAG);
            putBytesEntry(zos, digestManifestName, digestManifest);
            putBytesEntry(zos, signatureName, EMPTY_SIGNATURE);

            // This iterates the unsorted list, so ZIP order is the insertion order above. That
            // order matches the one used by the streaming writers.
            for (ManifestEntry e : all) {
                putBytesEntry(zos, e.path, e.content);
            }

            zos.finish();
        } finally {
            zos.close();
        }
    }

    private static byte[] buildFlagsJson(boolean crashRecovered) {
        String json = crashRecovered ? "{\"crash_recovered\":true}" : "{}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] buildManifestJson(ReplayHeader header, int formatVersion, String primaryWorld) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"format_version\": ").append(formatVersion).append(",\n");
        // Falls back to 765 when the header carries no positive value.
        final int protocolVersion = (header.getIndex() > 0) ? header.getIndex() : 765;
        sb.append("  \"protocol_version\": ").append(protocolVersion).append(",\n");
        // The recording lane mirrors metadata.game_mode.
        sb.append("  \"recording_lane\": \"")
          .append(jsonEscape(header.getGameMode())).append("\",\n");
        sb.append("  \"replay_id\": \"").append(header.getReplayId()).append("\",\n");
        sb.append("  \"replaycore_version\": \"")
          .append(jsonEscape(header.getReplaycoreVersion())).append("\",\n");
        sb.append("  \"tenant_id\": \"").append(header.getTenantId()).append("\"");
        // primary_world is left out when the name is null or empty.
        if (primaryWorld != null && !primaryWorld.isEmpty()) {
            sb.append(",\n");
            sb.append("  \"primary_world\": \"")
              .append(jsonEscape(primaryWorld)).append("\"");
        }
        // A closed header adds "degraded": true; the field is absent otherwise.
        if (header.isClosed()) {
            sb.append(",\n");
            sb.append("  \"degraded\": true");
        }
        // Segment fields, present only for segmented recordings.
        ReplayHeader.ReplaySegment seg = header.getSegment();
        if (seg != null) {
            sb.append(",\n");
            sb.append("  \"segment_mode\": true,\n");
            sb.append("  \"session_id\": \"").append(seg.getSessionId()).append("\",\n");
            sb.append("  \"segment_seq\": ").append(seg.getSeq()).append(",\n");
            sb.append("  \"segment_first_tick\": ").append(seg.getFirstTick());
            if (seg.isContinued()) {
                sb.append(",\n");
                sb.append("  \"segment_final\": true");
            }
            // The last field has no trailing comma, so each branch ends the line here.
            sb.append("\n");
        } else {
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] buildMetadataJson(ReplayHeader header) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"game_mode\": \"").append(jsonEscape(header.getGameMode())).append("\",\n");
        sb.append("  \"map_name\": \"").append(jsonEscape(header.getMapName())).append("\",\n");
        // Instant.toString gives ISO-8601 in UTC and omits a zero fraction. For example, 0 gives
        // "1970-01-01T00:00:00Z" and 1500 gives "1970-01-01T00:00:01.500Z".
        sb.append("  \"recorded_at\": \"").append(formatInstant(header.getRecordedAt())).append("\",\n");
        sb.append("  \"replay_id\": \"").append(header.getReplayId()).append("\",\n");
        sb.append("  \"server_name\": \"").append(jsonEscape(header.getServerName())).append("\",\n");
        sb.append("  \"tenant_id\": \"").append(header.getTenantId()).append("\"\n");
        sb.append("}");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] buildBaselineSrf(ReplayHeaderSource snapshot) throws IOException {
        return encodeSrf(snapshot.getChunks(),
            snapshot.getArena().getX(),
            snapshot.getArena().getZ());
    }

    /**
     * SRF encoder shared by the primary arena and extra-world baselines. Chunk
     * payloads are deflated individually; an empty chunk list yields a 1x1
     * empty region at the clamped origin.
     */
    private static byte[] encodeSrf(List<ReplayHeaderSource.ChunkPayload> chunks, int originBlockX, int originBlockZ) throws IOException {
        // The origin arguments matter only here. They are clamped to the signed 16-bit range and
        // written as the region's minimum coordinates.
        if (chunks.isEmpty()) return encodeEmptySrf(clampShort(originBlockX), clampShort(originBlockZ));

        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        for (ReplayHeaderSource.ChunkPayload cp : chunks) {
            if (cp.getChunkX() < minChunkX) minChunkX = cp.getChunkX();
            if (cp.getChunkZ() < minChunkZ) minChunkZ = cp.getChunkZ();
            if (cp.getChunkX() > maxChunkX) maxChunkX = cp.getChunkX();
            if (cp.getChunkZ() > maxChunkZ) maxChunkZ = cp.getChunkZ();
        }

        int spanX = maxChunkX - minChunkX + 1;
        int spanZ = maxChunkZ - minChunkZ + 1;

        // Bounds the allocation for the presence mask and payload table.
        int REGION_CAP = 16_777_216;
        // The product is computed in long so a large span cannot overflow int before the check.
        // For example, 70000 x 70000 exceeds the int range. The cap is 4096 x 4096 cells, which
        // bounds the mask at 2 MiB.
        long product = (long) spanX * (long) spanZ;
        if (product > REGION_CAP) {
            throw new IOException("SRF region too large: " + spanX + "x" + spanZ);
        }
        int regionW = spanX;
        int regionH = spanZ;

        int totalChunks = regionW * regionH;
        byte[] presenceMask = new byte[(totalChunks + 7) / 8];
        byte[][] compressed = new byte[totalChunks][];
        for (ReplayHeaderSource.ChunkPayload cp : chunks) {
            // Cells are indexed row-major from the minimum corner. With min (-2, 5) and width 3,
            // chunk (0, 6) gets index 2 + 1*3 = 5. A second chunk at the same coordinates
            // overwrites the first one's payload.
            int idx = (cp.getChunkX() - minChunkX) + (cp.getChunkZ() - minChunkZ) * regionW;
            // Bits fill each mask byte from the least significant bit. Index 5 sets bit 5 of byte
            // 0, and index 9 sets bit 1 of byte 1.
            presenceMask[idx / 8] |= (byte) (1 << (idx % 8));
            compressed[idx] = deflate(cp.getPayload());
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        baos.write(0xB1);
        baos.write(0x0B);
        baos.write(SRF_VERSION);
        // Only the low 16 bits of each minimum are written, big-endian.
        writeInt16(baos, (short) minChunkX);
        writeInt16(baos, (short) minChunkZ);
        // Width and height go out as their low 16 bits, big-endian.
        writeUint16(baos, regionW);
        writeUint16(baos, regionH);
        baos.write(presenceMask);
        // Payloads follow in index order, present cells only, each preceded by its length as a
        // 4-byte big-endian int.
        for (int i = 0; i < totalChunks; i++) {
            if (compressed[i] != null) {
                writeInt32(baos, compressed[i].length);
                baos.write(compressed[i]);
            }
        }

        // Three zero 32-bit words end every SRF buffer, matching the empty and schematic encoders.
        writeInt32(baos, 0);
        writeInt32(baos, 0);
        writeInt32(baos, 0);

        return baos.toByteArray();
    }

    /** Clamp an int origin coordinate to the signed 16-bit range SRF requires. */
    private static int clampShort(int v) {
        // For example, 40000 clamps to 32767 and -40000 to -32768.
        if (v < Short.MIN_VALUE) return Short.MIN_VALUE;
        if (v > Short.MAX_VALUE) return Short.MAX_VALUE;
        return v;
    }

    private static byte[] encodeEmptySrf(int minChunkX, int minChunkZ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
        baos.write(0xB1);
        baos.write(0x0B);
        baos.write(SRF_VERSION);
        writeInt16(baos, (short) minChunkX);
        writeInt16(baos, (short) minChunkZ);
        writeUint16(baos, 1);
        writeUint16(baos, 1);
        // A 1x1 region needs (1 + 7) / 8 = 1 mask byte, and zero marks its only cell absent. No
        // payloads follow.
        baos.write(0x00);
        writeInt32(baos, 0);
        writeInt32(baos, 0);
        writeInt32(baos, 0);
        return baos.toByteArray();
    }

    // ---- ZIP entry paths ----

    private static final String bookmarksName = "bookmarks.json";
    private static final String chatName = "chat.bin";
    private static final String digestManifestName = "digest-manifest.json";
    private static final String eventsBinName = "events.bin";
    private static final String eventsIdxName = "events.idx";
    private static final String flagsName = "flags.json";
    private static final String manifestName = "manifest.json";
    private static final String metadataName = "metadata.json";
    private static final String signatureName = "signature.sig";

    private static final String baselineName = "snapshots/baseline.srf";

    static String baselinePath(String worldName) {
        // For example, "The Nether" gives "snapshots/baseline.The_Nether.srf". Two worlds whose
        // names sanitize to the same string produce the same path, and the second putNextEntry
        // throws a duplicate-entry ZipException.
        return "snapshots/baseline." + sanitizeName(worldName) + ".srf";
    }

    private static String sanitizeName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
            sb.append(ok ? c : '_');
        }
        // Each char outside [A-Za-z0-9._-] becomes '_', so a surrogate pair becomes "__". An empty
        // input name maps to "world".
        return sb.length() == 0 ? "world" : sb.toString();
    }

    private static List<ManifestEntry> buildSnapshotEntries(ReplayHeaderSource snapshot) throws IOException {
        List<ReplayHeaderSource.ExtraWorld> extras = snapshot.getExtraWorlds();
        List<ManifestEntry> out = new ArrayList<ManifestEntry>(extras.size());
        for (int i = 0; i < extras.size(); i++) {
            ReplayHeaderSource.ExtraWorld w = extras.get(i);
            // The 0,0 origin is used only when this world has no chunks. Otherwise the region
            // starts at its minimum chunk.
            byte[] payload = encodeSrf(w.getChunks(), 0, 0);
            ManifestEntry entry = new ManifestEntry(baselinePath(w.getName()), payload, false, false);
            entry.sha256 = sha256Hex(payload);
            out.add(entry);
        }
        return out;
    }

    /**
     * Bundles without extra worlds use format version 1, bundles with extra
     * worlds use format version 2.
     */
    private static int formatVersionFor(ReplayHeaderSource snapshot) {
        return snapshot.getExtraWorlds().isEmpty() ? FORMAT_VERSION_SINGLE_WORLD : FORMAT_VERSION_MULTI_WORLD;
    }

    // ---- digest-manifest ----

    /**
     * Write the digest-manifest as JSON (alphabetical entry paths, checksums).
     *
     * The manifest lists every entry other than itself and {@code signature.sig}.
     * It also carries {@code tenant_id}, {@code replay_id}, and
     * {@code signing_kid} fields.
     *
     * <p>{@code previous_signatures} is always an empty array.
     * {@code signing_kid} is the escaped {@code signingKid} passed by the caller.
     */
    private static byte[] buildDigestManifest(ReplayHeader header,
                                              List<ManifestEntry> entries, String signingKid,
                                              int formatVersion) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        // created_at is the recording time, not the write time, so the manifest does not change
        // between writes of the same replay.
        sb.append("  \"created_at\": \"").append(formatInstant(header.getRecordedAt())).append("\",\n");
        sb.append("  \"entries\": [\n");
        for (int i = 0; i < entries.size(); i++) {
            ManifestEntry e = entries.get(i);
            sb.append("    {\n");
            sb.append("      \"mutable\": ").append(e.mutable).append(",\n");
            sb.append("      \"path\": \"").append(jsonEscape(e.path)).append("\",\n");
            sb.append("      \"redactable\": ").append(e.redactable).append(",\n");
            // The digest is 64 lowercase hex characters.
            sb.append("      \"sha256\": \"").append(e.sha256).append("\"\n");
            sb.append("    }");
            // No comma follows the last element. An empty list yields "entries": [ with only a
            // newline before its closing bracket.
            if (i < entries.size() - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("  ],\n");
        sb.append("  \"format_version\": ").append(formatVersion).append(",\n");
        sb.append("  \"manifest_version\": ").append(MANIFEST_VERSION).append(",\n");
        sb.append("  \"previous_signatures\": [],\n");
        sb.append("  \"replay_id\": \"").append(header.getReplayId()).append("\",\n");
        sb.append("  \"signing_kid\": \"")
            .append(jsonEscape(signingKid)).append("\",\n");
        sb.append("  \"tenant_id\": \"").append(header.getTenantId()).append("\"\n");
        sb.append("}");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    @FunctionalInterface
    private interface StreamWriter {
        void writeTo(OutputStream out) throws IOException;
    }

    /**
     * Keeps the caller's stream open when the ZipOutputStream is closed:
     * close() only flushes the delegate.
     */
    private static final class FlushOnCloseStream extends FilterOutputStream {
        FlushOnCloseStream(OutputStream delegate) { super(delegate); }
        @Override public void write(byte[] b, int off, int len) throws IOException {
            // FilterOutputStream's default block write calls write(int) once per byte, so this
            // override forwards the whole block instead.
            out.write(b, off, len); // direct pass-through, no per-byte FilterOutputStream loop
        }
        @Override public void close() throws IOException {
            // Closing only flushes, so the caller keeps ownership of the underlying stream.
            out.flush(); // do NOT close the underlying stream
        }
    }

    /**
     * Digest passes write here, so only the digest and CRC state are kept, not the data.
     */
    private static final OutputStream NULL_SINK = new OutputStream() {
        @Override public void write(int b) {
            // No-op
        }
        @Override public void write(byte[] b, int off, int len) {
            // No-op
        }
    };

    /**
     * SHA-256 digest + CRC-32 of the streamed data, then discard. Bounded
     * heap regardless of stream length.
     */
    private static DigestResult digestStream(StreamWriter writer) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError("SHA-256 not available", impossible);
        }
        CRC32 crc = new CRC32();
        // Every byte passes through the digest, then the CRC, then the sink, so both values cover
        // the same data.
        writer.writeTo(new DigestOutputStream(new CheckedOutputStream(NULL_SINK, crc), md));
        return new DigestResult(toHex(md.digest()), crc.getValue());
    }

    /**
     * Write a streamed entry with a precomputed CRC and size when STORED. Must be
     * called AFTER digestStream().
     */
    private static void putStreamEntry(ZipOutputStream zos, String path,
                                       StreamWriter writer, long size, long crc) throws IOException {
        ZipEntry entry = new ZipEntry(path);
        // The method is chosen from the declared size, not the bytes the writer later emits. A
        // serializer reporting 255 while writing more still gets a STORED entry.
        int method = chooseZipMethod(path, size);
        entry.setMethod(method);
        // STORED entries need size, compressed size and CRC set before putNextEntry. DEFLATED
        // entries leave them unset, so ZipOutputStream writes them in a data descriptor after the
        // data.
        if (method == ZipEntry.STORED) {
            entry.setSize(size);
            entry.setCompressedSize(size);
            entry.setCrc(crc);
        }
        // Every entry carries the same fixed time. Repeated writes of identical inputs therefore
        // produce identical entry headers.
        entry.setTime(ZIP_TIMESTAMP);
        zos.putNextEntry(entry);
        writer.writeTo(zos);
        zos.closeEntry();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF makes negative bytes print as two digits, so -1 gives "ff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Write an in-memory entry; size and CRC are set up front when STORED.
     */
    private static void putBytesEntry(ZipOutputStream zos, String path, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(path);
        int method = chooseZipMethod(path, data.length);
        entry.setMethod(method);
        if (method == ZipEntry.STORED) {
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
        }
        entry.setTime(ZIP_TIMESTAMP);
        zos.putNextEntry(entry);
        zos.write(data);
        zos.closeEntry();
    }

    /**
     * This produces the same lowercase hex as toHex over a SHA-256 digest.
     */
    static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            StringBuilder sb = new StringBuilder(64);
            for (byte b : hash) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError("SHA-256 not available", impossible);
        }
    }

    private static byte[] deflate(byte[] raw) throws IOException {
        // DeflaterOutputStream with its default Deflater emits the zlib format, with a header and
        // Adler-32 trailer, not raw deflate data.
        ByteArrayOutputStream byteBuf = new ByteArrayOutputStream(raw.length);
        DeflaterOutputStream deflate = new DeflaterOutputStream(byteBuf);
        deflate.write(raw);
        // close() finishes the deflater and flushes the final block. Reading byteBuf before this
        // would return a truncated stream.
        deflate.close();
        return byteBuf.toByteArray();
    }

    private static void writeInt16(ByteArrayOutputStream out, short value) {
        // Big-endian two's complement, so -2 gives FF FE.
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void writeUint16(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void writeInt32(ByteArrayOutputStream out, int value) {
        // Big-endian, so 300 gives 00 00 01 2C.
        out.write((value >> 24) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static String formatInstant(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    /**
     * Package-private minimal JSON string escape for header fields such as
     * {@code server_name}, {@code map_name}, {@code replaycore_version},
     * {@code recording_lane}, and {@code primary_world}. Escapes {@code "},
     * {@code \}, and C0 control chars; passes everything else through.
     * Returns an empty string for {@code null}.
     */
    static String jsonEscape(String s) {
        // A null field is written as an empty JSON string.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') { sb.append("\\\""); }
            else if (c == '\\') { sb.append("\\\\"); }
            else if (c < 0x20) { sb.append(String.format("\\u%04x", (int) c)); }
            else { sb.append(c); }
        }
        return sb.toString();
    }

    // ---- schematic entries ----

    private static List<ManifestEntry> buildSchematicEntries(List<OperationDiffs> operations)
            throws IOException {
        List<ManifestEntry> out = new ArrayList<ManifestEntry>(operations.size() * 2);
        for (int i = 0; i < operations.size(); i++) {
            OperationDiffs o = operations.get(i);
            DiffHeader operation = o.getOperation();
            List<ChunkNbtPair> diffs = o.getChunkDiffs();
            // Both states are encoded from the same diff list, so before and after always cover
            // the same region even when their present chunks differ.
            byte[] beforeSrf = encodeSchematicSrf(diffs, true);
            byte[] afterSrf  = encodeSchematicSrf(diffs, false);
            ManifestEntry beforeEntry = new ManifestEntry(operation.getBeforeFileName(), beforeSrf, false, false);
            beforeEntry.sha256 = sha256Hex(beforeSrf);
            ManifestEntry afterEntry  = new ManifestEntry(operation.getAfterFileName(), afterSrf, false, false);
            afterEntry.sha256 = sha256Hex(afterSrf);
            out.add(beforeEntry);
            out.add(afterEntry);
        }
        return out;
    }

    /**
     * Encode one operation's chunk diffs as an SRF snapshot. When
     * {@code beforeState} is {@code true}, writes each chunk's
     * {@link ChunkNbtPair#getBeforeNbt() before} bytes; otherwise its
     * {@link ChunkNbtPair#getAfterNbt() after} bytes. Payloads are stored as-is;
     * chunks whose selected payload is empty are left out of the presence mask.
     */
    static byte[] encodeSchematicSrf(List<ChunkNbtPair> diffs, boolean beforeState)
            throws IOException {
        // With no diffs, the min and max would stay at their sentinel values and the span would be
        // meaningless, so the empty case is refused here. OperationDiffs already enforces the same
        // rule.
        if (diffs.isEmpty()) {
            throw new IllegalArgumentException("diffs must not be empty");
        }

        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        for (int i = 0; i < diffs.size(); i++) {
            ChunkNbtPair d = diffs.get(i);
            if (d.getChunkX() < minChunkX) minChunkX = d.getChunkX();
            if (d.getChunkZ() < minChunkZ) minChunkZ = d.getChunkZ();
            if (d.getChunkX() > maxChunkX) maxChunkX = d.getChunkX();
            if (d.getChunkZ() > maxChunkZ) maxChunkZ = d.getChunkZ();
        }
        int regionW = maxChunkX - minChunkX + 1;
        int regionH = maxChunkZ - minChunkZ + 1;

        int REGION_CAP = 16_777_216;
        long cells = (long) regionW * (long) regionH;
        if (cells > REGION_CAP) {
            throw new IOException("Schematic SRF region too large: " + regionW + "x" + regionH);
        }

        int totalChunks = regionW * regionH;
        byte[] presenceMask = new byte[(totalChunks + 7) / 8];
        byte[][] payloads   = new byte[totalChunks][];

        for (int i = 0; i < diffs.size(); i++) {
            ChunkNbtPair d = diffs.get(i);
            int idx = (d.getChunkX() - minChunkX) + (d.getChunkZ() - minChunkZ) * regionW;
            // Schematic payloads are written as-is, unlike encodeSrf, which deflates each chunk
            // payload.
            byte[] raw = beforeState ? d.getBeforeNbt() : d.getAfterNbt();
            // An empty payload leaves the bit clear and the slot null. A chunk created or removed
            // by the operation is present in only one of the two files, while both still share the
            // same origin and dimensions.
            if (raw.length > 0) {
                presenceMask[idx / 8] |= (byte) (1 << (idx % 8));
                payloads[idx] = raw;
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        baos.write(0xB1);
        baos.write(0x0B);
        baos.write(SRF_VERSION);
        writeInt16(baos, (short) minChunkX);
        writeInt16(baos, (short) minChunkZ);
        writeUint16(baos, regionW);
        writeUint16(baos, regionH);
        baos.write(presenceMask);
        for (int i = 0; i < totalChunks; i++) {
            if (payloads[i] != null) {
                writeInt32(baos, payloads[i].length);
                baos.write(payloads[i]);
            }
        }

        // Three empty trailing sections.
        writeInt32(baos, 0);
        writeInt32(baos, 0);
        writeInt32(baos, 0);

        return baos.toByteArray();
    }

    private static final Comparator<ManifestEntry> PATH_ORDER = new Comparator<ManifestEntry>() {
        // Paths compare by UTF-16 code units, so uppercase sorts before lowercase. For example
        // "snapshots/baseline.End.srf" sorts before "snapshots/baseline.srf", because 'E' is below
        // 's'.
        public int compare(ManifestEntry a, ManifestEntry b) { return a.path.compareTo(b.path); }
    };

    /**
     * content is null for streamed entries. sha256 is filled in after construction and stays null
     * until then.
     */
    private static final class ManifestEntry {
        final String path;
        final byte[] content;
        final boolean mutable;
        final boolean redactable;
        String sha256;

        ManifestEntry(String path, byte[] content, boolean mutable, boolean redactable) {
            this.path = path;
            this.content = content;
            this.mutable = mutable;
            this.redactable = redactable;
        }
    }
}
