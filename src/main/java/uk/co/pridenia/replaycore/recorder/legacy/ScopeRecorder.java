package uk.co.pridenia.replaycore.recorder.legacy;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.internal.legacy.EntityRecord;
import uk.co.pridenia.replaycore.internal.legacy.Finaliser;
import uk.co.pridenia.replaycore.internal.legacy.ParticleRecord;
import uk.co.pridenia.replaycore.internal.legacy.RecordingController;
import uk.co.pridenia.replaycore.internal.legacy.RotationConfig;
import uk.co.pridenia.replaycore.internal.legacy.RotationLimiter;
import uk.co.pridenia.replaycore.internal.legacy.RotationLimiters;
import uk.co.pridenia.replaycore.internal.legacy.SessionFactory;
import uk.co.pridenia.replaycore.internal.legacy.WorldState;

/**
 * The recorder for one lifecycle scope.
 *
 * <p>It pairs a {@link RecordingController} with the scope's capture target:
 * every session the controller opens is built by the supplied
 * {@link SessionBuilder} and handed to the capture target, and
 * {@link #getSession()} returns the capture target's current session.
 */
final class ScopeRecorder {

	/** Builds a fresh recording session for the next generation. */
	interface SessionBuilder {

		/** @return the new recording session
		 * @throws IOException when the recording session cannot be created */
		RecordingSession build() throws IOException;
	}

	private final RecordSinkAdapter captureTarget;
	private final RecordingController recorder;
	private final boolean recordingEnabled;
	private final boolean chatCapture;

	/**
	 * Assembles the recorder for one lifecycle scope.
	 *
	 * @param captureTarget receives every session the controller opens
	 *        ({@code null} → {@link IllegalArgumentException})
	 * @param initialSession the first generation; {@code null} →
	 *        {@link IllegalArgumentException}
	 * @param sessionBuilder builds every later generation; {@code null} →
	 *        {@link IllegalArgumentException}
	 * @param finaliser passed to the controller; {@code null} →
	 *        {@link IllegalArgumentException}
	 * @param config per-scope rotation limits; {@code null} →
	 *        {@link IllegalArgumentException}
	 * @param rotationSink passed to the controller
	 * @param warningSink passed to the controller
	 */
	ScopeRecorder(RecordSinkAdapter captureTarget,
	              RecordingSession initialSession,
	              SessionBuilder sessionBuilder,
	              Finaliser finaliser,
	              RotationConfig config,
	              Consumer<String> rotationSink,
	              Consumer<String> warningSink) {
		// Arguments are evaluated left to right, so a null config throws IllegalArgumentException
		// in enabledOf before RotationLimiters.create ever sees it.
		this(captureTarget, initialSession, sessionBuilder, finaliser,
				enabledOf(config), chatCaptureOf(config), RotationLimiters.create(requireConfig(config)),
				rotationSink, warningSink);
	}

	/**
	 * Assembles a recorder with a pre-built rotation limiter; {@code recordingEnabled}
	 * sets both the recording and the chat-capture flag.
	 *
	 * @param rotationLimiter the scope's rotation limiter; {@code null} →
	 *        {@link IllegalArgumentException}
	 */
	ScopeRecorder(RecordSinkAdapter captureTarget,
	              RecordingSession initialSession,
	              SessionBuilder sessionBuilder,
	              Finaliser finaliser,
	              boolean recordingEnabled,
	              RotationLimiter rotationLimiter,
	              Consumer<String> rotationSink,
	              Consumer<String> warningSink) {
		// A single flag drives both modes, so chat capture is on exactly when recording is on.
		this(captureTarget, initialSession, sessionBuilder, finaliser, recordingEnabled,
				recordingEnabled, rotationLimiter, rotationSink, warningSink);
	}

	/** Shared composition: assembles the controller and routes its opened sessions to the capture target. */
	private ScopeRecorder(RecordSinkAdapter captureTarget,
	                      RecordingSession initialSession,
	              SessionBuilder sessionBuilder,
	              Finaliser finaliser,
	              boolean recordingEnabled,
	              boolean chatCapture,
	              RotationLimiter rotationLimiter,
	              Consumer<String> rotationSink,
	              Consumer<String> warningSink) {
		if (captureTarget == null) {
			throw new IllegalArgumentException("captureTarget must not be null");
		}
		if (initialSession == null) {
			throw new IllegalArgumentException("initialSession must not be null");
		}
		if (sessionBuilder == null) {
			throw new IllegalArgumentException("sessionBuilder must not be null");
		}
		if (finaliser == null) {
			throw new IllegalArgumentException("finaliser must not be null");
		}
		if (rotationLimiter == null) {
			throw new IllegalArgumentException("trigger must not be null");
		}
		this.captureTarget = captureTarget;
		this.recordingEnabled = recordingEnabled;
		this.chatCapture = chatCapture;
		// A fresh random id for every recorder, so two scopes never share one.
		final UUID legacyId = UUID.randomUUID();
		this.recorder = new RecordingController(
				initialSession,
				legacyId,
				new SessionFactory() {
					@Override
					public uk.co.pridenia.replaycore.internal.legacy.RecordingSession openSession(
							final uk.co.pridenia.replaycore.internal.legacy.ReplayHeader.ReplaySegment segment)
							throws IOException {
						// Every later generation comes from the builder. An IOException from the
						// builder propagates to the controller that asked for the session.
						final RecordingSession session = sessionBuilder.build();
						// A null segment means the new session gets no listener.
						if (segment != null) {
							session.addListener(segment);
						}
						return session;
					}
				},
				finaliser,
				rotationLimiter,
				rotationSink,
				warningSink,
				new java.util.function.Consumer<uk.co.pridenia.replaycore.internal.legacy.RecordingSession>() {
					@Override
					public void accept(final uk.co.pridenia.replaycore.internal.legacy.RecordingSession session) {
						// The factory above only returns RecordingSession, and so does the
						// initial session. The cast holds for sessions that come from either.
						captureTarget.setSession((RecordingSession) session);
					}
				});
	}

