package uk.co.pridenia.replaycore.recorder.modern.deathcam;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.WatchLinkMinter;
import uk.co.pridenia.replaycore.internal.modern.RotationHold;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.PromptComponents;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.DeathCamWebPrompt;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.ChatFormat;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.CaptureErrorLog;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplay;

/**
 * Bukkit glue for the death-replay subsystem: listens for {@link PlayerDeathEvent}, builds a {@link DeathRecord}, delays
 * processing for the configured post-death window and triggers the death-cam through {@link DeathCamRecorder}.
 *
 * <p>
 * The plugin-supplied replay id is attached to each death record. An explicit {@link DeathCamSettings#isEnabled()} gate
 * comes first; death detection is fully Bukkit-native.
 */
public final class DeathCamBukkitListener implements Listener {

    private final JavaPlugin plugin;
    private final TaskScheduler scheduler;
    private final DeathCamSettings settings;
    private final DeathCamRecorder flow;
    private final Supplier<UUID> replayIdSupplier;
    /**
     * Kill-replay sink; a no-op disables the kill surface.
     */
    private final BiConsumer<java.util.UUID, KillReplay> killReplaySink;
    /**
     * Player/killer-facing instruction wording.
     */
    private final RecorderMessages messages;
    /**
     * Optional named-link minter. When non-null and the settings gate is usable, each capturing death mints a
     * {@code /watch/d/<token>} link; when null the trigger command is the sole link.
     */
    private final WatchLinkMinter webLinkMinter;
    /**
     * Hook nudged once a death has been completed. Never {@code null}.
     */
    private final CloudClipJobProcessor.ExpediteHook expedite;
    /**
     * Rotation hold kept for each death while its remote operations may still run.
     */
    private final RotationHold rotationHold;
    private final Set<PendingDeath> pending = ConcurrentHashMap.newKeySet();

    /** Builds a listener with no kill-replay sink (death prompt + trigger command only). */
    public DeathCamBukkitListener(
            JavaPlugin plugin,
            TaskScheduler scheduler,
            DeathCamSettings settings,
            DeathCamRecorder flow,
            Supplier<UUID> replayIdSupplier) {
        this(plugin, scheduler, settings, flow, replayIdSupplier, (v, replay) -> {}, null, null, RecorderMessages.defaults());
    }

    /** Builds a listener with a kill-replay sink. */
    public DeathCamBukkitListener(
            JavaPlugin plugin,
            TaskScheduler scheduler,
            DeathCamSettings settings,
            DeathCamRecorder flow,
            Supplier<UUID> replayIdSupplier,
            BiConsumer<java.util.UUID, KillReplay> killReplaySink) {
        this(plugin, scheduler, settings, flow, replayIdSupplier, killReplaySink, null, null, RecorderMessages.defaults());
    }

    /** Builds a listener with a kill-replay sink and a web-link minter. */
    public DeathCamBukkitListener(
            JavaPlugin plugin,
            TaskScheduler scheduler,
            DeathCamSettings settings,
            DeathCamRecorder flow,
            Supplier<UUID> replayIdSupplier,
            BiConsumer<java.util.UUID, KillReplay> killReplaySink,
            WatchLinkMinter webLinkMinter) {
        this(plugin, scheduler, settings, flow, replayIdSupplier, killReplaySink, webLinkMinter, null, RecorderMessages.defaults());
    }

    /**
     * Builds a listener with a kill-replay sink, a web-link minter and an expedite hook, with the default recorder messages.
     *
     * @param expedite hook nudged once a death has been completed; {@code null} means no hook.
     */
    public DeathCamBukkitListener(
            JavaPlugin plugin,
            TaskScheduler scheduler,
            DeathCamSettings settings,
            DeathCamRecorder flow,
            Supplier<UUID> replayIdSupplier,
            BiConsumer<java.util.UUID, KillReplay> killReplaySink,
            WatchLinkMinter webLinkMinter,
            CloudClipJobProcessor.ExpediteHook expedite) {
        this(plugin, scheduler, settings, flow, replayIdSupplier, killReplaySink, webLinkMinter, expedite, RecorderMessages.defaults());
    }

