/*
 * Exercises the legacy match/scope service end to end against in-process fakes. Each test builds a
 * MatchScopeService over a tick view backed by mutable volatile fields, an in-memory Cloud
 * registrar, a batch uploader that records every event it is handed, and an OperationOutbox in a
 * per-test temporary folder. Tests change the live archive and ticks mid-run to simulate recording
 * progress and rotation. They observe the service only through the ready and failed callback
 * queues, the delivered list, warnings, flush counts and the service's counters. Everything built
 * is registered in `open` and closed after each test; the last test drives SegmentQueue directly,
 * without a service.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.pridenia.replaycore.api.plugin.BeginScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.EndScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.EventKind;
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
import uk.co.pridenia.replaycore.api.plugin.ScopeClipRequest;
import uk.co.pridenia.replaycore.api.plugin.ScopeUpdate;
import uk.co.pridenia.replaycore.internal.modern.BoundedLimitException;
import uk.co.pridenia.replaycore.internal.modern.NoArchiveException;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox.OutboxStatus;
import uk.co.pridenia.replaycore.internal.modern.ScopeSegment;

/**
 * The legacy lane's match/scope service: scopes opened, updated, rotated and finalised through the
 * durable outbox against the cloud's registrar and batch uploader, and the segment queue its scope
 * events wait in.
 */
class LegacyMatchScopeTest {

    /**
     * Fixed participant ids, so finalize commands can be checked by uuid without depending on
     * generated values.
     */
    private static final UUID ALEX = UUID.fromString("00000000-0000-4000-8000-00000000a1e5");
    private static final UUID BOB = UUID.fromString("00000000-0000-4000-8000-0000000000b0");
    /**
     * A single bookmark reused by every tag call; the tests only check where and when it is
     * delivered, not its fields.
     */
    private static final IntegrationBookmark BED_BROKEN = new IntegrationBookmark(
            "duels", "bed_broken", IntegrationBookmark.Severity.INFO, ALEX, "Alex", "arena", "Bed broken", null);

    /**
     * JUnit supplies a fresh directory per test, so each outbox starts empty. Within one test the
     * same path can be reopened to read back what was spooled.
     */
    @TempDir
    Path dataFolder;

    /** The live recording as the runtime's tick source reports it. */
    private volatile String archiveId = "archive-1";
    /**
     * Reported as the start tick. The event test moves it from 20 to 30 to 80 so that a clip's
     * window end becomes recorded.
     */
    private volatile long liveTick = 20L;
    /**
     * Also read by the ExternalSubjectRuntime supplier. The last tick is derived as one less, so
     * 40 gives 39.
     */
    private volatile long endTick = 40L;
    /**
     * The value in force when a segment opens: 960 shows up in the closed archive-1 segment even
     * though it was changed to 2000 before the link.
     */
    private volatile Long segmentFirstTick = 960L;
    /**
     * Every getter reads the volatile fields on each call, so a change made on the test thread is
     * seen by the service's worker threads on their next read.
     */
    private final SegmentView ticks = new SegmentView() {
        @Override public long getStartTick() { return liveTick; }
        @Override public String getArchiveId() { return archiveId; }
        @Override public long getEndTick() { return endTick; }
        @Override public long getLastTick() { return endTick - 1L; }
        @Override public Long getSegmentFirstTick() { return segmentFirstTick; }
    };
    private final Cloud cloud = new Cloud();
    /**
     * A copy-on-write list, because the uploader appends from service threads while the test
     * thread reads sizes and elements.
     */
    private final List<ScopeEventEntry> delivered = new CopyOnWriteArrayList<>();
    /**
     * Decides each event's outcome; the default accepts everything, and the event test swaps in a
     * rule by kind and revision.
     */
    private volatile Function<ScopeEventEntry, BatchEvaluator.Outcome> answer = event -> BatchEvaluator.Outcome.ACCEPTED;
    /**
     * Records each event before asking `answer`, so `delivered` also holds attempts that were
     * rejected or later retried. The outcomes list keeps batch order.
     */
    private final BatchEvaluator uploader = batch -> {
        List<BatchEvaluator.Outcome> outcomes = new ArrayList<>();
        for (ScopeEventEntry event : batch) {
            delivered.add(event);
            outcomes.add(answer.apply(event));
        }
        return new BatchResult(outcomes);
    };
    /**
     * Filled by the onAssetReady and onAssetFailed callbacks; tests poll with a timeout because
     * finalisation completes asynchronously.
     */
    private final BlockingQueue<ReplayOperationResult> ready = new LinkedBlockingQueue<>();
    private final BlockingQueue<ReplayOperationResult> failed = new LinkedBlockingQueue<>();
    private final List<String> warnings = new CopyOnWriteArrayList<>();
    /**
     * Counts onScopeFlush calls; the first test expects exactly one flush for one ended scope.
     */
    private final AtomicInteger flushes = new AtomicInteger();
    /**
     * Resources in creation order. An outbox is always added before the service built on it.
     */
    private final List<AutoCloseable> open = new ArrayList<>();

