package uk.co.pridenia.replaycore.recorder.modern.deathcam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.pridenia.replaycore.internal.modern.RequestSigner;

/**
 * Registers a death-cam session with the self-hosted replay host: one signed
 * {@code POST /v1/deathcam/sessions} per death, answered with the session token and its expiry.
 * Requests are signed with the host's shared secret the way cloud requests are signed with the
 * tenant secret.
 */
public final class SessionClient implements TokenProvider {
    private static final String API_VERSION = "v1";
    private static final String SESSIONS_PATH = "/v1/deathcam/sessions";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String USER_AGENT = "ReplayCore-Recorder/" + API_VERSION;
    /** The key id the replay host sees in the Authorization header. */
    private static final String KEY_ID = "deathcam";
    private static final int TIMEOUT_MILLIS = 10_000;
    /** Answers larger than this are refused rather than read. */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"\\\\]*)\"");
    private static final Pattern EXPIRES_AT_PATTERN = Pattern.compile("\"expires_at\"\\s*:\\s*\"([^\"\\\\]*)\"");

    private final DeathCamSettings settings;
    private final URI sessionsUri;

    public SessionClient(DeathCamSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
        // As with the cloud clients, the path replaces any path on the base URI.
        this.sessionsUri = settings.getReplayHostApiBaseUri().resolve(SESSIONS_PATH);
    }

    /**
     * Only 200 and 201 with a token succeed; any other answer, or a body without a token, fails
     * the request so the victim's cooldown is released.
     */
    @Override
    public IssuedToken issueToken(DeathRecord death) throws IOException, InterruptedException {
        final StringBuilder json = new StringBuilder("{");
        field(json, "replay_id", death.getReplayId() == null ? null : death.getReplayId().toString());
        field(json, "victim_uuid", death.getVictimId().toString());
        field(json, "victim_name", death.getVictimName());
        if (death.getKillerId() != null) {
            field(json, "killer_uuid", death.getKillerId().toString());
            field(json, "killer_name", death.getKillerName());
        }
        json.append("\"death_ms\":").append(death.getTimestampMillis())
                .append(",\"before_ms\":").append(settings.getDurationBeforeDeath().toMillis())
                .append(",\"after_ms\":").append(settings.getDurationAfterDeath().toMillis()).append(',');
        field(json, "camera", settings.getCameraDefault());
        json.setCharAt(json.length() - 1, '}');
        final byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);

        final HttpURLConnection connection = (HttpURLConnection) sessionsUri.toURL().openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Redirects are not followed, so the signed request is never sent elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);
            // The tenant id names the tenant on the replay host.
            new RequestSigner(API_VERSION, settings.getTenantId(), KEY_ID,
                    settings.getSharedSecret().getBytes(StandardCharsets.UTF_8))
                    .sign(connection::setRequestProperty, sessionsUri, "POST", JSON_CONTENT_TYPE, bytes);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            final int status = connection.getResponseCode();
            if (status != 200 && status != 201) {
                throw new IOException("ReplayCore replay host returned HTTP " + status
                        + " for a death-cam session");
            }
            final String body = readBody(connection);
            final Matcher token = TOKEN_PATTERN.matcher(body);
            if (!token.find() || token.group(1).trim().isEmpty()) {
                throw new IOException("ReplayCore replay host answered without a death-cam token");
            }
            final Matcher expiresAt = EXPIRES_AT_PATTERN.matcher(body);
            Instant expiry = null;
            if (expiresAt.find()) {
                try {
                    expiry = Instant.parse(expiresAt.group(1));
                } catch (DateTimeException malformed) {
                    throw new IOException("ReplayCore replay host sent an unreadable death-cam expiry");
                }
            }
            return new IssuedToken(token.group(1), expiry);
        } finally {
            connection.disconnect();
        }
    }

    /** Appends {@code "name":"value",} (or {@code null}) with the value escaped. */
    private static void field(StringBuilder json, String name, String value) {
        json.append('"').append(name).append("\":");
        if (value == null) {
            json.append("null,");
            return;
        }
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        json.append("\",");
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream input = connection.getInputStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_RESPONSE_BYTES) {
                    throw new IOException("ReplayCore replay host answer is too large");
                }
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
