/*
 * Turns trigger pattern text into reusable matchers. compile lower-cases the pattern; wildcard
 * mode splits it on '*' into literal parts, while exact and contains keep the whole pattern as one
 * part. captureGroups does all matching and returns the text each star covered, or null on a miss,
 * and matches only tests that result.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Case-insensitive matching of chat text against trigger patterns in wildcard, exact or contains
 * mode. Patterns are lower-cased when compiled; the text handed to a compiled pattern must already
 * be lower case.
 */
public final class TextPatterns {
    private TextPatterns() {
    }

    public enum MatchMode {
        WILDCARD, EXACT, CONTAINS;

        /**
         * Anything other than "exact" or "contains", including null, falls back to WILDCARD.
         */
        public static MatchMode parseMode(String value) {
            if ("exact".equalsIgnoreCase(value)) {
                return EXACT;
            }
            if ("contains".equalsIgnoreCase(value)) {
                return CONTAINS;
            }
            return WILDCARD;
        }
    }

    public static final class CompiledPattern {
        private final String[] parts;
        private final MatchMode mode;

        private CompiledPattern(String[] parts, MatchMode mode) {
            this.parts = parts;
            this.mode = mode;
        }

        /** Non-wildcard modes keep a single part. */
        public boolean matches(String input) {
            return captureGroups(input) != null;
        }

        public List<String> captureGroups(String input) {
            if (mode == MatchMode.EXACT) {
                // A hit yields an empty group list, since these modes have no stars.
                return input.equals(parts[0]) ? Collections.<String>emptyList() : null;
            }
            if (mode == MatchMode.CONTAINS) {
                return input.contains(parts[0]) ? Collections.<String>emptyList() : null;
            }
            // A wildcard pattern with no star only matches the identical text.
            if (parts.length == 1) {
                return input.equals(parts[0]) ? Collections.<String>emptyList() : null;
            }

            String prefix = parts[0];
            if (!input.startsWith(prefix)) {
                return null;
            }
            int cursor = prefix.length();
            List<String> groups = new ArrayList<String>(parts.length - 1);

            // Middle segments are found left to right at their first occurrence after the cursor.
            for (int i = 1; i < parts.length - 1; i++) {
                String part = parts[i];
                // Consecutive stars leave an empty part between them, which captures nothing and
                // does not move the cursor.
                if (part.isEmpty()) {
                    groups.add("");
                    continue;
                }
                // Taking the first occurrence makes each star capture as little as possible:
                // "a*b*c" on "abbc" captures "" and then "b".
                int idx = input.indexOf(part, cursor);
                if (idx < 0) {
                    return null;
                }
                groups.add(input.substring(cursor, idx));
                cursor = idx + part.length();
            }

            String suffix = parts[parts.length - 1];
            // The length check keeps the suffix from overlapping text already consumed: "ab*ba"
            // rejects "aba" even though it ends with "ba".
            if (input.length() - cursor < suffix.length() || !input.endsWith(suffix)) {
                return null;
            }
            groups.add(input.substring(cursor, input.length() - suffix.length()));
            return groups;
        }
    }

    public static CompiledPattern compile(String pattern, MatchMode mode) {
        MatchMode effectiveMode = mode == null ? MatchMode.WILDCARD : mode;
        // Locale.ROOT keeps lower-casing the same whatever the default locale, and a null pattern
        // compiles as the empty string.
        String lowerPattern = (pattern == null ? "" : pattern).toLowerCase(Locale.ROOT);
        if (effectiveMode != MatchMode.WILDCARD) {
            return new CompiledPattern(new String[] {lowerPattern}, effectiveMode);
        }
        // Split on '*' into literal segments. n stars give n+1 parts, so "*" becomes ["", ""] and
        // matches any input.
        List<String> segments = new ArrayList<String>(4);
        int start = 0;
        for (int idx = 0; idx < lowerPattern.length(); idx++) {
            if (lowerPattern.charAt(idx) == '*') {
                segments.add(lowerPattern.substring(start, idx));
                start = idx + 1;
            }
        }
        segments.add(lowerPattern.substring(start));
        return new CompiledPattern(segments.toArray(new String[0]), effectiveMode);
    }
}
