package uk.co.pridenia.replaycore.recorder.modern.mcc;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreProvider;
import uk.co.pridenia.replaycore.internal.modern.mcc.ct;
import uk.co.pridenia.replaycore.internal.modern.mcc.dk;
import uk.co.pridenia.replaycore.internal.modern.mcc.dp;
import uk.co.pridenia.replaycore.internal.modern.mcc.ed;
import uk.co.pridenia.replaycore.internal.modern.mcc.fo;
import uk.co.pridenia.replaycore.internal.modern.mcc.gn;
import uk.co.pridenia.replaycore.internal.modern.mcc.hc;
import uk.co.pridenia.replaycore.internal.modern.mcc.hq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hu;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.ic;
import uk.co.pridenia.replaycore.internal.modern.mcc.ij;
import uk.co.pridenia.replaycore.internal.modern.mcc.im;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.modern.mcc.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * The modern {@link RecorderRuntime}. This part carries the shutdown/finalisation lifetime: publishing the
 * external-subject shutdown records, draining pending death-cam boxes, cancelling the capture and tick tasks,
 * closing the pollers and hooks, sealing and writing the pending archive, draining the finalisation pools, and
 * shutting down the WAL writer.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    /** The owning plugin, passed to the platform scheduler for the Folia disable fence. */
    private final org.bukkit.plugin.java.JavaPlugin host;

    /** Set when {@link #stop} begins. */
    private volatile boolean stopping;

    /** The WAL writer, drained and released at the end of {@link #stop}. */
    private im walService;

    /** Nano-time deadline for the whole shutdown, set at the start of {@link #stop}. */
    private volatile long shutdownDeadlineNanos;

    /** Archive finalisation pool, drained within the shutdown budget. */
    private java.util.concurrent.ExecutorService finaliseExecutor;

    /** Extra-world serialise pool, drained before the finalisation pool at shutdown. */
    private java.util.concurrent.ExecutorService extraWorldSerialiseExecutor;

    /** The capture coordinator; its pending archive is sealed and written at shutdown. */
    private ar coordinator;

    /** The cloud uploader, held so {@link #stop} can close it. */
    private ct cloudUploader;

    /** The managed-config coordinator; {@code null} until set, closed on disable. */
    private volatile dk managedConfigCoordinator;

    /** Retention sweeper, closed on disable. */
    private ed retentionSweeper;

    /** Category poller, closed on disable. */
    private hc categoryPoller;

    /** Capture-config poller, closed on disable alongside {@link #retentionSweeper} / {@link #categoryPoller}. */
    private uk.co.pridenia.replaycore.internal.modern.mcc.bv captureConfigPoller;

    /** The integration lifecycle manager, held so {@link #stop} can shut the integrations down. */
    private ReplayCoreIntegrationManager integrationManager;

    /** The death-cam flow, stopped on disable. */
    private uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.b deathCamFlow;

    /**
     * The death-cam listener, held so {@link #stop} can call {@link DeathCamBukkitListener#drainPending}
     * before the death-cam flow stops.
     */
    private DeathCamBukkitListener deathCamListener;

    /** The death-cam poller, closed on disable. */
    private uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.h deathCamPoller;

    /** The WorldEdit capture hook, unregistered on disable. */
    private ij worldEditHook;

    /** The platform scheduler, used for the Folia disable fence. */
    private ia platformScheduler;

    /** The repeating tick task, cancelled on disable. */
    private ic tickTask;

    /** The Folia capture lifecycle, whose tasks are shut down on disable. */
    private FoliaCaptureLifecycle foliaLifecycle;

    /** The Folia baseline capture, stopped first on disable. */
    private i foliaBaselineCapture;

    /** The Folia rotation baseline capture, stopped first on disable. */
    private i foliaRotationBaselineCapture;

    /** The {@code /replays} GUI handler; {@code null} after unregister. */
    private ModernReplaysGuiHandler replaysGuiHandler;

    // -- /clip state ---------------------------------------------------------------------------------------------

    /** The clip command core. */
    private ClipCommandCore clipCommandCore;

    /** The clip job queue, so {@link #stop} can shut it down. */
    private ClipJobQueue clipJobQueue;

    /** The clip-marker registry. */
    private ClipMarkerRegistry clipMarkers;

    /** The tick-to-wall-clock index, cleared on stop. */
    private TickWallIndex clipTickWallIndex;

    /** Per-player clip cooldowns. */
    private ClipCooldowns clipCooldowns;

    /** Player join times, cleared on stop. */
    private final ConcurrentHashMap<java.util.UUID, Long> clipJoinTimes = new ConcurrentHashMap<>();

    /** Scope registry, closed on disable. */
    private gn scopeRegistry;

    /** External-subject publisher; its shutdown records are published first in {@link #stop}. */
    private fo externalSubjects;

    /** Scope outbox, closed on disable. */
    private dp scopeOutbox;

    /** Catalog API, closed on disable. */
    private uk.co.pridenia.replaycore.internal.modern.mcc.bl catalogApi;

    /** The public developer API; fires the recording-stopped event and is cleared on stop. */
    private StandardReplayCoreApi devApi;

    /** Whether the server runs Folia. */
    private boolean folia;

    /** Writes and uploads archives through {@link #writeAndUploadArchive(hq, boolean, Runnable)}. */
    private final class b implements hu {
        @Override
        public boolean a(hq archive, Runnable onRemoteSuccess) {
            // This passes false, whereas the inline write during shutdown in stopBody passes true.
            return ModernRecorderRuntime.this.writeAndUploadArchive(archive, false, onRemoteSuccess);
        }
    }

    /**
     * Shuts the runtime down in a fixed order. Each wired component is closed if present, and a failing step is
     * reported without skipping the later steps.
     */
    @Override
    public void stop() {
        // This is set first, before any component is touched.
        stopping = true;
        // The deadline is fixed once, here, and every later bounded step draws on the same budget.
        // With the default cap of 90 s, the deadline is now plus 90,000,000,000 ns, so time spent
        // in the death-cam drain or in stopBody reduces what the finalisation pool and the WAL
        // get.
        shutdownDeadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(configuredShutdownFinaliseCapSeconds());
        // Best-effort: publish the external-subject shutdown records; a rejection is only logged.
        try {
            fo externalSubjects = this.externalSubjects;
            ar coordinator = this.coordinator;
            ap ticks = coordinator == null ? null : coordinator.a();
            // Nothing is published unless both the publisher and a tick source from the
            // coordinator exist.
            if (externalSubjects != null && ticks != null) {
                ExternalSubjectPublishResult result = externalSubjects.a(ticks.currentTick());
                // DUPLICATE is treated like ACCEPTED, so shutdown records that were already
                // published are not warned about.
                if (result != ExternalSubjectPublishResult.ACCEPTED && result != ExternalSubjectPublishResult.DUPLICATE) {
                    getSLF4JLogger().warn("ReplayCore external-subject shutdown records were not accepted: {}", result);
                }
            }
        } catch (Throwable t) {
            // Throwable is caught so that the drain, stopBody and the finally steps still run.
            ac.a("ModernRecorderRuntime#stop:externalSubjects", t);
        }
        // Before the death-cam flow stops in stopBody, drain pending death boxes, bounded by 5 s and the
        // remaining shutdown budget.
        try {
            DeathCamBukkitListener deathCam = deathCamListener;
            if (deathCam != null) {
                // The drain is bounded by whichever is smaller, 5000 ms or the remaining budget.
                // Once the budget is spent this passes 0.
                deathCam.drainPending(Math.min(remainingShutdownMillis(), TimeUnit.SECONDS.toMillis(5L)));
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#stop:deathCamDrain", t);
        }
        // The stopped event fires even if stopBody throws.
        StandardReplayCoreApi api = devApi;
        // Snapshot BEFORE stopBody tears the coordinator down, so the stopped event
        // carries the final session context.
        RecordingSession before = api != null ? snapshotRecordingSession() : null;
        try {
            stopBody();
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#stop", t);
        } finally {
            try {
                if (api != null) {
                    // The stopped event fires only if a snapshot was taken. The provider is
                    // cleared and the API dropped either way.
                    if (before != null) api.fireRecordingStopped(before);
                    ReplayCoreProvider.clear();
                    devApi = null;
                }
            } catch (Throwable t) {
                ac.a("ModernRecorderRuntime#stop:devApi", t);
            }
            // Shut the integrations down.
            try {
                if (integrationManager != null) { integrationManager.shutdownAll(); integrationManager = null; }
            } catch (Throwable t) {
                ac.a("ModernRecorderRuntime#stop:integrationManager.shutdownAll", t);
            }
            // Drain the clip queue and clear the clip state, then unregister PacketEvents.
            try {
                // The clip queue gets a fixed 5 s, not a share of the shutdown budget.
                if (clipJobQueue != null) { clipJobQueue.shutdown(java.util.concurrent.TimeUnit.SECONDS.toMillis(5)); clipJobQueue = null; }
                clipCommandCore = null; if (clipTickWallIndex != null) clipTickWallIndex.clear(); clipMarkers = null; clipCooldowns = null; clipJoinTimes.clear();
            } catch (Throwable t) {
                ac.a("ModernRecorderRuntime#stop:clipJobQueue.shutdown", t);
            }
            try {
                bl.b();
            } catch (Throwable t) {
                ac.a("ModernRecorderRuntime#stop:PacketEventsBootstrap.unregister", t);
            }
            try {
                // The pools are drained before the cloud uploader is closed and before the WAL is
                // shut down.
                shutdownFinaliseExecutor();
            } catch (Throwable t) {
                ac.a("ModernRecorderRuntime#stop:shutdownFinaliseExecutor", t);
            }
            try {
                if (cloudUploader != null) { cloudUploader.close(); cloudUploader = null; }
            } catch (Throwable t) {
                ac.a("ModernRecorderRuntime#stop:cloudUploader.close", t);
            }
            try {
                if (walService != null) {
                    // The field is cleared before the drain starts, so a second stop, or one after
                    // a throw here, never drains the same writer twice.
                    im wal = walService;
                    walService = null;
                    // The WAL wait is never shorter than 5000 ms, even when the budget is already
                    // spent. With 1200 ms left it still waits 5000 ms. The progress callback gets
                    // elapsed milliseconds, logged in whole seconds, so 7300 is logged as 7.
                    if (wal.a(Math.max(5000L, remainingShutdownMillis()), drainedMillis ->
                            getSLF4JLogger().info("ReplayCore shutdown: WAL writer still draining after {}s...", drainedMillis / 1000L))) {
                        getSLF4JLogger().info("ReplayCore shutdown complete: recordings finalised and the WAL is clean (no crash recovery needed on the next start).");
                    } else {
                        getSLF4JLogger().warn("ReplayCore shutdown: the WAL writer did not finish its final drain within the shutdown budget; any unfinished recording is recovered on the next start (no data is lost).");
                    }
                }
            } catch (Throwable t) {
                ac.a("ModernRecorderRuntime#stop:walService.close", t);
            }
        }
    }

    /**
     * Reads {@code recording.shutdown.finalise-timeout-seconds} (default {@code 90}), clamped to [5, 600] with a
     * warning. Falls back to the default on any read error.
     */
    private int configuredShutdownFinaliseCapSeconds() {
        final int fallback = 90;
        int capSeconds;
        try {
            // Only RuntimeException falls back to 90; a missing key already yields 90 through the
            // default argument.
            capSeconds = getConfig().getInt("recording.shutdown.finalise-timeout-seconds", fallback);
        } catch (RuntimeException e) {
            capSeconds = fallback;
        }
        // Out-of-range values are clamped with a warning. A value of 2 becomes 5, and 900 becomes
        // 600.
        if (capSeconds < 5) {
            getSLF4JLogger().warn("recording.shutdown.finalise-timeout-seconds={} is below the minimum; using {}s.", capSeconds, 5);
            return 5;
        }
        if (capSeconds > 600) {
            getSLF4JLogger().warn("recording.shutdown.finalise-timeout-seconds={} is above the maximum; using {}s.", capSeconds, 600);
            return 600;
        }
        return capSeconds;
    }

    private long remainingShutdownMillis() {
        // The result is floored at 0, so a deadline that passed 300 ms ago gives 0 rather than
        // -300.
        return Math.max(0L, TimeUnit.NANOSECONDS.toMillis(shutdownDeadlineNanos - System.nanoTime()));
    }

    /**
     * Unlike stop, this body has no per-step guard. The first throw skips every remaining step,
     * including the archive write, and is logged by the caller.
     */
    private void stopBody() {
        // Stop the Folia baseline captures first.
        if (foliaBaselineCapture != null) { foliaBaselineCapture.a(); foliaBaselineCapture = null; }
        if (foliaRotationBaselineCapture != null) { foliaRotationBaselineCapture.a(); foliaRotationBaselineCapture = null; }
        // Cancel the tick task.
        if (tickTask != null) { tickTask.a(); tickTask = null; }
        // Finish the pending rotation baseline before the Folia fence.
        finishPendingRotationBaseline();
        // Fence the Folia global-region queue; skipped on Paper.
        if (folia && platformScheduler != null) {
            fenceFoliaGlobalDrain();
        }
        // Shut down the Folia capture tasks.
        if (foliaLifecycle != null) { foliaLifecycle.shutdownTasks(); foliaLifecycle = null; }
        // Close the sweeper, pollers and coordinators.
        if (retentionSweeper != null) { retentionSweeper.close(); retentionSweeper = null; }
        if (managedConfigCoordinator != null) { managedConfigCoordinator.close(); managedConfigCoordinator = null; }
        if (categoryPoller != null) { categoryPoller.close(); categoryPoller = null; }
        if (captureConfigPoller != null) { captureConfigPoller.close(); captureConfigPoller = null; }
        if (deathCamPoller != null) { deathCamPoller.close(); deathCamPoller = null; }
        if (deathCamFlow != null) deathCamFlow.a();
        if (scopeRegistry != null) { scopeRegistry.close(); scopeRegistry = null; }
        if (scopeOutbox != null) { scopeOutbox.close(); scopeOutbox = null; }
        if (catalogApi != null) { catalogApi.close(); catalogApi = null; }
        if (worldEditHook != null) {
            // NoClassDefFoundError is caught as well, so a class behind the hook that cannot be
            // loaded only logs a warning and teardown continues.
            try { worldEditHook.a(); } catch (final RuntimeException | NoClassDefFoundError e) {
                getSLF4JLogger().warn("Failed to unregister WorldEdit capture hook: {}", e.getMessage());
            }
            worldEditHook = null;
        }
        // Tear down the /replays GUI.
        if (replaysGuiHandler != null) {
            try { replaysGuiHandler.unregister(); } catch (final RuntimeException e) {
                getSLF4JLogger().warn("Failed to unregister replays GUI handler: {}", e.getMessage());
            }
            replaysGuiHandler = null;
        }
        // Seal the pending archive, if it has content, and write and upload it inline.
        hq archive = coordinator != null ? coordinator.h() : null;
        if (archive != null && archive.b()) {
            // This runs before the inline write, on the same coordinator that supplied the
            // archive.
            coordinator.i();
            writeAndUploadArchive(archive, true);
        }
        // The coordinator is dropped even when nothing was written, so the external-subject step
        // in a later stop finds no ticks and publishes nothing.
        coordinator = null;
    }

    /**
     * Drains the extra-world serialise pool (for at most 25 s of the remaining budget, then forcibly), then lets the
     * finalisation pool drain within the remaining shutdown budget, logging progress every 5 s. A finalisation pool
     * that does not drain in time is shut down forcibly with a warning.
     */
    private void shutdownFinaliseExecutor() {
        if (extraWorldSerialiseExecutor != null) {
            extraWorldSerialiseExecutor.shutdown();
            try {
                // The wait is capped at 25 s and floored at 1 ms. With 40 s left it waits 25 s.
                // With the budget spent it waits 1 ms, then forces the shutdown.
                if (!extraWorldSerialiseExecutor.awaitTermination(Math.min(25_000L, Math.max(1L, remainingShutdownMillis())),
                        TimeUnit.MILLISECONDS)) {
                    extraWorldSerialiseExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting forces the pool down and restores the thread's
                // interrupt flag for the caller.
                extraWorldSerialiseExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            extraWorldSerialiseExecutor = null;
        }
        if (finaliseExecutor == null) return;
        finaliseExecutor.shutdown();
        try {
            // This is the start point for the elapsed seconds in the progress log. It is separate
            // from the shutdown deadline.
            long drainStart = System.nanoTime();
            boolean drained = false;
            // The pool is awaited in slices of at most 5 s so that progress can be logged between
            // them. With 78 s left this is up to 16 awaits: fifteen of 5 s and one of 3 s.
            while (!drained) {
                long remaining = remainingShutdownMillis();
                // If the budget is already gone, the pool is never awaited. The loop exits with
                // drained still false, and the pool is forced down below.
                if (remaining <= 0L) break;
                drained = finaliseExecutor.awaitTermination(
                        Math.min(5_000L, remaining), TimeUnit.MILLISECONDS);
                if (!drained) {
                    getSLF4JLogger().info("ReplayCore shutdown: finalisation pool still draining after {}s...",
                            TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - drainStart));
                }
            }
            if (!drained) {
                getSLF4JLogger().warn("ReplayCore finalisation pool did not drain within the shutdown budget "
                        + "(recording.shutdown.finalise-timeout-seconds); outstanding archives remain "
                        + "on local disk for the startup rescan.");
                finaliseExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            finaliseExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // The field is cleared whether the pool drained or was forced, so a repeated call returns
        // at the null check.
        finaliseExecutor = null;
    }

    /** Budget for the globalRegion disable fence. */
    private static final long FOLIA_GLOBAL_FENCE_TIMEOUT_MS = 2_000L;

    /**
     * Disable fence on the Folia globalRegion queue: schedules a no-op that returns only when the queue has
     * run past every task queued before it. Bounded by {@value #FOLIA_GLOBAL_FENCE_TIMEOUT_MS} ms with
     * proceed-on-timeout (warn). A failure to schedule the fence likewise proceeds with a warn.
     */
    private void fenceFoliaGlobalDrain() {
        // The count of 1 is released by the single task scheduled below.
        CountDownLatch drained = new CountDownLatch(1);
        try {
            platformScheduler.a(host, drained::countDown);
        } catch (RuntimeException e) {
            // A fence that cannot be scheduled cannot gate anything; finalisation proceeds.
            getSLF4JLogger().warn("ReplayCore: could not schedule the Folia disable fence ({}); proceeding to finalise.",
                    e.getMessage());
            return;
        }
        try {
            // The fence waits a fixed 2000 ms, independent of the remaining shutdown budget.
            if (!drained.await(FOLIA_GLOBAL_FENCE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                getSLF4JLogger().warn("ReplayCore: Folia global-region drain did not quiesce within {} ms; finalising anyway.",
                        FOLIA_GLOBAL_FENCE_TIMEOUT_MS);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the fence wait early. The flag is restored and finalisation
            // proceeds.
            Thread.currentThread().interrupt();
        }
    }

    /** Writes and uploads the archive with a no-op success callback. */
    private boolean writeAndUploadArchive(hq archive, boolean flag) {
        // This overload is used by the shutdown write, where no follow-up is needed after a remote
        // success.
        return writeAndUploadArchive(archive, flag, () -> { });
    }
}