    @AfterEach
    void closeAll() throws Exception {
        // Closing in reverse order shuts each service down before the outbox it writes to.
        for (int i = open.size() - 1; i >= 0; i--) {
            open.get(i).close();
        }
    }

    /**
     * One scope's full life: opened twice with the same ids, updated, tagged, rotated onto a
     * second archive, then ended twice with the same key.
     */
    @Test
    void scopeOpensTakesAnUpdateABookmarkAndARotationAndFinalisesQueuedThenReady() throws Exception {
        MatchScopeService scopes = build(builder(outbox()));
        // The external-subject runtime sits in front of the service; its publisher accepts every
        // record and its end tick comes from `endTick`.
        ExternalSubjectRuntime subjects = new ExternalSubjectRuntime(
                scopes, records -> ExternalSubjectPublishResult.ACCEPTED, () -> endTick);
        ReplayScopeOptions options = new ReplayScopeOptions("ranked", "duels", "post-match", List.of("arena"), Map.of("map", "Docks"));

        ReplayScope scope = subjects.openScope("duels", "match-7", options);
        // Opening the same integration and match again returns the existing scope, and the count
        // stays at one.
        assertEquals(scope.scopeId(), subjects.openScope("duels", "match-7", options).scopeId());
        assertEquals(1, scopes.openScopeCount());

        join(scopes.updateScope(scope.scopeId(), new ScopeUpdate(List.of(alex("Alex")), null, null, Map.of("round", "3"))));
        join(scopes.tagScopeEvent(scope.scopeId(), BED_BROKEN));
        waitFor(() -> delivered.size() == 1);
        // The collection id on the delivered event is the one Cloud.beginScope returned, which is
        // "cloud-" plus the scope's local collection id.
        assertEquals("cloud-" + scope.collectionId(), delivered.get(0).getCollectionId());
        assertEquals("archive-1", delivered.get(0).getArchiveId());

        // The tick view is moved to the new archive before linkSegments is called, as the runtime
        // would report it.
        archiveId = "archive-2";
        segmentFirstTick = 2_000L;
        scopes.linkSegments("archive-1", 899L, "archive-2");
        // Two registrations: one when the scope opened, and a second carrying the closed segment
        // after the link.
        waitFor(() -> cloud.coverage.size() == 2);
        // The closed segment runs from 20, the live tick at opening, to 899, the last tick passed
        // to the link. 960 is the first tick captured when it opened.
        assertEquals(List.of(new ScopeSegment("archive-1", 20L, 899L, 960L)), cloud.coverage.get(1).getClosedSegments());
        assertEquals("archive-2", cloud.coverage.get(1).getOpenSegmentArchiveId());
        join(scopes.tagScopeEvent(scope.scopeId(), BED_BROKEN));
        waitFor(() -> delivered.size() == 2);
        assertEquals("archive-2", delivered.get(1).getArchiveId(), "bookmarks follow the scope onto the new archive");

        // Ending answers QUEUED at once; READY only arrives later through the ready callback.
        ReplayResult queued = join(subjects.endScope(scope, EndScopeRequest.builder("end-match-7").build()));
        assertEquals(Optional.of(ProcessingState.QUEUED), queued.processingState());
        ReplayOperationResult result = ready.poll(5, TimeUnit.SECONDS);
        assertEquals(ProcessingState.READY, result.processingState());
        assertEquals(Optional.of("asset-" + scope.scopeId()), result.assetId());
        ScopeFinalizeCommand command = cloud.finalized.get(0);
        assertEquals("match-7", command.getExternalMatchId());
        assertEquals("duels", command.getIntegrationKey());
        assertEquals(ALEX, command.getParticipants().get(0).uuid());
        assertEquals(Map.of("map", "Docks", "round", "3"), command.getMetadata());
        // The still-open archive-2 segment is finalised from 0 up to endTick 40, with first tick
        // 2000.
        assertEquals(List.of(new ScopeSegment("archive-1", 20L, 899L, 960L), new ScopeSegment("archive-2", 0L, 40L, 2_000L)),
                command.getSegments());
        assertEquals(1, flushes.get(), "ending a scope flushes the recording");

        // Repeating the end with the same key returns the first operation id, now reporting READY
        // instead of QUEUED.
        FinalizeResult again = join(scopes.endScope(scope.scopeId(), EndScopeRequest.builder("end-match-7").build()));
        assertEquals(queued.operationId().get(), again.operationId());
        assertEquals(ProcessingState.READY, again.processingState());
    }

