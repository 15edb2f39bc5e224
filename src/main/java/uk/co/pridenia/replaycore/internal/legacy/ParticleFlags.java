/*
 * Packs a three-bit index and five presence bits into one int that fits in a byte, and unpacks
 * them. packFlags puts the index in bits 0 to 2 and sets 0x08 to 0x80 for each true argument.
 * valueBits and the hasFlag methods mask those parts back out.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public final class ParticleFlags {
    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;
    public static final int INDEX_4 = 4;
    public static final int INDEX_5 = 5;
    public static final int INDEX_6 = 6;
    /**
     * Through MAX_INDEX, 7 is also the mask 0b111 for the index bits.
     */
    public static final int MAX_VALUE = 7;
    public static final int MAX_INDEX = MAX_VALUE;
    public static final int MAX_STEP = MAX_INDEX;

    public static final int FLAG_8 = 0x08;
    public static final int FLAG_16 = 0x10;
    public static final int FLAG_32 = 0x20;
    public static final int FLAG_64 = 0x40;
    public static final int FLAG_128 = 0x80;

    private ParticleFlags() {}

    public static int packFlags(int index, boolean hasX, boolean hasY, boolean hasZ, boolean hasCount, boolean hasValue) {
        // An index outside 0..7 is packed as 0, not masked. Example: index 5 with hasX and
        // hasCount gives 5 | 0x08 | 0x40 = 77, while index 9 gives 0.
        int flags = (index >= 0 && index <= MAX_INDEX ? index : 0) & MAX_INDEX;
        if (hasX) {
            flags |= FLAG_8;
        }
        if (hasY) {
            flags |= FLAG_16;
        }
        if (hasZ) {
            flags |= FLAG_32;
        }
        if (hasCount) {
            flags |= FLAG_64;
        }
        if (hasValue) {
            flags |= FLAG_128;
        }
        return flags;
    }

    public static int valueBits(int flags) {
        return flags & MAX_INDEX;
    }

    public static boolean hasFlag8(int flags) {
        return (flags & FLAG_8) != 0;
    }

    public static boolean hasFlag16(int flags) {
        return (flags & FLAG_16) != 0;
    }

    public static boolean hasFlag32(int flags) {
        return (flags & FLAG_32) != 0;
    }

    public static boolean hasFlag64(int flags) {
        return (flags & FLAG_64) != 0;
    }

    public static boolean hasFlag128(int flags) {
        return (flags & FLAG_128) != 0;
    }
}
