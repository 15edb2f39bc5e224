/*
 * Loads a tab-separated schema resource once, when the class initializes, into an ordered,
 * unmodifiable map of setting definitions, and checks incoming managed configuration values
 * against it. Callers look up a definition by key and call validate, which dispatches on the
 * declared type and throws IOException at the first rule broken. Object lists go through a
 * recursive size and depth walk, except the anti-cheat scope list, which has its own fixed shape.
 * keysForLane narrows the key set for the legacy recorder lane by removing a fixed set of excluded
 * keys. Text checks funnel into checkSafeText, which rejects control and format characters.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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

public final class ManagedConfigSchema {
    private static final String SCHEMA_RESOURCE = "/managed-config-schema-v1.tsv";
    /**
     * An identifier starts with a lowercase letter or digit and runs 1 to 32 characters in total,
     * using only lowercase letters, digits, underscore and hyphen.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,31}");
    /**
     * At most six digits, then a unit of seconds, minutes or hours. The digit cap keeps the number
     * and its conversion to seconds far from long overflow, since 999999h is about 3.6 billion
     * seconds.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("([0-9]{1,6})(s|m|h)");
    /**
     * Must be initialized before SETTINGS, because loadSettings reads this set; with the two
     * declarations swapped it would still be null there.
     */
    private static final Set<String> LEGACY_EXCLUDED_KEYS = excludedKeys();
    /**
     * Built once when the class loads; any problem in the resource aborts class initialization
     * rather than leaving a partial map.
     */
    private static final Map<String, SettingDefinition> SETTINGS = loadSettings();

    private ManagedConfigSchema() {}

    static SettingDefinition findSetting(String key) { return SETTINGS.get(key); }
    /**
     * Returns the unmodifiable map built by loadSettings, in the resource's row order.
     */
    static Map<String, SettingDefinition> allSettings() { return SETTINGS; }
    public static Set<String> settingKeys() { return SETTINGS.keySet(); }

    /**
     * The modern lane gets every key, and the legacy lane gets a copy in schema order with the
     * excluded keys removed. Any other lane string, including null, fails.
     */
    static Set<String> keysForLane(String lane) throws IOException {
        if ("modern".equals(lane)) return SETTINGS.keySet();
        if (!"legacy".equals(lane)) {
            throw new IOException("ReplayCore cloud authority has an unsupported recorder lane");
        }
        LinkedHashSet<String> keys = new LinkedHashSet<>(SETTINGS.keySet());
        keys.removeAll(LEGACY_EXCLUDED_KEYS);
        return Collections.unmodifiableSet(keys);
    }

    /**
     * One schema row: the key, its declared type, when a change applies, optional numeric bounds
     * and an optional set of allowed string values.
     */
    static final class SettingDefinition {
        private final String key;
        private final String applyMode;
        private final String type;
        /**
         * Null means unbounded on that side; for duration settings the bounds are compared in
         * seconds.
         */
        private final Long minimum;
        private final Long maximum;
        /**
         * Empty means any string passes the option check.
         */
        private final Set<String> options;

        SettingDefinition(String key, String type, String apply, Long minimum, Long maximum,
                          Set<String> options) {
            this.key = key;
            this.type = type;
            this.applyMode = apply;
            this.minimum = minimum;
            this.maximum = maximum;
            this.options = options;
        }

        String getKey() { return key; }
        String getApplyMode() { return applyMode; }

        /**
         * Dispatches on the type text from the schema, and unknown types are only noticed here,
         * since loading does not check them. Integers must arrive as Long, so an Integer holding
         * the same number fails.
         */
        void validate(Object value) throws IOException {
            if ("boolean".equals(type)) {
                if (!(value instanceof Boolean)) throw wrongType();
            } else if ("integer".equals(type)) {
                if (!(value instanceof Long)) throw wrongType();
                long number = (Long) value;
                // Out-of-range numbers report the same wrong-type message as a type mismatch.
                if ((minimum != null && number < minimum) || (maximum != null && number > maximum)) {
                    throw wrongType();
                }
            } else if ("string".equals(type)) {
                if (!(value instanceof String)
                        || ((String) value).getBytes(StandardCharsets.UTF_8).length > 1024
                        || (!options.isEmpty() && !options.contains(value))) {
                    throw wrongType();
                }
                checkSafeText((String) value);
            } else if ("duration".equals(type)) {
                if (!(value instanceof String)) throw wrongType();
                Matcher matcher = DURATION_PATTERN.matcher((String) value);
                if (!matcher.matches()) throw wrongType();
                long seconds;
                try {
                    seconds = Long.parseLong(matcher.group(1));
                } catch (NumberFormatException ex) {
                    throw wrongType();
                }
                // Example: "5m" parses to 5, becomes 300 seconds, and is then checked against the
                // bounds; "s" values stay as parsed.
                if ("m".equals(matcher.group(2))) seconds *= 60L;
                else if ("h".equals(matcher.group(2))) seconds *= 3600L;
                if ((minimum != null && seconds < minimum)
                        || (maximum != null && seconds > maximum)) {
                    throw wrongType();
                }
            } else if ("string-list".equals(type)) {
                if (!(value instanceof List) || ((List<?>) value).size() > 32) throw wrongType();
                Set<String> seen = new LinkedHashSet<>();
                for (Object item : (List<?>) value) {
                    if (!(item instanceof String)
                            || !IDENTIFIER_PATTERN.matcher((String) item).matches()
                            || !seen.add((String) item)) {
                        throw wrongType();
                    }
                }
            } else if ("object-list".equals(type)) {
                if (!(value instanceof List) || ((List<?>) value).size() > 32) throw wrongType();
                // The scope list has a fixed structure checked separately, and the generic nested
                // walk is skipped for it.
                if ("anticheat.scopes".equals(key)) {
                    validateAntiCheatScopes((List<?>) value);
                    return;
                }
                for (Object item : (List<?>) value) {
                    if (!(item instanceof Map)) throw wrongType();
                    // Each map starts at depth 0, so its values are checked at depth 1.
                    checkNested(item, 0);
                }
            } else {
                throw new IOException("ReplayCore managed configuration schema is unsupported");
            }
        }

        /**
         * Throws the exception itself, so the outer throw at each call site is never reached; the
         * return type only lets callers write throw wrongType().
         */
        private IOException wrongType() throws IOException {
            throw new IOException("ReplayCore managed setting '" + key + "' has the wrong value type");
        }
    }

    /**
     * validate has already capped the scope count at 32. Each scope may hold only name, worlds and
     * rules. name and worlds are required because validateBoundedText returns false on a missing
     * value, and rules must be a list of 1 to 64 rule maps.
     */
    @SuppressWarnings("unchecked")
    private static void validateAntiCheatScopes(List<?> scopes) throws IOException {
        Set<String> scopeKeys = new LinkedHashSet<>();
        Collections.addAll(scopeKeys, "name", "worlds", "rules");
        Set<String> ruleKeys = new LinkedHashSet<>();
        Collections.addAll(
                ruleKeys, "action", "check", "source", "min-vl", "threshold", "window-seconds",
                "clip-lookback-seconds", "cooldown-seconds");
        for (Object scopeValue : scopes) {
            if (!(scopeValue instanceof Map)) {
                throw new IOException("anti-cheat scope is invalid");
            }
            Map<String, Object> scope = (Map<String, Object>) scopeValue;
            if (!scopeKeys.containsAll(scope.keySet())
                    || scope.size() > scopeKeys.size()
                    || !validateBoundedText(scope.get("name"), 64)
                    || !validateBoundedText(scope.get("worlds"), 128)
                    || !(scope.get("rules") instanceof List<?>)) {
                throw new IOException("anti-cheat scope is invalid");
            }
            List<Object> rules = (List<Object>) scope.get("rules");
            if (rules.isEmpty() || rules.size() > 64) {
                throw new IOException("anti-cheat rules are invalid");
            }
            for (Object ruleValue : rules) {
                if (!(ruleValue instanceof Map)) {
                    throw new IOException("anti-cheat rule is invalid");
                }
                Map<String, Object> rule = (Map<String, Object>) ruleValue;
                // Unknown rule keys are rejected, and check and source are required text of up to
                // 128 bytes.
                if (!ruleKeys.containsAll(rule.keySet())
                        || rule.size() > ruleKeys.size()
                        || !validateBoundedText(rule.get("check"), 128)
                        || !validateBoundedText(rule.get("source"), 128)) {
                    throw new IOException("anti-cheat rule is invalid");
                }
                Object action = rule.get("action");
                if (!(action instanceof String)
                        || (!"none".equals(action)
                        && !"bookmark".equals(action)
                        && !"clip".equals(action))) {
                    throw new IOException("anti-cheat action is invalid");
                }
                // These fields are optional, but each one present must be a Long from 0 to 86400
                // inclusive, one day in seconds.
                for (String numeric : new String[] {
                        "min-vl", "threshold", "window-seconds",
                        "clip-lookback-seconds", "cooldown-seconds"
                }) {
                    if (rule.containsKey(numeric)) {
                        Object value = rule.get(numeric);
                        if (!(value instanceof Long)
                                || (Long) value < 0L
                                || (Long) value > 86_400L) {
                            throw new IOException("anti-cheat numeric value is invalid");
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing, non-text, blank-after-trim or oversized value returns false so the caller can
     * choose its message, while control or format characters throw from checkSafeText instead.
     */
    private static boolean validateBoundedText(Object value, int maximumBytes) throws IOException {
        if (!(value instanceof String) || ((String) value).trim().isEmpty()
                || ((String) value).getBytes(StandardCharsets.UTF_8).length > maximumBytes) {
            return false;
        }
        checkSafeText((String) value);
        return true;
    }

    private static Map<String, SettingDefinition> loadSettings() {
        LinkedHashMap<String, SettingDefinition> loaded = new LinkedHashMap<>();
        InputStream raw = ManagedConfigSchema.class.getResourceAsStream(SCHEMA_RESOURCE);
        // Throwing an Error here fails class initialization, so later uses of the class also fail
        // instead of running without a schema.
        if (raw == null) throw new ExceptionInInitializerError("missing " + SCHEMA_RESOURCE);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose first character is # count as comments; an indented # line is
                // parsed as a data row.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                // Columns are key, type, apply mode, minimum, maximum and comma-separated options.
                String[] fields = splitRow(line, 6);
                if (fields == null || loaded.containsKey(fields[0])) {
                    throw new IOException("invalid or duplicate schema row");
                }
                if (!"live".equals(fields[2])
                        && !"next-recording".equals(fields[2])
                        && !"restart-required".equals(fields[2])) {
                    throw new IOException("invalid apply mode");
                }
                Long minimum = parseBound(fields[3]);
                Long maximum = parseBound(fields[4]);
                LinkedHashSet<String> options = new LinkedHashSet<>();
                if (!fields[5].isEmpty()) {
                    // The -1 limit keeps empty pieces, so "a,,b" or a trailing comma yields an
                    // empty option and is rejected, as is a repeated option.
                    for (String option : fields[5].split(",", -1)) {
                        if (option.isEmpty() || !options.add(option)) {
                            throw new IOException("invalid schema options");
                        }
                    }
                }
                loaded.put(fields[0], new SettingDefinition(
                        fields[0], fields[1], fields[2], minimum, maximum,
                        Collections.unmodifiableSet(options)));
            }
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
        // Both counts are fixed, so adding or removing a schema row means keeping these numbers
        // and the excluded list in step with the resource.
        if (loaded.size() != 86) {
            throw new ExceptionInInitializerError("incomplete managed configuration schema");
        }
        if (LEGACY_EXCLUDED_KEYS.size() != 16
                || !loaded.keySet().containsAll(LEGACY_EXCLUDED_KEYS)) {
            throw new ExceptionInInitializerError("incomplete recorder platform configuration schema");
        }
        return Collections.unmodifiableMap(loaded);
    }

    private static String[] splitRow(String line, int count) {
        // The -1 limit keeps trailing empty columns. Example: "a\tboolean\tlive" splits into three
        // pieces and is padded to six with empty strings, while seven or more pieces return null.
        String[] raw = line.split("\\t", -1);
        if (raw.length > count) return null;
        String[] fields = new String[count];
        System.arraycopy(raw, 0, fields, 0, raw.length);
        for (int i = raw.length; i < count; i++) fields[i] = "";
        return fields;
    }

    // Settings that the legacy recorder lane does not offer.
    private static Set<String> excludedKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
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

    private static Long parseBound(String raw) throws IOException {
        // An empty column means no bound.
        if (raw.isEmpty()) return null;
        try {
            return Long.valueOf(raw);
        } catch (NumberFormatException ex) {
            throw new IOException("invalid schema bound", ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static void checkNested(Object value, int depth) throws IOException {
        // Depth grows by one per list or map level, so anything nested more than 12 levels below a
        // list item is rejected.
        if (depth > 12) {
            throw new IOException("ReplayCore managed setting contains excessive nesting");
        }
        if (value == null || value instanceof Boolean || value instanceof Long) return;
        if (value instanceof String) {
            // Unlike the string type, this limit counts UTF-16 chars, not bytes.
            if (((String) value).length() > 4_096) {
                throw new IOException("ReplayCore managed setting text is too long");
            }
            checkSafeText((String) value);
            return;
        }
        if (value instanceof List) {
            List<Object> values = (List<Object>) value;
            if (values.size() > 256) {
                throw new IOException("ReplayCore managed setting list is too large");
            }
            for (Object item : values) checkNested(item, depth + 1);
            return;
        }
        if (value instanceof Map) {
            Map<String, Object> values = (Map<String, Object>) value;
            if (values.size() > 64) {
                throw new IOException("ReplayCore managed setting object is too large");
            }
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // Keys are limited to 128 chars and get the same control-text check as values.
                if (entry.getKey().length() > 128) {
                    throw new IOException("ReplayCore managed setting key is too long");
                }
                checkSafeText(entry.getKey());
                checkNested(entry.getValue(), depth + 1);
            }
            return;
        }
        // Any other value type, such as Integer or Double, is rejected here.
        throw new IOException("ReplayCore managed setting contains an unsupported value");
    }

    /**
     * Walks by code point, so a surrogate pair is tested as one character. It rejects C0 and C1
     * controls, including tab and newline, and format characters such as zero-width and
     * bidirectional marks.
     */
    static void checkSafeText(String value) throws IOException {
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            if (Character.isISOControl(codePoint)
                    || Character.getType(codePoint) == Character.FORMAT) {
                throw new IOException(
                        "ReplayCore managed configuration contains unsafe control text");
            }
            index += Character.charCount(codePoint);
        }
    }
}
