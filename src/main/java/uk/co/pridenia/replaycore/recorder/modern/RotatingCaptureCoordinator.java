/*
 * Sits between capture code and a RecordingController that cuts a recording into segments. Capture
 * calls such as tick batches, events, map frames and bookmarks go straight to whichever session is
 * current, while lifecycle calls such as match cuts, holds and closing go to the controller. When
 * the controller opens a segment, it calls the session factory, which builds fresh parts through
 * the SessionBuilder and chains the previous segment as a listener. It then reports the segment
 * through the opened callback, which replaces the current session and world capture.
 * Match-boundary cuts run through a swappable runner and can be triggered around start and end
 * bookmarks.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.internal.modern.BinaryRecord;
import uk.co.pridenia.replaycore.internal.modern.EntityDefinition;
import uk.co.pridenia.replaycore.internal.modern.MapPatch;
import uk.co.pridenia.replaycore.internal.modern.ArchivePlayer;
import uk.co.pridenia.replaycore.internal.modern.RecordingController;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession;
import uk.co.pridenia.replaycore.internal.modern.ReplayHeader;
import uk.co.pridenia.replaycore.internal.modern.ReplayMetadata;
import uk.co.pridenia.replaycore.internal.modern.RotationConfig;
import uk.co.pridenia.replaycore.internal.modern.SessionFactory;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.ThrottlePolicy;
import uk.co.pridenia.replaycore.internal.modern.WorldState;
import uk.co.pridenia.replaycore.recorder.modern.integrations.AnticheatFlag;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark;

/**
 * Capture coordinator that hands the recording lifecycle (segment rotation, match cuts, closing)
 * to a {@link RecordingController} and forwards capture calls to the current segment's session.
 * The controller swaps in a new session and world capture whenever it opens a segment, so both
 * fields are {@code volatile}.
 */
final class RotatingCaptureCoordinator implements CaptureCoordinator {

