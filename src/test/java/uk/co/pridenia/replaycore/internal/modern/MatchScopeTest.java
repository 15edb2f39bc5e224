/*
 * Drives the scope service end to end against in-memory fakes: a Cloud registrar that records
 * coverage and finalize commands and can be made unreachable, refusing or silent about
 * collections, a lambda event transport that records each batch, and blocking queues that capture
 * the finalize callbacks. Each test builds an EntityStore through builder(), which wires these
 * fakes to a file-backed OperationOutbox in the temporary folder. Stores and outboxes are
 * registered as they are opened so closeAll shuts them in reverse order. The join, refusal and
 * waitFor helpers turn asynchronous stages into values, failure causes or bounded polling, and the
 * tests then assert on what the fakes saw.
 */
package uk.co.pridenia.replaycore.internal.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.pridenia.replaycore.api.plugin.BeginScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.EndScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.FinalizeResult;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.api.plugin.ParticipantRole;
import uk.co.pridenia.replaycore.api.plugin.ProcessingState;
import uk.co.pridenia.replaycore.api.plugin.ReplayOperationResult;
import uk.co.pridenia.replaycore.api.plugin.ReplayParticipant;
import uk.co.pridenia.replaycore.api.plugin.ReplayResult;
import uk.co.pridenia.replaycore.api.plugin.ReplayScope;
import uk.co.pridenia.replaycore.api.plugin.ReplayScopeOptions;
import uk.co.pridenia.replaycore.api.plugin.ScopeUpdate;
import uk.co.pridenia.replaycore.internal.modern.EventBatchProcessor.ProcessingOutcome;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox.OutboxStatus;

/**
 * The match/scope service: scopes opened, updated and finalised through the durable outbox against
 * the cloud's registrar and event transport.
 */
class MatchScopeTest {

    private static final UUID ALEX = UUID.fromString("00000000-0000-4000-8000-00000000a1e5");
    /**
     * Every tagged event in these tests uses this one bookmark, so delivered entries are
     * recognised by its type "bed_broken".
     */
    private static final IntegrationBookmark BED_BROKEN = new IntegrationBookmark(
            "duels", "bed_broken", IntegrationBookmark.Severity.INFO, ALEX, "Alex", "arena", "Bed broken", null);

    @TempDir
    Path dataFolder;

