package uk.co.pridenia.replaycore.internal.legacy;

import java.util.UUID;

/**
 * Callback invoked with the outcome of a replay listing query: one success path carrying the
 * parsed listing and one failure path carrying a reason string.
 */
public interface ReplaysCallback {

    /**
     * Called with a successful lookup result.
     *
     * @param playerUuid      the requesting in-game player
     * @param username        the username whose replays were listed
     * @param page            the 1-based page that was requested
     * @param listing the parsed server-side-paginated listing
     */
    void onResult(UUID playerUuid, String username, int page, ReplayBrowseResult listing);

    /**
     * Called when the lookup failed; {@code reason} is a user-facing explanation.
     */
    void onError(UUID playerUuid, String username, String reason);
}