    /**
     * Restart recovery: a finalize spooled while the cloud is unreachable stays PENDING on disk
     * and is completed by a new service over the reopened outbox.
     */
    @Test
    void aSpooledPendingFinalizeIsRecoveredAndCompletedAfterARestart() throws Exception {
        cloud.reachable = false;
        // This outbox and the first service are not registered in `open`; the test closes them
        // itself before reopening the same folder.
        OperationOutbox outbox = new OperationOutbox(dataFolder.resolve("outbox"), warnings::add);
        MatchScopeService scopes = builder(outbox).build();
        ReplayScope scope = join(scopes.beginScope(begin("begin-m9", "m9")));
        FinalizeResult queued = join(scopes.endScope(scope.scopeId(), EndScopeRequest.builder("end-m9").build()));
        // This warning shows a finalize attempt was made and failed before the service is closed.
        waitFor(() -> warnings.stream().anyMatch(warning -> warning.contains("could not finalize scope")));
        scopes.close();
        // Waiting for the outbox to go idle before closing ensures the pending record is fully
        // written.
        assertTrue(outbox.awaitIdle(5_000L));
        outbox.close();

        cloud.reachable = true;
        OperationOutbox reopened = outbox();
        assertEquals(OutboxStatus.PENDING, reopened.find("end-m9").get().getStatus());
        // A 50 ms retry interval makes the recovered finalize run within the 5 second poll.
        MatchScopeService restarted = build(builder(reopened).withRetryInterval(50L));
        ReplayOperationResult result = ready.poll(5, TimeUnit.SECONDS);
        assertEquals(ProcessingState.READY, result.processingState());
        assertEquals(queued.operationId(), result.operationId());
        assertEquals("m9", cloud.finalized.get(0).getExternalMatchId());
        // The participant from the begin request survived the restart inside the spooled command.
        assertEquals(ALEX, cloud.finalized.get(0).getParticipants().get(0).uuid());
        // Re-beginning with the original key resolves to the ended scope's id without opening a
        // new scope.
        assertEquals(scope.scopeId(), join(restarted.beginScope(begin("begin-m9", "m9"))).scopeId());
        assertEquals(0, restarted.openScopeCount(), "a re-begin of an ended scope opens nothing");
    }