    /** Builds a listener with a kill-replay sink, web-link minter, expedite hook and configurable player/killer messages. */
    public DeathCamBukkitListener(
            JavaPlugin plugin,
            TaskScheduler scheduler,
            DeathCamSettings settings,
            DeathCamRecorder flow,
            Supplier<UUID> replayIdSupplier,
            BiConsumer<java.util.UUID, KillReplay> killReplaySink,
            WatchLinkMinter webLinkMinter,
            CloudClipJobProcessor.ExpediteHook expedite,
            RecorderMessages messages) {
        this(plugin, scheduler, settings, flow, replayIdSupplier, killReplaySink, webLinkMinter, expedite, RotationHold.NONE, messages);
    }

    /**
     * Constructor taking the rotation hold, with the default finalise budget. A {@code null} hold falls back to
     * {@link RotationHold#NONE}.
     */
    public DeathCamBukkitListener(
            JavaPlugin plugin,
            TaskScheduler scheduler,
            DeathCamSettings settings,
            DeathCamRecorder flow,
            Supplier<UUID> replayIdSupplier,
            BiConsumer<java.util.UUID, KillReplay> killReplaySink,
            WatchLinkMinter webLinkMinter,
            CloudClipJobProcessor.ExpediteHook expedite,
            RotationHold rotationHold,
            RecorderMessages messages) {
        this(plugin, scheduler, settings, flow, replayIdSupplier, killReplaySink, webLinkMinter, expedite, rotationHold,
                DEFAULT_FINALISE_BUDGET_MILLIS, messages);
    }

