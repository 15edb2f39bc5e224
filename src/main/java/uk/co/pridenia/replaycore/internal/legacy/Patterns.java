/*
 * Compiles simple text patterns into case-insensitive matchers: compile lowercases the pattern
 * and, in wildcard mode, cuts it at each '*' into literal segments, while exact and contains modes
 * keep the whole pattern as one segment. A CompiledPattern then tests input with matches, or with
 * captureGroups, which also returns the text each '*' covered, or null on a miss. The static
 * helpers compile on every call and lowercase the input; CompiledPattern.matches itself compares
 * case-sensitively, so its callers must pass lowercase text.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Patterns {
    private Patterns() {
    }

    public enum MatchMode {
        WILDCARD, EXACT, CONTAINS;

        /**
         * A null or unrecognised value falls back to WILDCARD, since equalsIgnoreCase on a literal
         * returns false for null.
         */
        public static MatchMode parse(String value) {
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

        /**
         * Wildcard matching runs left to right: the prefix must start the input, each middle
         * segment is taken at its earliest occurrence after the previous one, and the suffix must
         * end the input.
         */
        public boolean matches(String input) {
            if (mode == MatchMode.EXACT) {
                return input.equals(parts[0]);
            }
            if (mode == MatchMode.CONTAINS) {
                return input.contains(parts[0]);
            }

            if (parts.length == 1) {
                return input.equals(parts[0]);
            }

            String prefix = parts[0];
            if (!input.startsWith(prefix)) {
                return false;
            }
            int cursor = prefix.length();

            for (int i = 1; i < parts.length - 1; i++) {
                String part = parts[i];
                if (part.isEmpty()) {
                    continue;
                }
                int idx = input.indexOf(part, cursor);
                if (idx < 0) {
                    return false;
                }
                cursor = idx + part.length();
            }

            // The length check stops the suffix from reusing characters the prefix or middle
            // segments consumed: for pattern "x*y", input "xy" passes (2 - 1 >= 1) but input "x"
            // fails (1 - 1 < 1).
            String suffix = parts[parts.length - 1];
            return input.length() - cursor >= suffix.length()
                && input.endsWith(suffix);
        }

        public boolean matchesIgnoreCase(String inputLowercase) {
            return this.matches(inputLowercase.toLowerCase(java.util.Locale.ROOT));
        }

        /**
         * For "join * team *" (segments "join ", " team " and "") and input "join red team now",
         * the groups are "red" and "now"; EXACT, CONTAINS and star-free patterns yield an empty
         * list on a match.
         */
        public List<String> captureGroups(String input) {
            if (mode == MatchMode.EXACT) {
                return input.equals(parts[0]) ? Collections.<String>emptyList() : null;
            }
            if (mode == MatchMode.CONTAINS) {
                return input.contains(parts[0]) ? Collections.<String>emptyList() : null;
            }

            if (parts.length == 1) {
                return input.equals(parts[0]) ? Collections.<String>emptyList() : null;
            }

            String prefix = parts[0];
            if (!input.startsWith(prefix)) {
                return null;
            }
            int cursor = prefix.length();
            List<String> groups = new ArrayList<String>(parts.length - 1);

            for (int i = 1; i < parts.length - 1; i++) {
                String part = parts[i];
                // Adjacent stars ("**") produce an empty middle segment, which captures an empty
                // string and leaves the cursor where it is.
                if (part.isEmpty()) {
                    groups.add("");
                    continue;
                }
                int idx = input.indexOf(part, cursor);
                if (idx < 0) {
                    return null;
                }
                groups.add(input.substring(cursor, idx));
                cursor = idx + part.length();
            }

            String suffix = parts[parts.length - 1];
            if (input.length() - cursor < suffix.length() || !input.endsWith(suffix)) {
                return null;
            }
            groups.add(input.substring(cursor, input.length() - suffix.length()));
            return groups;
        }
    }

    public static CompiledPattern compile(String pattern) {
        return compile(pattern, MatchMode.WILDCARD);
    }

    public static CompiledPattern compile(String pattern, MatchMode mode) {
        MatchMode effectiveMode = mode == null ? MatchMode.WILDCARD : mode;
        String lowerPattern = (pattern == null ? "" : pattern).toLowerCase(java.util.Locale.ROOT);
        // In exact and contains modes '*' is an ordinary character; an empty contains pattern
        // matches every input because every string contains the empty string.
        if (effectiveMode != MatchMode.WILDCARD) {
            return new CompiledPattern(new String[] { lowerPattern }, effectiveMode);
        }

        // Split on '*' into literal segments.
        List<String> segments = new ArrayList<String>(4);
        int start = 0;
        for (int idx = 0; idx < lowerPattern.length(); idx++) {
            if (lowerPattern.charAt(idx) == '*') {
                segments.add(lowerPattern.substring(start, idx));
                start = idx + 1;
            }
        }
        // The text after the last '*' is always added, so n stars yield n + 1 segments: "ab*"
        // gives "ab" and "", and "*" gives two empty segments that match any input.
        segments.add(lowerPattern.substring(start));

        return new CompiledPattern(segments.toArray(new String[0]), effectiveMode);
    }

    public static boolean matches(String pattern, String input) {
        return compile(pattern).matchesIgnoreCase(input == null ? "" : input);
    }

    public static boolean matchesWithMode(MatchMode mode, String pattern, String input) {
        return compile(pattern, mode).matchesIgnoreCase(input == null ? "" : input);
    }
}
