/*
 * Turns a capture-config response body into a CaptureConfig by checking that it is brace-delimited
 * and then pulling five fields out with key-anchored string searches instead of a full JSON parse.
 * parse calls readBoolean, readString or readInt once per key. readString and readInt find the
 * value through findValueIndex, while readBoolean repeats the same lookup inline, and all of them
 * use skipWhitespace so spaces around the colon are accepted. Each reader returns its fallback
 * when the key is absent, lacks a colon, or has a value of the wrong form, so only a null or
 * non-object body makes parse throw.
 */
package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Parses the {@code capture-config} service response into a {@link CaptureConfig}.
 *
 * <p>Uses a minimal key-anchored extractor with whitespace tolerance; a
 * missing or undecodable field falls back to its default value.
 */
public final class CaptureConfigParser {
    private CaptureConfigParser() {
    }

    /**
     * Parses the response body.
     *
     * @throws IllegalArgumentException when the body is null or not a JSON object
     */
    public static CaptureConfig parse(String json) {
        if (json == null) {
            throw new IllegalArgumentException("capture-config response is null");
        }

        String trimmed = json.trim();
        // Only the first and last non-whitespace characters are checked, so a body of "{}" passes
        // and yields all defaults.
        if (trimmed.isEmpty() || trimmed.charAt(0) != '{' || trimmed.charAt(trimmed.length() - 1) != '}') {
            throw new IllegalArgumentException("capture-config response is not a JSON object");
        }

        boolean recordingEnabled = readBoolean(trimmed, "recordingEnabled", true);
        boolean combatHdEnabled = readBoolean(trimmed, "combatHdEnabled", false);
        // Any string is passed through here; the CaptureConfig constructor turns anything other
        // than "event-triggered" into "always" and clamps the window.
        String captureMode = readString(trimmed, "captureMode", CaptureConfig.MODE_ALWAYS);
        int windowSeconds = readInt(trimmed, "eventTriggerWindowSeconds", CaptureConfig.DEFAULT_WINDOW_SECONDS);
        boolean exemptEnabled = readBoolean(trimmed, "exemptEnabled", false);
        return new CaptureConfig(recordingEnabled, combatHdEnabled, captureMode, windowSeconds, exemptEnabled);
    }

    private static String readString(String json, String key, String fallback) {
        int valueStart = findValueIndex(json, key);
        // The value must open with a quote, so an unquoted value such as a number yields the
        // fallback.
        if (valueStart < 0 || valueStart >= json.length() || json.charAt(valueStart) != '"') {
            return fallback;
        }
        // The value runs up to the next quote character, so "captureMode":"event-triggered" yields
        // event-triggered.
        int close = json.indexOf('"', valueStart + 1);
        return close < 0 ? fallback : json.substring(valueStart + 1, close);
    }

    private static int readInt(String json, String key, int fallback) {
        int valueStart = findValueIndex(json, key);
        if (valueStart < 0 || valueStart >= json.length()) {
            return fallback;
        }
        // Accumulate in long so an overlong digit run cannot wrap through int.
        long value = 0;
        boolean sawDigit = false;
        // Digits are read until the first non-digit, so a leading minus or a quoted number gives
        // the fallback, while "12}" gives 12.
        for (int idx = valueStart; idx < json.length(); idx++) {
            char ch = json.charAt(idx);
            if (ch < '0' || ch > '9') {
                break;
            }
            value = value * 10 + (ch - '0');
            // For example, "2147483648" overflows int and returns the fallback of 8, not the
            // clamped maximum.
            if (value > Integer.MAX_VALUE) {
                return fallback;
            }
            sawDigit = true;
        }
        return sawDigit ? (int) value : fallback;
    }

    /** Returns the index of the value that follows {@code "key" :}, or -1. */
    private static int findValueIndex(String json, String key) {
        String quoted = "\"" + key + "\"";
        // Matches the first occurrence of the quoted key anywhere in the body.
        int idx = json.indexOf(quoted);
        if (idx < 0) {
            return -1;
        }
        int afterKey = skipWhitespace(json, idx + quoted.length());
        if (afterKey >= json.length() || json.charAt(afterKey) != ':') {
            return -1;
        }
        return skipWhitespace(json, afterKey + 1);
    }

    private static boolean readBoolean(String json, String key, boolean fallback) {
        String quoted = "\"" + key + "\"";
        int idx = json.indexOf(quoted);
        if (idx < 0) {
            return fallback;
        }

        int afterKey = skipWhitespace(json, idx + quoted.length());
        if (afterKey >= json.length() || json.charAt(afterKey) != ':') {
            return fallback;
        }

        int valueStart = skipWhitespace(json, afterKey + 1);
        // A quoted "true" or any other non-literal value falls through to the fallback.
        if (json.startsWith("true", valueStart)) {
            return true;
        }
        if (json.startsWith("false", valueStart)) {
            return false;
        }
        return fallback;
    }

    private static int skipWhitespace(String json, int from) {
        int idx = from;
        while (idx < json.length()) {
            char ch = json.charAt(idx);
            // Only space, tab, newline and carriage return are skipped.
            if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
                break;
            }
            idx++;
        }
        return idx;
    }
}