    /**
     * Bookmark types around which a match-boundary cut is attempted: before a start bookmark is
     * emitted and after an end bookmark is emitted.
     */
    private static final Set<String> START_BOOKMARK_TYPES =
        Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("arena_start", "duel_start")));
    private static final Set<String> END_BOOKMARK_TYPES =
        Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("arena_end", "duel_end")));

    private final RecordingController recorder;
    /**
     * True when rotation is enabled in the config-driven constructor; flushIfRequested only
     * requests a cut when this is set.
     */
    private final boolean finaliseOnCompletion;
    /**
     * Turns on the cuts around start and end bookmarks; with the config-driven constructor this
     * also requires MATCH rotation mode.
     */
    private final boolean flushOnBookmarks;
    private volatile SessionRecorder session;
    private volatile ExtraWorldChunkCapture worldCapture;

    RotatingCaptureCoordinator(SessionParts initial, SessionBuilder builder,
                     SessionRunner sessionRunner, RotationConfig config, Consumer<String> infoLogger,
                     Consumer<String> warningLogger) {
        // requireConfig is the first argument evaluated, so a null config throws
        // IllegalArgumentException before the later config.isEnabled() calls could throw
        // NullPointerException. For example, enabled rotation in a mode other than MATCH gives
        // finaliseOnCompletion true but flushOnBookmarks false.
        this(initial, builder, sessionRunner, requireConfig(config).isEnabled(),
            config.isEnabled() && config.getMode() == RotationConfig.RotationMode.MATCH,
            ThrottlePolicy.forConfig(config),
            infoLogger, warningLogger);
    }

    private static RotationConfig requireConfig(RotationConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        return config;
    }

    RotatingCaptureCoordinator(SessionParts initial, SessionBuilder builder,
                     SessionRunner sessionRunner, boolean finaliseOnCompletion,
                     ThrottlePolicy throttle, Consumer<String> infoLogger,
                     Consumer<String> warningLogger) {
        // Without a config, bookmark-driven cuts follow finaliseOnCompletion, so both flags get
        // the same value.
        this(initial, builder, sessionRunner, finaliseOnCompletion, finaliseOnCompletion,
            throttle, infoLogger, warningLogger);
    }

    private RotatingCaptureCoordinator(SessionParts initial, SessionBuilder builder, SessionRunner sessionRunner,
                             boolean finaliseOnCompletion, boolean flushOnBookmarks,
                             ThrottlePolicy throttle, Consumer<String> infoLogger,
                             Consumer<String> warningLogger) {
        if (initial == null) {
            throw new IllegalArgumentException("initial must not be null");
        }
        if (builder == null) {
            throw new IllegalArgumentException("sessionBuilder must not be null");
        }
        if (sessionRunner == null) {
            throw new IllegalArgumentException("finaliser must not be null");
        }
        if (throttle == null) {
            throw new IllegalArgumentException("trigger must not be null");
        }
        // The initial parts are installed directly, without a StartedSession wrapper, and the
        // controller receives the bare initial session.
        this.session = initial.getSession();
        this.worldCapture = initial.getWorldCapture();
        this.finaliseOnCompletion = finaliseOnCompletion;
        this.flushOnBookmarks = flushOnBookmarks;
        // One random id is created per coordinator and passed to the controller once; it is not
        // renewed per segment.
        final UUID sessionId = UUID.randomUUID();
        // Builds the next segment on demand. When the controller supplies a previous segment, that
        // segment is registered as a listener on the new session before the wrapped parts are
        // returned. An IOException from the builder propagates out of the factory call.
        SessionFactory sessionFactory = previous -> {
            SessionParts parts = builder.build();
            if (previous != null) {
                parts.getSession().addListener(previous);
            }
            return new StartedSession(parts);
        };
        Consumer<RecordingSession> opened = new Consumer<RecordingSession>() {
            @Override
            public void accept(RecordingSession segment) {
                // The cast holds only for segments produced by the factory above; any other
                // RecordingSession would throw ClassCastException.
                StartedSession started = (StartedSession) segment;
                // The session is swapped before the world capture. Between the two writes,
                // trySend can still consult the old capture while capture calls already reach
                // the new session.
                session = started.getSession();
                worldCapture = started.getWorldCapture();
            }

        };
        // The opened callback is the only place that updates session and worldCapture after
        // construction.
        this.recorder = new RecordingController(initial.getSession(), sessionId, sessionFactory,
            sessionRunner, throttle, infoLogger, warningLogger, opened);
    }

    SessionRecorder getSession() {
        return this.session;
    }

    /**
     * Executor for the match-boundary check; defaults to running the task synchronously.
     */
    private volatile Consumer<Runnable> runner = new Consumer<Runnable>() {
            @Override
            public void accept(Runnable runnable) {
                runnable.run();
            }

        };

    /**
     * Null is ignored, so the runner is never null and isIdle can always dispatch.
     */
    void setRunner(Consumer<Runnable> runner) {
        if (runner != null) {
            this.runner = runner;
        }
    }

    /**
     * Runs the controller's match-boundary check on the runner and returns its result; an
     * asynchronous runner that has not yet run the task yields {@code false}.
     */
    boolean isIdle() {
        // A one-element array lets the runnable write its result back, since an anonymous class
        // cannot assign a local variable. With the default synchronous runner, the value is set
        // before the return.
        final boolean[] idle = new boolean[1];
        runner.accept(new Runnable() {
            @Override
            public void run() {
                idle[0] = recorder.cutAtMatchBoundary();
            }

        });
        return idle[0];
    }

    void flushIfRequested() {
        // Only requests a cut when rotation was enabled; flush requests one unconditionally.
        if (finaliseOnCompletion) {
            recorder.requestMatchCut();
        }
    }

    void flush() {
        recorder.requestMatchCut();
    }

    /**
     * recordAt, recordRelative and trackEntry map to the controller's acquire, renew and release
     * of a hold on the given entity state, passing the tick where one is given.
     */
    void recordAt(Object entityState, long tick) {
        recorder.tryHold(entityState, tick);
    }

    void recordRelative(Object entityState, long tick) {
        recorder.renewHold(entityState, tick);
    }

    void trackEntry(Object entityState) {
        recorder.releaseHold(entityState);
    }

    int getTickCount() {
        return recorder.getRotationCount();
    }

    long getElapsedTime() {
        return recorder.getSegmentStart();
    }

    boolean isAutoFinish() {
        return finaliseOnCompletion;
    }

    @Override
    public void deliverBatches(List<ReplayMetadata> entityUpdates,
                          List<EntityDefinition> spawns) {
        // The batch goes to the current session before the rotation check. If the check opens a
        // new segment, this tick's data has already been written to the segment that was current
        // when it arrived.
        session.flushTick(entityUpdates, spawns);
        recorder.checkRotation();
    }

    @Override
    public void setServerState(WorldState metadata) {
        session.setPendingMetadata(metadata);
    }

    @Override
    public void addListener(BinaryRecord event) {
        session.recordEvent(event);
    }

    @Override
    public boolean trySend(String worldKey, int chunkX, int chunkZ) {
        // The volatile field is read once, so the null check and isCaptured use the same capture
        // even if a segment swap happens in between.
        ExtraWorldChunkCapture capture = this.worldCapture;
        return capture != null && capture.isCaptured(worldKey, chunkX, chunkZ);
    }

    @Override
    public boolean writeFrame(
        int mapId,
        int width,
        byte[] pixels,
        int mapVariant
    ) {
        return session.writeFrame(mapId, width, pixels, mapVariant);
    }

    @Override
    public boolean shouldSkipCapture(MapPatch patch) {
        return session.shouldSkipCapture(patch);
    }

    @Override
    public void onError(String thread, Throwable cause) {
        session.onError(thread, cause);
    }

    @Override
    public boolean emitBookmark(IntegrationBookmark bookmark) {
        // A null bookmark is rejected before any match cut is attempted.
        if (bookmark == null) {
            return false;
        }
        String type = bookmark.type();
        // A cut is attempted before a start bookmark and after an end bookmark, so a successful
        // cut places the match's markers at the segment's edges. For example, with
        // flushOnBookmarks set, duel_start first runs isIdle and is then emitted; other types go
        // straight to the session.
        if (flushOnBookmarks && START_BOOKMARK_TYPES.contains(type)) {
            isIdle();
        }
        // session is re-read here, so the bookmark reaches any segment opened by the preceding
        // cut. Its acceptance is the method's result whatever the later cut does.
        boolean accepted = session.emitBookmark(bookmark);
        if (flushOnBookmarks && END_BOOKMARK_TYPES.contains(type)) {
            isIdle();
        }
        return accepted;
    }

    @Override
    public boolean emitAnticheatFlag(AnticheatFlag flag) {
        return session.emitAnticheatFlag(flag);
    }

    @Override
    public boolean isRecordingActive() {
        return session.isRecordingActive();
    }

    @Override
    public int currentTick() {
        return session.currentTick();
    }

    /**
     * Pairs a session with its world capture. Both are required, so every segment the coordinator
     * installs carries a non-null capture.
     */
    static final class SessionParts {

        private final SessionRecorder session;

        private final ExtraWorldChunkCapture worldCapture;

        SessionParts(SessionRecorder session, ExtraWorldChunkCapture worldCapture) {
            if (session == null) {
                throw new IllegalArgumentException("session must not be null");
            }
            if (worldCapture == null) {
                throw new IllegalArgumentException("worldCapture must not be null");
            }
            this.session = session;
            this.worldCapture = worldCapture;
        }

        SessionRecorder getSession() {
            return this.session;
        }

        ExtraWorldChunkCapture getWorldCapture() {
            return this.worldCapture;
        }

    }

    @FunctionalInterface
    interface SessionBuilder {

        /**
         * Called by the session factory once for each new segment; a failure surfaces as
         * IOException.
         */
        SessionParts build() throws IOException;

    }

    /**
     * Exposes one built {@link SessionParts} to the controller as a recording segment; every
     * method delegates to the segment's session.
     */
    private static final class StartedSession implements RecordingSession {

        private final SessionParts parts;

        StartedSession(SessionParts parts) {
            if (parts == null) {
                throw new IllegalArgumentException("started must not be null");
            }
            this.parts = parts;
        }

        SessionRecorder getSession() {
            return parts.getSession();
        }

        ExtraWorldChunkCapture getWorldCapture() {
            return parts.getWorldCapture();
        }

        @Override
        public boolean isOpen() {
            return getSession().isOpen();
        }

        @Override
        public long getStartMillis() {
            return getSession().getStartMillis();
        }

        @Override
        public long getEndMillis() {
            return getSession().getEndMillis();
        }

        @Override
        public UUID getSessionId() {
            return getSession().getSessionId();
        }

        @Override
        public int getSegmentCount() {
            return getSession().getSegmentCount();
        }

        @Override
        public List<ArchivePlayer> getEntries() {
            return getSession().getEntries();
        }

        @Override
        public long getDurationTicks() {
            return getSession().getDurationTicks();
        }

        @Override
        public void addListener(ReplayHeader.SessionSegment listener) {
            getSession().addListener(listener);
        }

        @Override
        public void removeListener(ReplayHeader.SessionSegment listener) {
            getSession().removeListener(listener);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            getSession().writeTo(out);
        }

        @Override
        public void finish() {
            getSession().finish();
        }

        @Override
        public void close() {
            getSession().close();
        }

    }

    /**
     * Returns the current session as the controller's segment type; the returned session can
     * change after any rotation.
     */
    RecordingSession getStartedRecording() {
        return session;
    }

    /**
     * Asks the controller to close the current segment.
     */
    void captureJoin() {
        recorder.closeSegment();
    }

}
