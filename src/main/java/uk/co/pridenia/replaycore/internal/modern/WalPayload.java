/*
 * Defines the typed record bodies that the write-ahead log stores and later replays. Each subclass
 * supplies a one-byte type tag, encode to serialise its body for WalWriter.append, apply to pass
 * the same content to an EventsBinWriter, and an encodedSize estimate. Callers obtain instances
 * only through the static factories. The tag goes into the record header, and WalFileReader treats
 * TYPE_TERMINATOR records as the commit marker for a subject id. The records payload must be
 * encoded before it is applied, because apply reuses the frames that encode builds.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** One typed WAL record body. */
abstract class WalPayload {

    /**
     * Written as each record's type byte, so files already on disk depend on these values; the
     * reader checks TYPE_TERMINATOR.
     */
    static final byte TYPE_SESSION = 1;
    static final byte TYPE_BATCH = 2;
    static final byte TYPE_CHECKPOINT = 3;
    static final byte TYPE_ATTACHMENT = 4;
    static final byte TYPE_BYTES = 5;
    static final byte TYPE_TERMINATOR = 6;
    static final byte TYPE_FRAMED = 7;
    static final byte TYPE_EVENT = 8;
    static final byte TYPE_RECORDS = 9;

    abstract byte type();

    /** Applies this payload to the given writer. */
    abstract void apply(EventsBinWriter writer) throws IOException;

    /** Serialises this payload body to the WAL. */
    abstract void encode(DataOutputStream out) throws IOException;

    /** Best-effort encoded size in bytes. */
    abstract int encodedSize();

    /** Size portion that can be accounted separately; zero by default. */
    int extraSize() {
        // Only BatchPayload overrides this; it returns the summed block-change sizes.
        return 0;
    }

    /** Encoded size given an explicit extra portion. */
    int sizeWith(int extra) {
        // This base version ignores extra and returns encodedSize(); BatchPayload adds extra to
        // its player and entity estimate instead.
        return encodedSize();
    }

    /**
     * true by default; the session, batch, checkpoint, terminator and records payloads return
     * false, while the attachment, bytes, framed and event payloads keep true.
     */
    boolean isStandalone() {
        return true;
    }

    void release() {}

    static WalPayload ofSession(ReplayWorld world) {
        return new SessionPayload(world);
    }

    static WalPayload ofBatch(TickSnapshot batch) {
        return new BatchPayload(batch);
    }

    static WalPayload ofCheckpoint(Keyframe keyframe) {
        return new CheckpointPayload(keyframe);
    }

    static WalPayload ofAttachment(int tick, RawEvent attachment) {
        return new AttachmentPayload(tick, attachment);
    }

    /**
     * Only the first length bytes of body are copied, so the caller may reuse its array once this
     * returns.
     */
    static WalPayload ofBytes(int tick, int seq, int type, byte[] body, int length) {
        return new BytesPayload(tick, seq, type, body, length);
    }

    /** The empty commit marker. The shared instance is safe because it writes no body. */
    static WalPayload terminator() {
        return TerminatorPayload.INSTANCE;
    }

    static WalPayload ofFramed(int tick, int seq, byte[] header, int headerLength, byte[] body,
            int bodyLength, int sourceType, int readyTailOffset) {
        return new FramedPayload(tick, seq, header, headerLength, body, bodyLength, sourceType,
                readyTailOffset);
    }

    /** A map-event record. The patch is held by reference. */
    static WalPayload ofEvent(int tick, MapPatch patch) {
        return new EventPayload(tick, patch);
    }

    /** An external-subject batch whose records are encoded one by one when the payload is encoded. */
    static WalPayload ofRecords(java.util.List<ExternalSubjectRecord> records) {
        return new RecordsPayload(records);
    }

