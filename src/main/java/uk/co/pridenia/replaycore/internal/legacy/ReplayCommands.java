/*
 * Formats the chat command a player runs to open a death-cam replay, from the configured command
 * name, the replay UUID and a token.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.UUID;

public final class ReplayCommands {
    private ReplayCommands() {
        // Static utility.
    }

    public static String buildCommand(DeathCamSettings settings, UUID replayId, String token) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null");
        }
        if (replayId == null) {
            throw new IllegalArgumentException("replayId must not be null");
        }
        if (token == null || token.trim().isEmpty()) {
            throw new IllegalArgumentException("token must not be empty");
        }
        String commandName = settings.getCommandName();
        // Removes one leading slash before adding its own, so "/watch deathcam" and "watch
        // deathcam" both give "/watch deathcam <uuid> <token>".
        String normalisedCommand = commandName.startsWith("/") ? commandName.substring(1) : commandName;
        return '/' + normalisedCommand + ' ' + replayId + ' ' + token;
    }
}