    /**
     * Full constructor carrying the finalise budget, floored at {@link #DEFAULT_FINALISE_BUDGET_MILLIS}.
     */
    public DeathCamBukkitListener(
            JavaPlugin plugin,
            TaskScheduler scheduler,
            DeathCamSettings settings,
            DeathCamRecorder flow,
            Supplier<UUID> replayIdSupplier,
            BiConsumer<java.util.UUID, KillReplay> killReplaySink,
            WatchLinkMinter webLinkMinter,
            CloudClipJobProcessor.ExpediteHook expedite,
            RotationHold rotationHold,
            long finaliseBudgetMillis,
            RecorderMessages messages) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.flow = Objects.requireNonNull(flow, "flow");
        this.replayIdSupplier = Objects.requireNonNull(replayIdSupplier, "replayIdSupplier");
        this.killReplaySink = Objects.requireNonNull(killReplaySink, "killReplaySink");
        // The minter may be null; the listener tolerates it.
        this.webLinkMinter = webLinkMinter;
        this.expedite = expedite == null ? NO_EXPEDITE : expedite;
        this.rotationHold = rotationHold == null ? RotationHold.NONE : rotationHold;
        // Budgets below the default are raised to it; larger values are kept.
        this.finaliseBudgetMillis = Math.max(finaliseBudgetMillis, DEFAULT_FINALISE_BUDGET_MILLIS);
        this.messages = messages == null ? RecorderMessages.defaults() : messages;
    }

    /** Harmless fallback so the expedite call site never needs a null guard. */
    private static final CloudClipJobProcessor.ExpediteHook NO_EXPEDITE = () -> { };

    /**
     * Grace added on top of the rotation-hold deadlines.
     */
    private static final long ROTATION_HOLD_GRACE_MILLIS = 5_000L;

    /**
     * Floor for the finalise budget: twice the default request timeout.
     */
    private static final long DEFAULT_FINALISE_BUDGET_MILLIS =
            2L * ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis();

    private final long finaliseBudgetMillis;

    /**
     * Deadline for the rotation hold around a remote operation: now plus half the finalise budget plus the grace.
     */
    private long remoteOpHoldDeadline() {
        // Example: with a 20000 ms budget, the hold runs until now + 10000 + 5000 ms.
        return System.currentTimeMillis() + (finaliseBudgetMillis / 2L) + ROTATION_HOLD_GRACE_MILLIS;
    }

    /**
     * MONITOR runs after every other handler, so the record reflects the death's final state;
     * cancelled deaths are skipped entirely.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        try {
            if (!settings.isEnabled()) {
                return;
            }
            Player victim = event.getEntity();
            UUID replayId = replayIdSupplier.get();
            // Without a replay id, nothing is recorded, held or scheduled.
            if (replayId == null) {
                return;
            }

            Player killer = victim.getKiller();
            Location victimLocation = victim.getLocation();
            DeathRecord record = new DeathRecord(
                    victim.getUniqueId(),
                    victim.getName(),
                    killer == null ? null : killer.getUniqueId(),
                    "practice",
                    System.currentTimeMillis(),
                    settings.getOriginServer(),
                    replayId,
                    settings.getTenantId(),
                    victimLocation == null ? Double.NaN : victimLocation.getX(),
                    victimLocation == null ? Double.NaN : victimLocation.getZ());
            PendingDeath death = new PendingDeath(record, victim, killer);
            pending.add(death);
            long afterMillis = settings.getDurationAfterDeath().toMillis();
            // 50 ms per server tick, so 5000 ms gives 100 ticks; a window under 50 ms rounds to 0
            // and is raised to 1.
            long delayTicks = Math.max(1L, afterMillis / 50L);
            // Hold the rotation gate for the whole deferred lifetime, anchored at the death: twice the post-death
            // window plus the finalise budget (floored at 30s), plus the grace.
            long retentionMillis = Math.max(30_000L, 2L * (afterMillis + finaliseBudgetMillis));
            long holdUntilMillis = record.getTimestampMillis() + retentionMillis + ROTATION_HOLD_GRACE_MILLIS;
            rotationHold.hold(death, holdUntilMillis);
            // If either task fails to schedule, undo the registration so the hold does not sit
            // until its deadline. The remove guard keeps release to a single call, and the rethrow
            // reaches the outer logger.
            try {
                // The early prompt runs one tick later, off the event handler, and only when a
                // link can be minted; delayedProcess is always scheduled.
                if (settings.isViewerLinkUsable() && webLinkMinter != null) {
                    scheduler.runLater(
                            plugin,
                            () -> instantPrompt(death),
                            1L);
                }
                scheduler.runLater(
                        plugin,
                        () -> delayedProcess(death),
                        delayTicks);
            } catch (Throwable throwable) {
                if (pending.remove(death)) {
                    rotationHold.release(death);
                }
                throw throwable;
            }
        } catch (Throwable throwable) {
            CaptureErrorLog.logError("DeathCamBukkitListener#onPlayerDeath", throwable);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            flow.clearCooldown(event.getPlayer().getUniqueId());
        } catch (Throwable throwable) {
            CaptureErrorLog.logError("DeathCamBukkitListener#onPlayerQuit", throwable);
        }
    }

    /**
     * Immediate death feedback: once the trigger is allowed, mint the link, confirm its bounded window and send the
     * prompts. delayedProcess finalises the window again once the post-death window has passed.
     */
    private void instantPrompt(PendingDeath death) {
        try {
            // Whichever of this and delayedProcess runs first performs the request; the other
            // reuses its result.
            DeathCamRecorder.DeathCamResult authorisation = triggerOnce(death);
            if (authorisation == null || !authorisation.isAllowed()) {
                return;
            }
            long deathMillis = death.record.getTimestampMillis();
            long fromMillis = Math.max(0L, deathMillis - settings.getDurationBeforeDeath().toMillis());
            long toMillis = deathMillis + settings.getDurationAfterDeath().toMillis();
            WatchLinkMintResult result = webLinkMinter == null
                    ? null
                    : webLinkMinter.mintWatchLink(death.record.getReplayId(), deathMillis, fromMillis, toMillis);
            if (result == null) {
                return;
            }
            boolean currentAttempt;
            boolean confirmed = false;
            // Shares the death lock with completeDeath. The token is stored only if completion has
            // not already run; otherwise it would survive the clearing that completion does.
            synchronized (death) {
                currentAttempt = !death.finalised;
                if (currentAttempt) {
                    death.token = result.token();
                    death.watchHost = watchHost(result);
                    // The link is only exposed once the bounded window has been finalised.
                    confirmed = finaliseWindow(death, result.token());
                }
            }
            if (!currentAttempt) {
                return;
            }
            String webUrl = confirmed
                    ? DeathCamWebPrompt.preferredDeathTokenUrl(settings.getWebViewerUrl(), result)
                    : null;
            String watchCmd = authorisation.getWatchCommand() == null || authorisation.getWatchCommand().trim().isEmpty()
                    ? null
                    : authorisation.getWatchCommand().trim();
            // promptSent lets exactly one of instantPrompt and completeDeath send the prompts,
            // whichever reaches this first.
            if ((webUrl != null || watchCmd != null) && death.promptSent.compareAndSet(false, true)) {
                sendPrompts(death, webUrl, watchCmd);
            }
        } catch (Throwable throwable) {
            CaptureErrorLog.logError("DeathCamBukkitListener#instantPrompt", throwable);
        }
    }

    /**
     * Runs after the post-death window: triggers (or reuses the earlier trigger outcome) and completes the death.
     */
    private void delayedProcess(PendingDeath death) {
        // Removal from the set is the claim. Whoever removes the death (here, a failed scheduling
        // path or drainPending) owns its completion; a missing entry means another path already
        // took it.
        if (!pending.remove(death)) {
            return;
        }
        // Extend the hold before the remote request, which may block.
        rotationHold.refresh(death, remoteOpHoldDeadline());
        DeathCamRecorder.DeathCamResult result = triggerOnce(death);
        if (result != null && result.isAllowed()) {
            completeDeath(death, result);
        } else {
            // Not allowed, or the request failed: nothing more will run for this death, so the
            // hold is dropped now.
            rotationHold.release(death);
        }
    }

    /** Finalises the bounded window, minting the link first when instant prompting did not, then issues notifications. */
    private void completeDeath(PendingDeath death, DeathCamRecorder.DeathCamResult result) {
        try {
            String webUrl = null;
            synchronized (death) {
                // Makes completion idempotent. Returning here still reaches the finally that
                // releases the hold.
                if (death.finalised) {
                    return;
                }
                String token = death.token;
                WatchLinkMintResult webResult = null;
                // Mint only when the instant path stored no token.
                if (token == null && settings.isViewerLinkUsable() && webLinkMinter != null) {
                    // No link was minted at death time; mint it now.
                    long deathMillis = death.record.getTimestampMillis();
                    long fromMillis = Math.max(0L, deathMillis - settings.getDurationBeforeDeath().toMillis());
                    long toMillis = deathMillis + settings.getDurationAfterDeath().toMillis();
                    rotationHold.refresh(death, remoteOpHoldDeadline());
                    try {
                        webResult =
                                webLinkMinter.mintWatchLink(death.record.getReplayId(), deathMillis, fromMillis, toMillis);
                    } catch (Throwable throwable) {
                        CaptureErrorLog.logError(
                                "DeathCamBukkitListener#delayedMint", throwable);
                    }
                    token = webResult == null ? null : webResult.token();
                }

                // The link is only exposed once the bounded window has been finalised.
                if (token != null && finaliseWindow(death, token)) {
                    if (webResult == null) {
                        // The token came from the instant path, so the result is rebuilt from the
                        // host stored then.
                        webResult = resultForHost(token, death.watchHost);
                    }
                    webUrl = DeathCamWebPrompt.preferredDeathTokenUrl(settings.getWebViewerUrl(), webResult);
                }

                // Mark the death finished and drop the token.
                death.finalised = true;
                death.token = null;
                death.watchHost = null;
            }
            expediteReady(death.record);
            String watchCmd = result.getWatchCommand() == null || result.getWatchCommand().trim().isEmpty()
                    ? null
                    : result.getWatchCommand().trim();

            // The web link is preferred; without one the in-game watch command is used, and with neither the kill stays
            // un-linked.
            if (webUrl == null && watchCmd == null) {
                // Nothing to watch: free the victim's cooldown now.
                flow.clearCooldown(death.record.getVictimId());
            } else {
                killReplaySink.accept(
                        death.record.getVictimId(),
                        new KillReplay(death.record.getReplayId(), watchCmd, result.getExpiresAtMillis(), webUrl));
            }
            if (death.promptSent.compareAndSet(false, true)) {
                sendPrompts(death, webUrl, watchCmd);
            }
        } finally {
            // Runs on every exit, including the early return and exceptions.
            rotationHold.release(death);
        }
    }

    /**
     * Runs {@link DeathCamRecorder#requestDeathCam} at most once per death; later callers get the first outcome.
     */
    private DeathCamRecorder.DeathCamResult triggerOnce(PendingDeath death) {
        // The lock is held across the remote request, so a concurrent caller blocks and then
        // receives the same outcome. claim() flips only once, so a failed request leaves
        // triggerResult null and is never retried.
        synchronized (death) {
            if (!death.claim()) {
                return death.triggerResult;
            }
            try {
                death.triggerResult = flow.requestDeathCam(death.record);
                return death.triggerResult;
            } catch (InterruptedException interrupted) {
                // Restore the interrupt flag; a null result is treated as not allowed.
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception exception) {
                plugin.getSLF4JLogger()
                        .warn(
                                "Could not create death-cam session for {}: {}",
                                death.record.getVictimId(),
                                exception.getMessage());
                return null;
            }
        }
    }

    /**
     * Nudges the expedite hook once the death has been completed.
     */
    private void expediteReady(DeathRecord record) {
        try {
            expedite.expediteUpload();
        } catch (Throwable throwable) {
            // A failing nudge must never affect the prompt/kill-surface path.
            CaptureErrorLog.logError("DeathCamBukkitListener#expedite", throwable);
        }
    }

    /**
     * Confirms the bounded window for this token. A null minter or any exception counts as not
     * supported.
     */
    private boolean finaliseWindow(PendingDeath death, String token) {
        long deathMillis = death.record.getTimestampMillis();
        long fromMillis = Math.max(0L, deathMillis - settings.getDurationBeforeDeath().toMillis());
        long toMillis = deathMillis + settings.getDurationAfterDeath().toMillis();
        boolean supported;
        rotationHold.refresh(death, remoteOpHoldDeadline());
        try {
            supported = webLinkMinter != null
                    && webLinkMinter.supportsNamedWatchLink(death.record.getReplayId(), token, deathMillis, fromMillis, toMillis);
        } catch (Throwable throwable) {
            CaptureErrorLog.logError("DeathCamBukkitListener#finaliseWindow", throwable);
            supported = false;
        }
        if (!supported) {
            plugin.getSLF4JLogger()
                    .warn(
                            "ReplayCore could not finalise the bounded death-cam window; "
                                    + "the link will remain unavailable rather than expose the complete recording.");
        }
        return supported;
    }

    /**
     * Null for a missing or unparsable URL, since URI.create throws IllegalArgumentException on
     * bad syntax.
     */
    private static String watchHost(WatchLinkMintResult result) {
        if (result == null || result.watchUrl() == null) {
            return null;
        }
        try {
            return URI.create(result.watchUrl()).getHost();
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static WatchLinkMintResult resultForHost(String token, String watchHost) {
        if (watchHost == null) {
            return WatchLinkMintResult.tokenOnly(token);
        }
        // Falls back to a token-only result when fromCloud yields null.
        WatchLinkMintResult resolved = WatchLinkMintResult.fromCloud(token, "https://" + watchHost + "/en/watch/d/" + token);
        return resolved == null ? WatchLinkMintResult.tokenOnly(token) : resolved;
    }

    /**
     * Sends the victim (and, when enabled, the killer) a clickable prompt. The web link is preferred; otherwise the
     * watch command is run on click. With neither, nothing is sent.
     */
    private void sendPrompts(PendingDeath death, String webUrl, String watchCmd) {
        // Re-checked because both completion paths call this.
        String usableWatchCmd = watchCmd == null || watchCmd.trim().isEmpty() ? null : watchCmd;
        ClickEvent clickEvent = webUrl != null
                ? ClickEvent.openUrl(webUrl)
                : usableWatchCmd != null ? ClickEvent.runCommand(usableWatchCmd) : null;
        if (clickEvent == null) {
            return;
        }
        long beforeSeconds = settings.getDurationBeforeDeath().getSeconds();
        String victimName = death.record.getVictimName();
        String killerName = death.killer == null ? "" : death.killer.getName();
        Player victim = death.victim;
        List<ChatFormat.Run> victimLines = messages.deathVictim(victimName, killerName, beforeSeconds);
        // Each send runs on the entity's own scheduler. The online check is done there because the
        // player may have left since the death.
        scheduler.runForEntity(plugin, victim, () -> {
            if (!victim.isOnline()) {
                plugin.getSLF4JLogger().debug("Death-cam prompt skipped: victim {} is offline.", victim.getUniqueId());
                return;
            }
            victim.sendMessage(PromptComponents.build(victimLines, clickEvent));
        });

        Player killer = death.killer;
        // No killer prompt when killer messages are off, there is no killer, or the victim killed
        // themselves.
        if (!messages.killerEnabled() || killer == null || killer.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        List<ChatFormat.Run> killerLines = messages.deathKiller(victimName, killerName, beforeSeconds);
        scheduler.runForEntity(plugin, killer, () -> {
            if (!killer.isOnline()) {
                plugin.getSLF4JLogger().debug("Kill-cam prompt skipped: killer {} is offline.", killer.getUniqueId());
                return;
            }
            killer.sendMessage(PromptComponents.build(killerLines, clickEvent));
        });
    }

    /**
     * Flushes pending deaths during shutdown. Each death is processed on a daemon worker thread, and the whole drain is
     * bounded by {@code budgetMillis}; deaths left over are reported as binding on the next start.
     */
    public void drainPending(long budgetMillis) {
        // Snapshot, then clear: delayedProcess tasks still queued on the scheduler will fail their
        // pending.remove and return, so no death is processed twice.
        List<PendingDeath> list = new ArrayList<>(pending);
        pending.clear();
        if (list.isEmpty()) {
            return;
        }
        // A negative budget counts as zero, so the first iteration reports the budget as spent and
        // stops.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, budgetMillis));
        // Processing can block, so it runs on a daemon worker and the wait is bounded by the deadline.
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "replaycore-deathcam-drain");
                thread.setDaemon(true);
                return thread;
            }
        });
        try {
            int completed = 0;
            for (PendingDeath death : list) {
                long remaining = deadlineNanos - System.nanoTime();
                if (remaining <= 0L) {
                    plugin.getSLF4JLogger()
                            .warn(
                                    "ReplayCore death-cam shutdown drain hit its time budget; {} "
                                            + "unregistered death(s) will bind on the next start.",
                                            list.size() - completed);
                    break;
                }
                Future<?> processed = executor.submit(() -> {
                    rotationHold.refresh(death, remoteOpHoldDeadline());
                    DeathCamRecorder.DeathCamResult result = triggerOnce(death);
                    if (result != null && result.isAllowed()) {
                        completeDeath(death, result);
                    } else {
                        rotationHold.release(death);
                    }
                });
                try {
                    processed.get(remaining, TimeUnit.NANOSECONDS);
                    completed++;
                } catch (TimeoutException timeout) {
                    // Interrupts the blocked worker; later deaths in the list are not attempted.
                    processed.cancel(true);
                    plugin.getSLF4JLogger()
                            .warn("ReplayCore death-cam shutdown drain timed out registering a death; "
                                    + "it will bind on the next start.");
                    break;
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (ExecutionException failed) {
                    // A failed death is logged and the drain moves on; it does not count as
                    // completed.
                    CaptureErrorLog.logError("DeathCamBukkitListener#drainPending",
                            failed.getCause() == null ? failed : failed.getCause());
                }
            }
            if (completed > 0) {
                plugin.getSLF4JLogger()
                        .info("ReplayCore death-cam shutdown drain flushed {} pending death(s).", completed);
            }
        } finally {
            // Interrupts any task still running when the loop exits early.
            executor.shutdownNow();
        }
    }

    /**
     * Per-death processing state.
     */
    private static final class PendingDeath {
        final DeathRecord record;
        final Player victim;
        final Player killer;
        final AtomicBoolean claimed = new AtomicBoolean(false);
        final AtomicBoolean promptSent = new AtomicBoolean(false);
        volatile String token;
        volatile String watchHost;
        /**
         * Read and written only while holding this object's lock, so it needs no volatile.
         */
        boolean finalised;
        volatile DeathCamRecorder.DeathCamResult triggerResult;

        PendingDeath(final DeathRecord record, final Player victim, final Player killer) {
            this.record = record;
            this.victim = victim;
            this.killer = killer;
        }

        boolean claim() {
            return claimed.compareAndSet(false, true);
        }
    }
}
