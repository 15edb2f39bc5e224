package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.pridenia.replaycore.internal.modern.ManagedMessages;
import uk.co.pridenia.replaycore.lang.Lang;
import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;

/**
 * The message catalogue the Dashboard may manage, with the shape of each message. Both lanes offer
 * the same catalogue ({@link ManagedMessages}): {@code plugin.<path>} keys are the plugin's own
 * messages, {@code recorder.<x>} keys the recorder's chat copy kept under {@code messages.<x>}. A
 * message is one {@code "text"} line or a {@code "lines"} list.
 */
public final class ManagedMessageSchema {
    private static final int MAX_LINES = 24;
    private static final int MAX_LINE_LENGTH = 512;

    private static final Map<String, MessageSchema> SCHEMAS = buildSchemas();

    private ManagedMessageSchema() {
    }

    /** Every managed message key, in catalogue order. */
    public static Set<String> messageKeys() {
        return SCHEMAS.keySet();
    }

    /** @return the schema for a message key, or null when the key is not managed */
    public static MessageSchema findSchema(String key) {
        return key == null ? null : SCHEMAS.get(key);
    }

    private static Map<String, MessageSchema> buildSchemas() {
        final Set<String> multiLinePlugin = new HashSet<>();
        for (final Lang message : Lang.values()) {
            if (message.multiLine()) {
                multiLinePlugin.add("plugin." + message.path());
            }
        }
        final Map<String, MessageSchema> schemas = new LinkedHashMap<>();
        for (final String key : ManagedMessages.messageKeys()) {
            // A list in the plugin language file or in the recorder's command copy is a "lines"
            // message; everything else is one line of text.
            final boolean lines = multiLinePlugin.contains(key)
                    || (key.startsWith("recorder.") && CommandMessages.listKeys()
                            .contains("messages." + key.substring("recorder.".length())));
            schemas.put(key, new MessageSchema(key, lines ? "lines" : "text"));
        }
        return Collections.unmodifiableMap(schemas);
    }

    /** The shape of one managed message. */
    public static final class MessageSchema {
        private final String key;
        private final String type;

        private MessageSchema(String key, String type) {
            this.key = key;
            this.type = type;
        }

        /** {@code "text"} for a single line, {@code "lines"} for a list. */
        public String getType() {
            return type;
        }

        /**
         * A text message is exactly one line, a list 1 to 24; every line is at most 512 chars of
         * safe text (no control or format characters).
         */
        public void validateTexts(List<String> texts) throws IOException {
            if (texts == null || texts.isEmpty() || texts.size() > MAX_LINES
                    || ("text".equals(type) && texts.size() != 1)) {
                throw invalid();
            }
            for (final String text : texts) {
                if (text == null || text.length() > MAX_LINE_LENGTH) {
                    throw invalid();
                }
                ManagedConfigSchema.checkSafeText(text);
            }
        }

        private IOException invalid() {
            return new IOException("ReplayCore managed message '" + key + "' is invalid");
        }
    }
}