	/** Rejects a null rotation config with the documented exception. */
	private static RotationConfig requireConfig(final RotationConfig config) {
		if (config == null) {
			throw new IllegalArgumentException("config must not be null");
		}
		return config;
	}

	/** Extracts the enabled bit from the rotation config. */
	private static boolean enabledOf(final RotationConfig config) {
		return requireConfig(config).isEnabled();
	}

	/** Chat capture means an enabled config in MATCH mode. */
	private static boolean chatCaptureOf(final RotationConfig config) {
		final RotationConfig checked = requireConfig(config);
		// Both conditions are needed. A disabled config in MATCH mode yields false.
		return checked.isEnabled() && checked.getMode() == RotationConfig.RotationMode.MATCH;
	}

	/** Returns whether this recorder's session records frames. */
	boolean isRecordingEnabled() {
		return recordingEnabled;
	}

	/** Returns whether this recorder is in chat-capture mode. */
	boolean isChatCapture() {
		return chatCapture;
	}

	/** Returns the controller's rotation count. */
	int getEventCount() {
		return recorder.getRotationCount();
	}

	/** Returns the controller's current segment start tick. */
	long getDurationMillis() {
		return recorder.getSegmentStartTick();
	}

	/** Returns the capture target's current recording session. */
	RecordingSession getSession() {
		return captureTarget.getSession();
	}

	/** Requests a rotation only while recording is enabled. */
	void flushIfEnabled() {
		// Unlike flush(), this is a no-op when recording is disabled.
		if (recordingEnabled) {
			recorder.requestRotation();
		}
	}

	/** Requests a rotation regardless of the recording flag. */
	void flush() {
		recorder.requestRotation();
	}

	/** Records one sample at the given timestamp. */
	void recordAt(Object unit, long timestamp) {
		recorder.recordSample(unit, timestamp);
	}

	/** Checks one sample at the given timestamp. */
	void recordDelayed(Object unit, long timestamp) {
		this.recorder.checkSample(unit, timestamp);
	}

	/** Clears the given sample from the controller. */
	void recordEvent(Object unit) {
		recorder.clearSample(unit);
	}

	/** Starts the controller's recording. */
	void finishRecording() {
		recorder.startRecording();
	}

	/** Reports whether the controller has pending events, queried through the runner. */
	boolean hasPendingEvents() {
		// A one-element array carries the result out of the anonymous Runnable, since captured
		// locals must be effectively final.
		final boolean[] result = new boolean[1];
		runner.accept(new Runnable() {
			@Override
			public void run() {
				result[0] = recorder.cutAtMatchBoundary();
			}
		});
		// Valid only if the runner ran the task before returning. A runner that defers the task
		// leaves this false.
		return result[0];
	}

	/** Stops the controller's recording. */
	void pause() {
		recorder.stopRecording();
	}

	/** Closes the controller's current segment. */
	void resume() {
		recorder.closeSegment();
	}

	/**
	 * Pushes one entity poll into the capture target, then lets the controller
	 * check for rotation.
	 *
	 * @param particles particle snapshots
	 * @param entities entity snapshots
	 */
	void captureState(final List<ParticleRecord> particles,
	                  final List<EntityRecord> entities) {
		// Snapshots reach the current session before the rotation check, so any rotation it
		// triggers follows this poll.
		captureTarget.recordSnapshots(particles, entities);
		recorder.checkRotation();
	}

	/**
	 * The default runs tasks inline on the calling thread. The field is volatile so a runner
	 * installed from another thread is seen.
	 */
	private volatile java.util.function.Consumer<Runnable> runner = new java.util.function.Consumer<Runnable>() {
		@Override
		public void accept(final Runnable task) { task.run(); }
	};

	/** Installs the task runner; {@code null} keeps the current one. */
	void setRunner(final java.util.function.Consumer<Runnable> value) {
		// A null value is ignored, so the runner is never null.
		if (value != null) runner = value;
	}

	/**
	 * Captures one discrete gameplay event in the scope's recording.
	 *
	 * @param worldState world state from a tracked event
	 */
	void captureEvent(final WorldState worldState) {
		captureTarget.recordMetadata(worldState);
	}
}
