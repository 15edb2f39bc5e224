package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The single owner of recording-session lifecycle state: the active
 * {@link RecordingSession}, its identity, and the segment-tagging state. It performs session
 * rotation and match-boundary cuts.
 *
 * <p>A replacement session is started first; it is published onto this controller by a completion
 * callback handed, together with the previous session, to the {@link SessionRunner}. If the
 * replacement cannot be started, the runner rejects the handoff, or publication fails, the previous
 * session remains current and a warning is logged; a handoff whose replacement was already
 * published is kept even if the runner reports a failure afterwards.
 *
 * <p>A due rotation is deferred while the {@link CutGuard} is held. Once a deferral has lasted
 * {@link #SOFT_TIMEOUT_MS} the guard is escalated, and after {@link #HARD_TIMEOUT_MS} the rotation
 * is performed anyway. {@link #requestMatchCut()} marks a rotation as due regardless of the
 * thresholds, and {@link #cutAtMatchBoundary()} cuts immediately, bypassing the thresholds.
 */
public final class RecordingController {

    private final SessionFactory sessionFactory;
    private final SessionRunner finaliser;
    private final ThrottlePolicy trigger;
    private final Consumer<RecordingSession> sessionListener;
    private final Consumer<String> infoLogger;
    private final Consumer<String> warningLogger;

    private UUID sessionId;
    /**
     * Volatile because the handoff completion that publishes a replacement may run on whichever
     * thread the finaliser uses, while other threads read this through getSession().
     */
    private volatile RecordingSession session;
    private int rotationCount;
    /**
     * Volatile for the same reason: the completion clears it, and requestMatchCut() may be called
     * from another thread.
     */
    private volatile boolean cutPending;
    private final CutGuard delayTracker;

    /** Deferral age after which the held cut guard is escalated. */
    static final long SOFT_TIMEOUT_MS = 20_000L;

    /** Deferral age after which a due rotation is performed even though the cut guard is held. */
    static final long HARD_TIMEOUT_MS = 90_000L;

    /** When the current deferral was first observed, or {@code 0} when none is being measured. */
    private long pendingSince;

    /** The clock deferral ages are measured against. */
    CutGuard.Clock clock = System::currentTimeMillis;

    /**
     * {@code true} when the current session continues an earlier segment of the same recording:
     * set by rotation, cleared by a match-boundary cut.
     */
    private boolean segmentTagged;
    /**
     * Zero for the first segment of a recording and incremented by each rotation.
     */
    private int segmentIndex;
    /**
     * The offset is the sum of the earlier segments' durations. For example, segments of 30000 and
     * 45000 ms put segment 2 at 75000.
     */
    private long segmentStart;

    /**
     * Create a controller owning the given initial session. Pass {@code null} for a logger to make
     * it a no-op.
     *
     * @param initialSession the already-started first session this controller will rotate and cut
     * @param sessionId the identity of {@code initialSession}
     * @param sessionFactory the factory used to start replacement sessions for rotation and match-boundary cuts
     * @param finaliser the {@link SessionRunner} that hands off each previous session
     * @param trigger the policy deciding when an automatic rotation is due
     * @param infoLogger receives informational progress messages, or {@code null}
     * @param warningLogger receives recoverable warnings, or {@code null}
     * @throws IllegalArgumentException if {@code initialSession}, {@code sessionId},
     *     {@code sessionFactory}, {@code finaliser}, or {@code trigger} is {@code null}
     */
    public RecordingController(RecordingSession initialSession, UUID sessionId, SessionFactory sessionFactory,
                               SessionRunner finaliser, ThrottlePolicy trigger,
                               Consumer<String> infoLogger, Consumer<String> warningLogger) {
        this(initialSession, sessionId, sessionFactory, finaliser, trigger, infoLogger, warningLogger, new CutGuard(), null);
    }

    public RecordingController(RecordingSession initialSession, UUID sessionId, SessionFactory sessionFactory,
                               SessionRunner finaliser, ThrottlePolicy trigger,
                               Consumer<String> infoLogger, Consumer<String> warningLogger,
                               Consumer<RecordingSession> sessionListener) {
        this(initialSession, sessionId, sessionFactory, finaliser, trigger, infoLogger, warningLogger, new CutGuard(), sessionListener);
    }

    /** Create a controller using the given {@link CutGuard}. */
    public RecordingController(RecordingSession initialSession, UUID sessionId, SessionFactory sessionFactory,
                               SessionRunner finaliser, ThrottlePolicy trigger,
                               Consumer<String> infoLogger, Consumer<String> warningLogger,
                               CutGuard delayTracker) {
        this(initialSession, sessionId, sessionFactory, finaliser, trigger, infoLogger, warningLogger, delayTracker, null);
    }

    public RecordingController(RecordingSession initialSession, UUID sessionId, SessionFactory sessionFactory,
                               SessionRunner finaliser, ThrottlePolicy trigger,
                               Consumer<String> infoLogger, Consumer<String> warningLogger,
                               CutGuard delayTracker, Consumer<RecordingSession> sessionListener) {
        if (initialSession == null) {
            throw new IllegalArgumentException("initialSession must not be null");
        }
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId must not be null");
        }
        if (sessionFactory == null) {
            throw new IllegalArgumentException("sessionFactory must not be null");
        }
        if (finaliser == null) {
            throw new IllegalArgumentException("finaliser must not be null");
        }
        if (trigger == null) {
            throw new IllegalArgumentException("trigger must not be null");
        }
        this.session = initialSession;
        this.sessionId = sessionId;
        this.sessionFactory = sessionFactory;
        this.finaliser = finaliser;
        this.trigger = trigger;
        // A missing listener becomes a no-op, so notifySessionChanged never has to check for null.
        this.sessionListener = sessionListener == null ? NOOP_LISTENER : sessionListener;
        this.infoLogger = infoLogger != null ? infoLogger : msg -> {};
        this.warningLogger = warningLogger != null ? warningLogger : msg -> {};
        this.delayTracker = delayTracker != null ? delayTracker : new CutGuard();
    }

    /**
     * This is a static field, so it is set when the class initialises and is ready before any
     * constructor reads it.
     */
    private static final Consumer<RecordingSession> NOOP_LISTENER = ignored -> { };

    /** The current session. */
    public RecordingSession getSession() {
        return session;
    }

    /** Number of times this controller has replaced its session. */
    public int getRotationCount() {
        return rotationCount;
    }

    /** Pause the rotation trigger. */
    public void pauseTrigger() {
        trigger.reset();
    }

    /** Resume the rotation trigger. */
    public void resumeTrigger() {
        trigger.bypass();
    }

    /**
     * Check the current session against the thresholds and rotate when one has tripped or a match
     * cut was requested. While the cut guard is held the rotation is deferred until the hard
     * timeout has passed.
     *
     * @return {@code true} when a rotation occurred, {@code false} when none was due, it is still
     * deferred, or the replacement could not be started or published.
     */
    public boolean checkRotation() {
        RecordingSession current = session;
        // A missing or closed session has nothing to rotate. The deferral measurement is left as
        // it was.
        if (current == null || !current.isOpen()) {
            return false;
        }
        // Read the volatile flag once, so the due decision and the later reset refer to the same
        // request.
        boolean decisionPending = cutPending;
        long size = current.getEndMillis();
        long age = current.getStartMillis();
        // A pending match cut makes rotation due even when the policy would not.
        boolean due = decisionPending || trigger.isThrottled(size, age);
        if (!due) {
            // With nothing due, drop any running deferral measurement so the next deferral is
            // timed from zero.
            pendingSince = 0L;
            delayTracker.enable();
            return false;
        }

        if (delayTracker.sweep()) {
            // Measure how long the held deferral has lasted: escalate after the soft timeout,
            // rotate anyway once the hard timeout has passed.
            long now = clock.nowMillis();
            // The first held check starts the measurement.
            if (pendingSince == 0L) {
                pendingSince = now;
            }
            // For example, first seen at 1000 and now 21000 gives 20000, which escalates. At 91000
            // it gives 90000, and the rotation goes ahead.
            long delayed = now - pendingSince;
            if (delayed >= SOFT_TIMEOUT_MS) {
                // Escalation repeats on every check past the soft timeout, not just once.
                delayTracker.disable();
            }
            // Below the hard timeout, stay deferred. At or past it, fall through and rotate
            // despite the hold.
            if (delayed < HARD_TIMEOUT_MS) {
                return false;
            }
        }
        // This is reached directly when the guard is not held.
        boolean rotated = rotateSession(current);
        // Pending state is cleared only after publication. On failure cutPending stays set and the
        // deferral keeps its start time.
        if (rotated) {
            cutPending = false;
            pendingSince = 0L;
            delayTracker.enable();
        }
        return rotated;
    }

    /**
     * Mark a rotation as due regardless of the thresholds; it is performed by the next
     * {@link #checkRotation()} call.
     */
    public void requestMatchCut() {
        cutPending = true;
    }

    /** {@code true} when a requested cut has not yet been performed. */
    public boolean isCutPending() {
        return cutPending;
    }

    /** Try to hold the cut guard for the given owner. */
    public boolean tryHold(Object owner, long timeout) {
        return delayTracker.guard(owner, timeout);
    }

    /** Renew the given owner's hold on the cut guard. */
    public boolean renewHold(Object owner, long timeout) {
        return delayTracker.guardPinned(owner, timeout);
    }

    /** Release the given owner's hold on the cut guard. */
    public void releaseHold(Object owner) {
        delayTracker.release(owner);
    }

    /** {@code true} while the cut guard is held, so due rotations are deferred. */
    public boolean isDelayed() {
        return delayTracker.sweep();
    }

    /**
     * Start a fresh replacement session under a new identity, publish it, and hand off the
     * previous session, bypassing the thresholds.
     *
     * <p>If the replacement cannot be started, a cut is marked as pending and the current session
     * stays. If the handoff is not published, the previous segment tag is restored and the
     * replacement discarded.
     *
     * @return {@code true} when the replacement was published, {@code false} when recording
     * continued on the current session.
     */
    public boolean cutAtMatchBoundary() {
        RecordingSession current = session;
        if (current == null || !current.isOpen()) {
            return false;
        }

        // Start the replacement before touching any segment metadata so a failure leaves the
        // current recording untouched.
        RecordingSession newSession;
        try {
            // A null segment means the replacement starts a new recording rather than continuing
            // this one.
            newSession = sessionFactory.createStartedSession(null);
        } catch (IOException | RuntimeException exception) {
            warningLogger.accept("ReplayCore match boundary cut skipped: could not start a new session ("
                + exception.getMessage() + "); continuing the current recording.");
            // Leaving the cut pending makes the next checkRotation() treat a rotation as due.
            cutPending = true;
            return false;
        }

        final RecordingSession publishedSession = newSession;
        // Remember the tag to restore if the handoff is not published, then close the current segment.
        final ReplayHeader.SessionSegment previousTag = segmentTagged
            ? new ReplayHeader.SessionSegment(sessionId, segmentIndex, segmentStart) : null;
        // The new identity is chosen here but assigned only inside the completion, so nothing
        // changes unless the handoff publishes.
        final UUID publishedSessionId = UUID.randomUUID();
        if (segmentTagged) {
            // Close the current segment before the handoff, so the finalised archive already
            // carries its closing tag.
            current.addListener(new ReplayHeader.SessionSegment(sessionId, segmentIndex, segmentStart, true));
        }
        // Every state change happens inside the completion. The guard restores the prior state if
        // any step throws.
        boolean published = handOff(current, guardRunnable(new Runnable() {
            @Override
            public void run() {
                trigger.resume();
                notifySessionChanged(publishedSession);
                session = publishedSession;
                sessionId = publishedSessionId;
                // A fresh recording restarts segment numbering and drops any pending cut and
                // deferral.
                segmentTagged = false;
                segmentIndex = 0;
                segmentStart = 0L;
                cutPending = false;
                pendingSince = 0L;
                delayTracker.enable();
                rotationCount++;
            }
        }), "match boundary cut");
        // Undo the tag and finish the replacement, so no unpublished session is left open.
        if (!published) {
            restoreSegmentTag(current, previousTag, "match boundary cut");
            discardSession(publishedSession, "match boundary cut");
            return false;
        }
        infoLogger.accept("ReplayCore cut recording at an exact match boundary; previous archive finalising.");
        return true;
    }

    /**
     * Start a replacement tagged as the next segment of the same recording, tag the current
     * session with its own segment, and hand it off.
     *
     * <p>If the replacement cannot be started or the handoff is not published, this returns
     * {@code false}, restores the previous segment tag, discards the replacement, and leaves the
     * previous session current.</p>
     */
    private boolean rotateSession(RecordingSession current) {
        final ReplayHeader.SessionSegment previous = new ReplayHeader.SessionSegment(sessionId, segmentIndex, segmentStart);
        // A negative duration is clamped to 0, so the start offset never moves backwards. For
        // example, start 60000 plus 30000 gives 90000.
        final long duration = Math.max(0L, current.getDurationTicks());
        final int nextIndex = segmentIndex + 1;
        final long nextStart = segmentStart + duration;
        final ReplayHeader.SessionSegment next = new ReplayHeader.SessionSegment(sessionId, nextIndex, nextStart);
        final RecordingSession newSession;
        try {
            // The replacement is created already tagged as the next segment.
            newSession = sessionFactory.createStartedSession(next);
        } catch (IOException | RuntimeException exception) {
            warningLogger.accept("ReplayCore session rotation skipped: could not start a new session ("
                + exception.getMessage() + "); continuing the current recording.");
            // Unlike cutAtMatchBoundary(), a failed start here leaves cutPending as it was.
            return false;
        }

        final ReplayHeader.SessionSegment previousTag = segmentTagged ? previous : null;
        // The current session is tagged with its own segment even on the first rotation, at index
        // 0.
        current.addListener(previous);

        boolean published = handOff(current, guardRunnable(new Runnable() {
            @Override
            public void run() {
                trigger.resume();
                notifySessionChanged(newSession);
                // sessionId is not changed, because a rotation continues the same recording.
                segmentTagged = true;
                session = newSession;
                segmentIndex = nextIndex;
                segmentStart = nextStart;
                // Incremented inside the completion, so the log message below shows the new count.
                rotationCount++;
            }
        }), "session rotation");
        if (!published) {
            restoreSegmentTag(current, previousTag, "session rotation");
            discardSession(newSession, "session rotation");
            return false;
        }
        infoLogger.accept("ReplayCore rotated recording session (rotation #" + rotationCount
            + "); previous archive finalising, new archive recording.");
        return true;
    }

    /**
     * Hand the previous session and the publishing completion to the finaliser.
     *
     * @return {@code true} once the completion has published the replacement, {@code false} when
     *     it was not published.
     */
    private boolean handOff(RecordingSession session, Runnable completion, String operation) {
        // The wrapper records whether the completion ran to the end, whatever the finaliser
        // returns.
        HandoffRunnable state = new HandoffRunnable(completion);
        try {
            // The finaliser may run the completion inline, on another thread, or not at all.
            // getOutcome() waits for a started run and counts an unstarted one as failed.
            boolean accepted = finaliser.submit(session, state);
            // Publication decides the result. The accepted flag only chooses which warning is
            // logged.
            if (state.getOutcome() == HandoffRunnable.HandoffState.PUBLISHED) {
                if (!accepted) {
                    warningLogger.accept("ReplayCore " + operation
                        + ": finaliser reported rejection after publishing the replacement; continuing with the accepted handoff.");
                }
                return true;
            }
            if (accepted) {
                warningLogger.accept("ReplayCore " + operation
                    + ": finaliser accepted without publishing the replacement; continuing the current recording.");
            } else {
                warningLogger.accept("ReplayCore " + operation
                    + ": finaliser rejected the previous archive handoff; continuing the current recording.");
            }
        } catch (RuntimeException exception) {
            // An exception thrown after the replacement was published does not undo the handoff.
            if (state.getOutcome() == HandoffRunnable.HandoffState.PUBLISHED) {
                warningLogger.accept("ReplayCore " + operation
                    + ": finaliser failed after publishing the replacement (" + exception.getMessage()
                    + "); continuing with the accepted handoff.");
                return true;
            }
            warningLogger.accept("ReplayCore " + operation
                + ": finaliser rejected the previous archive handoff (" + exception.getMessage()
                + "); continuing the current recording.");
        }
        return false;
    }

    private void notifySessionChanged(RecordingSession session) {
        sessionListener.accept(session);
    }

    /**
     * Wrap a completion so that a {@link RuntimeException} or {@link Error} thrown from it restores
     * the controller state captured just before it ran, then rethrows.
     */
    private Runnable guardRunnable(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                // The snapshot is taken when the completion actually runs, not when handOff() was
                // called.
                SessionSnapshot snapshot = snapshotState();
                try {
                    task.run();
                } catch (RuntimeException | Error fail) {
                    restoreState(snapshot);
                    // Rethrow so HandoffRunnable records FAILED and handOff() reports the handoff
                    // as not published.
                    throw fail;
                }
            }
        };
    }

    /** Snapshot of the mutable identity/segment/rotation state, restored on a failed completion. */
    private SessionSnapshot snapshotState() {
        return new SessionSnapshot(session, sessionId, rotationCount, cutPending, pendingSince,
            segmentTagged, segmentIndex, segmentStart, delayTracker.isEnabled());
    }

    private void restoreState(SessionSnapshot snapshot) {
        session = snapshot.session;
        sessionId = snapshot.id;
        rotationCount = snapshot.rotations;
        cutPending = snapshot.cutPending;
        pendingSince = snapshot.pendingSince;
        segmentTagged = snapshot.segmentTagged;
        segmentIndex = snapshot.segmentIndex;
        segmentStart = snapshot.segmentStart;
        // Put the cut guard back into its captured state.
        if (snapshot.timerActive) {
            delayTracker.enable();
        } else {
            delayTracker.disable();
        }
    }

    /** Prior mutable state for the guarded completion. See {@link #guardRunnable}. */
    private static final class SessionSnapshot {
        private final RecordingSession session;
        private final UUID id;
        private final int rotations;
        private final boolean cutPending;
        private final long pendingSince;
        private final boolean segmentTagged;
        private final int segmentIndex;
        private final long segmentStart;
        private final boolean timerActive;

        private SessionSnapshot(RecordingSession session, UUID id, int rotations, boolean cutPending,
                                long pendingSince, boolean segmentTagged, int segmentIndex, long segmentStart,
                                boolean timerActive) {
            this.session = session;
            this.id = id;
            this.rotations = rotations;
            this.cutPending = cutPending;
            this.pendingSince = pendingSince;
            this.segmentTagged = segmentTagged;
            this.segmentIndex = segmentIndex;
            this.segmentStart = segmentStart;
            this.timerActive = timerActive;
        }
    }

    private void restoreSegmentTag(RecordingSession session, ReplayHeader.SessionSegment previous, String operation) {
        try {
            // A failure here is only logged, so discarding the replacement still happens.
            session.removeListener(previous);
        } catch (RuntimeException exception) {
            warningLogger.accept("ReplayCore " + operation
                + ": could not restore the previous segment tag (" + exception.getMessage()
                + "); continuing the current recording.");
        }
    }

    /** Discard a replacement session that was never published. */
    private void discardSession(RecordingSession session, String operation) {
        try {
            // Finish the unpublished replacement so it does not stay open alongside the current
            // session.
            session.finish();
        } catch (RuntimeException exception) {
            warningLogger.accept("ReplayCore " + operation
                + ": could not discard the unpublished replacement session ("
                + exception.getMessage() + ").");
        }
    }

    /**
     * Runs the completion at most once and records whether it published. If the outcome is
     * queried before the runner invoked it, the handoff counts as failed and a later
     * {@link #run()} does nothing.
     */
    private static final class HandoffRunnable implements Runnable {
        private enum HandoffState { PENDING, PUBLISHING, PUBLISHED, FAILED }

        private final Runnable task;
        private final AtomicReference<HandoffState> state = new AtomicReference<>(HandoffState.PENDING);
        private final CountDownLatch doneLatch = new CountDownLatch(1);
        private volatile Throwable failure = null;

        HandoffRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Only the first call runs the task. Later or concurrent calls wait for it and rethrow
            // its failure. After getOutcome() marked FAILED they return silently.
            if (!state.compareAndSet(HandoffState.PENDING, HandoffState.PUBLISHING)) {
                awaitDone();
                if (failure != null) {
                    rethrow(failure);
                }
                return;
            }
            try {
                task.run();
                // PUBLISHED is set only if the task returned normally.
                state.set(HandoffState.PUBLISHED);
            } catch (Throwable ex) {
                failure = ex;
                state.set(HandoffState.FAILED);
                rethrow(ex);
            } finally {
                // Counted down in finally, so waiters are released even when the task throws.
                doneLatch.countDown();
            }
        }

        HandoffState getOutcome() {
            // A completion the runner never started is treated as a failed handoff.
            if (state.get() == HandoffState.PENDING
                && state.compareAndSet(HandoffState.PENDING, HandoffState.FAILED)) {
                doneLatch.countDown();
                return HandoffState.FAILED;
            }
            awaitDone();
            return state.get();
        }

        private void awaitDone() {
            boolean interrupted = false;
            // Waiting resumes after an interrupt, and the interrupt flag is restored afterwards so
            // it is not lost.
            while (true) {
                try {
                    doneLatch.await();
                    break;
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        private static void rethrow(Throwable ex) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            if (ex instanceof Error) {
                throw (Error) ex;
            }
            // run() cannot throw a checked throwable, so one is wrapped.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Tag the current session with a closing tag for its segment without rotating. No-op unless
     * the current session continues an earlier segment.
     */
    public void closeSegment() {
        if (!segmentTagged) {
            return;
        }
        // Segment state is not advanced, so each call adds another closing tag.
        session.addListener(new ReplayHeader.SessionSegment(sessionId, segmentIndex, segmentStart, true));
    }

    /** The current recording's identity. */
    public UUID getSessionId() {
        return sessionId;
    }

    /** {@code true} once the current session is the continuation of an earlier segment. */
    public boolean isSegmentTagged() {
        return segmentTagged;
    }

    /** The current segment's start offset. */
    public long getSegmentStart() {
        return segmentStart;
    }

}