    /**
     * Layout: replay id and tenant id as two longs each, start time, four UTF strings and the
     * licence token, then the arena's world name, six int bounds and its closed flag. writeUTF
     * throws for any string whose modified UTF-8 form exceeds 65535 bytes.
     */
    static void writeSession(DataOutputStream out, ReplayWorld world) throws IOException {
        ReplayHeader m = world.getMetadata();
        out.writeLong(m.getReplayId().getMostSignificantBits());
        out.writeLong(m.getReplayId().getLeastSignificantBits());
        out.writeLong(m.getTenantId().getMostSignificantBits());
        out.writeLong(m.getTenantId().getLeastSignificantBits());
        out.writeLong(m.getStartedAt());
        out.writeUTF(m.getServerName());
        out.writeUTF(m.getGameMode());
        out.writeUTF(m.getMapName());
        out.writeUTF(m.getReplaycoreVersion());
        byte[] token = m.getLicenceToken();
        // -1 marks a missing token, so a reader can tell it apart from an empty token, which is
        // written as length 0.
        if (token == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(token.length);
            out.write(token);
        }

        Arena arena = world.getArena();
        out.writeUTF(arena.getWorldName());
        out.writeInt(arena.getMinX());
        out.writeInt(arena.getMaxX());
        out.writeInt(arena.getMinY());
        out.writeInt(arena.getMaxY());
        out.writeInt(arena.getMinZ());
        out.writeInt(arena.getMaxZ());
        out.writeBoolean(arena.isClosed());
    }

    /**
     * The tick body is encoded into scratch first because its byte count has to be written before
     * the bytes: tick int, time long, length int, then the body.
     */
    static void writeBatch(DataOutputStream out, int tick, long time, boolean keyframe,
            List<ReplayMetadata> health, List<EntityDefinition> entities, List<BinaryRecord> blocks,
            WorldState world, ByteArrayOutputStream scratch) throws IOException {
        EventsBinWriter.encodeTickWithOptions(scratch, keyframe, tick, health, entities, blocks, world);
        out.writeInt(tick);
        out.writeLong(time);
        out.writeInt(scratch.size());
        scratch.writeTo(out);
    }

    private static final class SessionPayload extends WalPayload {

        private final ReplayWorld world;

        SessionPayload(ReplayWorld world) {
            this.world = world;
        }

        @Override
        byte type() {
            return TYPE_SESSION;
        }

        @Override
        void apply(EventsBinWriter writer) throws IOException {
            writer.writeHeader(world);
        }

        @Override
        void encode(DataOutputStream out) throws IOException {
            writeSession(out, world);
        }

        @Override
        int encodedSize() {
            return 128;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }

    private static final class BatchPayload extends WalPayload {

        private final TickSnapshot batch;
        /**
         * Scratch buffer for writeBatch owned by this payload; it starts at 512 bytes and grows as
         * needed.
         */
        private final ByteArrayOutputStream scratch = new ByteArrayOutputStream(512);

        BatchPayload(TickSnapshot batch) {
            this.batch = batch;
        }

        @Override
        byte type() {
            return TYPE_BATCH;
        }

        @Override
        void apply(EventsBinWriter writer) throws IOException {
            writer.writeTickFrame(batch);
        }

        @Override
        void encode(DataOutputStream out) throws IOException {
            // Ordinary ticks are written with the keyframe flag false and include their block
            // changes.
            writeBatch(out, batch.getTickIndex(), batch.getTimestamp(), false, batch.getPlayers(),
                    batch.getEntities(), batch.getBlockChanges(), batch.getEnvironment(), scratch);
        }

        /**
         * Estimate: 32 fixed bytes, plus each player's and each entity's own estimate, plus extra.
         * Example: two players at 40 each, no entities and block changes totalling 100 give 32 +
         * 80 + 100 = 212.
         */
        @Override
        int sizeWith(int extra) {
            int size = 32;
            List<ReplayMetadata> players = batch.getPlayers();
            for (int i = 0; i < players.size(); i++) {
                size += players.get(i).estimateSize();
            }
            List<EntityDefinition> entities = batch.getEntities();
            for (int i = 0; i < entities.size(); i++) {
                size += entities.get(i).estimateSerializedSize();
            }
            return size + extra;
        }

