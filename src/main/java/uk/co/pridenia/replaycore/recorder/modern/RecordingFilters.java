package uk.co.pridenia.replaycore.recorder.modern;

/**
 * Shared per-source recording filters: vanished players and player-filter
 * modes.
 */
final class RecordingFilters {

    static final String VANISHED_PLAYERS_KEY = "recording.vanished-players";

    static final String EXCLUDE_MODE = "exclude";
    static final String RECORD_MODE = "record";

    private RecordingFilters() {
    }

    /**
     * True when the player carries a true "vanished" metadata value.
     * Pure Bukkit read: no API hooks, no reflection.
     */
    static boolean isVanished(org.bukkit.entity.Player player) {
        try {
            // Several plugins may each attach a "vanished" value. One true value among them is
            // enough.
            if (!player.hasMetadata("vanished")) {
                return false;
            }
            java.util.List<org.bukkit.metadata.MetadataValue> values =
                    player.getMetadata("vanished");
            for (int index = 0; index < values.size(); index++) {
                if (values.get(index).asBoolean()) {
                    return true;
                }
            }
            return false;
        } catch (Throwable defensive) {
            // Metadata reads are best-effort; never break capture over them.
            return false;
        }
    }

    /**
     * True when an event bearing this player-filter mode must be dropped.
     * Any mode other than "record", including null, is excluded.
     */
    static boolean isExcludedMode(String mode) {
        // The mode is trimmed and lowercased first, so " Record " counts as record. Any other
        // text, "exclude" included, drops the event.
        if (mode == null) {
            return true;
        }
        return !RECORD_MODE.equals(mode.trim().toLowerCase(java.util.Locale.ROOT));
    }
}
