package uk.co.pridenia.replaycore.recorder.modern;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.AdminCommandCore;
import uk.co.pridenia.replaycore.internal.modern.AtomicArchiveWriter;
import uk.co.pridenia.replaycore.internal.modern.StaffRegistry;
import uk.co.pridenia.replaycore.internal.modern.CaptureGate;
import uk.co.pridenia.replaycore.internal.modern.CategoryPoller;
import uk.co.pridenia.replaycore.internal.modern.EventCollector;
import uk.co.pridenia.replaycore.internal.modern.UploadSpool;
import uk.co.pridenia.replaycore.internal.modern.LocalConfigImport;
import uk.co.pridenia.replaycore.internal.modern.Packet;
import uk.co.pridenia.replaycore.internal.modern.CategoryDescriptor;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession2;
import uk.co.pridenia.replaycore.internal.modern.RecordingRetentionSweeper;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudUploader;
import uk.co.pridenia.replaycore.internal.modern.ReplayQueryService;
import uk.co.pridenia.replaycore.internal.modern.RetentionConfig;
import uk.co.pridenia.replaycore.internal.modern.RotationConfig;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.modern.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.modern.replays.ReplaysCommandHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {
    private final JavaPlugin plugin;
    private CategoryPoller categoryPoller;
    private WriteAheadLog storage;
    private ExecutorService cloudExecutor;
    private ExecutorService auxiliaryExecutor;
    private ModernBlockChangeListener blockChangeListener;
    private ReplayCloudUploader cloudUploader;
    private ReplayCloudClient cloudClient;
    private LocalConfigImport localConfigImport;
    private UploadSpool localArchiveWriter;
    private RecordingRetentionSweeper retentionSweeper;
    private RetentionConfig retentionConfig = RetentionConfig.createDefault();
    private UploadSpool uploadSpool;
    private EventCollector eventCollector;
    private RotationConfig rotationConfig = RotationConfig.defaults();
    private final CaptureGate captureGate = new CaptureGate();
    private final StaffRegistry blockRegistry = new StaffRegistry();
    private final SubjectPrivacyRegistry privacyRegistry = new SubjectPrivacyRegistry();
    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();
    private String baselineKey = "0";
    private TaskScheduler foliaScheduler;
    /**
     * Events are keyed by session id and consumed when that session is finalised.
     */
    private final ConcurrentHashMap<UUID, List<CategoryDescriptor>> pendingEvents = new ConcurrentHashMap<>();

    private final class ActivityGateRequest implements SessionRunner {
        @Override
        public boolean submit(RecordingSession2 recordingSession, Runnable runnable) {
            // Rotation requests always take the non-blocking path, so the archive is finalised in
            // the background.
            return ModernRecorderRuntime.this.finaliseSession(recordingSession, false, runnable);
        }
    }

    /**
     * Writes a session's archive, queues it for cloud upload and releases its WAL segment. The
     * segment is released only once the archive is flushed to disk and, when cloud upload is on,
     * the local archive writer has stored it as well.
     */
    private boolean finaliseSession(RecordingSession2 recordingSession, boolean blockingShutdown, Runnable runnable) {
        UUID uuid = recordingSession.getSessionId();
        // Without an id there is no file name or WAL key. The session is closed and reported as
        // finalised while its WAL is kept.
        if (uuid == null) {
            this.getSlf4jLogger().warn("Cannot finalise a session with no replay id; retaining its WAL for recovery.");
            recordingSession.close();
            return true;
        }
        // A failure to create the directory is only logged; the write below is still attempted.
        File file = new File(this.getDataFolder(), "recordings");
        if (!file.exists() && !file.mkdirs()) {
            this.getSlf4jLogger().warn("Could not create recordings directory.");
        }
        File file2 = new File(file, uuid + ".replaycore");
        List<Packet> list = this.resolveEntries(recordingSession.getPackets());
        // Captured now so the background task uses the WAL in place at this call, even if the
        // field is replaced before it runs.
        WriteAheadLog receipt = this.storage;
        Runnable runnable2 = () -> {
            // Removed whether or not the write succeeds, so these events are handed over exactly
            // once. The value is null when none were queued for this session.
            List<CategoryDescriptor> list3 = this.pendingEvents.remove(uuid);
            boolean bl = false;
            try {
                // Ticks are converted to milliseconds at 50 ms each; for example, 1200 ticks gives
                // 60000 ms. Negative durations are clamped to 0.
                long l = Math.max(0L, recordingSession.getDurationMillis() * 50L);
                int segmentCount = recordingSession.getSegmentCount();
                List<Packet> resolved = list;
                boolean flushed = AtomicArchiveWriter.writeAtomically(file2, recordingSession::writeTo);
                // From here on the archive exists on disk, so later failures no longer close the
                // session.
                bl = true;
                this.getSlf4jLogger().info("Recording written to {}", file2.getAbsolutePath());
                boolean storedLocally = false;
                if (cloudUploader != null) {
                    if (localArchiveWriter != null) {
                        storedLocally = localArchiveWriter.writeSidecarWithCategories(file2.toPath(), l, segmentCount, this.baselineKey, resolved, list3);
                    }
                    if (cloudUploader.enqueueArchive(file2.toPath(), l, segmentCount, this.baselineKey, resolved, list3)) {
                        this.getSlf4jLogger().info("Recording queued for ReplayCore cloud upload.");
                        if (blockingShutdown) {
                            // During a blocking shutdown the uploader is given up to 18 seconds to
                            // drain after this archive is queued.
                            this.cloudUploader.shutdown(Duration.ofMillis(18000L));
                        }
                    }
                }
                // The WAL segment is released only when the archive was flushed and, if cloud
                // upload is configured, the local sidecar was also stored. In every other case the
                // segment is kept for recovery.
                if (flushed && receipt != null && (cloudUploader == null || localArchiveWriter != null && storedLocally)) {
                    receipt.requestCommit(uuid);
                    receipt.markReconstructed(uuid);
                } else if (!flushed) {
                    this.getSlf4jLogger().warn("Could not flush {} to disk before releasing its WAL segment; the segment is kept for crash recovery.", file2.getName());
                }
            }
            catch (IOException ioException) {
                this.getSlf4jLogger().error("Failed to write recording: {}", ioException.getMessage());
                if (!bl) {
                    recordingSession.close();
                }
            }
            catch (RuntimeException | Error throwable) {
                // With two placeholders, SLF4J treats the trailing throwable as the exception and
                // logs its stack trace.
                this.getSlf4jLogger().error("Failed to finalise recording {}: {}", new Object[]{file2.getName(), throwable.toString(), throwable});
                if (!bl) {
                    recordingSession.close();
                }
            }
        };
        // When a blocking shutdown finds the pool already shut down, the work falls through to the
        // inline path. A non-blocking call on a shut-down pool reaches submit and is rejected
        // instead.
        if (this.cloudExecutor != null && (!blockingShutdown || !this.cloudExecutor.isShutdown())) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            Future<?> future;
            AtomicBoolean bl = new AtomicBoolean(false);
            // The task is submitted before the caller's runnable runs, but it waits on the latch
            // and writes only if that runnable returned normally. A rejected submission therefore
            // leaves the current recording untouched, and a failed runnable never produces an
            // archive.
            Runnable runnable3 = new Runnable(){

                public void run() {
                    try {
                        countDownLatch.await();
                    }
                    catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    if (!bl.get()) {
                        return;
                    }
                    runnable2.run();
                }
            };
            try {
                future = this.cloudExecutor.submit(runnable3);
            }
            catch (RejectedExecutionException rejectedExecutionException) {
                this.getSlf4jLogger().warn("Finalisation pool rejected {}; continuing the current recording.", file2.getName());
                // Returning false without running the caller's runnable means the current
                // recording simply continues.
                return false;
            }
            try {
                runnable.run();
                bl.set(true);
            }
            catch (RuntimeException runtimeException) {
                // cancel(false) does not interrupt. If the task has already started, the countdown
                // below releases it, and because the flag is still false it returns without
                // writing.
                future.cancel(false);
                countDownLatch.countDown();
                throw runtimeException;
            }
            // The flag is set before the countdown, so a released task always sees the final
            // value.
            countDownLatch.countDown();
            if (!blockingShutdown) {
                this.getSlf4jLogger().info("Rotated archive finalising in the background: {}", file2.getName());
                return true;
            }
            this.getSlf4jLogger().info("Recording finalisation started; awaiting completion before disable returns.");
            long l = System.nanoTime();
            while (true) {
                try {
                    // Waits in slices of at most 5 s, never below 1 ms, and capped by the
                    // remaining shutdown budget. For example, 12000 ms left gives a 5000 ms wait,
                    // and 0 ms left gives a 1 ms wait that then times out into the warning below.
                    future.get(Math.min(5_000L, Math.max(1L, this.remainingShutdownMillis())), TimeUnit.MILLISECONDS);
                    return true;
                }
                catch (TimeoutException timeoutException) {
                    long elapsedSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - l);
                    if (this.remainingShutdownMillis() > 0L) {
                        this.getSlf4jLogger().info("ReplayCore shutdown: still finalising {} after {}s...", file2.getName(), elapsedSeconds);
                        continue;
                    }
                    // The archive file is left in place; only the wait is abandoned.
                    this.getSlf4jLogger().warn("ReplayCore finalisation did not finish within the shutdown budget (recording.shutdown.finalise-timeout-seconds); archive remains on local disk at {} for the startup rescan to upload.", file2.getAbsolutePath());
                    return true;
                }
                catch (ExecutionException executionException) {
                    // Returns true even on failure, because the caller's runnable has already run
                    // and the session cannot be resumed.
                    this.getSlf4jLogger().error("ReplayCore finalisation failed: {}", executionException.getCause() != null ? executionException.getCause().getMessage() : executionException.getMessage());
                    return true;
                }
                catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    return true;
                }
            }
        }
        // Inline path: the caller's runnable runs first, then the write runs on this thread. An
        // exception from the runnable propagates and no archive is written.
        this.getSlf4jLogger().warn("Finalisation pool unavailable; writing {} inline.", file2.getName());
        runnable.run();
        runnable2.run();
        return true;
    }

    /** Copies the entries that have a player id, attaching whether each player is staff. */
    private List<Packet> resolveEntries(List<Packet> entries) {
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<Packet> entries2 = new ArrayList<Packet>(entries.size());
        for (int i = 0; i < entries.size(); ++i) {
            Packet packet = entries.get(i);
            if (packet == null || packet.uuid() == null) continue;
            entries2.add(new Packet(packet.uuid(), packet.name(), this.blockRegistry.isStaff(packet.uuid())));
        }
        return entries2;
    }

    // ---- /replays ----

    private ReplaysCommandHandler replaysService;
    private ModernReplaysGuiHandler replaysGui;
    private ClipCommandCore clipCommand;

    private void registerReplayCommands() {
        String string = this.readStringSetting("replays.request-channel", "replaycore:replays_request");
        String string2 = this.readStringSetting("replays.result-channel", "replaycore:replays_result");
        String string3 = valueOrFallback(this.readStringSetting("watch.source-server", ""), resolveMessage(this.getServer().getMotd()));
        String configuredReplaySource = readStringSetting("replays.source", "auto");
        String webUrlTemplate = readStringSetting("replays.web-viewer-url",
                "https://viewer.example/en/replays/{id}");
        int pageSize = this.getConfig().getInt("replays.page-size", 8);
        // Direct cloud listing needs both the client and the executor. Otherwise the handler
        // receives null and the startup log shows direct-cloud=false.
        ReplayQueryService queryService = cloudClient != null && cloudExecutor != null
                ? new ReplayQueryService(cloudClient::listReplays, cloudExecutor, pageSize) : null;
        this.replaysService = new ReplaysCommandHandler(this.plugin, string, string2, string3, queryService, configuredReplaySource,
                webUrlTemplate, foliaScheduler, buildRecorderMessages());
        this.replaysService.register();
        // The GUI is attached before any command executor is wired, so the first command already
        // sees it.
        if (this.getConfig().getBoolean("replays.gui.enabled", true)) {
            this.replaysGui = new ModernReplaysGuiHandler(this.plugin, foliaScheduler);
            replaysGui.setWebUrlTemplate(webUrlTemplate);
            replaysGui.setMessages(buildRecorderMessages());
            replaysGui.register();
            this.replaysService.attachGui(this.replaysGui);
        }
        // Turning this off frees the top-level /replays labels, while the /replaycore replays
        // route stays wired through the admin command.
        if (this.getConfig().getBoolean("replays.enabled", true)) {
            PluginCommand pluginCommand = this.getCommand("replays");
            if (pluginCommand != null) {
                pluginCommand.setExecutor((commandSender, command, label, stringArray) -> this.replaysService.onCommand(commandSender, stringArray));
            }
            this.registerCommandAliases();
        } else {
            this.unregisterCommandAliases();
            this.getSlf4jLogger().info("ReplayCore top-level /replays command is disabled by config (replays.enabled=false); /replaycore replays remains available.");
        }
        this.getSlf4jLogger().info("ReplayCore source /replaycore replays command registered (transport={}, direct-cloud={}, gui={}).",
                configuredReplaySource, queryService != null, replaysGui != null);
    }

    /** A /replays alias owned by this plugin, forwarded to the replays handler. */
    private final class ReplayCommand extends Command implements PluginIdentifiableCommand {

        ReplayCommand(String name) { super(name); }

        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            return replaysService.onCommand(sender, args);
        }

        @Override public Plugin getPlugin() { return plugin; }
    }

    /**
     * Registers each configured replays alias as a Command owned by this plugin.
     * Aliases containing spaces or colons are skipped.
     */
    private void registerCommandAliases() {
        List<String> aliases = this.getConfig().getStringList("replays.command-aliases");
        if (aliases == null || aliases.isEmpty()) {
            return;
        }
        CommandMap commandMap = this.resolveCommandMap();
        if (commandMap == null) {
            this.getSlf4jLogger().warn("ReplayCore: could not resolve the server command map; replays.command-aliases not registered (use /replaycore replays or /replays).");
            return;
        }
        for (String raw : aliases) {
            if (raw == null) {
                continue;
            }
            String alias = raw.trim();
            // Bukkit uses a colon to separate the fallback prefix from the label, and labels are
            // single words, so such entries cannot form a usable alias.
            if (alias.isEmpty() || alias.contains(" ") || alias.contains(":")) {
                continue;
            }
            Command command = new ReplayCommand(alias);
            command.setDescription("Browse your ReplayCore replays.");
            command.setUsage("/" + alias + " [player] [page]");
            try {
                // If the label is already taken, Bukkit still registers the command under
                // replaycore:<alias>. Here only exceptions are reported.
                commandMap.register("replaycore", command);
            } catch (RuntimeException failure) {
                this.getSlf4jLogger().warn("ReplayCore: could not register replays alias '{}': {}", alias, failure.toString());
            }
        }
    }

    /**
     * Removes the top-level /replays command, its aliases and the configured replays aliases
     * wherever they are still registered by this plugin.
     */
    private void unregisterCommandAliases() {
        CommandMap commandMap = this.resolveCommandMap();
        if (commandMap == null) {
            this.getSlf4jLogger().warn("ReplayCore: could not resolve the server command map; /replays could not be freed (use /replaycore replays instead).");
            return;
        }
        PluginCommand topLevel = this.getCommand("replays");
        if (topLevel != null) {
            this.unregisterCommand(commandMap, topLevel.getName());
            for (String alias : topLevel.getAliases()) {
                if (alias != null && !alias.isEmpty()) {
                    this.unregisterCommand(commandMap, alias);
                }
            }
        }
        List<String> aliases = this.getConfig().getStringList("replays.command-aliases");
        for (String raw : aliases) {
            if (raw == null) {
                continue;
            }
            String alias = raw.trim();
            if (alias.isEmpty()) {
                continue;
            }
            this.unregisterCommand(commandMap, alias);
        }
    }

    /** Only unregisters the requested command when the live entry belongs to this plugin. */
    private void unregisterCommand(CommandMap commandMap, String name) {
        Command command = commandMap.getCommand(name);
        // The ownership check keeps a same-named command from another plugin registered.
        if (!(command instanceof PluginIdentifiableCommand
                && ((PluginIdentifiableCommand) command).getPlugin() == this.plugin)) {
            return;
        }
        command.unregister(commandMap);
        // Command.unregister only clears the command's own registration state. The label stays in
        // knownCommands until it is removed below.
        removeKnownCommand(commandMap, name, command);
    }

    /** Returns the live server command map across Bukkit/Paper implementation details. */
    private CommandMap resolveCommandMap() {
        try {
            // Reflection reaches getCommandMap on server implementations that expose it, without
            // needing it at compile time.
            Object fromServer = this.getServer().getClass().getMethod("getCommandMap").invoke(this.getServer());
            if (fromServer instanceof CommandMap) {
                return (CommandMap) fromServer;
            }
        } catch (Throwable ignored) {
            /* fall through to the field reflection below */
        }
        try {
            // Fallback: the command map held in the plugin manager's private field. Any failure
            // yields null, and callers then skip registration.
            Field field = this.getServer().getPluginManager().getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            Object value = field.get(this.getServer().getPluginManager());
            return value instanceof CommandMap ? (CommandMap) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Removes the label from the map's knownCommands when it still points at the given command. */
    @SuppressWarnings("unchecked")
    private static void removeKnownCommand(CommandMap commandMap, String label, Command command) {
        if (commandMap == null || label == null || command == null) {
            return;
        }
        try {
            Field field = null;
            // getDeclaredField only sees the class itself, so the walk continues up to the
            // superclass that declares knownCommands.
            for (Class<?> type = commandMap.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    field = type.getDeclaredField("knownCommands");
                    break;
                } catch (NoSuchFieldException ignored) {
                    /* Continue through the implementation class hierarchy. */
                }
            }
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            Object value = field.get(commandMap);
            if (!(value instanceof Map)) {
                return;
            }
            Map<String, Command> known = (Map<String, Command>) value;
            // Labels are looked up in lower case with a fixed locale, matching how the command map
            // stores them.
            String key = label.toLowerCase(Locale.ENGLISH);
            // The identity check leaves the entry alone if the label has since been taken by a
            // different command.
            if (known.get(key) == command) {
                known.remove(key);
            }
        } catch (Throwable ignored) {
            /* Best effort only. */
        }
    }

    private void registerAdminCommand() {
        final AdminCommandCore admin = new AdminCommandCore(
                this::buildStatus,
                this::versionLine,
                this::reloadSummary,
                new AdminCommandCore.RecordingControl() {
                    @Override public boolean forceStop() { return captureGate.forceStop(); }
                    @Override public boolean forceStart() { return captureGate.forceStart(); }
                },
                buildCommandMessages());

        PluginCommand pluginCommand = this.getCommand("replaycore");
        if (pluginCommand == null) {
            this.getSlf4jLogger().warn("ReplayCore: /replaycore command is not declared in plugin.yml; the admin command is unavailable.");
            return;
        }
        pluginCommand.setExecutor((CommandSender sender, Command command, String label, String[] args) -> {
            String first = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "";
            // The replays and clip verbs are routed before the admin permission check. The clip
            // verbs apply their own self/others permissions.
            if ("replays".equals(first) || "list".equals(first)) {
                // The verb is dropped; a bare "/replaycore replays" passes an empty array.
                String[] sub = Arrays.copyOfRange(args, 1, args.length);
                return replaysService.onCommand(sender, sub);
            }
            if ("save".equals(first) || "start".equals(first) || "stop".equals(first)) {
                return handleClipCommand(sender, first, args);
            }
            // Senders without admin permission get the player usage text instead of an error.
            if (!sender.hasPermission("replaycore.admin")) {
                for (String line : admin.playerUsageLines()) sender.sendMessage(ChatColor.GRAY + line);
                return true;
            }
            final CommandSender recipient = sender;
            // The force-start/stop capability is granted by the replaycore.admin.forcestop node.
            boolean canForceStart = sender.hasPermission("replaycore.admin.forcestop");
            return admin.execute(args, new AdminCommandCore.Outbox() {
                @Override public void info(String message)  { recipient.sendMessage(ChatColor.GRAY + message); }
                @Override public void error(String message) { recipient.sendMessage(ChatColor.YELLOW + message); }
            }, canForceStart);
        });
        pluginCommand.setTabCompleter((sender, command, alias, args) -> suggestCommands(sender, args));
    }

    /** Command messages read from the current plugin configuration. */
    private CommandMessages buildCommandMessages() {
        FileConfiguration config = getConfig();
        // The configuration is read when this is called, so messages built before a reload keep
        // the old values.
        return CommandMessages.fromSource(new RecorderMessages.Source() {
            @Override
            public String getString(String key) {
                return config.getString(key);
            }

            @Override
            public boolean getBoolean(String key, boolean def) {
                return config.getBoolean(key, def);
            }

            @Override
            public List<String> getStringList(String key) {
                // An unset key returns null rather than Bukkit's empty list, so an absent list can
                // be told apart from an explicitly empty one.
                return config.isSet(key) ? config.getStringList(key) : null;
            }
        });
    }

    /** Tab completion for the clip/replays verbs, their durations and online player names. */
    private List<String> suggestCommands(CommandSender sender, String[] args) {
        if (args.length <= 1) {
            List<String> roots = new ArrayList<String>();
            if (this.clipCommand != null) {
                if (sender.hasPermission("replaycore.clip.save.self") || sender.hasPermission("replaycore.clip.save.others")) {
                    roots.add("save");
                }
                if (sender.hasPermission("replaycore.clip.start.self") || sender.hasPermission("replaycore.clip.start.others")) {
                    roots.add("start");
                }
                if (sender.hasPermission("replaycore.clip.stop.self") || sender.hasPermission("replaycore.clip.stop.others")) {
                    roots.add("stop");
                }
            }
            // "replays" is offered to everyone, matching the routing that runs before any
            // permission check.
            roots.add("replays");
            if (sender.hasPermission("replaycore.admin")) {
                roots.add("status");
                roots.add("version");
                roots.add("reload");
            }
            if (sender.hasPermission("replaycore.admin.forcestop")) {
                roots.add("forcestop");
                roots.add("forcestart");
            }
            return filterByPrefix(roots, args.length == 1 ? args[0] : "");
        }
        String verb = args[0].toLowerCase(Locale.ROOT);
        if ("save".equals(verb) && args.length == 2) {
            return filterByPrefix(Arrays.asList("15s", "30s", "1m", "5m"), args[1]);
        }
        boolean clipVerb = "save".equals(verb) || "start".equals(verb) || "stop".equals(verb);
        // save takes a duration before the player, so the name is the third argument. For example,
        // "/replaycore save 30s St" completes online names starting with "St", while start and
        // stop take the name second.
        int playerSlot = "save".equals(verb) ? 3 : 2;
        if (clipVerb && args.length == playerSlot
                && sender.hasPermission("save".equals(verb) ? "replaycore.clip.save.others"
                        : "start".equals(verb) ? "replaycore.clip.start.others" : "replaycore.clip.stop.others")) {
            List<String> names = new ArrayList<String>();
            for (Player online : this.getServer().getOnlinePlayers()) names.add(online.getName());
            return filterByPrefix(names, args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    /**
     * Matching ignores case, and a null partial matches every option.
     */
    private static List<String> filterByPrefix(List<String> options, String partial) {
        String needle = partial == null ? "" : partial.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<String>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(needle)) filtered.add(option);
        }
        return filtered;
    }

    /** Runs /replaycore save|start|stop through the shared clip command core. */
    private boolean handleClipCommand(CommandSender sender, String verb, String[] args) {
        if (this.clipCommand == null) {
            sender.sendMessage(this.buildRecorderMessages().clipUnavailable());
            return true;
        }
        final String userPrefix = ChatColor.GRAY.toString();
        final String errorPrefix = ChatColor.YELLOW.toString();
        final ClipCommandCore.Outbox outbox = new ClipCommandCore.Outbox() {
            @Override public void info(String message)  { sender.sendMessage(userPrefix + message); }
            @Override public void error(String message) { sender.sendMessage(errorPrefix + message); }
        };
        final ClipCommandCore.TargetResolver resolver = new ClipCommandCore.TargetResolver() {
            @Override
            public ClipCommandCore.ClipTarget self() {
                return sender instanceof Player
                        ? toClipTarget((Player) sender)
                        : null;
            }

            @Override
            public ClipCommandCore.ClipTarget byName(String name) {
                Player p = getServer().getPlayerExact(name);
                return p == null ? null : toClipTarget(p);
            }
        };
        // Console and other non-player senders act under NIL_UUID, and self() resolves to null for
        // them.
        UUID actorId = sender instanceof Player ? ((Player) sender).getUniqueId() : NIL_UUID;
        String actorName = sender.getName();
        if ("save".equals(verb)) {
            boolean others = sender.hasPermission("replaycore.clip.save.others");
            if (!sender.hasPermission("replaycore.clip.save.self") && !others) {
                outbox.error("You do not have permission to save clips.");
                return true;
            }
            // The first argument after save is passed through as the directive, and the optional
            // second one is passed alongside it.
            String directive = args.length >= 2 ? args[1] : null;
            String secondArg = args.length >= 3 ? args[2] : null;
            this.clipCommand.save(actorId, actorName, others, directive, secondArg, resolver, outbox);
            return true;
        }
        if ("start".equals(verb)) {
            boolean others = sender.hasPermission("replaycore.clip.start.others");
            if (!sender.hasPermission("replaycore.clip.start.self") && !others) {
                outbox.error("You do not have permission to start clips.");
                return true;
            }
            String targetArg = args.length >= 2 ? args[1] : null;
            this.clipCommand.clipStart(actorId, actorName, others, targetArg, resolver, outbox);
            return true;
        }
        // Reached only for "stop", because the caller passes only save, start or stop here.
        boolean others = sender.hasPermission("replaycore.clip.stop.others");
        if (!sender.hasPermission("replaycore.clip.stop.self") && !others) {
            outbox.error("You do not have permission to stop clips.");
            return true;
        }
        String targetArg = args.length >= 2 ? args[1] : null;
        this.clipCommand.clipStop(actorId, actorName, others, targetArg, resolver, outbox);
        return true;
    }

    private static final UUID NIL_UUID = new UUID(0L, 0L);
}
