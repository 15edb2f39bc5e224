/*
 * Tests the replay catalogue client against the Catalog transport declared below. Catalog records
 * every HttpRequest and answers from a table keyed by URI path, and it throws IOException for any
 * path with no answer, so each test registers its answers before making calls. The tests drive
 * ReplayCatalogClient directly, or through CatalogClient, whose calls return CompletionStages.
 * They check how listing queries are encoded and signed, how watch-ticket bodies become ready,
 * preparing or refused results, which catalogue entries ReplayJsonParser keeps, and how failures
 * map to a stable code and a retry flag.
 */
package uk.co.pridenia.replaycore.internal.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import uk.co.pridenia.replaycore.api.plugin.AssetKind;
import uk.co.pridenia.replaycore.api.plugin.AssetRelationship;
import uk.co.pridenia.replaycore.api.plugin.EventKind;
import uk.co.pridenia.replaycore.api.plugin.ProcessingState;
import uk.co.pridenia.replaycore.api.plugin.ReleaseState;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogEntry;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogPage;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogQuery;
import uk.co.pridenia.replaycore.api.plugin.ReplayVisibility;
import uk.co.pridenia.replaycore.api.plugin.WatchTicketRequest;
import uk.co.pridenia.replaycore.api.plugin.WatchTicketResult;

/** The replay catalogue: a player's replay assets listed and watch tickets asked for. */
class CatalogTest {

    /**
     * A single viewer id serves as the query parameter, the ticket request body and a participant,
     * so one constant can be matched in the raw query, the sent body and the parsed entry.
     */
    private static final UUID VIEWER = UUID.fromString("3b8e7f2a-1c4d-4e5f-9a0b-c1d2e3f4a5b6");
    /**
     * Answers are looked up by path alone, so query strings never change which answer comes back;
     * each ticket endpoint is this path followed by "/<asset id>/watch-tickets".
     */
    private static final String ASSETS = "/v1/recorder/replay-assets";
    /**
     * The JSON object is left unclosed on purpose: each use appends more fields and a closing
     * brace, and the parser test swaps out one field at a time to build entries that differ from a
     * valid one in a single way.
     */
    private static final String ENTRY = "{\"id\":\"asset-1\",\"collection_id\":\"col-1\",\"kind\":\"FULL_MATCH\","
            + "\"processing_state\":\"ready\",\"release_state\":\"released\",\"visibility\":\"participants\","
            + "\"created_at\":\"2025-03-01T12:00:00Z\",\"updated_at\":\"2025-03-01T12:05:00Z\"";

    /**
     * JUnit creates a new test instance for each test method by default, so every test starts with
     * an empty request list and no answers.
     */
    private final Catalog cloud = new Catalog();

