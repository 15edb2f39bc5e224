package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.Optional;
import java.util.UUID;

/**
 * Public read-only kill replay lookup. Returning Optional.empty() is the
 * normal "no fresh replay" result.
 */
public interface KillReplayApi {
    Optional<KillReplay> latestKillReplay(UUID victimId);

    /** Defaults to {@link #latestKillReplay(UUID)}. */
    default Optional<KillReplay> latestKillReplayWithWebUrl(UUID victimId) {
        // Implementers need only provide latestKillReplay; by default the two lookups return the
        // same result.
        return latestKillReplay(victimId);
    }
}
