package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the replay-categories response into a list of {@link TriggerCategory}
 * entries plus any server-side advisories, with no JSON library dependency.
 *
 * <p>Lenient by design: an entry that fails validation is dropped rather than
 * aborting the whole list, so one malformed row can never disable every
 * category. Advisories are capped in count and length and the cooldown is
 * clamped to a closed range. Strict about JSON well-formedness: structural
 * malformation throws, and input nesting depth is bounded.</p>
 */
public final class ReplayCategoryParser {

    /** Hard cap on the number of categories retained from one response. */
    private static final int MAX_CATEGORIES = 64;
    /** Hard cap on the number of advisory strings retained from one response. */
    private static final int MAX_WARNINGS = 4;
    /** Hard cap on a single advisory string's length, in characters. */
    private static final int MAX_WARNING_LENGTH = 512;
    /** Maximum nesting depth accepted by the hand-rolled reader. */
    private static final int MAX_JSON_DEPTH = 32;

    private ReplayCategoryParser() {
    }

    /**
     * Parses {@code json} into the categories it carries.
     *
     * @param json the response body
     * @return the recognised, enabled categories, in response order (advisories discarded)
     */
    public static List<TriggerCategory> parseCategories(String json) {
        return parse(json).categories();
    }

    /**
     * Parses {@code json} into both the categories it carries and the advisories it
     * surfaces, in response order.
     *
     * @param json the response body
     * @return the immutable parse result
     */
    @SuppressWarnings("unchecked")
    public static ParseResult parse(String json) {
        Object root = new JsonParser(json).parseDocument();
        if (!(root instanceof Map)) {
            throw new IllegalArgumentException("replay-categories response is not a JSON object");
        }
        Map<String, Object> top = (Map<String, Object>) root;

        Object rawCategories = top.get("categories");
        if (rawCategories == null) {
            rawCategories = Collections.emptyList();
        }
        if (!(rawCategories instanceof List)) {
            throw new IllegalArgumentException("replay-categories 'categories' is not an array");
        }

        List<TriggerCategory> categories = new ArrayList<>();
        for (Object entry : (List<Object>) rawCategories) {
            if (categories.size() >= MAX_CATEGORIES) {
                break;
            }
            TriggerCategory category = toCategory(entry);
            if (category != null) {
                categories.add(category);
            }
        }

        // Server-side advisories, sanitised and capped in count and per-string length.
        List<String> warnings = new ArrayList<>();
        Object rawWarnings = top.get("warnings");
        if (rawWarnings instanceof List) {
            for (Object entry : (List<Object>) rawWarnings) {
                if (warnings.size() >= MAX_WARNINGS) {
                    break;
                }
                if (!(entry instanceof String)) {
                    continue;
                }
                String cleaned = sanitise((String) entry);
                if (cleaned.length() == 0) {
                    continue;
                }
                if (cleaned.length() > MAX_WARNING_LENGTH) {
                    cleaned = cleaned.substring(0, MAX_WARNING_LENGTH);
                }
                warnings.add(cleaned);
            }
        }
        return new ParseResult(
                Collections.unmodifiableList(categories), Collections.unmodifiableList(warnings));
    }

    /**
     * Result of parsing a replay-categories response: the normalised categories
     * plus any server-side advisories. Both lists are immutable.
     */
    public static final class ParseResult {
        private final List<TriggerCategory> categories;
        private final List<String> warnings;

        private ParseResult(List<TriggerCategory> categories, List<String> warnings) {
            this.categories = categories;
            this.warnings = warnings;
        }

        /** @return the recognised, enabled categories, in response order */
        public List<TriggerCategory> categories() {
            return categories;
        }

        /** @return the advisory strings, in response order (capped; control characters replaced) */
        public List<String> warnings() {
            return warnings;
        }
    }

