package uk.co.pridenia.replaycore.recorder.modern;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreProvider;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession2;
import uk.co.pridenia.replaycore.internal.modern.CaptureConfigRefresher;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.CatalogClient;
import uk.co.pridenia.replaycore.internal.modern.CombatFidelityConfig;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.CategoryPoller;
import uk.co.pridenia.replaycore.internal.modern.ExternalSubjectRuntime;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigCoordinator;
import uk.co.pridenia.replaycore.internal.modern.EntityStore;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox;
import uk.co.pridenia.replaycore.internal.modern.PeriodicFlusher;
import uk.co.pridenia.replaycore.internal.modern.RecordingRetentionSweeper;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudUploader;
import uk.co.pridenia.replaycore.internal.modern.ReplayHeader;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.ReplayWorld;
import uk.co.pridenia.replaycore.internal.modern.RetentionConfig;
import uk.co.pridenia.replaycore.internal.modern.RotationConfig;
import uk.co.pridenia.replaycore.internal.modern.SchematicCapture;
import uk.co.pridenia.replaycore.internal.modern.ConfigStateStore;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.UploadSpool;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamPoller;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamRecorder;
import uk.co.pridenia.replaycore.recorder.modern.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.modern.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {
	private final JavaPlugin plugin;

	private RetentionConfig settings = RetentionConfig.createDefault();
	private RecordingRetentionSweeper recordingIndex;
	private ManagedConfigCoordinator archiveWriter2;
	private CategoryPoller categoryRules;
	private CaptureConfigRefresher arenaTracker;
	private ReplayCoreIntegrationManager integrationManager;
	private DeathCamRecorder deathCamController;
	private DeathCamPoller deathCamState;
	private DeathCamBukkitListener deathCamListener;
	private BaselineCapture captureHandler;
	private PeriodicFlusher periodicTask;
	private FoliaCaptureLifecycle foliaLifecycle;
	private TaskScheduler foliaScheduler;
	private boolean foliaServer;
	private SchematicCapture chunkIndex;

	private ModernReplaysGuiHandler replaysGui;
	private ClipCommandCore clipCommand;
	private ReplayUploadConfig cloudSettings;
	private ClipJobQueue clipJobs;
	private ClipMarkerRegistry clipMarkers;
	private TickWallIndex tickWallIndex;
	private ClipCooldowns clipCooldowns;
	private CatalogClient chunkSink;
	private OperationOutbox cacheSink;
	private ExternalSubjectRuntime eventSink;
	private final java.util.concurrent.ConcurrentHashMap<UUID, Long> joinTimes = new java.util.concurrent.ConcurrentHashMap<>();

	private ReplayUploadConfig activeCloudSettings;
	private ExecutorService cloudExecutor;
	private ExecutorService executor;
	private WriteAheadLog storage;
	private EntityStore archiveFinaliser;

	private volatile long lastFlushTime;

	private volatile boolean booted;
	private volatile boolean captureConfigLoaded;

	private volatile boolean authorityClaimed;

	private ReplayCloudUploader cloudUploader;
	private volatile boolean cloudActive;
	private String pluginVersion;

	private RecordingPipeline clipJobQueue;
	private ModernBlockChangeListener blockChangeListener;
	private ConfigStateStore compressor;
	private UploadSpool localArchiveWriter;
	private String managedConfigTarget;
	private ConfigCredentialStore archiveWriter;
	private StandardReplayCoreApi api;

	/**
	 * Registered as a command that reports this plugin as its owner, so the server can tell which
	 * plugin provides it.
	 */
	private final class ReplayCommand extends Command implements PluginIdentifiableCommand {
		ReplayCommand(String name) {
			super(name);
		}

		@Override
		public boolean execute(CommandSender sender, String label, String[] args) {
			return replaysService.onCommand(sender, args);
		}

		@Override
		public Plugin getPlugin() {
			return plugin;
		}
	}

	private void startRecordingSession(
		SessionRecorder recorder,
		ReplayHeader header,
		Arena arena,
		List<ReplayWorld.ChunkData> chunks
	) {
		// chunks must not be null here, because its size is logged before anything else.
		getSlf4jLogger().info("Captured {} arena chunk(s) for baseline snapshot.", chunks.size());
		try {
			// If writing the header fails, the error is logged and the method returns without
			// rethrowing, so the start is not logged and the caller is not told.
			recorder.writeHeader(new ReplayWorld(header, arena, chunks));
		} catch (IOException e1) {
			getSlf4jLogger().error("Failed to start recording session: {}", e1.getMessage());
			return;
		}

		getSlf4jLogger().info("ReplayCore modern recorder started (arena={}).", arena);
	}

	private RotationConfig buildRotationConfig() {
		boolean enabled = getConfig().getBoolean("recording.rotation.enabled", true);
		// On Folia, rotation is always disabled whatever its mode or limits, so each uptime
		// produces one archive, which is finalised in stop().
		if (enabled && foliaServer) {
			// Rotation is not supported on Folia: one archive per uptime, finalised on shutdown.
			getSlf4jLogger()
				.info(
				"ReplayCore: recording.rotation is not supported on Folia in v1; rotation disabled (one archive per uptime, finalised on shutdown)."
			);
			return RotationConfig.disabled();
		}
		// Default limits are 30 minutes and 200 MB; problems found while parsing are logged as
		// warnings, not thrown.
		return RotationConfig
			.parse(
				enabled,
				getConfig().getString("recording.rotation.mode", "threshold"),
				getConfig().getInt("recording.rotation.max-duration-minutes", 30),
				getConfig().getInt("recording.rotation.max-size-mb", 200),
				s -> getSlf4jLogger().warn(s)
			);
	}

	/**
	 * Builds the local recordings retention policy from {@code recording.retention.*}.
	 * When the section is absent, {@link RetentionConfig#createDefault()} is returned.
	 */
	private RetentionConfig buildRetentionConfig() {
		// A missing section returns createDefault() directly, and its values may differ from the
		// per-key defaults used below.
		if (!getConfig().isConfigurationSection("recording.retention")) {
			return RetentionConfig.createDefault();
		}
		return RetentionConfig
			.create(
				getConfig().getBoolean("recording.retention.enabled", true),
				getConfig().getInt("recording.retention.max-files", 0),
				getConfig().getInt("recording.retention.max-gb", 10),
				getConfig().getInt("recording.retention.max-age-days", 14),
				getConfig().getBoolean("recording.retention.delete-after-upload", true),
				s -> getSlf4jLogger().warn(s)
			);
	}

	private void initialiseStorage() {
		Path dir = new File(getDataFolder(), "recordings").toPath();

		// The spool is created only once and reused if storage is initialised again.
		if (localArchiveWriter == null) {
			localArchiveWriter = new UploadSpool(dir, s -> getSlf4jLogger().warn(s));
		}
		// Give WAL crash recovery a bounded wait before the recordings folder is scanned.
		if (storage != null && !storage.awaitStarted(15000L, TimeUnit.MILLISECONDS)) {
			getSlf4jLogger()
				.warn(
					"ReplayCore crash recovery did not finish within {} ms; any recovered recording "
						+ "it writes afterwards is re-enqueued on the next start.",
					15000L
				);
		}

		// Start the retention sweeper, telling it which archives are still queued for upload.
		ReplayCloudUploader uploader = cloudUploader;
		// This captures the uploader that exists at this moment, not the field. Clearing
		// cloudUploader later in stop() does not change what the sweeper sees. With no uploader,
		// no archive counts as in flight, so retention may delete archives that were never
		// uploaded.
		RecordingRetentionSweeper.InFlightChecker uploadesInFlight = p -> uploader != null && uploader.isQueued(p);
		recordingIndex = new RecordingRetentionSweeper(
			dir,
			settings,
			uploadesInFlight,
			s -> getSlf4jLogger().info(s),
			s -> getSlf4jLogger().warn(s)
		);
		recordingIndex.start();
		if (settings.isEnabled()) {
			getSlf4jLogger().debug("ReplayCore recordings retention enabled ({}).", settings);
		}

		// Re-enqueue for cloud upload any recording a previous run left on disk without uploading it;
		// only the archives actually enqueued are counted.
		if (cloudUploader != null) {
			int reEnqueued = 0;
			// Only archives that enqueueArchive accepts are counted; when it returns false nothing
			// is counted.
			for (UploadSpool.SidecarRecord stranded : localArchiveWriter.findStrandedUploads()) {
				if (
					cloudUploader
						.enqueueArchive(
							stranded.getPath(),
							stranded.getDurationMillis(),
							stranded.getPlayerCount(),
							stranded.getWorldHash(),
							stranded.getParticipants(),
							stranded.getCategories()
						)
				) {
					reEnqueued++;
				}
			}
			if (reEnqueued > 0) {
				getSlf4jLogger()
					.info(
						"ReplayCore re-enqueued {} stranded recording(s) for cloud upload from a previous run.",
						reEnqueued
					);
			}
		}
	}

	/**
	 * Builds the combat-fidelity settings from {@code recording.combat-fidelity.*}. An absent
	 * section yields {@link CombatFidelityConfig#defaults()}.
	 */
	private CombatFidelityConfig buildCombatFidelityConfig() {
		if (!getConfig().isConfigurationSection("recording.combat-fidelity")) {
			return CombatFidelityConfig.defaults();
		}
		return CombatFidelityConfig
			.fromSettings(
				getConfig().getBoolean("recording.combat-fidelity.enabled", false),
				getConfig().getInt("recording.combat-fidelity.duration-seconds", 8),
				getConfig().getInt("recording.combat-fidelity.combat-min-importance", 500),
				getConfig().getInt("recording.combat-fidelity.idle-min-importance", 200),
				s -> getSlf4jLogger().warn(s)
			);
	}

	private final class ActivityGateRequest implements SessionRunner {
		@Override
		public boolean submit(RecordingSession2 recording, Runnable task) {
			// Finalisation requested through SessionRunner is never marked as manual; the caller's
			// task runs as the follow-up.
			return finaliseSession(recording, false, task);
		}
	}

	@Override
	public void stop() {
		booted = true;
		// The shutdown deadline, stored as a System.nanoTime() value. With the default 90 s budget
		// it lies 90,000 ms ahead, and every later bounded wait in stop() reads what is left
		// through remainingShutdownMillis().
		lastFlushTime = System.nanoTime() + TimeUnit.SECONDS.toNanos(shutdownTimeoutSeconds());

		// Publish the external-subject shutdown records while the current recording is still referenced.
		try {
			ExternalSubjectRuntime sink = eventSink;
			RecordingPipeline queue = clipJobQueue;
			SessionRecorder sessionRecorder = queue == null ? null : queue.getSession();
			// With no pipeline or no session there is no current tick, so no shutdown records are
			// published.
			if (sink != null && sessionRecorder != null) {
				ExternalSubjectPublishResult shutdownRecords = sink.closeRecording(
					sessionRecorder.currentTick()
				);
				if (
					shutdownRecords != ExternalSubjectPublishResult.ACCEPTED
						&& shutdownRecords != ExternalSubjectPublishResult.DUPLICATE
				) {
					getSlf4jLogger()
						.warn("ReplayCore external-subject shutdown records were not accepted: {}", shutdownRecords);
				}
			}
		} catch (Throwable t) {
			CaptureErrorLog.logError("ModernRecorderRuntime#stop:externalSubjects", t);
		}

		// Let pending death-camera work drain, bounded by the remaining shutdown budget and five seconds.
		try {
			DeathCamBukkitListener death = deathCamListener;
			if (death != null) {
				// The drain waits for whichever is smaller: the time left or 5,000 ms. With 3,200
				// ms left it waits 3,200 ms.
				death.drainPending(Math.min(remainingShutdownMillis(), TimeUnit.SECONDS.toMillis(5L)));
			}
		} catch (Throwable t) {
			CaptureErrorLog.logError("ModernRecorderRuntime#stop:deathCamDrain", t);
		}

		StandardReplayCoreApi api = this.api;
		// The session is read before releaseResources finalises the open recording and clears
		// clipJobQueue, so the stopped event still has a session to report.
		RecordingSession session = api == null ? null : activeSession();
		try {
			releaseResources();
		} catch (Throwable t) {
			CaptureErrorLog.logError("ModernRecorderRuntime#stop", t);
		} finally {
			// Every cleanup step runs even if resource teardown failed, each isolated from the others.
			try {
				if (api != null) {
					if (session != null) {
						api.fireRecordingStopped(session);
					}
					// The provider is cleared only after the stopped event has fired, so listeners
					// still reach the API during that event.
					ReplayCoreProvider.clear();
					this.api = null;
				}
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:devApi", t);
			}
			try {
				if (integrationManager != null) {
					integrationManager.shutdownAll();
					integrationManager = null;
				}
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:integrationManager.shutdownAll", t);
			}
			try {
				if (clipJobs != null) {
					// This fixed 5 s wait does not draw on the shared shutdown budget.
					clipJobs.shutdown(TimeUnit.SECONDS.toMillis(5));
					clipJobs = null;
				}
				clipCommand = null;
				if (tickWallIndex != null) {
					tickWallIndex.clear();
				}
				clipMarkers = null;
				clipCooldowns = null;
				joinTimes.clear();
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:clipJobQueue.shutdown", t);
			}
			// Terminate PacketEvents once the recorder's resources have been released.
			try {
				PacketEventsBootstrap.terminate();
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:PacketEventsBootstrap.terminate", t);
			}
			// Drain the finalisation workers before closing the uploader and the WAL.
			try {
				shutdownFinaliseExecutor();
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:shutdownFinaliseExecutor", t);
			}

			// Close the cloud uploader before the WAL is shut down.
			try {
				if (cloudUploader != null) {
					cloudUploader.close();
					cloudUploader = null;
				}
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:cloudUploader.close", t);
			}
			try {
				if (storage != null) {
					// The field is cleared before shutdown is called, so the WAL is shut down at
					// most once even if this call throws.
					WriteAheadLog host = storage;
					storage = null;
					// Gives the WAL at least 5,000 ms even when the budget is already spent. With
					// 1,200 ms left it still waits 5,000 ms, and with 40,000 ms left it waits
					// 40,000 ms.
					if (!host.shutdown(Math.max(5_000L, remainingShutdownMillis()), elapsed -> {
						getSlf4jLogger()
							.info("ReplayCore shutdown: WAL writer still draining after {}s...", elapsed / 1_000L);
					})) {
						getSlf4jLogger()
							.warn(
								"ReplayCore shutdown: the WAL writer did not finish its final drain within the shutdown budget; any unfinished recording is recovered on the next start (no data is lost)."
							);
					} else {
						getSlf4jLogger()
							.info(
								"ReplayCore shutdown complete: recordings finalised and the WAL is clean (no crash recovery needed on the next start)."
							);
					}
				}
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:walService.close", t);
			}
		}
	}

	/**
	 * The shutdown budget in seconds, read from {@code recording.shutdown.finalise-timeout-seconds}
	 * (default 90) and clamped to [5, 600]. The finalisation drain and the WAL shutdown in
	 * {@link #stop()} share this one budget.
	 */
	private int shutdownTimeoutSeconds() {
		int configured;
		try {
			// A malformed value is treated as if it were missing and falls back to 90 s, so stop()
			// can always compute a deadline.
			configured = getConfig()
				.getInt("recording.shutdown.finalise-timeout-seconds", 90);
		} catch (RuntimeException malformed) {
			configured = 90;
		}
		// Clamped to the range [5, 600]. For example, 2 becomes 5 and 900 becomes 600, and each
		// adjustment is logged.
		if (configured < 5) {
			getSlf4jLogger()
				.warn(
					"recording.shutdown.finalise-timeout-seconds={} is below the minimum; using {}s.",
					configured,
					5
				);
			return 5;
		}
		if (configured > 600) {
			getSlf4jLogger()
				.warn(
					"recording.shutdown.finalise-timeout-seconds={} is above the maximum; using {}s.",
					configured,
					600
				);
			return 600;
		}
		return configured;
	}

	/**
	 * The milliseconds left until the {@link #lastFlushTime} shutdown deadline; never negative.
	 */
	private long remainingShutdownMillis() {
		// The deadline and the current time are subtracted before converting, which keeps the
		// result correct across System.nanoTime() wraparound. Once the deadline has passed this
		// returns 0.
		return Math.max(0L, TimeUnit.NANOSECONDS.toMillis(lastFlushTime - System.nanoTime()));
	}

	/**
	 * Tears down every per-recording resource owned by this runtime and finalises the recording
	 * that is still open.
	 */
	private void releaseResources() {

		// Capture and periodic flushing are cancelled first, so no new work reaches the recording
		// that is finalised at the end of this method.
		if (captureHandler != null) {
			captureHandler.cancel();
			captureHandler = null;
		}

		if (periodicTask != null) {
			periodicTask.cancel();
			periodicTask = null;
		}

		finishRotationBaseline();

		// On Folia, wait until the global-region tasks queued before shutdown have run.
		if (foliaServer && foliaScheduler != null) {
			// The fence has to run before foliaLifecycle shuts down its tasks. Otherwise
			// global-region work queued before shutdown could be dropped before the final flush.
			awaitFoliaDisableFence();
		}
		if (foliaLifecycle != null) {
			foliaLifecycle.shutdownTasks();
			foliaLifecycle = null;
		}
		if (recordingIndex != null) {
			recordingIndex.close();
			recordingIndex = null;
		}
		if (archiveWriter2 != null) {
			archiveWriter2.close();
			archiveWriter2 = null;
		}

		if (categoryRules != null) {
			categoryRules.close();
			categoryRules = null;
		}

		if (arenaTracker != null) {
			arenaTracker.close();
			arenaTracker = null;
		}

		if (deathCamState != null) {
			deathCamState.close();
			deathCamState = null;
		}
		if (deathCamController != null) {
			deathCamController.stop();
		}

		if (archiveFinaliser != null) {
			archiveFinaliser.close();
			archiveFinaliser = null;
		}

		if (cacheSink != null) {
			cacheSink.close();
			cacheSink = null;
		}

		if (chunkSink != null) {
			chunkSink.close();
			chunkSink = null;
		}

		if (chunkIndex != null) {
			try {
				chunkIndex.detach();
			} catch (RuntimeException | NoClassDefFoundError e2) {
				getSlf4jLogger().warn("Failed to unregister WorldEdit capture hook: {}", e2.getMessage());
			}

			chunkIndex = null;
		}

		if (replaysGui != null) {
			try {
				replaysGui.unregister();
			} catch (RuntimeException e3) {
				getSlf4jLogger().warn("Failed to unregister replays GUI handler: {}", e3.getMessage());
			}

			replaysGui = null;
		}

		RecordingSession2 openRecording = clipJobQueue != null
			? clipJobQueue.getStartedRecording()
			: null;
		// A recording that is already closed is not finalised a second time.
		if (openRecording != null && openRecording.isOpen()) {
			clipJobQueue.captureJoin();
			// The last open recording is finalised as manual, with a no-op follow-up.
			flushRecording(openRecording, true);
		}

		clipJobQueue = null;
	}

	/**
	 * Drains both finalisation executors within the remaining shutdown budget and forces them
	 * down when it runs out.
	 */
	private void shutdownFinaliseExecutor() {
		if (executor != null) {
			executor.shutdown();
			try {
				// Bounded by the remaining budget and 25 seconds; a worker still running then is interrupted.
				if (!executor.awaitTermination(Math.min(25_000L, Math.max(1L, remainingShutdownMillis())), TimeUnit.MILLISECONDS)) {
					executor.shutdownNow();
				}
			} catch (InterruptedException e1) {
				// Workers are forced down and the interrupt flag is restored, so the caller still
				// sees the interrupt.
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}

			executor = null;
		}
		ExecutorService uploads = cloudExecutor;
		if (uploads == null) {
			return;
		}
		uploads.shutdown();
		// Wait in slices against the shared shutdown deadline, logging progress after each unfinished slice.
		long started = System.nanoTime();
		boolean drained = false;
		try {
			while (true) {
				// Re-derived each slice so this wait and the WAL shutdown spend one budget
				long remaining = remainingShutdownMillis();
				if (remaining <= 0L) {
					break;
				}
				drained = uploads.awaitTermination(Math.min(5_000L, remaining), TimeUnit.MILLISECONDS);
				if (drained) {
					break;
				}
				getSlf4jLogger()
					.info(
						"ReplayCore shutdown: finalisation pool still draining after {}s...",
						java.util.concurrent.TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started)
					);
			}
			if (!drained) {
				getSlf4jLogger()
					.warn(
						"ReplayCore finalisation pool did not drain within the shutdown budget "
							+ "(recording.shutdown.finalise-timeout-seconds); outstanding archives "
							+ "remain on local disk for the startup rescan."
					);
				// Archives that were not uploaded stay on disk, and initialiseStorage re-enqueues
				// them through findStrandedUploads on the next start.
				uploads.shutdownNow();
			}
		} catch (InterruptedException e2) {
			uploads.shutdownNow();
			Thread.currentThread().interrupt();
		}
		cloudExecutor = null;
	}

	/**
	 * Waits up to two seconds for a no-op scheduled on the Folia global region to run, so the
	 * tasks queued there before it have run too.
	 */
	private void awaitFoliaDisableFence() {
		CountDownLatch fence = new CountDownLatch(1);
		try {
			// If the no-op cannot be scheduled, the method returns at once and the caller goes on
			// to finalise without waiting.
			foliaScheduler.runNow(plugin, fence::countDown);
		} catch (RuntimeException e1) {
			getSlf4jLogger()
				.warn("ReplayCore: could not schedule the Folia disable fence ({}); proceeding to finalise.", e1.getMessage());
			return;
		}
		try {
			// When the fence times out, teardown still continues; the 2 s cap keeps a stalled
			// region from blocking stop().
			if (!fence.await(2000L, TimeUnit.MILLISECONDS)) {
				getSlf4jLogger()
					.warn(
						"ReplayCore: Folia global-region drain did not quiesce within {} ms; finalising anyway.",
						2000L
					);
			}
		} catch (InterruptedException e2) {
			// The interrupt is restored, and finalisation continues without waiting any longer.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Finalises the recording with a no-op follow-up action.
	 */
	private boolean flushRecording(RecordingSession2 queue, boolean manualClip) {
		// This is used where the caller needs nothing to happen after finalisation.
		return finaliseSession(
			queue,
			manualClip,
			new Runnable() {
				@Override
				public void run() {}
			}
		);
	}

}
