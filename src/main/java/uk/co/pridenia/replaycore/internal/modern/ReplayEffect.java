package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;

/**
 * Snapshot of a single active effect: type, amplifier and duration.
 */
public final class ReplayEffect {

    private final String type;
    /** Pre-encoded UTF-8 bytes of the type string. */
    private final byte[] typeBytes;
    private final int amplifier;
    private final int duration;

    public ReplayEffect(String type, int amplifier, int duration) {
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("type must not be null or empty");
        }
        // Cut to MAX_TYPE_LENGTH characters before encoding, so typeBytes always matches type; a
        // 200-char type keeps its first 128.
        this.type = type.length() > MAX_TYPE_LENGTH ? type.substring(0, MAX_TYPE_LENGTH) : type;
        this.typeBytes = this.type.getBytes(StandardCharsets.UTF_8);
        // A negative amplifier or duration becomes 0.
        this.amplifier = Math.max(0, amplifier);
        this.duration = Math.max(0, duration);
    }

    public String getType() {
        return type;
    }

    /** Pre-encoded UTF-8 bytes (avoids per-call encoding). */
    public byte[] getTypeBytes() {
        return typeBytes;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public int getDuration() {
        return duration;
    }

    /** Maximum type length in characters; longer types are truncated. */
    public static final int MAX_TYPE_LENGTH = 128;
}