    private static String sanitise(String value) {
        String trimmed = value.trim();
        StringBuilder out = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            out.append(c < 0x20 || c == 0x7F ? ' ' : c);
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static TriggerCategory toCategory(Object raw) {
        if (!(raw instanceof Map)) {
            return null;
        }
        Map<String, Object> obj = (Map<String, Object>) raw;
        // Honour the upstream `enabled` flag (absent => enabled).
        if (Boolean.FALSE.equals(obj.get("enabled"))) {
            return null;
        }
        String id = asString(obj.get("id"));
        String name = asString(obj.get("name"));
        List<String> startPatterns = asStringList(obj.get("start_patterns"));
        List<String> endPatterns = asStringList(obj.get("end_patterns"));
        // Absent / null => apply everywhere; present => that server_id set.
        Object rawServerIds = obj.get("server_ids");
        List<String> serverIds = rawServerIds == null ? null : asStringList(rawServerIds);
        TriggerCategory.SenderScope senderScope =
                TriggerCategory.SenderScope.parseSender(asString(obj.get("message_source")));
        TextPatterns.MatchMode matchMode = TextPatterns.MatchMode.parseMode(asString(obj.get("match_mode")));
        int cooldown = clampInt(obj.get("cooldown_seconds"), 0, 3600);
        // Absent => pair end to start; only an explicit false opts END into standalone firing.
        boolean requireStartBeforeEnd = !Boolean.FALSE.equals(obj.get("require_start_before_end"));
        Object rawExcludes = obj.get("sender_excludes");
        List<String> senderExcludes = rawExcludes == null ? null : asStringList(rawExcludes);
        try {
            return new TriggerCategory(
                    id,
                    name,
                    startPatterns,
                    endPatterns,
                    serverIds,
                    senderScope,
                    matchMode,
                    cooldown,
                    requireStartBeforeEnd,
                    senderExcludes);
        } catch (IllegalArgumentException ex) {
            // A category the constructor rejects is dropped rather than failing the whole fetch.
            return null;
        }
    }

    private static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Reads a JSON number as an integer clamped to a closed range; anything that
     * is not a number, or is NaN, yields {@code min}.
     */
    private static int clampInt(Object value, int min, int max) {
        if (!(value instanceof Double)) {
            return min;
        }
        double d = (Double) value;
        if (Double.isNaN(d) || d < min) {
            return min;
        }
        if (d > max) {
            return max;
        }
        return (int) d;
    }

    private static List<String> asStringList(Object value) {
        if (!(value instanceof List)) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (Object item : (List<Object>) value) {
            if (item instanceof String) {
                out.add((String) item);
            }
        }
        return out;
    }

    /**
     * Minimal JSON reader covering objects, arrays, strings, numbers, booleans
     * and null. Numbers are read as {@link Double}.
     */
    private static final class JsonParser {

        private final String input;
        private int position;

        JsonParser(String input) {
            this.input = input == null ? "" : input;
        }

        Object parseDocument() {
            Object value = parseValue(0);
            skipWhitespace();
            if (position != input.length()) {
                throw error("trailing content after JSON document");
            }
            return value;
        }

        private Object parseValue(int depth) {
            if (depth > MAX_JSON_DEPTH) {
                throw error("JSON nested too deeply");
            }
            skipWhitespace();
            if (position >= input.length()) {
                throw error("unexpected end of JSON");
            }
            char ch = input.charAt(position);
            switch (ch) {
                case '{':
                    return parseObject(depth);
                case '[':
                    return parseArray(depth);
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

        private Map<String, Object> parseObject(int depth) {
            position++;
            Map<String, Object> obj = new HashMap<>();
            skipWhitespace();
            if (peek() == '}') {
                position++;
                return obj;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') {
                    throw error("expected object key");
                }
                String key = parseString();
                skipWhitespace();
                if (peek() != ':') {
                    throw error("expected ':' after object key");
                }
                position++;
                Object value = parseValue(depth + 1);
                obj.put(key, value);
                skipWhitespace();
                char next = peek();
                if (next == ',') {
                    position++;
                    continue;
                }
                if (next == '}') {
                    position++;
                    return obj;
                }
                throw error("expected ',' or '}' in object");
            }
        }

        private List<Object> parseArray(int depth) {
            position++;
            List<Object> list = new ArrayList<>();
            skipWhitespace();
            if (peek() == ']') {
                position++;
                return list;
            }
            while (true) {
                list.add(parseValue(depth + 1));
                skipWhitespace();
                char next = peek();
                if (next == ',') {
                    position++;
                    continue;
                }
                if (next == ']') {
                    position++;
                    return list;
                }
                throw error("expected ',' or ']' in array");
            }
        }

        private String parseString() {
            position++;
            StringBuilder sb = new StringBuilder(16);
            while (true) {
                if (position >= input.length()) {
                    throw error("unterminated string");
                }
                char ch = input.charAt(position++);
                if (ch == '"') {
                    return sb.toString();
                }
                if (ch == '\\') {
                    if (position >= input.length()) {
                        throw error("unterminated escape");
                    }
                    char escaped = input.charAt(position++);
                    switch (escaped) {
                        case '"':
                            sb.append('"');
                            break;
                        case '\\':
                            sb.append('\\');
                            break;
                        case '/':
                            sb.append('/');
                            break;
                        case 'b':
                            sb.append('\b');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'u':
                            if (position + 4 > input.length()) {
                                throw error("truncated \\u escape");
                            }
                            String hex = input.substring(position, position + 4);
                            sb.append((char) Integer.parseInt(hex, 16));
                            position += 4;
                            break;
                        default:
                            throw error("invalid escape '\\" + escaped + "'");
                    }
                } else {
                    sb.append(ch);
                }
            }
        }

        private Double parseNumber() {
            int start = position;
            if (peek() == '-') {
                position++;
            }
            while (position < input.length()) {
                char ch = input.charAt(position);
                if ((ch >= '0' && ch <= '9') || ch == '.' || ch == 'e' || ch == 'E' || ch == '+' || ch == '-') {
                    position++;
                } else {
                    break;
                }
            }
            if (position == start) {
                throw error("unexpected character '" + peek() + "'");
            }
            try {
                return Double.valueOf(input.substring(start, position));
            } catch (NumberFormatException ex) {
                throw error("invalid number");
            }
        }

        private void expectLiteral(String literal) {
            if (!input.startsWith(literal, position)) {
                throw error("invalid literal");
            }
            position += literal.length();
        }

        private void skipWhitespace() {
            while (position < input.length()) {
                char ch = input.charAt(position);
                if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
                    position++;
                } else {
                    break;
                }
            }
        }

        private char peek() {
            if (position >= input.length()) {
                throw error("unexpected end of JSON");
            }
            return input.charAt(position);
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " (at offset " + position + ")");
        }
    }
}
