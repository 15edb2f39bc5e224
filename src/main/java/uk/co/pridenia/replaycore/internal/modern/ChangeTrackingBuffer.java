/*
 * Tells whether freshly built text differs from the last committed text, so callers can skip work
 * when the output repeats. Call begin, append to the returned builder, then call commitChange.
 * commitChange compares the text with a private copy of the last committed characters and updates
 * that copy only when something changed.
 */
package uk.co.pridenia.replaycore.internal.modern;

public final class ChangeTrackingBuffer {

    private final StringBuilder buffer;

    private char[] lastChars = new char[0];

    /**
     * -1 never matches a real length, so the first commitChange returns true even for empty text.
     */
    private int lastLength = -1;

    public ChangeTrackingBuffer(int initialCapacity) {
        // A requested capacity below 64 is raised to 64.
        this.buffer = new StringBuilder(Math.max(64, initialCapacity));
    }

    public StringBuilder begin() {
        buffer.setLength(0);
        return buffer;
    }

    public boolean commitChange() {
        int length = buffer.length();
        // Characters are compared only when the lengths match; a change in length counts as a
        // change without a scan.
        if (lastLength == length) {
            boolean unchanged = true;
            for (int i = 0; i < length; i++) {
                if (lastChars[i] != buffer.charAt(i)) {
                    unchanged = false;
                    break;
                }
            }
            if (unchanged) {
                return false;
            }
        }

        if (lastChars.length < length) {
            // Grows to at least double plus 32: starting from 0 with 10 chars it allocates 32, so
            // small increases do not reallocate each time.
            lastChars = new char[Math.max(length, (lastChars.length * 2) + 32)];
        }
        buffer.getChars(0, length, lastChars, 0);
        lastLength = length;
        return true;
    }
}
