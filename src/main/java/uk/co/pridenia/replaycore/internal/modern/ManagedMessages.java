package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.pridenia.replaycore.lang.Lang;
import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;

/**
 * The message catalogue the Dashboard may manage, with the shape of each message.
 *
 * <p>{@code plugin.<path>} keys are the plugin's own messages ({@link Lang}); {@code recorder.<x>}
 * keys are the recorder's chat copy kept in the config under {@code messages.<x>} (the
 * {@code RecorderMessages} lines and every {@link CommandMessages} key). A message is either one
 * {@code "text"} line or a {@code "lines"} list.
 */
public final class ManagedMessages {
    /** Most lines a list message may have. */
    static final int MAX_LINES = 24;
    /** Longest line, in UTF-16 chars. */
    static final int MAX_LINE_LENGTH = 512;

    /** The recorder chat lines RecorderMessages reads, below {@code messages.}. */
    private static final String[] RECORDER_TEXT_KEYS = {
            "prefix",
            "deathcam.victim", "deathcam.victim-click-label", "deathcam.killer", "deathcam.fallback-link",
            "clip.saved", "clip.pending", "clip.failed", "clip.unavailable",
            "replays.only-players", "replays.no-permission", "replays.lookup", "replays.error",
            "replays.link-prefix", "replays.link-hover", "replays.replay-id"};

    private static final Map<String, MessageSchema> SCHEMAS = buildSchemas();

    private ManagedMessages() {
    }

    /** @return the schema for a message key, or null when the key is not managed */
    static MessageSchema get(String key) {
        return key == null ? null : SCHEMAS.get(key);
    }

    /** Every managed message key: the plugin keys, then the recorder keys. */
    public static Set<String> messageKeys() {
        return SCHEMAS.keySet();
    }

    private static Map<String, MessageSchema> buildSchemas() {
        Map<String, MessageSchema> schemas = new LinkedHashMap<String, MessageSchema>();
        for (Lang message : Lang.values()) {
            // A message shipped with several default lines is a list, as the local export writes it.
            put(schemas, "plugin." + message.path(), message.multiLine() ? "lines" : "text");
        }
        for (String key : RECORDER_TEXT_KEYS) {
            put(schemas, "recorder." + key, "text");
        }
        for (String key : CommandMessages.stringKeys()) {
            put(schemas, "recorder." + key.substring("messages.".length()), "text");
        }
        for (String key : CommandMessages.listKeys()) {
            put(schemas, "recorder." + key.substring("messages.".length()), "lines");
        }
        return Collections.unmodifiableMap(schemas);
    }

    private static void put(Map<String, MessageSchema> schemas, String key, String type) {
        schemas.put(key, new MessageSchema(key, type));
    }

    /** The shape of one managed message. */
    static final class MessageSchema {
        private final String key;
        private final String type;

        private MessageSchema(String key, String type) {
            this.key = key;
            this.type = type;
        }

        /** {@code "text"} for a single line, {@code "lines"} for a list. */
        String getType() {
            return type;
        }

        /**
         * A text message is exactly one line; a list has 1 to 24. Every line is at most 512
         * chars of safe text (no control or format characters).
         */
        void validate(List<String> lines) throws IOException {
            if (lines == null || lines.isEmpty() || lines.size() > MAX_LINES
                    || ("text".equals(type) && lines.size() != 1)) {
                throw invalid();
            }
            for (String line : lines) {
                if (line == null || line.length() > MAX_LINE_LENGTH) {
                    throw invalid();
                }
                ManagedConfigSchema.validateSafeText(line);
            }
        }

        private IOException invalid() {
            return new IOException("ReplayCore managed message '" + key + "' is invalid");
        }
    }
}