    /**
     * Refusals, all surfaced as exceptional completions: no live archive, the open-scope limit, an
     * unknown id, an unannounced rotation, and any use of an ended scope.
     */
    @Test
    void noLiveArchiveTheScopeLimitAndUnknownEndedOrUnrotatedScopesAreRefused() throws Exception {
        // One open scope at most. The 60 second event flush keeps tagged events from being sent
        // during this test.
        MatchScopeService scopes = build(builder(outbox()).withMaxOpenScopes(1).scopeEventFlushIntervalMillis(60_000L));
        // An empty archive id stands for no live recording; the refusal is also counted.
        archiveId = "";
        assertInstanceOf(NoArchiveException.class, refusal(scopes.beginScope(begin("begin-a", "a"))));
        assertEquals(1L, scopes.getNoArchiveRejections());
        archiveId = "archive-1";
        ReplayScope first = join(scopes.beginScope(begin("begin-a", "a")));
        assertInstanceOf(BoundedLimitException.class, refusal(scopes.beginScope(begin("begin-b", "b"))));
        assertInstanceOf(NoSuchElementException.class, refusal(scopes.updateScope("scope-x", new ScopeUpdate(null, null, null, null))));

        // The live archive changes without linkSegments, so tagging is refused and counted as a
        // rotation refusal.
        archiveId = "archive-9";
        assertInstanceOf(IllegalStateException.class, refusal(scopes.tagScopeEvent(first.scopeId(), BED_BROKEN)),
                "an archive rotation the scope was never told of");
        assertEquals(1L, scopes.getRotationRefusals());
        // The original archive is restored so the scope can be ended normally.
        archiveId = "archive-1";

        join(scopes.endScope(first.scopeId(), EndScopeRequest.builder("end-a").build()));
        // A different idempotency key on an ended scope is refused rather than treated as a new
        // end.
        assertInstanceOf(IllegalStateException.class, refusal(scopes.endScope(first.scopeId(), EndScopeRequest.builder("end-a2").build())));
        assertInstanceOf(IllegalStateException.class, refusal(scopes.updateScope(first.scopeId(), new ScopeUpdate(null, null, null, null))));
        assertInstanceOf(IllegalStateException.class, refusal(scopes.tagScopeEvent(first.scopeId(), BED_BROKEN)));
        // Ending the first scope frees its slot under the limit of one, so "b" can now begin.
        assertEquals("b", join(scopes.beginScope(begin("begin-b", "b"))).externalMatchId(), "only open scopes count to the limit");
    }

    /**
     * Caps of one participant and one metadata entry. Alexandra replaces Alex under the same uuid
     * while Bob is skipped; "map" is replaced by Port while "round" is skipped. Each skip counts
     * one overflow.
     */
    @Test
    void atTheParticipantAndMetadataCapsNewEntriesAreSkippedAndHeldOnesStillReplaced() throws Exception {
        MatchScopeService scopes = build(builder(outbox()).withMaxParticipants(1).withMaxMetadata(1));
        ReplayScope scope = join(scopes.beginScope(BeginScopeRequest.builder("begin-c", "c", "ranked", "duels", "post-match")
                .participants(List.of(alex("Alex"))).metadata(Map.of("map", "Docks")).build()));
        join(scopes.updateScope(scope.scopeId(), new ScopeUpdate(List.of(alex("Alexandra"),
                new ReplayParticipant(BOB, "Bob", null, ParticipantRole.PARTICIPANT, null, null, null)),
                null, null, Map.of("map", "Port", "round", "3"))));
        join(scopes.endScope(scope.scopeId(), EndScopeRequest.builder("end-c").build()));
        ready.poll(5, TimeUnit.SECONDS);

        ScopeFinalizeCommand command = cloud.finalized.get(0);
        assertEquals(List.of("Alexandra"), command.getParticipants().stream().map(ReplayParticipant::username).toList());
        assertEquals(Map.of("map", "Port"), command.getMetadata());
        assertEquals(1L, scopes.getParticipantOverflows());
        assertEquals(1L, scopes.getMetadataOverflows());
    }

