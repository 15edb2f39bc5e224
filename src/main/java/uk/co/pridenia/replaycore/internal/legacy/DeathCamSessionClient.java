package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Registers a death-cam session with the self-hosted replay host: one signed
 * {@code POST /v1/deathcam/sessions} per death, answered with the session token and its expiry.
 * Requests are signed with the host's shared secret the way cloud requests are signed with the
 * tenant secret.
 */
public final class DeathCamSessionClient implements ReplayProvider {
    private static final String API_VERSION = "v1";
    private static final String SESSIONS_PATH = "/v1/deathcam/sessions";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String USER_AGENT = "ReplayCore-Recorder/" + API_VERSION;
    /** The key id the replay host sees in the Authorization header. */
    private static final String KEY_ID = "deathcam";
    private static final int TIMEOUT_MILLIS = 10_000;

    private final DeathCamSettings settings;
    private final URI sessionsUri;
    private final ReplayCoreCloudClient.HttpTransport transport;

    public DeathCamSessionClient(DeathCamSettings settings) {
        this(settings, new ReplayCoreCloudClient.HttpUrlConnectionTransport(TIMEOUT_MILLIS));
    }

    DeathCamSessionClient(DeathCamSettings settings, ReplayCoreCloudClient.HttpTransport transport) {
        this.settings = Objects.requireNonNull(settings, "settings");
        // As with the cloud clients, the path replaces any path on the base URI.
        this.sessionsUri = settings.getReplayHostUri().resolve(SESSIONS_PATH);
        this.transport = Objects.requireNonNull(transport, "transport");
    }

    /**
     * Only 200 and 201 with a token succeed; any other answer, or a body without a token, fails
     * the request so the victim's cooldown is released.
     */
    @Override
    public ReplayToken issueToken(KillRecord death) throws IOException, InterruptedException {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("replay_id", death.getReplayId() == null ? null : death.getReplayId().toString());
        body.put("victim_uuid", death.getVictimId().toString());
        body.put("victim_name", death.getVictimName());
        if (death.getKillerId() != null) {
            body.put("killer_uuid", death.getKillerId().toString());
            body.put("killer_name", death.getKillerName());
        }
        body.put("death_ms", death.getTimestampMillis());
        body.put("before_ms", settings.getDurationBeforeDeath().toMillis());
        body.put("after_ms", settings.getDurationAfterDeath().toMillis());
        body.put("camera", settings.getCameraStyle());
        final byte[] bytes = JsonCodec.stringify(body).getBytes(StandardCharsets.UTF_8);

        final ReplayCoreCloudClient.HttpTransport.HttpRequest request = new ReplayCoreCloudClient.HttpTransport.HttpRequest(
                sessionsUri, "POST", bytes, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
        request.addHeader("User-Agent", USER_AGENT);
        request.addHeader("Content-Type", JSON_CONTENT_TYPE);
        // The default route names the tenant on the replay host.
        new RequestSigner(API_VERSION, settings.getDefaultRoute(), KEY_ID,
                settings.getSharedSecret().getBytes(StandardCharsets.UTF_8))
                .addSignatureHeaders(request::addHeader, sessionsUri, "POST", JSON_CONTENT_TYPE, bytes);
        final ReplayCoreCloudClient.HttpResponse response = transport.send(request);
        if (response.status() != 200 && response.status() != 201) {
            throw new IOException("ReplayCore replay host returned HTTP " + response.status()
                    + " for a death-cam session");
        }
        final Object parsed = JsonCodec.parse(response.body());
        final Object token = parsed instanceof Map ? ((Map<?, ?>) parsed).get("token") : null;
        if (!(token instanceof String) || ((String) token).trim().isEmpty()) {
            throw new IOException("ReplayCore replay host answered without a death-cam token");
        }
        final Object expiresAt = ((Map<?, ?>) parsed).get("expires_at");
        Instant expiry = null;
        if (expiresAt instanceof String) {
            try {
                expiry = Instant.parse((String) expiresAt);
            } catch (DateTimeException malformed) {
                throw new IOException("ReplayCore replay host sent an unreadable death-cam expiry");
            }
        }
        return new ReplayToken((String) token, expiry);
    }
}
