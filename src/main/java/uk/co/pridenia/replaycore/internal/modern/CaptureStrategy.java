package uk.co.pridenia.replaycore.internal.modern;

import java.util.Locale;

/**
 * ACTIVE_CHUNKS and WORLD_ALLOWLIST are reachable only through parse, never through fromFlags.
 */
public enum CaptureStrategy {
    /** Capture the whole world. */
    WHOLE_WORLD,
    /** Capture a single configured region instead of the whole world. */
    CONFIGURED_REGION,
    /** Capture events near each player. */
    PLAYER_CENTRIC,
    /** Capture active chunks. */
    ACTIVE_CHUNKS,
    /** Capture allow-listed worlds. */
    WORLD_ALLOWLIST;

    /** Resolves the capture booleans into a strategy. {@code wholeWorld}
     * wins over {@code configuredRegion}; both off is player-centric capture. */
    public static CaptureStrategy fromFlags(boolean wholeWorld,
                                            boolean configuredRegion) {
        // When both flags are true, the result is WHOLE_WORLD.
        if (wholeWorld) {
            return WHOLE_WORLD;
        }
        if (configuredRegion) {
            return CONFIGURED_REGION;
        }
        return PLAYER_CENTRIC;
    }

    /** Parses a strategy name, ignoring case and treating {@code -} as
     * {@code _}. Returns null for null or blank input and throws for an
     * unknown name. */
    public static CaptureStrategy parse(String raw) {
        // Null and blank input return null, unlike an unknown name, which throws.
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return null;
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale. For example,
        // "player-centric" gives PLAYER_CENTRIC.
        String normalized = value.toUpperCase(Locale.ROOT).replace('-', '_');
        for (CaptureStrategy strategy : values()) {
            if (strategy.name().equals(normalized)) {
                return strategy;
            }
        }
        // Reports the trimmed input as given, not the normalised form.
        throw new IllegalArgumentException("unknown capture strategy '" + value
                + "'; expected one of WHOLE_WORLD, CONFIGURED_REGION, PLAYER_CENTRIC, ACTIVE_CHUNKS, WORLD_ALLOWLIST");
    }
}
