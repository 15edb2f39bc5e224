/*
 * Asks a remote endpoint for the latest published plugin version, compares it with the running
 * version, logs the outcome and returns a status. The constructor turns the base URI into two
 * absolute endpoints and converts the timeouts from seconds to milliseconds. checkForUpdate
 * fetches through an HttpFetcher: the public constructor supplies an HttpURLConnection-based one,
 * and the package-private constructor accepts any other. It then checks the HTTP status, extracts
 * "version" with a small built-in JSON parser and ranks it with VersionComparator. Every failure
 * path is mapped to an UpdateStatus or logged, so the check never throws to its caller.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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
import java.util.logging.Level;
import java.util.logging.Logger;

public final class UpdateChecker
{
    /**
     * These hold the same path strings the constructor resolves against the base URI.
     */
    static final String latestPath = "/v1/plugin/latest";
    static final String downloadPath = "/v1/plugin/download";
    /**
     * parseValue starts the top-level value at depth 0 and adds one per enclosing object or array.
     * Any value at depth 17 or deeper throws, which bounds recursion on hostile input.
     */
    private static final int MAX_JSON_DEPTH = 16;
    private final URI latestUrl;
    private final URI downloadUrl;
    private final HttpFetcher fetcher;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean enabled;
    private final String currentVersion;
    private final Logger logger;

    public UpdateChecker(URI baseUrl, int connectTimeoutSeconds, int readTimeoutSeconds, boolean enabled, String currentVersion, Logger logger)
    {
        this(baseUrl, connectTimeoutSeconds, readTimeoutSeconds, enabled, currentVersion, logger, new DefaultHttpFetcher());
    }

    /**
     * Because both paths start with "/", URI.resolve replaces the base URI's whole path and keeps
     * only its scheme and authority. Timeouts are clamped to at least one second before scaling: 0
     * or -3 become 1000 ms, and 5 becomes 5000 ms.
     */
    UpdateChecker(URI baseUrl, int connectTimeoutSeconds, int readTimeoutSeconds, boolean enabled, String currentVersion, Logger logger, HttpFetcher fetcher)
    {
        this.latestUrl = baseUrl.resolve("/v1/plugin/latest");
        this.downloadUrl = baseUrl.resolve("/v1/plugin/download");
        this.fetcher = fetcher;
        this.connectTimeoutMs = Math.max(1, connectTimeoutSeconds) * 1000;
        this.readTimeoutMs = Math.max(1, readTimeoutSeconds) * 1000;
        this.enabled = enabled;
        this.currentVersion = currentVersion;
        this.logger = logger;
    }

    /**
     * When disabled, returns at once without touching the network.
     */
    public UpdateStatus checkForUpdate()
    {
        if (!this.enabled)
        {
            return UpdateStatus.DISABLED;
        }

        try
        {
            HttpResponse response = this.fetcher.fetch(this.latestUrl, this.connectTimeoutMs, this.readTimeoutMs);
            int status = response.getStatusCode();

            // A 404 gets its own log message but maps to the same status as any other non-2xx
            // response.
            if (status == 404)
            {
                this.logger.fine("ReplayCore update check: no plugin published yet (404).");
                return UpdateStatus.NO_UPDATE_INFO;
            }

            if (status < 200 || status >= 300)
            {
                this.logger.fine("ReplayCore update check: unexpected status " + status + " from " + this.latestUrl + ".");
                return UpdateStatus.NO_UPDATE_INFO;
            }

            // getBody never returns null, so the parser sees at worst an empty string, which it
            // maps to null.
            String latestVersion = parseLatestVersion(response.getBody());
            if (latestVersion == null)
            {
                this.logger.fine("ReplayCore update check: response did not include a version.");
                return UpdateStatus.NO_UPDATE_INFO;
            }

            // Only a strictly newer remote version counts as an update; an equal or older one is
            // reported as up to date. For example, latest "1.10.0" against current "1.9.2"
            // compares 10 with 9 numerically and returns UPDATE_AVAILABLE.
            if (VersionComparator.compareVersions(latestVersion, this.currentVersion) > 0)
            {
                this.logger.warning("ReplayCore: a newer plugin is available (v" + latestVersion + "; you are running v" + this.currentVersion + "). Download: " + this.downloadUrl);
                return UpdateStatus.UPDATE_AVAILABLE;
            }

            this.logger.fine("ReplayCore update check: running v" + this.currentVersion + " is up to date (latest v" + latestVersion + ").");
            return UpdateStatus.UP_TO_DATE;
        }
        catch (final Exception e)
        {
            this.logger.log(Level.FINE, "ReplayCore update check failed: " + e.getMessage());
            return UpdateStatus.ERROR;
        }
    }

    // Reads the trimmed "version" string from a JSON object; null when absent or malformed.
    static String parseLatestVersion(String json)
    {
        if (json == null || json.isEmpty())
        {
            return null;
        }

        try
        {
            Object parsed = new JsonParser(json).parse();
            if (!(parsed instanceof Map))
            {
                return null;
            }

            Object version = ((Map<?, ?>)parsed).get("version");
            if (!(version instanceof String))
            {
                return null;
            }

            String trimmed = ((String)version).trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    public enum UpdateStatus
    {
        UPDATE_AVAILABLE,
        UP_TO_DATE,
        NO_UPDATE_INFO,
        DISABLED,
        ERROR
    }

    /**
     * The seam through which the HTTP request is made; the package-private constructor lets
     * another implementation replace the default.
     */
    interface HttpFetcher
    {
        HttpResponse fetch(URI url, int connectTimeoutMs, int readTimeoutMs) throws IOException;
    }

    /**
     * An immutable status code and body pair; getBody turns a null body into an empty string.
     */
    static final class HttpResponse
    {
        private final int statusCode;
        private final String body;

        HttpResponse(int statusCode, String body)
        {
            this.statusCode = statusCode;
            this.body = body;
        }

        int getStatusCode()
        {
            return this.statusCode;
        }

        String getBody()
        {
            return this.body == null ? "" : this.body;
        }
    }

    private static final class DefaultHttpFetcher implements HttpFetcher
    {
        @Override
        public HttpResponse fetch(URI url, int connectTimeoutMs, int readTimeoutMs) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)url.toURL().openConnection();
            try
            {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);

                int status = connection.getResponseCode();
                // Non-2xx responses are read from the error stream, which HttpURLConnection may
                // return as null; readAll turns that into an empty body.
                InputStream stream = (status >= 200 && status < 300) ? connection.getInputStream() : connection.getErrorStream();
                String body = readAll(stream);

                return new HttpResponse(status, body);
            }
            finally
            {
                // Disconnecting in finally releases the connection even when reading the body
                // throws.
                connection.disconnect();
            }
        }

        /**
         * Reads the stream to its end in 4096-byte chunks, decodes the bytes as UTF-8 and closes
         * the stream through try-with-resources.
         */
        private static String readAll(InputStream stream) throws IOException
        {
            if (stream == null)
            {
                return "";
            }

            try (InputStream input = stream)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) >= 0)
                {
                    buffer.write(chunk, 0, read);
                }

                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * A recursive-descent parser over a string with a single cursor, pos, that every helper
     * advances. It produces HashMap, ArrayList, String, Boolean, Long, Double or null. All
     * malformed input is reported by throwing IllegalArgumentException.
     */
    private static final class JsonParser
    {
        private final String text;
        private int pos;

        JsonParser(String text)
        {
            this.text = text == null ? "" : text;
        }

        /**
         * Requiring the cursor to reach the end rejects input such as "{} x" even though it starts
         * with a valid value.
         */
        Object parse()
        {
            this.skipWhitespace();

            Object value = this.parseValue(0);
            this.skipWhitespace();

            if (this.pos != this.text.length())
            {
                throw new IllegalArgumentException("trailing characters after JSON value");
            }

            return value;
        }

        /**
         * Dispatches on the first character. Anything unrecognized goes to parseNumber, which
         * rejects it because no digits are consumed.
         */
        private Object parseValue(int depth)
        {
            if (depth > MAX_JSON_DEPTH)
            {
                throw new IllegalArgumentException("JSON nested too deeply");
            }

            this.skipWhitespace();

            if (this.pos >= this.text.length())
            {
                throw new IllegalArgumentException("unexpected end of JSON");
            }

            char current = this.text.charAt(this.pos);
            switch (current)
            {
                case '{':
                    return this.parseObject(depth);
                case '[':
                    return this.parseArray(depth);
                case '"':
                    return this.parseString();
                case 't':
                case 'f':
                    return this.parseBoolean();
                case 'n':
                    this.expectLiteral("null");
                    return null;
                default:
                    return this.parseNumber();
            }
        }

        /**
         * Expects pos on the opening brace. A repeated key keeps the last value through
         * HashMap.put. A trailing comma, as in {"a":1,}, fails because a quoted key is then
         * required.
         */
        private Map<String, Object> parseObject(int depth)
        {
            Map<String, Object> map = new HashMap<>();
            this.pos++;
            this.skipWhitespace();

            if (this.peekChar() == '}')
            {
                this.pos++;
                return map;
            }

            while (true)
            {
                this.skipWhitespace();

                if (this.peekChar() != '"')
                {
                    throw new IllegalArgumentException("expected object key at " + this.pos);
                }

                String key = this.parseString();
                this.skipWhitespace();

                if (this.peekChar() != ':')
                {
                    throw new IllegalArgumentException("expected ':' at " + this.pos);
                }

                this.pos++;
                Object value = this.parseValue(depth + 1);
                map.put(key, value);

                this.skipWhitespace();

                char separator = this.peekChar();

                if (separator == ',')
                {
                    this.pos++;
                    continue;
                }

                if (separator == '}')
                {
                    this.pos++;
                    return map;
                }

                throw new IllegalArgumentException("expected ',' or '}' at " + this.pos);
            }
        }

        /**
         * A trailing comma, as in [1,], makes parseValue meet ']', which parseNumber rejects as an
         * empty number.
         */
        private List<Object> parseArray(int depth)
        {
            List<Object> list = new ArrayList<>();
            this.pos++;
            this.skipWhitespace();

            if (this.peekChar() == ']')
            {
                this.pos++;
                return list;
            }

            while (true)
            {
                list.add(this.parseValue(depth + 1));
                this.skipWhitespace();

                char separator = this.peekChar();

                if (separator == ',')
                {
                    this.pos++;
                    continue;
                }

                if (separator == ']')
                {
                    this.pos++;
                    return list;
                }

                throw new IllegalArgumentException("expected ',' or ']' at " + this.pos);
            }
        }

        private String parseString()
        {
            this.pos++;
            StringBuilder out = new StringBuilder();

            while (this.pos < this.text.length())
            {
                char ch = this.text.charAt(this.pos++);

                if (ch == '"')
                {
                    return out.toString();
                }

                if (ch == '\\')
                {
                    if (this.pos >= this.text.length())
                    {
                        // A backslash at the very end leaves the loop and ends in the
                        // unterminated-string error.
                        break;
                    }

                    char escape = this.text.charAt(this.pos++);
                    switch (escape)
                    {
                        case '"':
                            out.append('"');
                            break;
                        case '\\':
                            out.append('\\');
                            break;
                        case '/':
                            out.append('/');
                            break;
                        case 'b':
                            out.append('\b');
                            break;
                        case 'f':
                            out.append('\f');
                            break;
                        case 'n':
                            out.append('\n');
                            break;
                        case 'r':
                            out.append('\r');
                            break;
                        case 't':
                            out.append('\t');
                            break;
                        case 'u':
                            if (this.pos + 4 > this.text.length())
                            {
                                throw new IllegalArgumentException("truncated unicode escape");
                            }

                            // Integer.parseInt throws NumberFormatException on non-hex digits,
                            // which parseLatestVersion catches as a RuntimeException.
                            out.append((char)Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16));
                            this.pos += 4;
                            break;
                        default:
                            throw new IllegalArgumentException("invalid escape \\" + escape);
                    }

                    continue;
                }

                out.append(ch);
            }

            throw new IllegalArgumentException("unterminated string");
        }

        private Boolean parseBoolean()
        {
            if (this.text.charAt(this.pos) == 't')
            {
                this.expectLiteral("true");
                return Boolean.TRUE;
            }

            this.expectLiteral("false");
            return Boolean.FALSE;
        }

        /**
         * The scan is lenient: it takes any run of digits, '.', 'e', 'E', '+' and '-', and leaves
         * validation to Long.valueOf or Double.valueOf. So "007" becomes 7L, while "1-2" or a
         * 20-digit integer throws IllegalArgumentException.
         */
        private Object parseNumber()
        {
            int start = this.pos;

            if (this.peekChar() == '-')
            {
                this.pos++;
            }

            boolean isDecimal = false;

            while (this.pos < this.text.length())
            {
                char ch = this.text.charAt(this.pos);

                if ((ch >= '0' && ch <= '9'))
                {
                    this.pos++;
                    continue;
                }

                if (ch == '.' || ch == 'e' || ch == 'E' || ch == '+' || ch == '-')
                {
                    isDecimal = true;
                    this.pos++;
                    continue;
                }

                break;
            }

            String number = this.text.substring(start, this.pos);

            if (number.isEmpty() || "-".equals(number))
            {
                throw new IllegalArgumentException("invalid number at " + start);
            }

            try
            {
                return isDecimal ? Double.valueOf(number) : Long.valueOf(number);
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("invalid number: " + number);
            }
        }

        /**
         * regionMatches returns false instead of throwing when the text is too short, so a
         * truncated "tru" fails with this message.
         */
        private void expectLiteral(String literal)
        {
            if (!this.text.regionMatches(this.pos, literal, 0, literal.length()))
            {
                throw new IllegalArgumentException("expected '" + literal + "' at " + this.pos);
            }

            this.pos += literal.length();
        }

        /**
         * Throws at end of input rather than returning a sentinel, so every caller's bounds
         * checking happens here.
         */
        private char peekChar()
        {
            if (this.pos >= this.text.length())
            {
                throw new IllegalArgumentException("unexpected end of JSON");
            }

            return this.text.charAt(this.pos);
        }

        /**
         * Skips only space, tab, newline and carriage return.
         */
        private void skipWhitespace()
        {
            while (this.pos < this.text.length())
            {
                char ch = this.text.charAt(this.pos);

                if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
                {
                    this.pos++;
                    continue;
                }

                break;
            }
        }
    }
}
