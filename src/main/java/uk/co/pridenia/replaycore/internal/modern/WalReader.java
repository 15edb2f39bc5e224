package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads a WAL file through {@link WalFileReader} and rebuilds one replay archive
 * per session from its records, handing each to a {@link RecordSink}.
 *
 * <p>Records are grouped by session in file order. A session needs a header
 * record (type 1) to be recovered; its other records are replayed into a
 * single {@link EventsBinWriter}.</p>
 */
final class WalReader {

    /** Outcome of draining a WAL and feeding it to a sink. */
    static final class ReadResult {
        final int accepted;
        final int rejected;
        /** Sessions skipped because their span was below the minimum. */
        final int skipped;
        final boolean complete;

        ReadResult(int accepted, int rejected, int skipped, boolean complete) {
            this.accepted = accepted;
            this.rejected = rejected;
            this.skipped = skipped;
            this.complete = complete;
        }
    }

    /** Callback that emits a recovered whole-session archive to a sink. */
    interface RecordSink {
        void emit(UUID sessionId, ReplayWorld world, int payloadCount,
            long spanMillis, PayloadWriter body) throws IOException;
    }

    /** Streams the recovered replay body as replay bytes. */
    interface PayloadWriter {
        void write(OutputStream out) throws IOException;
    }

    private final WalFileReader store = new WalFileReader();

    /**
     * Drain the WAL at {@code walPath}, folding each session's records back
     * through {@link EventsBinWriter} and handing the result to
     * {@code sink}.
     *
     * @return how many sessions were recovered, rejected and skipped
     */
    ReadResult readFile(Path walPath, RecordSink sink) throws IOException {
        return readFiltered(walPath, sink, Collections.<UUID>emptySet(), 0);
    }

    /**
     * Like {@link #readFile}, but leaves out sessions in {@code skip} and, when
     * {@code minSpanMillis} is positive, sessions whose span is shorter than it.
     */
    ReadResult readFiltered(Path walPath, RecordSink sink, Set<UUID> skip,
                            long minSpanMillis) throws IOException {
        // The whole WAL file is read before any session is grouped or emitted.
        WalFileReader.WalFile file = this.store.readFile(walPath);

        // Group records by session, preserving their order within each session.
        Map<UUID, List<WalFileReader.WalRecord>> bySubject = new LinkedHashMap<>();
        for (int i = 0; i < file.records.size(); i++) {
            WalFileReader.WalRecord record = file.records.get(i);
            // Type 6 records are dropped before the skip set is consulted.
            if (record.type == 6) {
                continue; // Type 6 records are not replayed.
            }
            if (skip.contains(record.id)) {
                continue;
            }
            // LinkedHashMap keeps sessions in the order their first record appears, so the sink
            // receives them in that order.
            List<WalFileReader.WalRecord> run = bySubject.get(record.id);
            if (run == null) {
                run = new ArrayList<>();
                bySubject.put(record.id, run);
            }
            run.add(record);
        }

        int accepted = 0;
        int rejected = 0;
        int skipped = 0;
        for (Map.Entry<UUID, List<WalFileReader.WalRecord>> entry : bySubject.entrySet()) {
            long spanMillis = spanMillis(entry.getValue());
            // A minSpanMillis of zero or less turns this filter off. When the filter is on, a
            // session with no ticked records has span 0 and is always skipped.
            if (minSpanMillis > 0 && spanMillis < minSpanMillis) {
                skipped++;
                continue;
            }
            if (replaySubject(entry.getKey(), entry.getValue(), spanMillis, sink)) {
                accepted++;
            } else {
                rejected++;
            }
        }

        return new ReadResult(accepted, rejected, skipped, file.truncated);
    }

