package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Locale;

/**
 * {@code *} / {@code ?} wildcard matcher for the operator-written
 * {@code worlds}/{@code source}/{@code check} patterns. The pattern is lowercased at compile time.
 *
 * <p>Semantics match a filesystem glob rather than a substring search, so a pattern only matches
 * the whole candidate: {@code grim*} matches {@code grim-pos-a} but not {@code mygrimish}.
 *
 * <p>Pure and stateless.
 */
final class AnticheatGlob {

    private final String pattern;
    /** {@code true} when the pattern is the universal {@code *} and matching can be skipped. */
    private final boolean matchAll;

    private AnticheatGlob(String pattern) {
        this.pattern = pattern;
        // Only the exact pattern "*" takes the fast path. "**" matches the same strings, but
        // through the full matcher.
        this.matchAll = pattern.equals("*");
    }

    /** Compiles {@code raw}; a {@code null}/blank input compiles to the universal matcher. */
    static AnticheatGlob compile(String raw) {
        if (raw == null) {
            return new AnticheatGlob("*");
        }
        String lower = raw.trim().toLowerCase(Locale.ROOT);
        return new AnticheatGlob(lower.isEmpty() ? "*" : lower);
    }

    /** {@code true} when {@code candidate} (expected lowercase) matches the pattern. */
    boolean matches(String candidate) {
        if (matchAll) {
            return true;
        }
        // A null candidate, such as a missing world name, matches only the universal pattern.
        if (candidate == null) {
            return false;
        }
        return wildcard(pattern, candidate);
    }

    /**
     * Iterative two-pointer glob match with single-{@code *} backtracking: bounded in the worst
     * case at {@code O(pattern * candidate)}.
     */
    private static boolean wildcard(String pattern, String candidate) {
        int p = 0;
        int c = 0;
        int starP = -1;
        int starC = 0;
        while (c < candidate.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == candidate.charAt(c))) {
                p++;
                c++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                // Remember the latest star and where it began consuming. On a later mismatch the
                // star absorbs one more candidate character and matching resumes just after it.
                starP = p++;
                starC = c;
            } else if (starP != -1) {
                p = starP + 1;
                starC++;
                c = starC;
            } else {
                return false;
            }
        }
        // Trailing stars match an empty remainder, so "grim*" matches "grim".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