    /**
     * The cloud never names a collection here, so scope events can never be placed.
     */
    @Test
    void refusedCoverageAndFinalizeGiveUpAtOnceAndAnUnreachableCloudIsDeadLetteredAfterItsRetries() throws Exception {
        cloud.assignsCollection = false;
        OperationOutbox outbox = outbox();
        MatchScopeService scopes = build(builder(outbox).maxDeliveryAttempts(2).withRetryInterval(50L));
        // One queued failure is thrown by the first coverage registration. This refusal is
        // dead-lettered without any retry.
        cloud.coverageFailures.add(new ReplayException("[RC-TEST] policy refused"));
        ReplayScope refused = join(scopes.beginScope(begin("begin-r", "r")));
        waitFor(() -> scopes.getCoverageDeadLetters() == 1L);
        assertEquals(0L, scopes.getCoverageRetries());
        assertEquals(0, scopes.pendingCoverageCount());

        // The finalize reaches the cloud but comes back FAILED carrying this code.
        cloud.refusal = "POLICY_VIOLATION";
        join(scopes.endScope(refused.scopeId(), EndScopeRequest.builder("end-r").build()));
        assertEquals(Optional.of("POLICY_VIOLATION"), failed.poll(5, TimeUnit.SECONDS).failureCode());

        cloud.refusal = null;
        // Coverage registration still succeeds because only finishScope checks reachability. Every
        // finalize throws, so with two attempts it is retried once and then fails with
        // RETRY_LIMIT_EXCEEDED.
        cloud.reachable = false;
        ReplayScope unreachable = join(scopes.beginScope(begin("begin-u", "u")));
        join(scopes.tagScopeEvent(unreachable.scopeId(), BED_BROKEN));
        join(scopes.endScope(unreachable.scopeId(), EndScopeRequest.builder("end-u").build()));
        assertEquals(Optional.of("RETRY_LIMIT_EXCEEDED"), failed.poll(5, TimeUnit.SECONDS).failureCode());
        assertEquals(1L, scopes.getFinalizeRetries());
        assertEquals(1L, scopes.getScopeEventsDeadLettered(), "its event never got a collection to go to");
        assertTrue(outbox.awaitIdle(5_000L));
        assertEquals(OutboxStatus.FAILED, outbox.find("end-r").get().getStatus());
        assertEquals(OutboxStatus.FAILED, outbox.find("end-u").get().getStatus());
        // No event reached the uploader, because no collection was ever assigned.
        assertTrue(delivered.isEmpty());
        assertTrue(ready.isEmpty());
    }

    @Test
    void scopeEventsAreBoundedWaitForTheCloudCollectionAndAreRetriedOrDeadLetteredByOutcome() throws Exception {
        // A timeout on the first registration is retried, and the collection id arrives with the
        // retry.
        cloud.coverageFailures.add(new IOException("read timed out"));
        // Clips are refused permanently. Anything else fails retryably at revision 0 and is
        // accepted at a later revision, so the bookmark is sent twice.
        answer = event -> event.getKind() == ScopeEventEntry.EntryKind.CLIP ? BatchEvaluator.Outcome.REJECTED_PERMANENT
                : event.getRevision() == 0 ? BatchEvaluator.Outcome.RETRYABLE : BatchEvaluator.Outcome.ACCEPTED;
        // At most two undelivered events per scope, so the third tag call is refused.
        MatchScopeService scopes = build(builder(outbox()).maxPendingEventsPerScope(2).withRetryInterval(100L));
        ReplayScope scope = join(scopes.beginScope(begin("begin-e", "e")));
        liveTick = 30L;
        join(scopes.tagScopeEvent(scope.scopeId(), BED_BROKEN));
        // With the live tick at 30, the asserted window 20..80 matches 30 minus 100 clamped at the
        // segment start of 20, and 30 plus 50.
        join(scopes.recordScopeClip(scope.scopeId(), new ScopeClipRequest("kill-1", EventKind.KILL, 100L, 50L, null)));
        assertInstanceOf(BoundedLimitException.class, refusal(scopes.tagScopeEvent(scope.scopeId(), BED_BROKEN)));

        waitFor(() -> scopes.getScopeEventsDelivered() == 1L);
        assertEquals(1L, scopes.getCoverageRetries(), "the collection came with the retried coverage");
        assertEquals(List.of(0, 1), delivered.stream().map(ScopeEventEntry::getRevision).toList());
        assertTrue(delivered.stream().allMatch(event -> event.getCollectionId().equals("cloud-" + scope.collectionId())));

        // The recorded tick is still 30, below the clip's window end of 80, so only the two
        // bookmark attempts have gone out.
        Thread.sleep(200L);
        assertEquals(2, delivered.size(), "a clip waits until its window end is recorded");
        // Moving the tick to the window end releases the clip, which is then refused permanently
        // and dead-lettered.
        liveTick = 80L;
        waitFor(() -> scopes.getScopeEventsDeadLettered() == 1L);
        ScopeEventEntry clip = delivered.get(2);
        assertEquals(20L, clip.getWindowStart(), "the pre-roll stops at the segment start");
        assertEquals(80L, clip.getWindowEnd());
        Thread.sleep(200L);
        assertEquals(3, delivered.size(), "a definitive refusal is not retried");
    }

