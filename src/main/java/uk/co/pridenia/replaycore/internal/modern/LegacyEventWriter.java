/*
 * Builds text payloads of the form key=value; into one fixed byte array that is reused between
 * events. A caller calls reset, chains put methods, then reads getBuffer from 0 up to getPosition.
 * Each put writes the key as ASCII, then '=', the encoded value and ';'. Every write passes
 * through ensureCapacity, which throws instead of growing the array. An entry that overflows
 * partway can therefore leave partial bytes written, and the position field is mutable state
 * shared by all calls.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reusable event-payload builder backed by a fixed byte buffer.
 */
public final class LegacyEventWriter {

    private static final byte[] TRUE_BYTES = asciiBytes("true");
    private static final byte[] FALSE_BYTES = asciiBytes("false");
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * This array is returned directly by getBuffer. Bytes past position are left over from earlier
     * payloads.
     */
    private final byte[] buffer;
    private int position;

    public LegacyEventWriter(int capacity) {
        if (capacity < 64) {
            throw new IllegalArgumentException("capacity must be at least 64 bytes");
        }
        this.buffer = new byte[capacity];
    }

    /**
     * Only rewinds the position. The bytes from older payloads are not cleared.
     */
    public LegacyEventWriter reset() {
        position = 0;
        return this;
    }

    /**
     * The key is passed through unescaped apart from turning non-ASCII characters into '?'. The
     * value is written by writeSanitized.
     */
    public LegacyEventWriter putString(String key, String value) {
        writeString(key);
        writeByte('=');
        writeSanitized(value);
        writeByte(';');
        return this;
    }

    public LegacyEventWriter putInt(String key, int value) {
        writeString(key);
        writeByte('=');
        writeInt(value);
        writeByte(';');
        return this;
    }

    public LegacyEventWriter putLong(String key, long value) {
        writeString(key);
        writeByte('=');
        writeLong(value);
        writeByte(';');
        return this;
    }

    public LegacyEventWriter putDouble(String key, double value) {
        writeString(key);
        writeByte('=');
        writeDouble(value);
        writeByte(';');
        return this;
    }

    public LegacyEventWriter putBoolean(String key, boolean value) {
        writeString(key);
        writeByte('=');
        writeBytes(value ? TRUE_BYTES : FALSE_BYTES);
        writeByte(';');
        return this;
    }

    /**
     * A null UUID gives an empty value, for example "id=;".
     */
    public LegacyEventWriter putUuid(String key, UUID value) {
        writeString(key);
        writeByte('=');
        if (value != null) {
            writeUuid(value);
        }
        writeByte(';');
        return this;
    }

    /**
     * maxLength counts UTF-16 chars, not output bytes, and the value is written as real UTF-8, so
     * "é" takes two bytes. If the limit falls between the two halves of a surrogate pair, a '?' is
     * written instead.
     */
    public LegacyEventWriter putTruncated(String key, String value, int maxLength) {
        writeString(key);
        writeByte('=');
        writeUtf8Truncated(value, maxLength);
        writeByte(';');
        return this;
    }

