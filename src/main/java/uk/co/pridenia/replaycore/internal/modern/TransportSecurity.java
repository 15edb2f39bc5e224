package uk.co.pridenia.replaycore.internal.modern;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

/**
 * Transport-security policy for configured endpoint URIs. {@code https://} is
 * required for any non-loopback host; {@code http://} remains permitted for a
 * loopback host — {@code localhost}, any {@code 127.0.0.0/8} address or
 * {@code ::1}. This is host validation only; it does not perform a TLS
 * handshake.
 */
public final class TransportSecurity {

    private TransportSecurity() {
    }

    /**
     * Enforces the scheme policy for {@code uri}, where {@code name} labels the
     * offending setting in the error message. Accepts {@code https://} for any
     * host, and {@code http://} only for a loopback host; anything else — a
     * non-loopback {@code http://}, or a missing or other scheme — is a
     * configuration error.
     *
     * @throws IllegalArgumentException when the URI does not satisfy the policy
     */
    public static void enforceSecureScheme(final URI uri, final String name) {
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme)) {
            return;
        }
        // getHost() is null when the authority has no parseable host, and that counts as not
        // loopback.
        if ("http".equals(scheme) && isLoopbackHost(uri.getHost())) {
            return;
        }
        throw new IllegalArgumentException(name + " must use https:// (received '"
                + scheme + "://" + uri.getHost() + "'). Plaintext http:// would expose the"
                + " signed archive and the Authorization credential to on-path attackers."
                + " http:// is permitted only for a loopback host (127.0.0.0/8, ::1 or"
                + " localhost) used by local test deployments.");
    }

    /**
     * Returns true when {@code host} is a loopback host — {@code localhost}, a
     * {@code 127.0.0.0/8} literal, or {@code ::1} (bracketed or not). An IP
     * literal is treated as loopback only when {@code InetAddress} reports a
     * loopback address; any other host is assumed remote.
     */
    static boolean isLoopbackHost(final String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        String literal = host;
        // URI.getHost returns IPv6 literals in brackets, such as "[::1]". They are stripped
        // because looksLikeIpLiteral rejects '['.
        if (literal.startsWith("[") && literal.endsWith("]")) {
            literal = literal.substring(1, literal.length() - 1);
        }
        // localhost is matched by name only, case-insensitively, with no lookup.
        if ("localhost".equalsIgnoreCase(literal)) {
            return true;
        }
        try {
            if (!looksLikeIpLiteral(literal)) {
                return false;
            }
            return InetAddress.getByName(literal).isLoopbackAddress();
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * True only for a non-empty string made of characters that can appear in an
     * IP literal (hex digits, {@code .} {@code :} and an IPv6 zone {@code %}) —
     * so that {@code InetAddress.getByName} is never asked to resolve a hostname.
     */
    private static boolean looksLikeIpLiteral(final String host) {
        // An empty string returns false, since no permitted character was seen.
        boolean sawAddressChar = false;
        for (int index = 0; index < host.length(); index++) {
            final char character = host.charAt(index);
            final boolean hex = (character >= '0' && character <= '9')
                    || (character >= 'a' && character <= 'f')
                    || (character >= 'A' && character <= 'F');
            if (hex || character == '.' || character == ':' || character == '%') {
                sawAddressChar = true;
            } else {
                return false;
            }
        }
        return sawAddressChar;
    }
}
