package uk.co.pridenia.replaycore.internal.legacy;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BiConsumer;

/**
 * Signs cloud requests for the legacy clients with the same scheme as the modern lane (body hash,
 * nonce and HMAC-SHA256 Authorization header), and offers the SHA-256 and hex helpers the legacy
 * classes share.
 */
public final class RequestSigner {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final uk.co.pridenia.replaycore.internal.modern.RequestSigner signer;

    /**
     * @param apiVersion the version label that opens the signed string, e.g. "v1"
     */
    public RequestSigner(String apiVersion, String tenantId, String keyId, byte[] secret) {
        this.signer = new uk.co.pridenia.replaycore.internal.modern.RequestSigner(
                apiVersion, tenantId, keyId, secret);
    }

    /** Adds X-Body-SHA256, X-ReplayCore-Nonce and Authorization through the header sink. */
    public void addSignatureHeaders(BiConsumer<String, String> headerSink, URI uri, String method,
                                    String contentType, byte[] body) {
        signer.sign(headerSink, uri, method, contentType, body);
    }

    /** Lower-case hex SHA-256; null hashes like an empty array. */
    public static String sha256Hex(byte[] bytes) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(bytes == null ? new byte[0] : bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /** Lower-case hex, two digits per byte. */
    public static String toHex(byte[] bytes) {
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bytes[i] & 0xFF) >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0xF];
        }
        return new String(chars);
    }
}
