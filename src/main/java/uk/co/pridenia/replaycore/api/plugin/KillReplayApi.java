package uk.co.pridenia.replaycore.api.plugin;

import java.util.Optional;
import java.util.UUID;

/**
 * Read-only access to kill-replay handles retained by the capture runtime.
 * <p>
 * A kill replay handle describes a recent replayable sequence around a player's kill event.
 */
public interface KillReplayApi {

    /**
     * Returns the latest retained kill replay handle for a player.
     *
     * @param playerId The player UUID whose latest kill replay handle should be returned.
     * @return The latest kill replay handle when one is retained, otherwise an empty value.
     */
    Optional<KillReplay> latestKillReplay(UUID playerId);

    /**
     * Returns the latest retained kill replay with a replay web URL. The default returns
     * {@link #latestKillReplay(UUID)}.
     *
     * @param playerId The player UUID whose latest web URL backed kill replay should be returned.
     * @return The latest kill replay handle, otherwise an empty value.
     */
    default Optional<KillReplay> latestKillReplayWithWebUrl(final UUID playerId) {
        // The default does not check for a web URL, so an implementation that does not override
        // this can return a handle without one; override it where handles can lack a URL.
        return latestKillReplay(playerId);
    }
}
