package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Zero-player recorder suspension.
 *
 * <p>When the {@value #RECORD_ONLY_WHEN_ONLINE_KEY} flag is true, ticks are
 * skipped while no players are online.</p>
 */
public final class RecordOnlyGate {

    /** Config key for the flag. */
    public static final String RECORD_ONLY_WHEN_ONLINE_KEY = "recording.record-only-when-players-online";

    private final boolean recordOnlyWhenPlayersOnline;

    /**
     * The constructor is private, so instances come only from fromFlag and disabled.
     */
    private RecordOnlyGate(boolean recordOnlyWhenPlayersOnline) {
        this.recordOnlyWhenPlayersOnline = recordOnlyWhenPlayersOnline;
    }

    /**
     * Builds a gate from the config value under
     * {@value #RECORD_ONLY_WHEN_ONLINE_KEY}.
     *
     * @param recordOnlyWhenPlayersOnline the configured flag
     * @return the gate (never {@code null})
     */
    public static RecordOnlyGate fromFlag(boolean recordOnlyWhenPlayersOnline) {
        return new RecordOnlyGate(recordOnlyWhenPlayersOnline);
    }

    /**
     * @return a gate that never suspends
     */
    public static RecordOnlyGate disabled() {
        return new RecordOnlyGate(false);
    }

    /** @return {@code true} when zero-player suspension is enabled */
    public boolean isRecordOnlyWhenPlayersOnline() {
        return recordOnlyWhenPlayersOnline;
    }

    /**
     * Decides whether the current tick must be skipped.
     *
     * @param playerCount number of players currently online
     * @return {@code true} when staging must be skipped this tick
     */
    public boolean shouldSkip(int playerCount) {
        // Counts of zero or below skip the tick only when the flag is set; with the flag off this
        // is always false.
        return recordOnlyWhenPlayersOnline && playerCount <= 0;
    }
}
