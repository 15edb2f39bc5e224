/*
 * Holds the allow-list of managed recorder settings and checks incoming values against it. At
 * class load, a tab-separated resource is parsed into an unmodifiable, insertion-ordered map from
 * key to ManagedSetting. If the resource is absent, malformed, not exactly 86 rows, or lacks any
 * of the 16 legacy-excluded keys, class initialization fails. Callers look up a setting by key and
 * call validateValue, which checks the type, bounds, options and size, and rejects control or
 * format characters through validateSafeText. getLaneKeys narrows the key set for the legacy lane.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Bundled allow-list for cloud-managed recorder settings. */
public final class ManagedConfigSchema {
    private static final String SCHEMA_PATH = "/managed-config-schema-v1.tsv";
    /**
     * One lowercase letter or digit followed by up to 31 more characters from that set plus
     * underscore and hyphen, so 1 to 32 characters in total.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,31}");
    /**
     * One to six digits and a unit of seconds, minutes or hours, such as "90s" or "5m". Because
     * matches() is used, the whole value must fit the pattern.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("([0-9]{1,6})(s|m|h)");
    /**
     * Must stay above SETTINGS because static fields initialize in textual order and loadSettings
     * reads this set; moved below, it would still be null when checked.
     */
    private static final Set<String> LEGACY_EXCLUDED_KEYS = platformKeys();
    private static final Map<String, ManagedSetting> SETTINGS = loadSettings();

    private ManagedConfigSchema() {}

    /**
     * Returns null for a key that is not in the schema.
     */
    static ManagedSetting findSetting(final String key) {
        return SETTINGS.get(key);
    }

    static Map<String, ManagedSetting> getSettings() {
        return SETTINGS;
    }

    /** Returns the setting keys from the bundled schema, in schema order. */
    public static Set<String> getSettingKeys() {
        return SETTINGS.keySet();
    }

    /** Returns the keys supported by the exact recorder platform lane. */
    static Set<String> getLaneKeys(final String laneId) throws IOException {
        // The modern lane gets every schema key.
        if ("modern".equals(laneId)) {
            return SETTINGS.keySet();
        }
        // Any lane other than "modern" or "legacy", including null, is rejected.
        if (!"legacy".equals(laneId)) {
            throw new IOException("ReplayCore cloud authority has an unsupported recorder lane");
        }
        // Copies the key set so the shared map is not altered; loadSettings guarantees all 16
        // excluded keys exist, so the legacy lane always yields 86 − 16 = 70 keys, still in schema
        // order.
        final Set<String> keys = new LinkedHashSet<String>(SETTINGS.keySet());
        keys.removeAll(LEGACY_EXCLUDED_KEYS);
        return Collections.unmodifiableSet(keys);
    }

    /**
     * One schema row: a type name that selects the validateValue branch, an apply mode, optional
     * inclusive bounds, and an allowed-options set that is empty when any value is allowed.
     */
    static final class ManagedSetting {
        private final String key;
        private final String type;
        private final String applyMode;
        private final Long minimum;
        private final Long maximum;
        private final Set<String> options;

        ManagedSetting(
                final String key,
                final String type,
                final String applyMode,
                final Long minimum,
                final Long maximum,
                final Set<String> options) {
            this.key = key;
            this.type = type;
            this.applyMode = applyMode;
            this.minimum = minimum;
            this.maximum = maximum;
            this.options = options;
        }

        String getKey() {
            return key;
        }

        String getApplyMode() {
            return applyMode;
        }

