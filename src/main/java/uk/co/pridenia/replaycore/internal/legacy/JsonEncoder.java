/*
 * Builds small JSON documents by hand into a StringBuilder and returns them as UTF-8 bytes.
 * encodeFrameHeader writes one object describing a replay, and EntityEventBuilder collects entity
 * and block events into a JSON array. Every string value goes through a single escaping routine,
 * and non-finite doubles are written as 0 so the output always stays valid JSON.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;

public final class JsonEncoder {

    /**
     * Appends events one after another and only adds the surrounding brackets in toBytes; one
     * builder is meant for a single frame.
     */
    public static final class EntityEventBuilder {
        private final StringBuilder json = new StringBuilder(256);
        /**
         * Stays true until the first event is written, which lets the separator logic skip the
         * leading comma.
         */
        private boolean empty = true;

        public EntityEventBuilder spawn(String entityId, String entityType, double x, double y, double z, double vx, double vy, double vz) {
            return appendEntityEvent("entity_spawn", entityId, entityType, x, y, z, vx, vy, vz);
        }

        public EntityEventBuilder move(String entityId, String entityType, double x, double y, double z, double vx, double vy, double vz) {
            return appendEntityEvent("entity_move", entityId, entityType, x, y, z, vx, vy, vz);
        }

        public EntityEventBuilder despawn(String entityId) {
            appendSeparator();
            json.append('{');
            writeKey(json, "type").append("\"entity_despawn\",");
            writeStringField(json, "entity_id", entityId);
            json.append('}');
            return this;
        }

        public EntityEventBuilder blockChange(double x, double y, double z, long blockId) {
            appendSeparator();
            json.append('{');
            writeKey(json, "type").append("\"block_change\",");
            writeDoubleField(json, "x", x).append(',');
            writeDoubleField(json, "y", y).append(',');
            writeDoubleField(json, "z", z).append(',');
            // Masking with 0xFFFFFFFF writes the id as an unsigned 32-bit number, so -1 appears as
            // 4294967295 and higher bits are dropped.
            writeKey(json, "block_state_id").append(blockId & 0xFFFFFFFFL);
            json.append('}');
            return this;
        }

        /**
         * The type string is written without escaping, so it must be a plain literal such as
         * entity_spawn or entity_move.
         */
        private EntityEventBuilder appendEntityEvent(String type, String entityId, String entityType, double x, double y, double z, double vx, double vy, double vz) {
            appendSeparator();
            json.append('{');
            writeKey(json, "type").append('"').append(type).append("\",");
            writeStringField(json, "entity_id", entityId).append(',');
            writeStringField(json, "entity_type", entityType).append(',');
            writeDoubleField(json, "x", x).append(',');
            writeDoubleField(json, "y", y).append(',');
            writeDoubleField(json, "z", z).append(',');
            writeDoubleField(json, "vx", vx).append(',');
            writeDoubleField(json, "vy", vy).append(',');
            writeDoubleField(json, "vz", vz);
            json.append('}');
            return this;
        }

        /**
         * Every event method calls this before writing its object, so events are separated by
         * commas with none before the first.
         */
        private void appendSeparator() {
            if (empty) {
                empty = false;
                return;
            }
            json.append(',');
        }

        public boolean isEmpty() {
            return empty;
        }

        /**
         * Builds a new array each time without clearing the builder, so toBytes can be called
         * repeatedly; a builder with no events gives "[]".
         */
        public byte[] toBytes() {
            StringBuilder wrapper = new StringBuilder(json.length() + 2);
            wrapper.append('[').append(json).append(']');
            return toUtf8Bytes(wrapper);
        }
    }

    private JsonEncoder() {
        // Static utility.
    }

    /**
     * The int fields are written as JSON integers, and a null tenant or replay id becomes an empty
     * string rather than null.
     */
    public static byte[] encodeFrameHeader(
            String tenantId,
            String replayId,
            int tickRate,
            String recordingLane,
            int centreX,
            int centreZ
    ) {
        StringBuilder builder = new StringBuilder(160);
        builder.append('{');
        writeStringField(builder, "tenant_id", tenantId).append(',');
        writeStringField(builder, "replay_id", replayId).append(',');
        writeLongField(builder, "tick_rate", tickRate).append(',');
        writeStringField(builder, "recording_lane", recordingLane == null ? "" : recordingLane).append(',');
        writeLongField(builder, "centre_x", centreX).append(',');
        writeLongField(builder, "centre_z", centreZ);
        builder.append('}');
        return toUtf8Bytes(builder);
    }

    /**
     * Keys are written without escaping and must be plain literals; only values are escaped.
     */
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

    private static StringBuilder writeDoubleField(StringBuilder builder, String key, double value) {
        writeKey(builder, key);
        // JSON has no NaN or Infinity, so those values are written as 0.
        builder.append(Double.isFinite(value) ? Double.toString(value) : "0");
        return builder;
    }

    private static StringBuilder writeKey(StringBuilder builder, String key) {
        // Returns the builder so callers can chain the value straight after the colon.
        return builder.append('"').append(key).append("\":");
    }

    private static void writeEscaped(StringBuilder builder, String value) {
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            switch (current) {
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
                    if (current < 0x20) {
                        builder.append(String.format("\\u%04x", Integer.valueOf((int) current)));
                    } else {
                        builder.append(current);
                    }
                    break;
            }
        }
    }

    private static byte[] toUtf8Bytes(StringBuilder builder) {
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }
}