    /**
     * Volatile because store threads read it through the clock; the limit test sets it to null so
     * that beginScope is refused with NoArchiveException.
     */
    private volatile String archiveId = "archive-1";
    /**
     * Fixed tick source with start 1000, end 40 and segment first tick 960; only the archive id
     * varies between tests.
     */
    private final ScopeSpan clock = new ScopeSpan() {
        @Override public long getStartTick() { return 1_000L; }
        @Override public String getArchiveId() { return archiveId; }
        @Override public long getEndTick() { return 40L; }
        @Override public Long getSegmentFirstTick() { return 960L; }
    };
    private final Cloud cloud = new Cloud();
    private final List<ScopeEventEntry> delivered = new CopyOnWriteArrayList<>();
    /**
     * Answers are consumed one per event in delivery order, and when the queue is empty each event
     * is ACCEPTED, so adding one RETRYABLE affects exactly the next event sent.
     */
    private final Queue<ProcessingOutcome> eventAnswers = new ConcurrentLinkedQueue<>();
    /**
     * Records the whole batch before answering, so delivered counts delivery attempts rather than
     * distinct events: one event answered RETRYABLE and then accepted leaves two entries.
     */
    private final EventBatchProcessor events = batch -> {
        delivered.addAll(batch);
        List<ProcessingOutcome> outcomes = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            ProcessingOutcome answer = eventAnswers.poll();
            outcomes.add(answer == null ? ProcessingOutcome.ACCEPTED : answer);
        }
        return new EventBatchProcessor.BatchResult(outcomes);
    };
    /**
     * Filled by onFinalized and onFinalizeFailed; tests poll them with a five-second timeout, so a
     * callback that never comes yields null.
     */
    private final BlockingQueue<ReplayOperationResult> ready = new LinkedBlockingQueue<>();
    private final BlockingQueue<ReplayOperationResult> failed = new LinkedBlockingQueue<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final AtomicInteger rotations = new AtomicInteger();
    /**
     * Kept in creation order so that closing in reverse shuts a store before the outbox it was
     * built on.
     */
    private final List<AutoCloseable> open = new ArrayList<>();

    @AfterEach
    void closeAll() throws Exception {
        for (int i = open.size() - 1; i >= 0; i--) {
            open.get(i).close();
        }
    }

    @Test
    void scopeOpensTakesUpdatesAndEventsAndFinalisesQueuedThenReady() throws Exception {
        EntityStore store = build(builder(outbox()));
        ExternalSubjectRuntime subjects = new ExternalSubjectRuntime(
                store, records -> ExternalSubjectPublishResult.ACCEPTED, clock::getEndTick);
        ReplayScopeOptions options = new ReplayScopeOptions("ranked", "duels", "post-match", List.of("arena"), Map.of("map", "Docks"));

        ReplayScope scope = subjects.openScope("duels", "match-7", options);
        // Opening the same integration and match again returns the existing scope instead of a
        // second one, which the open-scope count of 1 confirms.
        assertEquals(scope.scopeId(), subjects.openScope("duels", "match-7", options).scopeId());
        assertEquals(1, store.openScopeCount());

        join(store.updateScope(scope.scopeId(), new ScopeUpdate(List.of(alex()), null, null, Map.of("round", "3"))));
        join(store.tagScopeEvent(scope.scopeId(), BED_BROKEN));
        // Events go out on the store's flush timer (20 ms here), not inside tagScopeEvent, so the
        // test polls for the delivery.
        waitFor(() -> delivered.size() == 1);
        // The collection id is the one Cloud.registerCoverage returned for this scope, with its
        // "cloud-" prefix.
        assertEquals("cloud-" + scope.collectionId(), delivered.get(0).getCollectionId());
        assertEquals("bed_broken", delivered.get(0).getBookmark().type());

        // endScope answers QUEUED straight away; READY only arrives later through the onFinalized
        // callback.
        ReplayResult queued = join(subjects.endScope(scope, EndScopeRequest.builder("end-match-7").build()));
        assertEquals(Optional.of(ProcessingState.QUEUED), queued.processingState());
        ReplayOperationResult result = ready.poll(5, TimeUnit.SECONDS);
        assertEquals(ProcessingState.READY, result.processingState());
        assertEquals(Optional.of("asset-" + scope.scopeId()), result.assetId());
        ScopeFinalizeCommand command = cloud.finalized.get(0);
        assertEquals("match-7", command.getExternalMatchId());
        assertEquals(ALEX, command.getParticipants().get(0).uuid());
        // The finalize metadata merges the options map with the update's map: {map=Docks} plus
        // {round=3}.
        assertEquals(Map.of("map", "Docks", "round", "3"), command.getMetadata());
        assertEquals(1, rotations.get(), "ending a scope asks for the archive to rotate");
    }

    @Test
    void aFailedFinalizeStaysInTheOutboxAndCompletesAfterARestart() throws Exception {
        cloud.reachable = false;
        // Created directly rather than through outbox() so that it is not in the close list; the
        // test closes it itself before reopening the same folder.
        OperationOutbox outbox = new OperationOutbox(dataFolder.resolve("scope-outbox"), errors::add);
        EntityStore store = builder(outbox).build();
        ReplayScope scope = join(store.beginScope(begin("begin-m9", "m9")));
        FinalizeResult queued = join(store.endScope(scope.scopeId(), EndScopeRequest.builder("end-m9").build()));
        // The store is closed only after the first finalize attempt has failed and been reported,
        // so the record is left pending on disk.
        waitFor(() -> errors.stream().anyMatch(error -> error.contains("could not finalize scope")));
        store.close();
        assertTrue(outbox.awaitIdle(5_000L));
        outbox.close();
        assertTrue(ready.isEmpty());

        cloud.reachable = true;
        // Reopening the same directory reads back the end-m9 record, still PENDING.
        OperationOutbox reopened = outbox();
        assertEquals(OutboxStatus.PENDING, reopened.find("end-m9").get().getStatus());
        // A 50 ms retry sweep makes the restarted store pick up the pending record well within the
        // poll timeout.
        EntityStore restarted = build(builder(reopened).retrySweepMillis(50L));
        ReplayOperationResult result = ready.poll(5, TimeUnit.SECONDS);
        assertEquals(ProcessingState.READY, result.processingState());
        // The result carries the operation id from the first run, so the record that was retried
        // is the original one.
        assertEquals(queued.operationId(), result.operationId());
        assertEquals("m9", cloud.finalized.get(0).getExternalMatchId());
        waitFor(() -> reopened.find("end-m9").get().getStatus() == OutboxStatus.SUCCEEDED);
        // After success, repeating end with the same key returns READY rather than queuing a new
        // finalize, and repeating begin with the same key returns the same scope.
        assertEquals(ProcessingState.READY,
                join(restarted.endScope(scope.scopeId(), EndScopeRequest.builder("end-m9").build())).processingState());
        assertEquals(scope.scopeId(), join(restarted.beginScope(begin("begin-m9", "m9"))).scopeId());
    }

    @Test
    void scopeLimitAndUnknownOrEndedScopesAreRefused() throws Exception {
        EntityStore store = build(builder(outbox()).maxOpenScopes(1));
        archiveId = null;
        // With no archive the begin is refused and counted in scopeBeginFailures.
        assertInstanceOf(NoArchiveException.class, refusal(store.beginScope(begin("begin-c", "c"))));
        assertEquals(1L, store.scopeBeginFailures());
        archiveId = "archive-1";
        ReplayScope first = join(store.beginScope(begin("begin-a", "a")));
        // With maxOpenScopes(1), a second open scope is refused while "a" is open.
        assertInstanceOf(BoundedLimitException.class, refusal(store.beginScope(begin("begin-b", "b"))));
        assertInstanceOf(NoSuchElementException.class, refusal(store.updateScope("scope-x", new ScopeUpdate(null, null, null, null))));

        FinalizeResult queued = join(store.endScope(first.scopeId(), EndScopeRequest.builder("end-a").build()));
        // Repeating end with the same key returns the same operation; a different key for an ended
        // scope is refused, as is any further update.
        assertEquals(queued.operationId(), join(store.endScope(first.scopeId(), EndScopeRequest.builder("end-a").build())).operationId());
        assertInstanceOf(IllegalStateException.class, refusal(store.endScope(first.scopeId(), EndScopeRequest.builder("end-a2").build())));
        assertInstanceOf(IllegalStateException.class, refusal(store.updateScope(first.scopeId(), new ScopeUpdate(null, null, null, null))));
        // The key "begin-b" was refused earlier and now succeeds, so a refused begin does not
        // claim its key, and the ended scope no longer counts toward the limit of 1.
        assertEquals("b", join(store.beginScope(begin("begin-b", "b"))).externalMatchId(), "only open scopes count to the limit");
    }

    @Test
    void aRefusedFinalizeFailsTheScopeAndExhaustedRetriesDeadLetterIt() throws Exception {
        OperationOutbox outbox = outbox();
        // With one delivery attempt, a single failed finalize exhausts the retries.
        EntityStore store = build(builder(outbox).maxDeliveryAttempts(1));
        // createScope then answers FAILED with this code, and the code reaches the failed callback
        // unchanged.
        cloud.refusal = "POLICY_VIOLATION";
        ReplayScope refused = join(store.beginScope(begin("begin-r", "r")));
        join(store.endScope(refused.scopeId(), EndScopeRequest.builder("end-r").build()));
        assertEquals(Optional.of("POLICY_VIOLATION"), failed.poll(5, TimeUnit.SECONDS).failureCode());

        cloud.refusal = null;
        // An unreachable cloud throws IOException on the only allowed attempt, so this scope fails
        // with RETRY_LIMIT_EXCEEDED instead of a cloud code.
        cloud.reachable = false;
        ReplayScope unreachable = join(store.beginScope(begin("begin-u", "u")));
        join(store.endScope(unreachable.scopeId(), EndScopeRequest.builder("end-u").build()));
        assertEquals(Optional.of("RETRY_LIMIT_EXCEEDED"), failed.poll(5, TimeUnit.SECONDS).failureCode());
        assertTrue(outbox.awaitIdle(5_000L));
        // Both kinds of failure leave their outbox records FAILED rather than PENDING.
        assertEquals(OutboxStatus.FAILED, outbox.find("end-r").get().getStatus());
        assertEquals(OutboxStatus.FAILED, outbox.find("end-u").get().getStatus());
        assertTrue(ready.isEmpty());
    }

    @Test
    void eventsWaitForTheCloudCollectionAreBoundedAndRetryableOnesAreRedelivered() throws Exception {
        // registerCoverage returns null, so the scope has no cloud collection id and its events
        // cannot be addressed yet.
        cloud.assignsCollection = false;
        // One pending event per scope and a 200 ms flush, so the second tag overflows and several
        // flushes fit into the sleep below.
        EntityStore store = build(builder(outbox()).maxPendingEventsPerScope(1).eventFlushMillis(200L));
        ReplayScope scope = join(store.beginScope(begin("begin-e", "e")));
        join(store.tagScopeEvent(scope.scopeId(), BED_BROKEN));
        assertInstanceOf(BoundedLimitException.class, refusal(store.tagScopeEvent(scope.scopeId(), BED_BROKEN)));
        waitFor(() -> !cloud.coverage.isEmpty());
        // Sleeping past two flush intervals shows that buffered events are held while the
        // collection is unknown, not merely delayed.
        Thread.sleep(500L);
        assertTrue(delivered.isEmpty(), "nothing is sent before the cloud names the collection");

        eventAnswers.add(ProcessingOutcome.RETRYABLE);
        // Finalizing yields the collection from createScope, which releases the buffered event;
        // its first delivery is answered RETRYABLE and it is sent again.
        join(store.endScope(scope.scopeId(), EndScopeRequest.builder("end-e").build()));
        waitFor(() -> store.eventsDelivered() == 1);
        assertEquals(2, delivered.size());
        // The second delivered copy carries revision 1 and the collection named by the finalize.
        assertEquals(1, delivered.get(1).getRevision());
        assertEquals("cloud-" + scope.collectionId(), delivered.get(1).getCollectionId());
        // Once its events are delivered, the scope's buffer is released.
        waitFor(() -> store.scopeBufferCount() == 0);
    }

    /**
     * Every call opens the same folder, so a later call sees what an earlier, closed outbox
     * stored.
     */
    private OperationOutbox outbox() {
        OperationOutbox outbox = new OperationOutbox(dataFolder.resolve("scope-outbox"), errors::add);
        open.add(outbox);
        return outbox;
    }

    /** The store as the recorder builds it, with a short event flush. */
    private EntityStore.Builder builder(OperationOutbox outbox) {
        return EntityStore.builder()
                .tickSource(clock)
                .coverageRegistrar(cloud)
                .eventTransport(events)
                .outbox(outbox)
                .onFinalized(ready::add)
                .onFinalizeFailed(failed::add)
                .rotationRequester(rotations::incrementAndGet)
                .errorSink(errors::add)
                .maxOpenScopes(256)
                .finalizeWorkers(4)
                .finalizeQueueCapacity(256)
                .scopeStartWorkers(2)
                .scopeStartQueueCapacity(128)
                .eventFlushMillis(20L);
    }

    /**
     * Registers the store for closeAll; tests that close a store themselves call build() on the
     * builder directly.
     */
    private EntityStore build(EntityStore.Builder builder) {
        EntityStore store = builder.build();
        open.add(store);
        return store;
    }

    /**
     * The key identifies the begin request, so repeating a key returns the scope it created; match
     * is the external match id.
     */
    private static BeginScopeRequest begin(String key, String match) {
        return BeginScopeRequest.builder(key, match, "ranked", "duels", "post-match")
                .participants(List.of(alex()))
                .build();
    }

    private static ReplayParticipant alex() {
        return new ReplayParticipant(ALEX, "Alex", null, ParticipantRole.PARTICIPANT, null, null, null);
    }

    /**
     * A failed stage throws CompletionException here, which fails the test.
     */
    private static <T> T join(CompletionStage<T> stage) {
        return stage.toCompletableFuture().join();
    }

    /**
     * Returns the exception a failed stage carries; a stage that completes normally fails the
     * test, and fail is generic so the return type still fits.
     */
    private static Throwable refusal(CompletionStage<?> stage) {
        try {
            stage.toCompletableFuture().join();
        } catch (CompletionException refused) {
            return refused.getCause();
        }
        return fail("the call was accepted");
    }

    /**
     * Polls every 10 ms and fails the test once five seconds pass without the condition holding.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10L);
        }
    }

    /** The cloud's side of scopes: names each collection, finalizes to READY or as told. */
    private static final class Cloud implements CloudRegistrar {
        final List<ReplayManifest> coverage = new CopyOnWriteArrayList<>();
        final List<ScopeFinalizeCommand> finalized = new CopyOnWriteArrayList<>();
        volatile boolean reachable = true;
        volatile boolean assignsCollection = true;
        volatile String refusal;

        @Override
        public String registerCoverage(ReplayManifest manifest) {
            coverage.add(manifest);
            // Returning null here models a cloud that has not named the collection yet.
            return assignsCollection ? "cloud-" + manifest.getCollectionId() : null;
        }

        @Override
        public FinalizeOutcome createScope(ScopeFinalizeCommand command) throws IOException {
            if (!reachable) {
                throw new IOException("cloud unreachable");
            }
            finalized.add(command);
            String collection = "cloud-" + command.getCollectionId();
            // A set refusal code yields FAILED with that code and no asset; otherwise READY with
            // the asset id "asset-" plus the scope id.
            return refusal != null
                    ? new FinalizeOutcome(collection, null, ProcessingState.FAILED, refusal, false, null, null, null, false)
                    : new FinalizeOutcome(collection, "asset-" + command.getScopeId(), ProcessingState.READY, null, false,
                            null, null, "https://replay-viewer.example/w/" + command.getScopeId(), true);
        }
    }
}
