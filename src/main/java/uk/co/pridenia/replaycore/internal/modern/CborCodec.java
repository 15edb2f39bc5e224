/*
 * Encodes a small subset of CBOR from Java values and decodes it back: null, booleans, Integer and
 * Long, UTF-8 text, lists and string-keyed maps. encode walks the value recursively through
 * writeValue, and writeHeader emits every header in the shortest big-endian form. decode uses a
 * one-shot CborDecoder whose position moves forward through the array as readItem dispatches on
 * the major type. Decoded integers come back as Long, maps as insertion-ordered LinkedHashMap and
 * arrays as ArrayList. Both directions cap nesting at MAX_DEPTH, but only decode enforces the
 * collection and text limits and rejects bytes left after the first item.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CborCodec {
  private static final int MAJOR_UNSIGNED = 0;
  private static final int MAJOR_NEGATIVE = 1;
  private static final int MAJOR_TEXT = 3;
  private static final int MAJOR_ARRAY = 4;
  private static final int MAJOR_MAP = 5;
  private static final int MAJOR_SIMPLE = 7;
  /**
   * The root is depth 0 and each collection level adds one, so items sit at depth 16 at most, and
   * a collection at depth 16 must be empty.
   */
  private static final int MAX_DEPTH = 16;
  /**
   * Counted in entries for arrays and in key/value pairs for maps.
   */
  private static final int MAX_COLLECTION_SIZE = 4096;
  /**
   * Measured in UTF-8 bytes, not chars, because readText compares it with the encoded length.
   */
  private static final int MAX_TEXT_LENGTH = 64 * 1024;

  private CborCodec() {}

  public static byte[] encode(Object value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeValue(out, value, 0);
    return out.toByteArray();
  }

  public static Object decode(byte[] data) {
    CborDecoder decoder = new CborDecoder(data);
    Object value = decoder.readItem(0);
    // A valid item followed by extra bytes is rejected, so one buffer carries exactly one
    // top-level value.
    if (decoder.remaining() != 0) {
      throw new IllegalArgumentException("trailing CBOR data");
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static void writeValue(ByteArrayOutputStream out, Object value, int depth) {
    if (depth > MAX_DEPTH) {
      throw new IllegalArgumentException("CBOR nested too deeply");
    }
    if (value == null) {
      // Major type 7 shifted gives 0xE0, so null is the single byte 0xF6, and booleans below are
      // 0xF4 and 0xF5.
      out.write((MAJOR_SIMPLE << 5) | 22);  // null
    } else if (value instanceof String) {
      writeString(out, (String) value);
    } else if (value instanceof Boolean) {
      out.write((MAJOR_SIMPLE << 5) | (((Boolean) value) ? 21 : 20));
    } else if (value instanceof Integer || value instanceof Long) {
      writeLong(out, ((Number) value).longValue());
    } else if (value instanceof Map) {
      // Keys are cast to String as they are written, and entries go out in the map's own iteration
      // order.
      Map<String, Object> map = (Map<String, Object>) value;
      writeHeader(out, MAJOR_MAP, map.size());
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        writeString(out, entry.getKey());
        writeValue(out, entry.getValue(), depth + 1);
      }
    } else if (value instanceof List) {
      List<Object> list = (List<Object>) value;
      writeHeader(out, MAJOR_ARRAY, list.size());
      for (Object item : list) {
        writeValue(out, item, depth + 1);
      }
    } else {
      throw new IllegalArgumentException("unsupported CBOR value type: " + value.getClass().getName());
    }
  }

  private static void writeLong(ByteArrayOutputStream out, long value) {
    if (value >= 0) {
      writeHeader(out, MAJOR_UNSIGNED, value);
    } else {
      // A CBOR negative n is stored as -1 - n, so -1 encodes as argument 0 (byte 0x20) and -500 as
      // 499 (0x39 0x01 0xF3); the subtraction cannot overflow because value is negative here.
      writeHeader(out, MAJOR_NEGATIVE, -1 - value);
    }
  }

  private static void writeString(ByteArrayOutputStream out, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    writeHeader(out, MAJOR_TEXT, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  /**
   * Picks the shortest argument form: values below 24 fit in the initial byte, otherwise 24, 25,
   * 26 or 27 flags a 1-, 2-, 4- or 8-byte big-endian argument; for example, MAJOR_UNSIGNED with
   * 300 writes 0x19 0x01 0x2C, and each write keeps only the low 8 bits of its int.
   */
  private static void writeHeader(ByteArrayOutputStream out, int major, long value) {
    int base = major << 5;
    if (value < 24) {
      out.write(base | (int) value);
    } else if (value <= 0xFF) {
      out.write(base | 24);
      out.write((int) value);
    } else if (value <= 0xFFFF) {
      out.write(base | 25);
      out.write((int) (value >>> 8));
      out.write((int) value);
    } else if (value <= 0xFFFFFFFFL) {
      out.write(base | 26);
      out.write((int) (value >>> 24));
      out.write((int) (value >>> 16));
      out.write((int) (value >>> 8));
      out.write((int) value);
    } else {
      out.write(base | 27);
      for (int shift = 56; shift >= 0; shift -= 8) {
        out.write((int) (value >>> shift));
      }
    }
  }

  private static final class CborDecoder {
    private final byte[] data;
    /**
     * Index of the next unread byte; only readByte and readText advance it.
     */
    private int position;

    CborDecoder(byte[] data) {
      // A null buffer is treated as empty, so decoding it fails as truncated data.
      this.data = data == null ? new byte[0] : data;
    }

    int remaining() {
      return data.length - position;
    }

    Object readItem(int depth) {
      if (depth > MAX_DEPTH) {
        throw new IllegalArgumentException("CBOR nested too deeply");
      }
      int initial = readByte();
      // The top three bits select the major type, and the low five bits select the argument form
      // that readLength reads.
      int major = initial >>> 5;
      int additional = initial & 0x1F;
      switch (major) {
        case MAJOR_UNSIGNED:
          return readLength(additional);
        case MAJOR_NEGATIVE:
          // readLength never returns a negative value, so -1 - n stays within long range.
          return -1 - readLength(additional);
        case MAJOR_TEXT:
          return readText(additional);
        case MAJOR_ARRAY:
          return readArray(additional, depth);
        case MAJOR_MAP:
          return readMap(additional, depth);
        case MAJOR_SIMPLE:
          return readSimple(additional);
        default:
          throw new IllegalArgumentException("unsupported CBOR major type " + major);
      }
    }

    /**
     * Returns the argument: the additional value itself below 24, otherwise the next 1, 2, 4 or 8
     * bytes read big-endian; forms 28 to 31, including indefinite length, are rejected.
     */
    private long readLength(int additional) {
      if (additional < 24) {
        return additional;
      }
      switch (additional) {
        case 24: return readByte();
        case 25: return ((long) readByte() << 8) | readByte();
        case 26:
          return ((long) readByte() << 24) | ((long) readByte() << 16) | ((long) readByte() << 8) | readByte();
        case 27: {
          long value = 0;
          for (int i = 0; i < 8; i++) {
            value = (value << 8) | readByte();
          }
          // A set top bit in the 8-byte form would be negative as a Java long, so such values are
          // refused.
          if (value < 0) {
            throw new IllegalArgumentException("CBOR length exceeds supported range");
          }
          return value;
        }
        default:
          throw new IllegalArgumentException("unsupported CBOR length encoding");
      }
    }

    private String readText(int additional) {
      long length = readLength(additional);
      if (length > MAX_TEXT_LENGTH) {
        throw new IllegalArgumentException("CBOR text exceeds maximum length");
      }
      // Checked before the String is built, so a length beyond the buffer fails as truncated text
      // instead of an index error.
      if (length > remaining()) {
        throw new IllegalArgumentException("truncated CBOR text");
      }
      // Malformed UTF-8 is replaced with the charset's replacement character, not rejected.
      String value = new String(data, position, (int) length, StandardCharsets.UTF_8);
      position += (int) length;
      return value;
    }

    private List<Object> readArray(int additional, int depth) {
      long length = checkSize(readLength(additional));
      // Initial capacity is capped at 64, so a declared count up to 4096 does not size the list
      // before its items are actually present.
      List<Object> list = new ArrayList<>((int) Math.min(length, 64));
      for (long i = 0; i < length; i++) {
        list.add(readItem(depth + 1));
      }
      return list;
    }

    private Map<String, Object> readMap(int additional, int depth) {
      long length = checkSize(readLength(additional));
      Map<String, Object> map = new LinkedHashMap<>();
      for (long i = 0; i < length; i++) {
        // Keys are read as full items, so a non-text key is detected only after it is decoded; a
        // duplicate key keeps its last value.
        Object key = readItem(depth + 1);
        if (!(key instanceof String)) {
          throw new IllegalArgumentException("CBOR map key is not text");
        }
        map.put((String) key, readItem(depth + 1));
      }
      return map;
    }

    private Object readSimple(int additional) {
      switch (additional) {
        case 20: return Boolean.FALSE;
        case 21: return Boolean.TRUE;
        // Both null (22) and undefined (23) decode as Java null.
        case 22:
        case 23:
          return null;
        default:
          throw new IllegalArgumentException("unsupported CBOR simple value " + additional);
      }
    }

    private long checkSize(long value) {
      // Rejects counts above 4096 before any element is read.
      if (value < 0 || value > MAX_COLLECTION_SIZE) {
        throw new IllegalArgumentException("CBOR collection size out of bounds");
      }
      return value;
    }

    private int readByte() {
      if (position >= data.length) {
        throw new IllegalArgumentException("truncated CBOR data");
      }
      // Masking yields 0 to 255 instead of Java's signed byte value.
      return data[position++] & 0xFF;
    }
  }
}
