package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Sends the continuous death-cam frame feed to a self-hosted replay host. Each frame is one
 * {@code POST /v1/deathcam/frames} with the packed frame as its body, signed with the shared
 * secret the way cloud requests are signed with the tenant secret. Any status other than 2xx
 * fails the frame; the feed's worker reports the first failure and carries on.
 */
public final class DeathCamFrameUploader implements DeathCamFrameSink {

    private static final String API_VERSION = "v1";
    private static final String FRAMES_PATH = "/v1/deathcam/frames";
    private static final String OCTET_STREAM_CONTENT_TYPE = "application/octet-stream";
    private static final String USER_AGENT = "ReplayCore-Recorder/" + API_VERSION;
    /** The key id the replay host sees in the Authorization header. */
    private static final String KEY_ID = "deathcam";

    private final URI framesUri;
    private final byte[] secret;
    private final ReplayCloudClient.HttpTransport transport;

    public DeathCamFrameUploader(URI replayHostApiBase, String sharedSecret) {
        this(replayHostApiBase, sharedSecret,
                new ReplayCloudClient.UrlConnectionTransport(ReplayUploadConfig.DEFAULT_CONNECT_TIMEOUT.toMillis()));
    }

    DeathCamFrameUploader(URI replayHostApiBase, String sharedSecret, ReplayCloudClient.HttpTransport transport) {
        // As with the cloud clients, the path replaces any path on the base URI.
        this.framesUri = Objects.requireNonNull(replayHostApiBase, "replayHostApiBase").resolve(FRAMES_PATH);
        this.secret = Objects.requireNonNull(sharedSecret, "sharedSecret").getBytes(StandardCharsets.UTF_8);
        this.transport = Objects.requireNonNull(transport, "transport");
    }

    @Override
    public void writeHeader(byte[] frameBytes, String tenantId, String replayId)
            throws IOException, InterruptedException {
        post(frameBytes, tenantId, replayId, null);
    }

    @Override
    public void writeFrame(byte[] frameBytes, long timestampMillis, String tenantId, String replayId)
            throws IOException, InterruptedException {
        post(frameBytes, tenantId, replayId, Long.toString(timestampMillis));
    }

    private void post(byte[] frameBytes, String tenantId, String replayId, String timestamp)
            throws IOException, InterruptedException {
        String tenant = tenantId == null ? "" : tenantId;
        int timeoutMillis = (int) ReplayUploadConfig.DEFAULT_CONNECT_TIMEOUT.toMillis();
        ReplayCloudClient.HttpTransport.HttpRequest request = new ReplayCloudClient.HttpTransport.HttpRequest(
                framesUri, "POST", frameBytes, timeoutMillis, timeoutMillis);
        request.addHeader("User-Agent", USER_AGENT);
        request.addHeader("Content-Type", OCTET_STREAM_CONTENT_TYPE);
        request.addHeader("X-ReplayCore-Tenant", tenant);
        request.addHeader("X-ReplayCore-Replay", replayId == null ? "" : replayId);
        if (timestamp != null) {
            request.addHeader("X-ReplayCore-Frame-Time", timestamp);
        }
        new RequestSigner(API_VERSION, tenant, KEY_ID, secret)
                .sign(request::addHeader, framesUri, "POST", OCTET_STREAM_CONTENT_TYPE, frameBytes);
        ReplayCloudClient.HttpResponse response = transport.send(request);
        if (response.getStatusCode() < 200 || response.getStatusCode() > 299) {
            throw new IOException("ReplayCore replay host returned HTTP " + response.getStatusCode()
                    + " for a death-cam frame");
        }
    }
}