    /**
     * Span between the lowest and highest tick found in the records, at 50 ms
     * per tick; 0 if no record carries a tick.
     */
    private static long spanMillis(List<WalFileReader.WalRecord> run) {
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        for (int i = 0; i < run.size(); i++) {
            WalFileReader.WalRecord record = run.get(i);
            switch (record.type) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                    // The leading big-endian int is read as the tick.
                    if (record.payload.length < 4) {
                        continue;
                    }
                    int tick = ((record.payload[0] & 0xFF) << 24)
                        | ((record.payload[1] & 0xFF) << 16)
                        | ((record.payload[2] & 0xFF) << 8)
                        | (record.payload[3] & 0xFF);
                    if (tick < first) {
                        first = tick;
                    }
                    if (tick > last) {
                        last = tick;
                    }
                    break;
                default:
                    break;
            }
        }
        if (first > last) {
            return 0;
        }
        // The span is inclusive of both ends. Ticks 100 to 139 give 40 ticks × 50 = 2000 ms, and a
        // single tick gives 50 ms.
        return ((long) (last - first) + 1L) * 50L;
    }

    private boolean replaySubject(UUID subject, List<WalFileReader.WalRecord> run, long spanMillis,
                                  RecordSink sink) throws IOException {
        // The header record is searched for rather than assumed to lead the run.
        WalFileReader.WalRecord session = null;
        for (int i = 0; i < run.size(); i++) {
            // Only the first type 1 record is used. applyRecords ignores type 1 records.
            if (run.get(i).type == 1) {
                session = run.get(i);
                break;
            }
        }
        if (session == null) {
            // A session without a header record is counted as rejected and nothing is emitted for
            // it.
            return false;
        }
        final ReplayWorld header = decodeHeader(session.payload);

        // This is a one-element holder so applyWalFrame can raise the running maximum.
        final int[] payloadCount = new int[1];
        final EventsBinWriter frames = new EventsBinWriter();
        try {
            frames.writeHeader(header);
            applyRecords(frames, run, payloadCount);

            // frames is closed right after emit returns, so the sink must finish using body within
            // emit.
            sink.emit(subject, header, payloadCount[0], spanMillis,
                new PayloadWriter() {
                    @Override
                    public void write(OutputStream out) throws IOException {
                        ReplayArchiveWriter.writeArchive(out, header, frames, "", true);
                    }
                });
        } finally {
            // frames is closed even when applyRecords or emit throws. An IOException from a
            // corrupt record propagates out of readFiltered and stops the remaining sessions.
            frames.close();
        }
        return true;
    }

    private static void applyRecords(EventsBinWriter writer, List<WalFileReader.WalRecord> run,
                                     int[] payloadCount) throws IOException {
        for (int i = 0; i < run.size(); i++) {
            WalFileReader.WalRecord record = run.get(i);
            switch (record.type) {
                case 2:
                    applyWalFrame(writer, record.payload, false, payloadCount);
                    break;
                case 3:
                    // Type 3 frames are written as shiftable from their leading tick. Type 2
                    // frames are not.
                    applyWalFrame(writer, record.payload, true, payloadCount);
                    break;
                case 4:
                case 5:
                    applyLegacyEvent(writer, record.payload);
                    break;
                case 7:
                    applyAnticheatFlag(writer, record.payload);
                    break;
                case 8:
                    applyMapContent(writer, record.payload);
                    break;
                case 9:
                    applyBatch(writer, record.payload);
                    break;
                default:
                    break;
            }
        }
    }

    /** Decodes one external-subject batch payload. */
    private static void applyBatch(EventsBinWriter writer, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            // The layout is an int count, then count entries of an int length followed by that
            // many bytes.
            int count = in.readInt();
            // Reject implausible counts from a corrupt payload.
            if (count < 1 || count > 4096) {
                throw new IOException("corrupt external-subject batch count " + count);
            }
            // offset counts the bytes consumed. For a 20-byte payload with count 2, offset is 8
            // after the first length, so the first frame may be at most 12 bytes.
            int offset = 4;
            for (int i = 0; i < count; i++) {
                int frameLen = in.readInt();
                offset += 4;
                // The length is checked against the remaining bytes before allocation, so a
                // corrupt value cannot force a large array.
                if (frameLen < 1 || frameLen > payload.length - offset) {
                    throw new IOException("corrupt external-subject frame length " + frameLen);
                }
                byte[] frame = new byte[frameLen];
                in.readFully(frame);
                offset += frameLen;
                // Batch frames are never shiftable and do not change payloadCount.
                writer.writeFrame(frame, frameLen, false, 0);
            }
            // Every byte must belong to a frame. Leftover bytes reject the batch.
            if (offset != payload.length) {
                throw new IOException("trailing bytes in external-subject batch");
            }
        } finally {
            in.close();
        }
    }

    private static void applyWalFrame(EventsBinWriter writer, byte[] payload, boolean shiftable,
                                     int[] payloadCount) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            // The layout is an int shift tick, an unused long, an int frame length, then the frame
            // bytes.
            int shiftFromTick = in.readInt();
            in.readLong();
            int frameLen = in.readInt();
            // This bound is the whole payload length. readFully throws EOFException if fewer bytes
            // actually remain.
            if (frameLen < 0 || frameLen > payload.length) {
                throw new IOException(
                    "corrupt WAL frame length " + frameLen + " in a " + payload.length
                        + "-byte payload");
            }
            byte[] frame = new byte[frameLen];
            in.readFully(frame);

            // The payload count is not in the frame's WAL header, so it is read
            // back from the "ap" tag in the frame body.
            int count = findPayloadCount(frame, frameLen);
            // payloadCount keeps the largest count seen across frames, not their sum.
            if (count > payloadCount[0]) {
                payloadCount[0] = count;
            }
            writer.writeFrame(frame, frameLen, shiftable, shiftFromTick);
        } finally {
            in.close();
        }
    }

    private static void applyLegacyEvent(EventsBinWriter writer, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            int tick = in.readInt();
            int classId = in.readInt();
            int entityId = in.readInt();
            int payloadLen = in.readInt();
            if (payloadLen < 0 || payloadLen > payload.length) {
                throw new IOException("corrupt legacy-event payload length " + payloadLen);
            }
            byte[] body = new byte[payloadLen];
            in.readFully(body);
            writer.writeRawEvent(tick, classId, entityId, body, payloadLen);
        } finally {
            in.close();
        }
    }

    private static void applyAnticheatFlag(EventsBinWriter writer, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            int tick = in.readInt();
            int entityId = in.readInt();
            int srcLen = in.readInt();
            if (srcLen < 0 || srcLen > payload.length) {
                throw new IOException("corrupt anticheat-flag src length " + srcLen);
            }
            byte[] src = new byte[srcLen];
            in.readFully(src);
            int chkLen = in.readInt();
            if (chkLen < 0 || chkLen > payload.length) {
                throw new IOException("corrupt anticheat-flag chk length " + chkLen);
            }
            byte[] chk = new byte[chkLen];
            in.readFully(chk);
            int score = in.readInt();
            int total = in.readInt();
            writer.writeSourcedEvent(tick, entityId, src, srcLen, chk, chkLen, score, total);
        } finally {
            in.close();
        }
    }

    /**
     * Decodes one map-content payload into a {@link MapPatch} and writes it
     * through {@link EventsBinWriter#writeCombatEvent}.
     */
    static void applyMapContent(EventsBinWriter writer, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            int tick = in.readInt();
            int mapId = in.readInt();
            UUID viewer = new UUID(in.readLong(), in.readLong());
            // Single-byte fields are read unsigned, in the range 0 to 255.
            int scale = in.readUnsignedByte();
            boolean locked = in.readBoolean();
            boolean trackingPosition = in.readBoolean();
            int x = in.readUnsignedByte();
            int y = in.readUnsignedByte();
            int width = in.readUnsignedByte();
            int height = in.readUnsignedByte();
            int colorsLen = in.readInt();
            // The length is capped at 65536 and at the bytes still available before the array is
            // allocated.
            if (colorsLen < 0 || colorsLen > 65536
                    || colorsLen > in.available()) {
                throw new IOException("corrupt map-content patch length " + colorsLen);
            }
            byte[] colors = new byte[colorsLen];
            in.readFully(colors);
            int decorationCount = in.readUnsignedShort();
            // readUnsignedShort allows values up to 65535. Anything above 256 is treated as
            // corruption.
            if (decorationCount > 256) {
                throw new IOException("corrupt map-content decoration count " + decorationCount);
            }
            List<MapPatch.MapDecoration> decorations =
                new ArrayList<>(decorationCount);
            for (int i = 0; i < decorationCount; i++) {
                String type = in.readUTF();
                byte decorationX = in.readByte();
                byte decorationY = in.readByte();
                int rotation = in.readUnsignedByte();
                // A boolean flag comes before the optional name. false gives a null name.
                String name = in.readBoolean() ? in.readUTF() : null;
                decorations.add(new MapPatch.MapDecoration(type, decorationX, decorationY,
                    rotation, name));
            }
            // On a ByteArrayInputStream, available() is the exact remaining count, so any leftover
            // byte rejects the payload.
            if (in.available() != 0) {
                throw new IOException("trailing bytes in map-content WAL payload");
            }
            writer.writeCombatEvent(tick, new MapPatch(mapId, viewer, scale, locked,
                trackingPosition, x, y, width, height, colors, decorations));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised while building the patch is reported like any
            // other corruption.
            throw new IOException("corrupt map-content WAL payload", e);
        } finally {
            in.close();
        }
    }

    /**
     * Linear scan for the CBOR text string {@code "ap"} (encoded as
     * {@code 0x61 0x70}) followed by a CBOR array header, whose length is
     * returned. Returns zero on any parse miss.
     */
    private static int findPayloadCount(byte[] frame, int frameLen) {
        // The first "ap" followed by at least one byte decides the result. A zero from
        // readCborUint does not resume the scan. For example, 0x61 0x70 0x83 yields 3.
        for (int i = 0; i + 1 < frameLen; i++) {
            if ((frame[i] & 0xFF) != 0x61 || (frame[i + 1] & 0xFF) != 0x70) {
                continue;
            }
            int valueStart = i + 2;
            // The value follows the key directly.
            if (valueStart < frameLen) {
                return readCborUint(frame, valueStart, frameLen);
            }
        }
        return 0;
    }

    private static int readCborUint(byte[] src, int pos, int limit) {
        int b = src[pos] & 0xFF;
        // Major type 4 = array; its length is the count.
        if ((b >>> 5) != 4) {
            return 0;
        }
        int info = b & 0x1F;
        // Below 24 the info bits are the length itself. 24 means one following byte and 25 means
        // two big-endian bytes. Other values give 0, and so does a length byte past limit. For
        // example, 0x98 0x2C gives 44.
        if (info < 24) {
            return info;
        }
        if (info == 24 && pos + 1 < limit) {
            return src[pos + 1] & 0xFF;
        }
        if (info == 25 && pos + 2 < limit) {
            return ((src[pos + 1] & 0xFF) << 8) | (src[pos + 2] & 0xFF);
        }
        return 0;
    }

    /**
     * The header payload is {@code DataOutputStream} data: five longs, four UTF
     * strings, an int-length-prefixed byte array (absent when the length is
     * negative), one more UTF string, six ints and a boolean.
     */
    private static ReplayWorld decodeHeader(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            long idHigh = in.readLong();
            long idLow = in.readLong();
            long tenantIdHigh = in.readLong();
            long tenantIdLow = in.readLong();
            long captureStartUnixMs = in.readLong();
            String serverName = in.readUTF();
            String gameModeId = in.readUTF();
            String arenaName = in.readUTF();
            String repoVersion = in.readUTF();
            int tokenLen = in.readInt();
            byte[] licenceToken = null;
            // A negative length means no token was written.
            if (tokenLen >= 0) {
                if (tokenLen > payload.length) {
                    throw new IOException("corrupt header token length " + tokenLen);
                }
                licenceToken = new byte[tokenLen];
                in.readFully(licenceToken);
            }
            String worldName = in.readUTF();
            // Read in the order WalPayload.writeSession writes the bounds.
            int minX = in.readInt();
            int maxX = in.readInt();
            int minY = in.readInt();
            int maxY = in.readInt();
            int minZ = in.readInt();
            int maxZ = in.readInt();
            boolean constrainedBorder = in.readBoolean();

            ReplayHeader meta = new ReplayHeader(new UUID(idHigh, idLow), new UUID(tenantIdHigh, tenantIdLow), serverName,
                gameModeId, arenaName, captureStartUnixMs, repoVersion,
                licenceToken != null && licenceToken.length == 0 ? null : licenceToken);
            Arena bounds = new Arena(worldName, minX, minY, minZ, maxX, maxY, maxZ,
                constrainedBorder);
            // A recovered world always starts with an empty list.
            return new ReplayWorld(meta, bounds, Collections.emptyList());
        } finally {
            in.close();
        }
    }
}
