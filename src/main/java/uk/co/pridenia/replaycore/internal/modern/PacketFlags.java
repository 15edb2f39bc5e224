package uk.co.pridenia.replaycore.internal.modern;

/**
 * 8-bit packet flags value.
 *
 * <p><b>Layout.</b></p>
 * <pre>
 *   bits 0..2  packet type   (0..7)
 *   bit  3     FLAG_SPRINTING
 *   bit  4     FLAG_SWINGING
 *   bit  5     FLAG_RIPTIDE
 *   bit  6     FLAG_BLOCKING
 *   bit  7     FLAG_ON_GROUND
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
    public static final int FLAG_SPRINTING = 1 << 3;

    /** Flag 0x10 (bit 4). */
    public static final int FLAG_SWINGING = 1 << 4;

    /** Flag 0x20 (bit 5). */
    public static final int FLAG_RIPTIDE = 1 << 5;

    /** Flag 0x40 (bit 6). */
    public static final int FLAG_BLOCKING = 1 << 6;

    /** Flag 0x80 (bit 7). */
    public static final int FLAG_ON_GROUND = 1 << 7;

    private PacketFlags() {}

    /**
     * Composes the flags value for a given packet type and flags.
     *
     * @param type        packet type identifier; values outside 0..7
     *                    are packed as 0
     * @param sprinting   bit 3
     * @param swinging    bit 4
     * @param riptide     bit 5
     * @param blocking    bit 6
     * @param onGround    bit 7
     * @return packed value
     */
    public static int pack(final int type,
                           final boolean sprinting,
                           final boolean swinging,
                           final boolean riptide,
                           final boolean blocking,
                           final boolean onGround) {
        // The result always fits in 0..255.
        int b = 0;
        // An out-of-range type packs as 0, not as type & 7. For example, type 9 gives 0, not 1.
        // The mask keeps the flag bits clean.
        b |= (type >= 0 && type <= TYPE_LIMIT ? type : TYPE_0) & TYPE_MASK;
        if (sprinting) {
            b |= FLAG_SPRINTING;
        }
        if (swinging) {
            b |= FLAG_SWINGING;
        }
        if (riptide) {
            b |= FLAG_RIPTIDE;
        }
        if (blocking) {
            b |= FLAG_BLOCKING;
        }
        if (onGround) {
            b |= FLAG_ON_GROUND;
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
    public static boolean isSprinting(final int flags) {
        // These getters accept any int, and bits above 7 never affect the result.
        return (flags & FLAG_SPRINTING) != 0;
    }

    /** Returns the flag at bit 4. */
    public static boolean isSwinging(final int flags) {
        return (flags & FLAG_SWINGING) != 0;
    }

    /** Returns the flag at bit 5. */
    public static boolean isRiptide(final int flags) {
        return (flags & FLAG_RIPTIDE) != 0;
    }

    /** Returns the flag at bit 6. */
    public static boolean isBlocking(final int flags) {
        return (flags & FLAG_BLOCKING) != 0;
    }

    /** Returns the flag at bit 7. */
    public static boolean isOnGround(final int flags) {
        return (flags & FLAG_ON_GROUND) != 0;
    }
}
