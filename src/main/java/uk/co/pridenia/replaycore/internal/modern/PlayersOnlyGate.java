/*
 * Decides whether a capture step should be skipped because nobody is online; the check is switched
 * on or off when the gate is created.
 */
package uk.co.pridenia.replaycore.internal.modern;

public final class PlayersOnlyGate {

    public static final String RECORD_ONLY_WHEN_PLAYERS_ONLINE_KEY =
            "recording.record-only-when-players-online";

    private final boolean enabled;

    private PlayersOnlyGate(boolean enabled) {
        this.enabled = enabled;
    }

    public static PlayersOnlyGate ofEnabled(boolean enabled) {
        return new PlayersOnlyGate(enabled);
    }

    public static PlayersOnlyGate disabled() {
        return new PlayersOnlyGate(false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean shouldSkip(int playersOnline) {
        // Negative counts are treated like zero; a disabled gate never skips, whatever the count.
        return enabled && playersOnline <= 0;
    }
}
