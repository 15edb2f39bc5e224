/*
 * Turns finished recording sessions into ".replaycore" archives under the plugin's "recordings"
 * folder and wires up the replay browse command, its aliases and the /replaycore admin command
 * with tab completion. The hand-off object b calls writeAndUploadArchive, which builds a finalise
 * task and runs it either on the shared finaliseExecutor, gated behind the caller's handoff, or
 * inline when no pool can be used. After the local write, the task may spool the archive and queue
 * it with the cloud uploader before releasing the session's WAL segment. The same executor and
 * cloudClient also back the direct-cloud replay source, so both must be set before
 * configureSourceReplaysCommand runs for that source to exist. The /replaycore executor checks
 * whether sourceReplaysCommand is null, so browse requests only work once that method has run.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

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
import uk.co.pridenia.replaycore.internal.modern.mcc.bz;
import uk.co.pridenia.replaycore.internal.modern.mcc.ca;
import uk.co.pridenia.replaycore.internal.modern.mcc.ct;
import uk.co.pridenia.replaycore.internal.modern.mcc.dt;
import uk.co.pridenia.replaycore.internal.modern.mcc.eb;
import uk.co.pridenia.replaycore.internal.modern.mcc.en;
import uk.co.pridenia.replaycore.internal.modern.mcc.gq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hu;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.im;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.mcc.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    private final JavaPlugin host;
    private im walService;
    private ExecutorService finaliseExecutor;
    private ct cloudUploader;
    private eb cloudClient;

    private en uploadSpool;

    /**
     * Held for the runtime's lifetime; the admin command's start and force-stop callbacks call
     * into this same instance.
     */
    private final uk.co.pridenia.replaycore.internal.modern.mcc.bw captureControls =
            new uk.co.pridenia.replaycore.internal.modern.mcc.bw();

    private final bz staffPlayers = new bz();

    /**
     * Passed unchanged to both the upload spool and the cloud uploader for each finalised archive;
     * it stays "0" unless something else assigns it.
     */
    private String cloudWorldHash = "0";

    private ia platformScheduler;

    private uk.co.pridenia.replaycore.recorder.modern.mcc.replays.a sourceReplaysCommand;

    private ModernReplaysGuiHandler replaysGuiHandler;

    private ClipCommandCore clipCommandCore;

    /**
     * Keyed by replay id; each finalise task removes its own entry before writing, so the tags are
     * taken exactly once per replay even if the write later fails.
     */
    private final ConcurrentHashMap<UUID, List<uk.co.pridenia.replaycore.internal.modern.mcc.bo>> categoryTags =
            new ConcurrentHashMap<>();

    /**
     * Forwards each hand-off with shuttingDown set to false, so rotated archives finalise in the
     * background and the caller gets writeAndUploadArchive's result back unchanged.
     */
    private final class b implements hu {
        @Override
        public boolean a(hq session, Runnable handoff) {
            return writeAndUploadArchive(session, false, handoff);
        }
    }

    /**
     * Returns false only when the finalisation pool rejects the task, and in that case the handoff
     * has not run. Every other path, including failures logged inside the finalise task, returns
     * true once the handoff has run. With shuttingDown set, it blocks until the task ends or the
     * shutdown budget from remainingShutdownMillis runs out.
     */
    private boolean writeAndUploadArchive(hq session, boolean shuttingDown, Runnable handoff) {
        // A missing id means no archive name can be built, so session.l() is called and true is
        // returned without running the handoff.
        UUID replayId = session.s();
        if (replayId == null) {
            getSLF4JLogger().warn("Cannot finalise a session with no replay id; retaining its WAL for recovery.");
            session.l();
            return true;
        }
        File recordingsDir = new File(getDataFolder(), "recordings");
        // A failed mkdirs is only logged; the write that follows will then raise an IOException,
        // which the finalise task catches.
        if (!recordingsDir.exists() && !recordingsDir.mkdirs()) {
            getSLF4JLogger().warn("Could not create recordings directory.");
        }
        File archive = new File(recordingsDir, replayId + ".replaycore");
        // Computed on the calling thread before any pooled work starts, so the background task
        // uses a fixed snapshot of participants.
        List<dt> participants = withStaffVisibility(session.u());
        im wal = this.walService;
        // Shared by the pooled and inline paths. The written flag separates failures before the
        // archive exists, which call session.l(), from failures after it, which leave the session
        // alone.
        Runnable finalise = () -> {
            List<uk.co.pridenia.replaycore.internal.modern.mcc.bo> tags = categoryTags.remove(replayId);
            boolean written = false;
            try {
                // Multiplies session.p() by 50 and clamps negative results to zero; for example,
                // 1200 gives 60000 milliseconds.
                long durationMillis = Math.max(0L, session.p() * 50L);
                int tickCount = session.t();
                boolean flushed = gq.a(archive, session::b);
                written = true;
                getSLF4JLogger().info("Recording written to {}", archive.getAbsolutePath());
                // The spool is tried before the uploader, and only its result decides whether the
                // WAL segment may be released.
                boolean spooled = false;
                if (cloudUploader != null) {
                    if (uploadSpool != null) {
                        spooled = uploadSpool.a(archive.toPath(), durationMillis, tickCount, cloudWorldHash,
                                participants, tags);
                    }
                    if (cloudUploader.a(archive.toPath(), durationMillis, tickCount, cloudWorldHash,
                            participants, tags)) {
                        getSLF4JLogger().info("Recording queued for ReplayCore cloud upload.");
                        if (shuttingDown) {
                            cloudUploader.a(Duration.ofMillis(18000L));
                        }
                    }
                }
                // The WAL segment is only released once the archive is durable locally and, with cloud
                // upload enabled, safely spooled for upload.
                if (flushed && wal != null && (cloudUploader == null || uploadSpool != null && spooled)) {
                    // Only reached when the flush succeeded and either no uploader is configured
                    // or the spool accepted the archive. When the flush succeeded but spooling
                    // failed, the segment is kept without a warning.
                    wal.b(replayId);
                    wal.c(replayId);
                } else if (!flushed) {
                    getSLF4JLogger().warn("Could not flush {} to disk before releasing its WAL segment; "
                            + "the segment is kept for crash recovery.", archive.getName());
                }
            } catch (IOException ex) {
                getSLF4JLogger().error("Failed to write recording: {}", ex.getMessage());
                if (!written) {
                    session.l();
                }
            } catch (RuntimeException | Error ex) {
                getSLF4JLogger().error("Failed to finalise recording {}: {}",
                        archive.getName(), ex.toString(), ex);
                if (!written) {
                    session.l();
                }
            }
        };
        // During shutdown an already shut-down pool falls through to the inline path. Outside
        // shutdown the submit is attempted anyway, and a rejection returns false.
        if (finaliseExecutor != null && (!shuttingDown || !finaliseExecutor.isShutdown())) {
            // The pooled task waits until the handoff has run on this thread and only finalises if it succeeded.
            CountDownLatch gate = new CountDownLatch(1);
            // Stays false if the handoff throws, so the gated task wakes up, sees false and
            // returns without writing anything.
            AtomicBoolean handedOff = new AtomicBoolean(false);
            Runnable gated = () -> {
                try {
                    gate.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Covers both the exception path and a task that somehow starts late: finalising
                // happens only after a successful handoff.
                if (!handedOff.get()) {
                    return;
                }
                finalise.run();
            };
            Future<?> future;
            try {
                // Submitting before the handoff means a rejection can still return false while the
                // current recording is untouched.
                future = finaliseExecutor.submit(gated);
            } catch (RejectedExecutionException ex) {
                getSLF4JLogger().warn("Finalisation pool rejected {}; continuing the current recording.",
                        archive.getName());
                return false;
            }
            try {
                // Runs on the caller's thread while the pooled task is parked on the latch, so the
                // archive is never written before the handoff finishes.
                handoff.run();
                handedOff.set(true);
            } catch (RuntimeException ex) {
                // Cancels without interrupting and then opens the latch, so an already started
                // task does not stay blocked forever; the exception is then rethrown to the
                // caller.
                future.cancel(false);
                gate.countDown();
                throw ex;
            }
            gate.countDown();
            if (!shuttingDown) {
                getSLF4JLogger().info("Rotated archive finalising in the background: {}", archive.getName());
                return true;
            }
            getSLF4JLogger().info("Recording finalisation started; awaiting completion before disable returns.");
            long startNanos = System.nanoTime();
            // Each wait is capped at 5 seconds and is at least 1 millisecond. For example, with 12
            // seconds left the waits are 5s, 5s and then about 2s, with a progress log after each
            // timeout that leaves time remaining.
            while (true) {
                try {
                    // A normal return from get falls through to the final return true, which ends
                    // the loop.
                    future.get(Math.min(5000L, Math.max(1L, remainingShutdownMillis())), TimeUnit.MILLISECONDS);
                } catch (TimeoutException ex) {
                    long elapsedSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startNanos);
                    // Once the budget is used up, the task is left running and the method returns
                    // true after the warning.
                    if (remainingShutdownMillis() > 0L) {
                        getSLF4JLogger().info("ReplayCore shutdown: still finalising {} after {}s...",
                                archive.getName(), elapsedSeconds);
                        continue;
                    }
                    getSLF4JLogger().warn("ReplayCore finalisation did not finish within the shutdown budget "
                            + "(recording.shutdown.finalise-timeout-seconds); archive remains on local disk at {} "
                            + "for the startup rescan to upload.", archive.getAbsolutePath());
                } catch (ExecutionException ex) {
                    getSLF4JLogger().error("ReplayCore finalisation failed: {}",
                            ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                // Every non-continue outcome (success, final timeout, task failure or interrupt)
                // ends the wait here.
                return true;
            }
        }
        // Inline fallback: the handoff and the write both run synchronously on the calling thread,
        // in that order.
        getSLF4JLogger().warn("Finalisation pool unavailable; writing {} inline.", archive.getName());
        handoff.run();
        finalise.run();
        return true;
    }

    /**
     * Returns a new list and leaves the input untouched. Null or empty input yields an immutable
     * empty list, and entries that are null or have a null key are dropped.
     */
    private List<dt> withStaffVisibility(List<dt> perms) {
        if (perms == null || perms.isEmpty()) {
            return Collections.emptyList();
        }
        List<dt> seen = new ArrayList<>(perms.size());
        for (int i = 0; i < perms.size(); i++) {
            dt p = perms.get(i);
            if (p == null || p.a() == null) {
                continue;
            }
            // Each entry is rebuilt with its first two values kept and the third computed from
            // staffPlayers for the same key.
            seen.add(new dt(p.a(), p.b(), staffPlayers.a(p.a())));
        }
        return seen;
    }

    /**
     * Reads all replay settings at call time, builds the browse command and optionally the GUI,
     * then routes the top-level /replays name and any aliases to it or frees them when they are
     * disabled.
     */
    private void configureSourceReplaysCommand() {
        final String requestChannel = stringSetting("replays.request-channel", "replaycore:replays_request");
        final String resultChannel = stringSetting("replays.result-channel", "replaycore:replays_result");
        // The watch.source-server setting is the first candidate; a name derived from the server
        // MOTD is the second.
        final String sourceServer = firstNonBlank(stringSetting("watch.source-server", ""),
                boundedServerName(getServer().getMotd()));
        final String replaysSource = stringSetting("replays.source", "auto");

        final String webViewerTemplate = stringSetting("replays.web-viewer-url",
                "https://viewer.example/en/replays/{id}");
        final int pageSize = getConfig().getInt("replays.page-size", 8);
        // The direct-cloud source needs both the client and the pool, because it runs on
        // finaliseExecutor; if either is missing, cloudSource is null and browsing uses the
        // configured transport only.
        final ca cloudSource = cloudClient == null || finaliseExecutor == null
                ? null
                : new ca(cloudClient::a, finaliseExecutor, pageSize);
        this.sourceReplaysCommand = new uk.co.pridenia.replaycore.recorder.modern.mcc.replays.a(
                host, requestChannel, resultChannel, sourceServer, cloudSource, replaysSource,
                webViewerTemplate, platformScheduler, recorderMessages());
        sourceReplaysCommand.a();
        // The GUI is built and registered before any command executor is set, so the first
        // /replays call can already use it.
        if (getConfig().getBoolean("replays.gui.enabled", true)) {
            this.replaysGuiHandler = new ModernReplaysGuiHandler(host, platformScheduler);
            replaysGuiHandler.setWebUrlTemplate(webViewerTemplate);
            replaysGuiHandler.setMessages(recorderMessages());
            replaysGuiHandler.register();
            sourceReplaysCommand.a(replaysGuiHandler);
        }
        // When this is disabled, only names owned by this plugin are freed; the /replaycore
        // replays subcommand keeps working through the admin executor.
        if (getConfig().getBoolean("replays.enabled", true)) {
            PluginCommand topLevel = getCommand("replays");
            if (topLevel != null) {
                topLevel.setExecutor((sender, command, label, args) ->
                        sourceReplaysCommand.a(sender, args));
            }

            registerConfiguredReplaysAliases();
        } else {
            unregisterTopLevelReplaysCommand();
            getSLF4JLogger().info("ReplayCore top-level /replays command is disabled by config (replays.enabled=false); "
                    + "/replaycore replays remains available.");
        }
        getSLF4JLogger().info("ReplayCore source /replaycore replays command registered "
                + "(transport={}, direct-cloud={}, gui={}).",
                replaysSource, cloudSource != null, replaysGuiHandler != null);
    }

    /**
     * Backs each configured alias. getPlugin returns host so that freeOwnedCommandName can later
     * recognise these aliases as owned and remove them.
     */
    private final class c extends Command implements PluginIdentifiableCommand {
        c(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return host;
        }
    }

    /**
     * Invalid entries are skipped one by one: null, blank, or containing a space or a colon. One
     * failed registration is logged and the loop continues with the next alias.
     */
    private void registerConfiguredReplaysAliases() {
        List<String> aliases = getConfig().getStringList("replays.command-aliases");
        if (aliases == null || aliases.isEmpty()) {
            return;
        }

        CommandMap commandMap = resolveCommandMap();
        if (commandMap == null) {
            getSLF4JLogger().warn("ReplayCore: could not resolve the server command map; "
                    + "replays.command-aliases not registered (use /replaycore replays or /replays).");
            return;
        }
        for (String raw : aliases) {
            if (raw == null) {
                continue;
            }
            String alias = raw.trim();
            if (alias.isEmpty() || alias.contains(" ") || alias.contains(":")) {
                continue;
            }
            Command dynamic = new c(alias);
            dynamic.setDescription("Browse your ReplayCore replays.");
            dynamic.setUsage("/" + alias + " [player] [page]");
            try {
                // Registers under the "replaycore" fallback prefix, so the command map can also
                // expose the alias in namespaced form.
                commandMap.register("replaycore", dynamic);
            } catch (RuntimeException ex) {
                getSLF4JLogger().warn("ReplayCore: could not register replays alias '{}': {}",
                        alias, ex.toString());
            }
        }
    }

    /**
     * Frees the declared name, its plugin.yml aliases and the configured aliases. Unlike
     * registration, configured aliases here are only trimmed and checked for blanks.
     */
    private void unregisterTopLevelReplaysCommand() {
        CommandMap commandMap = resolveCommandMap();
        if (commandMap == null) {
            getSLF4JLogger().warn("ReplayCore: could not resolve the server command map; "
                    + "/replays could not be freed (use /replaycore replays instead).");
            return;
        }

        PluginCommand declared = getCommand("replays");
        if (declared != null) {
            freeOwnedCommandName(commandMap, declared.getName());
            for (String alias : declared.getAliases()) {
                if (alias != null && !alias.isEmpty()) {
                    freeOwnedCommandName(commandMap, alias);
                }
            }
        }

        List<String> configured = getConfig().getStringList("replays.command-aliases");
        for (String rawAlias : configured) {
            if (rawAlias == null) {
                continue;
            }
            String alias = rawAlias.trim();
            if (alias.isEmpty()) {
                continue;
            }
            freeOwnedCommandName(commandMap, alias);
        }
    }

    /**
     * Commands owned by other plugins under the same name are left alone, because ownership is
     * checked by identity against host.
     */
    private void freeOwnedCommandName(CommandMap commandMap, String name) {
        Command occupant = commandMap.getCommand(name);
        if (occupant instanceof PluginIdentifiableCommand
                && ((PluginIdentifiableCommand) occupant).getPlugin() == host) {
            occupant.unregister(commandMap);
            // Unregistering alone may not remove the entry from knownCommands, so the name is also
            // removed reflectively, but only while it still maps to this same command object.
            freeCommandName(commandMap, name, occupant);
        }
    }

    /**
     * Tries a public getCommandMap method on the server first, then a private commandMap field on
     * the plugin manager. Any failure in the second attempt returns null, and callers then log a
     * warning.
     */
    private CommandMap resolveCommandMap() {
        try {
            Object maybe = getServer().getClass().getMethod("getCommandMap").invoke(getServer());
            if (maybe instanceof CommandMap) {
                return (CommandMap) maybe;
            }
        } catch (Throwable ignored) {
            // fall back to the plugin manager's field
        }
        try {
            Field field = getServer().getPluginManager().getClass()
                    .getDeclaredField("commandMap");
            field.setAccessible(true);
            Object maybe = field.get(getServer().getPluginManager());
            return maybe instanceof CommandMap ? (CommandMap) maybe : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks up the class chain to find the first declared knownCommands field. Only the lowercased
     * bare key is removed, and only when it still maps to expected; for example, "Replays" becomes
     * key "replays".
     */
    private static void freeCommandName(CommandMap commandMap, String name, Command expected) {
        if (commandMap == null || name == null || expected == null) {
            return;
        }
        try {
            Class<?> type = commandMap.getClass();
            Field field = null;
            while (type != null) {
                try {
                    field = type.getDeclaredField("knownCommands");
                    break;
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            Object map = field.get(commandMap);
            if (!(map instanceof Map)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Command> known = (Map<String, Command>) map;

            String key = name.toLowerCase(Locale.ENGLISH);
            if (known.get(key) == expected) {
                known.remove(key);
            }
        } catch (Throwable ignored) {
            // best effort
        }
    }

    /**
     * The adapter's first method just forwards captureControls.l(). The second calls
     * captureControls.m() and captureControls.k(), then cloudUploader.e() when an uploader exists.
     */
    private void configureAdminCommand() {
        final uk.co.pridenia.replaycore.internal.modern.mcc.bj adminCommand =
                new uk.co.pridenia.replaycore.internal.modern.mcc.bj(
                this::buildAdminStatus,
                this::resolvePluginVersion,
                this::reloadRecorderConfig,
                new uk.co.pridenia.replaycore.internal.modern.mcc.bj.a() {
                    @Override
                    public boolean a() {
                        return captureControls.l();
                    }

                    @Override
                    public boolean b() {
                        // Both results are stored before they are combined, so m() and k() always
                        // both run; combining them directly with || would skip k() whenever m()
                        // returned true.
                        boolean started = captureControls.m();
                        boolean forced = captureControls.k();

                        ct cloud = cloudUploader;
                        if (cloud != null) {
                            cloud.e();
                        }
                        return started || forced;
                    }
                },
                commandMessages());

        // Without a declared /replaycore command, no executor or tab completer is installed.
        PluginCommand command = getCommand("replaycore");
        if (command == null) {
            getSLF4JLogger().warn("ReplayCore: /replaycore command is not declared in plugin.yml; the admin command is unavailable.");
            return;
        }
        command.setExecutor((sender, cmd, label, args) -> {
            // An empty argument array gives an empty subcommand, which falls through to the
            // permission check and the admin handler.
            String sub = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "";

            // Browse and clip subcommands are routed before the admin permission check, so players
            // without replaycore.admin can still use them.
            if ("replays".equals(sub) || "list".equals(sub)) {
                if (sourceReplaysCommand == null) {
                    sender.sendMessage(ChatColor.YELLOW + "Replay browse is unavailable until PacketEvents is ready.");
                    return true;
                }
                // Drops the subcommand itself; for example, "replays Alex 2" passes ["Alex", "2"]
                // on to the browse command.
                String[] replayArgs = Arrays.copyOfRange(args, 1, args.length);
                return sourceReplaysCommand.a(sender, replayArgs);
            }
            if ("save".equals(sub) || "start".equals(sub) || "stop".equals(sub)) {
                return dispatchClip(sender, sub, args);
            }
            // Senders without admin permission get the admin command's b() lines in gray instead
            // of an error.
            if (!sender.hasPermission("replaycore.admin")) {
                for (String line : adminCommand.b()) {
                    sender.sendMessage(ChatColor.GRAY + line);
                }
                return true;
            }
            // Passed separately so the admin handler can refuse force actions to admins who lack
            // this node.
            final boolean forceStopAllowed = sender.hasPermission("replaycore.admin.forcestop");
            return adminCommand.a(args, new uk.co.pridenia.replaycore.internal.modern.mcc.bj.b() {
                @Override public void a(String message) { sender.sendMessage(ChatColor.GRAY + message); }
                @Override public void b(String message) { sender.sendMessage(ChatColor.YELLOW + message); }
            }, forceStopAllowed);
        });
        command.setTabCompleter((sender, cmd, label, args) -> completeReplaycore(sender, args));
    }

    /**
     * Wraps the configuration as seen at call time in a RecorderMessages.Source for
     * CommandMessages.
     */
    private CommandMessages commandMessages() {
        final FileConfiguration config = getConfig();
        RecorderMessages.Source source = new RecorderMessages.Source() {
            @Override
            public String getString(String path) {
                return config.getString(path);
            }

            @Override
            public boolean getBoolean(String path, boolean def) {
                return config.getBoolean(path, def);
            }

            // Returns null rather than an empty list for an unset path, so the message code can
            // tell "not configured" apart from "configured as empty".
            @Override
            public List<String> getStringList(String path) {
                return config.isSet(path) ? config.getStringList(path) : null;
            }
        };
        return CommandMessages.fromSource(source);
    }

    /**
     * Candidates are filtered by permission and then by the current prefix. Clip subcommands are
     * offered only when clipCommandCore exists, and "replays" is always offered.
     */
    private List<String> completeReplaycore(CommandSender sender, String[] args) {
        // Zero arguments are treated like an empty first argument, so every permitted subcommand
        // is suggested.
        if (args.length <= 1) {
            List<String> out = new ArrayList<>();
            if (clipCommandCore != null) {
                if (sender.hasPermission("replaycore.clip.save.self")
                        || sender.hasPermission("replaycore.clip.save.others")) {
                    out.add("save");
                }
                if (sender.hasPermission("replaycore.clip.start.self")
                        || sender.hasPermission("replaycore.clip.start.others")) {
                    out.add("start");
                }
                if (sender.hasPermission("replaycore.clip.stop.self")
                        || sender.hasPermission("replaycore.clip.stop.others")) {
                    out.add("stop");
                }
            }
            out.add("replays");
            if (sender.hasPermission("replaycore.admin")) {
                out.add("status");
                out.add("version");
                out.add("reload");
            }
            if (sender.hasPermission("replaycore.admin.forcestop")) {
                out.add("forcestop");
                out.add("forcestart");
            }
            return filterPrefix(out, args.length == 1 ? args[0] : "");
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Duration suggestions apply only to the second argument of save.
        if ("save".equals(sub) && args.length == 2) {
            return filterPrefix(Arrays.asList("15s", "30s", "1m", "5m"), args[1]);
        }
        // The target player follows the duration for save, and the subcommand for start/stop.
        if (("save".equals(sub) || "start".equals(sub) || "stop".equals(sub))
                && args.length == ("save".equals(sub) ? 3 : 2)) {
            // Player names are suggested only with the matching ".others" permission. For example,
            // "save 30s Al" has three arguments, and the last one, "Al", filters online player
            // names.
            String node = "save".equals(sub) ? "replaycore.clip.save.others"
                    : "start".equals(sub) ? "replaycore.clip.start.others"
                    : "replaycore.clip.stop.others";
            if (sender.hasPermission(node)) {
                List<String> names = new ArrayList<>();
                for (Player p : getServer().getOnlinePlayers()) {
                    names.add(p.getName());
                }
                return filterPrefix(names, args[args.length - 1]);
            }
        }
        // Any other position, or a sender without the ".others" node, gets no suggestions.
        return Collections.emptyList();
    }

    /**
     * Matches case-insensitively using Locale.ROOT, but returns candidates in their original case
     * and order. A null prefix matches every candidate.
     */
    private static List<String> filterPrefix(List<String> candidates, String prefix) {
        String needle = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String c : candidates) {
            if (c.toLowerCase(Locale.ROOT).startsWith(needle)) {
                out.add(c);
            }
        }
        return out;
    }
}