        /**
         * Dispatches on the schema type string; a type the schema names but this method does not
         * know fails every call with a schema error rather than a value error.
         */
        void validateValue(final Object value) throws IOException {
            if ("boolean".equals(type)) {
                if (!(value instanceof Boolean)) {
                    throwWrongType();
                }
            } else if ("integer".equals(type)) {
                // Only Long is accepted, so a parser handing over Integer values would fail here
                // even for in-range numbers.
                if (!(value instanceof Long)) {
                    throwWrongType();
                }
                final long number = (Long) value;
                // Bounds are inclusive and a null bound means unbounded on that side.
                if ((minimum != null && number < minimum) || (maximum != null && number > maximum)) {
                    throwWrongType();
                }
            } else if ("string".equals(type)) {
                // The 1024 limit counts UTF-8 bytes, not characters, so a value of 600 two-byte
                // characters fails.
                if (!(value instanceof String)
                        || ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 1024
                        || (!options.isEmpty() && !options.contains(value))) {
                    throwWrongType();
                }
                // Runs after the type check, so the cast is only reached for strings.
                validateSafeText((String) value);
            } else if ("duration".equals(type)) {
                if (!(value instanceof String)) {
                    throwWrongType();
                }
                final Matcher matcher = DURATION_PATTERN.matcher((String) value);
                if (!matcher.matches()) {
                    throwWrongType();
                }
                final long amount;
                try {
                    amount = Long.parseLong(matcher.group(1));
                } catch (NumberFormatException exception) {
                    throwWrongType();
                    return;
                }
                // Converts to seconds before the bounds check: "5m" gives 5 × 60 = 300, "2h" gives
                // 7200, "45s" stays 45. Six digits cap the amount at 999999, so the hour product
                // cannot overflow a long.
                final long seconds = "m".equals(matcher.group(2)) ? amount * 60 : "h".equals(matcher.group(2)) ? amount * 3600 : amount;
                if ((minimum != null && seconds < minimum) || (maximum != null && seconds > maximum)) {
                    throwWrongType();
                }
            } else if ("string-list".equals(type)) {
                // At most 32 entries, each a string matching KEY_PATTERN; the seen set rejects
                // repeats, so ["a","a"] fails.
                if (!(value instanceof List) || ((List<?>) value).size() > 32) {
                    throwWrongType();
                }
                final Set<String> seen = new LinkedHashSet<String>();
                for (final Object item : (List<?>) value) {
                    if (!(item instanceof String)
                            || !KEY_PATTERN.matcher((String) item).matches()
                            || !seen.add((String) item)) {
                        throwWrongType();
                    }
                }
            } else if ("object-list".equals(type)) {
                if (!(value instanceof List) || ((List<?>) value).size() > 32) {
                    throwWrongType();
                }
                // This key has a fixed field layout, so it gets strict checks in place of the
                // generic nested walk.
                if ("anticheat.scopes".equals(key)) {
                    validateAntiCheatScopes((List<?>) value);
                    return;
                }
                for (final Object item : (List<?>) value) {
                    if (!(item instanceof Map)) {
                        throwWrongType();
                    }
                    // Each list entry starts the walk at depth 0.
                    validateNested(item, 0);
                }
            } else {
                throw new IOException("ReplayCore managed configuration schema is unsupported");
            }
        }

        /**
         * Used for range, option, size and format failures as well as real type mismatches, so
         * every one of them reports the same message naming the key.
         */
        private void throwWrongType() throws IOException {
            throw new IOException("ReplayCore managed setting '" + key + "' has the wrong value type");
        }
    }

