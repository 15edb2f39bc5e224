package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Optional;
import java.util.UUID;

/** Source of kill-replay metadata for integrations. */
public interface KillReplayApi {
    /** Returns the player's latest saved kill/death replay, if that metadata is known. */
    Optional<KillReplay> latestKillReplay(UUID playerId);

    /** Returns the latest replay including its web URL where available; defaults to {@link #latestKillReplay}. */
    default Optional<KillReplay> latestKillReplayWithWebUrl(UUID playerId) {
        // Implementations without web URLs inherit this, so callers of the URL variant still get
        // the plain replay.
        return latestKillReplay(playerId);
    }
}
