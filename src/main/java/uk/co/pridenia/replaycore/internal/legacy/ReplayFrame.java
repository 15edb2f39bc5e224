/*
 * Represents the frames a replay recording appends to its write-ahead log, with one private
 * subclass per kind, built through the static factories. Each frame reports its kind byte, writes
 * its own payload to a DataOutputStream, can apply itself straight to an ArenaSerializer, and
 * returns a byte estimate from size(). The payload layouts written here are the ones
 * ReplayWalReader parses back, and the kind constants are the tags it switches on. A batch frame
 * must be written before it is applied, because only write encodes its records.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class ReplayFrame {
    /**
     * Kind tags name each payload layout; ReplayWalReader dispatches on the same values, so
     * renumbering one would make the reader treat existing records as another kind.
     */
    static final byte KIND_HEADER = 1;
    static final byte KIND_BLOCK = 2;
    static final byte KIND_ROUND = 3;
    static final byte KIND_TICK = 4;
    static final byte KIND_CHUNK = 5;
    /**
     * Empty records are dropped by the reader before sessions are grouped.
     */
    static final byte KIND_EMPTY = 6;
    static final byte KIND_PATCH = 7;
    static final byte KIND_EVENT = 8;
    /**
     * One length-delimited batch of external-subject records.
     */
    static final byte KIND_BATCH = 9;

    /**
     * Must be one of the KIND_ constants; the reader picks its decoder by this tag.
     */
    abstract byte kind();

    /**
     * Feeds the frame straight into an encoder, without the byte round trip through write and the
     * reader.
     */
    abstract void apply(ArenaSerializer encoder) throws IOException;

    /**
     * Writes the log payload; each layout must stay in step with its parser in ReplayWalReader.
     */
    abstract void write(DataOutputStream out) throws IOException;

    /**
     * Estimated payload bytes; for most kinds a fixed allowance plus the variable lengths, not the
     * exact count write produces.
     */
    abstract int size();

    /**
     * True by default; header, batch, block, round and empty frames override it to false, while
     * event, tick, chunk and patch frames keep true.
     */
    boolean isStandalone() {
        return true;
    }

    /**
     * Zero by default; only block frames report extra bytes, the summed encoded size of their
     * block changes.
     */
    int extraSize() {
        return 0;
    }

    /**
     * The base version ignores the argument; block frames add it to their player and entity
     * estimate.
     */
    int sizeWith(int extra) {
        return size();
    }

    /**
     * Does nothing here, and none of the frame kinds in this class overrides it.
     */
    void clear() {
    }

    static ReplayFrame fromHeader(final ReplayHeaderSource header) {
        return new HeaderFrame(header);
    }

    static ReplayFrame fromBlock(final TickFrame block) {
        return new BlockFrame(block);
    }

    static ReplayFrame fromRound(final Keyframe round) {
        return new RoundFrame(round);
    }

    static ReplayFrame fromTick(final int tick, final LegacyEventRecord tickData) {
        return new LegacyEventFrame(tick, tickData);
    }

    /**
     * The chunk frame copies the first sourceLength bytes, so the caller may reuse source
     * afterwards.
     */
    static ReplayFrame fromChunk(final int ticks, final int seq, final int flags, byte[] source, int sourceLength) {
        return new ChunkFrame(ticks, seq, flags, source, sourceLength);
    }

    /**
     * Returns one shared instance, which holds no fields.
     */
    static ReplayFrame empty() {
        return EmptyFrame.EMPTY;
    }

    /**
     * PatchFrame stores these under other names: type becomes frameId, index becomes inputCount
     * and flags becomes timeout.
     */
    static ReplayFrame fromPatch(final int type, final int tick, byte[] source,
            int sourceLength, byte[] check, int checkLength, final int index, final int flags) {
        return new PatchFrame(type, tick, source, sourceLength, check, checkLength, index, flags);
    }

    static ReplayFrame fromEvent(final int tick, final MapPatch event) {
        return new EventFrame(tick, event);
    }

    static ReplayFrame fromBatch(List<ExternalSubjectRecord> records) {
        return new BatchFrame(records);
    }

    /**
     * Layout: replay and tenant ids as two longs each, high bits first, then recording time, four
     * modified UTF-8 strings, token length or -1 with the token bytes, then arena name, min and
     * max corners and the completeness flag; readHeader reads the same order.
     */
    static void writeHeader(DataOutputStream out, ReplayHeaderSource header) throws IOException {
        ReplayHeader metadata = header.getMetadata();
        out.writeLong(metadata.getReplayId().getMostSignificantBits());
        out.writeLong(metadata.getReplayId().getLeastSignificantBits());
        out.writeLong(metadata.getTenantId().getMostSignificantBits());
        out.writeLong(metadata.getTenantId().getLeastSignificantBits());
        out.writeLong(metadata.getRecordedAt());
        out.writeUTF(metadata.getServerName());
        out.writeUTF(metadata.getGameMode());
        out.writeUTF(metadata.getMapName());
        out.writeUTF(metadata.getReplaycoreVersion());
        byte[] token = metadata.getLicenceToken();
        // -1 marks an absent token; the reader also turns a zero-length token into null, so an
        // empty token comes back as absent.
        if (token == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(token.length);
            out.write(token);
        }

        Arena arena = header.getArena();
        out.writeUTF(arena.getName());
        out.writeInt(arena.getMinX());
        out.writeInt(arena.getMinY());
        out.writeInt(arena.getMinZ());
        out.writeInt(arena.getMaxX());
        out.writeInt(arena.getMaxY());
        out.writeInt(arena.getMaxZ());
        out.writeBoolean(arena.isComplete());
    }

    /**
     * Encodes the tick into the caller's payload buffer first, because its length has to be
     * written before its bytes.
     */
    static void writeBlock(
            DataOutputStream out,
            int tick,
            long timestamp,
            boolean round,
            List<ParticleRecord> particles,
            List<EntityRecord> entities,
            List<BlockChange> changes,
            WorldState worldState,
            ByteArrayOutputStream payload) throws IOException {
        ArenaSerializer.encodeTick(payload, round, tick, particles, entities, changes, worldState);
        // This prefix of tick, timestamp and payload length is what applyWalFrame reads; the
        // timestamp is skipped there.
        out.writeInt(tick);
        out.writeLong(timestamp);
        out.writeInt(payload.size());
        payload.writeTo(out);
    }

    private static final class HeaderFrame extends ReplayFrame {
        private final ReplayHeaderSource header;

        HeaderFrame(ReplayHeaderSource header) {
            this.header = header;
        }

        @Override
        byte kind() {
            return KIND_HEADER;
        }

        @Override
        void apply(ArenaSerializer encoder) throws IOException {
            encoder.writeWorldHeader(header);
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            writeHeader(out, header);
        }

        @Override
        int size() {
            // A fixed figure that does not grow with the header's string or token lengths.
            return 128;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }

    /**
     * Carries a list of external-subject records as one length-delimited WAL payload, encoded when
     * written.
     */
    private static final class BatchFrame extends ReplayFrame {
        private final List<ExternalSubjectRecord> records;
        /**
         * Size estimate computed once from the copied records at construction.
         */
        private final int count;
        /**
         * Set by write and read by apply; null until the first successful write.
         */
        private List<byte[]> encoded;

        BatchFrame(List<ExternalSubjectRecord> records) {
            if (records == null) {
                throw new IllegalArgumentException("records must not be null");
            }
            // Copying detaches the frame from later additions or removals in the caller's list.
            ArrayList<ExternalSubjectRecord> copy = new ArrayList<ExternalSubjectRecord>(records);
            this.count = ExternalSubjectSizeEstimator.estimateBatchSize(copy);
            this.records = Collections.unmodifiableList(copy);
        }

        @Override
        byte kind() {
            return KIND_BATCH;
        }

        @Override
        void apply(ArenaSerializer encoder) throws IOException {
            // apply only replays bytes produced by write, so write must run first; otherwise apply
            // fails with an IOException.
            if (encoded == null) {
                throw new IOException("external-subject WAL payload was not encoded before apply");
            }
            for (byte[] payload : encoded) {
                // Each record reaches the encoder as its own non-round frame at tick zero, the
                // same way the reader's applyBatch replays them.
                encoder.writeFrame(payload, payload.length, false, 0);
            }
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            final int maximumDataBytes = 3_500_000;
            java.util.ArrayList<byte[]> payloads = new java.util.ArrayList<byte[]>(records.size());
            // Starts at 4 for the count prefix; each record adds 4 for its length plus its bytes,
            // so two 100-byte records total 212.
            long payloadBytes = 4L;
            for (ExternalSubjectRecord record : records) {
                byte[] encoded = SubjectRecordCodec.encode(record);
                payloadBytes += 4L + encoded.length;
                // The bound is checked before anything reaches out, so an oversized batch writes
                // nothing and leaves encoded as it was.
                if (payloadBytes > maximumDataBytes) {
                    throw new IOException("external-subject encoder exceeded its conservative batch bound");
                }
                payloads.add(encoded);
            }
            // Stored only once every record has been encoded within the bound.
            encoded = payloads;
            // Layout parsed by applyBatch: the record count, then one length-prefixed byte array
            // per record.
            out.writeInt(payloads.size());
            for (byte[] payload : payloads) {
                out.writeInt(payload.length);
                out.write(payload);
            }
        }

        @Override
        int size() {
            // Returns the construction-time estimate, not the bytes write produces.
            return count;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }

    private static final class EventFrame extends ReplayFrame {
        private final int tick;
        private final MapPatch event;

        EventFrame(int tick, MapPatch event) {
            // Rejected here because write, apply and size all dereference the event.
            if (event == null) {
                throw new IllegalArgumentException("event must not be null");
            }
            this.tick = tick;
            this.event = event;
        }

        @Override
        byte kind() {
            return KIND_EVENT;
        }

        @Override
        void apply(ArenaSerializer encoder) throws IOException {
            encoder.writeMapPatch(tick, event);
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            // Layout parsed by applyMapContent: tick, map id, recipient as two longs, scale, two
            // flags, four single-byte window values, length-prefixed compressed data, then a short
            // count and each decoration.
            out.writeInt(tick);
            out.writeInt(event.getMapId());
            out.writeLong(event.getRecipient().getMostSignificantBits());
            out.writeLong(event.getRecipient().getLeastSignificantBits());
            out.writeByte(event.getScale());
            out.writeBoolean(event.isTrackingPosition());
            out.writeBoolean(event.isLocked());
            out.writeByte(event.getStartX());
            out.writeByte(event.getStartY());
            out.writeByte(event.getWidth());
            out.writeByte(event.getHeight());
            byte[] data = event.getCompressedData();
            out.writeInt(data.length);
            out.write(data);
            List<MapPatch.MapDecoration> decorations = event.getDecorations();
            // Written as a short and read back unsigned; the reader rejects more than 256.
            out.writeShort(decorations.size());
            for (int i = 0; i < decorations.size(); i++) {
                MapPatch.MapDecoration decoration = decorations.get(i);
                out.writeUTF(decoration.getType());
                out.writeByte(decoration.getX());
                out.writeByte(decoration.getY());
                out.writeByte(decoration.getRotation());
                // The presence flag lets the name be null; the reader reads a string only when the
                // flag is true.
                out.writeBoolean(decoration.getName() != null);
                if (decoration.getName() != null) out.writeUTF(decoration.getName());
            }
        }

        @Override
        int size() {
            // 48 is an allowance over the 37 fixed bytes written; each decoration adds 12 plus the
            // character counts of its type and name.
            int bytes = 48 + event.getCompressedData().length;
            for (MapPatch.MapDecoration decoration : event.getDecorations()) {
                bytes += 12 + decoration.getType().length()
                        + (decoration.getName() == null ? 0 : decoration.getName().length());
            }
            return bytes;
        }
    }

    private static final class BlockFrame extends ReplayFrame {
        private final TickFrame block;
        /**
         * Scratch buffer handed to writeBlock for the encoded tick.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);

        BlockFrame(TickFrame block) {
            this.block = block;
        }

        @Override
        byte kind() {
            return KIND_BLOCK;
        }

        @Override
        void apply(ArenaSerializer encoder) throws IOException {
            encoder.writeTick(block);
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            // false marks a regular tick; RoundFrame passes true.
            writeBlock(
                    out,
                    block.getTick(),
                    block.getTimestamp(),
                    false,
                    block.getPlayers(),
                    block.getEntities(),
                    block.getBlockChanges(),
                    block.getWorldState(),
                    buffer);
        }

        @Override
        int size() {
            // The estimate covers players, entities and the summed block-change sizes from
            // extraSize.
            return sizeWith(extraSize());
        }

        /**
         * Example: players estimating 40 and 50 with 10 passed in give 32 + 40 + 50 + 10 = 132.
         */
        @Override
        int sizeWith(int worldStateSize) {
            int size = 32;
            List<ParticleRecord> players = block.getPlayers();
            for (int index = 0; index < players.size(); index++) {
                size += players.get(index).estimateSize();
            }
            List<EntityRecord> entities = block.getEntities();
            for (int index = 0; index < entities.size(); index++) {
                size += entities.get(index).estimateSize();
            }
            return size + worldStateSize;
        }

        @Override
        int extraSize() {
            int size = 0;
            List<BlockChange> changes = block.getBlockChanges();
            for (int index = 0; index < changes.size(); index++) {
                // Uses each change's own encoded size, summed in list order.
                size += changes.get(index).getEncodedSize();
            }
            return size;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }

    private static final class RoundFrame extends ReplayFrame {
        private final Keyframe round;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);

        RoundFrame(Keyframe round) {
            this.round = round;
        }

        @Override
        byte kind() {
            return KIND_ROUND;
        }

        @Override
        void apply(ArenaSerializer encoder) throws IOException {
            encoder.writeKeyframe(round);
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            // Round frames reuse the tick layout with the round flag set and no block changes.
            writeBlock(
                    out,
                    round.getTick(),
                    round.getTimestamp(),
                    true,
                    round.getPlayers(),
                    round.getEntities(),
                    Collections.<BlockChange>emptyList(),
                    round.getWorldState(),
                    buffer);
        }

        @Override
        int size() {
            // A base of 24, eight below the block frame's, then the same player and entity
            // estimates with no block-change term.
            int size = 24;
            List<ParticleRecord> players = round.getPlayers();
            for (int index = 0; index < players.size(); index++) {
                size += players.get(index).estimateSize();
            }
            List<EntityRecord> entities = round.getEntities();
            for (int index = 0; index < entities.size(); index++) {
                size += entities.get(index).estimateSize();
            }
            return size;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }

    private static final class LegacyEventFrame extends ReplayFrame {
        private final int ticks;
        private final LegacyEventRecord tickData;

        LegacyEventFrame(int ticks, LegacyEventRecord tickData) {
            this.ticks = ticks;
            this.tickData = tickData;
        }

        @Override
        byte kind() {
            return KIND_TICK;
        }

        @Override
        void apply(ArenaSerializer encoder) throws IOException {
            encoder.writeLegacyEvent(ticks, tickData);
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            // Same four-int prefix as a chunk frame, which is why the reader parses both kinds
            // with applyLegacyEvent; here the second and third ints are the record's kind and
            // flags.
            out.writeInt(ticks);
            out.writeInt(tickData.getKind());
            out.writeInt(tickData.getFlags());
            byte[] utf8 = tickData.getUtf8Bytes();
            out.writeInt(utf8.length);
            out.write(utf8);
        }

        @Override
        int size() {
            // A 20-byte allowance over the 16 header bytes written, plus the text bytes.
            return 20 + tickData.getUtf8Bytes().length;
        }
    }

    private static final class ChunkFrame extends ReplayFrame {
        private final int ticks;
        private final int seq;
        private final int flags;
        private final byte[] payload;
        private final int payloadLength;

        ChunkFrame(int ticks, int seq, int flags, byte[] payload, int payloadLength) {
            this.ticks = ticks;
            this.seq = seq;
            this.flags = flags;
            // Copies only the first payloadLength bytes; a negative length or one beyond the
            // source array fails here with a runtime exception.
            this.payload = new byte[payloadLength];
            System.arraycopy(payload, 0, this.payload, 0, payloadLength);
            this.payloadLength = payloadLength;
        }

        @Override
        byte kind() {
            return KIND_CHUNK;
        }

        @Override
        void apply(ArenaSerializer encoder) throws IOException {
            encoder.writeEvent(ticks, seq, flags, payload, payloadLength);
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.writeInt(ticks);
            out.writeInt(seq);
            out.writeInt(flags);
            out.writeInt(payloadLength);
            out.write(payload, 0, payloadLength);
        }

        @Override
        int size() {
            // An allowance of 20 over the 16 prefix bytes, plus the payload.
            return 20 + payloadLength;
        }
    }

    private static final class PatchFrame extends ReplayFrame {
        private final int frameId;
        private final int tick;
        private final byte[] flagBytes;
        private final int flagLength;
        private final byte[] checkBytes;
        private final int checkLength;
        private final int inputCount;
        private final int timeout;

        PatchFrame(int frameId, int tick, byte[] source, int sourceLength,
                byte[] check, int checkLength, int inputCount, int timeout) {
            this.frameId = frameId;
            this.tick = tick;
            // Both arrays are copied to their given lengths, so the caller's buffers can be
            // reused.
            this.flagBytes = new byte[sourceLength];
            System.arraycopy(source, 0, this.flagBytes, 0, sourceLength);
            this.flagLength = sourceLength;
            this.checkBytes = new byte[checkLength];
            System.arraycopy(check, 0, this.checkBytes, 0, checkLength);
            this.checkLength = checkLength;
            this.inputCount = inputCount;
            this.timeout = timeout;
        }

        @Override
        byte kind() {
            return KIND_PATCH;
        }

        @Override
        void apply(ArenaSerializer encoder) throws IOException {
            // The argument order differs from write: the tick comes before frameId here.
            encoder.writeSourcedEvent(tick, frameId, flagBytes, flagLength,
                    checkBytes, checkLength, inputCount, timeout);
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            // Layout parsed by applyAnticheatFlag; computeSpan reads the tick from the second int,
            // at offset 4.
            out.writeInt(frameId);
            out.writeInt(tick);
            out.writeInt(flagLength);
            out.write(flagBytes, 0, flagLength);
            out.writeInt(checkLength);
            out.write(checkBytes, 0, checkLength);
            out.writeInt(inputCount);
            out.writeInt(timeout);
        }

        @Override
        int size() {
            // 28 covers the 24 fixed bytes written with a margin, plus both variable arrays.
            return 28 + flagLength + checkLength;
        }
    }

    private static final class EmptyFrame extends ReplayFrame {
        /**
         * The single shared instance handed out by empty().
         */
        static final EmptyFrame EMPTY = new EmptyFrame();

        @Override
        byte kind() {
            return KIND_EMPTY;
        }

        /**
         * Applies and writes nothing; the reader discards empty records before grouping.
         */
        @Override
        void apply(ArenaSerializer encoder) {
        }

        @Override
        void write(DataOutputStream out) {
        }

        @Override
        int size() {
            return 0;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }
}
