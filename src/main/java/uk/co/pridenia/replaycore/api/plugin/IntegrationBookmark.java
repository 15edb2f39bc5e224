package uk.co.pridenia.replaycore.api.plugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A marked moment supplied by an integration (a game mode, an anticheat, ReplayCore itself).
 */
public final class IntegrationBookmark {
    private final String source;
    private final String type;
    private final Severity severity;
    private final UUID playerUuid;
    private final String playerName;
    private final String arenaId;
    private final String message;
    private final Map<String, String> metadata;

    /** How prominently a bookmark is shown. */
    public enum Severity {
        INFO,
        WARNING,
        RED
    }

    /**
     * @param source integration that produced the bookmark
     * @param type bookmark type, e.g. "death_cam"
     * @param severity display severity
     * @param playerUuid player concerned; may be null
     * @param playerName name of that player; may be null
     * @param arenaId arena the bookmark belongs to; may be null
     * @param message human-readable text; may be null
     * @param metadata extra key/value pairs; null is treated as empty
     */
    public IntegrationBookmark(final String source, final String type, final Severity severity,
            final UUID playerUuid, final String playerName, final String arenaId, final String message,
            final Map<String, String> metadata) {
        this.source = source;
        this.type = type;
        this.severity = severity;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.arenaId = arenaId;
        this.message = message;
        this.metadata = metadata == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }

    public String source() {
        return source;
    }

    public String type() {
        return type;
    }

    public Severity severity() {
        return severity;
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    public String playerName() {
        return playerName;
    }

    public String arenaId() {
        return arenaId;
    }

    public String message() {
        return message;
    }

    /** @return immutable metadata, never null */
    public Map<String, String> metadata() {
        return metadata;
    }

    /**
     * Appends the bookmark as one JSON object, the payload of a bookmark frame. Null fields and an
     * empty metadata map are left out.
     */
    public void appendPayloadTo(final StringBuilder out) {
        out.append('{');
        boolean first = appendField(out, true, "source", source);
        first = appendField(out, first, "type", type);
        first = appendField(out, first, "severity", severity == null ? null : severity.name());
        first = appendField(out, first, "player_uuid", playerUuid == null ? null : playerUuid.toString());
        first = appendField(out, first, "player_name", playerName);
        first = appendField(out, first, "arena_id", arenaId);
        first = appendField(out, first, "message", message);
        if (!metadata.isEmpty()) {
            out.append(first ? "" : ",").append("\"metadata\":{");
            boolean firstEntry = true;
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                firstEntry = appendField(out, firstEntry, entry.getKey(), entry.getValue());
            }
            out.append('}');
        }
        out.append('}');
    }

    private static boolean appendField(final StringBuilder out, final boolean first, final String key,
            final String value) {
        if (key == null || value == null) {
            return first;
        }
        if (!first) {
            out.append(',');
        }
        appendString(out, key);
        out.append(':');
        appendString(out, value);
        return false;
    }

    private static void appendString(final StringBuilder out, final String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
