/*
 * Finalises recording sessions into local archive files, hands them to the cloud upload path, and
 * wires the /replaycore and /replays commands. writeAndUploadArchive is reached through
 * ArchiveFinaliser: it queues a finaliser on finaliseExecutor, releases the session's resources on
 * the caller's thread, and then lets the queued task write the archive, offer it to the spool and
 * uploader, and release the WAL segment. walService, finaliseExecutor, cloudUploader and
 * uploadSpool are shared fields read at finalisation time. configureSourceReplaysCommand builds
 * the replays browser from cloudClient, finaliseExecutor and platformScheduler, so those must be
 * set before it runs. configureAdminCommand routes /replaycore subcommands to the browser, clip
 * dispatch or the admin command.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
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

import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.mcb.bz;
import uk.co.pridenia.replaycore.internal.modern.mcb.ca;
import uk.co.pridenia.replaycore.internal.modern.mcb.ct;
import uk.co.pridenia.replaycore.internal.modern.mcb.dt;
import uk.co.pridenia.replaycore.internal.modern.mcb.eb;
import uk.co.pridenia.replaycore.internal.modern.mcb.en;
import uk.co.pridenia.replaycore.internal.modern.mcb.gq;
import uk.co.pridenia.replaycore.internal.modern.mcb.hq;
import uk.co.pridenia.replaycore.internal.modern.mcb.hu;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.internal.modern.mcb.im;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.mcb.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    /**
     * Page size used for the replays listing when replays.page-size is absent from the config.
     */
    private static final int REPLAYS_PAGE_SIZE_DEFAULT = 8;

    /**
     * Owning plugin; it is also the identity compared in freeOwnedCommandName to decide whether a
     * command may be unregistered.
     */
    private final JavaPlugin host;

    /**
     * WAL store whose segment for a replay id is released only after the archive flush succeeds
     * and the upload conditions in the finaliser hold.
     */
    private im walService;

    /**
     * Pool that runs finalisation and backs direct cloud listing; when it is null,
     * writeAndUploadArchive writes inline instead.
     */
    private ExecutorService finaliseExecutor;

    /**
     * When non-null, each archive is offered for upload, and its WAL segment is then kept unless
     * the upload spool accepted the archive.
     */
    private ct cloudUploader;

    private eb cloudClient;

    /**
     * Spool whose acceptance of an archive is the condition for releasing its WAL segment while a
     * cloud uploader is configured.
     */
    private en uploadSpool;

    /**
     * Backs the two capture callbacks handed to the admin command in configureAdminCommand.
     */
    private final uk.co.pridenia.replaycore.internal.modern.mcb.bw captureControls =
            new uk.co.pridenia.replaycore.internal.modern.mcb.bw();

    /**
     * Queried with each participant id in withStaffVisibility to fill the third field of the
     * rebuilt entry.
     */
    private final bz staffPlayers = new bz();

    /**
     * Passed unchanged to both the upload spool and the uploader with every archive.
     */
    private String cloudWorldHash = "0";

    private ia platformScheduler;

    /**
     * Stays null until configureSourceReplaysCommand runs; the /replaycore executor checks for
     * null before forwarding to it.
     */
    private uk.co.pridenia.replaycore.recorder.modern.mcb.replays.a
            sourceReplaysCommand;

    private ModernReplaysGuiHandler replaysGuiHandler;

    private ClipCommandCore clipCommandCore;

    /**
     * Category tags keyed by replay id; the finaliser removes the entry, so each tag list is
     * attached to at most one archive write.
     */
    private final ConcurrentHashMap<UUID, List<uk.co.pridenia.replaycore.internal.modern.mcb.bo>>
            categoryTags = new ConcurrentHashMap<>();

    /**
     * Always finalises asynchronously (synchronous=false), so rotated archives are written in the
     * background while recording continues.
     */
    private final class ArchiveFinaliser implements hu {
        @Override
        public boolean a(hq session, Runnable
                cancelSessionResources) {
            return writeAndUploadArchive(session, false, cancelSessionResources);
        }
    }

    /**
     * Returns false only when the pool rejects the queued task; in that case
     * cancelSessionResources has not run and the recording carries on. Otherwise it returns true,
     * including after a timeout or a failed background write. A RuntimeException from
     * cancelSessionResources on the pool path is rethrown after the queued task has been
     * neutralised. When synchronous is true, the caller blocks until the write finishes or the
     * shutdown budget runs out.
     */
    private boolean writeAndUploadArchive(hq session, boolean
            synchronous, Runnable cancelSessionResources) {
        UUID replayId = session.s();
        // Without an id no archive name can be built; the session is released and true is returned
        // without writing anything.
        if (replayId == null) {
            getSLF4JLogger().warn("Cannot finalise a session with no "
                    + "replay id; retaining its WAL for recovery.");
            session.l();
            return true;
        }
        File recordingsDirectory = new File(getDataFolder(), "recordings");
        // A mkdirs failure is only logged; the archive write below then fails and is handled by
        // the IOException branch.
        if (!recordingsDirectory.exists() && !recordingsDirectory.mkdirs()) {
            getSLF4JLogger().warn("Could not create recordings directory.");
        }
        File archiveFile = new File(recordingsDirectory, replayId + ".replaycore");
        // Participant entries are rebuilt on the caller's thread, so the staff flag reflects
        // staffPlayers at the moment finalisation is requested.
        List<dt> participants =
                withStaffVisibility(session.u());
        // Captured in a local so the finaliser uses the WAL service that was current when the task
        // was queued.
        im walService = this.walService;
        Runnable finalise = () -> {
            List<uk.co.pridenia.replaycore.internal.modern.mcb.bo> tags =
                    categoryTags.remove(replayId);
            boolean requestedFlushSucceeded = false;
            // Becomes true once gq.a returns; after that point a later failure must not release
            // the session again.
            boolean ownershipTransferred = false;
            try {
                // Each unit of p() counts as 50 ms, so 1200 gives 60000 ms; a negative count is
                // clamped to 0.
                long durationMillis =
                        Math.max(0L, session.p() * 50L);
                int gameplayProtocolVersion = session.t();
                List<dt> visiblePlayers = participants;
                // Writes the archive with session::b as the content source and reports whether the
                // requested flush succeeded; a failed write throws IOException and leaves
                // ownershipTransferred false.
                requestedFlushSucceeded =
                        gq.a(archiveFile,
                                session::b);
                ownershipTransferred = true;
                getSLF4JLogger().info("Recording written to {}",
                        archiveFile.getAbsolutePath());
                // The WAL segment is released only when no cloud upload is
                // configured or the archive was accepted by the upload spool.
                boolean spooled = false;
                // The spool and the uploader receive identical arguments, but only the spool's
                // answer affects WAL release; the uploader's answer only controls the log line and
                // the synchronous wait.
                if (cloudUploader != null) {
                    if (uploadSpool != null) {
                        spooled = uploadSpool.a(archiveFile.toPath(),
                                durationMillis, gameplayProtocolVersion, cloudWorldHash, visiblePlayers, tags);
                    }
                    if (cloudUploader.a(archiveFile.toPath(),
                            durationMillis, gameplayProtocolVersion, cloudWorldHash, visiblePlayers, tags)) {
                        getSLF4JLogger().info(
                                "Recording queued for ReplayCore cloud upload.");
                        if (synchronous)
                            cloudUploader.a(Duration.ofMillis(18000));
                    }
                }
                // For example, if an uploader is configured but no spool exists, the segment is
                // kept even when the upload was queued, so the archive can still be recovered from
                // the WAL.
                if (requestedFlushSucceeded && walService != null
                        && (cloudUploader == null
                        || (uploadSpool != null && spooled))) {
                    // Both calls are made, b before c, only for a replay whose archive was
                    // flushed.
                    walService.b(replayId);
                    walService.c(replayId);
                } else if (!requestedFlushSucceeded) {
                    getSLF4JLogger().warn("Could not flush {} to disk before "
                             + "releasing its WAL segment; the segment is "
                             + "kept for crash recovery.", archiveFile.getName());
                }
            } catch (IOException ex) {
                getSLF4JLogger()
                        .error("Failed to write recording: {}", ex.getMessage());
                // Releases the session only if the write itself failed; once the archive exists
                // the session belongs to it.
                if (!ownershipTransferred) {
                    session.l();
                }
            } catch (RuntimeException | Error ex) {
                // Once the archive has been written the session is not released again.
                getSLF4JLogger().error("Failed to finalise recording {}: {}",
                        archiveFile.getName(), ex.toString(), ex);
                if (!ownershipTransferred) {
                    session.l();
                }
            }
        };
        // Finalise on the pool when it is available; otherwise write inline
        // rather than lose the recording.
        ExecutorService pool = finaliseExecutor;
        // The pool path is used for every asynchronous call while a pool exists; a synchronous
        // call falls back to inline writing if the pool is shut down. An asynchronous call on a
        // shut-down pool is rejected at submit and returns false.
        if (pool != null && (!synchronous || !pool.isShutdown())) {
            // The latch and flag form a handshake: the task is queued before resources are
            // released, so a rejection leaves the session untouched. The task then waits for the
            // latch and finalises only if the flag shows the release succeeded.
            CountDownLatch waiterReady = new CountDownLatch(1);
            AtomicBoolean publishFile = new AtomicBoolean(false);
            // The queued task waits for the session resources to be released
            // and runs the finaliser only if that succeeded.
            Runnable serialisedFinalise = new Runnable() {
                @Override
                public void run() {
                    try {
                        waiterReady.await();
                    } catch (InterruptedException interrupted) {
                        // An interrupted wait skips finalisation and restores the interrupt flag.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    if (!publishFile.get()) {
                        return;
                    }
                    finalise.run();
                }
            };
            Future<?> writeTask;
            try {
                writeTask = pool.submit(serialisedFinalise);
            } catch (RejectedExecutionException rejected) {
                getSLF4JLogger().warn("Finalisation pool rejected {}; continuing"
                        + " the current recording.", archiveFile.getName());
                return false;
            }

            try {
                // Resources are released on the calling thread, and the flag is set only if that
                // completes without throwing.
                cancelSessionResources.run();
                publishFile.set(true);
            } catch (RuntimeException failure) {
                // Cancels the task and opens the latch, so a task that already started wakes, sees
                // the flag still false and returns without writing; the failure then propagates to
                // the caller.
                writeTask.cancel(false);
                waiterReady.countDown();
                throw failure;
            }
            // Opens the latch so the queued task can proceed to finalise.
            waiterReady.countDown();
            if (!synchronous) {
                getSLF4JLogger().info("Rotated archive finalising in the background: {}",
                        archiveFile.getName());
                return true;
            }
            getSLF4JLogger().info("Recording finalisation started; awaiting completion before disable returns.");
            long waitStartedNanos = System.nanoTime();
            while (true) {
                try {
                    // Wait in slices of at most five seconds so progress can be logged.
                    writeTask.get(Math.min(5_000L, Math.max(1L,
                            remainingShutdownMillis())), TimeUnit.MILLISECONDS);
                    break;
                } catch (TimeoutException timeout) {
                    long seconds = TimeUnit.NANOSECONDS.toSeconds(
                            System.nanoTime() - waitStartedNanos);
                    long remaining = remainingShutdownMillis();
                    // While budget remains, progress is logged and the loop waits again. Once it
                    // is spent the loop stops without cancelling the task.
                    if (remaining > 0L) {
                        getSLF4JLogger().info("ReplayCore shutdown: still finalising {} after {}s...",
                                archiveFile.getName(), seconds);
                    } else {
                        getSLF4JLogger().warn("ReplayCore finalisation did not finish "
                                        + "within the shutdown budget (recording.shutdown."
                                        + "finalise-timeout-seconds); archive remains on local "
                                        + "disk at {} for the startup rescan to upload.",
                                archiveFile.getAbsolutePath());
                        break;
                    }
                } catch (ExecutionException failure) {
                    getSLF4JLogger().error("ReplayCore finalisation failed: {}",
                            failure.getCause() != null ? failure.getCause().getMessage() : failure.getMessage());
                    break;
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Finalisation was started, so true is returned whether the wait completed, timed out,
            // failed or was interrupted.
            return true;
        } else {
            // Reached with no pool, or on a synchronous call whose pool is shut down; resources
            // are released and the archive is written on this thread.
            getSLF4JLogger().warn("Finalisation pool unavailable; writing {} inline.",
                    archiveFile.getName());
            cancelSessionResources.run();
            finalise.run();
            return true;
        }
    }

    /**
     * Returns a new list with the staff flag filled from staffPlayers; null entries and entries
     * with a null id are dropped, and null or empty input yields an empty list.
     */
    private List<dt> withStaffVisibility(
            List<dt> entries) {
        if (entries == null || entries.isEmpty()) {
            return java.util.Collections.emptyList();
        }

        List<dt> visible = new java.util.ArrayList<>(entries.size());

        for (int i = 0; i < entries.size(); i++) {
            dt entry = entries.get(i);
            if (entry == null || entry.a() == null) {
                continue;
            }
            visible.add(new dt(entry.a(),
                    entry.b(), staffPlayers.a(entry.a())));
        }
        return visible;
    }

    private void configureSourceReplaysCommand() {
        String requestChannel = stringSetting("replays.request-channel",
                "replaycore:replays_request");
        String resultChannel = stringSetting("replays.result-channel",
                "replaycore:replays_result");
        // An explicit watch.source-server wins when it is not blank; otherwise a name derived from
        // the server MOTD is used.
        String sourceServer = firstNonBlank(stringSetting("watch.source-server", ""),
                boundedServerName(getServer().getMotd()));
        String source = stringSetting("replays.source", "auto");
        String webUrlTemplate = stringSetting("replays.web-viewer-url",
                "https://viewer.example/en/replays/{id}");
        int pageSize = getConfig().getInt("replays.page-size",
                REPLAYS_PAGE_SIZE_DEFAULT);
        // Direct cloud listing is available only when a cloud client and the
        // finalisation executor exist.
        ca cloudSource =
                cloudClient != null && finaliseExecutor != null
                        ? new ca(cloudClient::a,
                        finaliseExecutor, pageSize) : null;
        sourceReplaysCommand = new uk.co.pridenia.replaycore.recorder.modern.mcb.replays.a(
                host, requestChannel, resultChannel, sourceServer, cloudSource,
                source, webUrlTemplate, platformScheduler, recorderMessages());
        // The command is initialised before the optional GUI handler is attached to it.
        sourceReplaysCommand.a();

        // Optional in-game GUI for the replays listing.
        if (getConfig().getBoolean("replays.gui.enabled", true)) {
            replaysGuiHandler = new ModernReplaysGuiHandler(host, platformScheduler);
            replaysGuiHandler.setWebUrlTemplate(webUrlTemplate);
            replaysGuiHandler.setMessages(recorderMessages());
            replaysGuiHandler.register();
            sourceReplaysCommand.a(replaysGuiHandler);
        }

        // With replays.enabled true (the default), /replays and any configured aliases share the
        // same source command; with false, those names are freed and only /replaycore replays
        // remains.
        if (getConfig().getBoolean("replays.enabled", true)) {
            org.bukkit.command.PluginCommand replays = getCommand("replays");
            if (replays != null) {
                replays.setExecutor((sender, cmd, label, args) ->
                        sourceReplaysCommand.a(sender, args));
            }
            registerConfiguredReplaysAliases();
        } else {
            unregisterTopLevelReplaysCommand();
            getSLF4JLogger().info("ReplayCore top-level /replays command is "
                    + "disabled by config (replays.enabled=false); "
                    + "/replaycore replays remains available.");
        }
        getSLF4JLogger().info("ReplayCore source /replaycore replays command registered "
                        + "(transport={}, direct-cloud={}, gui={}).", source, cloudSource != null,
                replaysGuiHandler != null);
    }

    /** Executes a configured top-level /replays alias. */
    private final class ReplaysAliasCommand extends
            org.bukkit.command.Command implements
            org.bukkit.command.PluginIdentifiableCommand {
        ReplaysAliasCommand(String name) { super(name); }

        @Override
        public boolean execute(org.bukkit.command.CommandSender sender,
                String label, String[] args) {
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public org.bukkit.plugin.Plugin getPlugin() { return host; }
    }

    /** Registers the configured top-level /replays aliases. */
    private void registerConfiguredReplaysAliases() {
        // Each alias is trimmed and skipped if blank or if it contains a space or colon, so " rp "
        // registers as "rp" while "my:rp" is ignored. Aliases are registered under the
        // "replaycore" fallback prefix.
        List<String> aliases = getConfig().getStringList(
                "replays.command-aliases");
        if (aliases == null || aliases.isEmpty()) return;
        org.bukkit.command.CommandMap map = resolveCommandMap();
        if (map == null) {
            getSLF4JLogger().warn("ReplayCore: could not resolve the server command map; "
                    + "replays.command-aliases not registered (use /replaycore replays or /replays).");
            return;
        }
        for (String name : aliases) {
            if (name == null) continue;
            String trimmed = name.trim();
            if (trimmed.isEmpty() || trimmed.contains(" ") || trimmed.contains(":")) continue;
            org.bukkit.command.Command alias = new ReplaysAliasCommand(trimmed);
            alias.setDescription("Browse your ReplayCore replays.");
            alias.setUsage("/" + trimmed + " [player] [page]");
            try {
                map.register("replaycore", alias);
            } catch (RuntimeException ex) {
                getSLF4JLogger().warn("ReplayCore: could not register replays alias '{}': {}",
                        trimmed, ex.toString());
            }
        }
    }

    /** Frees /replays, its aliases and the configured aliases when the top-level command is disabled. */
    private void unregisterTopLevelReplaysCommand() {
        org.bukkit.command.CommandMap map = resolveCommandMap();
        if (map == null) {
            getSLF4JLogger().warn("ReplayCore: could not resolve the server command map; "
                    + "/replays could not be freed (use /replaycore replays instead).");
            return;
        }
        // Frees the plugin.yml command name and its declared aliases, then the configured aliases,
        // which here are trimmed but not checked for spaces or colons.
        org.bukkit.command.PluginCommand ours = getCommand("replays");
        if (ours != null) {
            freeOwnedCommandName(map, ours.getName());
            for (String alias : ours.getAliases()) {
                if (alias != null && !alias.isEmpty()) freeOwnedCommandName(map, alias);
            }
        }

        for (String configured : getConfig().getStringList(
                "replays.command-aliases")) {
            if (configured == null) continue;
            String alias = configured.trim();
            if (alias.isEmpty()) continue;
            freeOwnedCommandName(map, alias);
        }
    }

    /** Unregisters a command name only while this plugin owns it. */
    private void freeOwnedCommandName(org.bukkit.command.CommandMap map,
            String name) {
        org.bukkit.command.Command owner = map.getCommand(name);
        // Leaves the name alone unless its current command reports this plugin as owner, so
        // another plugin's command of the same name is never removed.
        if (!(owner instanceof org.bukkit.command.PluginIdentifiableCommand)
                || ((org.bukkit.command.PluginIdentifiableCommand) owner).getPlugin() != host) {
            return;
        }
        owner.unregister(map);
        freeCommandName(map, name, owner);
    }

    /**
     * Tries a public getCommandMap method on the server first, then the plugin manager's
     * commandMap field, and returns null if neither yields a CommandMap.
     */
    private org.bukkit.command.CommandMap resolveCommandMap() {
        try {
            Object serverMap = getServer().getClass().getMethod("getCommandMap")
                    .invoke(getServer());
            if (serverMap instanceof org.bukkit.command.CommandMap) {
                return (org.bukkit.command.CommandMap) serverMap;
            }
        } catch (Throwable ignored) {
            // Fall back to the plugin manager's field.
        }
        try {
            java.lang.reflect.Field field = getServer().getPluginManager().getClass()
                    .getDeclaredField("commandMap");
            field.setAccessible(true);
            Object value = field.get(getServer().getPluginManager());
            if (value instanceof org.bukkit.command.CommandMap) {
                return (org.bukkit.command.CommandMap) value;
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Removes the name from the map's known commands while it still maps to
     * the given command.
     */
    private static void freeCommandName(org.bukkit.command.CommandMap map,
            String name, org.bukkit.command.Command expectedOwner) {
        if (map == null || name == null || expectedOwner == null) return;
        // knownCommands is not API; it is looked up reflectively up the class
        // hierarchy and any failure is ignored.
        try {
            java.lang.reflect.Field known = null;
            for (Class<?> c = map.getClass();
                 c != null; c = c.getSuperclass()) {
                try {
                    known = c.getDeclaredField("knownCommands");
                    break;
                } catch (NoSuchFieldException ignored) {
                    // Not declared here: try the superclass.
                }
            }
            if (known == null) return;
            known.setAccessible(true);
            Object registry = known.get(map);
            if (registry instanceof Map) {
                // The key is lower-cased with the English locale, and it is removed only while it
                // still maps to the same object, so a name re-registered by someone else is kept.
                String key = name.toLowerCase(java.util.Locale.ENGLISH);
                if (((Map<?, ?>) registry).get(key) == expectedOwner) {
                    ((Map<?, ?>) registry).remove(key);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the admin command from status, version and reload callbacks plus two capture
     * callbacks, then installs an executor that routes subcommands before any admin permission
     * check.
     */
    private void configureAdminCommand() {
        uk.co.pridenia.replaycore.internal.modern.mcb.bj adminCommand =
                new uk.co.pridenia.replaycore.internal.modern.mcb.bj(
                this::buildAdminStatus,
                this::resolvePluginVersion,
                this::reloadRecorderConfig, new uk.co.pridenia.replaycore.internal.modern.mcb.bj.a() {
            @Override
            public boolean a() {
                return captureControls.l();
            }

            @Override
            public boolean b() {
                // Both calls always run because their results are stored separately before being
                // combined; the uploader is then told via e() whether or not anything was removed.
                boolean removedRecording = captureControls.m();
                boolean removedClips = captureControls.k();
                ct uploader = cloudUploader;
                if (uploader != null) {
                    uploader.e();
                }
                // Reports true if either the recording or the clip call returned true.
                return removedRecording || removedClips;
            }
        },
                commandMessages());
        org.bukkit.command.PluginCommand command = getCommand("replaycore");
        if (command == null) {
            getSLF4JLogger().warn("ReplayCore: /replaycore command is not declared "
                    + "in plugin.yml; the admin command is unavailable.");
            return;
        }
        command.setExecutor((sender, cmd, label, args) -> {
            // The subcommand is lower-cased with the root locale; it is empty when no arguments
            // are given, which falls through to the admin command.
            String head = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "";
            // Browsing is routed before the replaycore.admin check, so any sender can use
            // /replaycore replays or list.
            if ("replays".equals(head) || "list".equals(head)) {
                if (sourceReplaysCommand == null) {
                    sender.sendMessage(org.bukkit.ChatColor.YELLOW
                            + "Replay browse is unavailable until PacketEvents is ready.");
                    return true;
                }
                // Forward the arguments after the subcommand.
                String[] forwarded = java.util.Arrays.copyOfRange(
                        args, 1, args.length);
                return sourceReplaysCommand.a(sender, forwarded);
            }
            if ("save".equals(head) || "start".equals(head)
                    || "stop".equals(head)) {
                // Clip subcommands receive the full argument array, subcommand included.
                return dispatchClip(sender, head, args);
            }
            // Senders without replaycore.admin get the admin command's b() lines in gray instead
            // of a command result.
            if (!sender.hasPermission("replaycore.admin")) {
                for (String line : adminCommand.b()) {
                    sender.sendMessage(org.bukkit.ChatColor.GRAY + line);
                }
                return true;
            }
            boolean elevated = sender.hasPermission("replaycore.admin.forcestop");
            {
                // Normal lines are sent in gray and warnings in yellow; the forcestop permission
                // is passed as the elevated flag.
                return adminCommand.a(args, new uk.co.pridenia.replaycore.internal.modern.mcb.bj.b() {
                    @Override
                    public void a(String line) {
                        sender.sendMessage(org.bukkit.ChatColor.GRAY + line);
                    }

                    @Override
                    public void b(String line) {
                        sender.sendMessage(org.bukkit.ChatColor.YELLOW + line);
                    }
                }, elevated);
            }
        });
        command.setTabCompleter((sender, cmd, label, args) -> completeReplaycore(sender, args));
    }

    private CommandMessages commandMessages() {
        org.bukkit.configuration.file.FileConfiguration cfg = getConfig();
        return CommandMessages.fromSource(new RecorderMessages.Source() {
            @Override
            public String getString(String path) {
                return cfg.getString(path);
            }

            @Override
            public boolean getBoolean(String path, boolean def) {
                return cfg.getBoolean(path, def);
            }

            @Override
            public List<String> getStringList(String path) {
                // Returns null rather than an empty list when the path is not set in the config.
                return cfg.isSet(path) ? cfg.getStringList(path) : null;
            }
        });
    }

    /** TAB completion for /replaycore. */
    private List<String> completeReplaycore(org.bukkit.command.CommandSender sender, String[] args) {
        // Clip subcommands are offered only when clipCommandCore exists and the sender has the
        // self or others permission; replays is always offered, and admin and forcestop entries
        // depend on their permissions.
        if (args.length <= 1) {
            List<String> subs = new java.util.ArrayList<>();
            if (clipCommandCore != null) {
                if (sender.hasPermission("replaycore.clip.save.self")
                        || sender.hasPermission("replaycore.clip.save.others")) subs.add("save");
                if (sender.hasPermission("replaycore.clip.start.self")
                        || sender.hasPermission("replaycore.clip.start.others")) subs.add("start");
                if (sender.hasPermission("replaycore.clip.stop.self")
                        || sender.hasPermission("replaycore.clip.stop.others")) subs.add("stop");
            }
            subs.add("replays");
            if (sender.hasPermission("replaycore.admin")) {
                subs.add("status");
                subs.add("version");
                subs.add("reload");
            }
            if (sender.hasPermission("replaycore.admin.forcestop")) {
                subs.add("forcestop");
                subs.add("forcestart");
            }
            return filterPrefix(subs, args.length == 1 ? args[0] : "");
        }
        String head = args[0].toLowerCase(Locale.ROOT);
        if ("save".equals(head) && args.length == 2) {
            // The second argument of save completes to the fixed durations.
            return filterPrefix(java.util.Arrays.asList("15s", "30s", "1m", "5m"), args[1]);
        }
        boolean clipSub = "save".equals(head) || "start".equals(head) || "stop".equals(head);
        // save takes a duration before the player, so its player is the third argument; start and
        // stop take the player first. For example, "save 30s St" has length 3 = 2 + 1 and
        // completes online names.
        int playerArgIndex = "save".equals(head) ? 2 : 1;
        if (clipSub && args.length == playerArgIndex + 1) {
            String requestedPermission = "save".equals(head) ? "replaycore.clip.save.others"
                    : "start".equals(head) ? "replaycore.clip.start.others" : "replaycore.clip.stop.others";
            // Player names are offered only with the matching others permission; otherwise nothing
            // is suggested.
            if (sender.hasPermission(requestedPermission)) {
                List<String> names = new java.util.ArrayList<>();
                for (org.bukkit.entity.Player player : getServer().getOnlinePlayers()) {
                    names.add(player.getName());
                }
                return filterPrefix(names, args[args.length - 1]);
            }
            return java.util.Collections.emptyList();
        }
        return java.util.Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps the original casing and order; a null partial
     * matches every option.
     */
    private static List<String> filterPrefix(List<String> options, String partial) {
        String needle = partial == null ? "" : partial.toLowerCase(Locale.ROOT);
        List<String> matches = new java.util.ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(needle)) {
                matches.add(option);
            }
        }
        return matches;
    }

}
