package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Locale;

/**
 * The capture strategies ReplayCore understands.
 */
public enum CaptureStrategy {
    WHOLE_WORLD,

    CONFIGURED_REGION,

    PLAYER_CENTRIC,

    ACTIVE_CHUNKS,

    WORLD_ALLOWLIST;

    /**
     * Maps the boolean capture flags onto a strategy: whole world first, then a
     * configured region, otherwise player-centric.
     */
    public static CaptureStrategy fromFlags(boolean wholeWorld, boolean routePublication) {
        // wholeWorld wins over routePublication. ACTIVE_CHUNKS and WORLD_ALLOWLIST are never
        // returned here.
        if (wholeWorld) {
            return WHOLE_WORLD;
        }
        return routePublication ? CONFIGURED_REGION : PLAYER_CENTRIC;
    }

    /**
     * Parses a strategy by name, case-insensitively and with {@code '-'} read as {@code '_'}.
     * {@code null} and blank input return {@code null}; an unknown name throws.
     */
    public static CaptureStrategy parse(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Locale.ROOT keeps uppercasing independent of the default locale. Example: "
        // player-centric " becomes PLAYER_CENTRIC.
        String normalized = trimmed.toUpperCase(java.util.Locale.ROOT).replace('-', '_');
        for (CaptureStrategy strategy : values()) {
            if (strategy.name().equals(normalized)) {
                return strategy;
            }
        }
        // The expected list is written out by hand and must be updated along with the constants.
        throw new IllegalArgumentException(
                "unknown capture strategy '" + trimmed + "'; expected one of "
                        + "WHOLE_WORLD, CONFIGURED_REGION, PLAYER_CENTRIC, ACTIVE_CHUNKS, WORLD_ALLOWLIST");
    }
}
