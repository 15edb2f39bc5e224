/*
 * Checks for a newer plugin version by fetching a latest-version endpoint and comparing its
 * version field with the running version. The public constructor wires in the JDK-backed
 * UrlFetcher. check() then calls the Fetcher with the resolved URI and millisecond timeouts, maps
 * the status code, and passes the body to extractVersion. extractVersion runs JsonParser over the
 * whole body and hands the result to VersionComparator. All state is fixed at construction, so
 * check() may be called repeatedly, and each enabled call makes exactly one request. Only the
 * update-available outcome logs at warn level; a disabled check logs nothing and every other
 * outcome logs at debug.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Checks {@code GET /v1/plugin/latest} against the running plugin version and, on a strictly
 * newer published version, logs a single clearly-worded WARNING pointing at the download URL.
 *
 * <p>Best-effort: when disabled no request is made, and every failure (unexpected status, no
 * version published yet, network error, timeout, malformed body) is logged at debug level only.
 * No operation in {@link #check()} ever throws. Nothing is downloaded or applied.
 *
 * <p>The HTTP GET uses {@code HttpURLConnection}, and the single version field is parsed by a
 * small purpose-built JSON reader.
 */
public final class UpdateChecker {

    /**
     * Both paths start with a slash, so URI.resolve replaces any path on the base rather than
     * appending to it. A base whose path is /api/ still yields /v1/plugin/latest on the same host.
     */
    static final String LATEST_PATH = "/v1/plugin/latest";
    static final String DOWNLOAD_PATH = "/v1/plugin/download";

    /** Outcome of a single {@link #check()}. */
    public enum UpdateStatus {
        /** A strictly newer published version exists; a clear WARNING was logged. */
        UPDATE_AVAILABLE,
        /** Running a published version at or above what the endpoint advertises. */
        UP_TO_DATE,
        /** No usable published-version info (404, other non-2xx status, or no version field). */
        NO_UPDATE_INFO,
        /** Check is turned off; no request was ever made. */
        DISABLED,
        /** Request failed (unreachable/timed out); error logged at debug level only. */
        ERROR
    }

    /** Maximum nesting depth the response-body JSON reader accepts before giving up. */
    private static final int MAX_NESTING = 16;

    /**
     * Resolved once in the constructor; check() fetches only latestUri.
     */
    private final URI latestUri;
    /**
     * Never requested; it is only printed in the update-available warning.
     */
    private final URI downloadUri;
    /**
     * Every request goes through this seam, so a test can supply canned HttpResponse values
     * without networking.
     */
    private final Fetcher fetcher;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean enabled;
    /**
     * May be null or blank; VersionComparator then treats it as having no segments, so any
     * published version with a numeric first segment compares as newer.
     */
    private final String currentVersion;
    private final Logger logger;

    public UpdateChecker(URI baseUri, int connectTimeoutSeconds, int readTimeoutSeconds, boolean enabled,
            String currentVersion, Logger logger) {
        // Delegates with the default UrlFetcher, so production callers always use real HTTP.
        this(baseUri, connectTimeoutSeconds, readTimeoutSeconds, enabled, currentVersion, logger, new UrlFetcher());
    }

    // Accepts a custom Fetcher in place of the default HttpURLConnection-based one.
    UpdateChecker(URI baseUri, int connectTimeoutSeconds, int readTimeoutSeconds, boolean enabled,
            String currentVersion, Logger logger, Fetcher fetcher) {
        this.latestUri = baseUri.resolve(LATEST_PATH);
        this.downloadUri = baseUri.resolve(DOWNLOAD_PATH);
        this.fetcher = fetcher;
        // Clamped to at least one second before converting to milliseconds, so a configured 0 or a
        // negative value becomes 1000 ms rather than 0, which HttpURLConnection would treat as no
        // timeout. A value of 5 becomes 5000.
        this.connectTimeoutMs = Math.max(1, connectTimeoutSeconds) * 1000;
        this.readTimeoutMs = Math.max(1, readTimeoutSeconds) * 1000;
        this.enabled = enabled;
        this.currentVersion = currentVersion;
        this.logger = logger;
    }