    @Test
    void catalogListsAPlayersReplaysAndParsesReadyPreparingAndMalformedTickets() throws Exception {
        // The listing answer carries the optional fields (event kind, duration, participants) and
        // a next_page_token, which the assertions read back as Optional values and as the page's
        // next cursor.
        cloud.answer(ASSETS, 200, "{\"results\":[" + ENTRY + ",\"event_kind\":\"WIN\",\"viewer_relation\":\"PARTICIPANT\","
                + "\"duration_ticks\":24000,\"watch_url\":\"https://replay-viewer.example/w/asset-1\",\"thumbnail_ready\":true,"
                + "\"playback_eligible\":true,\"expired\":false,"
                + "\"participants\":[{\"player_uuid\":\"" + VIEWER + "\",\"relation\":\"PARTICIPANT\"}]}],"
                + "\"next_page_token\":\"page-3\"}");
        // A 201 answer with two playback segments; the assertions expect them back in
        // sequence_index order as rep-1 then rep-2.
        cloud.answer(ASSETS + "/asset-1/watch-tickets", 201, "{\"asset_id\":\"asset-1\",\"ticket\":\"tkt-abc\","
                + "\"expires_at\":\"2025-03-01T12:10:00Z\",\"expires_in\":600,"
                + "\"redemption_url\":\"https://replay-viewer.example/redeem/tkt-abc\",\"playback\":["
                + "{\"replay_id\":\"rep-1\",\"sequence_index\":0,\"start_tick\":0,\"end_tick\":12000},"
                + "{\"replay_id\":\"rep-2\",\"sequence_index\":1,\"start_tick\":0,\"end_tick\":12000}]}");
        // A 202 answer means the asset is still being prepared: no ticket, a lowercase processing
        // state and a retry delay of 15 seconds.
        cloud.answer(ASSETS + "/asset-2/watch-tickets", 202,
                "{\"asset_id\":\"asset-2\",\"processing_state\":\"processing\",\"retry_after_seconds\":15}");
        // The body stops in the middle of a field, so it cannot be parsed; the test expects this
        // to fail the future rather than yield a result.
        cloud.answer(ASSETS + "/asset-3/watch-tickets", 200, "{\"asset_id\":\"asset-3\",\"ticket\":");

        // CatalogClient wraps the blocking ReplayCatalogClient and is closed by the try block;
        // every get has a 5-second bound so a future that never completes fails the test instead
        // of hanging it.
        try (CatalogClient catalog = new CatalogClient(new ReplayCatalogClient(settings(), cloud))) {
            // Null filters should be left out of the query, and the page token "page 2&x" contains
            // a space and an ampersand so that its form encoding can be checked.
            ReplayCatalogPage page = catalog.listForPlayer(VIEWER, new ReplayCatalogQuery(AssetKind.FULL_MATCH, null,
                    "ranked", null, null, ProcessingState.READY, 10, "page 2&x")).toCompletableFuture().get(5, TimeUnit.SECONDS);
            ReplayCatalogEntry entry = page.entries().get(0);
            assertEquals("asset-1", entry.replayId());
            assertEquals(ProcessingState.READY, entry.processingState());
            assertEquals(ReplayVisibility.PARTICIPANTS, entry.visibility());
            assertEquals(Optional.of(EventKind.WIN), entry.eventKind());
            assertEquals(Optional.of(24000L), entry.durationTicks());
            assertEquals(VIEWER, entry.participants().get(0).playerUuid());
            assertEquals(Optional.of("page-3"), page.nextCursor());
            ReplayCloudClient.HttpTransport.HttpRequest listing = cloud.requests.get(0);
            // Worked encoding: the null filters are dropped, the processing state is sent
            // lowercase as "ready", and "page 2&x" becomes page+2%26x, because form encoding turns
            // the space into '+' and the '&' into %26 so it cannot split the parameter.
            assertEquals("viewer_player_uuid=" + VIEWER + "&asset_kind=FULL_MATCH&category=ranked&processing_state=ready"
                    + "&page_size=10&page_token=page+2%26x", listing.uri.getRawQuery());
            // The signature header starts with the scheme and the tenant id taken from settings().
            assertTrue(listing.headers.get("Authorization").startsWith("ReplayCore tenant=tenant-a,"));

            WatchTicketResult ready = catalog.createWatchTicket(new WatchTicketRequest("asset-1", VIEWER))
                    .toCompletableFuture().get(5, TimeUnit.SECONDS);
            assertTrue(ready.isReady());
            assertEquals(Optional.of("tkt-abc"), ready.ticket());
            assertEquals(Optional.of(Instant.parse("2025-03-01T12:10:00Z")), ready.expiresAt());
            assertEquals(List.of("rep-1", "rep-2"), ready.playback().stream().map(WatchTicketResult.PlaybackSegment::replayId).toList());
            // The ticket body has no single_use field, so a missing flag must read as true; the
            // parser test below sets it to false explicitly.
            assertTrue(ready.singleUse());
            // The second recorded request is the ticket call, and its body must carry nothing but
            // the viewer id.
            assertEquals("{\"viewer_player_uuid\":\"" + VIEWER + "\"}", new String(cloud.requests.get(1).body, StandardCharsets.UTF_8));

            WatchTicketResult preparing = catalog.createWatchTicket(new WatchTicketRequest("asset-2", VIEWER))
                    .toCompletableFuture().get(5, TimeUnit.SECONDS);
            assertFalse(preparing.isReady());
            assertEquals(ProcessingState.PROCESSING, preparing.processingState());
            assertEquals(15, preparing.retryAfterSeconds());

            // A failure in the async client reaches the caller as an ExecutionException from get,
            // with the CatalogException as its cause.
            ExecutionException malformed = assertThrows(ExecutionException.class, () -> catalog
                    .createWatchTicket(new WatchTicketRequest("asset-3", VIEWER)).toCompletableFuture().get(5, TimeUnit.SECONDS));
            CatalogException refusal = (CatalogException) malformed.getCause();
            assertEquals("MALFORMED_RESPONSE", refusal.code());
            // A body that cannot be parsed counts as retryable.
            assertTrue(refusal.isRetryable());
        }
    }

