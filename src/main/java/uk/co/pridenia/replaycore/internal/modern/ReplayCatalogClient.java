package uk.co.pridenia.replaycore.internal.modern;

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
 * tickets. Every request is signed like the upload calls and sent once; a failure comes back as
 * a result with a stable code and a retryable flag instead of an exception.
 */
public final class ReplayCatalogClient {

    private static final String API_VERSION = "v1";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String USER_AGENT = "ReplayCore-Recorder/" + API_VERSION;
    private static final String ASSETS_PATH = "/v1/recorder/replay-assets";

    private final ReplayUploadConfig config;
    private final ReplayCloudClient.HttpTransport transport;
    private final RequestSigner signer;

    public ReplayCatalogClient(ReplayUploadConfig config) {
        this(config, new ReplayCloudClient.UrlConnectionTransport(config.getRequestTimeout().toMillis()));
    }

    ReplayCatalogClient(ReplayUploadConfig config, ReplayCloudClient.HttpTransport transport) {
        this.config = Objects.requireNonNull(config, "config");
        this.transport = Objects.requireNonNull(transport, "transport");
        this.signer = new RequestSigner(API_VERSION, config.getTenantId(),
                config.getKeyId(), config.getSigningSecret());
    }

    /**
     * {@code GET /v1/recorder/replay-assets?viewer_player_uuid=...&<query>}. Only a 200 is a
     * success; its body is read as one catalogue page.
     */
    public CatalogQueryResult listForPlayer(UUID viewer, ReplayCatalogQuery query) throws InterruptedException {
        String queryString = ReplayJsonParser.toQueryString(query);
        String path = ASSETS_PATH + "?viewer_player_uuid=" + viewer
                + (queryString.isEmpty() ? "" : "&" + queryString);
        final ReplayCloudClient.HttpResponse response;
        try {
            response = send("GET", path, new byte[0]);
        } catch (IOException e) {
            return CatalogQueryResult.failure(true, "IO_ERROR", describe(e));
        }
        int status = response.getStatusCode();
        if (status != 200) {
            return CatalogQueryResult.failure(ReplayCloudClient.isRetryableStatus(status),
                    "HTTP_" + status, failureMessage("catalogue listing", response));
        }
        return CatalogQueryResult.success(ReplayJsonParser.parseCatalogPage(response.getBody()));
    }

    /**
     * {@code POST /v1/recorder/replay-assets/{assetId}/watch-tickets} with the viewer's UUID.
     * 200 and 201 carry a ready ticket, 202 an asset still being prepared; a body that does not
     * parse is a retryable MALFORMED_RESPONSE. Without an asset id or a viewer nothing is sent.
     */
    public TicketOutcome createWatchTicket(WatchTicketRequest request) throws InterruptedException {
        String assetId = request.assetId().trim();
        byte[] body = ReplayJsonParser.buildWatchTicketBody(request);
        if (assetId.isEmpty() || body.length == 0) {
            return TicketOutcome.rejected(false, "INVALID_REQUEST",
                    "a watch ticket needs an asset id and a viewer player UUID");
        }
        final ReplayCloudClient.HttpResponse response;
        try {
            response = send("POST", ASSETS_PATH + "/" + urlEncode(assetId) + "/watch-tickets", body);
        } catch (IOException e) {
            return TicketOutcome.rejected(true, "IO_ERROR", describe(e));
        }
        int status = response.getStatusCode();
        if (status != 200 && status != 201 && status != 202) {
            return TicketOutcome.rejected(ReplayCloudClient.isRetryableStatus(status),
                    "HTTP_" + status, failureMessage("watch ticket", response));
        }
        WatchTicketResult ticket = ReplayJsonParser.parseWatchTicketResult(status, response.getBody());
        if (ticket == null) {
            return TicketOutcome.rejected(true, "MALFORMED_RESPONSE",
                    "the watch ticket response did not carry a usable ticket");
        }
        return TicketOutcome.accepted(ticket);
    }

    /** One signed attempt; a body is sent as JSON only when it is non-empty. */
    private ReplayCloudClient.HttpResponse send(String method, String path, byte[] body)
            throws IOException, InterruptedException {
        URI uri = config.getApiBaseUri().resolve(path);
        int timeoutMillis = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, config.getRequestTimeout().toMillis()));
        ReplayCloudClient.HttpTransport.HttpRequest request = new ReplayCloudClient.HttpTransport.HttpRequest(
                uri, method.toUpperCase(Locale.ROOT), body, timeoutMillis, timeoutMillis);
        request.addHeader("User-Agent", USER_AGENT);
        boolean hasBody = body.length > 0;
        if (hasBody) {
            request.addHeader("Content-Type", JSON_CONTENT_TYPE);
        }
        signer.sign(request::addHeader, uri, method, hasBody ? JSON_CONTENT_TYPE : "", body);
        return transport.send(request);
    }

    /** The cloud's own message when the body has one, else the status line. */
    private static String failureMessage(String call, ReplayCloudClient.HttpResponse response) {
        String message = ReplayCloudClient.extractMessage(response.getBody());
        return message.isEmpty() ? "the " + call + " call returned HTTP " + response.getStatusCode() : message;
    }

    private static String describe(IOException error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException("UTF-8 must be available", impossible);
        }
    }
}
