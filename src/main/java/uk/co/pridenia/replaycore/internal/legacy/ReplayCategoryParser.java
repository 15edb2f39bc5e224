/*
 * Turns a replay-categories JSON response into a bounded list of capture categories plus
 * cleaned-up warning strings. A small recursive-descent JsonParser builds plain Java values (Map,
 * List, String, Double, Boolean, null), parse walks the root object, and parseCategory converts
 * each entry, dropping disabled or invalid ones rather than failing the whole response. Problems
 * with the document's structure, such as malformed JSON, a non-object root or a non-array
 * categories value, throw IllegalArgumentException.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReplayCategoryParser {
    /**
     * Both caps count accepted items only: skipped or invalid categories and warnings that clean
     * up to empty do not use up a slot.
     */
    private static final int MAX_CATEGORIES = 64;
    /**
     * Checked in parseValue, where the root is depth 0 and every object member or array element is
     * one level deeper; a value at depth 33 throws.
     */
    private static final int MAX_JSON_DEPTH = 32;
    private static final int MAX_WARNINGS = 4;
    private static final int MAX_WARNING_LENGTH = 512;

    private ReplayCategoryParser() {
    }

    @SuppressWarnings("unchecked")
    public static List<CaptureCategory> parseCategories(String json) {
        return parse(json).getCategories();
    }

    @SuppressWarnings("unchecked")
    public static ParseResult parse(String json) {
        Object rootDocument = new JsonParser(json).parseDocument();
        if (!(rootDocument instanceof Map)) {
            throw new IllegalArgumentException("replay-categories response is not a JSON object");
        }
        Map<String, Object> root = (Map<String, Object>) rootDocument;
        // A missing or JSON-null categories key means no categories rather than an error; any
        // other non-array value is rejected below.
        Object categoriesValue = root.get("categories");
        if (categoriesValue == null) {
            categoriesValue = Collections.emptyList();
        }
        if (!(categoriesValue instanceof List)) {
            throw new IllegalArgumentException("replay-categories 'categories' is not an array");
        }
        List<Object> entries = (List<Object>) categoriesValue;
        List<CaptureCategory> out = new ArrayList<CaptureCategory>();
        for (Object entry : entries) {
            // Once 64 categories have been accepted, later entries are not even converted.
            if (out.size() >= MAX_CATEGORIES) {
                break;
            }
            CaptureCategory category = parseCategory(entry);
            if (category != null) {
                out.add(category);
            }
        }

        List<String> warnings = new ArrayList<String>();
        // Warnings are best-effort: a missing or non-array value, non-string items and items that
        // clean up to empty are skipped without error.
        Object warningsValue = root.get("warnings");
        if (warningsValue instanceof List) {
            for (Object warning : (List<Object>) warningsValue) {
                if (warnings.size() >= MAX_WARNINGS) {
                    break;
                }
                if (!(warning instanceof String)) {
                    continue;
                }
                String sanitized = sanitizeWarning((String) warning);
                if (sanitized.length() == 0) {
                    continue;
                }
                // Truncation happens after sanitizeWarning, so the 512-character limit counts the
                // cleaned text.
                if (sanitized.length() > MAX_WARNING_LENGTH) {
                    sanitized = sanitized.substring(0, MAX_WARNING_LENGTH);
                }
                warnings.add(sanitized);
            }
        }
        // Both lists are wrapped unmodifiable so callers cannot alter the parse result.
        return new ParseResult(
            Collections.unmodifiableList(out),
            Collections.unmodifiableList(warnings)
        );
    }

    /**
     * Immutable pair returned by parse; only this class can create it, through the private
     * constructor.
     */
    public static final class ParseResult {
        private final List<CaptureCategory> categories;
        private final List<String> warnings;

        private ParseResult(List<CaptureCategory> categories, List<String> warnings) {
            this.categories = categories;
            this.warnings = warnings;
        }

        public List<CaptureCategory> getCategories() {
            return categories;
        }

        public List<String> getWarnings() {
            return warnings;
        }
    }

    // Replaces control characters with spaces.
    private static String sanitizeWarning(String warning) {
        // Trimming comes first, so leading and trailing characters at or below space are removed
        // rather than replaced, while inner control characters, and DEL anywhere, become spaces; a
        // warning of tab, "Disk", newline, "full" comes out as "Disk full".
        String trimmed = warning.trim();
        StringBuilder out = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char value = trimmed.charAt(i);
            out.append(value < 0x20 || value == 0x7F ? ' ' : value);
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static CaptureCategory parseCategory(Object entry) {
        if (!(entry instanceof Map)) {
            return null;
        }
        Map<String, Object> raw = (Map<String, Object>) entry;
        // Only an explicit JSON false disables an entry; a missing or non-boolean enabled value
        // leaves it enabled.
        if (Boolean.FALSE.equals(raw.get("enabled"))) {
            return null;
        }
        String id = asString(raw.get("id"));
        String name = asString(raw.get("name"));
        List<String> startPatterns = asStringList(raw.get("start_patterns"));
        List<String> endPatterns = asStringList(raw.get("end_patterns"));
        // server_ids and sender_excludes stay null when the key is absent or JSON null, whereas a
        // present non-array value becomes an empty list, so CaptureCategory receives the two cases
        // distinctly.
        Object serverIds = raw.get("server_ids");
        List<String> serverIdValues = serverIds == null ? null : asStringList(serverIds);
        CaptureCategory.ChatScope scope = CaptureCategory.ChatScope.parse(asString(raw.get("message_source")));
        // Unknown, missing or non-string match_mode values become WILDCARD through
        // MatchMode.parse.
        Patterns.MatchMode matchMode = Patterns.MatchMode.parse(asString(raw.get("match_mode")));
        int cooldown = readClampedInt(raw.get("cooldown_seconds"), 0, CaptureCategory.MAX_COOLDOWN_SECONDS);
        // require_start_before_end defaults to true; only an explicit false turns it off.
        boolean requireStart = !Boolean.FALSE.equals(raw.get("require_start_before_end"));
        Object senderExcludesValue = raw.get("sender_excludes");
        List<String> senderExcludes = senderExcludesValue == null ? null : asStringList(senderExcludesValue);

        // An entry the CaptureCategory constructor rejects is dropped instead of aborting the
        // whole response.
        try {
            return new CaptureCategory(
                id,
                name,
                startPatterns,
                endPatterns,
                serverIdValues,
                scope,
                matchMode,
                cooldown,
                requireStart,
                senderExcludes
            );
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * JSON numbers arrive as Double from parseNumber, so any other type, including a quoted "30",
     * yields min; values below min give min, values above max give max, and the rest are
     * truncated, so 12.9 gives 12, -5 gives 0, and 1e999 parses to infinity and gives max.
     */
    private static int readClampedInt(Object value, int min, int max) {
        if (!(value instanceof Double)) {
            return min;
        }

        double number = (Double) value;
        if (Double.isNaN(number) || number < min) {
            return min;
        }
        return number > max ? max : (int) number;
    }

    /**
     * Non-array input yields an empty list, and non-string elements, including JSON nulls, are
     * dropped, so ["a", 1, null] becomes ["a"].
     */
    private static List<String> asStringList(Object value) {
        if (!(value instanceof List)) {
            return Collections.emptyList();
        }

        List<String> out = new ArrayList<String>();
        for (Object item : (List<Object>) value) {
            if (item instanceof String) {
                out.add((String) item);
            }
        }
        return out;
    }

    /**
     * Single-use cursor over the source text: position is shared by every method and only moves
     * forward as values are consumed, so each instance parses one document through parseDocument.
     */
    private static final class JsonParser {
        private final String source;
        private int position;

        JsonParser(String source) {
            // A null source is parsed as empty text, which then fails with "unexpected end of
            // JSON".
            this.source = source == null ? "" : source;
        }

        Object parseDocument() {
            Object value = parseValue(0);
            skipWhitespace();
            // Anything but whitespace after the first complete value, such as a second object, is
            // rejected.
            if (position != source.length()) {
                throw error("trailing content after JSON document");
            }
            return value;
        }

        private Object parseValue(int depth) {
            if (depth > MAX_JSON_DEPTH) {
                throw error("JSON nested too deeply");
            }
            skipWhitespace();
            if (position >= source.length()) {
                throw error("unexpected end of JSON");
            }

            char value = source.charAt(position);
            switch (value) {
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
                // Any other character goes to parseNumber, which reports it as an unexpected
                // character when no number could be read.
                default:
                    return parseNumber();
            }
        }

        private Map<String, Object> parseObject(int depth) {
            // Steps past the opening brace that parseValue already saw.
            position++;
            Map<String, Object> out = new HashMap<String, Object>();
            skipWhitespace();
            if (peekChar() == '}') {
                position++;
                return out;
            }

            while (true) {
                skipWhitespace();
                if (peekChar() != '"') {
                    throw error("expected object key");
                }
                String key = parseString();
                skipWhitespace();
                if (peekChar() != ':') {
                    throw error("expected ':' after object key");
                }
                position++;
                // A repeated key overwrites the earlier value, since the map keeps the last put.
                out.put(key, parseValue(depth + 1));

                skipWhitespace();
                // peekChar throws at end of input, so a truncated object fails here rather than
                // looping.
                char separator = peekChar();
                if (separator == ',') {
                    position++;
                    continue;
                }
                if (separator == '}') {
                    position++;
                    return out;
                }
                throw error("expected ',' or '}' in object");
            }
        }

        private List<Object> parseArray(int depth) {
            position++;
            List<Object> out = new ArrayList<Object>();
            skipWhitespace();
            if (peekChar() == ']') {
                position++;
                return out;
            }

            while (true) {
                // A trailing comma such as [1,] fails here, because parseValue finds ']' and hands
                // it to parseNumber, which rejects it.
                out.add(parseValue(depth + 1));
                skipWhitespace();
                char separator = peekChar();
                if (separator == ',') {
                    position++;
                    continue;
                }
                if (separator == ']') {
                    position++;
                    return out;
                }
                throw error("expected ',' or ']' in array");
            }
        }

        private String parseString() {
            // Entered on the opening quote; characters other than backslash and quote, including
            // raw control characters, are copied as they are.
            position++;
            StringBuilder out = new StringBuilder(16);
            while (true) {
                if (position >= source.length()) {
                    throw error("unterminated string");
                }

                char value = source.charAt(position++);
                if (value == '"') {
                    return out.toString();
                }
                if (value != '\\') {
                    out.append(value);
                    continue;
                }

                if (position >= source.length()) {
                    throw error("unterminated escape");
                }
                char escape = source.charAt(position++);
                switch (escape) {
                    case '"':
                        out.append('"');
                        break;
                    case '\\':
                        out.append('\\');
                        break;
                    case '/':
                        out.append('/');
                        break;
                    case 'b':
                        out.append('\b');
                        break;
                    case 'f':
                        out.append('\f');
                        break;
                    case 'n':
                        out.append('\n');
                        break;
                    case 'r':
                        out.append('\r');
                        break;
                    case 't':
                        out.append('\t');
                        break;
                    case 'u':
                        if (position + 4 > source.length()) {
                            throw error("truncated \\u escape");
                        }
                        // Each u escape yields one UTF-16 char, so a surrogate pair written as two
                        // escapes reassembles in order; a non-hex digit makes Integer.parseInt
                        // throw NumberFormatException, a subclass of IllegalArgumentException,
                        // without the offset suffix.
                        out.append((char) Integer.parseInt(source.substring(position, position + 4), 16));
                        position += 4;
                        break;
                    default:
                        throw error("invalid escape '\\" + escape + "'");
                }
            }
        }

        /**
         * Scans a loose run of digits, signs, dots and exponent letters and lets Double.valueOf
         * validate it, so "1-2" or a lone "-" is scanned but then fails as an invalid number.
         */
        private Double parseNumber() {
            int start = position;
            if (peekChar() == '-') {
                position++;
            }

            while (position < source.length()) {
                char value = source.charAt(position);
                boolean numeric = value >= '0' && value <= '9';
                if (!(numeric || value == '.' || value == 'e' || value == 'E' || value == '+' || value == '-')) {
                    break;
                }
                position++;
            }

            // Nothing consumed means the current character cannot start any JSON value.
            if (position == start) {
                throw error("unexpected character '" + peekChar() + "'");
            }

            try {
                return Double.valueOf(source.substring(start, position));
            } catch (NumberFormatException ex) {
                throw error("invalid number");
            }
        }

        private void expectLiteral(String literal) {
            // Only the literal's own characters are checked, so "trueX" passes here and fails
            // afterwards at the next separator or trailing-content check.
            if (!source.startsWith(literal, position)) {
                throw error("invalid literal");
            }
            position += literal.length();
        }

        private void skipWhitespace() {
            while (position < source.length()) {
                char value = source.charAt(position);
                // Only the four JSON whitespace characters are skipped; anything else, such as a
                // form feed, is treated as content and rejected.
                if (value == ' ' || value == '\t' || value == '\n' || value == '\r') {
                    position++;
                    continue;
                }
                break;
            }
        }

        private char peekChar() {
            if (position >= source.length()) {
                throw error("unexpected end of JSON");
            }
            return source.charAt(position);
        }

        /**
         * Returns rather than throws so call sites can write "throw error(...)" and the compiler
         * sees that the path ends; the offset is the cursor position when the problem was found.
         */
        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " (at offset " + position + ")");
        }
    }
}