        @Override
        int encodedSize() {
            return sizeWith(extraSize());
        }

        /**
         * Block changes are summed here on their own so their share can be passed to sizeWith
         * separately.
         */
        @Override
        int extraSize() {
            int size = 0;
            List<BinaryRecord> events = batch.getBlockChanges();
            for (int i = 0; i < events.size(); i++) {
                size += events.get(i).encodedSize();
            }
            return size;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }

    private static final class CheckpointPayload extends WalPayload {

        private final Keyframe keyframe;
        private final ByteArrayOutputStream scratch = new ByteArrayOutputStream(512);

        CheckpointPayload(Keyframe keyframe) {
            this.keyframe = keyframe;
        }

        @Override
        byte type() {
            return TYPE_CHECKPOINT;
        }

        @Override
        void apply(EventsBinWriter writer) throws IOException {
            writer.writeSnapshot(keyframe);
        }

        @Override
        void encode(DataOutputStream out) throws IOException {
            // Written with the keyframe flag true, with no block changes, and with the keyframe's
            // extras in the world slot.
            writeBatch(out, keyframe.getTick(), keyframe.getTime(), true, keyframe.getPlayers(),
                    keyframe.getEntities(), Collections.<BinaryRecord>emptyList(),
                    keyframe.getExtras(), scratch);
        }

        @Override
        int encodedSize() {
            // Same shape as the batch estimate, but with a 24-byte base and no block-change share.
            int size = 24;
            List<ReplayMetadata> players = keyframe.getPlayers();
            for (int i = 0; i < players.size(); i++) {
                size += players.get(i).estimateSize();
            }
            List<EntityDefinition> entities = keyframe.getEntities();
            for (int i = 0; i < entities.size(); i++) {
                size += entities.get(i).estimateSerializedSize();
            }
            return size;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }

    /** The empty commit marker. Stateless, so one instance is shared. */
    private static final class TerminatorPayload extends WalPayload {

        /**
         * encode writes nothing, so each terminator record is exactly 29 bytes, the reader's
         * minimum record size.
         */
        static final TerminatorPayload INSTANCE = new TerminatorPayload();

        @Override
        byte type() {
            return TYPE_TERMINATOR;
        }

        @Override
        void apply(EventsBinWriter writer) {}

        @Override
        void encode(DataOutputStream out) {}

        @Override
        int encodedSize() {
            return 0;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }

    private static final class AttachmentPayload extends WalPayload {

        private final int tick;
        private final RawEvent attachment;

        AttachmentPayload(int tick, RawEvent attachment) {
            this.tick = tick;
            this.attachment = attachment;
        }

        @Override
        byte type() {
            return TYPE_ATTACHMENT;
        }

        @Override
        void apply(EventsBinWriter writer) throws IOException {
            writer.writeCustomEvent(tick, attachment);
        }

        @Override
        void encode(DataOutputStream out) throws IOException {
            // Body: tick, kind, subtype, data length, then the data; encodedSize uses 20 as the
            // fixed part of its estimate.
            out.writeInt(tick);
            out.writeInt(attachment.getKind());
            out.writeInt(attachment.getSubtype());
            byte[] data = attachment.getBytes();
            out.writeInt(data.length);
            out.write(data);
        }

        @Override
        int encodedSize() {
            return 20 + attachment.getBytes().length;
        }
    }

    private static final class BytesPayload extends WalPayload {

        private final int tick;
        private final int seq;
        private final int type;
        private final byte[] body;
        private final int length;

        BytesPayload(int tick, int seq, int type, byte[] body, int length) {
            this.tick = tick;
            this.seq = seq;
            this.type = type;
            // The copy is exactly length bytes long; a length larger than body.length makes
            // arraycopy throw IndexOutOfBoundsException.
            this.body = new byte[length];
            System.arraycopy(body, 0, this.body, 0, length);
            this.length = length;
        }