    @Test
    void closingTheCatalogStillAnswersARequestQueuedBehindARunningOne() throws Exception {
        cloud.answer(ASSETS, 200, "{\"results\":[]}");
        cloud.answer(ASSETS + "/asset-2/watch-tickets", 202, "{\"asset_id\":\"asset-2\",\"processing_state\":\"processing\"}");
        CountDownLatch listing = new CountDownLatch(1);
        // This transport releases the latch as soon as the listing reaches it, then sleeps 200 ms
        // before passing the request to Catalog, so the listing is still in flight when the ticket
        // request is queued and close is called.
        ReplayCloudClient.HttpTransport slow = request -> {
            listing.countDown();
            Thread.sleep(200);
            return cloud.send(request);
        };
        CatalogClient catalog = new CatalogClient(new ReplayCatalogClient(settings(), slow), 1, 4);
        // The result is ignored; only the fact that this call occupies the client matters.
        catalog.listForPlayer(VIEWER, new ReplayCatalogQuery(null, null, null, null, null, null, null, ""));
        // Waiting on the latch ensures the ticket request is submitted after the listing has
        // started, not before.
        assertTrue(listing.await(5, TimeUnit.SECONDS));
        CompletableFuture<WatchTicketResult> queued = catalog.createWatchTicket(new WatchTicketRequest("asset-2", VIEWER))
                .toCompletableFuture();
        // The client is closed while the listing is still sleeping and the ticket request is
        // waiting behind it; the assertion requires the waiting future to complete with the 202
        // answer instead of staying pending.
        catalog.close();
        assertFalse(queued.get(5, TimeUnit.SECONDS).isReady(), "the queued request is answered, not left hanging");
    }

    @Test
    void catalogPageKeepsOnlyEntriesWithEveryRequiredField() {
        // Seven entries are built: asset-1 with three participants, one entry without updated_at,
        // one with the lowercase kind full_match, one with visibility everyone, one with release
        // state embargoed, a complete asset-2, and a final {"id":"asset-3" that is cut off
        // together with the array and the outer object.
        ReplayCatalogPage page = ReplayJsonParser.parseCatalogPage("{\"results\":["
                + ENTRY + ",\"participants\":[{\"player_uuid\":\"" + VIEWER + "\",\"relation\":\"PARTICIPANT\"},"
                + "{\"player_uuid\":\"not-a-uuid\",\"relation\":\"KILL\"},{\"player_uuid\":\"" + VIEWER + "\",\"relation\":\"FAN\"}]},"
                + ENTRY.replace(",\"updated_at\":\"2025-03-01T12:05:00Z\"", "") + "},"
                + ENTRY.replace("\"FULL_MATCH\"", "\"full_match\"") + "},"
                + ENTRY.replace("\"participants\"", "\"everyone\"") + "},"
                + ENTRY.replace("\"released\"", "\"embargoed\"") + "},"
                + ENTRY.replace("asset-1", "asset-2") + "},{\"id\":\"asset-3\"");
        // Only asset-1 and asset-2 survive, which also shows that the kind value must match
        // exactly in uppercase, even though processing_state is accepted in lowercase.
        assertEquals(List.of("asset-1", "asset-2"), page.entries().stream().map(ReplayCatalogEntry::replayId).toList(),
                "entries lacking a field, or with an unknown kind, visibility or release state, are skipped; a cut-off list keeps its whole entries");
        ReplayCatalogEntry first = page.entries().get(0);
        // Of the three participants only the first is kept: the second has an invalid UUID and an
        // unknown relation, and the third has a valid UUID but the unknown relation FAN.
        assertEquals(List.of(AssetRelationship.PARTICIPANT), first.participants().stream().map(p -> p.relation()).toList());
        assertEquals(ReleaseState.RELEASED, first.releaseState());
        // An absent event_kind reads as empty, and an absent thumbnail_ready reads as false.
        assertEquals(Optional.empty(), first.eventKind());
        assertFalse(first.thumbnailReady());
        // The cut-off body never reaches a next_page_token, so there is no cursor.
        assertEquals(Optional.empty(), page.nextCursor());
        // A null body yields an empty page rather than an exception.
        assertTrue(ReplayJsonParser.parseCatalogPage(null).entries().isEmpty());
    }

