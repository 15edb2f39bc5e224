package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * What a firing {@link AnticheatRule} does. Declared in order of escalating cost.
 *
 * {@link #NONE} simply drops the flag — the sink has already recorded it. {@link #BOOKMARK} labels
 * the recording, the default. {@link #CLIP} asks the clip trigger (see {@link AnticheatClipTrigger})
 * for a bounded clip.
 */
public enum AnticheatAction {

    /** Drop the flag after emitting it as an event. No bookmark, no clip. */
    NONE,

    /** Overlay a bookmark marker. Default. */
    BOOKMARK,

    /** Ask the clip trigger for a bounded clip. */
    CLIP;

    /**
     * Case-insensitive, safe-to-misconfigure lookup: an unrecognised token keeps the safe default
     * ({@link #BOOKMARK}) and reports the problem through {@code warnings}.
     */
    static AnticheatAction parse(String raw, java.util.function.Consumer<String> warnings) {
        // A null token skips the switch and, like any unrecognised token, falls back to BOOKMARK
        // with a warning. Whitespace and letter case are ignored, so " Clip " parses as CLIP.
        if (raw != null) {
            switch (raw.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "none":
                    return NONE;
                case "bookmark":
                    return BOOKMARK;
                case "clip":
                    return CLIP;
                default:
                    // fall through to warning below
                    break;
            }
        }
        // A null warnings sink is allowed; the BOOKMARK fallback still applies, only silently.
        if (warnings != null) {
            warnings.accept("Unknown anticheat rule action '" + raw
                + "'; using 'bookmark'. Valid actions are none, bookmark, clip.");
        }
        return BOOKMARK;
    }
}
