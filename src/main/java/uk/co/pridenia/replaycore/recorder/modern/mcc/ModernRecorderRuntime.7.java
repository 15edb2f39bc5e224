package uk.co.pridenia.replaycore.recorder.modern.mcc;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreClipApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreExternalSubjectApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreMatchApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayOperationResult;
import uk.co.pridenia.replaycore.internal.modern.mcc.cs;
import uk.co.pridenia.replaycore.internal.modern.mcc.cu;
import uk.co.pridenia.replaycore.internal.modern.mcc.cv;
import uk.co.pridenia.replaycore.internal.modern.mcc.dp;
import uk.co.pridenia.replaycore.internal.modern.mcc.dy;
import uk.co.pridenia.replaycore.internal.modern.mcc.eb;
import uk.co.pridenia.replaycore.internal.modern.mcc.fo;
import uk.co.pridenia.replaycore.internal.modern.mcc.gn;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.id;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.AnticheatConfig;
import uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.AnticheatFlag;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * Recorder runtime that wires on-demand clips and match scopes onto the Bukkit services, commands
 * and events of the host plugin.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    /** TickWallIndex capacity — ~30 min at 20 TPS. */
    private static final int TICK_WALL_INDEX_CAPACITY = 36_000;

    /**
     * Plugin that owns the registered services, listeners, scheduled deliveries and the command.
     */
    private final JavaPlugin host;
    /** Recording coordinator. */
    private ar coordinator;
    /** Cloud upload client. Null when uploads are off (clips are then unavailable). */
    private eb cloudClient;
    /** Cloud recorder config. Null when uploads are off (match scopes are then unavailable). */
    private cs cloudRecorderConfig;
    /** Scheduler used to deliver clip results to players. */
    private ia platformScheduler;
    /** Shared on-demand {@code /replay save|start|stop} engine. Null when on-demand
     *  clips are off (disabled by config or no cloud upload). */
    private ClipCommandCore clipCommandCore;
    /** Queue of saved clip jobs handed to the cloud clip processor. */
    private ClipJobQueue clipJobQueue;
    /** Per-player clip boundary markers for {@code /replay start} / {@code /replay stop}. */
    private ClipMarkerRegistry clipMarkers;
    /** Tick-to-wall-millis index used by on-demand clips. */
    private TickWallIndex clipTickWallIndex;
    /** Clip cooldowns, scoped per requester or per target. */
    private ClipCooldowns clipCooldowns;
    /** Per-player join time in millis. */
    private final ConcurrentHashMap<UUID, Long> clipJoinTimes = new ConcurrentHashMap<>();
    /** Sentinel requester id for the {@code /replay} console path (never a real player). */
    private static final UUID CONSOLE_CLIP_REQUESTER = new UUID(0L, 0L);
    /** Match scope registry, service-registered as {@link ReplayCoreMatchApi}. */
    private gn scopeRegistry;
    private fo externalSubjects;
    /** On-disk match-scope outbox. Null only when cloud uploads are unavailable. */
    private dp scopeOutbox;
    /** Catalog producer, service-registered as {@link ReplayCatalogApi}. */
    private uk.co.pridenia.replaycore.internal.modern.mcc.bl catalogApi;
    /** In-process API that receives the clip, match and external subject facades. */
    private StandardReplayCoreApi devApi;
    /**
     * Until it is changed, status reports built from this value carry "unknown".
     */
    private String statusServerId = "unknown";

    /**
     * Command whose execution is delegated to sourceReplaysCommand. It reports host as its owning
     * plugin.
     */
    private final class c extends Command implements PluginIdentifiableCommand {
        c(String name) {
            super(name);
        }

        @Override
        public boolean execute(
                CommandSender sender, String commandLabel, String[] arguments) {
            return sourceReplaysCommand.a(sender, arguments);
        }

        @Override
        public Plugin getPlugin() {
            return host;
        }
    }

    /**
     * {@code /replay save|start|stop} — thin Bukkit adapter. Resolves the optional
     * {@code <target> [target|length]} against online players and maps the console sender to a
     * fixed sentinel requester, then delegates every rule to the shared {@link ClipCommandCore}.
     * Any subcommand other than save or start is handled as stop.
     */
    private boolean dispatchClip(CommandSender sender, String subcommand, String[] args) {
        // Every path returns true. Refusals and outcomes are reported to the sender as messages.
        if (clipCommandCore == null) {
            sender.sendMessage(recorderMessages().clipUnavailable());
            return true;
        }
        ClipCommandCore.Outbox out = new ClipCommandCore.Outbox() {
            @Override public void info(String message) {
                sender.sendMessage(ChatColor.GRAY + message);
            }

            @Override public void error(String message) {
                sender.sendMessage(ChatColor.YELLOW + message);
            }
        };
        ClipCommandCore.TargetResolver resolver = new ClipCommandCore.TargetResolver() {
            @Override public ClipCommandCore.ClipTarget self() {
                return sender instanceof Player player ? clipTargetFor(player) : null;
            }

            @Override public ClipCommandCore.ClipTarget byName(String name) {
                Player player = getServer().getPlayerExact(name);
                return player == null ? null : clipTargetFor(player);
            }
        };
        // All console senders share one requester id, so they also share any per-requester state
        // the core keeps, such as requester-scoped cooldowns and per-requester queue limits.
        UUID requesterId = sender instanceof Player player ? player.getUniqueId() : CONSOLE_CLIP_REQUESTER;
        String requesterName = sender.getName();

        if ("save".equals(subcommand)) {
            // The ".others" permission implies ".self". A sender holding only the others
            // permission may still clip themselves.
            boolean canTarget = sender.hasPermission("replaycore.clip.save.others");
            boolean canSelf = sender.hasPermission("replaycore.clip.save.self") || canTarget;
            if (!canSelf) {
                out.error("You do not have permission to save clips.");
                return true;
            }
            // args[0] is the subcommand. A target and a duration are optional, and each is null
            // when not supplied.
            String targetName = args.length >= 2 ? args[1] : null;
            String durationToken = args.length >= 3 ? args[2] : null;
            clipCommandCore.save(requesterId, requesterName, canTarget,
                    targetName, durationToken, resolver, out);
            return true;
        }
        if ("start".equals(subcommand)) {
            boolean canTarget = sender.hasPermission("replaycore.clip.start.others");
            boolean canSelf = sender.hasPermission("replaycore.clip.start.self") || canTarget;
            if (!canSelf) {
                out.error("You do not have permission to start clips.");
                return true;
            }
            String targetName = args.length >= 2 ? args[1] : null;
            clipCommandCore.clipStart(requesterId, requesterName, canTarget,
                    targetName, resolver, out);
            return true;
        }
        // Every subcommand that is neither save nor start is checked against the stop permissions.
        boolean canTarget = sender.hasPermission("replaycore.clip.stop.others");
        boolean canSelf = sender.hasPermission("replaycore.clip.stop.self") || canTarget;
        if (!canSelf) {
            out.error("You do not have permission to stop clips.");
            return true;
        }
        String targetName = args.length >= 2 ? args[1] : null;
        clipCommandCore.clipStop(requesterId, requesterName, canTarget,
                targetName, resolver, out);
        return true;
    }

    /** Builds a command-surface target for an online player (join time sentinel when unknown). */
    private ClipCommandCore.ClipTarget clipTargetFor(Player player) {
        // -1 marks a player with no recorded join time.
        long joinedAt = clipJoinTimes.getOrDefault(player.getUniqueId(), Long.valueOf(-1L));
        return new ClipCommandCore.ClipTarget(player.getUniqueId(), player.getName(), joinedAt);
    }

    /** Builds an API target for a player id; null when the player is not online. */
    private ClipCommandCore.ClipTarget resolveClipTarget(UUID targetUuid) {
        // getPlayer resolves only players who are currently online. A null id short-circuits to
        // "not online".
        Player player = targetUuid == null ? null : getServer().getPlayer(targetUuid);
        return player == null ? null : clipTargetFor(player);
    }

    /** Name recorded for an API requester; a fixed label when the requester is not an online player. */
    private String clipRequesterName(UUID requesterUuid) {
        Player requester = requesterUuid == null ? null : getServer().getPlayer(requesterUuid);
        return requester == null ? "ReplayCore API" : requester.getName();
    }

    /** Reads the anticheat opt-in + scopes from the {@code anticheat} config section. */
    private AnticheatConfig parseAnticheatConfig() {
        ConfigurationSection section = getConfig().getConfigurationSection("anticheat");
        if (section == null) {
            // With no anticheat section, defaults apply. When the section exists but has no
            // "enabled" key, enabled is taken as true.
            return AnticheatConfig.defaults();
        }
        return AnticheatConfig.parse(
                section.getBoolean("enabled", true),
                section.getMapList("scopes"),
                message -> getSLF4JLogger().warn(message));
    }

    /**
     * Server-initiated clip for an anticheat flag: saves the flagged player's trailing play
     * through the same {@link ClipCommandCore#saveDirect} the API uses.
     *
     * @param durationSeconds whole seconds of trailing play to preserve
     */
    private void triggerAnticheatClip(AnticheatFlag flag, int durationSeconds) {
        // The field is read once so the null check and the call use the same instance.
        ClipCommandCore core = clipCommandCore;
        if (core == null || flag == null) {
            return;
        }
        UUID playerUuid = flag.playerUuid();
        if (playerUuid == null) {
            return;
        }
        ClipCommandCore.ClipTarget target = resolveClipTarget(playerUuid);
        if (target == null) {
            return;
        }
        // Seconds become millis in long arithmetic, so a large int does not overflow. For example,
        // 30 s gives 30_000 ms. The flagged player is passed as the requester as well as the
        // target.
        core.saveDirect(playerUuid, "ReplayCore anticheat", target, durationSeconds * 1000L);
    }

    /**
     * Wires on-demand {@code /replay save|start|stop}: the shared command core, the
     * {@link ClipJobQueue} that processes saved clips and delivers the web link, the clip API
     * service and the join/quit bookkeeping it needs. Disabled (with an info log) when
     * {@code clip.enabled=false} or the server has no cloud upload.
     */
    private void configureClips() {
        // Clips are on unless clip.enabled is explicitly false.
        if (!getConfig().getBoolean("clip.enabled", true)) {
            getSLF4JLogger().info("ReplayCore on-demand clips are disabled in config (clip.enabled=false).");
            return;
        }
        final eb uploader = cloudClient;
        if (uploader == null) {
            getSLF4JLogger().info("ReplayCore on-demand clips need cloud upload; clips are unavailable on this server.");
            return;
        }

        // Register the tick->wall index on the current session.
        ensureClipTickWallIndex();

        // Durations and cooldowns are configured in seconds and kept in millis.
        long maxMediaMillis = Math.max(1L,
                getConfig().getLong("clip.max-duration-seconds", 120L)) * 1000L;
        // A negative minimum is clamped to 0. The maximum above is clamped to at least 1 s, so a
        // configured 0 becomes 1_000 ms.
        long minMediaMillis = Math.max(0L,
                getConfig().getLong("clip.min-duration-seconds", 3L)) * 1000L;
        long saveCooldownMillis = Math.max(0L,
                getConfig().getLong("clip.cooldown.save-seconds", 15L)) * 1000L;
        long startCooldownMillis = Math.max(0L,
                getConfig().getLong("clip.cooldown.start-seconds", 5L)) * 1000L;
        long stopCooldownMillis = Math.max(0L,
                getConfig().getLong("clip.cooldown.stop-seconds", 15L)) * 1000L;
        // Only "target", in any case, selects TARGET. Any other value, including a typo, falls
        // back to REQUESTER.
        ClipCooldowns.Scope cooldownScope = "target".equalsIgnoreCase(
                getConfig().getString("clip.cooldown.scope", "requester"))
                ? ClipCooldowns.Scope.TARGET
                : ClipCooldowns.Scope.REQUESTER;
        // The queue capacity and the per-requester cap are each at least 1, whatever the config
        // says.
        int queueCapacity = Math.max(1, getConfig().getInt("clip.queue.capacity", 32));
        int perRequesterCap = Math.max(1, getConfig().getInt("clip.queue.max-per-requester", 2));

        // clip.replace-on-double-start, default false.
        boolean replaceOnDoubleStart = getConfig().getBoolean("clip.replace-on-double-start", false);
        // Markers and cooldowns both measure time with the wall clock.
        clipMarkers = new ClipMarkerRegistry(System::currentTimeMillis, replaceOnDoubleStart);
        clipCooldowns = new ClipCooldowns(System::currentTimeMillis,
                cooldownScope, saveCooldownMillis, startCooldownMillis, stopCooldownMillis);

        // Mints the clip's watch link through the cloud client; null on any failure.
        CloudClipJobProcessor.Minter minter = (sourceArchiveId, startTick, endExclusiveTick,
                startWallMillis, endWallMillis, requesterName) -> {
            try {
                return uploader.a(sourceArchiveId, startTick, endExclusiveTick,
                        startWallMillis, endWallMillis, requesterName);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored so the calling thread still sees it. Returning
                // null tells the processor that minting failed.
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception e) {
                getSLF4JLogger().warn(
                        "ReplayCore could not mint a clip web link ({}); the requester is told to retry.",
                        e.getMessage());
                return null;
            }
        };
        // Platform delivery: schedule the result onto the server, then message the requester if
        // still online, else log it.
        RecorderMessages messages = recorderMessages();
        CloudClipJobProcessor.Delivery delivery = new CloudClipJobProcessor.Delivery() {
            @Override public void deliverLink(UUID requesterId, String clipName, String url) {
                // Results are handed back on the platform scheduler before the Player API is
                // touched.
                platformScheduler.a(host, () -> {
                    // The requester may have left since asking. The console sentinel does not
                    // match an online player either, so in both cases the result goes to the log
                    // instead.
                    Player player = getServer().getPlayer(requesterId);
                    if (player != null) {
                        player.sendMessage(id.a(messages.clipSaved(clipName),
                                ClickEvent.openUrl(url)));
                    } else {
                        getSLF4JLogger().info("ReplayCore clip of {} ready: {}", clipName, url);
                    }
                });
            }

            @Override public void deliverFailure(UUID requesterId, String clipName) {
                platformScheduler.a(host, () -> {
                    Player player = getServer().getPlayer(requesterId);
                    if (player != null) {
                        player.sendMessage(id.a(messages.clipFailed(clipName), null));
                    } else {
                        getSLF4JLogger().warn(
                                "ReplayCore could not create a watch link for the clip of {}; retry required.",
                                clipName);
                    }
                });
            }
        };
        // Lets the processor ask the coordinator to expedite the source archive.
        CloudClipJobProcessor.ExpediteHook expedite = () -> {
            // The coordinator is read each time the hook runs, not captured, so the hook follows
            // whichever coordinator is current. If there is none, it does nothing.
            ar current = coordinator;
            if (current != null) {
                current.c();
            }
        };
        String viewerBase = stringSetting("replays.web-viewer-url", "https://replaycore.com/en/replays/{id}");
        CloudClipJobProcessor processor =
                new CloudClipJobProcessor(minter, delivery, viewerBase, expedite);

        clipJobQueue = new ClipJobQueue(queueCapacity, perRequesterCap, processor,
                message -> getSLF4JLogger().warn("ReplayCore clip job failed: {}", message));

        // The session id is resolved each time it is asked for. It is null whenever there is no
        // coordinator, no live session or no session id.
        Supplier<String> sessionIdSupplier = () -> {
            ar current = coordinator;
            ap session = current == null ? null : current.a();
            UUID sessionId = session == null ? null : session.o();
            return sessionId == null ? null : sessionId.toString();
        };
        clipCommandCore = new ClipCommandCore(maxMediaMillis, minMediaMillis,
                System::currentTimeMillis, clipJobQueue, clipMarkers, clipCooldowns,
                sessionIdSupplier, commandMessages(), clipTickWallIndex);
        // A final local lets the anonymous API class capture the core.
        ClipCommandCore core = clipCommandCore;
        ReplayCoreClipApi clipApi = new ReplayCoreClipApi() {
            @Override
            public SaveResult saveClip(UUID requester, UUID target, Duration duration) {
                // A null or negative duration is passed on as 0. What 0 means is decided by
                // saveDirect.
                long durationMillis = duration == null ? 0L : Math.max(0L, duration.toMillis());
                // The requester name is looked up when the call is made. An offline requester is
                // labelled "ReplayCore API", and an offline target reaches the core as null.
                return ClipCommandCore.toApi(core.saveDirect(
                        requester, clipRequesterName(requester),
                        resolveClipTarget(target), durationMillis));
            }

            @Override
            public StartResult startClip(UUID requester, UUID target) {
                return ClipCommandCore.toApi(core.clipStartDirect(
                        requester, resolveClipTarget(target)));
            }

            @Override
            public StopResult stopClip(UUID requester, UUID target) {
                return ClipCommandCore.toApi(core.clipStopDirect(
                        requester, clipRequesterName(requester), resolveClipTarget(target)));
            }
        };
        getServer().getServicesManager().register(ReplayCoreClipApi.class, clipApi, host,
                ServicePriority.Normal);
        // Without devApi, the clip API is reachable only through the services manager.
        if (devApi != null) {
            devApi.attachClips(clipApi);
        }

        // Join/quit bookkeeping: record join times and clear per-player clip state on quit.
        getServer().getPluginManager().registerEvents(new Listener() {
            // MONITOR priority makes this run after other handlers. It only records state and
            // never changes the event.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onJoin(PlayerJoinEvent event) {
                clipJoinTimes.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
            }

            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(PlayerQuitEvent event) {
                java.util.UUID playerId = event.getPlayer().getUniqueId();
                clipJoinTimes.remove(playerId);
                // The fields are read into locals so each null check and its use see the same
                // instance.
                ClipCooldowns liveCooldowns = clipCooldowns;
                ClipMarkerRegistry liveMarkers = clipMarkers;
                if (liveCooldowns != null) {
                    liveCooldowns.evict(playerId);
                }
                if (liveMarkers != null) {
                    liveMarkers.evictPlayer(playerId);
                }
            }
        }, host);
        // Players already online when clips are enabled never fire a join event, so they are
        // seeded with the enable time. The listener is registered first and putIfAbsent is used,
        // so a join recorded by the listener in the meantime is not overwritten.
        long enableMillis = System.currentTimeMillis();
        for (Player online : getServer().getOnlinePlayers()) {
            clipJoinTimes.putIfAbsent(online.getUniqueId(), enableMillis);
        }

        getSLF4JLogger().info("ReplayCore on-demand clips enabled (max {}s, cooldowns save/start/stop {}/{}/{}s).",
                maxMediaMillis / 1000L, saveCooldownMillis / 1000L,
                startCooldownMillis / 1000L, stopCooldownMillis / 1000L);
    }

    /**
     * Wires match-scoped capture behind the {@code network-integration.enabled} gate: the scope
     * outbox, the status source, the bounded {@link gn} registry, the optional external subject
     * facade and the catalog producer. Disabled when {@code network-integration.enabled=false}
     * or the server has no cloud uploads.
     */
    private void configureMatchScopes() {
        if (!getConfig().getBoolean("network-integration.enabled", true)) {
            getSLF4JLogger().info(
                    "ReplayCore network-integration match scopes are disabled in config (network-integration.enabled=false).");
            return;
        }
        final cs credential = cloudRecorderConfig;
        if (credential == null) {
            getSLF4JLogger().info(
                    "ReplayCore network-integration match scopes need cloud upload; they are unavailable on this server.");
            return;
        }
        // Host classification policies from the "policies" section; problems are logged as warnings.
        at policies = at.a(
                getConfig().getConfigurationSection("policies"),
                message -> getSLF4JLogger().warn(message));
        // Scope outbox stored under the data folder's "scope-outbox" directory.
        dp scopeOutboxInstance = new dp(
                getDataFolder().toPath().resolve("scope-outbox"),
                message -> getSLF4JLogger().warn(message));
        scopeOutboxInstance.a(credential);
        scopeOutboxInstance.a();
        scopeOutbox = scopeOutboxInstance;
        cv statusUploader = new cv(credential);
        // The id is copied into a local before the lambda is built, so the status source keeps the
        // value statusServerId had at this moment. Later assignments to the field do not reach a
        // source that is already wired.
        String serverId = statusServerId;
        as statusSource = new as(
                statusUploader, () -> serverId, policies::a);
        aw scopeScheduler = new aw(
                this::resolveScopeCumulativeTick,
                this::resolveScopeArchiveId,
                this::resolveScopeSegmentLocalTick,
                this::resolveScopeSegmentFirstTick);
        // Every bound and worker count below is clamped to at least 1.
        int maxOpenScopes = Math.max(1, getConfig().getInt("network-integration.max-open-scopes", 256));
        // Bounded finalise workers:
        int finaliseWorkers = Math.max(1, getConfig().getInt("network-integration.finalise-workers", 4));
        int finaliseQueueCapacity = Math.max(
                1, getConfig().getInt("network-integration.finalise-queue-capacity", 256));
        // Bounded scope-start workers:
        int scopeStartWorkers = Math.max(1, getConfig().getInt("network-integration.scope-start-workers", 2));
        int scopeStartQueueCapacity = Math.max(
                1, getConfig().getInt("network-integration.scope-start-queue-capacity", 128));
        gn registry = gn.a()
                .a(scopeScheduler)
                .a(statusSource)
                .a(new cu(statusUploader))
                .a(scopeOutboxInstance)
                .a((Consumer<ReplayOperationResult>) result -> {
                    // devApi is read when the callback fires and may be null. In that case the
                    // result is dropped.
                    StandardReplayCoreApi api = devApi;
                    if (api != null) {
                        api.fireAssetReady(result);
                    }
                })
                .b(result -> {
                    StandardReplayCoreApi api = devApi;
                    if (api != null) {
                        api.fireAssetFailed(result);
                    }
                })
                .a((Runnable) () -> {
                    ar current = coordinator;
                    if (current != null) {
                        current.d();
                    }
                })
                .c(message -> getSLF4JLogger().warn("ReplayCore match scope: {}", message))
                .a(maxOpenScopes)
                .e(finaliseWorkers)
                .f(finaliseQueueCapacity)
                .g(scopeStartWorkers)
                .h(scopeStartQueueCapacity)
                .a();
        scopeRegistry = registry;
        getServer().getServicesManager().register(ReplayCoreMatchApi.class, registry, host,
                ServicePriority.Normal);
        if (devApi != null) {
            devApi.attachMatches(registry);
        }

        // The session is sampled once here. If none is live at this point, this method never
        // registers the external subject facade.
        ar current = coordinator;
        ap session = current == null ? null : current.a();
        // The external subject facade is only registered when a session is live.
        if (devApi != null && session != null) {
            fo subjects = new fo(
                    registry,
                    session.c(),
                    () -> {
                        // The tick is re-read from the current coordinator on every call. It is 0
                        // when no session is live.
                        ar liveCoordinator = coordinator;
                        ap liveSession = liveCoordinator == null
                                ? null
                                : liveCoordinator.a();
                        return liveSession == null ? 0L : liveSession.currentTick();
                    },
                    statusUploader);
            externalSubjects = subjects;
            devApi.attachExternalSubjects(subjects);
            getServer().getServicesManager().register(
                    ReplayCoreExternalSubjectApi.class,
                    subjects,
                    host,
                    ServicePriority.Normal);
        }

        dy producer = new dy(credential);
        uk.co.pridenia.replaycore.internal.modern.mcc.bl catalog =
                new uk.co.pridenia.replaycore.internal.modern.mcc.bl(producer);
        catalogApi = catalog;
        getServer().getServicesManager().register(ReplayCatalogApi.class, catalog, host,
                ServicePriority.Normal);

        // "post-match" is a fixed literal in this log line and is not read from config.
        getSLF4JLogger().info(
                "ReplayCore network-integration match scopes enabled (max-open-scopes={}, default policy '{}').",
                maxOpenScopes, "post-match");
    }

    /**
     * Creates the on-demand-clip tick↔wall index once and registers it on the current session,
     * if there is one.
     */
    private void ensureClipTickWallIndex() {
        // The index is created once and reused. Its capacity of 36_000 ticks equals 20 ticks/s ×
        // 60 s × 30 min. It is registered again on whatever session is current each time this
        // runs.
        if (clipTickWallIndex == null) {
            clipTickWallIndex = new TickWallIndex(TICK_WALL_INDEX_CAPACITY);
        }
        ar current = coordinator;
        ap live = current == null ? null : current.a();
        if (live != null) {
            live.a(clipTickWallIndex);
        }
    }

}
