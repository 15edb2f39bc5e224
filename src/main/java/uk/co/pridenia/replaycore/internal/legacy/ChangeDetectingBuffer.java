package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Reusable {@link StringBuilder} with cheap change detection against the
 * last checked contents.
 */
public final class ChangeDetectingBuffer {
    private final StringBuilder builder;
    private char[] lastChars = new char[0];
    /**
     * -1 never equals a real length, so the first hasChanged call returns true even for an empty
     * builder.
     */
    private int lastLength = -1;

    public ChangeDetectingBuffer(int initialCapacity) {
        // Capacity is at least 64, whatever is requested.
        this.builder = new StringBuilder(Math.max(64, initialCapacity));
    }

    /** Clears and returns the reusable builder. */
    public StringBuilder resetBuilder() {
        builder.setLength(0);
        return builder;
    }

    /** @return {@code true} when the current builder contents differ from the last checked contents. */
    public boolean hasChanged() {
        // This both compares and records: two calls without edits in between return true and then
        // false.
        int currentLength = builder.length();
        boolean same = lastLength == currentLength;
        if (same) {
            for (int i = 0; i < currentLength; i++) {
                if (lastChars[i] != builder.charAt(i)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return false;
            }
        }
        if (lastChars.length < currentLength) {
            // Grows to at least double plus 32 to limit reallocations; from an empty array, 10
            // chars allocate 32.
            lastChars = new char[Math.max(currentLength, (lastChars.length * 2) + 32)];
        }
        builder.getChars(0, currentLength, lastChars, 0);
        lastLength = currentLength;
        return true;
    }
}
