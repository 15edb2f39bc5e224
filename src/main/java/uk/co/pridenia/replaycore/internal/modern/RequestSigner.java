/*
 * Signs outgoing HTTP requests with HMAC-SHA256. sign takes the clock time in milliseconds, a
 * random nonce and the SHA-256 hex of the body. It joins these with the fixed identity fields and
 * request parts into a dot-separated canonical string, signs that with the secret key, and sends
 * three headers to the caller's sink. The secret array is cloned at construction, and the clock
 * can be replaced through the package-private constructor.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RequestSigner {

    public static final String HEADER_BODY_SHA256 = "X-Body-SHA256";

    public static final String HEADER_NONCE = "X-ReplayCore-Nonce";

    /**
     * Lower-case digits, so every hex string produced here is lower case.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * One shared generator for all nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String product;
    private final String tenant;
    private final String keyId;
    private final byte[] secretKey;
    private final Clock clock;

    public RequestSigner(String product, String tenant, String keyId, byte[] secretKey) {
        this(product, tenant, keyId, secretKey, Clock.systemUTC());
    }

    RequestSigner(String product, String tenant, String keyId, byte[] secretKey, Clock clock) {
        this.product = product;
        this.tenant = tenant;
        this.keyId = keyId;
        // Cloning means later changes to the caller's array do not change the key.
        this.secretKey = secretKey.clone();
        this.clock = clock;
    }

    /**
     * Each call uses a new timestamp and nonce, so signing the same request twice gives different
     * signatures. A null content type is signed as "".
     */
    public void sign(BiConsumer<String, String> headerSink, URI requestUri, String method,
            String contentType, byte[] body) {
        String timestamp = Long.toString(clock.millis());
        String nonce = newNonce();
        String bodyHash = sha256Hex(body);
        String canonical = canonicalRequest(requestUri, method,
                contentType == null ? "" : contentType, bodyHash, timestamp, nonce);
        String signature = hmacSha256Hex(canonical);

        headerSink.accept(HEADER_BODY_SHA256, bodyHash);
        headerSink.accept(HEADER_NONCE, nonce);
        headerSink.accept("Authorization", "ReplayCore tenant=" + tenant + ", ts=" + timestamp
                + ", sig=" + signature + ", kid=" + keyId);
    }

    /**
     * The field order is fixed, and a verifier must rebuild exactly this string. Raw, still
     * percent-encoded, authority, path and query are used. An empty path becomes "/", and the
     * method is upper-cased with Locale.ROOT, so "get" becomes "GET" whatever the default locale.
     */
    String canonicalRequest(URI requestUri, String method, String contentType, String bodyHash,
            String timestamp, String nonce) {
        String authority = requestUri.getRawAuthority();
        String path = requestUri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        String query = requestUri.getRawQuery() == null ? "" : requestUri.getRawQuery();
        return String.join(".", product, authority, tenant, keyId, timestamp, nonce,
                method.toUpperCase(Locale.ROOT), path, query, contentType, bodyHash);
    }

    static String sha256Hex(byte[] body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null body is hashed as zero bytes, so null and an empty array give the same hash.
            byte[] bytes = body == null ? new byte[0] : body;
            return toHex(digest.digest(bytes));
        }
        catch (GeneralSecurityException ex) {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }

    private String hmacSha256Hex(String canonical) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A new Mac instance is created and keyed on every call.
            mac.init(new SecretKeySpec(secretKey, "HmacSHA256"));
            byte[] signature = mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8));
            return toHex(signature);
        }
        catch (GeneralSecurityException ex) {
            throw new IllegalStateException("HmacSHA256 is unavailable", ex);
        }
    }

    /**
     * Masks each byte to 0..255 before splitting it into nibbles: byte -1 becomes 255, giving
     * "ff", and 0x0A gives "0a".
     */
    static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[value >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[value & 0xF];
        }
        return new String(chars);
    }

    /**
     * 16 random bytes encode to 22 URL-safe Base64 characters with no padding.
     */
    private static String newNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
