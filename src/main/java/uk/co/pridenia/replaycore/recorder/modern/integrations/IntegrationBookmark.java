package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Map;
import java.util.UUID;

/**
 * A marked moment an integration (a game mode, an anticheat, the death-cam) hands the capture
 * sinks. The recorded payload is the developer API's bookmark JSON, so both kinds of bookmark read
 * the same in a replay.
 */
public final class IntegrationBookmark {

    /** How prominently a bookmark is shown. */
    public enum Severity {
        INFO,
        WARNING,
        RED
    }

    private final uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark value;

    /**
     * @param source integration that produced the bookmark
     * @param type bookmark type, e.g. "arena_start"
     * @param severity display severity
     * @param playerUuid player concerned; may be null
     * @param playerName name of that player; may be null
     * @param arenaId arena the bookmark belongs to; may be null
     * @param message human-readable text; may be null
     * @param metadata extra key/value pairs; may be null
     */
    public IntegrationBookmark(final String source, final String type, final Severity severity,
            final UUID playerUuid, final String playerName, final String arenaId, final String message,
            final Map<String, String> metadata) {
        this.value = new uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark(source, type,
                severity == null ? null
                        : uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark.Severity.valueOf(severity.name()),
                playerUuid, playerName, arenaId, message, metadata);
    }

    public String type() {
        return value.type();
    }

    /** Appends the bookmark as one JSON object, the payload of a bookmark frame. */
    public void appendPayloadTo(final StringBuilder out) {
        value.appendPayloadTo(out);
    }
}