    /**
     * Clamps the range before writing. A negative start becomes 0, an end past the length becomes
     * the length, and an end before the start writes nothing. Only ASCII capital letters are
     * changed, to lower case, and non-ASCII becomes '?'. For example, ("Hello", 1, 99) writes
     * "ello".
     */
    public LegacyEventWriter putSanitized(String key, String value, int start, int end) {
        writeString(key);
        writeByte('=');
        if (value != null) {
            int safeStart = Math.max(0, start);
            int safeEnd = Math.min(value.length(), Math.max(safeStart, end));
            for (int i = safeStart; i < safeEnd; i++) {
                char ch = value.charAt(i);
                if (ch >= 'A' && ch <= 'Z') {
                    ch = (char) (ch + ('a' - 'A'));
                }
                writeByte(ch <= 0x7F ? ch : '?');
            }
        }
        writeByte(';');
        return this;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getPosition() {
        return position;
    }

    public int getCapacity() {
        return buffer.length;
    }

    private void writeString(String value) {
        if (value == null) {
            return;
        }
        // One capacity check covers the whole string, because each char writes exactly one byte.
        ensureCapacity(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            buffer[position++] = (byte) (ch <= 0x7F ? ch : '?');
        }
    }

    /**
     * Replaces ';' with ',' and CR or LF with a space, so a value cannot end its entry early or
     * break the line. Non-ASCII characters become '?'.
     */
    private void writeSanitized(String value) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == ';') {
                ch = ',';
            }
            if (ch == '\n' || ch == '\r') {
                ch = ' ';
            }
            writeByte(ch <= 0x7F ? ch : '?');
        }
    }

    private void writeUtf8Truncated(String value, int maxChars) {
        if (value == null) {
            return;
        }
        int end = Math.min(value.length(), Math.max(0, maxChars));
        for (int i = 0; i < end; i++) {
            char ch = value.charAt(i);
            if (ch == ';') {
                ch = ',';
            }
            if (ch == '\n' || ch == '\r') {
                ch = ' ';
            }
            // Encodes standard UTF-8. Code points up to 0x7F take one byte, those up to 0x7FF take
            // two, other BMP chars take three and surrogate pairs take four. For example, 'é'
            // (0xE9) becomes 0xC3 0xA9.
            if (ch <= 0x7F) {
                writeByte(ch);
            } else if (ch <= 0x7FF) {
                writeByte(0xC0 | (ch >> 6));
                writeByte(0x80 | (ch & 0x3F));
            } else if (Character.isHighSurrogate(ch)) {
                if (i + 1 < end && Character.isLowSurrogate(value.charAt(i + 1))) {
                    int codePoint = Character.toCodePoint(ch, value.charAt(++i));
                    writeByte(0xF0 | (codePoint >> 18));
                    writeByte(0x80 | ((codePoint >> 12) & 0x3F));
                    writeByte(0x80 | ((codePoint >> 6) & 0x3F));
                    writeByte(0x80 | (codePoint & 0x3F));
                } else {
                    writeByte('?');
                }
            } else if (Character.isLowSurrogate(ch)) {
                writeByte('?');
            } else {
                writeByte(0xE0 | (ch >> 12));
                writeByte(0x80 | ((ch >> 6) & 0x3F));
                writeByte(0x80 | (ch & 0x3F));
            }
        }
    }

    private void writeInt(int value) {
        writeLong(value);
    }

    /**
     * Writes digits least significant first, then reverses them in place. For example, 120 is
     * written as "021" and reversed to "120". Long.MIN_VALUE is written as a literal, because
     * negating it overflows back to itself.
     */
    private void writeLong(long value) {
        if (value == 0) {
            writeByte('0');
            return;
        }
        if (value < 0) {
            writeByte('-');
            if (value == Long.MIN_VALUE) {
                writeString("9223372036854775808");
                return;
            }
            value = -value;
        }
        int start = position;
        while (value > 0) {
            writeByte((char) ('0' + (value % 10)));
            value /= 10;
        }
        reverseRange(start, position - 1);
    }

    /**
     * Writes fixed point with exactly three decimals, rounding through Math.round. NaN and
     * infinities are written as "0". For example, -1.2345 becomes round(-1234.5) = -1234, which is
     * written "-1.234". The sign is written separately because -0.5 gives fixed/1000 = 0, which
     * would otherwise lose it.
     */
    private void writeDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            writeString("0");
            return;
        }
        long fixed = Math.round(value * 1000.0);
        if (fixed < 0) {
            writeByte('-');
            // Values beyond the long range are clamped by Math.round. Long.MIN_VALUE is swapped
            // for Long.MAX_VALUE here, since negating it would overflow.
            fixed = fixed == Long.MIN_VALUE ? Long.MAX_VALUE : -fixed;
        }
        writeLong(fixed / 1000);
        writeByte('.');
        long fraction = fixed % 1000;
        writeByte((char) ('0' + (fraction / 100)));
        writeByte((char) ('0' + ((fraction / 10) % 10)));
        writeByte((char) ('0' + (fraction % 10)));
    }

    /**
     * Produces the lowercase 8-4-4-4-12 hex layout, the same text that UUID.toString gives.
     */
    private void writeUuid(UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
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

    /**
     * Writes only the lowest digits*4 bits, most significant nibble first. This is why callers can
     * pass shifted longs without masking off the high bits.
     */
    private void writeHex(long value, int digits) {
        ensureCapacity(digits);
        for (int i = (digits - 1) * 4; i >= 0; i -= 4) {
            buffer[position++] = (byte) HEX_DIGITS[(int) ((value >>> i) & 0xF)];
        }
    }

    private void writeByte(int value) {
        ensureCapacity(1);
        buffer[position++] = (byte) value;
    }

    private void writeBytes(byte[] source) {
        ensureCapacity(source.length);
        System.arraycopy(source, 0, buffer, position, source.length);
        position += source.length;
    }

    private void reverseRange(int start, int end) {
        while (start < end) {
            byte tmp = buffer[start];
            buffer[start++] = buffer[end];
            buffer[end--] = tmp;
        }
    }

    private void ensureCapacity(int additional) {
        if (position + additional > buffer.length) {
            throw new IllegalStateException("legacy event payload exceeds fixed buffer capacity");
        }
    }

    private static byte[] asciiBytes(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }
}
