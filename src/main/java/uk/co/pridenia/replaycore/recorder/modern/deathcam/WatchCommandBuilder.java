/*
 * Formats the slash command a viewer runs, made of the configured command root, the replay id and
 * the token, separated by spaces.
 */
package uk.co.pridenia.replaycore.recorder.modern.deathcam;

import java.util.UUID;

/**
 * Builds the in-game watch command for viewers. The command carries only replay identity and an opaque token.
 */
public final class WatchCommandBuilder {
    private WatchCommandBuilder() {
    }

    public static String buildWatchCommand(DeathCamSettings settings, UUID replayId, String token) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null");
        }
        if (replayId == null) {
            throw new IllegalArgumentException("replayId must not be null");
        }
        if (token == null || token.trim().isEmpty()) {
            throw new IllegalArgumentException("token must not be empty");
        }

        // Strips one leading slash before adding one back, so "watch deathcam" and "/watch
        // deathcam" both give "/watch deathcam <replayId> <token>".
        String root = settings.getWatchCommand().startsWith("/")
            ? settings.getWatchCommand().substring(1)
            : settings.getWatchCommand();
        return "/" + root + " " + replayId + " " + token;
    }
}
