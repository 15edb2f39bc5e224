/*
 * Builds UTF-8 JSON bodies for death-cam frames by hand: encodeHeader writes one object that
 * describes a replay stream, and FrameJsonBuilder collects entity and block events into an array.
 * Shared static helpers write keys, escaped strings and numbers. Keys and event type names are
 * internal literals written without escaping, while string values pass through writeEscaped.
 * MarkerLayer encodes each body here before it packs and queues it.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;

public final class FrameJsonEncoder {
    private FrameJsonEncoder() {
    }

    /**
     * Writes tenant_id, replay_id, tick_rate, recording_lane, centre_x and centre_z in that order;
     * null strings become empty strings and the ints are written as plain integers.
     */
    public static byte[] encodeHeader(String tenantId, String replayId, int tickRate, String recordingLane, int centreX, int centreZ) {
        StringBuilder builder = new StringBuilder(160);
        builder.append('{');
        writeStringField(builder, "tenant_id", tenantId).append(',');
        writeStringField(builder, "replay_id", replayId).append(',');
        writeLongField(builder, "tick_rate", tickRate).append(',');
        writeStringField(builder, "recording_lane", recordingLane == null ? "" : recordingLane).append(',');
        writeLongField(builder, "centre_x", centreX).append(',');
        writeLongField(builder, "centre_z", centreZ);
        builder.append('}');
        return toBytes(builder);
    }

    /**
     * Mutable, single-use and not thread-safe builder. Events keep their call order, and toBytes
     * does not reset the buffer, so a later call also returns the earlier events.
     */
    public static final class FrameJsonBuilder {
        private final StringBuilder buffer = new StringBuilder(256);
        /**
         * True until the first event is appended; it drives both comma placement and isEmpty.
         */
        private boolean first = true;

        /**
         * Puts a comma before every event except the first, giving {...},{...} inside the array.
         */
        private void separate() {
            if (first) {
                first = false;
            } else {
                buffer.append(',');
            }
        }

        private FrameJsonBuilder appendEntity(
                String type,
                String entityId,
                String entityType,
                double x,
                double y,
                double z,
                double vx,
                double vy,
                double vz) {
            separate();
            buffer.append('{');
            // type comes only from addSpawn and addMove, so it is written raw.
            writeKey(buffer, "type").append('"').append(type).append("\",");
            writeStringField(buffer, "entity_id", entityId).append(',');
            writeStringField(buffer, "entity_type", entityType).append(',');
            writeDoubleField(buffer, "x", x).append(',');
            writeDoubleField(buffer, "y", y).append(',');
            writeDoubleField(buffer, "z", z).append(',');
            writeDoubleField(buffer, "vx", vx).append(',');
            writeDoubleField(buffer, "vy", vy).append(',');
            writeDoubleField(buffer, "vz", vz);
            buffer.append('}');
            return this;
        }

        public FrameJsonBuilder addSpawn(String entityId, String entityType, double x, double y, double z, double vx, double vy, double vz) {
            return appendEntity("entity_spawn", entityId, entityType, x, y, z, vx, vy, vz);
        }

        public FrameJsonBuilder addMove(String entityId, String entityType, double x, double y, double z, double vx, double vy, double vz) {
            return appendEntity("entity_move", entityId, entityType, x, y, z, vx, vy, vz);
        }

        public FrameJsonBuilder addDespawn(String entityId) {
            separate();
            buffer.append('{');
            writeKey(buffer, "type").append("\"entity_despawn\",");
            writeStringField(buffer, "entity_id", entityId);
            buffer.append('}');
            return this;
        }

        public FrameJsonBuilder addBlockChange(double x, double y, double z, long blockStateId) {
            separate();
            buffer.append('{');
            writeKey(buffer, "type").append("\"block_change\",");
            writeDoubleField(buffer, "x", x).append(',');
            writeDoubleField(buffer, "y", y).append(',');
            writeDoubleField(buffer, "z", z).append(',');
            // The mask keeps the low 32 bits as an unsigned value, so -1 is written as 4294967295.
            writeKey(buffer, "block_state_id").append(blockStateId & 0xFFFFFFFFL);
            buffer.append('}');
            return this;
        }

        public boolean isEmpty() {
            return first;
        }

        /**
         * Wraps the events in brackets; with no events the result is an empty array.
         */
        public byte[] toBytes() {
            StringBuilder builder = new StringBuilder(buffer.length() + 2);
            builder.append('[').append(buffer).append(']');
            return FrameJsonEncoder.toBytes(builder);
        }
    }

    private static StringBuilder writeStringField(StringBuilder builder, String key, String value) {
        writeKey(builder, key);
        builder.append('"');
        writeEscaped(builder, value == null ? "" : value);
        builder.append('"');
        return builder;
    }

    private static StringBuilder writeLongField(StringBuilder builder, String key, long value) {
        return writeKey(builder, key).append(value);
    }

    /**
     * JSON has no NaN or Infinity literals, so non-finite values become 0. Finite values go
     * through Double.toString, which can emit exponent form such as 1.0E10, still a valid JSON
     * number.
     */
    private static StringBuilder writeDoubleField(StringBuilder builder, String key, double value) {
        writeKey(builder, key);
        builder.append(Double.isFinite(value) ? Double.toString(value) : "0");
        return builder;
    }

    private static StringBuilder writeKey(StringBuilder builder, String key) {
        return builder.append('"').append(key).append("\":");
    }

    /**
     * Escapes the quote, the backslash and the named control characters, and writes any other
     * character below 0x20 as a backslash-u escape with four lowercase hex digits. Every other
     * character, non-ASCII included, is copied as is.
     */
    private static void writeEscaped(StringBuilder builder, String value) {
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        builder.append(String.format("\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
            }
        }
    }

    /**
     * Non-ASCII characters left unescaped by writeEscaped are encoded here as UTF-8.
     */
    private static byte[] toBytes(StringBuilder builder) {
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }
}