    /**
     * The queue holds events until it has a parent collection, releases clips whose window end has
     * been reached, and clamps clips on a closed archive to that archive's boundary.
     */
    @Test
    void theSegmentQueueReleasesClipsByWindowAndClampsClosedSegmentsToTheLastEightBoundaries() {
        SegmentQueue queue = new SegmentQueue("scope-q", new SegmentQueue.SegmentTag("collection-q", "A", 0, 100L, false, Map.of()), 8);
        queue.offer(clip("c1", "A", 100L, 300L));
        queue.offer(clip("c2", "A", 150L, 900L));
        List<ScopeEventEntry> unplaced = new ArrayList<>();
        AtomicInteger clamped = new AtomicInteger();
        // Even at tick 1000 nothing leaves while the queue has no assigned collection.
        assertTrue(queue.drainReady(1_000L, unplaced, clamped).isEmpty(), "nothing leaves before the collection is named");

        queue.tryAssignParent("cloud-q");
        // At tick 300, c1 (ending at 300) is due, while c2 (ending at 900) waits.
        List<ScopeEventEntry> due = queue.drainReady(300L, unplaced, clamped);
        assertEquals(List.of("c1"), due.stream().map(ScopeEventEntry::getClientEventId).toList());
        assertEquals("cloud-q", due.get(0).getCollectionId());

        // Closing archive A at 500 makes c2 due at any tick; its end of 900 is clamped to 500, and
        // the clamp is counted.
        queue.advanceTag("B", 1, 500L);
        due = queue.drainReady(0L, unplaced, clamped);
        assertEquals(List.of(500L), due.stream().map(ScopeEventEntry::getWindowEnd).toList());
        assertEquals(1, clamped.get());

        // This pushes A's boundary out of the tracked range, so a later clip on A cannot be placed
        // and goes to `unplaced` instead.
        for (int i = 0; i < SegmentQueue.MAX_TRACKED_SEGMENTS; i++) {
            queue.advanceTag("S" + i, i + 2, 10L);
        }
        queue.offer(clip("late", "A", 100L, 200L));
        assertTrue(queue.drainReady(1_000L, unplaced, clamped).isEmpty());
        assertEquals(List.of("late"), unplaced.stream().map(ScopeEventEntry::getClientEventId).toList());
    }

    /**
     * Every helper clip belongs to collection-q, segment index 0, and is a KILL with no extra
     * data.
     */
    private static ScopeEventEntry clip(String id, String archive, long start, long end) {
        return ScopeEventEntry.createClip("collection-q", archive, 0, id, EventKind.KILL, start, end, null);
    }

    private OperationOutbox outbox() {
        OperationOutbox outbox = new OperationOutbox(dataFolder.resolve("outbox"), warnings::add);
        open.add(outbox);
        return outbox;
    }

