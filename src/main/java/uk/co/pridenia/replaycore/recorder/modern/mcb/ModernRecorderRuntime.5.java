/*
 * Tears the recorder runtime down in a fixed order within one shared time budget. stop() sets a
 * deadline from the configured finalise cap and publishes external-subject shutdown records while
 * the coordinator is still live. It then drains pending death-cam work and runs stopBody(), which
 * cancels capture tasks, closes pollers and hooks, and seals and writes the final partial archive.
 * A finally block fires the recording-stopped event, shuts integrations, clip jobs, executors and
 * the uploader, and closes the WAL writer last. Each step of stop() is caught separately and
 * reported through ac.a, so one failure does not prevent the later steps.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreProvider;
import uk.co.pridenia.replaycore.internal.modern.mcb.ct;
import uk.co.pridenia.replaycore.internal.modern.mcb.dk;
import uk.co.pridenia.replaycore.internal.modern.mcb.dp;
import uk.co.pridenia.replaycore.internal.modern.mcb.ed;
import uk.co.pridenia.replaycore.internal.modern.mcb.fo;
import uk.co.pridenia.replaycore.internal.modern.mcb.gn;
import uk.co.pridenia.replaycore.internal.modern.mcb.hc;
import uk.co.pridenia.replaycore.internal.modern.mcb.hq;
import uk.co.pridenia.replaycore.internal.modern.mcb.hu;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.internal.modern.mcb.ic;
import uk.co.pridenia.replaycore.internal.modern.mcb.ij;
import uk.co.pridenia.replaycore.internal.modern.mcb.im;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.modern.mcb.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * The fields hold the services that stop() shuts down, and most of them are set to null as each
 * one is closed.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {
	private final JavaPlugin host;
	/**
	 * Set to true as the very first action of stop(), before any teardown. It is volatile, so the
	 * write is visible to other threads.
	 */
	private volatile boolean stopping;
	private im walService;

	// Wall-clock deadline for the current stop() finalisation phase.
	private volatile long shutdownDeadlineNanos;

	private ExecutorService finaliseExecutor;
	// Serialisation executor for extra worlds.
	private ExecutorService extraWorldSerialiseExecutor;
	private ar coordinator;
	private ct cloudUploader;
	private volatile dk managedConfigCoordinator;
	private ed retentionSweeper;
	private hc categoryPoller;
	private uk.co.pridenia.replaycore.internal.modern.mcb.bv captureConfigPoller;
	private ic tickTask;
	private ReplayCoreIntegrationManager integrationManager;
	private uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.b deathCamFlow;
	private DeathCamBukkitListener deathCamListener;
	private uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.h deathCamPoller;
	private ij worldEditHook;

	private ia platformScheduler;

	private FoliaCaptureLifecycle foliaLifecycle;
	private i foliaBaselineCapture;
	private i foliaRotationBaselineCapture;

	private ModernReplaysGuiHandler replaysGuiHandler;
	private ClipCommandCore clipCommandCore;

	private ClipJobQueue clipJobQueue;

	private ClipMarkerRegistry clipMarkers;

	private TickWallIndex clipTickWallIndex;

	private ClipCooldowns clipCooldowns;
	private final ConcurrentHashMap<UUID, Long> clipJoinTimes = new ConcurrentHashMap<>();

	private gn scopeRegistry;
	private fo externalSubjects;
	private dp scopeOutbox;
	private uk.co.pridenia.replaycore.internal.modern.mcb.bl catalogApi;

	private StandardReplayCoreApi devApi;

	private boolean folia;

	/**
	 * Adapts the hu callback to writeAndUploadArchive with isShutdown false and passes the
	 * completion callback through. stopBody's final archive goes through the two-argument overload
	 * with isShutdown true instead.
	 */
	private final class ArchiveWriter implements hu {
		@Override
		public boolean a(hq archive, Runnable onUploadComplete) {
			return writeAndUploadArchive(archive, false, onUploadComplete);
		}
	}

	@Override
	public void stop() {
		stopping = true;
		shutdownDeadlineNanos = System.nanoTime()
				+ TimeUnit.SECONDS.toNanos(configuredShutdownFinaliseCapSeconds());
		try {
			// Publish external-subject shutdown records while the coordinator is still live.
			fo sourceService = externalSubjects;
			// Without a coordinator there is no current tick to stamp the records with, so
			// publishing is skipped entirely.
			final ap tickSource =
					coordinator == null ? null : coordinator.a();
			if (sourceService != null && tickSource != null) {
				final ExternalSubjectPublishResult shutdown =
						sourceService.a(tickSource.currentTick());
				// ACCEPTED and DUPLICATE both count as success. Any other result is only logged,
				// and shutdown continues.
				if (shutdown != ExternalSubjectPublishResult.ACCEPTED
						&& shutdown != ExternalSubjectPublishResult.DUPLICATE) {
					getSLF4JLogger().warn(
							"ReplayCore external-subject shutdown records were not accepted: {}",
							shutdown);
				}
			}
		} catch (final Throwable t) {
			ac.a(
					"ModernRecorderRuntime#stop:externalSubjects", t);
		}
		try {
			// The drain is capped at 5 seconds and at the remaining budget: with 90 s left it
			// waits 5000 ms, and with 2 s left it waits 2000 ms.
			if (deathCamListener != null) {
				deathCamListener.drainPending(Math.min(
						remainingShutdownMillis(), TimeUnit.SECONDS.toMillis(5)));
			}
		} catch (final Throwable t) {
			ac.a(
					"ModernRecorderRuntime#stop:deathCamDrain", t);
		}
		// Snapshot the session before teardown; it is fired and the provider cleared after stopBody().
		final StandardReplayCoreApi finalDevApi = devApi;
		// snapshotRecordingSession() is called only when a dev API exists, and it runs before
		// stopBody() clears the coordinator.
		final RecordingSession finalSession = finalDevApi == null ? null : snapshotRecordingSession();
		try {
			stopBody();
		} catch (final Throwable stopBodyThrow) {
			ac.a("ModernRecorderRuntime#stop", stopBodyThrow);
		} finally {
			// The remaining cleanup runs on every exit.
			try {
				// When a dev API existed, the provider is cleared and devApi is nulled even if no
				// session snapshot was available to fire.
				if (finalDevApi != null) {
					if (finalSession != null) {
						finalDevApi.fireRecordingStopped(finalSession);
					}
					ReplayCoreProvider.clear();
					devApi = null;
				}
			} catch (final Throwable devTerminate) {
				ac.a("ModernRecorderRuntime#stop:devApi", devTerminate);
			}
			try {
				if (integrationManager != null) {
					integrationManager.shutdownAll();
					integrationManager = null;
				}
			} catch (final Throwable integShutdownAll) {
				ac.a("ModernRecorderRuntime#stop:integrationManager.shutdownAll", integShutdownAll);
			}
			try {
				// Clip jobs get a fixed 5-second shutdown wait that does not depend on the shared
				// budget. clipJoinTimes is final, so it is emptied in place while the other clip
				// fields are dropped.
				if (clipJobQueue != null) {
					clipJobQueue.shutdown(
							TimeUnit.SECONDS.toMillis(5));
					clipJobQueue = null;
				}
				clipCommandCore = null;
				if (clipTickWallIndex != null) {
					clipTickWallIndex.clear();
				}
				clipMarkers = null;
				clipCooldowns = null;
				clipJoinTimes.clear();
			} catch (final Throwable clipShutdown) {
				ac.a("ModernRecorderRuntime#stop:clipJobQueue.shutdown", clipShutdown);
			}
			// Unregister the PacketEvents bootstrap.
			try {
				bl.b();
			} catch (final Throwable packetEventsUnregister) {
				ac.a("ModernRecorderRuntime#stop:PacketEventsBootstrap.unregister", packetEventsUnregister);
			}
			try {
				// Runs after stopBody() and the earlier cleanup, so it only gets whatever budget
				// those steps left.
				shutdownFinaliseExecutor();
			} catch (final Throwable shutdownExec) {
				ac.a("ModernRecorderRuntime#stop:shutdownFinaliseExecutor", shutdownExec);
			}
			try {
				if (cloudUploader != null) {
					cloudUploader.close();
					cloudUploader = null;
				}
			} catch (final Throwable uploaderClose) {
				ac.a("ModernRecorderRuntime#stop:cloudUploader.close", uploaderClose);
			}
			// The WAL writer is closed last, waiting at least 5 seconds for its final drain.
			try {
				if (walService != null) {
					// walService is cleared before the close call, so the field no longer refers
					// to the writer even if closing throws.
					final im w = walService;
					walService = null;
					// The wait is at least 5000 ms even after the deadline has passed: 0 ms
					// remaining gives 5000 and 30000 remaining gives 30000. The progress
					// callback's value is divided by 1000 to log whole seconds, and a true result
					// selects the clean-shutdown message.
					if (w.a(Math.max(5_000L, remainingShutdownMillis()),
							remaining -> getSLF4JLogger().info(
									"ReplayCore shutdown: WAL writer still draining after {}s...",
									remaining / 1000))) {
						getSLF4JLogger().info(
								"ReplayCore shutdown complete: recordings finalised and the WAL is"
										+ " clean (no crash recovery needed on the next start).");
					} else {
						getSLF4JLogger().warn(
								"ReplayCore shutdown: the WAL writer did not finish its final drain within"
										+ " the shutdown budget; any unfinished recording is recovered on the"
										+ " next start (no data is lost).");
					}
				}
			} catch (final Throwable walClose) {
				ac.a("ModernRecorderRuntime#stop:walService.close", walClose);
			}
		}
	}

	/**
	 * Reads {@code recording.shutdown.finalise-timeout-seconds} and clamps it to
	 * the range 5 to 600 seconds. Defaults to 90 seconds.
	 */
	private int configuredShutdownFinaliseCapSeconds() {
		final FileConfiguration cfg;
		int configured;
		try {
			cfg = getConfig();
			configured = cfg.getInt(
					"recording.shutdown.finalise-timeout-seconds", 90);
		} catch (final RuntimeException noConfig) {
			configured = 90;
		}
		// A value of 2 returns 5, 1000 returns 600, and 90 passes unchanged. If getConfig or
		// getInt throws a RuntimeException, the default of 90 is used and then checked like any
		// other value.
		if (configured < 5) {
			getSLF4JLogger().warn(
					"recording.shutdown.finalise-timeout-seconds={} is below the minimum; using {}s.",
					configured, 5);
			return 5;
		}
		if (configured > 600) {
			getSLF4JLogger().warn(
					"recording.shutdown.finalise-timeout-seconds={} is above the maximum; using {}s.",
					configured, 600);
			return 600;
		}
		return configured;
	}

	/**
	 * Wall budget remaining for the current stop() finalisation tail. Returns
	 * {@code 0L} once the deadline has elapsed.
	 */
	private long remainingShutdownMillis() {
		// Subtracts the current nanoTime from the deadline and converts to milliseconds, floored
		// at zero: a deadline 3.5 s away gives 3500, and a passed deadline gives 0.
		return Math.max(0L, TimeUnit.NANOSECONDS.toMillis(
				shutdownDeadlineNanos - System.nanoTime()));
	}

	private void stopBody() {
		// The two baseline captures and the tick task are stopped before the pending rotation
		// baseline is finished and before the Folia fence runs.
		if (foliaBaselineCapture != null) {
			foliaBaselineCapture.a();
			foliaBaselineCapture = null;
		}
		if (foliaRotationBaselineCapture != null) {
			foliaRotationBaselineCapture.a();
			foliaRotationBaselineCapture = null;
		}
		if (tickTask != null) {
			tickTask.a();
			tickTask = null;
		}
		// Finish any pending rotation baseline before the coordinator is sealed.
		finishPendingRotationBaseline();
		// On Folia, wait for the global region to drain before finalising.
		if (folia && platformScheduler != null) {
			fenceFoliaGlobalDrain();
		}
		if (foliaLifecycle != null) {
			foliaLifecycle.shutdownTasks();
			foliaLifecycle = null;
		}
		if (retentionSweeper != null) {
			retentionSweeper.close();
			retentionSweeper = null;
		}
		if (managedConfigCoordinator != null) {
			managedConfigCoordinator.close();
			managedConfigCoordinator = null;
		}
		if (categoryPoller != null) {
			categoryPoller.close();
			categoryPoller = null;
		}
		if (captureConfigPoller != null) {
			captureConfigPoller.close();
			captureConfigPoller = null;
		}
		if (deathCamPoller != null) {
			deathCamPoller.close();
			deathCamPoller = null;
		}
		if (deathCamFlow != null) {
			deathCamFlow.a();
		}
		if (scopeRegistry != null) {
			scopeRegistry.close();
			scopeRegistry = null;
		}
		if (scopeOutbox != null) {
			scopeOutbox.close();
			scopeOutbox = null;
		}
		if (catalogApi != null) {
			catalogApi.close();
			catalogApi = null;
		}
		if (worldEditHook != null) {
			try {
				worldEditHook.a();
			} catch (final RuntimeException
					| NoClassDefFoundError e) {
				getSLF4JLogger().warn("Failed to unregister WorldEdit capture hook: {}",
						e.getMessage());
			}
			worldEditHook = null;
		}
		if (replaysGuiHandler != null) {
			try {
				replaysGuiHandler.unregister();
			} catch (final RuntimeException unreg) {
				getSLF4JLogger().warn("Failed to unregister replays GUI handler: {}",
						unreg.getMessage());
			}
			replaysGuiHandler = null;
		}
		// Seal and write the final partial archive, if there is one.
		final hq finishing = coordinator != null
				? coordinator.h() : null;
		// The archive from h() is sealed with i() and written only when b() is true. The
		// coordinator is cleared whether or not an archive was written.
		if (finishing != null && finishing.b()) {
			coordinator.i();
			writeAndUploadArchive(finishing, true);
		}
		coordinator = null;
	}

	private void shutdownFinaliseExecutor() {
		// The extra-world pool gets a single wait of min(25000, max(1, remaining)) ms: 0 ms left
		// gives 1 ms, and 60000 left gives 25000. If it has not finished by then, shutdownNow() is
		// called.
		if (extraWorldSerialiseExecutor != null) {
			extraWorldSerialiseExecutor.shutdown();
			try {
				if (!extraWorldSerialiseExecutor.awaitTermination(
						Math.min(25_000L, Math.max(1L, remainingShutdownMillis())),
						TimeUnit.MILLISECONDS)) {
					extraWorldSerialiseExecutor.shutdownNow();
				}
			} catch (final InterruptedException e) {
				// On interruption the pool is force-stopped and the interrupt flag is restored, so
				// callers still see it.
				extraWorldSerialiseExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
			extraWorldSerialiseExecutor = null;
		}
		if (finaliseExecutor == null) {
			return;
		}
		finaliseExecutor.shutdown();
		// Wait in slices of up to 5 seconds within the remaining shutdown budget,
		// logging progress; force-close via shutdownNow() if the budget runs out.
		final long startNs = System.nanoTime();
		boolean terminated = false;
		try {
			// With 12000 ms left, the waits are 5000, 5000, then 2000 ms, and elapsed seconds are
			// logged after each unfinished slice. A budget already at zero skips waiting and goes
			// straight to the warning and shutdownNow().
			while (true) {
				final long remainingMs = remainingShutdownMillis();
				if (remainingMs <= 0L) {
					break;
				}
				final long sliceMs = Math.min(5_000L, remainingMs);
				terminated = finaliseExecutor.awaitTermination(sliceMs, TimeUnit.MILLISECONDS);
				if (terminated) {
					break;
				}
				final long elapsedSec = TimeUnit.NANOSECONDS.toSeconds(
						System.nanoTime() - startNs);
				getSLF4JLogger().info(
						"ReplayCore shutdown: finalisation pool still draining after {}s...",
				Long.valueOf(elapsedSec));
			}
			if (!terminated) {
				getSLF4JLogger().warn(
						"ReplayCore finalisation pool did not drain within the shutdown budget"
								+ " (recording.shutdown.finalise-timeout-seconds); outstanding archives remain on"
								+ " local disk for the startup rescan.");
				finaliseExecutor.shutdownNow();
			}
		} catch (final InterruptedException e) {
			finaliseExecutor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		// Cleared on every path, including the interrupted one.
		finaliseExecutor = null;
	}

	/**
	 * Schedules a no-op task on the platform scheduler and waits up to 2 seconds
	 * for it to run before finalisation continues.
	 */
	private void fenceFoliaGlobalDrain() {
		final CountDownLatch drained =
				new CountDownLatch(1);
		try {
			// If scheduling throws, the method returns at once without waiting.
			platformScheduler.a(host, drained::countDown);
		} catch (final RuntimeException scheduleFailure) {
			getSLF4JLogger().warn(
					"ReplayCore: could not schedule the Folia disable fence ({}); proceeding to finalise.",
					scheduleFailure.getMessage());
			return;
		}
		try {
			// The 2000 ms wait is fixed and does not depend on the shared shutdown budget. A
			// timeout is only logged, and after an interrupt the flag is restored and finalisation
			// continues.
			final boolean ok = drained.await(
					2000L, TimeUnit.MILLISECONDS);
			if (!ok) {
				getSLF4JLogger().warn(
						"ReplayCore: Folia global-region drain did not quiesce within {} ms; finalising anyway.",
						Long.valueOf(2000L));
			}
		} catch (final InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Overload that submits with a no-op completion callback.
	 */
	private boolean writeAndUploadArchive(final hq archive, final boolean isShutdown) {
		// The callback passed here does nothing, so this overload returns only the three-argument
		// call's result.
		return writeAndUploadArchive(archive, isShutdown, () -> { });
	}

}
