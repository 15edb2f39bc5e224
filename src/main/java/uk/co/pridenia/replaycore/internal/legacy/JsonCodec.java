/*
 * Converts between JSON text and plain Java values in both directions, with the same depth limit
 * applied each way. parse builds a Parser whose single cursor moves left to right: value skips
 * whitespace, counts the value, and dispatches on the next character to object, array, string, a
 * literal or number, and each of these advances the cursor past what it reads. stringify recurses
 * through write, which sorts map keys and sends every string through writeString. Both directions
 * share checkWellFormed and error, so every failure is an IOException with the same prefix, never
 * an unchecked exception from here.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON reader and writer for managed configuration, limited to null, booleans, long integers,
 * strings, lists and string-keyed maps. The writer is canonical (sorted keys, no whitespace), so a
 * document hash taken over {@link #stringify(Object)} is the same wherever it is computed.
 */
public final class JsonCodec {
    /** Bounds on nesting and on the number of values, so hostile input fails fast. */
    private static final int MAX_DEPTH = 32;
    /**
     * Counted once per call to Parser.value, so object keys are not counted; {"a":[1,2]} counts
     * four values: the object, the array, 1 and 2. The writer has no such limit, only the depth
     * one.
     */
    private static final int MAX_VALUES = 32_768;

    private JsonCodec() {
    }

    /**
     * Parses exactly one value; surrounding whitespace is allowed. Objects become insertion-ordered
     * maps, numbers {@link Long}; fractions, exponents and duplicate keys are rejected.
     */
    public static Object parse(final String text) throws IOException {
        if (text == null) {
            // A null body, such as a response with no content, fails here as an IOException rather
            // than a NullPointerException.
            throw error("body is missing");
        }
        final Parser parser = new Parser(text);
        // The root is depth 0; entering an object or array adds one, so the members of an outer
        // object are read at depth 1.
        final Object value = parser.value(0);
        parser.skipWhitespace();
        // Only whitespace may follow the single value, so "1 2" and "{}x" fail here.
        if (parser.position < text.length()) {
            throw error("trailing content");
        }
        return value;
    }

    /** Writes the value canonically; Integer is written like Long. */
    public static String stringify(final Object value) throws IOException {
        final StringBuilder builder = new StringBuilder();
        // Starts at depth 0, counting the same way as the parser, so anything written here nests
        // no deeper than parse accepts.
        write(value, builder, 0);
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(final Object value, final StringBuilder builder, final int depth) throws IOException {
        // A list or map at depth d writes its entries at d+1, just as the parser's value(d) reads
        // container entries at d+1; an entry at depth 33 fails.
        if (depth > MAX_DEPTH) {
            throw error("nesting is too deep");
        }
        if (value == null) {
            builder.append("null");
        } else if (value instanceof String) {
            writeString((String) value, builder);
        } else if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
            // These print as true, false or decimal digits; parse reads them back as Boolean or
            // Long, so an Integer comes back as a Long. Double and other Number types are not
            // accepted and reach the final branch.
            builder.append(value);
        } else if (value instanceof List) {
            builder.append('[');
            final List<Object> list = (List<Object>) value;
            for (int index = 0; index < list.size(); index++) {
                if (index > 0) builder.append(',');
                write(list.get(index), builder, depth + 1);
            }
            builder.append(']');
        } else if (value instanceof Map) {
            final Map<Object, Object> map = (Map<Object, Object>) value;
            final List<String> keys = new ArrayList<>();
            for (final Object key : map.keySet()) {
                // A single non-String key fails the whole call, even if it is not the first key.
                if (!(key instanceof String)) throw error("object key must be a string");
                keys.add((String) key);
            }
            // Natural String order compares UTF-16 code units, so {"b":1,"a":2} is written
            // {"a":2,"b":1} whatever the map's own order.
            Collections.sort(keys);
            builder.append('{');
            for (int index = 0; index < keys.size(); index++) {
                if (index > 0) builder.append(',');
                writeString(keys.get(index), builder);
                builder.append(':');
                write(map.get(keys.get(index)), builder, depth + 1);
            }
            builder.append('}');
        } else {
            throw error("unsupported JSON value");
        }
    }

    private static void writeString(final String value, final StringBuilder builder) throws IOException {
        // Runs before the opening quote is written.
        checkWellFormed(value);
        builder.append('"');
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            switch (character) {
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default:
                    // Markup characters and the JavaScript line separators are escaped as well.
                    if (character < 0x20 || character == '<' || character == '>' || character == '&'
                            || character == '\u2028' || character == '\u2029') {
                        builder.append(String.format("\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
            }
        }
        builder.append('"');
    }

    /** Rejects unpaired surrogates. */
    private static void checkWellFormed(final String value) throws IOException {
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            if (Character.isHighSurrogate(character)) {
                // The ++index steps past the low half of a valid pair, so that half is not treated
                // as a lone low surrogate; a high surrogate as the last character also fails.
                if (index + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(++index))) {
                    throw error("string contains an unpaired surrogate");
                }
            } else if (Character.isLowSurrogate(character)) {
                throw error("string contains an unpaired surrogate");
            }
        }
    }

    private static IOException error(final String detail) {
        return new IOException("ReplayCore JSON is invalid: " + detail);
    }

    private static final class Parser {
        private final String input;
        /**
         * Index of the next unread character; parse reads it after the root value to detect
         * trailing content.
         */
        private int position;
        /**
         * One running total for the whole document, checked against MAX_VALUES.
         */
        private int values;

        Parser(final String input) {
            this.input = input;
        }

