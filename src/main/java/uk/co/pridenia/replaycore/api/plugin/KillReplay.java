package uk.co.pridenia.replaycore.api.plugin;

/**
 * Handle of a retained replay around a player's kill event.
 */
public final class KillReplay {
    private final String replayId;
    private final String command;
    private final long expiresAtMillis;
    private final String webUrl;

    /**
     * @param replayId replay identifier
     * @param command chat command that opens the replay; may be null
     * @param expiresAtMillis epoch milliseconds after which the handle is no longer valid
     * @param webUrl replay web URL; may be null
     */
    public KillReplay(final String replayId, final String command, final long expiresAtMillis,
            final String webUrl) {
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
}
