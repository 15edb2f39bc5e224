package uk.co.pridenia.replaycore.internal.modern;

import java.util.UUID;

import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;

/**
 * Mints the web watch links offered in death-cam prompts. Implementations report failure as a
 * null result or {@code false}, never by throwing.
 */
public interface WatchLinkMinter {

    /**
     * Mints a link to the window of a recording around a death.
     *
     * @param replayId    the recording session the death belongs to
     * @param deathMillis wall-clock time of the death
     * @param fromMillis  start of the window
     * @param toMillis    end of the window
     * @return the minted link, or {@code null} when none could be made
     */
    WatchLinkMintResult mintWatchLink(UUID replayId, long deathMillis, long fromMillis, long toMillis);

    /**
     * Publishes the bounded window for an already minted token.
     *
     * @return {@code true} only when the window was accepted, so the named link may be offered
     */
    boolean supportsNamedWatchLink(UUID replayId, String token, long deathMillis, long fromMillis, long toMillis);
}
