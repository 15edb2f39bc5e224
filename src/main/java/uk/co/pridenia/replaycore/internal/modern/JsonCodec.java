/*
 * Converts between JSON text and plain Java values: null, String, Boolean, Long (Integer is also
 * accepted when writing), List and String-keyed Map. parse runs the recursive-descent Parser over
 * the whole input, building LinkedHashMap and ArrayList values. It rejects trailing content,
 * duplicate keys, non-integer numbers, excessive nesting and more than MAX_VALUES values.
 * serialize writes compact output with map keys sorted, so equal maps give identical text
 * regardless of iteration order. Both directions reject strings with unpaired UTF-16 surrogates,
 * and every failure is an IOException with the same "managed configuration JSON is invalid"
 * prefix.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class JsonCodec {
    /**
     * A value enclosed by more than 32 containers is rejected in both directions: parse starts at
     * depth 0 and each object or array passes depth + 1 to its members, and writeValue does the
     * same.
     */
    private static final int MAX_DEPTH = 32;
    /**
     * Counts every value parsed, containers and scalars alike, but not object keys; the counter
     * spans the whole document.
     */
    private static final int MAX_VALUES = 32_768;

    private JsonCodec() {
    }

    /**
     * A null body is an error rather than JSON null; whitespace after the value is allowed,
     * anything else is trailing content.
     */
    static Object parse(final String value) throws IOException {
        if (value == null) {
            throw jsonError("body is missing");
        }
        final Parser parser = new Parser(value);
        final Object result = parser.parseValue(0);
        parser.skipWhitespace();
        if (!parser.atEnd()) {
            throw jsonError("trailing content");
        }
        return result;
    }

    static String serialize(final Object value) throws IOException {
        final StringBuilder builder = new StringBuilder();
        writeValue(value, builder, 0);
        return builder.toString();
    }

    /**
     * The casts are unchecked, so list elements and map values are checked only as they are
     * written, and map keys are assumed to be Strings.
     */
    @SuppressWarnings("unchecked")
    private static void writeValue(final Object value, final StringBuilder builder, final int depth)
            throws IOException {
        if (depth > MAX_DEPTH) {
            throw jsonError("nesting is too deep");
        }
        if (value == null) {
            builder.append("null");
        } else if (value instanceof String) {
            writeString((String) value, builder);
        } else if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
            builder.append(value.toString());
        } else if (value instanceof List) {
            builder.append('[');
            final List<Object> list = (List<Object>) value;
            for (int index = 0; index < list.size(); index++) {
                if (index > 0) {
                    builder.append(',');
                }
                writeValue(list.get(index), builder, depth + 1);
            }
            builder.append(']');
        } else if (value instanceof Map) {
            final Map<String, Object> map = (Map<String, Object>) value;
            final List<String> keys = new ArrayList<>(map.keySet());
            // Sorting the keys makes the output deterministic: a map {b=1, a=2} serializes as
            // {"a":2,"b":1}.
            Collections.sort(keys);
            builder.append('{');
            for (int index = 0; index < keys.size(); index++) {
                if (index > 0) {
                    builder.append(',');
                }
                final String key = keys.get(index);
                writeString(key, builder);
                builder.append(':');
                writeValue(map.get(key), builder, depth + 1);
            }
            builder.append('}');
        } else {
            throw jsonError("unsupported JSON value");
        }
    }

    /**
     * The surrogate check runs before anything is appended, and a failure aborts the whole
     * serialize call, so partial text is never returned.
     */
    private static void writeString(final String value, final StringBuilder builder) throws IOException {
        checkWellFormed(value);
        builder.append('"');
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            switch (character) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (character < 0x20 || character == '<' || character == '>'
                            || character == '&' || character == '\u2028'
                            || character == '\u2029') {
                        writeUnicodeEscape(character, builder);
                    } else {
                        builder.append(character);
                    }
                    break;
            }
        }
        builder.append('"');
    }

    private static void writeUnicodeEscape(final char character, final StringBuilder builder) {
        builder.append("\\u");
        for (int shift = 12; shift >= 0; shift -= 4) {
            builder.append(Character.forDigit((character >>> shift) & 0xF, 16));
        }
    }

    /**
     * A high surrogate must be followed immediately by a low one, and the pre-increment skips that
     * low surrogate; a lone low surrogate, or a high one at the end of the string, is rejected.
     */
    private static void checkWellFormed(final String value) throws IOException {
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            if (Character.isHighSurrogate(character)) {
                if (index + 1 >= value.length()
                        || !Character.isLowSurrogate(value.charAt(++index))) {
                    throw jsonError("string contains an unpaired surrogate");
                }
            } else if (Character.isLowSurrogate(character)) {
                throw jsonError("string contains an unpaired surrogate");
            }
        }
    }

    private static IOException jsonError(final String detail) {
        return new IOException("ReplayCore managed configuration JSON is invalid: " + detail);
    }

    static void validateWellFormed(final String value) throws IOException {
        checkWellFormed(value);
    }

    /**
     * Single-use cursor over one input string; position only moves forward, and valueCount is
     * shared by every nested call for that document.
     */
    private static final class Parser {
        private final String input;
        private int position;
        private int valueCount;

        Parser(final String input) {
            this.input = input;
        }

        boolean atEnd() {
            return position >= input.length();
        }

        /**
         * Skips only the four whitespace characters JSON allows; other Unicode spaces stop it and
         * then fail as unexpected input.
         */
        void skipWhitespace() {
            while (!atEnd()) {
                final char character = input.charAt(position);
                if (character != ' ' && character != '\t'
                        && character != '\r' && character != '\n') {
                    return;
                }
                position++;
            }
        }

        /**
         * Dispatches on the first non-whitespace character; anything unrecognized goes to
         * parseNumber, which reports "expected a JSON value" when no digit follows.
         */
        Object parseValue(final int depth) throws IOException {
            if (depth > MAX_DEPTH) {
                throw jsonError("nesting is too deep");
            }
            valueCount++;
            if (valueCount > MAX_VALUES) {
                throw jsonError("contains too many values");
            }
            skipWhitespace();
            if (atEnd()) {
                throw jsonError("unexpected end of input");
            }
            switch (input.charAt(position)) {
                case '{':
                    return parseObject(depth + 1);
                case '[':
                    return parseArray(depth + 1);
                case '"':
                    return parseString();
                case 't':
                    expectLiteral("true");
                    return Boolean.TRUE;
                case 'f':
                    expectLiteral("false");
                    return Boolean.FALSE;
                case 'n':
                    expectLiteral("null");
                    return null;
                default:
                    return parseNumber();
            }
        }

        private Map<String, Object> parseObject(final int depth) throws IOException {
            // Steps past the '{' that parseValue already inspected.
            position++;
            final Map<String, Object> result = new LinkedHashMap<>();
            skipWhitespace();
            if (consume('}')) {
                return result;
            }
            while (true) {
                skipWhitespace();
                // Also catches a trailing comma: in {"a":1,} the loop comes back after the comma,
                // finds '}' instead of '"' and fails.
                if (atEnd() || input.charAt(position) != '"') {
                    throw jsonError("object key must be a string");
                }
                final String key = parseString();
                // Duplicate keys are rejected rather than letting the last one win; LinkedHashMap
                // keeps keys in document order.
                if (result.containsKey(key)) {
                    throw jsonError("duplicate object key");
                }
                skipWhitespace();
                expect(':');
                result.put(key, parseValue(depth));
                skipWhitespace();
                if (consume('}')) {
                    return result;
                }
                expect(',');
            }
        }

        private List<Object> parseArray(final int depth) throws IOException {
            position++;
            final List<Object> result = new ArrayList<>();
            skipWhitespace();
            if (consume(']')) {
                return result;
            }
            while (true) {
                // Each element goes through parseValue, which skips leading whitespace; in [1,]
                // the element after the comma starts with ']', reaches parseNumber with zero
                // digits and fails.
                result.add(parseValue(depth));
                skipWhitespace();
                if (consume(']')) {
                    return result;
                }
                expect(',');
            }
        }

        /**
         * Expects position to be at the opening quote, and decodes escapes until the closing
         * quote; hitting the end of input first is an unterminated-string error.
         */
        private String parseString() throws IOException {
            expect('"');
            final StringBuilder builder = new StringBuilder();
            while (!atEnd()) {
                final char character = input.charAt(position++);
                if (character == '"') {
                    final String value = builder.toString();
                    JsonCodec.validateWellFormed(value);
                    return value;
                }
                // Raw characters below 0x20, including a literal newline, must be escaped inside
                // strings.
                if (character < 0x20) {
                    throw jsonError("unescaped control character");
                }
                if (character != '\\') {
                    builder.append(character);
                    continue;
                }
                if (atEnd()) {
                    throw jsonError("unfinished string escape");
                }
                switch (input.charAt(position++)) {
                    case '"':
                        builder.append('"');
                        break;
                    case '\\':
                        builder.append('\\');
                        break;
                    case '/':
                        builder.append('/');
                        break;
                    case 'b':
                        builder.append('\b');
                        break;
                    case 'f':
                        builder.append('\f');
                        break;
                    case 'n':
                        builder.append('\n');
                        break;
                    case 'r':
                        builder.append('\r');
                        break;
                    case 't':
                        builder.append('\t');
                        break;
                    case 'u':
                        builder.append(parseUnicodeEscape());
                        break;
                    default:
                        throw jsonError("unsupported string escape");
                }
            }
            throw jsonError("unterminated string");
        }

        private char parseUnicodeEscape() throws IOException {
            // Requires four characters to remain before reading, so a truncated escape fails
            // cleanly instead of running past the end.
            if (position + 4 > input.length()) {
                throw jsonError("unfinished unicode escape");
            }
            int value = 0;
            for (int digitIndex = 0; digitIndex < 4; digitIndex++) {
                final int digit = Character.digit(input.charAt(position++), 16);
                if (digit < 0) {
                    throw jsonError("invalid unicode escape");
                }
                value = (value << 4) | digit;
            }
            return (char) value;
        }

        /**
         * Accepts an optional minus sign followed by either a lone 0 or a run of digits; "-" at
         * end of input is unfinished and "-x" finds no digits.
         */
        private Long parseNumber() throws IOException {
            final int start = position;
            consume('-');
            if (atEnd()) {
                throw jsonError("unfinished number");
            }
            // A 0 followed by another digit, as in 012, is rejected as a leading zero, while "-0"
            // parses to 0.
            if (consume('0')) {
                if (!atEnd() && Character.isDigit(input.charAt(position))) {
                    throw jsonError("number has a leading zero");
                }
            } else {
                int digits = 0;
                while (!atEnd() && Character.isDigit(input.charAt(position))) {
                    position++;
                    digits++;
                }
                if (digits == 0) {
                    throw jsonError("expected a JSON value");
                }
            }
            // A following '.', 'e', 'E' or '+' means a fraction or exponent, which is refused; any
            // other following character is left for the caller to reject.
            if (!atEnd()) {
                final char next = input.charAt(position);
                if (next == '.' || next == 'e' || next == 'E' || next == '+') {
                    throw jsonError("only integer numbers are accepted");
                }
            }
            try {
                // Values outside the long range, such as 9223372036854775808, make Long.valueOf
                // throw and are reported as out of range.
                return Long.valueOf(input.substring(start, position));
            } catch (final NumberFormatException ex) {
                throw jsonError("integer is outside the supported range");
            }
        }

        private void expectLiteral(final String literal) throws IOException {
            // regionMatches returns false when fewer characters remain than the literal needs, so
            // a truncated "tru" fails here.
            if (!input.regionMatches(position, literal, 0, literal.length())) {
                throw jsonError("invalid literal");
            }
            position += literal.length();
        }

        private boolean consume(final char expected) {
            if (!atEnd() && input.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(final char expected) throws IOException {
            if (!consume(expected)) {
                throw jsonError("expected '" + expected + "'");
            }
        }
    }
}
