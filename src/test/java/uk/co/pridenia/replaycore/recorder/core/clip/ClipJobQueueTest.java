/*
 * Runs ClipJobQueue end to end: offered jobs are processed on worker threads, so each test polls
 * the queue's counters until work settles and only then asserts. processor() builds a
 * CloudClipJobProcessor whose minter, delivery and expedite callback write into the mints,
 * delivered and expedites fields. Because workers write these fields while the test thread reads
 * them, they are thread-safe lists or atomics. The tests cover a successful mint and its link, a
 * null mint and a throwing processor, and the refusal results for the per-requester cap, full
 * capacity and shutdown.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** A queued clip job reaching the cloud processor, wired as the recorder runtimes wire it. */
class ClipJobQueueTest {

    /**
     * Requester and target ids are random on each run, so expected strings are built from these
     * constants rather than written out.
     */
    private static final UUID STEVE = UUID.randomUUID();

    private static final UUID ALEX = UUID.randomUUID();

    /**
     * The minter returns this as the cloud token, and the first test expects it at the end of the
     * delivered watch URL.
     */
    private static final String TOKEN = "AbCdEfGhIjKlMnOpQrStUv12";

    /**
     * A CopyOnWriteArrayList is used because queue worker threads append to it while the test
     * thread reads it.
     */
    private final List<String> delivered = new CopyOnWriteArrayList<>();

    /**
     * Each entry holds the six minter arguments in call order, so one Arrays.asList of expected
     * values can be compared against it.
     */
    private final List<List<Object>> mints = new CopyOnWriteArrayList<>();

    /**
     * Counts calls to the processor's last constructor argument. Both mint tests expect exactly
     * one call per job, whether the mint succeeds or fails.
     */
    private final AtomicInteger expedites = new AtomicInteger();

    /**
     * Flattens each delivery call into one string, so a single list equality checks both the kind
     * of call and its arguments.
     */
    private final CloudClipJobProcessor.Delivery delivery = new CloudClipJobProcessor.Delivery() {
        @Override
        public void deliverLink(UUID requester, String targetName, String url) {
            delivered.add("link " + requester + " " + targetName + " " + url);
        }

        @Override
        public void deliverFailure(UUID requester, String targetName) {
            delivered.add("failure " + requester + " " + targetName);
        }
    };

    /**
     * The minter logs its arguments and always returns minted. Passing null makes every mint fail,
     * and the tests expect a deliverFailure call for it.
     */
    private CloudClipJobProcessor processor(WatchLinkMintResult minted) {
        CloudClipJobProcessor.Minter minter = (session, startMs, endMs, startTick, endTick, follow) -> {
            mints.add(Arrays.asList(session, startMs, endMs, startTick, endTick, follow));
            return minted;
        };
        return new CloudClipJobProcessor(minter, delivery, DeathCamWebPrompt.DEFAULT_WEB_VIEWER_URL,
                expedites::incrementAndGet);
    }

    /**
     * Only the requester varies. The target, the window of 970000 to 1000000 ms, the ticks 5400 to
     * 6000 and the session are fixed. The first test expects them to reach the minter unchanged,
     * with the last UUID arriving as ALEX.toString().
     */
    private static ClipJob job(UUID requester) {
        return new ClipJob(requester, "Steve", ALEX, "Alex", 970_000L, 1_000_000L, 5400L, 6000L,
                "session-1", ALEX);
    }

    /**
     * Polls every 5 ms for up to 5 seconds, then asserts once more. A condition that never comes
     * true therefore fails with "timed out" instead of hanging.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(5L);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    @Test
    void anAcceptedJobIsMintedAndItsLinkDeliveredToTheRequester() throws Exception {
        // Capacity 32 with 2 jobs per requester. The last argument, null here, is the warning sink
        // that the second test supplies.
        try (ClipJobQueue queue = new ClipJobQueue(32, 2, processor(WatchLinkMintResult.fromCloud(TOKEN, null)), null)) {
            assertEquals(ClipJobQueue.OfferResult.ACCEPTED, queue.offer(job(STEVE)));
            // The mint and the delivery happen on a worker thread after offer returns, so the
            // processed count must reach 1 before anything is asserted.
            await(() -> queue.processedCount() == 1);
            assertEquals(List.of(Arrays.asList("session-1", 970_000L, 1_000_000L, 5400L, 6000L, ALEX.toString())),
                    mints);
            assertEquals(List.of("link " + STEVE + " Alex https://viewer.example/en/watch/d/" + TOKEN), delivered);
            assertEquals(1, expedites.get());
        }
    }

    @Test
    void aFailedMintIsDeliveredAsAFailureAndAThrowingJobStillFreesItsSlot() throws Exception {
        // A null mint result must still give exactly one failure delivery and one expedite call.
        try (ClipJobQueue queue = new ClipJobQueue(32, 2, processor(null), null)) {
            queue.offer(job(STEVE));
            await(() -> queue.processedCount() == 1);
            assertEquals(List.of("failure " + STEVE + " Alex"), delivered);
            assertEquals(1, expedites.get());
        }
        List<String> warnings = new CopyOnWriteArrayList<>();
        // This processor always throws, so the queue must report the error through the warning
        // sink and count the job as failed.
        ClipJobProcessor throwing = job -> {
            throw new IOException("cloud down");
        };
        try (ClipJobQueue queue = new ClipJobQueue(32, 1, throwing, warnings::add)) {
            queue.offer(job(STEVE));
            // Waits for both conditions, so the re-offer below runs only once the requester's
            // in-flight slot has been released.
            await(() -> queue.failedCount() == 1 && queue.inFlightFor(STEVE) == 0);
            assertEquals(List.of("clip job failed for Steve: cloud down"), warnings);
            // A second offer from the same requester is accepted, which shows the thrown exception
            // did not keep the slot held.
            assertEquals(ClipJobQueue.OfferResult.ACCEPTED, queue.offer(job(STEVE)));
        }
    }

    @Test
    void offersAreRefusedPastTheRequesterCapTheCapacityAndShutdown() throws Exception {
        // busy signals that the worker has taken the job. release keeps that job blocked, so the
        // queue state holds still while the offers are checked.
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Capacity 1 and a cap of 1 per requester. Once the worker has taken the first job, the
        // queue can hold exactly one more waiting job.
        ClipJobQueue queue = new ClipJobQueue(1, 1, job -> {
            busy.countDown();
            release.await();
        }, null);
        try {
            assertEquals(ClipJobQueue.OfferResult.ACCEPTED, queue.offer(job(STEVE)));
            assertTrue(busy.await(5, TimeUnit.SECONDS));
            // Steve's job is being processed: his slot is held until it finishes.
            assertEquals(ClipJobQueue.OfferResult.PER_REQUESTER_CAP, queue.offer(job(STEVE)));
            // Accepted because the running job no longer sits in the queue. This one waits and
            // fills the single slot.
            assertEquals(ClipJobQueue.OfferResult.ACCEPTED, queue.offer(job(UUID.randomUUID())));
            // A fresh requester rules out the cap, so this refusal comes from the full queue.
            assertEquals(ClipJobQueue.OfferResult.QUEUE_FULL, queue.offer(job(UUID.randomUUID())));
        } finally {
            // The blocked job is released before shutdown so it can finish within the 1000 ms
            // shutdown wait.
            release.countDown();
            queue.shutdown(1_000L);
        }
        // After shutdown, even a requester with no jobs gets SHUT_DOWN.
        assertEquals(ClipJobQueue.OfferResult.SHUT_DOWN, queue.offer(job(UUID.randomUUID())));
    }
}
