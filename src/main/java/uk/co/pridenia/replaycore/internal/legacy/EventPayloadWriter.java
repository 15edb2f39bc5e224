/*
 * Serialises one event at a time as ASCII-oriented key=value; pairs into a single preallocated
 * byte array, tracked by a write position. Each put method writes the key, '=', a type-specific
 * encoding of the value and ';', then returns this so calls can be chained. All writes go through
 * writeByte, writeBytes, writeAscii or writeHex, which call ensureCapacity before storing
 * anything. A caller calls reset, chains puts, then reads getBuffer up to getLength. The array is
 * reused after the next reset, so its bytes must be consumed or copied before then.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Reusable writer for one bounded {@code key=value;} legacy event payload.
 *
 * <p>All appends go directly into a fixed byte buffer; exceeding its capacity throws.</p>
 */
public final class EventPayloadWriter {
    private static final byte[] TRUE_BYTES = toAscii("true");
    private static final byte[] FALSE_BYTES = toAscii("false");
    /**
     * Lowercase digits, indexed by a 4-bit nibble in writeHex.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private final byte[] buffer;
    /**
     * Next free index in buffer and also the count of valid bytes; ensureCapacity keeps it between
     * 0 and buffer.length.
     */
    private int position;

    public EventPayloadWriter(final int capacity) {
        // Capacities below 64 are rejected outright; the array is never resized, so this is the
        // only size the writer will ever have.
        if (capacity < 64) {
            throw new IllegalArgumentException("capacity must be at least 64 bytes");
        }
        this.buffer = new byte[capacity];
    }

    public EventPayloadWriter reset() {
        // Only rewinds the position; old bytes stay in the array and are overwritten by later
        // puts, which is why readers must stop at getLength.
        position = 0;
        return this;
    }

    public EventPayloadWriter putString(final String key, final String value) {
        writeAscii(key);
        writeByte('=');
        // Values are rewritten so they cannot end the pair early: ';' becomes ',', CR and LF
        // become spaces, and any char above 127 becomes '?'; a null value leaves the field empty.
        writeSanitized(value);
        writeByte(';');
        return this;
    }

    public EventPayloadWriter putInt(final String key, final int value) {
        writeAscii(key);
        writeByte('=');
        writeInt(value);
        writeByte(';');
        return this;
    }

    public EventPayloadWriter putLong(final String key, final long value) {
        writeAscii(key);
        writeByte('=');
        writeLong(value);
        writeByte(';');
        return this;
    }

    public EventPayloadWriter putDouble(final String key, final double value) {
        writeAscii(key);
        writeByte('=');
        writeDouble(value);
        writeByte(';');
        return this;
    }

    public EventPayloadWriter putBoolean(final String key, final boolean value) {
        writeAscii(key);
        writeByte('=');
        writeBytes(value ? TRUE_BYTES : FALSE_BYTES);
        writeByte(';');
        return this;
    }

    public EventPayloadWriter putUuid(final String key, final UUID value) {
        writeAscii(key);
        writeByte('=');
        // A null UUID yields an empty field such as id=; instead of failing.
        if (value != null) {
            writeUuid(value);
        }
        writeByte(';');
        return this;
    }

    public EventPayloadWriter putTruncated(final String key, final String value, final int maxChars) {
        writeAscii(key);
        writeByte('=');
        writeUtf8Truncated(value, maxChars);
        writeByte(';');
        return this;
    }

    public EventPayloadWriter putLowerAsciiRange(final String key, final String value, final int startInclusive,
                                                 final int endExclusive) {
        writeAscii(key);
        writeByte('=');
        if (value != null) {
            // The range is clamped rather than validated: for "HeLLo" with 1 and 10, start stays 1
            // and end shrinks to 5, giving "ello"; an end before the start gives an empty value.
            final int start = Math.max(0, startInclusive);
            final int end = Math.min(value.length(), Math.max(start, endExclusive));
            for (int index = start; index < end; index++) {
                char next = value.charAt(index);
                if (next >= 'A' && next <= 'Z') {
                    next = (char) (next + ('a' - 'A'));
                }
                writeByte(next <= 127 ? next : '?');
            }
        }
        writeByte(';');
        return this;
    }

