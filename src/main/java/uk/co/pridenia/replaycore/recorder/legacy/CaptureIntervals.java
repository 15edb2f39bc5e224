/*
 * Maps block type codes to a capture interval and doubles a base radius under a fixed cap; both
 * methods are stateless static lookups.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

/** Capture intervals per block type code and radius scaling. */
final class CaptureIntervals {
    static final int LONG_INTERVAL = 1000;
    static final int MEDIUM_INTERVAL = 500;
    static final int SHORT_INTERVAL = 200;
    static final int BRIEF_INTERVAL = 100;
    static final int TINY_INTERVAL = 50;
    static final int MIN_INTERVAL = 10;
    static final int UNIT = 1;
    static final int MAX_RADIUS = 64;

    private CaptureIntervals() {}

    /**
     * Unlisted codes fall back to MIN_INTERVAL, the same value codes 6 and 26 get; codes 2 and 3
     * get UNIT, the smallest value in the table.
     */
    static int intervalForType(int typeCode) {
        switch (typeCode) {
            case 6:
            case 26:
                return MIN_INTERVAL;
            case 12:
            case 31:
            case 66:
                return MEDIUM_INTERVAL;
            case 13:
            case 14:
            case 32:
                return LONG_INTERVAL;
            case 2:
            case 3:
                return UNIT;
            case 16:
            case 17:
                return SHORT_INTERVAL;
            case 24:
            case 25:
                return BRIEF_INTERVAL;
            case 36:
            case 37:
                return TINY_INTERVAL;
            default:
                return MIN_INTERVAL;
        }
    }

    /**
     * Non-positive radii count as 1 before doubling, and the result is capped at MAX_RADIUS: 0
     * gives 2, 20 gives 40, and 40 doubles to 80, which is clipped to 64.
     */
    static int scaledRadius(int baseRadius) {
        int radius = baseRadius <= 0 ? UNIT : baseRadius;
        int doubled = radius << 1;
        return doubled > MAX_RADIUS ? MAX_RADIUS : doubled;
    }
}
