package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;

/**
 * A typed entry in a keyframeSnapshot (up to 64 per keyframeSnapshot):
 * a string label plus two non-negative counts.
 */
public final class TypeDescriptor {
    /** Maximum label length; longer labels are truncated. */
    public static final int MAX_NAME_LENGTH = 128;

    private final String name;
    private final byte[] nameBytes;
    private final int countA;
    private final int countB;

    /** @param name label, truncated to {@link #MAX_NAME_LENGTH} */
    public TypeDescriptor(String name, int countA, int countB) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("type must not be null or empty");
        }
        // Truncation counts UTF-16 chars, not bytes, so nameBytes can exceed 128 bytes; for
        // example, 128 chars that each need 3 bytes in UTF-8 give 384 bytes.
        String effective = name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
        this.name = effective;
        this.nameBytes = effective.getBytes(StandardCharsets.UTF_8);
        // Negative counts clamp to 0.
        this.countA = Math.max(0, countA);
        this.countB = Math.max(0, countB);
    }

    /** @return truncated type label */
    public String getName() {
        return name;
    }

    /** @return UTF-8 encoding of {@link #getName()} */
    public byte[] getNameBytes() {
        // Returns the internal array; callers must not modify it.
        return nameBytes;
    }

    /** @return first numeric field */
    public int getCountA() {
        return countA;
    }

    /** @return second numeric field */
    public int getCountB() {
        return countB;
    }
}
