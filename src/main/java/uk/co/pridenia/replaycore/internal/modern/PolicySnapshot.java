package uk.co.pridenia.replaycore.internal.modern;

import java.util.Locale;

import uk.co.pridenia.replaycore.api.plugin.ReplayVisibility;

/**
 * The release and visibility policy a scope is registered under, sent to the cloud as the
 * scope's {@code policy_snapshot}. Immutable.
 */
public final class PolicySnapshot {

    /** When footage covered by a scope is released. */
    public enum ReleaseTrigger {
        /** Released when the collection ends. */
        COLLECTION_END,
        /** Released once the asset is ready. */
        ASSET_READY,
        /** Held until released explicitly. */
        EXPLICIT
    }

    private final ReleaseTrigger fullReplayRelease;
    private final ReleaseTrigger eventClipsRelease;
    private final ReplayVisibility visibility;
    private final boolean staffBypass;

    /**
     * Arguments are in the order full-replay trigger, event-clips trigger, visibility, staff
     * bypass.
     */
    public PolicySnapshot(ReleaseTrigger fullReplayRelease, ReleaseTrigger eventClipsRelease,
            ReplayVisibility visibility, boolean staffBypass) {
        this.fullReplayRelease = fullReplayRelease;
        this.eventClipsRelease = eventClipsRelease;
        this.visibility = visibility;
        this.staffBypass = staffBypass;
    }

    /**
     * A JSON object, for example
     * {@code {"full_replay":{"release_trigger":"collection_end"},"event_clips":{"release_trigger":"explicit"},"visibility":"public","staff_bypass":false}}.
     * Every value is an enum name or a boolean, so nothing needs escaping.
     */
    public String toJson() {
        return "{\"full_replay\":{\"release_trigger\":\"" + lower(fullReplayRelease) + "\"}"
                + ",\"event_clips\":{\"release_trigger\":\"" + lower(eventClipsRelease) + "\"}"
                + ",\"visibility\":\"" + lower(visibility) + "\""
                + ",\"staff_bypass\":" + staffBypass + '}';
    }

    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
