package uk.co.pridenia.replaycore.internal.legacy;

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
     * @param sessionId   the recording session the death belongs to
     * @param deathMillis wall-clock time of the death
     * @param fromMillis  start of the window
     * @param toMillis    end of the window
     * @return the minted link, or null when none could be made
     */
    WatchLinkMintResult mintLink(UUID sessionId, long deathMillis, long fromMillis, long toMillis);

    /**
     * Publishes the bounded window of an already minted link.
     *
     * @return true only when the window was accepted, so the link may be offered
     */
    boolean finaliseWindow(UUID sessionId, String linkId, long deathMillis, long fromMillis, long toMillis);
}
