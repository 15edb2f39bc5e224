package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Streaming CBOR encoder bound to one in-memory buffer. Nothing is buffered here: every call appends
 * its bytes to the stream at once, so map and array headers must announce exactly the number of
 * items written after them.
 *
 * <p>Two spellings of the same operations are offered. The frame writer uses the short forms:
 * {@code writeHead(int)} is a map header, {@code write(int)} an array header, {@code write(long)}
 * and {@code writeHead(long)} integers, {@code writeHead(byte[])} a byte string and
 * {@code write(byte[])} a text string given as UTF-8 bytes. The record encoder uses the named forms
 * ({@link #writeMapHeader}, {@link #writeLong}, ...).</p>
 */
public final class CborWriter {

    private static final int MAJOR_UNSIGNED = 0;
    private static final int MAJOR_NEGATIVE = 1;
    private static final int MAJOR_BYTES = 2;
    private static final int MAJOR_TEXT = 3;
    private static final int MAJOR_ARRAY = 4;
    private static final int MAJOR_MAP = 5;
    private static final int MAJOR_SIMPLE = 7;

    private static final int SIMPLE_FALSE = 20;
    private static final int SIMPLE_TRUE = 21;
    private static final int SIMPLE_NULL = 22;
    private static final int FLOAT32 = 26;
    private static final int FLOAT64 = 27;

    private final ByteArrayOutputStream out;

    public CborWriter(ByteArrayOutputStream out) {
        if (out == null) {
            throw new IllegalArgumentException("out must not be null");
        }
        this.out = out;
    }

    /** Map header announcing {@code entries} key/value pairs. */
    public void writeHead(int entries) {
        writeMapHeader(entries);
    }

    /** Integer value; negative values use the CBOR negative major type. */
    public void writeHead(long value) {
        writeLong(value);
    }

    /** Byte string. */
    public void writeHead(byte[] bytes) {
        writeTypeAndLength(MAJOR_BYTES, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** A map key already encoded as a complete CBOR item; copied as is. */
    public void writeKey(byte[] encodedKey) {
        out.write(encodedKey, 0, encodedKey.length);
    }

    /** Array header announcing {@code items} elements. */
    public void write(int items) {
        writeArrayHeader(items);
    }

    /** Integer value. */
    public void write(long value) {
        writeLong(value);
    }

    public void write(boolean value) {
        writeBoolean(value);
    }

    /** Double-precision float. */
    public void write(double value) {
        writeDouble(value);
    }

    /** Single-precision float. */
    public void write(float value) {
        out.write((MAJOR_SIMPLE << 5) | FLOAT32);
        writeBigEndian(Float.floatToIntBits(value) & 0xFFFFFFFFL, 4);
    }

    /** Text string. */
    public void write(String value) {
        writeText(value);
    }

    /** Text string given as its UTF-8 bytes. */
    public void write(byte[] utf8) {
        write(utf8, utf8.length);
    }

    /** Text string made of the first {@code length} UTF-8 bytes of {@code utf8}. */
    public void write(byte[] utf8, int length) {
        if (length < 0 || length > utf8.length) {
            throw new IllegalArgumentException("length out of range: " + length);
        }
        writeTypeAndLength(MAJOR_TEXT, length);
        out.write(utf8, 0, length);
    }

    public void writeMapHeader(int entries) {
        writeTypeAndLength(MAJOR_MAP, entries);
    }

    public void writeArrayHeader(int items) {
        writeTypeAndLength(MAJOR_ARRAY, items);
    }

    public void writeLong(long value) {
        if (value >= 0) {
            writeTypeAndLength(MAJOR_UNSIGNED, value);
        } else {
            // CBOR stores a negative n as -1 - n, so -1 becomes 0 and Long.MIN_VALUE stays in range.
            writeTypeAndLength(MAJOR_NEGATIVE, -1L - value);
        }
    }

    public void writeDouble(double value) {
        out.write((MAJOR_SIMPLE << 5) | FLOAT64);
        writeBigEndian(Double.doubleToLongBits(value), 8);
    }

    public void writeBoolean(boolean value) {
        out.write((MAJOR_SIMPLE << 5) | (value ? SIMPLE_TRUE : SIMPLE_FALSE));
    }

    public void writeNull() {
        out.write((MAJOR_SIMPLE << 5) | SIMPLE_NULL);
    }

    public void writeText(String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeTypeAndLength(MAJOR_TEXT, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Shortest argument form: below 24 in the initial byte, then one, two, four or eight following
     * big-endian bytes. For example, 500 as an integer is 0x19 0x01 0xF4.
     */
    private void writeTypeAndLength(int major, long length) {
        if (length < 0) {
            throw new IllegalArgumentException("negative CBOR length: " + length);
        }
        final int base = major << 5;
        if (length < 24) {
            out.write(base | (int) length);
        } else if (length <= 0xFFL) {
            out.write(base | 24);
            out.write((int) length);
        } else if (length <= 0xFFFFL) {
            out.write(base | 25);
            writeBigEndian(length, 2);
        } else if (length <= 0xFFFFFFFFL) {
            out.write(base | 26);
            writeBigEndian(length, 4);
        } else {
            out.write(base | 27);
            writeBigEndian(length, 8);
        }
    }

    private void writeBigEndian(long value, int byteCount) {
        for (int shift = (byteCount - 1) * 8; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift) & 0xFF);
        }
    }
}
