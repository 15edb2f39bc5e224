/*
 * Compares dotted version strings numerically so a detected version can be checked against a
 * required minimum. atLeast runs both strings through parse, treats missing components as zero and
 * decides at the first component that differs.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

final class SemanticVersion {

    private SemanticVersion() {
    }

    /**
     * A null or blank minimum accepts any version. Example: "2.0.1" against "2.0" compares 2,0,1
     * with 2,0,0 and returns true at the third component, and "1.10" beats "1.9" because
     * components are compared as numbers, not text.
     */
    static boolean atLeast(String actual, String minimum) {
        if (minimum == null || minimum.trim().isEmpty()) {
            return true;
        }
        int[] actualParts = parse(actual);
        int[] minimumParts = parse(minimum);
        int length = Math.max(actualParts.length, minimumParts.length);
        for (int i = 0; i < length; i++) {
            int actualPart = i < actualParts.length ? actualParts[i] : 0;
            int minimumPart = i < minimumParts.length ? minimumParts[i] : 0;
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
        // Splitting on runs of non-digits removes text such as "v" or "-beta". A leading non-digit
        // yields an empty first element, which the loop skips, so "v2.0" becomes 2,0.
        String[] rawParts = version.split("[^0-9]+");
        // At most four numeric components are compared.
        int[] parts = new int[Math.min(4, rawParts.length == 0 ? 1 : rawParts.length)];
        int count = 0;
        for (String rawPart : rawParts) {
            if (rawPart.trim().isEmpty()) {
                continue;
            }
            if (count >= parts.length) {
                break;
            }
            try {
                // A digit run too large for an int fails to parse and counts as 0 instead of
                // aborting the comparison.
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
        int[] result = new int[count];
        System.arraycopy(parts, 0, result, 0, count);
        return result;
    }
}
