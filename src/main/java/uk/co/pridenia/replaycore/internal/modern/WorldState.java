/*
 * Immutable record of a world's time of day, its weather and an optional text label; -1 marks time
 * or weather as not captured. Construction validates the ranges and folds an empty label into
 * null. differsFrom compares two states field by field, treating a null argument as EMPTY, and the
 * has* methods report which parts are present.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;

public final class WorldState {

    public static final int ABSENT_TIME = -1;

    public static final int ABSENT_WEATHER = -1;

    public static final int WEATHER_CLEAR = 0;

    public static final int WEATHER_RAIN = 1;

    public static final int WEATHER_THUNDER = 2;

    /**
     * Largest accepted time of day; valid times run from 0 to 23999.
     */
    private static final int MAX_TIME_OF_DAY = 23_999;

    /**
     * Has no time, weather or label; differsFrom uses it in place of a null argument, and
     * hasAnyState returns false for it.
     */
    public static final WorldState EMPTY = new WorldState(ABSENT_TIME, ABSENT_WEATHER, null);

    private final int timeOfDay;
    private final int weather;

    private final String label;

    /**
     * UTF-8 form of label; null exactly when label is null.
     */
    private final byte[] labelBytes;

    public WorldState(int timeOfDay, int weather, String label) {
        // Encodes the label once at construction, so reading getLabelBytes does not encode it
        // again.
        this(timeOfDay, weather, label,
                label == null || label.isEmpty() ? null : label.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Time must be 0..23999 and weather 0, 1 or 2, each unless it is -1. A null or empty label
     * clears both label and labelBytes, so "" and null are equivalent; otherwise the bytes are
     * stored as given, or encoded from the label when null.
     */
    public WorldState(int timeOfDay, int weather, String label, byte[] labelBytes) {
        if (timeOfDay != ABSENT_TIME
                && (timeOfDay < 0 || timeOfDay > MAX_TIME_OF_DAY)) {
            throw new IllegalArgumentException(
                    "timeOfDay must be 0..23999 or TIME_ABSENT, got " + timeOfDay);
        }
        if (weather != ABSENT_WEATHER
                && weather != WEATHER_CLEAR && weather != WEATHER_RAIN && weather != WEATHER_THUNDER) {
            throw new IllegalArgumentException(
                    "weather must be 0/1/2 or WEATHER_ABSENT, got " + weather);
        }
        this.timeOfDay = timeOfDay;
        this.weather = weather;
        if (label == null || label.isEmpty()) {
            this.label = null;
            this.labelBytes = null;
        } else {
            this.label = label;
            this.labelBytes = labelBytes != null ? labelBytes : label.getBytes(StandardCharsets.UTF_8);
        }
    }

    public boolean hasAnyState() {
        return hasTime() || hasWeather() || hasLabel();
    }

    public boolean hasTime() {
        return timeOfDay != ABSENT_TIME;
    }

    public boolean hasWeather() {
        return weather != ABSENT_WEATHER;
    }

    /**
     * Tests labelBytes, which is non-null exactly when label is non-empty, so the result agrees
     * with getLabel() != null.
     */
    public boolean hasLabel() {
        return labelBytes != null;
    }

    public int getTimeOfDay() {
        return timeOfDay;
    }

    public int getWeather() {
        return weather;
    }

    public String getLabel() {
        return label;
    }

    public byte[] getLabelBytes() {
        return labelBytes;
    }

    public boolean differsFrom(WorldState other) {
        // A state with time 6000 and no weather or label differs from null, while
        // EMPTY.differsFrom(null) is false.
        WorldState b = other == null ? EMPTY : other;
        if (timeOfDay != b.timeOfDay) {
            return true;
        }
        if (weather != b.weather) {
            return true;
        }
        // Only the label strings are compared, not labelBytes, so two states with equal labels
        // count as the same.
        if (label == null) {
            return b.label != null;
        }
        return !label.equals(b.label);
    }
}
