/*
 * Compares dotted version strings numerically, component by component, ignoring any non-digit
 * text.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

final class SemanticVersion {
    private SemanticVersion() {
    }

    /**
     * A blank minimum always passes. Missing components count as zero, so "2" equals "2.0.0". The
     * first differing component decides, so "2.10" beats "2.9" because 10 > 9.
     */
    static boolean atLeast(String actual, String minimum) {
        if (minimum == null || minimum.trim().isEmpty()) {
            return true;
        }
        int[] actualParts = parse(actual);
        int[] minimumParts = parse(minimum);
        int length = Math.max(actualParts.length, minimumParts.length);
        for (int index = 0; index < length; index++) {
            int actualPart = index < actualParts.length ? actualParts[index] : 0;
            int minimumPart = index < minimumParts.length ? minimumParts[index] : 0;
            if (actualPart != minimumPart) {
                return actualPart > minimumPart;
            }
        }
        return true;
    }

    private static int[] parse(String version) {
        if (version == null || version.trim().isEmpty()) {
            return new int[] {0};
        }
        // Any run of non-digits acts as a separator, so "2.4.1-SNAPSHOT" gives 2, 4, 1. A leading
        // prefix such as "v" produces an empty first piece, which is skipped. At most four numbers
        // are kept, and the array is trimmed to the count actually parsed.
        String[] rawParts = version.split("[^0-9]+");
        int[] parts = new int[Math.min(4, rawParts.length == 0 ? 1 : rawParts.length)];
        int count = 0;
        for (String rawPart : rawParts) {
            if (rawPart == null || rawPart.trim().isEmpty()) {
                continue;
            }
            if (count >= parts.length) {
                break;
            }
            try {
                parts[count++] = Integer.parseInt(rawPart);
            } catch (NumberFormatException ignored) {
                parts[count++] = 0;
            }
        }
        if (count == 0) {
            return new int[] {0};
        }
        if (count == parts.length) {
            return parts;
        }
        int[] exact = new int[count];
        System.arraycopy(parts, 0, exact, 0, count);
        return exact;
    }
}
