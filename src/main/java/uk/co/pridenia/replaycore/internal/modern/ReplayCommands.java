/*
 * Formats the chat command that opens a death-cam replay from the watch label, the replay id and
 * the session token.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.UUID;

public final class ReplayCommands {
    private ReplayCommands() {
    }

    public static String buildCommand(WebLinkSettings settings, UUID replayId, String token) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null");
        }
        if (replayId == null) {
            throw new IllegalArgumentException("replayId must not be null");
        }
        if (token == null || token.trim().isEmpty()) {
            throw new IllegalArgumentException("token must not be empty");
        }
        String label = settings.getWatchLabel();
        // One leading slash is stripped and one is added back, so "watch deathcam" and "/watch
        // deathcam" both give "/watch deathcam <id> <token>".
        if (label.startsWith("/")) {
            label = label.substring(1);
        }
        return "/" + label + " " + replayId + " " + token;
    }
}