    /**
     * Run one check. Never throws: {@link UpdateStatus} reports what happened, and any failure is
     * already logged at debug level before this returns.
     */
    public UpdateStatus check() {
        // Returns before touching the fetcher, so a disabled checker never opens a connection.
        if (!enabled) {
            return UpdateStatus.DISABLED;
        }
        try {
            HttpResponse response = fetcher.fetch(latestUri, connectTimeoutMs, readTimeoutMs);
            int statusCode = response.getStatusCode();
            // Tested before the general non-2xx branch only to log a distinct message; both
            // branches report NO_UPDATE_INFO.
            if (statusCode == 404) {
                // No plugin version published yet.
                logger.debug("ReplayCore update check: no plugin published yet (404).");
                return UpdateStatus.NO_UPDATE_INFO;
            }
            if (statusCode < 200 || statusCode >= 300) {
                logger.debug("ReplayCore update check: unexpected status {} from {}.", statusCode, latestUri);
                return UpdateStatus.NO_UPDATE_INFO;
            }
            // A 2xx response with an empty or non-JSON body reaches here and yields null, not an
            // exception.
            String latestVersion = extractVersion(response.getBody());
            if (latestVersion == null) {
                logger.debug("ReplayCore update check: response did not include a version.");
                return UpdateStatus.NO_UPDATE_INFO;
            }
            // Only a strictly positive comparison warns, so an equal version or a running version
            // ahead of the endpoint counts as up to date. For latest "1.10.0" against running
            // "1.9.0", the segments 10 and 9 compare numerically, the result is positive, and the
            // warning fires.
            if (VersionComparator.compareVersions(latestVersion, currentVersion) > 0) {
                logger.warn("ReplayCore: a newer plugin is available (v{}; you are running v{}). Download: {}",
                        latestVersion, currentVersion, downloadUri);
                return UpdateStatus.UPDATE_AVAILABLE;
            }
            logger.debug("ReplayCore update check: running v{} is up to date (latest v{}).",
                    currentVersion, latestVersion);
            return UpdateStatus.UP_TO_DATE;
        } catch (Exception ex) {
            logger.debug("ReplayCore update check failed: {}", ex.getMessage());
            return UpdateStatus.ERROR;
        }
    }