    @Test
    void watchTicketBodiesMissingARequiredFieldAreNotTickets() {
        // A minimal ready ticket, left unclosed so each case can append fields or drop one.
        String ready = "{\"asset_id\":\"a\",\"ticket\":\"t\",\"expires_at\":\"2025-03-01T12:10:00Z\"";
        // Each null case lacks or spoils one thing: no body, no asset_id, no ticket, an expires_at
        // that is not an instant, or a redemption URL containing a space, which refuses the whole
        // ticket rather than only dropping the URL.
        assertNull(ReplayJsonParser.parseWatchTicketResult(200, null));
        assertNull(ReplayJsonParser.parseWatchTicketResult(200, "{\"ticket\":\"t\",\"expires_at\":\"2025-03-01T12:10:00Z\"}"));
        assertNull(ReplayJsonParser.parseWatchTicketResult(200, "{\"asset_id\":\"a\",\"expires_at\":\"2025-03-01T12:10:00Z\"}"));
        assertNull(ReplayJsonParser.parseWatchTicketResult(200, ready.replace("2025-03-01T12:10:00Z", "tomorrow") + "}"));
        assertNull(ReplayJsonParser.parseWatchTicketResult(200, ready + ",\"redemption_url\":\"https://x/a b\"}"));
        // Under a 202 an unknown processing state makes the body unusable, while the uppercase
        // QUEUED is accepted and a missing retry_after_seconds reads as 0.
        assertNull(ReplayJsonParser.parseWatchTicketResult(202, "{\"asset_id\":\"a\",\"processing_state\":\"baking\"}"));
        assertEquals(0, ReplayJsonParser.parseWatchTicketResult(202, "{\"asset_id\":\"a\",\"processing_state\":\"QUEUED\"}")
                .retryAfterSeconds());

        // The first segment has no end_tick, so it is dropped and only r2 remains; no
        // redemption_url gives an empty Optional.
        WatchTicketResult ticket = ReplayJsonParser.parseWatchTicketResult(200, ready + ",\"single_use\":false,\"playback\":["
                + "{\"replay_id\":\"r1\",\"sequence_index\":0,\"start_tick\":0},"
                + "{\"replay_id\":\"r2\",\"sequence_index\":1,\"start_tick\":5,\"end_tick\":9}]}");
        assertFalse(ticket.singleUse());
        assertEquals(List.of("r2"), ticket.playback().stream().map(WatchTicketResult.PlaybackSegment::replayId).toList());
        assertEquals(Optional.empty(), ticket.redemptionUrl());
    }

    @Test
    void anEscapedRedemptionUrlIsReadAsItsPlainValue() {
        WatchTicketResult ticket = ReplayJsonParser.parseWatchTicketResult(200, "{\"asset_id\":\"a\",\"ticket\":\"t\","
                + "\"expires_at\":\"2025-03-01T12:10:00Z\",\"redemption_url\":\"https:\\/\\/watch.example\\/r?t=a\\u0026b\"}");
        assertEquals("https://watch.example/r?t=a&b", ticket.redemptionUrl().get().toString());
    }

