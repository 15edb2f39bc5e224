package uk.co.pridenia.replaycore.internal.legacy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Streaming CBOR (RFC 8949) encoder over one in-memory buffer, used for the replay frames and the
 * external-subject records. Every call appends its bytes at once, so a map or array header must
 * announce exactly the number of items written after it. Only definite lengths are produced.
 *
 * <p>The short forms {@code write(int)} (array header), {@code write(long)} (integer),
 * {@code write(boolean)} and {@code write(double)} serve the record codec; the frame writer uses
 * the named forms.</p>
 */
public final class DataWriter {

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
    private static final int FLOAT64 = 27;

    private final ByteArrayOutputStream out;

    public DataWriter(ByteArrayOutputStream out) {
        if (out == null) {
            throw new IllegalArgumentException("out must not be null");
        }
        this.out = out;
    }

    /** Map header announcing {@code entries} key/value pairs. */
    public void writeMapHeader(int entries) {
        writeHead(MAJOR_MAP, entries);
    }

    /** Array header announcing {@code items} elements. */
    public void writeArrayHeader(int items) {
        writeHead(MAJOR_ARRAY, items);
    }

    /** A key already encoded as a complete CBOR text item; copied as is. */
    public void writeKey(byte[] encodedKey) {
        out.write(encodedKey, 0, encodedKey.length);
    }

    /** Integer; a negative value uses the negative major type. */
    public void writeInteger(long value) {
        if (value >= 0) {
            writeHead(MAJOR_UNSIGNED, value);
        } else {
            // CBOR stores a negative n as -1 - n, so -1 is written as 0 under the negative type.
            writeHead(MAJOR_NEGATIVE, -1L - value);
        }
    }

    /**
     * Integer for values expected to be non-negative (ids, counts, levels). A negative value, such
     * as a block coordinate west of the origin, is still written with its sign.
     */
    public void writeUnsigned(long value) {
        writeInteger(value);
    }

    /** Double-precision float. */
    public void writeDouble(double value) {
        out.write((MAJOR_SIMPLE << 5) | FLOAT64);
        final long bits = Double.doubleToLongBits(value);
        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (bits >>> shift) & 0xFF);
        }
    }

    public void writeBool(boolean value) {
        out.write((MAJOR_SIMPLE << 5) | (value ? SIMPLE_TRUE : SIMPLE_FALSE));
    }

    public void writeNull() {
        out.write((MAJOR_SIMPLE << 5) | SIMPLE_NULL);
    }

    /** Text string. */
    public void writeText(String value) {
        writeTextBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /** Same as {@link #writeText(String)}. */
    public void writeString(String value) {
        writeText(value);
    }

    /** Text string given as its UTF-8 bytes. */
    public void writeTextBytes(byte[] utf8) {
        writeTextBytes(utf8, utf8.length);
    }

    /** Text string made of the first {@code length} bytes of {@code utf8}. */
    public void writeTextBytes(byte[] utf8, int length) {
        if (length < 0 || length > utf8.length) {
            throw new IllegalArgumentException("length out of range: " + length);
        }
        writeHead(MAJOR_TEXT, length);
        out.write(utf8, 0, length);
    }

    /** Byte string. */
    public void writeByteString(byte[] bytes) {
        writeHead(MAJOR_BYTES, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** Array header announcing {@code items} elements. */
    public void write(int items) {
        writeArrayHeader(items);
    }

    /** Integer. */
    public void write(long value) {
        writeInteger(value);
    }

    public void write(boolean value) {
        writeBool(value);
    }

    /** Double-precision float. */
    public void write(double value) {
        writeDouble(value);
    }

    /**
     * The initial byte carries the major type and, below 24, the argument itself; larger arguments
     * follow big-endian in 1, 2, 4 or 8 bytes. For example, 500 under the text type is 0x79 0x01
     * 0xF4.
     */
    private void writeHead(int major, long argument) {
        final int type = major << 5;
        if (argument < 24) {
            out.write(type | (int) argument);
        } else if (argument <= 0xFFL) {
            out.write(type | 24);
            out.write((int) argument);
        } else if (argument <= 0xFFFFL) {
            out.write(type | 25);
            writeBigEndian(argument, 2);
        } else if (argument <= 0xFFFFFFFFL) {
            out.write(type | 26);
            writeBigEndian(argument, 4);
        } else {
            out.write(type | 27);
            writeBigEndian(argument, 8);
        }
    }

    private void writeBigEndian(long value, int bytes) {
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift) & 0xFF);
        }
    }
}
