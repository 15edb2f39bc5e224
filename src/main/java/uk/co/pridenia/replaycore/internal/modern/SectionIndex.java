package uk.co.pridenia.replaycore.internal.modern;

/**
 * Bit layout of a 16x16x16 block-section {@code char[4096]} array:
 * x = index & 15, z = (index >> 4) & 15, y = (index >> 8) & 15.
 */
final class SectionIndex {

    /** A section entry equal to this holds no block change and is skipped. */
    static final char EMPTY_BLOCK = 0;

    /**
     * Sixteen cubed is 4096, so indices 0 to 4095 fit the three 4-bit fields exactly.
     */
    static final int SECTION_SIZE = 4096;

    private SectionIndex() {
    }

    /** Section index -> local X (0..15). */
    static int localX(int index) {
        return index & 15;
    }

    /** Section index -> local Z (0..15). */
    static int localZ(int index) {
        return (index >> 4) & 15;
    }

    /** Section index -> local Y (0..15). */
    static int localY(int index) {
        return (index >> 8) & 15;
    }

    /** Absolute Y of a section entry: the section's base Y plus the entry's local Y. */
    static int blockY(int sectionY, int index) {
        // For example, sectionY -4 and index 768 (localY 3) give -64 + 3 = -61.
        return (sectionY << 4) + localY(index);
    }
}
