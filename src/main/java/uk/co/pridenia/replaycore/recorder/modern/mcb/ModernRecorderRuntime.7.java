/*
 * Sets up on-demand clips and network match scopes on the Bukkit server. configureClips reads the
 * clip settings and builds cooldowns, markers, a job queue and a ClipCommandCore, then registers a
 * clip service API and join/quit listeners. configureMatchScopes builds a scope registry, an
 * outbox and a catalog and registers them as services. Both methods return early, registering
 * nothing, when their feature is switched off in config or when cloudClient or cloudRecorderConfig
 * is still null, so those fields must be set first. The /clip dispatch, the anticheat trigger and
 * the clip API all reach the same clip core.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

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
import uk.co.pridenia.replaycore.internal.modern.mcb.cs;
import uk.co.pridenia.replaycore.internal.modern.mcb.cu;
import uk.co.pridenia.replaycore.internal.modern.mcb.cv;
import uk.co.pridenia.replaycore.internal.modern.mcb.dp;
import uk.co.pridenia.replaycore.internal.modern.mcb.dy;
import uk.co.pridenia.replaycore.internal.modern.mcb.eb;
import uk.co.pridenia.replaycore.internal.modern.mcb.fo;
import uk.co.pridenia.replaycore.internal.modern.mcb.gn;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.internal.modern.mcb.id;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.AnticheatConfig;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.AnticheatFlag;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * Most fields stay null until the matching configure method gets past its early returns, so every
 * reader checks them for null.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    /**
     * The plugin handed to the service registrations, listeners, scheduled tasks and the command
     * bridge, so all of them are owned by it.
     */
    private final JavaPlugin host;

    private ar coordinator;
    /**
     * When this is null, configureClips logs and returns, and clips stay unavailable.
     */
    private eb cloudClient;

    /** Cloud recorder config, or null when cloud upload is unavailable. */
    private cs cloudRecorderConfig;

    private ia platformScheduler;

    /**
     * A null value means clips were never enabled; dispatchClip reports them unavailable and
     * triggerAnticheatClip does nothing.
     */
    private ClipCommandCore clipCommandCore;

    private ClipJobQueue clipJobQueue;

    private ClipMarkerRegistry clipMarkers;

    private TickWallIndex clipTickWallIndex;

    /**
     * Entries for a player are evicted when that player quits.
     */
    private ClipCooldowns clipCooldowns;

    /** Join time in milliseconds of each online player, keyed by UUID. */
    private final ConcurrentHashMap<UUID, Long> clipJoinTimes = new ConcurrentHashMap<>();

    /** The console's requester UUID (all-zero). */
    private static final UUID CONSOLE_CLIP_REQUESTER = new UUID(0L, 0L);

    /**
     * Set only after configureMatchScopes passes its config and cloud checks.
     */
    private gn scopeRegistry;

    /** External subject API; set only when the dev API and an active session exist. */
    private fo externalSubjects;

    /** Scope outbox kept in the data folder. Null when cloud is absent. */
    private dp scopeOutbox;

    /** Replay catalog API. */
    private uk.co.pridenia.replaycore.internal.modern.mcb.bl catalogApi;

    /** Developer API facade; the clip, match and external subject APIs are attached to it. */
    private StandardReplayCoreApi devApi;

    /** Server id used for status updates. */
    private String statusServerId = "unknown";

    // ReplaysCommandBridge + source command dispatch

    private final class ReplaysCommandBridge extends Command implements PluginIdentifiableCommand {

        ReplaysCommandBridge(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            // Every invocation is forwarded to sourceReplaysCommand with the raw arguments,
            // whatever label was used, and its boolean result is returned to Bukkit.
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            // Reporting host here ties the command to this plugin.
            return host;
        }
    }

    /**
     * Returns true on every path, including denials, so Bukkit never prints usage text. args[0] is
     * not read here. For save, args {"save","30s","Alex"} gives window "30s" and targetArg "Alex",
     * while args {"save"} passes both as null.
     */
    private boolean dispatchClip(CommandSender sender, String subCommand, String[] args) {
        if (clipCommandCore == null) {
            sender.sendMessage(recorderMessages().clipUnavailable());
            return true;
        }
        // Info lines are sent in gray and errors in yellow, straight to the sender.
        ClipCommandCore.Outbox out = new ClipCommandCore.Outbox() {
            @Override public void info(String message) { sender.sendMessage(ChatColor.GRAY + message); }
            @Override public void error(String message) { sender.sendMessage(ChatColor.YELLOW + message); }
        };
        ClipCommandCore.TargetResolver targets = new ClipCommandCore.TargetResolver() {
            @Override public ClipCommandCore.ClipTarget self() {
                // A non-player sender has no self target, so null is handed to the core.
                return sender instanceof Player p ? clipTargetFor(p) : null;
            }

            @Override public ClipCommandCore.ClipTarget byName(String name) {
                // The name must match exactly, and an offline or misspelled name yields null.
                Player target = getServer().getPlayerExact(name);
                return target == null ? null : clipTargetFor(target);
            }
        };
        // Players are keyed by their own UUID, and every non-player sender shares
        // CONSOLE_CLIP_REQUESTER, so all of them count as one requester.
        UUID requester = sender instanceof Player p ? p.getUniqueId() : CONSOLE_CLIP_REQUESTER;
        String requesterName = sender.getName();
        if ("save".equals(subCommand)) {
            // Either the self or the others permission admits the sender, and the others flag is
            // passed on to the core.
            boolean others = sender.hasPermission("replaycore.clip.save.others");
            if (!sender.hasPermission("replaycore.clip.save.self") && !others) {
                out.error("You do not have permission to save clips.");
                return true;
            }
            String window = args.length >= 2 ? args[1] : null;
            String targetArg = args.length >= 3 ? args[2] : null;
            clipCommandCore.save(requester, requesterName, others, window, targetArg, targets, out);
        } else if ("start".equals(subCommand)) {
            boolean others = sender.hasPermission("replaycore.clip.start.others");
            if (!sender.hasPermission("replaycore.clip.start.self") && !others) {
                out.error("You do not have permission to start clips.");
                return true;
            }
            String targetArg = args.length >= 2 ? args[1] : null;
            clipCommandCore.clipStart(requester, requesterName, others, targetArg, targets, out);
        } else {
            boolean others = sender.hasPermission("replaycore.clip.stop.others");
            if (!sender.hasPermission("replaycore.clip.stop.self") && !others) {
                out.error("You do not have permission to stop clips.");
                return true;
            }
            String targetArg = args.length >= 2 ? args[1] : null;
            clipCommandCore.clipStop(requester, requesterName, others, targetArg, targets, out);
        }
        return true;
    }

    /** The clip-core view of an online player, drawn from the join-time table. */
    private ClipCommandCore.ClipTarget clipTargetFor(Player player) {
        // joinedAt is -1 when no join time was recorded for this player.
        long joinedAt = clipJoinTimes.getOrDefault(player.getUniqueId(), -1L);
        return new ClipCommandCore.ClipTarget(player.getUniqueId(), player.getName(), joinedAt);
    }

    /** Resolves an online player UUID to a live clip target, or null when offline. */
    private ClipCommandCore.ClipTarget resolveClipTarget(UUID playerUuid) {
        // A null UUID skips the lookup, and a player who is offline also gives null.
        Player player = playerUuid == null ? null : getServer().getPlayer(playerUuid);
        return player == null ? null : clipTargetFor(player);
    }

    /** Display name for a requester; API callers fall back to a service label. */
    private String clipRequesterName(UUID requester) {
        Player player = requester == null ? null : getServer().getPlayer(requester);
        // A null or offline requester is shown as "ReplayCore API".
        return player != null ? player.getName() : "ReplayCore API";
    }

    /**
     * With no anticheat section, the defaults are used. Otherwise enabled defaults to true, and
     * the scopes list is parsed with any warnings sent to the log.
     */
    private AnticheatConfig parseAnticheatConfig() {
        ConfigurationSection section = getConfig().getConfigurationSection("anticheat");
        if (section == null) return AnticheatConfig.defaults();
        return AnticheatConfig.parse(section.getBoolean("enabled", true),
                section.getMapList("scopes"), m -> getSLF4JLogger().warn(m));
    }

    /**
     * Saves a clip of the flagged player covering {@code clipSeconds}, through the
     * same admission path as {@code /clip save}.
     */
    private void triggerAnticheatClip(AnticheatFlag flag, int clipSeconds) {
        // The field is read once, so the null check and the save call use the same core.
        ClipCommandCore core = clipCommandCore;
        if (core == null || flag == null) return;
        UUID playerUuid = flag.playerUuid();
        if (playerUuid == null) return;
        ClipCommandCore.ClipTarget target = resolveClipTarget(playerUuid);
        if (target == null) return; // the flagged player is no longer online
        // The flagged player is both requester and target. Multiplying by 1000L is done in long,
        // so 30 seconds becomes 30000 ms with no int overflow. The result is ignored.
        core.saveDirect(playerUuid, "ReplayCore anticheat",
                target, clipSeconds * 1000L);
    }

    /** Sets up the clip core, its job queue, the clip API and join tracking. */
    private void configureClips() {
        // Clips are on unless clip.enabled is set to false.
        if (!getConfig().getBoolean("clip.enabled", true)) {
            getSLF4JLogger().info("ReplayCore on-demand clips are disabled in config (clip.enabled=false).");
            return;
        }
        eb client = cloudClient;
        if (client == null) {
            // Without cloud upload there is no way to deliver a watch link.
            getSLF4JLogger().info("ReplayCore on-demand clips need cloud upload; clips are unavailable on this server.");
            return;
        }
        // The index must exist before the core is built, because the core is constructed with it.
        ensureClipTickWallIndex();

        // The maximum is clamped to at least 1 second and the other values to at least 0, then
        // converted to ms. A max of 0 becomes 1000 ms, and a min of -5 becomes 0.
        long maxDurationMs = Math.max(1L, getConfig().getLong("clip.max-duration-seconds", 120L)) * 1000L;
        long minDurationMs = Math.max(0L, getConfig().getLong("clip.min-duration-seconds", 3L)) * 1000L;
        long saveCooldownMs = Math.max(0L, getConfig().getLong("clip.cooldown.save-seconds", 15L)) * 1000L;
        long startCooldownMs = Math.max(0L, getConfig().getLong("clip.cooldown.start-seconds", 5L)) * 1000L;
        long stopCooldownMs = Math.max(0L, getConfig().getLong("clip.cooldown.stop-seconds", 15L)) * 1000L;
        // Only "target", in any letter case, selects TARGET. Any other value, a typo included,
        // means REQUESTER.
        ClipCooldowns.Scope dedupeScope =
                "target".equalsIgnoreCase(getConfig().getString("clip.cooldown.scope", "requester"))
                        ? ClipCooldowns.Scope.TARGET
                        : ClipCooldowns.Scope.REQUESTER;
        // Both queue limits are clamped to at least 1, so a configured 0 still admits one job.
        int queueCapacity = Math.max(1, getConfig().getInt("clip.queue.capacity", 32));
        int maxPerRequester = Math.max(1, getConfig().getInt("clip.queue.max-per-requester", 2));
        boolean replaceOnDoubleStart = getConfig().getBoolean("clip.replace-on-double-start", false);

        // Markers and cooldowns read the same wall clock that the core uses.
        clipMarkers = new ClipMarkerRegistry(
                System::currentTimeMillis, replaceOnDoubleStart);
        clipCooldowns = new ClipCooldowns(
                System::currentTimeMillis, dedupeScope, saveCooldownMs, startCooldownMs, stopCooldownMs);

        CloudClipJobProcessor.Minter minter =
                (replayUuid, startTick, endTick, startWallMs, endWallMs, clipName) -> {
                    try {
                        // Forwards all six values to client and returns its result. On any failure
                        // it returns null, and an interrupt also restores the thread's interrupted
                        // flag.
                        return client.a(replayUuid, startTick, endTick, startWallMs, endWallMs, clipName);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return null;
                    } catch (Exception e) {
                        getSLF4JLogger().warn("ReplayCore could not mint a clip web link ({}); the requester is told to retry.",
                                e.getMessage());
                        return null;
                    }
                };

        // Online requesters get a clickable link; otherwise the result is logged.
        RecorderMessages messages = recorderMessages();
        CloudClipJobProcessor.Delivery delivery =
                new CloudClipJobProcessor.Delivery() {
            @Override
            public void deliverLink(UUID requester, String clipName, String url) {
                // Both delivery callbacks hand their work to platformScheduler rather than running
                // inline. The requester is looked up only when that task runs, so one who has left
                // gets a log line instead of a message.
                platformScheduler.a(host, () -> {
                    Player player = getServer().getPlayer(requester);
                    if (player != null) {
                        // The clipSaved text carries an open-URL click event, so the link can be
                        // clicked in chat.
                        player.sendMessage(id.a(
                                messages.clipSaved(clipName),
                                ClickEvent.openUrl(url)));
                    } else {
                        getSLF4JLogger().info("ReplayCore clip of {} ready: {}", clipName, url);
                    }
                });
            }

            @Override
            public void deliverFailure(UUID requester, String clipName) {
                platformScheduler.a(host, () -> {
                    Player player = getServer().getPlayer(requester);
                    if (player != null) {
                        // A null click event is passed, so the failure message carries no link.
                        player.sendMessage(id.a(messages.clipFailed(clipName), null));
                    } else {
                        getSLF4JLogger().warn("ReplayCore could not create a watch link for the clip of {}; retry required.",
                                clipName);
                    }
                });
            }
        };

        // Lets the processor nudge the coordinator, when there is one.
        CloudClipJobProcessor.ExpediteHook expediteHook =
                () -> { ar c = coordinator; if (c != null) c.c(); };

        // The viewer URL template comes from config, with a built-in default.
        String webViewerTemplate = stringSetting("replays.web-viewer-url", "https://viewer.example/en/replays/{id}");

        CloudClipJobProcessor processor =
                new CloudClipJobProcessor(
                        minter, delivery, webViewerTemplate, expediteHook);
        // The queue gets the processor and the clamped limits, and it sends failed jobs to the log
        // as warnings.
        clipJobQueue = new ClipJobQueue(
                queueCapacity, maxPerRequester, processor,
                err -> getSLF4JLogger().warn("ReplayCore clip job failed: {}", err));

        // coordinator is read again on each call. The lookup yields null when there is no
        // coordinator, no session or no replay UUID, and otherwise the UUID as a string.
        Supplier<String> recordingIdLookup = () -> {
            ar c = coordinator;
            ap session = c == null ? null : c.a();
            UUID replayUuid = session == null ? null : session.o();
            return replayUuid == null ? null : replayUuid.toString();
        };

        // The core shares the queue, markers, cooldowns and tick index built above, so commands,
        // the API and the listeners all act on the same state.
        clipCommandCore = new ClipCommandCore(
                maxDurationMs, minDurationMs, System::currentTimeMillis,
                clipJobQueue, clipMarkers, clipCooldowns,
                recordingIdLookup, commandMessages(), clipTickWallIndex);

        // External-plugin clip API over the same admission path as /clip save.
        ClipCommandCore core = clipCommandCore;
        ReplayCoreClipApi clipApi =
                new ReplayCoreClipApi() {
            @Override
            public SaveResult saveClip(UUID requesterUuid,
                    UUID targetUuid, Duration duration) {
                // A null duration gives a 0 ms window and a negative one is clamped to 0.
                // Duration.ofSeconds(20) gives 20000.
                long windowMillis = duration == null ? 0L : Math.max(0L, duration.toMillis());
                // An offline target reaches the core as null, and the core's result is converted
                // to the API type.
                return ClipCommandCore.toApi(
                        core.saveDirect(requesterUuid,
                                clipRequesterName(requesterUuid),
                                resolveClipTarget(targetUuid), windowMillis));
            }

            @Override
            public StartResult startClip(UUID requesterUuid,
                    UUID targetUuid) {
                return ClipCommandCore.toApi(
                        core.clipStartDirect(requesterUuid, resolveClipTarget(targetUuid)));
            }

            @Override
            public StopResult stopClip(UUID requesterUuid,
                    UUID targetUuid) {
                return ClipCommandCore.toApi(
                        core.clipStopDirect(requesterUuid,
                                clipRequesterName(requesterUuid),
                                resolveClipTarget(targetUuid)));
            }
        };
        // The API is registered even when devApi is null, and it is attached to devApi only when
        // one exists.
        getServer().getServicesManager().register(
                ReplayCoreClipApi.class,
                clipApi, host, ServicePriority.Normal);
        if (devApi != null) {
            devApi.attachClips(clipApi);
        }

        // Join tracking + per-player clip state eviction on quit.
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onJoin(PlayerJoinEvent event) {
                // MONITOR priority records the time after other handlers have run, and a rejoin
                // overwrites the old time.
                clipJoinTimes.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
            }

            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(PlayerQuitEvent event) {
                UUID uuid = event.getPlayer().getUniqueId();
                // Removing the entry keeps the table limited to players who are online.
                clipJoinTimes.remove(uuid);
                // Drop this player's clip cooldowns and markers.
                ClipCooldowns cd = clipCooldowns;
                ClipMarkerRegistry mk = clipMarkers;
                // Local copies are null-checked because the listener can fire while these fields
                // are unset.
                if (cd != null) cd.evict(uuid);
                if (mk != null) mk.evictPlayer(uuid);
            }
        }, host);

        // Players already online when clips are set up count as joined now.
        long nowMillis = System.currentTimeMillis();
        // putIfAbsent keeps any time the join listener has already recorded. Everyone else counts
        // as joined now.
        for (Player online : getServer().getOnlinePlayers()) {
            clipJoinTimes.putIfAbsent(online.getUniqueId(), nowMillis);
        }

        // Values are logged in whole seconds, so a max of 120000 ms shows as 120.
        getSLF4JLogger().info("ReplayCore on-demand clips enabled (max {}s, cooldowns save/start/stop {}/{}/{}s).",
                maxDurationMs / 1000L, saveCooldownMs / 1000L, startCooldownMs / 1000L, stopCooldownMs / 1000L);
    }

    /**
     * Sets up match scopes, the scope outbox, the external subject API and the replay
     * catalog API when network integration is enabled and cloud upload is configured.
     */
    private void configureMatchScopes() {
        // Scopes are on unless network-integration.enabled is set to false.
        if (!getConfig().getBoolean("network-integration.enabled", true)) {
            // Nothing is registered, so plugins see these APIs as absent.
            getSLF4JLogger().info("ReplayCore network-integration match scopes are disabled in config (network-integration.enabled=false).");
            return;
        }
        cs recorderConfig = cloudRecorderConfig;
        if (recorderConfig == null) {
            getSLF4JLogger().info("ReplayCore network-integration match scopes need cloud upload; they are unavailable on this server.");
            return;
        }
        // Policies come from the "policies" section, with warnings sent to the log.
        at policies = at.a(getConfig().getConfigurationSection("policies"), m -> getSLF4JLogger().warn(m));
        // The outbox lives in a scope-outbox directory inside the data folder. It is given the
        // recorder config and called once more before it is stored and passed to the registry.
        dp outbox = new dp(
                getDataFolder().toPath().resolve("scope-outbox"), m -> getSLF4JLogger().warn(m));
        outbox.a(recorderConfig);
        outbox.a();
        scopeOutbox = outbox;
        cv uploader = new cv(recorderConfig);
        // statusServerId is copied now, so the updater's supplier never sees later changes to the
        // field.
        String serverId = statusServerId;
        as statusUpdater = new as(uploader, () -> serverId, policies::a);
        // The four resolver method references are bundled into a single object.
        aw providers = new aw(
                this::resolveScopeCumulativeTick, this::resolveScopeArchiveId,
                this::resolveScopeSegmentLocalTick, this::resolveScopeSegmentFirstTick);
        // Each limit is clamped to at least 1, so finalise-workers of 0 becomes 1 worker.
        int scopeCap = Math.max(1, getConfig().getInt("network-integration.max-open-scopes", 256));
        int uploadWorkers = Math.max(1, getConfig().getInt(
                "network-integration.finalise-workers", 4));
        int uploadQueue = Math.max(1, getConfig().getInt(
                "network-integration.finalise-queue-capacity", 256));
        int startWorkers = Math.max(1, getConfig().getInt(
                "network-integration.scope-start-workers", 2));
        int startQueue = Math.max(1, getConfig().getInt(
                "network-integration.scope-start-queue-capacity", 128));
        // The asset-ready, asset-failed and runnable callbacks read devApi and coordinator each
        // time they fire, so objects set after setup are still reached and null ones are skipped.
        gn registry = gn.a()
                .a(providers)
                .a(statusUpdater)
                .a(new cu(uploader))
                .a(outbox)
                .a((Consumer<ReplayOperationResult>) result -> {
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
                    ar c = coordinator;
                    if (c != null) {
                        c.d();
                    }
                })
                .c(m -> getSLF4JLogger().warn("ReplayCore match scope: {}", m))
                .a(scopeCap)
                .e(uploadWorkers)
                .f(uploadQueue)
                .g(startWorkers)
                .h(startQueue)
                .a();
        // The registry is stored and registered as the match API whether or not devApi exists.
        scopeRegistry = registry;
        getServer().getServicesManager()
                .register(ReplayCoreMatchApi.class, registry, host, ServicePriority.Normal);
        if (devApi != null) {
            devApi.attachMatches(registry);
        }
        // External subjects need the dev API and an active session; the tick is read live.
        ar session = coordinator;
        // External subjects are created only if devApi and an active session both exist at setup.
        // Without them, this method never builds them. The tick supplier re-reads coordinator on
        // each call and falls back to 0.
        ap active = session == null ? null : session.a();
        if (devApi != null && active != null) {
            fo subjects = new fo(
                    registry, active.c(),
                    () -> { ar current = coordinator; ap live = current == null ? null : current.a(); return live == null ? 0L : live.currentTick(); },
                    uploader);
            externalSubjects = subjects;
            devApi.attachExternalSubjects(subjects);
            getServer().getServicesManager().register(
                    ReplayCoreExternalSubjectApi.class,
                    subjects, host, ServicePriority.Normal);
        }
        // The catalog is built over the recorder config and registered whether or not devApi
        // exists.
        uk.co.pridenia.replaycore.internal.modern.mcb.bl catalog =
                new uk.co.pridenia.replaycore.internal.modern.mcb.bl(new dy(recorderConfig));
        catalogApi = catalog;
        getServer().getServicesManager()
                .register(ReplayCatalogApi.class, catalog, host, ServicePriority.Normal);
        // The policy name in this log line is a fixed "post-match" string, not read from config.
        getSLF4JLogger().info("ReplayCore network-integration match scopes enabled (max-open-scopes={}, default policy '{}').",
                scopeCap, "post-match");
    }

    /**
     * Lazily creates the tick -> wall-clock index and binds it to the currently
     * active session, if any.
     */
    private void ensureClipTickWallIndex() {
        // The index is created once and reused by later calls.
        if (clipTickWallIndex == null) {
            clipTickWallIndex = new TickWallIndex(36_000);
        }
        ar c = coordinator;
        ap session = c == null ? null : c.a();
        if (session != null) {
            // Binding happens on every call, so calling this again attaches the same index to
            // whatever session is active then.
            session.a(clipTickWallIndex);
        }
    }
}
