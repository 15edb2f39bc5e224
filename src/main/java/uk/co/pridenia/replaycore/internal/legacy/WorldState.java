package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;

/**
 * Per-tick world state: time of day, weather and the timestamped
 * command/chat text lines that fired during the tick.
 *
 * <p>The timestamped texts are kept two ways: as the {@link #getText() string}
 * and as UTF-8 bytes computed at construction (or supplied by the caller).
 */
public final class WorldState {

    /** {@code timeOfDay} sentinel: no time-of-day layer for this tick. */
    public static final int TIME_ABSENT = -1;

    /** {@code weather} sentinel: no weather layer for this tick. */
    public static final int WEATHER_ABSENT = -1;

    /** Weather value: clear skies. */
    public static final int WEATHER_CLEAR = 0;

    /** Weather value: rain/storm. */
    public static final int WEATHER_RAIN = 1;

    /** Weather value: thunder storm. */
    public static final int WEATHER_THUNDER = 2;

    /** Upper bound for time of day (one full vanilla day-cycle, 0..23999). */
    private static final int MAX_TIME_OF_DAY = 23_999;

    /** Shared all-absent instance for ticks that carry no world state. */
    public static final WorldState ABSENT = new WorldState(TIME_ABSENT, WEATHER_ABSENT, null);

    private final int timeOfDay;
    private final int weather;
    /** Timestamped-text rendering; null = absent. */
    private final String text;
    /** UTF-8 bytes of {@link #text}; null = absent. */
    private final byte[] textBytes;

    public WorldState(final int timeOfDay, final int weather, final String text) {
        // Bytes are computed only for non-empty text. Null and "" both lead to no bytes.
        this(timeOfDay, weather, text,
                text == null || text.isEmpty() ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    public WorldState(final int timeOfDay, final int weather, final String text, final byte[] textBytes) {
        // Valid values are 0..23999 or TIME_ABSENT (-1). For example, 24000 or -2 throws.
        if (timeOfDay != TIME_ABSENT && (timeOfDay < 0 || timeOfDay > MAX_TIME_OF_DAY)) {
            throw new IllegalArgumentException(
                    "timeOfDay must be 0.." + MAX_TIME_OF_DAY + " or TIME_ABSENT, got " + timeOfDay);
        }
        // Any weather value other than -1, 0, 1 or 2 is rejected.
        if (weather != WEATHER_ABSENT
                && weather != WEATHER_CLEAR
                && weather != WEATHER_RAIN
                && weather != WEATHER_THUNDER) {
            throw new IllegalArgumentException(
                    "weather must be 0/1/2 or WEATHER_ABSENT, got " + weather);
        }
        this.timeOfDay = timeOfDay;
        this.weather = weather;
        // Empty text is folded into null for both fields, so "" and null describe the same absent
        // state. A caller-supplied byte array is stored as given.
        if (text == null || text.isEmpty()) {
            this.text = null;
            this.textBytes = null;
        } else {
            this.text = text;
            this.textBytes = textBytes != null ? textBytes : text.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** @return true when this tick carries any world-state layer. */
    public boolean isPresent() {
        // Present means at least one of the three layers is set, so ABSENT is the only fully empty
        // state.
        return hasTimeOfDay() || hasWeather() || hasText();
    }

    public boolean hasTimeOfDay() {
        return this.timeOfDay != TIME_ABSENT;
    }

    public boolean hasWeather() {
        return this.weather != WEATHER_ABSENT;
    }

    public boolean hasText() {
        return this.textBytes != null;
    }

    /** @return {@link #TIME_ABSENT} or the tick-of-day (0..23999). */
    public int getTimeOfDay() {
        return this.timeOfDay;
    }

    /** @return {@link #WEATHER_ABSENT} or one of the WEATHER_* values. */
    public int getWeather() {
        return this.weather;
    }

    /** @return the timestamped-texts rendering, or null when absent. */
    public String getText() {
        return this.text;
    }

    /**
     * @return the UTF-8 bytes of {@link #getText()}, or null when absent. The
     *         returned array is shared — callers must treat it as read-only.
     */
    public byte[] getTextBytes() {
        return this.textBytes;
    }

    /**
     * Compares time of day, weather and text against {@code other}
     * ({@code null} is treated as {@link #ABSENT}).
     *
     * @return true when the two states disagree on any layer
     *         (presence flips count as disagreement)
     */
    public boolean differsFrom(final WorldState other) {
        // A null argument compares as ABSENT. For example, ABSENT.differsFrom(null) is false.
        final WorldState o = other == null ? ABSENT : other;
        if (this.timeOfDay != o.timeOfDay) {
            return true;
        }
        if (this.weather != o.weather) {
            return true;
        }
        // A text presence flip or a different text counts as disagreement.
        return this.text == null ? o.text != null : !this.text.equals(o.text);
    }
}
