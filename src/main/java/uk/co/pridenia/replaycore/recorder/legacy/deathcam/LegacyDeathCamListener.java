package uk.co.pridenia.replaycore.recorder.legacy.deathcam;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.internal.legacy.ChatComponentBuilder;
import uk.co.pridenia.replaycore.internal.legacy.DeathCamSettings;
import uk.co.pridenia.replaycore.internal.legacy.ExpiryObserver;
import uk.co.pridenia.replaycore.internal.legacy.KillRecord;
import uk.co.pridenia.replaycore.internal.legacy.ReplaySessionFlow;
import uk.co.pridenia.replaycore.internal.legacy.WatchLinkMinter;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.DeathCamWebPrompt;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.ChatFormat;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.legacy.ReplayLog;
import uk.co.pridenia.replaycore.recorder.legacy.integrations.KillReplay;

/**
 * Death-cam glue for the legacy lane: on a player death it builds a {@link KillRecord}, waits for
 * the post-death window, asks {@link ReplaySessionFlow} for the death-cam, mints and finalises a
 * web link when a minter is set, records the kill replay and sends the victim (and the killer)
 * a clickable prompt. Remote work runs off the main thread; prompts are sent on it.
 */
public final class LegacyDeathCamListener implements Listener {

    /** Grace added on top of the hold deadlines. */
    private static final long HOLD_GRACE_MILLIS = 5_000L;

    private final JavaPlugin plugin;
    private final DeathCamSettings settings;
    private final ReplaySessionFlow flow;
    private final Supplier<UUID> sessionIdSupplier;
    private final BiConsumer<UUID, KillReplay> killReplaySink;
    /** Null when no web links can be minted; the watch command is then the only link. */
    private final WatchLinkMinter minter;
    private final CloudClipJobProcessor.ExpediteHook expedite;
    /** Holds the recording segment while a death's remote operations may still run. */
    private final ExpiryObserver holds;
    private final long linkTimeoutMillis;
    private final RecorderMessages messages;
    private final Set<PendingDeath> pending = ConcurrentHashMap.newKeySet();