    /** The service as the legacy runtime's network-integration set-up builds it, with a short event flush. */
    private MatchScopeService.Builder builder(OperationOutbox outbox) {
        // Defaults for every test. Callers chain further calls afterwards to override single
        // limits or intervals, which the tests rely on taking effect.
        return MatchScopeService.builder()
                .tickSource(ticks)
                .withScopes(cloud)
                .withBatchUploader(uploader)
                .withOutbox(outbox)
                .onAssetReady(ready::add)
                .onScopeFlush(flushes::incrementAndGet)
                .onAssetFailed(failed::add)
                .withWarningSink(warnings::add)
                .withMaxOpenScopes(256)
                .withMaxParticipants(512)
                .withMaxTeams(128)
                .withMaxMetadata(64)
                .withFinaliseWorkers(4)
                .withFinaliseQueue(256)
                .withScopeStartWorkers(2)
                .withScopeStartQueue(128)
                .withRetryInterval(60_000L)
                .scopeEventFlushIntervalMillis(20L);
    }

    private MatchScopeService build(MatchScopeService.Builder builder) {
        MatchScopeService scopes = builder.build();
        open.add(scopes);
        return scopes;
    }

    /**
     * Every begin request carries Alex as its only participant.
     */
    private static BeginScopeRequest begin(String key, String match) {
        return BeginScopeRequest.builder(key, match, "ranked", "duels", "post-match")
                .participants(List.of(alex("Alex")))
                .build();
    }

    private static ReplayParticipant alex(String name) {
        return new ReplayParticipant(ALEX, name, null, ParticipantRole.PARTICIPANT, null, null, null);
    }

    /**
     * Blocks until the stage completes and rethrows a failure wrapped in CompletionException.
     */
    private static <T> T join(CompletionStage<T> stage) {
        return stage.toCompletableFuture().join();
    }

    /**
     * Returns the cause behind an exceptional completion so tests can check its type. A normal
     * completion fails the test.
     */
    private static Throwable refusal(CompletionStage<?> stage) {
        try {
            stage.toCompletableFuture().join();
        } catch (CompletionException refused) {
            return refused.getCause();
        }
        // `fail` is generic, so its call can stand as the return value.
        return fail("the call was accepted");
    }

    /**
     * Polls every 10 ms and fails the test after 5 seconds, because the service works on its own
     * threads.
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
        /**
         * Only registrations that got past the failure queue are recorded here.
         */
        final List<RecordingDescriptor> coverage = new CopyOnWriteArrayList<>();
        final List<ScopeFinalizeCommand> finalized = new CopyOnWriteArrayList<>();
        /**
         * At most one failure is used per call, and it is thrown before anything is recorded.
         */
        final Queue<Exception> coverageFailures = new ConcurrentLinkedQueue<>();
        volatile boolean reachable = true;
        /**
         * When false, both begin and finish return a null collection.
         */
        volatile boolean assignsCollection = true;
        volatile String refusal;

        @Override
        public String beginScope(RecordingDescriptor manifest) throws Exception {
            Exception failure = coverageFailures.poll();
            if (failure != null) {
                throw failure;
            }
            coverage.add(manifest);
            return assignsCollection ? "cloud-" + manifest.getCollectionId() : null;
        }

        @Override
        public FinalizeOutcome finishScope(ScopeFinalizeCommand command) throws IOException {
            if (!reachable) {
                throw new IOException("cloud unreachable");
            }
            finalized.add(command);
            String collection = assignsCollection ? "cloud-" + command.getCollectionId() : null;
            // A set refusal gives FAILED with that code and no asset. Otherwise the result is
            // READY with asset id "asset-" plus the scope id.
            return refusal != null
                    ? new FinalizeOutcome(collection, null, ProcessingState.FAILED, refusal, false, null, null, null, false)
                    : new FinalizeOutcome(collection, "asset-" + command.getScopeId(), ProcessingState.READY, null, false,
                            null, null, "https://replay-viewer.example/w/" + command.getScopeId(), true);
        }
    }
}
