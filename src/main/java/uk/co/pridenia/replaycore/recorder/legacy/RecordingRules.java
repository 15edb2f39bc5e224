package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Runtime-evaluated recording rules: whether a player is vanished (so vanished players
 * can be excluded from capture), and how the recording mode value is interpreted.
 *
 * <p>Vanish detection is deliberately <b>best-effort and metadata-based</b>: it reads the
 * {@code vanished} player-metadata key generically without linking any vanish plugin. A
 * vanish plugin that does <em>not</em> set that key is unaffected — {@link #isVanished}
 * simply returns {@code false}. It is read-only and never throws.
 */
final class RecordingRules {

    /** Mode value that records everyone in the arena. */
    static final String RECORD_MODE = "record";
    /** Mode value that records everyone except a configured exclusion list. */
    static final String EXCLUDE_MODE = "exclude";
    /** Dotted config path for the runtime vanished-player exclusion switch. */
    static final String CONFIG_KEY_VANISHED_PLAYERS = "recording.vanished-players";

    private RecordingRules() {
    }

    /**
     * Best-effort check for a true {@code vanished} player-metadata value. Returns
     * {@code false} when the key is absent or cannot be read.
     */
    static boolean isVanished(Player player) {
        try {
            // Absent key returns false without fetching a value list.
            if ((!player.hasMetadata("vanished")))
                return false;
            List<MetadataValue> values = player.getMetadata("vanished");
            // Several plugins may set the key; any one true value counts as vanished.
            for (int i = 0; i < values.size(); i++) {
                if ((values.get(i).asBoolean()))
                    return true;
            }
            return false;
        } catch (Throwable t) {
            return false; // Defensive: never let metadata access break the hot path.
        }
    }

    /**
     * Whether {@code mode} is anything other than {@link #RECORD_MODE}. A {@code null} or
     * unrecognised value counts as exclude mode.
     */
    static boolean isExcludedMode(String mode) {
        if ((mode == null))
            return true;
        // Trimmed and lowercased with Locale.ROOT so " Record " matches and locale case rules
        // cannot alter the letters. "exclude" and every other value return true.
        return !RECORD_MODE.equals(mode.trim().toLowerCase(java.util.Locale.ROOT));
    }
}
