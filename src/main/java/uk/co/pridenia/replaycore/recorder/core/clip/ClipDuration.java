package uk.co.pridenia.replaycore.recorder.core.clip;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dependency-free parser for the {@code /replay clip} duration argument.
 *
 * <p>Accepted grammar: a non-negative integer followed by an optional unit suffix,
 * case-insensitive. The suffix is one of {@code s} (seconds), {@code m} (minutes),
 * {@code h} (hours); a bare number with no suffix is read as seconds. Examples:
 * {@code 30s}, {@code 5m}, {@code 1h}, {@code 90}.
 *
 * <ul>
 *   <li>Zero durations are rejected; a clip window must be strictly positive.
 *   <li>A parsed duration must fall within {@code [1 second, 365 days]}.
 *   <li>Errors carry a user-presentable message naming the offending input.
 * </ul>
 */
public final class ClipDuration {

    /** {@code <digits><optional unit>}; matched against the lowercased input. */
    private static final Pattern GRAMMAR = Pattern.compile("(\\d+)([smh]?)");

    /** 365 days, the inclusive upper bound on any accepted duration. */
    private static final long MAX_SECONDS = Duration.ofDays(365).getSeconds();

    private ClipDuration() {}

    /**
     * Parses a {@code /replay clip} duration argument into a {@link Duration}.
     *
     * @param raw the duration string, e.g. {@code 30s}, {@code 5m}, {@code 1h}, {@code 90}
     * @return the parsed duration, guaranteed to be within {@code [1 second, 365 days]}
     * @throws IllegalArgumentException with a user-presentable message if {@code raw}
     *     is null, blank, does not match the grammar, is zero, or
     *     exceeds {@link #MAX_SECONDS}
     */
    public static Duration parse(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("duration must not be null");
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("duration must not be empty");
        }

        // Lowercasing makes the suffix case-insensitive ("5M" becomes "5m"). matches() needs the
        // whole string, so "-5s", "1.5m" and "5 m" are rejected.
        Matcher matcher = GRAMMAR.matcher(trimmed.toLowerCase());
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    "unparseable duration '" + raw + "' (use 30s, 5m, 1h or a number of seconds)");
        }

        long value;
        try {
            // The regex allows digits only, so this can fail only above Long.MAX_VALUE. That case
            // is reported as too large, not as unparseable.
            value = Long.parseLong(matcher.group(1));
        } catch (NumberFormatException tooManyDigits) {
            throw new IllegalArgumentException("duration '" + raw + "' is too large (max " + MAX_SECONDS + "s)");
        }

        String unit = matcher.group(2);
        // Example: "5m" gives 300 and "90" gives 90.
        long seconds = toSeconds(value, unit, raw);

        // The value can never be negative, so this is reached only for all-zero input such as "0"
        // or "000s".
        if (seconds <= 0L) {
            throw new IllegalArgumentException("duration must be greater than zero, got '" + raw + "'");
        }
        if (seconds > MAX_SECONDS) {
            throw new IllegalArgumentException("duration '" + raw + "' is too large (max " + MAX_SECONDS + "s)");
        }
        return Duration.ofSeconds(seconds);
    }

    /** Converts {@code value} with the given (possibly empty) unit into whole seconds, overflow-checked. */
    private static long toSeconds(long value, String unit, String raw) {
        long multiplier;
        if ("m".equals(unit)) {
            multiplier = 60L;
        } else if ("h".equals(unit)) {
            multiplier = 3600L;
        } else {
            // Empty unit (bare number) or "s" — both are plain seconds.
            multiplier = 1L;
        }

        // The division compares before multiplying, so value * multiplier cannot overflow.
        // MAX_SECONDS is 31 536 000; 31 536 000 / 3600 = 8760, so "8760h" passes and "8761h" is
        // rejected.
        if (value > MAX_SECONDS / multiplier) {
            throw new IllegalArgumentException("duration '" + raw + "' is too large (max " + MAX_SECONDS + "s)");
        }
        return value * multiplier;
    }

    /**
     * Renders a duration as whole hours, minutes and seconds for user-facing
     * responses: e.g. 90 minutes is {@code 1h30m} and 45 seconds is {@code 45s}.
     * Zero components are omitted; a zero duration renders as {@code 0s}.
     */
    public static String humanise(Duration duration) {
        if (duration == null) {
            throw new IllegalArgumentException("duration must not be null");
        }
        // getSeconds drops the sub-second part, so 1.5 s renders as "1s".
        long total = duration.getSeconds();
        if (total < 0L) {
            throw new IllegalArgumentException("duration must not be negative");
        }
        // Without this a zero duration would render as an empty string.
        if (total == 0L) {
            return "0s";
        }

        // Hours are not rolled into days, so 48 hours renders as "48h".
        long hours = total / 3600L;
        // Example: 5 430 s is 1 hour, 1 830 s left, so 30 minutes and 30 seconds, giving
        // "1h30m30s".
        long minutes = (total % 3600L) / 60L;
        long seconds = total % 60L;

        StringBuilder out = new StringBuilder();
        if (hours > 0L) {
            out.append(hours).append('h');
        }
        if (minutes > 0L) {
            out.append(minutes).append('m');
        }
        if (seconds > 0L) {
            out.append(seconds).append('s');
        }
        return out.toString();
    }
}
