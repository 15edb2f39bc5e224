/*
 * Converts a tree of nulls, strings, booleans, Integer or Long values, string-keyed maps and lists
 * to CBOR bytes and back again. Encoding walks the tree recursively through writeValue, which
 * writes a head with writeHead and then the payload. Decoding uses a single CborReader whose
 * position moves forward through the array as readValue dispatches on the major type. Both
 * directions cap nesting at the same depth, and the reader also caps collection sizes and text
 * lengths before it relies on a declared count. Decoded integers come back as Long, so callers
 * must test for Long rather than Integer.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A minimal CBOR (RFC 8949) encoder and decoder covering a small subset:
 * unsigned/negative integers, UTF-8 text, booleans, null, arrays and
 * string-keyed maps.
 *
 * <p>Encoding produces definite-length major types. The decoder accepts major
 * type 5/4 collections and major type 0/1/3/7 scalars; anything else fails
 * with an {@link IllegalArgumentException}.
 */
public final class Cbor {

    /**
     * Major type numbers sit in the top three bits of each head byte, and the low five bits carry
     * the additional information, so writeHead shifts them left by 5 and readValue shifts them
     * back.
     */
    private static final int MAJOR_UNSIGNED = 0;
    private static final int MAJOR_NEGATIVE = 1;
    private static final int MAJOR_TEXT = 3;
    private static final int MAJOR_ARRAY = 4;
    private static final int MAJOR_MAP = 5;
    private static final int MAJOR_SIMPLE = 7;

    /**
     * The root value is at depth 0, so a tree may nest down to depth 16; a value at depth 17 fails
     * in either direction.
     */
    private static final int MAX_NESTING = 16;
    /**
     * Checked by the reader only; the writer emits any size.
     */
    private static final int MAX_COLLECTION_SIZE = 4096;
    /**
     * Counted in UTF-8 bytes, not characters, and applied on decode only.
     */
    private static final int MAX_TEXT_LENGTH = 64 * 1024;

    private Cbor() {
    }

    /**
     * Encodes a value tree of {@code String keys}, {@code List}s, {@code Map}s,
     * numbers, booleans and {@code null} into CBOR bytes.
     */
    public static byte[] encode(final Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The root starts at depth 0; an unsupported type anywhere in the tree throws, and no
        // bytes are returned.
        writeValue(out, value, 0);
        return out.toByteArray();
    }

    /** Decodes CBOR bytes back into the same value tree {@link #encode} accepts. */
    public static Object decode(final byte[] data) {
        CborReader reader = new CborReader(data);
        Object value = reader.readValue(0);
        // Exactly one value must consume the whole array, so bytes left after a complete value are
        // rejected rather than ignored; a null or empty array fails earlier with "truncated CBOR
        // data".
        if (reader.remaining() != 0) {
            throw new IllegalArgumentException("trailing CBOR data");
        }
        return value;
    }

