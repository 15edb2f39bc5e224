package uk.co.pridenia.replaycore.internal.modern;

/**
 * Compares two version strings for "is the latest published version newer than what's running".
 *
 * <p>Deliberately lightweight: this is a best-effort update-available notice, not a general
 * dependency resolver. Versions are split on {@code .}, {@code -}, and {@code +} into ordered
 * segments; two segments that are both fully numeric compare numerically (so {@code "1.10.0"}
 * sorts above {@code "1.9.0"}), a numeric segment sorts above a non-numeric one, and anything
 * else compares case-insensitively lexicographically. A segment a version lacks sorts below a
 * numeric segment but above a non-numeric one, so {@code "1.2.0"} sorts below {@code "1.2.0.1"}
 * and above {@code "1.2.0-beta"}. Anything unparseable still falls through to a plain string
 * comparison rather than throwing.
 */
public final class VersionComparator {

    private VersionComparator() {
    }

    /**
     * Returns a negative number if {@code left} sorts before {@code right}, zero if equal, and a
     * positive number if {@code left} sorts after {@code right}.
     */
    public static int compareVersions(String left, String right) {
        // Null or blank versions split into zero segments, so every segment of the other side is
        // compared against a missing one.
        String[] leftParts = splitVersion(left);
        String[] rightParts = splitVersion(right);
        // The loop runs over the longer side, and missing segments follow compareSegment's rules.
        // So "1.2" sorts below "1.2.0": the missing third segment loses to numeric 0.
        int length = Math.max(leftParts.length, rightParts.length);
        for (int index = 0; index < length; index++) {
            String leftPart = index < leftParts.length ? leftParts[index] : null;
            String rightPart = index < rightParts.length ? rightParts[index] : null;
            int comparison = compareSegment(leftPart, rightPart);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    private static int compareSegment(String left, String right) {
        if (left == null && right == null) {
            return 0;
        }
        // A missing segment sorts below a numeric segment and above a non-numeric one
        // (1.2.0 < 1.2.0.1, 1.2.0 > 1.2.0-beta).
        if (left == null) {
            return parseNumericSegment(right) != null ? -1 : 1;
        }
        if (right == null) {
            return parseNumericSegment(left) != null ? 1 : -1;
        }
        Long leftNumeric = parseNumericSegment(left);
        Long rightNumeric = parseNumericSegment(right);
        if (leftNumeric != null && rightNumeric != null) {
            return Long.compare(leftNumeric, rightNumeric);
        }
        if (leftNumeric != null) {
            return 1;
        }
        if (rightNumeric != null) {
            return -1;
        }
        // Both sides are non-numeric here. Case is ignored, so "RC" equals "rc", and "beta" sorts
        // above "alpha".
        return left.compareToIgnoreCase(right);
    }

    private static String[] splitVersion(String version) {
        if (version == null) {
            return new String[0];
        }
        String trimmed = version.trim();
        if (trimmed.isEmpty()) {
            return new String[0];
        }
        // Consecutive separators leave empty parts, which are dropped, so "1..2" equals "1.2". A
        // leading "v" makes "v1" non-numeric, which sorts below any number.
        String[] rawParts = trimmed.split("[.\\-+]");
        int nonEmpty = 0;
        for (String part : rawParts) {
            if (!part.isEmpty()) {
                nonEmpty++;
            }
        }
        String[] filtered = new String[nonEmpty];
        int index = 0;
        for (String part : rawParts) {
            if (!part.isEmpty()) {
                filtered[index++] = part;
            }
        }
        return filtered;
    }

    private static Long parseNumericSegment(String segment) {
        // A run of more than 18 characters is treated as non-numeric so Long.parseLong cannot
        // overflow. Such runs compare as text.
        if (segment.isEmpty() || segment.length() > 18) {
            return null;
        }
        for (int index = 0; index < segment.length(); index++) {
            if (!Character.isDigit(segment.charAt(index))) {
                return null;
            }
        }
        try {
            return Long.parseLong(segment);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
