/*
 * Rebuilds replays from a write-ahead log. replay reads every record and groups them by session id
 * in first-seen order, dropping empty records and suppressed sessions, then measures each
 * session's span from the ticks in its payloads. Sessions shorter than the minimum are counted as
 * skipped. The rest are rebuilt by seeding an ArenaSerializer with the decoded header and applying
 * each frame in log order, then handed to the sink with a writer that streams the finished replay.
 * The payload layouts parsed here are the ones ReplayFrame writes.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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
import java.util.UUID;

final class ReplayWalReader {
    /**
     * One reader instance, reused for every replay call.
     */
    private final WalReplayReader reader = new WalReplayReader();

    ReplaySummary replay(Path walPath, ReplaySink sink) throws IOException {
        // No suppressed sessions and a zero minimum, so no session is skipped for its span.
        return replay(walPath, sink, java.util.Collections.emptySet(), 0L);
    }

    ReplaySummary replay(Path walPath, ReplaySink sink, java.util.Set<UUID> suppressed,
            long minimumSpanMs) throws IOException {
        WalReplayReader.WalFile wal = reader.readWalFile(walPath);
        // LinkedHashMap keeps sessions in the order their first record appears, and each list
        // keeps log order, so frames are later applied in log order.
        Map<UUID, List<WalReplayReader.WalRecord>> sessions = new LinkedHashMap<UUID, List<WalReplayReader.WalRecord>>();
        for (int i = 0; i < wal.records.size(); i++) {
            WalReplayReader.WalRecord record = wal.records.get(i);
            if (record.type == ReplayFrame.KIND_EMPTY || suppressed.contains(record.id)) {
                continue;
            }
            List<WalReplayReader.WalRecord> records = sessions.get(record.id);
            if (records == null) {
                records = new ArrayList<WalReplayReader.WalRecord>();
                sessions.put(record.id, records);
            }
            records.add(record);
        }
        int applied = 0;
        int failed = 0;
        int skipped = 0;
        for (Map.Entry<UUID, List<WalReplayReader.WalRecord>> entry : sessions.entrySet()) {
            // A session with no tick-carrying frame has span 0, so any positive minimum skips it;
            // a minimum of 5000 skips a span of 3000, while a minimum of 0 never skips.
            long durationMs = computeSpan(entry.getValue());
            if (minimumSpanMs > 0L && durationMs < minimumSpanMs) {
                skipped++;
            } else if (emitSession(entry.getKey(), entry.getValue(),
                    durationMs, sink)) {
                applied++;
            } else {
                // Only a session without a header counts as failed; an IOException from a corrupt
                // payload or from the sink is not counted but leaves replay entirely, so later
                // sessions are not processed.
                failed++;
            }
        }
        // truncated comes straight from the log file reader.
        return new ReplaySummary(applied, failed, skipped, wal.truncated);
    }

    /**
     * Derives the session span from the tick of each tick-carrying frame payload: the count
     * of ticks from the first to the last tick times 50 ms, zero when no frame carries a tick.
     */
    private static long computeSpan(List<WalReplayReader.WalRecord> records) {
        // The bounds start inverted so the first tick sets both, and no ticks at all shows up as
        // minTick > maxTick.
        int minTick = Integer.MAX_VALUE;
        int maxTick = Integer.MIN_VALUE;
        for (int i = 0; i < records.size(); i++) {
            WalReplayReader.WalRecord record = records.get(i);
            // Header and batch records carry no tick and fall to the default.
            switch (record.type) {
                case ReplayFrame.KIND_BLOCK:
                case ReplayFrame.KIND_ROUND:
                case ReplayFrame.KIND_TICK:
                case ReplayFrame.KIND_CHUNK:
                case ReplayFrame.KIND_PATCH:
                case ReplayFrame.KIND_EVENT: {
                    // Anticheat-flag payloads carry the tick after the flag type. Payloads too
                    // short to hold the tick are ignored rather than rejected.
                    int at = record.type == ReplayFrame.KIND_PATCH ? 4 : 0;
                    if (record.payload.length < at + 4) {
                        continue;
                    }
                    // Big-endian, matching DataOutputStream.writeInt.
                    int tick = ((record.payload[at] & 0xFF) << 24)
                            | ((record.payload[at + 1] & 0xFF) << 16)
                            | ((record.payload[at + 2] & 0xFF) << 8)
                            | (record.payload[at + 3] & 0xFF);
                    if (tick < minTick) {
                        minTick = tick;
                    }
                    if (tick > maxTick) {
                        maxTick = tick;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (minTick > maxTick) {
            return 0L;
        }
        // An inclusive count: ticks 100 through 159 give 60 ticks, or 3000 ms; the 1L makes the
        // rest of the arithmetic long.
        return (maxTick - minTick + 1L) * 50L;
    }

    private boolean emitSession(UUID sessionId, List<WalReplayReader.WalRecord> records,
            long durationMs, ReplaySink sink) throws IOException {
        // Uses the first header record; any later ones are ignored.
        WalReplayReader.WalRecord headerRecord = null;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).type == ReplayFrame.KIND_HEADER) {
                headerRecord = records.get(i);
                break;
            }
        }
        // Without a header the session cannot be rebuilt and is reported as failed.
        if (headerRecord == null) {
            return false;
        }
        final ReplayHeaderSource snapshot = readHeader(headerRecord.payload);
        // A one-element array, so the static applyFrames can raise the tick count; it stays 0 if
        // no frame has an "ap" array.
        final int[] maxTick = new int[1];
        final ArenaSerializer serializer = new ArenaSerializer();
        try {
            // The header is written once up front; header records reaching applyFrames fall to its
            // default case, so it is not written twice.
            serializer.writeWorldHeader(snapshot);
            applyFrames(serializer, records, maxTick);
            // The writer works only while the serializer is open, so the sink must call it before
            // accept returns; the finally block closes the serializer right after.
            sink.accept(sessionId, snapshot, maxTick[0], durationMs, new PayloadWriter() {
                @Override
                public void write(OutputStream output) throws IOException {
                    ReplayBundleWriter.writeReplay(output, snapshot, serializer,
                            "", true);
                }
            });
        } finally {
            serializer.close();
        }
        return true;
    }

    /**
     * Dispatches each record by kind in log order; headers, empty records and unknown kinds are
     * ignored.
     */
    private static void applyFrames(ArenaSerializer serializer,
            List<WalReplayReader.WalRecord> records, int[] maxTick) throws IOException {
        for (int i = 0; i < records.size(); i++) {
            WalReplayReader.WalRecord record = records.get(i);
            switch (record.type) {
                case ReplayFrame.KIND_BLOCK:
                    applyWalFrame(serializer, record.payload, false, maxTick);
                    break;
                case ReplayFrame.KIND_ROUND:
                    applyWalFrame(serializer, record.payload, true, maxTick);
                    break;
                case ReplayFrame.KIND_TICK:
                // Tick and chunk frames share one layout of four ints followed by bytes.
                case ReplayFrame.KIND_CHUNK:
                    applyLegacyEvent(serializer, record.payload);
                    break;
                case ReplayFrame.KIND_PATCH:
                    applyAnticheatFlag(serializer, record.payload);
                    break;
                case ReplayFrame.KIND_EVENT:
                    applyMapContent(serializer, record.payload);
                    break;
                case ReplayFrame.KIND_BATCH:
                    applyBatch(serializer, record.payload);
                    break;
                default:
                    break;
            }
        }
    }

    private static void applyBatch(ArenaSerializer serializer, byte[] payload)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            // Counts outside 1 to 4096 are treated as corruption before any frame is read.
            int count = in.readInt();
            if (count < 1 || count > 4096) {
                throw new IOException("corrupt external-subject batch count " + count);
            }
            // offset tracks the bytes consumed so far, starting after the count, so each length
            // can be checked against what is left.
            int offset = 4;
            for (int i = 0; i < count; i++) {
                int length = in.readInt();
                offset += 4;
                // Example: an 18-byte payload with count 1 has 10 bytes left after the length, so
                // lengths up to 10 pass; the check avoids allocating beyond the payload.
                if (length < 1 || length > payload.length - offset) {
                    throw new IOException(
                            "corrupt external-subject frame length " + length);
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                offset += length;
                serializer.writeFrame(frame, length, false, 0);
            }
            // Unread bytes left over mean the count or lengths disagree with the payload, so the
            // batch is rejected.
            if (offset != payload.length) {
                throw new IOException("trailing bytes in external-subject batch");
            }
        } finally {
            in.close();
        }
    }

    private static void applyWalFrame(ArenaSerializer serializer, byte[] payload,
            boolean round, int[] maxTick) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            int tick = in.readInt();
            // The timestamp is skipped; the serializer gets only the tick.
            in.readLong();
            int frameLength = in.readInt();
            // Bounding by the payload size stops a corrupt length from forcing a huge allocation;
            // a shorter remainder still fails in readFully with an EOFException.
            if (frameLength < 0 || frameLength > payload.length) {
                throw new IOException("corrupt WAL frame length " + frameLength
                        + " in a " + payload.length + "-byte payload");
            }
            byte[] frame = new byte[frameLength];
            in.readFully(frame);
            // The largest "ap" array count across the block and round frames becomes the session's
            // tick count.
            int ticks = scanCborCount(frame, frameLength);
            if (ticks > maxTick[0]) {
                maxTick[0] = ticks;
            }
            // round tells keyframes apart from regular ticks.
            serializer.writeFrame(frame, frameLength, round, tick);
        } finally {
            in.close();
        }
    }

    private static void applyLegacyEvent(ArenaSerializer serializer, byte[] payload)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            int tick = in.readInt();
            // The second and third ints are passed on in written order: seq and flags for chunk
            // frames, kind and flags for tick frames.
            int taskId = in.readInt();
            int kind = in.readInt();
            int length = in.readInt();
            // The same bound as the other parsers, measured against the whole payload.
            if (length < 0 || length > payload.length) {
                throw new IOException("corrupt legacy-event payload length " + length);
            }
            byte[] utf8 = new byte[length];
            in.readFully(utf8);
            serializer.writeEvent(tick, taskId, kind, utf8, length);
        } finally {
            in.close();
        }
    }

    private static void applyAnticheatFlag(ArenaSerializer serializer, byte[] payload)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            // The first int is the frame id that PatchFrame writes first; it goes to
            // writeSourcedEvent after the tick, mirroring PatchFrame.apply.
            int type = in.readInt();
            int tick = in.readInt();
            int sourceLength = in.readInt();
            if (sourceLength < 0 || sourceLength > payload.length) {
                throw new IOException(
                        "corrupt anticheat-flag src length " + sourceLength);
            }
            byte[] source = new byte[sourceLength];
            in.readFully(source);
            int checkLength = in.readInt();
            if (checkLength < 0 || checkLength > payload.length) {
                throw new IOException(
                        "corrupt anticheat-flag chk length " + checkLength);
            }
            byte[] check = new byte[checkLength];
            in.readFully(check);
            // Java evaluates arguments left to right, so the first readInt is the input count and
            // the second the timeout, in the order PatchFrame writes them.
            serializer.writeSourcedEvent(tick, type, source, sourceLength, check, checkLength,
                    in.readInt(), in.readInt());
        } finally {
            in.close();
        }
    }

    /**
     * Package-visible, unlike the other parsers; it parses the layout EventFrame.write produces
     * and rejects anything with leftover bytes.
     */
    static void applyMapContent(ArenaSerializer serializer, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            int tick = in.readInt();
            int mapId = in.readInt();
            UUID recipient = new UUID(in.readLong(), in.readLong());
            int scale = in.readUnsignedByte();
            boolean trackingPosition = in.readBoolean();
            boolean locked = in.readBoolean();
            int startX = in.readUnsignedByte();
            int startY = in.readUnsignedByte();
            int width = in.readUnsignedByte();
            int height = in.readUnsignedByte();
            int dataLength = in.readInt();
            // available() on a byte-array stream is exactly the unread byte count, so data longer
            // than the rest of the payload, or over 65,536 bytes, is rejected before allocating.
            if (dataLength < 0 || dataLength > 65_536 || dataLength > in.available()) {
                throw new IOException("corrupt map-content patch length " + dataLength);
            }
            byte[] data = new byte[dataLength];
            in.readFully(data);
            int decorationCount = in.readUnsignedShort();
            // Caps the list size, since an unsigned short count could otherwise reach 65,535.
            if (decorationCount > 256) {
                throw new IOException("corrupt map-content decoration count " + decorationCount);
            }
            List<MapPatch.MapDecoration> decorations =
                    new ArrayList<MapPatch.MapDecoration>(decorationCount);
            for (int i = 0; i < decorationCount; i++) {
                String type = in.readUTF();
                byte x = in.readByte();
                byte y = in.readByte();
                int rotation = in.readUnsignedByte();
                String name = in.readBoolean() ? in.readUTF() : null;
                decorations.add(new MapPatch.MapDecoration(type, x, y, rotation, name));
            }
            // Extra bytes after the last decoration mean the layout disagrees, so the patch is
            // rejected.
            if (in.available() != 0) {
                throw new IOException("trailing bytes in map-content WAL payload");
            }
            serializer.writeMapPatch(tick, new MapPatch(mapId, recipient, scale,
                    trackingPosition, locked, startX, startY, width, height, data,
                    decorations));
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised while building the patch is rethrown as an
            // IOException, so corrupt payloads surface as one failure type.
            throw new IOException("corrupt map-content WAL payload", e);
        } finally {
            in.close();
        }
    }

    /**
     * Finds the key "ap" in the encoded frame and returns the length of the CBOR array that follows
     * it, zero when there is none.
     */
    private static int scanCborCount(byte[] frame, int length) {
        // A linear scan that stops at the first matching byte pair, so an earlier accidental match
        // hides a later real key.
        for (int i = 0; i + 1 < length; i++) {
            if ((frame[i] & 0xFF) == 0x61 && (frame[i + 1] & 0xFF) == 0x70) {
                int j = i + 2;
                // The pair may end the frame with nothing after it.
                if (j >= length) {
                    return 0;
                }
                // Anything other than a short array header there yields 0 rather than continuing
                // the search.
                return readCborUnsigned(frame, j, length);
            }
        }
        return 0;
    }

    private static int readCborUnsigned(byte[] frame, int at, int end) {
        int initial = frame[at] & 0xFF;
        // The top three bits are the CBOR major type, and 4 is an array.
        if ((initial >>> 5) != 4) {
            return 0;
        }
        int value = initial & 0x1F;
        // Counts below 24 sit in the low five bits: 0x83 is an array of 3.
        if (value < 24) {
            return value;
        }
        // 24 means the next byte holds the count, so 0x98 0x2A gives 42; 25 means two big-endian
        // bytes, so 0x99 0x01 0x2C gives 300.
        if (value == 24 && at + 1 < end) {
            return frame[at + 1] & 0xFF;
        }
        if (value == 25 && at + 2 < end) {
            return ((frame[at + 1] & 0xFF) << 8) | (frame[at + 2] & 0xFF);
        }
        // Longer counts, indefinite arrays and truncated headers all return 0.
        return 0;
    }

    /**
     * Reads the fields in exactly the order writeHeader emits them.
     */
    private static ReplayHeaderSource readHeader(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            long replayHigh = in.readLong();
            long replayLow = in.readLong();
            long tenantHigh = in.readLong();
            long tenantLow = in.readLong();
            long recordedAt = in.readLong();
            String server = in.readUTF();
            String gameMode = in.readUTF();
            String mapName = in.readUTF();
            String version = in.readUTF();
            int tokenLength = in.readInt();
            byte[] token = null;
            // Any negative length means no token.
            if (tokenLength >= 0) {
                // Bounds the allocation by the payload size; a shorter remainder still fails in
                // readFully.
                if (tokenLength > payload.length) {
                    throw new IOException("corrupt header token length " + tokenLength);
                }
                token = new byte[tokenLength];
                in.readFully(token);
            }
            String arenaName = in.readUTF();
            int minX = in.readInt();
            int minY = in.readInt();
            int minZ = in.readInt();
            int maxX = in.readInt();
            int maxY = in.readInt();
            int maxZ = in.readInt();
            boolean complete = in.readBoolean();

            // A zero-length token is stored as null, the same as an absent one.
            ReplayHeader header = new ReplayHeader(new UUID(replayHigh, replayLow),
                    new UUID(tenantHigh, tenantLow), server, gameMode, mapName,
                    recordedAt, version,
                    token != null && token.length == 0 ? null : token);
            Arena arena = new Arena(arenaName, minX, minY, minZ, maxX, maxY, maxZ, complete);
            // Rebuilt header sources get an empty list as their third argument.
            return new ReplayHeaderSource(header, arena, Collections.emptyList());
        } finally {
            in.close();
        }
    }

    /**
     * tickCount is the largest "ap" array count in the session's block and round frames, and
     * durationMs is its tick span.
     */
    interface ReplaySink {
        void accept(UUID sessionId, ReplayHeaderSource snapshot, int tickCount, long durationMs,
                PayloadWriter payloadWriter) throws IOException;
    }

    /**
     * Streams a rebuilt replay; valid only while the sink's accept call is running.
     */
    interface PayloadWriter {
        void write(OutputStream output) throws IOException;
    }

    /**
     * Per-call counts of sessions rebuilt, sessions with no header, and sessions below the minimum
     * span, plus the log reader's truncation flag.
     */
    static final class ReplaySummary {
        final int applied;
        final int failed;
        final int skipped;
        final boolean truncated;

        ReplaySummary(int applied, int failed, int skipped, boolean truncated) {
            this.applied = applied;
            this.failed = failed;
            this.skipped = skipped;
            this.truncated = truncated;
        }
    }
}