        @Override
        byte type() {
            return TYPE_BYTES;
        }

        @Override
        void apply(EventsBinWriter writer) throws IOException {
            writer.writeRawEvent(tick, seq, type, body, length);
        }

        @Override
        void encode(DataOutputStream out) throws IOException {
            // Body: tick, seq, type and length as ints, then exactly length body bytes.
            out.writeInt(tick);
            out.writeInt(seq);
            out.writeInt(type);
            out.writeInt(length);
            out.write(body, 0, length);
        }

        @Override
        int encodedSize() {
            return 20 + length;
        }
    }

    private static final class FramedPayload extends WalPayload {

        private final int tick;
        private final int seq;
        private final byte[] header;
        private final int headerLength;
        private final byte[] body;
        private final int bodyLength;
        private final int sourceType;
        private final int readyTailOffset;

        FramedPayload(int tick, int seq, byte[] header, int headerLength, byte[] body,
                int bodyLength, int sourceType, int readyTailOffset) {
            this.tick = tick;
            this.seq = seq;
            // Header and body are each copied into arrays trimmed to their given lengths, so this
            // payload no longer depends on the caller's buffers.
            this.header = new byte[headerLength];
            System.arraycopy(header, 0, this.header, 0, headerLength);
            this.headerLength = headerLength;
            this.body = new byte[bodyLength];
            System.arraycopy(body, 0, this.body, 0, bodyLength);
            this.bodyLength = bodyLength;
            this.sourceType = sourceType;
            this.readyTailOffset = readyTailOffset;
        }

        @Override
        byte type() {
            return TYPE_FRAMED;
        }

        @Override
        void apply(EventsBinWriter writer) throws IOException {
            writer.writeSourcedEvent(tick, seq, header, headerLength, body, bodyLength,
                    sourceType, readyTailOffset);
        }

        @Override
        void encode(DataOutputStream out) throws IOException {
            // Each length is written ahead of its bytes, and the source type and ready-tail offset
            // follow the body.
            out.writeInt(tick);
            out.writeInt(seq);
            out.writeInt(headerLength);
            out.write(header, 0, headerLength);
            out.writeInt(bodyLength);
            out.write(body, 0, bodyLength);
            out.writeInt(sourceType);
            out.writeInt(readyTailOffset);
        }

        @Override
        int encodedSize() {
            return 28 + headerLength + bodyLength;
        }
    }

    private static final class EventPayload extends WalPayload {

        private final int tick;
        private final MapPatch patch;

        EventPayload(int tick, MapPatch patch) {
            // A null patch is rejected here, so it fails at construction instead of later inside
            // encode or apply.
            if (patch == null) {
                throw new IllegalArgumentException("event must not be null");
            }
            this.tick = tick;
            this.patch = patch;
        }

        @Override
        byte type() {
            return TYPE_EVENT;
        }

        @Override
        void apply(EventsBinWriter writer) throws IOException {
            writer.writeCombatEvent(tick, patch);
        }