    private static void writeValue(final ByteArrayOutputStream out, final Object value, final int depth) {
        if (depth > MAX_NESTING) {
            throw new IllegalArgumentException("CBOR nested too deeply");
        }
        if (value == null) {
            // 0xf6 is major type 7 with additional information 22, the CBOR null that readSimple
            // maps back to null.
            out.write(0xf6);
        } else if (value instanceof String) {
            writeText(out, (String) value);
        } else if (value instanceof Boolean) {
            // This gives 0xf4 for false and 0xf5 for true.
            out.write((MAJOR_SIMPLE << 5) | (((Boolean) value) ? 21 : 20));
        } else if (value instanceof Integer || value instanceof Long) {
            writeInteger(out, ((Number) value).longValue());
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            writeHead(out, MAJOR_MAP, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are cast to String, so a non-String key throws ClassCastException. They are
                // written directly and do not count towards depth.
                writeText(out, (String) entry.getKey());
                writeValue(out, entry.getValue(), depth + 1);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            writeHead(out, MAJOR_ARRAY, list.size());
            for (Object item : list) {
                writeValue(out, item, depth + 1);
            }
        } else {
            throw new IllegalArgumentException("unsupported CBOR value type: " + value.getClass().getName());
        }
    }

    private static void writeInteger(final ByteArrayOutputStream out, final long value) {
        if (value >= 0L) {
            writeHead(out, MAJOR_UNSIGNED, value);
        } else {
            // A negative n is stored as -1 - n. For example, -5 gives argument 4 and the single
            // byte 0x24. Long.MIN_VALUE gives Long.MAX_VALUE, so the subtraction cannot overflow.
            writeHead(out, MAJOR_NEGATIVE, -1L - value);
        }
    }

    private static void writeText(final ByteArrayOutputStream out, final String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count; for example, "é" has length
        // 2.
        writeHead(out, MAJOR_TEXT, utf8.length);
        out.write(utf8, 0, utf8.length);
    }

    /** Writes a definite-length head for {@code major} and unsigned {@code length}. */
    private static void writeHead(final ByteArrayOutputStream out, final int major, final long length) {
        int high = (major << 5);
        // The smallest width that holds the value is chosen. For example, 300 is above 0xFF but
        // within 0xFFFF, so a text head becomes 0x79 followed by 0x01 0x2C.
        if (length < 24L) {
            out.write(high | (int) length);
        } else if (length <= 0xFFL) {
            out.write(high | 24);
            out.write((int) length);
        } else if (length <= 0xFFFFL) {
            out.write(high | 25);
            // ByteArrayOutputStream.write keeps only the low eight bits of each int, so each call
            // emits one byte, most significant first.
            out.write((int) (length >>> 8));
            out.write((int) length);
        } else if (length <= 0xFFFFFFFFL) {
            out.write(high | 26);
            out.write((int) (length >>> 24));
            out.write((int) (length >>> 16));
            out.write((int) (length >>> 8));
            out.write((int) length);
        } else {
            // Only values above 0xFFFFFFFF reach this branch; it writes eight big-endian bytes
            // from shift 56 down to 0.
            out.write(high | 27);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (length >>> shift));
            }
        }
    }

    /** One-shot CBOR reader over a byte array. */
    private static final class CborReader {
        private final byte[] data;
        private int position;

        CborReader(final byte[] data) {
            this.data = data == null ? new byte[0] : data;
        }

        int remaining() {
            return data.length - position;
        }

        Object readValue(final int depth) {
            if (depth > MAX_NESTING) {
                throw new IllegalArgumentException("CBOR nested too deeply");
            }
            int head = readByte();
            int major = head >>> 5;
            int info = head & 0x1F;
            switch (major) {
                case MAJOR_UNSIGNED:
                    // The long is returned boxed as a Long, which is why callers test decoded
                    // integers with instanceof Long.
                    return readArgument(info);
                case MAJOR_NEGATIVE:
                    // For example, 0x24 is major 1 with info 4, which decodes to -5. readArgument
                    // never exceeds Long.MAX_VALUE, so the result stays at or above
                    // Long.MIN_VALUE.
                    return -1L - readArgument(info);
                case MAJOR_TEXT:
                    return readText(info);
                case MAJOR_ARRAY:
                    return readArray(info, depth);
                case MAJOR_MAP:
                    return readMap(info, depth);
                case MAJOR_SIMPLE:
                    return readSimple(info);
                default:
                    throw new IllegalArgumentException("unsupported CBOR major type " + major);
            }
        }

        private long readArgument(final int info) {
            if (info < 24) {
                return info;
            }
            switch (info) {
                case 24:
                    return readByte();
                case 25:
                    return (readByte() << 8) | readByte();
                case 26:
                    // Each byte is cast to long before shifting, so a first byte of 0x80 or more
                    // cannot sign-extend into a negative result.
                    return ((long) readByte() << 24)
                        | ((long) readByte() << 16)
                        | ((long) readByte() << 8)
                        | readByte();
                case 27: {
                    long value = 0L;
                    for (int i = 0; i < 8; i++) {
                        value = (value << 8) | readByte();
                    }
                    if (value < 0L) {
                        // Lengths must fit a signed long; reject the rest.
                        throw new IllegalArgumentException("CBOR length exceeds supported range");
                    }
                    return value;
                }
                default:
                    // Covers info 28 to 31, including 31, the indefinite-length marker, which this
                    // reader does not accept.
                    throw new IllegalArgumentException("unsupported CBOR length encoding");
            }
        }

        private String readText(final int info) {
            long length = readArgument(info);
            // The length is checked against the cap and against the remaining bytes before the int
            // cast, so the cast cannot truncate. Malformed UTF-8 is replaced by the String
            // constructor rather than rejected.
            if (length > MAX_TEXT_LENGTH) {
                throw new IllegalArgumentException("CBOR text exceeds maximum length");
            }
            if (length > remaining()) {
                throw new IllegalArgumentException("truncated CBOR text");
            }
            String text = new String(data, position, (int) length, StandardCharsets.UTF_8);
            position += (int) length;
            return text;
        }

        private List<Object> readArray(final int info, final int depth) {
            long size = checkCollectionSize(readArgument(info));
            // The initial capacity is capped at 64, so a declared size of up to 4096 reserves
            // little memory until the elements actually decode.
            List<Object> list = new ArrayList<>((int) Math.min(size, 64L));
            for (long i = 0L; i < size; i++) {
                list.add(readValue(depth + 1));
            }
            return list;
        }

        private Map<String, Object> readMap(final int info, final int depth) {
            long size = checkCollectionSize(readArgument(info));
            Map<String, Object> map = new LinkedHashMap<>();
            for (long i = 0L; i < size; i++) {
                // A key is decoded as a full value at depth + 1 before its type is checked, so a
                // non-text key is consumed completely before the exception.
                Object key = readValue(depth + 1);
                if (!(key instanceof String)) {
                    throw new IllegalArgumentException("CBOR map key is not text");
                }
                // For a duplicate key, the later value replaces the earlier one, and the
                // LinkedHashMap keeps the key in its first position.
                map.put((String) key, readValue(depth + 1));
            }
            return map;
        }

        private Object readSimple(final int info) {
            switch (info) {
                case 20:
                    return Boolean.FALSE;
                case 21:
                    return Boolean.TRUE;
                case 22:
                // 22 is null and 23 is undefined; both become Java null, so undefined does not
                // survive a round trip.
                case 23:
                    return null;
                // Floats (info 25 to 27) and any other simple value land here.
                default:
                    throw new IllegalArgumentException("unsupported CBOR simple value " + info);
            }
        }

        private long checkCollectionSize(final long size) {
            // The declared count is bounded before any element is read.
            if (size < 0L || size > MAX_COLLECTION_SIZE) {
                throw new IllegalArgumentException("CBOR collection size out of bounds");
            }
            return size;
        }

        private int readByte() {
            // Every byte passes through here, so any truncated input ends in this one exception
            // message.
            if (position >= data.length) {
                throw new IllegalArgumentException("truncated CBOR data");
            }
            return data[position++] & 0xFF;
        }
    }
}
