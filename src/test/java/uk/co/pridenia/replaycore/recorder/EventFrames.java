/*
 * Splits an events.bin byte array into frames and decodes each with a small CBOR reader, asserting
 * that every frame's declared length matches what was decoded.
 */
package uk.co.pridenia.replaycore.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads an archive's events.bin for the capture tests of both lanes. */
public final class EventFrames {

    private EventFrames() {
    }

    /** events.bin frames: a 4-byte length, then one CBOR map (the subset the frame writer emits). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> read(final byte[] eventsBin) {
        final ByteBuffer events = ByteBuffer.wrap(eventsBin);
        final List<Map<String, Object>> frames = new ArrayList<>();
        while (events.hasRemaining()) {
            // The assertion below catches a decoder that reads past end or stops short of it.
            final int end = events.getInt() + events.position();
            frames.add((Map<String, Object>) item(events));
            assertEquals(end, events.position());
        }
        return frames;
    }

    private static Object item(final ByteBuffer in) {
        // The top three bits give the CBOR major type and the low five the additional info; 0xFB
        // is a 64-bit float.
        final int head = in.get() & 0xFF;
        final int info = head & 0x1F;
        if (head == 0xFB) {
            return in.getDouble();
        }
        if (head >>> 5 == 7) {
            // For major type 7, info 20 is false, 21 is true, and every other simple value comes
            // back as null.
            return info == 20 ? Boolean.FALSE : info == 21 ? Boolean.TRUE : null;
        }
        // Info below 24 is the value itself. 24, 25 and 26 read a 1-, 2- or 4-byte unsigned
        // argument, masked to stay non-negative; anything else reads 8 bytes. For example, 0x19
        // 0x01 0x00 gives 256.
        final long n = info < 24 ? info : info == 24 ? in.get() & 0xFF : info == 25 ? in.getShort() & 0xFFFF
                : info == 26 ? in.getInt() & 0xFFFFFFFFL : in.getLong();
        switch (head >>> 5) {
            case 0: return n;
            // Negative integers encode -1 - n, so n = 4 means -5.
            case 1: return -1 - n;
            case 2:
            case 3:
                // Byte strings (type 2) stay raw; text strings (type 3) are decoded as UTF-8.
                final byte[] bytes = new byte[(int) n];
                in.get(bytes);
                return head >>> 5 == 2 ? bytes : new String(bytes, StandardCharsets.UTF_8);
            case 4:
                final List<Object> list = new ArrayList<>();
                for (long i = 0; i < n; i++) {
                    list.add(item(in));
                }
                return list;
            default:
                final Map<String, Object> map = new LinkedHashMap<>();
                for (long i = 0; i < n; i++) {
                    map.put((String) item(in), item(in));
                }
                return map;
        }
    }
}
