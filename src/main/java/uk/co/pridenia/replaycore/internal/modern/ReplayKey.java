/*
 * Parses and holds access keys written as "rck_v1_" plus URL-safe Base64 of a flat JSON object
 * with string fields t (key id), s (standard Base64 secret), c (checksum) and k (label). parse
 * strips the prefix, decodes the text and reads it with the strict KeyJsonParser. It then requires
 * a lowercase UUID id, a label matching SAFE_ID_PATTERN, a 32-byte secret and a checksum equal to
 * the first eight hex characters of SHA-256 over id, secret text and label. A failure never
 * throws; it returns an invalid instance that carries an error code and no id, label or secret.
 * Secrets are cloned when created and when read.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Pattern;

public final class ReplayKey {

    public static final String PREFIX = "rck_v1_";

    /**
     * parse requires the decoded secret to be exactly this many bytes.
     */
    public static final int KEY_HASH_LENGTH = 32;

    public static final String RECORD_FORMAT = "rec-1";

    /**
     * Accepts only lowercase hex digits, so a UUID written in uppercase is rejected.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    /**
     * Allows 1 to 128 letters, digits, underscores or hyphens; any string matching UUID_PATTERN
     * also fits this.
     */
    private static final Pattern SAFE_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,128}$");

    private final String keyId;
    private final String label;
    private final byte[] secret;

    /**
     * Null marks a valid key; invalid instances carry only this code.
     */
    private final String error;

    private ReplayKey(String keyId, String label, byte[] secret, String error) {
        this.keyId = keyId;
        this.label = label;
        this.secret = secret;
        this.error = error;
    }

    private static ReplayKey valid(String keyId, String label, byte[] secret) {
        return new ReplayKey(keyId, label, secret, null);
    }

    public static ReplayKey create(String keyId, String label, byte[] secret) {
        // Unlike parse, create checks neither the secret's length nor the id and label patterns; a
        // null secret becomes an empty array.
        byte[] copy = secret == null ? new byte[0] : secret.clone();
        return valid(keyId, label, copy);
    }

    private static ReplayKey invalid(String errorCode) {
        return new ReplayKey(null, null, null, errorCode);
    }

    public boolean isValid() {
        return error == null;
    }

    public String getErrorCode() {
        return error;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getLabel() {
        return label;
    }

    public byte[] getSecret() {
        // Returns a fresh copy, so callers cannot alter the stored secret; invalid keys return
        // null.
        return secret == null ? null : secret.clone();
    }

    public String getFingerprint() {
        // Invalid keys have no secret and get an empty fingerprint.
        if (secret == null) {
            return "";
        }
        return fingerprintOf(secret);
    }

    /**
     * The fingerprint is the first eight characters of the hex SHA-256 digest of the secret bytes.
     */
    public static String fingerprintOf(byte[] secret) {
        byte[] data = secret == null ? new byte[0] : secret;
        String hex = RequestSigner.toHex(sha256(data));
        return hex.substring(0, 8);
    }

    public static ReplayKey parse(String value) {
        if (value == null) {
            return invalid("RC-KEY-001");
        }
        // Surrounding whitespace and one matching pair of quotes are removed before the prefix
        // check.
        String trimmed = unquote(value);
        if (!trimmed.startsWith(PREFIX)) {
            return invalid("RC-KEY-001");
        }
        String encoded = trimmed.substring(PREFIX.length());
        byte[] decoded;
        try {
            // The outer layer uses the URL-safe alphabet ('-' and '_'), and this decoder accepts
            // it with or without '=' padding.
            decoded = Base64.getUrlDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return invalid("RC-KEY-002");
        }
        // Invalid UTF-8 sequences are replaced rather than rejected, so malformed text fails later
        // in JSON parsing or pattern checks.
        String json = new String(decoded, StandardCharsets.UTF_8);
        KeyPayload payload = parsePayload(json);
        if (payload == null) {
            return invalid("RC-KEY-002");
        }
        // The id must match both patterns.
        if (!UUID_PATTERN.matcher(payload.keyId).matches() || !SAFE_ID_PATTERN.matcher(payload.keyId).matches()) {
            return invalid("RC-KEY-003");
        }
        if (!SAFE_ID_PATTERN.matcher(payload.label).matches()) {
            return invalid("RC-KEY-003");
        }
        byte[] rawSecret;
        try {
            // The inner secret uses the standard Base64 alphabet ('+' and '/'), not the URL-safe
            // one used for the outer token.
            rawSecret = Base64.getDecoder().decode(payload.secret);
        } catch (IllegalArgumentException e) {
            return invalid("RC-KEY-003");
        }
        // 32 bytes correspond to a 44-character padded Base64 string.
        if (rawSecret.length != KEY_HASH_LENGTH) {
            return invalid("RC-KEY-003");
        }
        // The checksum covers the secret's Base64 text exactly as written, not the decoded bytes.
        // The comparison is a case-sensitive string match.
        String expected = checksum(payload.keyId, payload.secret, payload.label);
        if (!expected.equals(payload.checksum)) {
            return invalid("RC-KEY-004");
        }
        return valid(payload.keyId, payload.label, rawSecret);
    }

    static String checksum(String keyId, String secret, String label) {
        // Fields are joined with newlines in the order id, secret, label; changing the order or
        // separator changes every checksum.
        String material = keyId + "\n" + secret + "\n" + label;
        String hex = RequestSigner.toHex(sha256(material.getBytes(StandardCharsets.UTF_8)));
        return hex.substring(0, 8);
    }

    /**
     * Trims the value, strips one matching pair of double or single quotes, then trims again. For
     * example, ` "rck_v1_x" ` becomes rck_v1_x, while a mismatched pair such as "abc' is kept as
     * is.
     */
    static String unquote(String value) {
        String trimmed = value.trim();
        if (trimmed.length() >= 2) {
            char first = trimmed.charAt(0);
            char last = trimmed.charAt(trimmed.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return trimmed.substring(1, trimmed.length() - 1).trim();
            }
        }
        return trimmed;
    }

    static KeyPayload parsePayload(String json) {
        if (json == null) {
            return null;
        }
        return new KeyJsonParser(json).parse();
    }

    private static byte[] sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked so callers need not handle it; Java
            // platforms are required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Holds the raw parsed strings; the secret is still Base64 text at this stage.
     */
    static final class KeyPayload {
        final String keyId;
        final String secret;
        final String checksum;
        final String label;

        KeyPayload(String keyId, String secret, String checksum, String label) {
            this.keyId = keyId;
            this.secret = secret;
            this.checksum = checksum;
            this.label = label;
        }
    }

    /**
     * A single-use cursor parser for one flat JSON object whose values are strings. It accepts
     * only the fields t, s, c and k, each exactly once, and returns null on any deviation, such as
     * an unknown or repeated field, a non-string value, a missing field, an empty object or text
     * after the closing brace.
     */
    private static final class KeyJsonParser {
        private final String text;
        private int position;

        KeyJsonParser(String text) {
            this.text = text;
            this.position = 0;
        }

        KeyPayload parse() {
            skipWhitespace();
            if (!consume('{')) {
                return null;
            }
            String keyId = null;
            String secret = null;
            String checksum = null;
            String label = null;
            skipWhitespace();
            // An empty object is rejected at once, since all four fields are required.
            if (peek() == '}') {
                return null;
            }
            while (true) {
                skipWhitespace();
                String field = parseString();
                if (field == null) {
                    return null;
                }
                skipWhitespace();
                if (!consume(':')) {
                    return null;
                }
                skipWhitespace();
                String value = parseString();
                if (value == null) {
                    return null;
                }
                // A repeated field name rejects the whole payload instead of letting a later value
                // override an earlier one.
                if ("t".equals(field)) {
                    if (keyId != null) {
                        return null;
                    }
                    keyId = value;
                } else if ("s".equals(field)) {
                    if (secret != null) {
                        return null;
                    }
                    secret = value;
                } else if ("c".equals(field)) {
                    if (checksum != null) {
                        return null;
                    }
                    checksum = value;
                } else if ("k".equals(field)) {
                    if (label != null) {
                        return null;
                    }
                    label = value;
                } else {
                    // Any field name outside t, s, c and k rejects the payload.
                    return null;
                }
                skipWhitespace();
                char next = peek();
                if (next == ',') {
                    position++;
                    continue;
                }
                if (next == '}') {
                    position++;
                    skipWhitespace();
                    // Only whitespace may follow the closing brace.
                    if (position != text.length()) {
                        return null;
                    }
                    // All four fields must be present.
                    if (keyId == null || secret == null || checksum == null || label == null) {
                        return null;
                    }
                    return new KeyPayload(keyId, secret, checksum, label);
                }
                // Anything other than ',' or '}' after a value is rejected, including end of
                // input, where peek returns '\0'. A trailing comma as in {"t":"x",} fails in
                // parseString when it meets the '}'.
                return null;
            }
        }

        /**
         * Expects an opening quote at the cursor and leaves the cursor just past the closing
         * quote. It decodes JSON escapes, and a raw control character below 0x20, an unknown
         * escape or a missing closing quote makes it return null.
         */
        private String parseString() {
            if (peek() != '"') {
                return null;
            }
            position++;
            StringBuilder sb = new StringBuilder();
            while (position < text.length()) {
                char c = text.charAt(position++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    if (position >= text.length()) {
                        return null;
                    }
                    char escaped = text.charAt(position++);
                    switch (escaped) {
                        case '"':
                            sb.append('"');
                            break;
                        case '\\':
                            sb.append('\\');
                            break;
                        case '/':
                            sb.append('/');
                            break;
                        case 'b':
                            sb.append('\b');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'u':
                            if (position + 4 > text.length()) {
                                return null;
                            }
                            String hex = text.substring(position, position + 4);
                            try {
                                sb.append((char) Integer.parseInt(hex, 16));
                            } catch (NumberFormatException e) {
                                return null;
                            }
                            position += 4;
                            break;
                        default:
                            return null;
                    }
                } else if (c < 0x20) {
                    return null;
                } else {
                    sb.append(c);
                }
            }
            return null;
        }

        private char peek() {
            // At end of input peek returns '\0', which matches none of the expected delimiters, so
            // callers fall into their rejection branches.
            return position < text.length() ? text.charAt(position) : '\0';
        }

        private boolean consume(char expected) {
            if (position < text.length() && text.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void skipWhitespace() {
            while (position < text.length()) {
                char c = text.charAt(position);
                // Only the four JSON whitespace characters are skipped; other Unicode spaces stop
                // the scan and are then rejected as unexpected input.
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    position++;
                } else {
                    break;
                }
            }
        }
    }
}