        void skipWhitespace() {
            while (position < input.length()) {
                final char character = input.charAt(position);
                // Only these four JSON whitespace characters are skipped; any other character
                // stops the skip and is then read as part of a value.
                if (character != ' ' && character != '\t' && character != '\r' && character != '\n') return;
                position++;
            }
        }

        Object value(final int depth) throws IOException {
            if (depth > MAX_DEPTH) throw error("nesting is too deep");
            // Counted before whitespace is skipped, so a value that then fails to parse still
            // counts.
            if (++values > MAX_VALUES) throw error("contains too many values");
            skipWhitespace();
            if (position >= input.length()) throw error("unexpected end of input");
            switch (input.charAt(position)) {
                case '{': return object(depth + 1);
                case '[': return array(depth + 1);
                case '"': return string();
                case 't': literal("true"); return Boolean.TRUE;
                case 'f': literal("false"); return Boolean.FALSE;
                case 'n': literal("null"); return null;
                // Any other character goes to number, which reports "expected a JSON value" when
                // no digit follows, e.g. for "x" or "-".
                default: return number();
            }
        }

        private Map<String, Object> object(final int depth) throws IOException {
            // Steps past the '{' that value already saw.
            position++;
            final Map<String, Object> result = new LinkedHashMap<>();
            skipWhitespace();
            if (consume('}')) return result;
            while (true) {
                skipWhitespace();
                if (position >= input.length() || input.charAt(position) != '"') {
                    // Also catches a trailing comma: in {"a":1,} the '}' stands where a key must
                    // be.
                    throw error("object key must be a string");
                }
                final String key = string();
                if (result.containsKey(key)) throw error("duplicate object key");
                skipWhitespace();
                expect(':');
                // Member values are read at the object's depth, so value adds no level for them.
                result.put(key, value(depth));
                skipWhitespace();
                if (consume('}')) return result;
                expect(',');
            }
        }

        private List<Object> array(final int depth) throws IOException {
            position++;
            final List<Object> result = new ArrayList<>();
            skipWhitespace();
            if (consume(']')) return result;
            while (true) {
                result.add(value(depth));
                skipWhitespace();
                if (consume(']')) return result;
                // In [1,] the ']' after the comma reaches number and fails as "expected a JSON
                // value".
                expect(',');
            }
        }

        private String string() throws IOException {
            expect('"');
            final StringBuilder builder = new StringBuilder();
            while (position < input.length()) {
                final char character = input.charAt(position++);
                if (character == '"') {
                    final String value = builder.toString();
                    checkWellFormed(value);
                    return value;
                }
                // Raw characters below 0x20 must arrive escaped.
                if (character < 0x20) throw error("unescaped control character");
                if (character != '\\') {
                    builder.append(character);
                    continue;
                }
                if (position >= input.length()) throw error("unfinished string escape");
                final char escape = input.charAt(position++);
                switch (escape) {
                    case '"': builder.append('"'); break;
                    case '\\': builder.append('\\'); break;
                    case '/': builder.append('/'); break;
                    case 'b': builder.append('\b'); break;
                    case 'f': builder.append('\f'); break;
                    case 'n': builder.append('\n'); break;
                    case 'r': builder.append('\r'); break;
                    case 't': builder.append('\t'); break;
                    case 'u':
                        // Needs four more characters; the hex check on them follows.
                        if (position + 4 > input.length()) throw error("unfinished unicode escape");
                        int code = 0;
                        for (int digit = 0; digit < 4; digit++) {
                            final int nibble = Character.digit(input.charAt(position++), 16);
                            if (nibble < 0) throw error("invalid unicode escape");
                            code = (code << 4) | nibble;
                        }
                        // Each escape adds one UTF-16 unit, so an escaped surrogate pair becomes
                        // one character only when both halves arrive in order.
                        builder.append((char) code);
                        break;
                    default:
                        throw error("unsupported string escape");
                }
            }
            // The input ended before a closing quote.
            throw error("unterminated string");
        }

        /** Integers only: "-0" is 0, while "01", "1.5" and "1e3" are rejected. */
        private Long number() throws IOException {
            final int start = position;
            // The sign stays inside the substring from start, so Long.valueOf sees it; "-0" yields
            // 0.
            consume('-');
            if (consume('0')) {
                if (position < input.length() && Character.isDigit(input.charAt(position))) {
                    throw error("number has a leading zero");
                }
            } else {
                final int digitsFrom = position;
                while (position < input.length() && Character.isDigit(input.charAt(position))) position++;
                // A leading '+' is not consumed, so "+1" fails here too.
                if (position == digitsFrom) throw error("expected a JSON value");
            }
            // '+' is listed for text such as "1+", where a digit run ends in a plus sign.
            if (position < input.length() && ".eE+".indexOf(input.charAt(position)) >= 0) {
                throw error("only integer numbers are accepted");
            }
            try {
                // Long.valueOf enforces the range: -9223372036854775808 parses, but
                // 9223372036854775808 fails.
                return Long.valueOf(input.substring(start, position));
            } catch (final NumberFormatException outOfRange) {
                throw error("integer is outside the supported range");
            }
        }

        private void literal(final String literal) throws IOException {
            // regionMatches is false when too few characters remain, so "tru" fails here; "trueX"
            // passes here and fails on the trailing content.
            if (!input.regionMatches(position, literal, 0, literal.length())) throw error("invalid literal");
            position += literal.length();
        }

        private boolean consume(final char expected) {
            // Returns false at end of input instead of throwing; expect turns that into an error.
            if (position < input.length() && input.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(final char expected) throws IOException {
            if (!consume(expected)) throw error("expected '" + expected + "'");
        }
    }
}
