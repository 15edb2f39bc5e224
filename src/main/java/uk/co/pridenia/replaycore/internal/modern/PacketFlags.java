package uk.co.pridenia.replaycore.internal.modern;

/**
 * 8-bit packet flags value.
 *
 * <p><b>Layout.</b></p>
 * <pre>
 *   bits 0..2  packet type   (0..7)
 *   bit  3     FLAG_08
 *   bit  4     FLAG_10
 *   bit  5     FLAG_20
 *   bit  6     FLAG_40
 *   bit  7     FLAG_80
 * </pre>
 */
public final class PacketFlags {

    /** Packet type identifier (0..7). */
    public static final int TYPE_0 = 0;

    /** Packet type identifier. */
    public static final int TYPE_1 = 1;

    /** Packet type identifier. */
    public static final int TYPE_2 = 2;

    /** Packet type identifier. */
    public static final int TYPE_3 = 3;

    /** Packet type identifier. */
    public static final int TYPE_4 = 4;

    /** Packet type identifier. */
    public static final int TYPE_5 = 5;

    /** Packet type identifier. */
    public static final int TYPE_6 = 6;

    /** Mask for bits 0..2. */
    public static final int TYPE_MASK = 0x7;

    /** Highest packet type identifier. */
    public static final int TYPE_MAX = 7;

    /** Inclusive upper bound for packet type identifiers. */
    public static final int TYPE_LIMIT = TYPE_MAX;

    /** Flag 0x08 (bit 3). */
    public static final int FLAG_08 = 1 << 3;

    /** Flag 0x10 (bit 4). */
    public static final int FLAG_10 = 1 << 4;

    /** Flag 0x20 (bit 5). */
    public static final int FLAG_20 = 1 << 5;

    /** Flag 0x40 (bit 6). */
    public static final int FLAG_40 = 1 << 6;

    /** Flag 0x80 (bit 7). */
    public static final int FLAG_80 = 1 << 7;

    private PacketFlags() {}

    /**
     * Composes the flags value for a given packet type and flags.
     *
     * @param type        packet type identifier; values outside 0..7
     *                    are packed as 0
     * @param flag08      bit 3
     * @param flag10      bit 4
     * @param flag20      bit 5
     * @param flag40      bit 6
     * @param flag80      bit 7
     * @return packed value
     */
    public static int pack(final int type,
                           final boolean flag08,
                           final boolean flag10,
                           final boolean flag20,
                           final boolean flag40,
                           final boolean flag80) {
        // The result always fits in 0..255.
        int b = 0;
        // An out-of-range type packs as 0, not as type & 7. For example, type 9 gives 0, not 1.
        // The mask keeps the flag bits clean.
        b |= (type >= 0 && type <= TYPE_LIMIT ? type : TYPE_0) & TYPE_MASK;
        if (flag08) {
            b |= FLAG_08;
        }
        if (flag10) {
            b |= FLAG_10;
        }
        if (flag20) {
            b |= FLAG_20;
        }
        if (flag40) {
            b |= FLAG_40;
        }
        if (flag80) {
            b |= FLAG_80;
        }
        return b;
    }

    /** Returns the packed type identifier (0..7). */
    public static int getType(final int flags) {
        // Flag bits are ignored. For example, pack(5, true, false, false, false, true) = 5|8|128 =
        // 141, and getType(141) = 5.
        return flags & TYPE_MASK;
    }

    /** Returns the flag at bit 3. */
    public static boolean isFlag08(final int flags) {
        // These getters accept any int, and bits above 7 never affect the result.
        return (flags & FLAG_08) != 0;
    }

    /** Returns the flag at bit 4. */
    public static boolean isFlag10(final int flags) {
        return (flags & FLAG_10) != 0;
    }

    /** Returns the flag at bit 5. */
    public static boolean isFlag20(final int flags) {
        return (flags & FLAG_20) != 0;
    }

    /** Returns the flag at bit 6. */
    public static boolean isFlag40(final int flags) {
        return (flags & FLAG_40) != 0;
    }

    /** Returns the flag at bit 7. */
    public static boolean isFlag80(final int flags) {
        return (flags & FLAG_80) != 0;
    }
}
