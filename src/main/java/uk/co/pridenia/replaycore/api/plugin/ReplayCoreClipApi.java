/*
 * Declares player clip operations keyed by a player id and a context id: start opens a clip, stop
 * ends it, and save asks for a clip of a requested duration. Each returns an enum outcome, and
 * only stop can report NO_MARKER.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.time.Duration;
import java.util.UUID;

/** Player clip capture integration operations. */
public interface ReplayCoreClipApi {

    StartResult startClip(UUID playerId, UUID playerContext);

    StopResult stopClip(UUID playerId, UUID playerContext);

    SaveResult saveClip(UUID playerId, UUID playerContext, Duration requestedDuration);

    enum StartResult {
        STARTED, ALREADY_OPEN, ON_COOLDOWN, NO_RECORDING, UNAVAILABLE
    }

    enum StopResult {
        SAVING, NO_MARKER, ON_COOLDOWN, TOO_SHORT, NO_RECORDING, BUSY, UNAVAILABLE
    }

    enum SaveResult {
        SAVING, ON_COOLDOWN, TOO_SHORT, NO_RECORDING, BUSY, UNAVAILABLE
    }
}
