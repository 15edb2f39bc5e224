/*
 * Owns the live recording session and swaps it for a new one. A swap either rotates into the next
 * segment of the same recording or cuts to a fresh recording at a match boundary. checkRotation
 * asks the rotation limiter, or a pending request, whether to rotate, and can hold a rotation back
 * while the stability timer reports true. Each swap opens the replacement first, then hands the
 * old session to the finaliser with a callback, and changes the controller's fields only inside
 * that callback. If the callback never runs or fails, the fields are rolled back and the
 * replacement is discarded.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class RecordingController {
  private final SessionFactory sessionFactory;
  private final Finaliser finaliser;
  /**
   * Consulted by checkRotation, resumed inside every successful handoff, and released or suspended
   * by startRecording and stopRecording.
   */
  private final RotationLimiter rotationTrigger;
  private final Consumer<RecordingSession> sessionListener;
  private final Consumer<String> infoLogger;
  private final Consumer<String> warningLogger;
  /**
   * Shared by every segment of one recording; only cutAtMatchBoundary replaces it, with a random
   * UUID.
   */
  private UUID sessionId;
  /**
   * Volatile so getCurrentSession on another thread sees the replacement once a handoff has
   * written it.
   */
  private volatile RecordingSession currentSession;
  private int rotationCount;
  /**
   * Set by requestRotation or by a failed match cut. It makes checkRotation skip the limiter and
   * stays set until a rotation succeeds.
   */
  private volatile boolean rotationPending;
  private final ExpiringTokenStore stabilityTimer;
  /**
   * Both windows run from pendingSince: after 20 seconds of holding the stability timer is
   * disabled, and after 90 seconds the rotation goes ahead anyway.
   */
  static final long STABILITY_WINDOW_MILLIS = 20_000L;
  static final long MAX_HOLD_MILLIS = 90_000L;
  /**
   * Clock time of the first held check; 0 means no hold is running.
   */
  private long pendingSince;
  /**
   * Package-private time source for the hold windows, so same-package code can replace it.
   */
  ExpiringTokenStore.MillisClock clock = new ExpiringTokenStore.MillisClock() {
    @Override
    public long currentMillis() {
      return System.currentTimeMillis();
    }
  };
  /**
   * True once rotateSession has swapped in a segment and cleared by a match cut; it gates the
   * sealed tags written by cutAtMatchBoundary and closeSegment.
   */
  private boolean rotated;
  private int segmentIndex;
  /**
   * Start of the current segment, advanced by the old session's size at each rotation; see
   * rotateSession.
   */
  private long segmentStartTick;

  /**
   * Shorthand with a fresh stability timer and no session listener.
   */
  public RecordingController(
      RecordingSession initialSession,
      UUID sessionId,
      SessionFactory sessionFactory,
      Finaliser finaliser,
      RotationLimiter rotationTrigger,
      Consumer<String> infoLog,
      Consumer<String> warningLog) {
    this(
        initialSession,
        sessionId,
        sessionFactory,
        finaliser,
        rotationTrigger,
        infoLog,
        warningLog,
        new ExpiringTokenStore(),
        null);
  }

  public RecordingController(
      RecordingSession initialSession,
      UUID sessionId,
      SessionFactory sessionFactory,
      Finaliser finaliser,
      RotationLimiter rotationTrigger,
      Consumer<String> infoLog,
      Consumer<String> warningLog,
      Consumer<RecordingSession> sessionListener) {
    this(
        initialSession,
        sessionId,
        sessionFactory,
        finaliser,
        rotationTrigger,
        infoLog,
        warningLog,
        new ExpiringTokenStore(),
        sessionListener);
  }

  /**
   * Shorthand with the given stability timer and no session listener.
   */
  public RecordingController(
      RecordingSession initialSession,
      UUID sessionId,
      SessionFactory sessionFactory,
      Finaliser finaliser,
      RotationLimiter rotationTrigger,
      Consumer<String> infoLog,
      Consumer<String> warningLog,
      ExpiringTokenStore stabilityTimer) {
    this(
        initialSession,
        sessionId,
        sessionFactory,
        finaliser,
        rotationTrigger,
        infoLog,
        warningLog,
        stabilityTimer,
        null);
  }

  /**
   * The only constructor that validates. The session, id, factory, finaliser and limiter must be
   * non-null; null loggers and a null listener become no-ops, and a null timer becomes a new
   * ExpiringTokenStore.
   */
  public RecordingController(
      RecordingSession initialSession,
      UUID sessionId,
      SessionFactory sessionFactory,
      Finaliser finaliser,
      RotationLimiter rotationTrigger,
      Consumer<String> infoLog,
      Consumer<String> warningLog,
      ExpiringTokenStore stabilityTimer,
      Consumer<RecordingSession> sessionListener) {
    if (initialSession == null) throw new IllegalArgumentException("initialSession must not be null");
    if (sessionId == null) throw new IllegalArgumentException("sessionId must not be null");
    if (sessionFactory == null) {
      throw new IllegalArgumentException("sessionFactory must not be null");
    }
    if (finaliser == null) throw new IllegalArgumentException("finaliser must not be null");
    if (rotationTrigger == null) throw new IllegalArgumentException("trigger must not be null");
    currentSession = initialSession;
    this.sessionId = sessionId;
    this.sessionFactory = sessionFactory;
    this.finaliser = finaliser;
    this.rotationTrigger = rotationTrigger;
    this.sessionListener = sessionListener == null ? NO_OP_SESSION_LISTENER : sessionListener;
    this.infoLogger = infoLog == null ? NO_OP_LOG : infoLog;
    this.warningLogger = warningLog == null ? NO_OP_LOG : warningLog;
    this.stabilityTimer = stabilityTimer == null ? new ExpiringTokenStore() : stabilityTimer;
  }

  private static final Consumer<String> NO_OP_LOG = new Consumer<String>() {
    @Override
    public void accept(String message) {}
  };
  private static final Consumer<RecordingSession> NO_OP_SESSION_LISTENER =
      new Consumer<RecordingSession>() {
        @Override
        public void accept(RecordingSession session) {}
      };

  public RecordingSession getCurrentSession() {
    return currentSession;
  }

  public int getRotationCount() {
    return rotationCount;
  }

  public UUID getSessionId() {
    return sessionId;
  }

  public boolean isRotated() {
    return rotated;
  }

  public long getSegmentStartTick() {
    return segmentStartTick;
  }

  public void startRecording() {
    rotationTrigger.release();
  }

  public void stopRecording() {
    rotationTrigger.suspend();
  }

  /**
   * Returns true only when a new segment was swapped in. A stopped or missing session never
   * rotates, and a pending request skips the limiter.
   */
  public boolean checkRotation() {
    RecordingSession session = currentSession;
    if (session == null || !session.isRunning()) return false;
    boolean wanted = rotationPending;
    long firstTick = session.getFirstTick();
    long lastTick = session.getLastTick();
    // Nothing wanted: drop any running hold and re-enable the stability timer so the next wanted
    // rotation starts from a clean state.
    if (!wanted && !rotationTrigger.tryAcquire(firstTick, lastTick)) {
      pendingSince = 0L;
      stabilityTimer.enable();
      return false;
    }
    // While the timer reports true the rotation is held. Example: the first held check at 1000 ms
    // sets pendingSince; at 21000 ms elapsed is 20000 and the timer is disabled; at 91000 ms
    // elapsed reaches 90000 and the rotation proceeds.
    if (stabilityTimer.purgeExpired()) {
      long now = clock.currentMillis();
      if (pendingSince == 0L) pendingSince = now;
      long elapsed = now - pendingSince;
      if (elapsed >= STABILITY_WINDOW_MILLIS) stabilityTimer.disable();
      boolean threshold = elapsed >= MAX_HOLD_MILLIS;
      if (!threshold) return false;
    }
    // A failed rotation leaves rotationPending and pendingSince as they were, so the next check
    // retries and an existing hold keeps its start time.
    boolean didRotate = rotateSession(session);
    if (didRotate) {
      rotationPending = false;
      pendingSince = 0L;
      stabilityTimer.enable();
    }
    return didRotate;
  }

  public void requestRotation() {
    rotationPending = true;
  }

  public boolean isRotationPending() {
    return rotationPending;
  }

  /**
   * These delegate to the stability timer, whose purgeExpired result decides whether checkRotation
   * holds a rotation.
   */
  public boolean recordSample(Object scope, long nowTick) {
    return stabilityTimer.trackExpiring(scope, nowTick);
  }

  public boolean checkSample(Object scope, long nowTick) {
    return stabilityTimer.trackSticky(scope, nowTick);
  }

  public void clearSample(Object scope) {
    stabilityTimer.untrack(scope);
  }

  /**
   * Returns the same value checkRotation uses to decide whether to hold.
   */
  public boolean isStable() {
    return stabilityTimer.purgeExpired();
  }

  /**
   * Ends the recording at once, ignoring the limiter and the stability hold, and continues in a
   * new recording with a random id and segment index 0. Returns false, leaving the current session
   * running, if the session is stopped, the replacement cannot be opened or the finaliser does not
   * publish the handoff.
   */
  public boolean cutAtMatchBoundary() {
    RecordingSession session = currentSession;
    if (session == null || !session.isRunning()) return false;
    final RecordingSession nextSession;
    try {
      nextSession = sessionFactory.openSession(null);
    } catch (IOException | RuntimeException openFailure) {
      warningLogger.accept(
          "ReplayCore match boundary cut skipped: could not start a new session ("
              + openFailure.getMessage()
              + "); continuing the current recording.");
      // Falls back to a normal rotation: the next checkRotation skips the limiter.
      rotationPending = true;
      return false;
    }
    // After a rotation the old session gets a sealed tag for its last segment; restoreTag is the
    // unsealed form handed to restoreSegmentTag if the handoff fails.
    final ReplayHeader.ReplaySegment restoreTag =
        rotated ? new ReplayHeader.ReplaySegment(sessionId, segmentIndex, segmentStartTick) : null;
    if (rotated) {
      session.addListener(
          new ReplayHeader.ReplaySegment(sessionId, segmentIndex, segmentStartTick, true));
    }
    final UUID newSessionId = UUID.randomUUID();
    boolean accepted =
        finaliseWithHandoff(
            session,
            guardWithRollback(
                new Runnable() {
                  @Override
                  public void run() {
                    // Runs inside the finaliser's callback. The listener hears of the new session
                    // before any field switches, so a listener failure is rolled back before the
                    // fields have changed.
                    rotationTrigger.resume();
                    notifySessionListener(nextSession);
                    currentSession = nextSession;
                    sessionId = newSessionId;
                    rotated = false;
                    segmentIndex = 0;
                    segmentStartTick = 0L;
                    rotationPending = false;
                    pendingSince = 0L;
                    stabilityTimer.enable();
                    rotationCount++;
                  }
                }),
            "match boundary cut");
    // Unpublished handoff: undo the tag and discard the unused replacement session.
    if (!accepted) {
      restoreSegmentTag(session, restoreTag, "match boundary cut");
      discardSession(nextSession, "match boundary cut");
      return false;
    }
    infoLogger.accept(
        "ReplayCore cut recording at an exact match boundary; previous archive finalising.");
    return true;
  }

  /**
   * Opens the next segment of the same recording, with the same id, the index plus one and a start
   * advanced by the old session's size. Example: index 2 at start 1000 with getSizeBytes 500 opens
   * index 3 at 1500; a negative size counts as 0.
   */
  private boolean rotateSession(RecordingSession current) {
    final ReplayHeader.ReplaySegment previousSegment =
        new ReplayHeader.ReplaySegment(sessionId, segmentIndex, segmentStartTick);
    long bytesWritten = Math.max(0L, current.getSizeBytes());
    final int nextIndex = segmentIndex + 1;
    final long nextStartTick = segmentStartTick + bytesWritten;
    final UUID nextSessionId = sessionId;
    final RecordingSession next;
    try {
      next =
          sessionFactory.openSession(
              new ReplayHeader.ReplaySegment(nextSessionId, nextIndex, nextStartTick));
    } catch (IOException | RuntimeException openFailure) {
      warningLogger.accept(
          "ReplayCore session rotation skipped: could not start a new session ("
              + openFailure.getMessage()
              + "); continuing the current recording.");
      // The current session keeps recording and rotationPending is left as it was.
      return false;
    }
    final ReplayHeader.ReplaySegment restoreTag = rotated ? previousSegment : null;
    // Tags the old session with the segment it held before the finaliser sees it.
    current.addListener(previousSegment);
    boolean accepted =
        finaliseWithHandoff(
            current,
            guardWithRollback(
                new Runnable() {
                  @Override
                  public void run() {
                    rotationTrigger.resume();
                    notifySessionListener(next);
                    // Fields switch only when the finaliser runs the callback, so rotationCount
                    // counts published handoffs.
                    rotated = true;
                    currentSession = next;
                    segmentIndex = nextIndex;
                    segmentStartTick = nextStartTick;
                    rotationCount++;
                  }
                }),
            "session rotation");
    if (!accepted) {
      restoreSegmentTag(current, restoreTag, "session rotation");
      discardSession(next, "session rotation");
      return false;
    }
    // Reads rotationCount after the handoff, so the message shows the new count.
    infoLogger.accept(
        "ReplayCore rotated recording session (rotation #"
            + rotationCount
            + "); previous archive finalising, new archive recording.");
    return true;
  }

  /**
   * Returns true exactly when the handoff callback finished publishing, whatever the finaliser
   * returns or throws; any mismatch is only logged. Example: a finaliser that returns false after
   * running the callback gives true, and one that returns true without running it gives false.
   */
  private boolean finaliseWithHandoff(
      RecordingSession session, Runnable handoff, String operation) {
    final HandoffGuard guard = new HandoffGuard(handoff);
    try {
      boolean accepted = finaliser.finalise(session, guard);
      // If the callback has not started, this marks it FAILED so a late call can no longer
      // publish; if it is running on another thread, this waits for it.
      HandoffGuard.HandoffPhase phase = guard.getPhase();
      if (phase == HandoffGuard.HandoffPhase.PUBLISHED) {
        if (!accepted) {
          warningLogger.accept(
              "ReplayCore "
                  + operation
                  + ": finaliser reported rejection after publishing the replacement; continuing with the accepted handoff.");
        }
        return true;
      }
      if (accepted) {
        warningLogger.accept(
            "ReplayCore "
                + operation
                + ": finaliser accepted without publishing the replacement; continuing the current recording.");
      } else {
        warningLogger.accept(
            "ReplayCore "
                + operation
                + ": finaliser rejected the previous archive handoff; continuing the current recording.");
      }
    } catch (RuntimeException archiveFailure) {
      HandoffGuard.HandoffPhase phase = guard.getPhase();
      if (phase == HandoffGuard.HandoffPhase.PUBLISHED) {
        warningLogger.accept(
            "ReplayCore "
                + operation
                + ": finaliser failed after publishing the replacement ("
                + archiveFailure.getMessage()
                + "); continuing with the accepted handoff.");
        return true;
      }
      warningLogger.accept(
          "ReplayCore "
              + operation
              + ": finaliser rejected the previous archive handoff ("
              + archiveFailure.getMessage()
              + "); continuing the current recording.");
    }
    return false;
  }

  private void notifySessionListener(RecordingSession session) {
    sessionListener.accept(session);
  }

  /**
   * Snapshots every field a handoff changes, plus whether the timer is enabled, before the action
   * runs. On any exception or error it restores the snapshot and rethrows, so HandoffGuard records
   * FAILED.
   */
  private Runnable guardWithRollback(final Runnable action) {
    return new Runnable() {
      @Override
      public void run() {
        RotationState saved = captureState();
        try {
          action.run();
        } catch (RuntimeException | Error initialisationFailure) {
          restoreState(saved);
          throw initialisationFailure;
        }
      }
    };
  }

  private RotationState captureState() {
    return new RotationState(
        currentSession,
        sessionId,
        rotationCount,
        rotationPending,
        pendingSince,
        rotated,
        segmentIndex,
        segmentStartTick,
        stabilityTimer.isEnabled());
  }

  private void restoreState(RotationState state) {
    currentSession = state.session;
    sessionId = state.sessionId;
    rotationCount = state.rotationCount;
    rotationPending = state.rotationPending;
    pendingSince = state.pendingSince;
    rotated = state.rotated;
    segmentIndex = state.segmentIndex;
    segmentStartTick = state.segmentStartTick;
    // Put the stability timer back into the state it had before the failed handoff.
    if (state.timerReset) {
      stabilityTimer.enable();
    } else {
      stabilityTimer.disable();
    }
  }

  /**
   * Immutable snapshot taken by captureState; timerReset holds whether the stability timer was
   * enabled.
   */
  private static final class RotationState {
    private final RecordingSession session;
    private final UUID sessionId;
    private final int rotationCount;
    private final boolean rotationPending;
    private final long pendingSince;
    private final boolean rotated;
    private final int segmentIndex;
    private final long segmentStartTick;
    private final boolean timerReset;

    private RotationState(
        RecordingSession session,
        UUID sessionId,
        int rotationCount,
        boolean rotationPending,
        long pendingSince,
        boolean rotated,
        int segmentIndex,
        long segmentStartTick,
        boolean timerReset) {
      this.session = session;
      this.sessionId = sessionId;
      this.rotationCount = rotationCount;
      this.rotationPending = rotationPending;
      this.pendingSince = pendingSince;
      this.rotated = rotated;
      this.segmentIndex = segmentIndex;
      this.segmentStartTick = segmentStartTick;
      this.timerReset = timerReset;
    }
  }

  /**
   * Failures are logged and swallowed so the caller still reaches discardSession.
   */
  private void restoreSegmentTag(
      RecordingSession session, ReplayHeader.ReplaySegment segment, String operation) {
    try {
      session.removeListener(segment);
    } catch (RuntimeException cleanupFailure) {
      warningLogger.accept(
          "ReplayCore "
              + operation
              + ": could not restore the previous segment tag ("
              + cleanupFailure.getMessage()
              + "); continuing the current recording.");
    }
  }

  /**
   * Exceptions from the replacement session are logged and swallowed, so a failed handoff still
   * ends with a false return.
   */
  private void discardSession(RecordingSession session, String operation) {
    try {
      session.start();
    } catch (RuntimeException cleanupFailure) {
      warningLogger.accept(
          "ReplayCore "
              + operation
              + ": could not discard the unpublished replacement session ("
              + cleanupFailure.getMessage()
              + ").");
    }
  }

  // Runs the publisher at most once; later callers wait for and share its outcome.
  private static final class HandoffGuard implements Runnable {
    /**
     * PENDING until run or getPhase claims it, and PUBLISHING while the publisher runs; PUBLISHED
     * and FAILED are final.
     */
    private enum HandoffPhase {
      PENDING,
      PUBLISHING,
      PUBLISHED,
      FAILED
    }

    private final AtomicReference<HandoffPhase> phase =
        new AtomicReference<HandoffPhase>(HandoffPhase.PENDING);
    /**
     * Opened once the outcome is final, whether by run or by getPhase.
     */
    private final CountDownLatch completed = new CountDownLatch(1);
    private final Runnable publisher;
    /**
     * Written before the phase becomes FAILED and the latch opens, so waiting callers see it.
     */
    private volatile Throwable failure;

    HandoffGuard(Runnable publisher) {
      this.publisher = publisher;
    }

    @Override
    public void run() {
      // Only the caller that moves PENDING to PUBLISHING runs the publisher; its failure is stored
      // for later callers and rethrown.
      if (phase.compareAndSet(HandoffPhase.PENDING, HandoffPhase.PUBLISHING)) {
        try {
          publisher.run();
          phase.set(HandoffPhase.PUBLISHED);
        } catch (Throwable publicationFailure) {
          failure = publicationFailure;
          phase.set(HandoffPhase.FAILED);
          rethrowFailure(publicationFailure);
        } finally {
          completed.countDown();
        }
        return;
      }
      // Later callers wait for the first. If getPhase marked FAILED without a run, failure is null
      // and they return silently, publishing nothing.
      awaitCompletion();
      if (failure != null) rethrowFailure(failure);
    }

    HandoffPhase getPhase() {
      // Marks an unstarted handoff FAILED and opens the latch; otherwise it waits for a running
      // publisher to finish.
      if (phase.get() == HandoffPhase.PENDING
          && phase.compareAndSet(HandoffPhase.PENDING, HandoffPhase.FAILED)) {
        completed.countDown();
        return HandoffPhase.FAILED;
      }
      awaitCompletion();
      return phase.get();
    }

    /**
     * Waits without giving up on interrupt, then restores the thread's interrupt flag.
     */
    private void awaitCompletion() {
      boolean interrupted = false;
      while (true) {
        try {
          completed.await();
          break;
        } catch (InterruptedException interrupt) {
          interrupted = true;
        }
      }
      if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Any throwable that is neither a RuntimeException nor an Error is wrapped in
     * IllegalStateException.
     */
    private static void rethrowFailure(Throwable failure) {
      if (failure instanceof RuntimeException) throw (RuntimeException) failure;
      if (failure instanceof Error) throw (Error) failure;
      throw new IllegalStateException(failure);
    }
  }

  /**
   * Writes a sealed tag for the current segment onto the live session; does nothing before the
   * first rotation or after a match cut.
   */
  public void closeSegment() {
    if (!rotated) return;
    currentSession.addListener(
        new ReplayHeader.ReplaySegment(sessionId, segmentIndex, segmentStartTick, true));
  }
}
