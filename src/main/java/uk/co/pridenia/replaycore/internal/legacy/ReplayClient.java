/*
 * Both public calls build a path and go through send, which resolves it against the configured
 * base URI, adds the agent, content-type and signature headers, and hands it to the transport. A
 * thrown IOException becomes a retryable IO_ERROR outcome, while any unexpected status becomes
 * HTTP_<status>, retryable only for the codes isRetryable lists. InterruptedException is not
 * caught and reaches the caller.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogQuery;
import uk.co.pridenia.replaycore.api.plugin.WatchTicketRequest;
import uk.co.pridenia.replaycore.api.plugin.WatchTicketResult;

/**
 * Blocking client for the replay catalogue: lists a player's replay assets and asks for watch
 * tickets. Each request is signed like the upload calls and sent once; a failure comes back as an
 * outcome with a stable code and a retry flag instead of an exception.
 */
public final class ReplayClient {
    private static final String API_VERSION = "v1";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String USER_AGENT = "ReplayCore-Recorder/" + API_VERSION;
    private static final String ASSETS_PATH = "/v1/recorder/replay-assets";

    private final UploadConfig config;
    private final ReplayCoreCloudClient.HttpTransport transport;
    private final RequestSigner signer;

    public ReplayClient(final UploadConfig config) {
        // The default transport gets the configured request timeout in milliseconds.
        this(config, new ReplayCoreCloudClient.HttpUrlConnectionTransport(config.getRequestTimeout().toMillis()));
    }

    /**
     * Package-private so another transport can be supplied in place of the HTTP connection.
     */
    ReplayClient(final UploadConfig config, final ReplayCoreCloudClient.HttpTransport transport) {
        this.config = Objects.requireNonNull(config, "config");
        this.transport = Objects.requireNonNull(transport, "transport");
        // One signer is built from the tenant, key id and secret and reused for every request.
        this.signer = new RequestSigner(API_VERSION, config.getTenantId(), config.getKeyId(),
                config.getSigningSecret());
    }

    /** {@code GET /v1/recorder/replay-assets?viewer_player_uuid=...&<query>}; only 200 succeeds. */
    public CatalogOutcome listForPlayer(final UUID viewer, final ReplayCatalogQuery query) throws InterruptedException {
        final String queryString = ReplayCatalogCodec.buildQueryString(query);
        // The UUID is appended in its standard text form, and the query joins with "&" only when
        // it is non-empty, so an empty query leaves just the viewer parameter.
        final String path = ASSETS_PATH + "?viewer_player_uuid=" + viewer
                + (queryString.isEmpty() ? "" : "&" + queryString);
        final ReplayCoreCloudClient.HttpResponse response;
        try {
            response = send("GET", path, new byte[0]);
        } catch (final IOException e) {
            return CatalogOutcome.ofFailure(true, "IO_ERROR", describe(e));
        }
        if (response.status() != 200) {
            // For example 503 gives code "HTTP_503" with retry true, while 404 gives "HTTP_404"
            // with retry false.
            return CatalogOutcome.ofFailure(isRetryable(response.status()), "HTTP_" + response.status(),
                    failureMessage("catalogue listing", response));
        }
        return CatalogOutcome.ofSuccess(ReplayCatalogCodec.parsePage(response.body()));
    }

    /**
     * {@code POST /v1/recorder/replay-assets/{assetId}/watch-tickets} with the viewer's UUID: 200
     * and 201 carry a ready ticket, 202 an asset still being prepared. Without an asset id or a
     * viewer nothing is sent.
     */
    public WatchTicketOutcome createWatchTicket(final WatchTicketRequest request) throws InterruptedException {
        final String assetId = request.assetId() == null ? "" : request.assetId().trim();
        final byte[] body = ReplayCatalogCodec.buildWatchTicketBody(request);
        // An empty body is treated as a missing viewer, so the request is rejected locally with
        // retry false.
        if (assetId.isEmpty() || body.length == 0) {
            return WatchTicketOutcome.ofRejected(false, "INVALID_REQUEST",
                    "a watch ticket needs an asset id and a viewer player UUID");
        }
        final ReplayCoreCloudClient.HttpResponse response;
        try {
            // The id is URL-encoded so a "/" or space in it cannot add path segments.
            response = send("POST", ASSETS_PATH + "/" + urlEncode(assetId) + "/watch-tickets", body);
        } catch (final IOException e) {
            return WatchTicketOutcome.ofRejected(true, "IO_ERROR", describe(e));
        }
        final int status = response.status();
        if (status != 200 && status != 201 && status != 202) {
            return WatchTicketOutcome.ofRejected(isRetryable(status), "HTTP_" + status,
                    failureMessage("watch ticket", response));
        }
        // The status is passed along because 202 means the asset is still being prepared, not that
        // a ticket is ready.
        final WatchTicketResult ticket = ReplayCatalogCodec.parseWatchTicketResponse(status, response.body());
        if (ticket == null) {
            // A success status with an unusable body is reported as retryable.
            return WatchTicketOutcome.ofRejected(true, "MALFORMED_RESPONSE",
                    "the watch ticket response did not carry a usable ticket");
        }
        return WatchTicketOutcome.ofAccepted(ticket);
    }

    private ReplayCoreCloudClient.HttpResponse send(final String method, final String path, final byte[] body)
            throws IOException, InterruptedException {
        // Paths start with "/", so resolve replaces any path on the base URI rather than appending
        // to it.
        final URI uri = config.getApiBaseUri().resolve(path);
        // Clamped to 1..Integer.MAX_VALUE, so a zero or negative timeout becomes 1 ms and a huge
        // one fits in an int; the same value is used for both timeout arguments.
        final int timeoutMillis = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, config.getRequestTimeout().toMillis()));
        final ReplayCoreCloudClient.HttpTransport.HttpRequest request = new ReplayCoreCloudClient.HttpTransport.HttpRequest(
                uri, method.toUpperCase(Locale.ROOT), body, timeoutMillis, timeoutMillis);
        request.addHeader("User-Agent", USER_AGENT);
        final boolean hasBody = body.length > 0;
        if (hasBody) {
            request.addHeader("Content-Type", JSON_CONTENT_TYPE);
        }
        // The signer is given the same content type that was sent, or "" when there is no body, so
        // the signature covers exactly the headers on the request.
        signer.addSignatureHeaders(request::addHeader, uri, method, hasBody ? JSON_CONTENT_TYPE : "", body);
        return transport.send(request);
    }

    private static boolean isRetryable(final int status) {
        // Timeouts, too-early, rate limiting and gateway or server errors are the only statuses
        // worth retrying.
        return status == 408 || status == 425 || status == 429
                || status == 500 || status == 502 || status == 503 || status == 504;
    }

    /** The cloud's own message when the body has one, else the status line. */
    private static String failureMessage(final String call, final ReplayCoreCloudClient.HttpResponse response) {
        final String message = ReplayCoreCloudClient.extractMessage(response.body());
        return message.isEmpty() ? "the " + call + " call returned HTTP " + response.status() : message;
    }

    private static String describe(final IOException error) {
        final String message = error.getMessage();
        // A blank message falls back to the exception's class name, for example
        // "SocketTimeoutException".
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    private static String urlEncode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException impossible) {
            // Every Java platform must support UTF-8, so this branch only exists to satisfy the
            // checked exception.
            throw new IllegalStateException("UTF-8 must be available", impossible);
        }
    }
}
