package uk.co.pridenia.replaycore.recorder.legacy.integrations;

/**
 * A player's latest death/kill replay: the recording it belongs to, how to open it and until when
 * the handle is valid.
 */
public final class KillReplay {
    private final String replayId;
    private final String command;
    private final long expiresAtMillis;
    private final String webUrl;

    /**
     * @param replayId recording session the kill was recorded in
     * @param command in-game command that opens the replay; may be null
     * @param expiresAtMillis epoch milliseconds after which the handle is no longer valid
     * @param webUrl replay web URL; may be null
     */
    public KillReplay(String replayId, String command, long expiresAtMillis, String webUrl) {
        this.replayId = replayId;
        this.command = command;
        this.expiresAtMillis = expiresAtMillis;
        this.webUrl = webUrl;
    }

    public String replayId() {
        return replayId;
    }

    /** @return the command that opens the replay, or null */
    public String command() {
        return command;
    }

    public long expiresAtMillis() {
        return expiresAtMillis;
    }

    /** @return the replay web URL, or null */
    public String webUrl() {
        return webUrl;
    }

    /** {@code true} while {@code nowMillis} is before the expiry. */
    public boolean valid(long nowMillis) {
        return nowMillis < expiresAtMillis;
    }
}