    /**
     * Pulls the {@code version} field out of the {@code /v1/plugin/latest} response body, or
     * {@code null} when the body is malformed, isn't a JSON object, or carries no usable
     * {@code version} string.
     */
    static String extractVersion(String body) {
        // A null or empty body is rejected before the parser runs; HttpResponse.getBody already
        // maps a null body to "".
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            // parse() requires the whole body to be one JSON value, so a valid object followed by
            // any other non-whitespace text is rejected.
            Object parsed = new JsonParser(body).parse();
            if (!(parsed instanceof Map)) {
                return null;
            }
            // Only the top-level key is read; a version nested deeper in the object is ignored.
            Object version = ((Map<?, ?>) parsed).get("version");
            // A non-string version such as the number 2 or true is treated as absent.
            if (!(version instanceof String)) {
                return null;
            }
            String trimmed = ((String) version).trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP transport seam + default implementation
    // ---------------------------------------------------------------------------------------

    /** Swappable HTTP GET; the default is real JDK networking. */
    interface Fetcher {
        HttpResponse fetch(URI uri, int connectTimeoutMs, int readTimeoutMs) throws IOException;
    }

    /**
     * Immutable result of one fetch. check() reads the status first and needs the body only for
     * 2xx responses.
     */
    static final class HttpResponse {
        private final int statusCode;
        private final String body;

        HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        int getStatusCode() {
            return statusCode;
        }

        String getBody() {
            // Callers never see a null body.
            return body == null ? "" : body;
        }
    }

    private static final class UrlFetcher implements Fetcher {
        @Override
        public HttpResponse fetch(URI uri, int connectTimeoutMs, int readTimeoutMs) throws IOException {
            // getResponseCode performs the request, so the method and timeouts must be set before
            // it is called.
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                // A 4xx/5xx leaves the body on the error stream, not the input stream.
                int statusCode = connection.getResponseCode();
                // getErrorStream can return null when the server sent no error body; readAll then
                // returns an empty string.
                InputStream stream = statusCode >= 200 && statusCode < 300
                        ? connection.getInputStream() : connection.getErrorStream();
                String body = readAll(stream);
                return new HttpResponse(statusCode, body);
            } finally {
                // Runs even when reading fails, so the connection is released on every path.
                connection.disconnect();
            }
        }

        private static String readAll(InputStream stream) throws IOException {
            if (stream == null) {
                return "";
            }
            // Try-with-resources closes the stream after reading, so the caller does not need to.
            try (InputStream closeable = stream) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                // read returns -1 at end of stream; a zero-length read would just loop again.
                while ((read = closeable.read(chunk)) >= 0) {
                    buffer.write(chunk, 0, read);
                }
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Minimal single-pass JSON reader: only ever needs the one {@code version} field back.
    // ---------------------------------------------------------------------------------------

    private static final class JsonParser {
        /**
         * Parses this text, with position advancing monotonically as the only mutable state, so
         * each instance parses once.
         */
        private final String text;
        private int position;

        JsonParser(String text) {
            this.text = text == null ? "" : text;
        }

        Object parse() {
            skipWhitespace();
            // Depth starts at 0 for the top-level value and rises by one per enclosing object or
            // array.
            Object value = parseValue(0);
            skipWhitespace();
            // After the value and any trailing whitespace, the text must be exhausted; "{} x"
            // fails here.
            if (position != text.length()) {
                throw new IllegalArgumentException("trailing characters after JSON value");
            }
            return value;
        }

        private Object parseValue(int depth) {
            // Values up to depth 16 are accepted, and one more level throws, which bounds
            // recursion on hostile input.
            if (depth > MAX_NESTING) {
                throw new IllegalArgumentException("JSON nested too deeply");
            }
            skipWhitespace();
            if (position >= text.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            char current = text.charAt(position);
            switch (current) {
                case '{':
                    return parseObject(depth);
                case '[':
                    return parseArray(depth);
                case '"':
                    return parseString();
                case 't':
                case 'f':
                    return parseBoolean();
                case 'n':
                    expectLiteral("null");
                    return null;
                default:
                    // Any other leading character goes to parseNumber, which throws when it
                    // consumes nothing, so stray characters are rejected there.
                    return parseNumber();
            }
        }

        private Map<String, Object> parseObject(int depth) {
            Map<String, Object> result = new HashMap<>();
            // Consumes the opening brace, which parseValue has already checked.
            position++;
            skipWhitespace();
            // Handles {} separately so that an empty object is not treated as a missing key.
            if (peek() == '}') {
                position++;
                return result;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') {
                    throw new IllegalArgumentException("expected object key at " + position);
                }
                String key = parseString();
                skipWhitespace();
                if (peek() != ':') {
                    throw new IllegalArgumentException("expected ':' at " + position);
                }
                position++;
                Object value = parseValue(depth + 1);
                // A repeated key overwrites the earlier value, so the last occurrence of version
                // wins.
                result.put(key, value);
                skipWhitespace();
                char delimiter = peek();
                if (delimiter == ',') {
                    position++;
                } else if (delimiter == '}') {
                    position++;
                    return result;
                } else {
                    throw new IllegalArgumentException("expected ',' or '}' at " + position);
                }
            }
        }

        private List<Object> parseArray(int depth) {
            List<Object> result = new ArrayList<>();
            position++;
            skipWhitespace();
            if (peek() == ']') {
                position++;
                return result;
            }
            while (true) {
                // Elements are parsed and kept but never used by extractVersion; they only need to
                // be well-formed.
                result.add(parseValue(depth + 1));
                skipWhitespace();
                char delimiter = peek();
                if (delimiter == ',') {
                    position++;
                } else if (delimiter == ']') {
                    position++;
                    return result;
                } else {
                    throw new IllegalArgumentException("expected ',' or ']' at " + position);
                }
            }
        }

        private String parseString() {
            // Skips the opening quote, which parseObject or parseValue has already checked.
            position++;
            StringBuilder result = new StringBuilder();
            while (position < text.length()) {
                char current = text.charAt(position++);
                if (current == '"') {
                    return result.toString();
                }
                if (current != '\\') {
                    result.append(current);
                    continue;
                }
                // A backslash as the last character falls out of the loop and is reported as an
                // unterminated string.
                if (position >= text.length()) {
                    break;
                }
                char escape = text.charAt(position++);
                switch (escape) {
                    case '"':
                        result.append('"');
                        break;
                    case '\\':
                        result.append('\\');
                        break;
                    case '/':
                        result.append('/');
                        break;
                    case 'b':
                        result.append('\b');
                        break;
                    case 'f':
                        result.append('\f');
                        break;
                    case 'n':
                        result.append('\n');
                        break;
                    case 'r':
                        result.append('\r');
                        break;
                    case 't':
                        result.append('\t');
                        break;
                    case 'u':
                        if (position + 4 > text.length()) {
                            throw new IllegalArgumentException("truncated unicode escape");
                        }
                        result.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("invalid escape \\" + escape);
                }
            }
            throw new IllegalArgumentException("unterminated string");
        }

        private Boolean parseBoolean() {
            // Only 't' or 'f' dispatch here, so the first character picks which literal must then
            // match in full.
            if (text.charAt(position) == 't') {
                expectLiteral("true");
                return Boolean.TRUE;
            }
            expectLiteral("false");
            return Boolean.FALSE;
        }

        private Object parseNumber() {
            int start = position;
            boolean floatingPoint = false;
            // A leading minus is consumed before the loop, so "-5" stays integral and parses as
            // Long -5.
            if (peek() == '-') {
                position++;
            }
            while (position < text.length()) {
                char current = text.charAt(position);
                // The scan is deliberately loose and accepts any run of digits, dots, exponents
                // and signs. The JDK parse below then rejects malformed runs such as "1-2".
                if ((current >= '0' && current <= '9') || current == '.' || current == 'e' || current == 'E'
                        || current == '+' || current == '-') {
                    // Any non-digit after the optional leading sign makes this a floating-point value.
                    if (current == '.' || current == 'e' || current == 'E' || current == '+' || current == '-') {
                        floatingPoint = true;
                    }
                    position++;
                } else {
                    break;
                }
            }
            String number = text.substring(start, position);
            if (number.isEmpty() || "-".equals(number)) {
                throw new IllegalArgumentException("invalid number at " + start);
            }
            try {
                // "42" yields Long 42 and "1.5e3" yields Double 1500.0. An integer too large for a
                // long throws NumberFormatException, which is rethrown as an
                // IllegalArgumentException.
                return floatingPoint ? Double.valueOf(number) : Long.valueOf(number);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("invalid number: " + number);
            }
        }

        private void expectLiteral(String literal) {
            // regionMatches returns false instead of throwing when the literal would run past the
            // end, so truncated input such as "tru" is reported cleanly.
            if (!text.regionMatches(position, literal, 0, literal.length())) {
                throw new IllegalArgumentException("expected '" + literal + "' at " + position);
            }
            position += literal.length();
        }

        private char peek() {
            if (position >= text.length()) {
                // Each structural lookahead goes through peek, so running out of text mid-object
                // or mid-array becomes an IllegalArgumentException rather than an index error.
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            return text.charAt(position);
        }

        private void skipWhitespace() {
            while (position < text.length()) {
                char current = text.charAt(position);
                // Only the four JSON whitespace characters are skipped; any other character ends
                // the run.
                if (current == ' ' || current == '\t' || current == '\n' || current == '\r') {
                    position++;
                } else {
                    break;
                }
            }
        }
    }
}