    @Test
    void failedCatalogCallsCarryAStableCodeAndRetryFlag() throws Exception {
        // Used directly, the blocking client returns CatalogQueryResult and TicketOutcome values
        // for failures instead of throwing.
        ReplayCatalogClient client = new ReplayCatalogClient(settings(), cloud);
        // A 503 becomes code HTTP_503, is marked retryable, and takes its message from the body's
        // "message" field.
        cloud.answer(ASSETS, 503, "{\"message\":\"catalogue maintenance\"}");
        CatalogQueryResult listing = client.listForPlayer(VIEWER, new ReplayCatalogQuery(null, null, null, null, null, null, null, ""));
        assertEquals("HTTP_503", listing.code());
        assertTrue(listing.isRetryable());
        assertEquals("catalogue maintenance", listing.message());
        // With every filter null and an empty page token, the query holds only the viewer
        // parameter.
        assertEquals("viewer_player_uuid=" + VIEWER, cloud.requests.get(0).uri.getRawQuery(), "empty query parts are left out");

        // A 404 with an empty body is not retryable, and its detail text is built from the status
        // code because the body has nothing to offer.
        cloud.answer(ASSETS + "/gone/watch-tickets", 404, "");
        TicketOutcome gone = client.createWatchTicket(new WatchTicketRequest("gone", VIEWER));
        assertEquals("HTTP_404", gone.getReason());
        assertFalse(gone.isRetryable());
        assertEquals("the watch ticket call returned HTTP 404", gone.getDetail());

        // No answer is registered for asset-9, so Catalog throws IOException, which maps to the
        // retryable IO_ERROR.
        TicketOutcome unreachable = client.createWatchTicket(new WatchTicketRequest("asset-9", VIEWER));
        assertEquals("IO_ERROR", unreachable.getReason());
        assertTrue(unreachable.isRetryable());

        // The request count is taken before the call so the assertion below can show that a null
        // viewer is refused before anything reaches the transport.
        int sent = cloud.requests.size();
        TicketOutcome anonymous = client.createWatchTicket(new WatchTicketRequest("asset-1", null));
        assertEquals("INVALID_REQUEST", anonymous.getReason());
        assertFalse(anonymous.isRetryable());
        assertEquals(sent, cloud.requests.size(), "nothing is sent without a viewer");
    }

    /**
     * The assertions depend only on the base URI and the tenant id tenant-a, which appears in the
     * Authorization header.
     */
    private static ReplayUploadConfig settings() {
        return new ReplayUploadConfig(URI.create("https://cloud.test"), "tenant-a", "default",
                "secret".getBytes(StandardCharsets.UTF_8), "server-fp", "paper", "1.21", "standard",
                8 * 1024 * 1024, 3, Duration.ofSeconds(5), 16, 0L);
    }

    /** The catalogue endpoints: one set answer per path; an unknown path cannot be reached. */
    private static final class Catalog implements ReplayCloudClient.HttpTransport {
        /**
         * Both collections are concurrent because CatalogClient sends requests from threads other
         * than the test thread.
         */
        final List<HttpRequest> requests = new CopyOnWriteArrayList<>();
        final Map<String, ReplayCloudClient.HttpResponse> answers = new ConcurrentHashMap<>();

        /**
         * Registering the same path again replaces its earlier answer.
         */
        void answer(String path, int status, String body) {
            answers.put(path, new ReplayCloudClient.HttpResponse(status, body));
        }

        @Override
        public ReplayCloudClient.HttpResponse send(HttpRequest request) throws IOException {
            // The request is recorded before the lookup, so calls to unknown paths still appear in
            // the list and count toward the size check in the failure test.
            requests.add(request);
            ReplayCloudClient.HttpResponse answer = answers.get(request.uri.getPath());
            if (answer == null) {
                throw new IOException("connection refused");
            }
            return answer;
        }
    }
}