        @Override
        void encode(DataOutputStream out) throws IOException {
            out.writeInt(tick);
            // After the tick and map id come the recipient UUID as two longs and then the
            // single-byte fields; writeByte keeps only the low eight bits of each value.
            out.writeInt(patch.getMapId());
            out.writeLong(patch.getRecipient().getMostSignificantBits());
            out.writeLong(patch.getRecipient().getLeastSignificantBits());
            out.writeByte(patch.getScale());
            out.writeBoolean(patch.isLocked());
            out.writeBoolean(patch.isTrackingPosition());
            out.writeByte(patch.getX());
            out.writeByte(patch.getY());
            out.writeByte(patch.getWidth());
            out.writeByte(patch.getHeight());
            byte[] data = patch.getData();
            out.writeInt(data.length);
            out.write(data);
            java.util.List<MapPatch.MapDecoration> decorations = patch.getDecorations();
            // writeShort keeps only the low 16 bits, so the count is exact for up to 65535
            // decorations.
            out.writeShort(decorations.size());
            for (int i = 0; i < decorations.size(); i++) {
                MapPatch.MapDecoration decoration = decorations.get(i);
                out.writeUTF(decoration.getType());
                out.writeByte(decoration.getX());
                out.writeByte(decoration.getY());
                out.writeByte(decoration.getRotation());
                // The presence flag comes before the optional name and tells a reader whether a
                // UTF string follows.
                out.writeBoolean(decoration.getName() != null);
                if (decoration.getName() != null) {
                    out.writeUTF(decoration.getName());
                }
            }
        }

        @Override
        int encodedSize() {
            // Estimate: 48 fixed bytes plus the map data, plus 12 per decoration and the character
            // counts of its type and name. Example: 100 data bytes and one decoration with a
            // 5-character type and no name give 48 + 100 + 12 + 5 = 165.
            int size = 48 + patch.getData().length;
            for (MapPatch.MapDecoration decoration : patch.getDecorations()) {
                size += 12 + decoration.getType().length()
                        + (decoration.getName() == null ? 0 : decoration.getName().length());
            }
            return size;
        }
    }

    private static final class RecordsPayload extends WalPayload {

        /**
         * Read-only view of a private copy taken at construction, so later changes to the caller's
         * list do not affect encoding.
         */
        private final java.util.List<ExternalSubjectRecord> records;
        /**
         * Estimated once at construction and returned unchanged by encodedSize.
         */
        private final int size;
        // Filled in by encode(); apply() requires it.
        private java.util.List<byte[]> encoded;

        RecordsPayload(java.util.List<ExternalSubjectRecord> records) {
            if (records == null) {
                throw new IllegalArgumentException("records must not be null");
            }
            java.util.ArrayList<ExternalSubjectRecord> copy =
                    new java.util.ArrayList<ExternalSubjectRecord>(records);
            this.size = WalPayloadSizer.estimateBatchSize(copy);
            this.records = java.util.Collections.unmodifiableList(copy);
        }

        @Override
        byte type() {
            return TYPE_RECORDS;
        }

        @Override
        void apply(EventsBinWriter writer) throws IOException {
            if (encoded == null) {
                throw new IOException("external-subject WAL payload was not encoded before apply");
            }
            for (byte[] bytes : encoded) {
                writer.writeFrame(bytes, bytes.length, false, 0);
            }
        }

        @Override
        void encode(DataOutputStream out) throws IOException {
            java.util.ArrayList<byte[]> frames = new java.util.ArrayList<byte[]>(records.size());
            // Starts at 4 for the frame-count int, and each frame adds its 4-byte length prefix
            // plus its bytes. The 3,500,000 cap is below the reader's 4 MiB record limit, which
            // leaves room for record overhead. Example: 1,000 records of 3,000 bytes total 4 +
            // 1,000 × 3,004 = 3,004,004, which passes.
            long total = 4L;
            for (ExternalSubjectRecord record : records) {
                byte[] payload = SubjectRecordEncoder.encode(record);
                total += 4L + payload.length;
                if (total > 3_500_000L) {
                    // Thrown before anything reaches out and before encoded is set, so a failed
                    // encode leaves no partial body and apply still refuses to run.
                    throw new IOException("external-subject encoder exceeded its conservative batch bound");
                }
                frames.add(payload);
            }
            // Saved so apply can write the same frames without encoding the records a second time.
            encoded = frames;
            out.writeInt(frames.size());
            for (byte[] payload : frames) {
                out.writeInt(payload.length);
                out.write(payload);
            }
        }

        @Override
        int encodedSize() {
            return size;
        }

        @Override
        boolean isStandalone() {
            return false;
        }
    }
}
