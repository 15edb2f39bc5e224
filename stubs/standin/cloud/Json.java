// Stand-in of the replay cloud for this project's tests and runs: the small JSON reader and
// writer its files and answers are kept in.
package standin.cloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain JSON: objects become {@link LinkedHashMap}s (key order kept), arrays {@link ArrayList}s,
 * whole numbers {@link Long}s and other numbers {@link Double}s. Malformed text is refused with
 * an {@link IllegalArgumentException}, which the cloud answers as 422.
 */
final class Json {

    private final String text;
    private int pos;

    private Json(final String text) {
        this.text = text;
    }

    static Object parse(final String text) {
        final Json reader = new Json(text == null ? "" : text);
        reader.space();
        final Object value = reader.value();
        reader.space();
        if (reader.pos != reader.text.length()) {
            throw reader.error("trailing content");
        }
        return value;
    }

    /** The text of member {@code key} of the object {@code text}, as written there; null when absent. */
    static String rawMember(final String text, final String key) {
        final Json reader = new Json(text);
        reader.space();
        reader.expect('{');
        reader.space();
        if (reader.consume('}')) {
            return null;
        }
        do {
            reader.space();
            final String name = reader.string();
            reader.space();
            reader.expect(':');
            reader.space();
            final int start = reader.pos;
            reader.value();
            if (name.equals(key)) {
                return text.substring(start, reader.pos);
            }
            reader.space();
        } while (reader.consume(','));
        return null;
    }

    private Object value() {
        if (pos >= text.length()) {
            throw error("unexpected end");
        }
        switch (text.charAt(pos)) {
            case '{':
                return object();
            case '[':
                return array();
            case '"':
                return string();
            case 't':
                return literal("true", Boolean.TRUE);
            case 'f':
                return literal("false", Boolean.FALSE);
            case 'n':
                return literal("null", null);
            default:
                return number();
        }
    }

    private Map<String, Object> object() {
        final Map<String, Object> map = new LinkedHashMap<>();
        pos++;
        space();
        if (consume('}')) {
            return map;
        }
        do {
            space();
            final String key = string();
            space();
            expect(':');
            space();
            map.put(key, value());
            space();
        } while (consume(','));
        expect('}');
        return map;
    }

    private List<Object> array() {
        final List<Object> list = new ArrayList<>();
        pos++;
        space();
        if (consume(']')) {
            return list;
        }
        do {
            space();
            list.add(value());
            space();
        } while (consume(','));
        expect(']');
        return list;
    }

    private String string() {
        expect('"');
        final StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            final char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= text.length()) {
                break;
            }
            final char escaped = text.charAt(pos++);
            switch (escaped) {
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("short unicode escape");
                    }
                    try {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (final NumberFormatException e) {
                        throw error("bad unicode escape");
                    }
                    pos += 4;
                    break;
                default: out.append(escaped);
            }
        }
        throw error("unterminated string");
    }

    private Object literal(final String word, final Object value) {
        if (!text.startsWith(word, pos)) {
            throw error("unexpected character");
        }
        pos += word.length();
        return value;
    }

    private Object number() {
        final int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        final String digits = text.substring(start, pos);
        try {
            return digits.matches("-?\\d+") ? (Object) Long.valueOf(digits) : (Object) Double.valueOf(digits);
        } catch (final NumberFormatException e) {
            pos = start;
            throw error("bad value");
        }
    }

    private void space() {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    private boolean consume(final char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(final char c) {
        if (!consume(c)) {
            throw error("expected '" + c + "'");
        }
    }

    private IllegalArgumentException error(final String message) {
        return new IllegalArgumentException("malformed JSON: " + message + " at offset " + pos);
    }

    /** Writes maps, collections, strings, numbers, booleans and null as compact JSON. */
    static String write(final Object value) {
        final StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(final Object value, final StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(first ? "" : ",");
                quote(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
                first = false;
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (final Object item : (Collection<?>) value) {
                out.append(first ? "" : ",");
                write(item, out);
                first = false;
            }
            out.append(']');
        } else if (value instanceof String) {
            quote((String) value, out);
        } else {
            out.append(value);
        }
    }

    private static void quote(final String value, final StringBuilder out) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