    public LegacyDeathCamListener(JavaPlugin plugin,
                                  DeathCamSettings settings,
                                  ReplaySessionFlow flow,
                                  Supplier<UUID> sessionIdSupplier,
                                  BiConsumer<UUID, KillReplay> killReplaySink,
                                  WatchLinkMinter minter,
                                  CloudClipJobProcessor.ExpediteHook expedite,
                                  ExpiryObserver holds,
                                  long linkTimeoutMillis,
                                  RecorderMessages messages) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.flow = Objects.requireNonNull(flow, "flow");
        this.sessionIdSupplier = Objects.requireNonNull(sessionIdSupplier, "sessionIdSupplier");
        this.killReplaySink = Objects.requireNonNull(killReplaySink, "killReplaySink");
        this.minter = minter;
        this.expedite = expedite == null ? () -> { } : expedite;
        this.holds = holds == null ? ExpiryObserver.NOOP : holds;
        this.linkTimeoutMillis = Math.max(0L, linkTimeoutMillis);
        this.messages = messages == null ? RecorderMessages.defaults() : messages;
    }

    /**
     * MONITOR runs after every other handler, so the record reflects the death's final state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        try {
            if (!settings.isEnabled()) {
                return;
            }
            final Player victim = event.getEntity();
            final UUID sessionId = sessionIdSupplier.get();
            // Without a live recording session nothing is recorded, held or scheduled.
            if (sessionId == null) {
                return;
            }
            final Player killer = victim.getKiller();
            final Location location = victim.getLocation();
            final KillRecord record = new KillRecord(
                    victim.getUniqueId(),
                    victim.getName(),
                    killer == null ? null : killer.getUniqueId(),
                    killer == null ? null : killer.getName(),
                    System.currentTimeMillis(),
                    settings.getPreviousRoute(),
                    sessionId,
                    settings.getDefaultRoute(),
                    location == null ? Double.NaN : location.getX(),
                    location == null ? Double.NaN : location.getZ());
            final PendingDeath death = new PendingDeath(record, victim, killer);
            pending.add(death);
            final long afterMillis = settings.getDurationAfterDeath().toMillis();
            // 50 ms per tick; a window under one tick still waits one.
            final long delayTicks = Math.max(1L, afterMillis / 50L);
            // The segment is held for the death's whole deferred lifetime: twice the post-death
            // window plus the link timeout (at least 30 s), plus the grace.
            final long holdMillis = Math.max(30_000L, 2L * (afterMillis + linkTimeoutMillis));
            holds.onAdded(death, record.getTimestampMillis() + holdMillis + HOLD_GRACE_MILLIS);
            try {
                plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                    if (pending.remove(death)) {
                        process(death);
                    }
                }, delayTicks);
            } catch (RuntimeException scheduling) {
                if (pending.remove(death)) {
                    holds.onRemoved(death);
                }
                throw scheduling;
            }
        } catch (Throwable throwable) {
            ReplayLog.logErrorOnce("LegacyDeathCamListener#onPlayerDeath", throwable);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            flow.clearCooldown(event.getPlayer().getUniqueId());
        } catch (Throwable throwable) {
            ReplayLog.logErrorOnce("LegacyDeathCamListener#onPlayerQuit", throwable);
        }
    }

    /**
     * Requests the death-cam, mints and finalises the web link, records the kill replay and sends
     * the prompts. The hold is released on every exit.
     */
    private void process(PendingDeath death) {
        if (!death.claimed.compareAndSet(false, true)) {
            return;
        }
        try {
            holds.onReplaced(death, remoteOpDeadline());
            final ReplaySessionFlow.SessionHandle handle;
            try {
                handle = flow.requestDeathCam(death.record);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception exception) {
                plugin.getLogger().warning("Could not create death-cam session for "
                        + death.record.getVictimId() + ": " + exception.getMessage());
                return;
            }
            if (handle == null || !handle.isAvailable()) {
                return;
            }
            final String webUrl = mintWebUrl(death);
            expedite(death);
            final String watchCmd = handle.getCommand() == null || handle.getCommand().trim().isEmpty()
                    ? null
                    : handle.getCommand().trim();
            // The web link is preferred; without one the in-game watch command is used, and with
            // neither the kill stays un-linked and the victim's cooldown is freed.
            if (webUrl == null && watchCmd == null) {
                flow.clearCooldown(death.record.getVictimId());
                return;
            }
            killReplaySink.accept(death.record.getVictimId(),
                    new KillReplay(death.record.getReplayId().toString(), watchCmd, handle.getExpiresAt(), webUrl));
            sendPrompts(death, webUrl, watchCmd);
        } catch (Throwable throwable) {
            ReplayLog.logErrorOnce("LegacyDeathCamListener#process", throwable);
        } finally {
            holds.onRemoved(death);
        }
    }

    /**
     * Mints a link to the death window and finalises the bounded window; the link is only exposed
     * once the window is accepted. Null without a minter or when either step fails.
     */
    private String mintWebUrl(PendingDeath death) {
        if (minter == null) {
            return null;
        }
        final UUID sessionId = death.record.getReplayId();
        final long deathMillis = death.record.getTimestampMillis();
        final long fromMillis = Math.max(0L, deathMillis - settings.getDurationBeforeDeath().toMillis());
        final long toMillis = deathMillis + settings.getDurationAfterDeath().toMillis();
        holds.onReplaced(death, remoteOpDeadline());
        final WatchLinkMintResult minted = minter.mintLink(sessionId, deathMillis, fromMillis, toMillis);
        if (minted == null || minted.token() == null) {
            return null;
        }
        holds.onReplaced(death, remoteOpDeadline());
        if (!minter.finaliseWindow(sessionId, minted.token(), deathMillis, fromMillis, toMillis)) {
            plugin.getLogger().warning("ReplayCore could not finalise the bounded death-cam window; "
                    + "the link will remain unavailable rather than expose the complete recording.");
            return null;
        }
        return DeathCamWebPrompt.preferredDeathTokenUrl(settings.getUrlTemplate(), minted);
    }

    /** Deadline for the hold around a remote operation: now plus half the link timeout plus the grace. */
    private long remoteOpDeadline() {
        return System.currentTimeMillis() + linkTimeoutMillis / 2L + HOLD_GRACE_MILLIS;
    }

    private void expedite(PendingDeath death) {
        try {
            expedite.expediteUpload();
        } catch (Throwable throwable) {
            // A failing nudge must never affect the prompt/kill-replay path.
            ReplayLog.logErrorOnce("LegacyDeathCamListener#expedite", throwable);
        }
    }

    /**
     * Sends the victim (and, when enabled, the killer) a clickable prompt on the main thread: the
     * web link when there is one, else the watch command run on click.
     */
    private void sendPrompts(PendingDeath death, String webUrl, String watchCmd) {
        final ClickEvent click = webUrl != null
                ? new ClickEvent(ClickEvent.Action.OPEN_URL, webUrl)
                : new ClickEvent(ClickEvent.Action.RUN_COMMAND, watchCmd);
        final long beforeSeconds = settings.getBeforeSeconds();
        final String victimName = death.record.getVictimName();
        final String killerName = death.killer == null ? "" : death.killer.getName();
        final List<ChatFormat.Run> victimLines = messages.deathVictim(victimName, killerName, beforeSeconds);
        final Player killer = death.killer;
        final boolean toKiller = messages.killerEnabled() && killer != null
                && !killer.getUniqueId().equals(death.victim.getUniqueId());
        final List<ChatFormat.Run> killerLines = toKiller
                ? messages.deathKiller(victimName, killerName, beforeSeconds)
                : null;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            send(death.victim, victimLines, click, webUrl);
            if (killerLines != null) {
                send(killer, killerLines, click, webUrl);
            }
        });
    }

    /** Clickable via the bungee chat API, falling back to plain text with the link. */
    private void send(Player player, List<ChatFormat.Run> lines, ClickEvent click, String webUrl) {
        if (!player.isOnline()) {
            return;
        }
        try {
            player.spigot().sendMessage(ChatComponentBuilder.toComponents(lines, click));
        } catch (Throwable unsupported) {
            player.sendMessage(ChatColor.AQUA + ChatFormat.plain(lines) + (webUrl == null ? "" : ": " + webUrl));
        }
    }

    /**
     * Flushes pending deaths during shutdown. Each death is processed on a daemon worker thread and
     * the whole drain is bounded by {@code budgetMillis}.
     */
    public void drainPending(long budgetMillis) {
        // Snapshot, then clear: delayed tasks still queued fail their pending.remove and return,
        // so no death is processed twice.
        final List<PendingDeath> list = new ArrayList<>(pending);
        pending.clear();
        if (list.isEmpty()) {
            return;
        }
        final long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, budgetMillis));
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "replaycore-deathcam-drain");
            thread.setDaemon(true);
            return thread;
        });
        try {
            int completed = 0;
            for (PendingDeath death : list) {
                final long remaining = deadlineNanos - System.nanoTime();
                if (remaining <= 0L) {
                    plugin.getLogger().warning("ReplayCore death-cam shutdown drain hit its time budget; "
                            + (list.size() - completed) + " death(s) were not processed.");
                    break;
                }
                final Future<?> processed = executor.submit(() -> process(death));
                try {
                    processed.get(remaining, TimeUnit.NANOSECONDS);
                    completed++;
                } catch (TimeoutException timeout) {
                    processed.cancel(true);
                    plugin.getLogger().warning("ReplayCore death-cam shutdown drain timed out processing a death.");
                    break;
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (ExecutionException failed) {
                    ReplayLog.logErrorOnce("LegacyDeathCamListener#drainPending",
                            failed.getCause() == null ? failed : failed.getCause());
                }
            }
            if (completed > 0) {
                plugin.getLogger().info("ReplayCore death-cam shutdown drain flushed " + completed + " pending death(s).");
            }
        } finally {
            executor.shutdownNow();
        }
    }

    /** Per-death processing state. */
    private static final class PendingDeath {
        final KillRecord record;
        final Player victim;
        final Player killer;
        final AtomicBoolean claimed = new AtomicBoolean(false);

        PendingDeath(KillRecord record, Player victim, Player killer) {
            this.record = record;
            this.victim = victim;
            this.killer = killer;
        }
    }
}