    /**
     * Returns the live internal array, not a copy; only indexes below getLength hold current data.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return position;
    }

    public int getCapacity() {
        return buffer.length;
    }

    private void writeAscii(final String value) {
        if (value == null) {
            return;
        }
        // Capacity is checked once for the whole string, so a key that does not fit throws before
        // any of its bytes are written; each char maps to exactly one byte.
        ensureCapacity(value.length());
        for (int index = 0; index < value.length(); index++) {
            final char next = value.charAt(index);
            buffer[position++] = (byte) (next <= 127 ? next : '?');
        }
    }

    private void writeSanitized(final String value) {
        if (value == null) {
            return;
        }
        for (int index = 0; index < value.length(); index++) {
            char next = value.charAt(index);
            if (next == ';') {
                next = ',';
            }
            if (next == '\n' || next == '\r') {
                next = ' ';
            }
            writeByte(next <= 127 ? next : '?');
        }
    }

    /**
     * Unlike putString, this emits real UTF-8 and counts maxChars in UTF-16 chars, not bytes, so a
     * limit of 3 on "héé" writes 5 bytes. Each byte is checked separately, so an overflow partway
     * through leaves a partial sequence in the buffer.
     */
    private void writeUtf8Truncated(final String value, final int maxChars) {
        if (value == null) {
            return;
        }
        final int limit = Math.min(value.length(), Math.max(0, maxChars));
        for (int index = 0; index < limit; index++) {
            char next = value.charAt(index);
            if (next == ';') {
                next = ',';
            }
            if (next == '\n' || next == '\r') {
                next = ' ';
            }
            if (next <= 0x7f) {
                writeByte(next);
            } else if (next <= 0x7ff) {
                writeByte(0xc0 | next >> 6);
                writeByte(0x80 | next & 0x3f);
            } else if (Character.isHighSurrogate(next)) {
                // A surrogate pair split by the limit, or a lone high surrogate, becomes '?'
                // rather than an invalid sequence.
                if (index + 1 < limit && Character.isLowSurrogate(value.charAt(index + 1))) {
                    final int codePoint = Character.toCodePoint(next, value.charAt(++index));
                    writeByte(0xf0 | codePoint >> 18);
                    writeByte(0x80 | codePoint >> 12 & 0x3f);
                    writeByte(0x80 | codePoint >> 6 & 0x3f);
                    writeByte(0x80 | codePoint & 0x3f);
                } else {
                    writeByte('?');
                }
            } else if (Character.isLowSurrogate(next)) {
                writeByte('?');
            } else {
                // Remaining BMP chars take the three-byte form.
                writeByte(0xe0 | next >> 12);
                writeByte(0x80 | next >> 6 & 0x3f);
                writeByte(0x80 | next & 0x3f);
            }
        }
    }

    private void writeInt(final int value) {
        writeLong(value);
    }

    private void writeLong(long value) {
        if (value == 0L) {
            writeByte('0');
            return;
        }
        if (value < 0L) {
            writeByte('-');
            // Negating Long.MIN_VALUE would overflow back to itself, so its digits are written
            // directly.
            if (value == Long.MIN_VALUE) {
                writeAscii("9223372036854775808");
                return;
            }
            value = -value;
        }
        // Digits come out least significant first and are flipped in place: 120 writes 0, 2, 1,
        // and reverseRange then turns that into 120.
        final int start = position;
        while (value > 0L) {
            writeByte((char) ('0' + value % 10L));
            value /= 10L;
        }
        reverseRange(start, position - 1);
    }

    private void writeDouble(final double value) {
        // NaN and infinities have no fixed-point form, so they collapse to a bare 0 without the
        // three decimals.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            writeAscii("0");
            return;
        }
        // Fixed three decimals by rounding to thousandths: 3.14159 becomes 3142, written as 3.142;
        // -2.5 becomes -2500, written as -2.500. A value that rounds to zero, such as -0.0004,
        // prints as 0.000 with no sign.
        long scaled = Math.round(value * 1000.0);
        if (scaled < 0L) {
            writeByte('-');
            scaled = scaled == Long.MIN_VALUE ? Long.MAX_VALUE : -scaled;
        }
        writeLong(scaled / 1000L);
        writeByte('.');
        final long fraction = scaled % 1000L;
        writeByte((char) ('0' + fraction / 100L));
        writeByte((char) ('0' + fraction / 10L % 10L));
        writeByte((char) ('0' + fraction % 10L));
    }

    private void writeUuid(final UUID value) {
        // Produces the usual 8-4-4-4-12 lowercase hex layout; each writeHex call keeps only its
        // low digits*4 bits, so the shift selects the group.
        final long most = value.getMostSignificantBits();
        final long least = value.getLeastSignificantBits();
        writeHex(most >>> 32, 8);
        writeByte('-');
        writeHex(most >>> 16, 4);
        writeByte('-');
        writeHex(most, 4);
        writeByte('-');
        writeHex(least >>> 48, 4);
        writeByte('-');
        writeHex(least, 12);
    }

    private void writeHex(final long value, final int digits) {
        ensureCapacity(digits);
        // Walks nibbles from the most significant one within the requested width down to the
        // lowest; bits above that width are ignored.
        for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
            buffer[position++] = (byte) HEX_DIGITS[(int) (value >>> shift & 0xf)];
        }
    }

    private void writeByte(final int value) {
        ensureCapacity(1);
        buffer[position++] = (byte) value;
    }

    private void writeBytes(final byte[] bytes) {
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    private void reverseRange(int start, int end) {
        while (start < end) {
            final byte tmp = buffer[start];
            buffer[start++] = buffer[end];
            buffer[end--] = tmp;
        }
    }

    private void ensureCapacity(final int additional) {
        // Throws without moving position, so bytes already written by the current put remain; call
        // reset before reusing the writer.
        if (position + additional > buffer.length) {
            throw new IllegalStateException("legacy event payload exceeds fixed buffer capacity");
        }
    }

    private static byte[] toAscii(final String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }
}