    /**
     * Each scope may hold only name, worlds and rules. Name and worlds are required because
     * isBoundedText returns false for null, and rules must be a list of 1 to 64 rule maps.
     */
    private static void validateAntiCheatScopes(final List<?> scopes) throws IOException {
        final Set<String> scopeFields = new LinkedHashSet<String>();
        Collections.addAll(scopeFields, "name", "worlds", "rules");
        final Set<String> ruleFields = new LinkedHashSet<String>();
        Collections.addAll(
                ruleFields,
                "action",
                "check",
                "source",
                "min-vl",
                "threshold",
                "window-seconds",
                "clip-lookback-seconds",
                "cooldown-seconds");
        for (final Object item : scopes) {
            if (!(item instanceof Map)) {
                throw new IOException("anti-cheat scope is invalid");
            }
            final Map<?, ?> scope = (Map<?, ?>) item;
            // The keySet check rejects unknown fields; an absent name or worlds makes
            // isBoundedText false.
            if (!scopeFields.containsAll(scope.keySet())
                    || scope.size() > scopeFields.size()
                    || !isBoundedText(scope.get("name"), 64)
                    || !isBoundedText(scope.get("worlds"), 128)
                    || !(scope.get("rules") instanceof List)) {
                throw new IOException("anti-cheat scope is invalid");
            }
            final Object rules = scope.get("rules");
            if (((List<?>) rules).isEmpty() || ((List<?>) rules).size() > 64) {
                throw new IOException("anti-cheat rules are invalid");
            }
            for (final Object nestedRule : (List<?>) rules) {
                if (!(nestedRule instanceof Map)) {
                    throw new IOException("anti-cheat rule is invalid");
                }
                final Map<?, ?> rule = (Map<?, ?>) nestedRule;
                // Rules allow only the listed fields, and check and source must be present,
                // non-blank text of at most 128 UTF-8 bytes.
                if (!ruleFields.containsAll(rule.keySet())
                        || rule.size() > ruleFields.size()
                        || !isBoundedText(rule.get("check"), 128)
                        || !isBoundedText(rule.get("source"), 128)) {
                    throw new IOException("anti-cheat rule is invalid");
                }
                final Object action = rule.get("action");
                // Action is required and must be one of three literal values.
                if (!(action instanceof String)
                        || (!"none".equals(action)
                        && !"bookmark".equals(action)
                        && !"clip".equals(action))) {
                    throw new IOException("anti-cheat action is invalid");
                }
                // These numeric fields are optional, but if present each must be a Long from 0 to
                // 86400 inclusive, so 86401 or an Integer value fails.
                for (final String field : new String[]{
                        "min-vl", "threshold", "window-seconds", "clip-lookback-seconds", "cooldown-seconds"
                }) {
                    if (rule.containsKey(field)) {
                        final Object value = rule.get(field);
                        if (!(value instanceof Long) || (Long) value < 0L || (Long) value > 86400L) {
                            throw new IOException("anti-cheat numeric value is invalid");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for a non-string, blank or over-length value so the caller can report its own
     * message, but throws directly when the text holds control or format characters. The length
     * limit counts UTF-8 bytes.
     */
    private static boolean isBoundedText(final Object value, final int maximum) throws IOException {
        if (!(value instanceof String)
                || ((String) value).trim().isEmpty()
                || ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8).length > maximum) {
            return false;
        }
        validateSafeText((String) value);
        return true;
    }

    private static Map<String, ManagedSetting> loadSettings() {
        final Map<String, ManagedSetting> values = new LinkedHashMap<String, ManagedSetting>();
        // The leading slash resolves the path from the classpath root rather than from this
        // class's package.
        final InputStream stream = ManagedConfigSchema.class.getResourceAsStream(SCHEMA_PATH);
        if (stream == null) {
            // Runs during static initialization, so any failure here makes the class unusable and
            // later uses of it fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError("missing " + SCHEMA_PATH);
        }
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only a '#' in the first column marks a comment; an indented '#' line is
                    // parsed as data.
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    // Columns are key, type, apply mode, minimum, maximum and comma-separated
                    // options; short rows are padded with empty columns.
                    final String[] parts = splitRow(line, 6);
                    // A repeated key is rejected so a later row cannot silently replace an earlier
                    // one.
                    if (parts == null || values.containsKey(parts[0])) {
                        throw new IOException("invalid or duplicate schema row");
                    }
                    if (!"live".equals(parts[2])
                            && !"next-recording".equals(parts[2])
                            && !"restart-required".equals(parts[2])) {
                        throw new IOException("invalid apply mode");
                    }
                    // An empty bound column becomes null, which validateValue treats as unbounded.
                    final Long minimum = parseBound(parts[3]);
                    final Long maximum = parseBound(parts[4]);
                    final Set<String> options = new LinkedHashSet<String>();
                    if (!parts[5].isEmpty()) {
                        // The -1 limit keeps trailing empties, so "a,,b" or "a," fails on the
                        // empty entry, and "a,a" fails as a duplicate.
                        for (final String option : parts[5].split(",", -1)) {
                            if (option.isEmpty() || !options.add(option)) {
                                throw new IOException("invalid schema options");
                            }
                        }
                    }
                    values.put(
                            parts[0],
                            new ManagedSetting(
                                    parts[0],
                                    parts[1],
                                    parts[2],
                                    minimum,
                                    maximum,
                                    Collections.unmodifiableSet(options)));
                }
            } finally {
                reader.close();
            }
        } catch (final IOException exception) {
            // Wraps read and row errors so they surface as an initializer failure rather than a
            // checked exception.
            throw new ExceptionInInitializerError(exception);
        }
        // Exact row count: a resource with a missing or extra row is refused even when every row
        // parses.
        if (values.size() != 86) {
            throw new ExceptionInInitializerError("incomplete managed configuration schema");
        }
        if (LEGACY_EXCLUDED_KEYS.size() != 16 || !values.keySet().containsAll(LEGACY_EXCLUDED_KEYS)) {
            throw new ExceptionInInitializerError("incomplete recorder platform configuration schema");
        }
        return Collections.unmodifiableMap(values);
    }

    private static String[] splitRow(final String line, final int expected) {
        // The -1 limit keeps trailing empty columns, so "k\tboolean\tlive\t\t\t" gives six parts.
        // A row with four fields is padded to six with empty strings, and a row with seven returns
        // null.
        final String[] raw = line.split("\\t", -1);
        if (raw.length > expected) {
            return null;
        }
        final String[] result = new String[expected];
        System.arraycopy(raw, 0, result, 0, raw.length);
        for (int i = raw.length; i < expected; i++) {
            result[i] = "";
        }
        return result;
    }

    private static Set<String> platformKeys() {
        final Set<String> keys = new LinkedHashSet<String>();
        Collections.addAll(
                keys,
                "arena.extra-world-radius-chunks",
                "arena.extra-world-max-chunks",
                "arena.worldedit-max-blocks",
                "capture.max-players-per-tick",
                "capture.max-entities-per-tick",
                "capture.folia-block-queue-capacity",
                "capture.folia-event-queue-capacity",
                "capture.chunk-resend-capture",
                "capture.folia.sampler-margin-chunks",
                "capture.folia.sampler-hysteresis-misses",
                "privacy.capture-chat",
                "privacy.capture-commands",
                "privacy.redact-command-args",
                "privacy.capture-system-chat",
                "anticheat.enabled",
                "anticheat.scopes");
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Long.valueOf accepts an optional sign, so "-5" is a valid bound, while "1.5" or "abc" fail
     * the load.
     */
    private static Long parseBound(final String raw) throws IOException {
        if (raw.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(raw);
        } catch (final NumberFormatException exception) {
            throw new IOException("invalid schema bound", exception);
        }
    }

    /**
     * Recursive check for generic object lists. Null, Boolean and Long are leaves, strings are
     * capped at 4096 UTF-16 units, lists at 256 entries and maps at 64 entries. Any other value
     * type is rejected.
     */
    private static void validateNested(final Object value, final int depth) throws IOException {
        // The item at depth 0 may nest down to depth 12, so thirteen levels pass and a fourteenth
        // throws.
        if (depth > 12) {
            throw new IOException("ReplayCore managed setting contains excessive nesting");
        }
        if (value == null || value instanceof Boolean || value instanceof Long) {
            return;
        }
        if (value instanceof String) {
            if (((String) value).length() > 4096) {
                throw new IOException("ReplayCore managed setting text is too long");
            }
            validateSafeText((String) value);
            return;
        }
        if (value instanceof List) {
            if (((List<?>) value).size() > 256) {
                throw new IOException("ReplayCore managed setting list is too large");
            }
            for (final Object nested : (List<?>) value) {
                validateNested(nested, depth + 1);
            }
            return;
        }
        if (value instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() > 64) {
                throw new IOException("ReplayCore managed setting object is too large");
            }
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                // Map keys are cast to String and capped at 128 characters before their values are
                // walked.
                if (((String) entry.getKey()).length() > 128) {
                    throw new IOException("ReplayCore managed setting key is too long");
                }
                validateSafeText((String) entry.getKey());
                validateNested(entry.getValue(), depth + 1);
            }
            return;
        }
        throw new IOException("ReplayCore managed setting contains an unsupported value");
    }

    /** Rejects terminal-control, direction-control, and other non-text format characters. */
    static void validateSafeText(final String value) throws IOException {
        // Steps by code point so a surrogate pair is tested as one character. ISO controls are
        // U+0000–U+001F and U+007F–U+009F, and FORMAT covers invisible marks such as zero-width
        // and bidirectional controls.
        for (int index = 0; index < value.length(); ) {
            final int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            final int type = Character.getType(codePoint);
            if (Character.isISOControl(codePoint) || type == Character.FORMAT) {
                throw new IOException("ReplayCore managed configuration contains unsafe control text");
            }
        }
    }
}
