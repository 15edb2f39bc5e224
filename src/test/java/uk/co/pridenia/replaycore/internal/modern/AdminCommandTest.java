/*
 * Boots a server, a plugin described by the bundled plugin.yml and an AdminCommandCore wired to a
 * CaptureGate, then runs /replaycore as players and compares the lines each one receives. boot
 * builds all of this afresh before every test and stopServer shuts the server down after it. The
 * run helper counts a player's messages before dispatch, so only the replies to that one command
 * are compared, with colour codes stripped. The status supplier and the RecordingControl both read
 * and change the same gate that the assertions inspect.
 */
package uk.co.pridenia.replaycore.internal.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;
import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;

/**
 * The admin part of {@code /replaycore} on the stand-in server. ModernRecorderRuntime wires it in
 * registerAdminCommand, after its licence check, which the stand-in refuses; so it is wired here
 * as registerAdminCommand does it: the same {@link AdminCommandCore} seams (buildStatus,
 * resolvePluginVersion, reloadConfigMessage, the capture gate's forceStop/forceStart,
 * buildCommandMessages) and the admin branch of its executor.
 */
class AdminCommandTest {

    /**
     * JUnit supplies a new directory for each test; boot uses it as the server folder and puts the
     * plugin data folder under plugins/ReplayCore inside it, so config and recordings never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    private StandInServer server;
    private JavaPlugin plugin;
    /**
     * One gate is shared by the status supplier, the stop and resume callbacks and the tests,
     * which read isRecording and call forceStop on it directly.
     */
    private final CaptureGate captureGate = new CaptureGate();
    private PluginCommand replaycore;

    @BeforeEach
    void boot() throws Exception {
        server = StandInServer.boot(dir.toFile());
        // JavaPlugin is abstract, so an empty anonymous subclass is enough; init is then called by
        // hand with the plugin.yml read from the test classpath.
        plugin = new JavaPlugin() { };
        try (Reader yml = new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8)) {
            plugin.init(server, new PluginDescriptionFile(yml), dir.resolve("plugins/ReplayCore").toFile(),
                    getClass().getClassLoader(), server.logger());
        }
        // The status supplier reports active only when plugin.isEnabled() and the gate agree, so
        // without this the first status line would read stopped.
        plugin.setEnabled(true);
        // Writes config.yml into the data folder; the reload test appends to that file, so it must
        // exist before any test runs.
        plugin.saveDefaultConfig();
        // Points at the same recordings folder that status measures, with a no-op line callback;
        // its stranded-upload count becomes the queue depth.
        final UploadSpool localArchiveWriter = new UploadSpool(
                new File(plugin.getDataFolder(), "recordings").toPath(), line -> { });

        // registerAdminCommand
        final AdminCommandCore admin = new AdminCommandCore(
                () -> StatusReport.builder()
                        .setActive(plugin.isEnabled() && captureGate.isEnabled())
                        .setCloud(false)
                        .setLicence("not yet evaluated")
                        .setTenant("unknown")
                        .setServerId("unknown")
                        .setQueueDepth(localArchiveWriter.findStrandedUploads().size())
                        .setArchiveBytes(StatusReport.archiveSize(
                                new File(plugin.getDataFolder(), "recordings").toPath()))
                        .build(),
                () -> plugin.getPluginMeta().getVersion(),
                () -> {
                    // The config is re-read before the messages are rebuilt, so the reply already
                    // uses any reload-success text just written to config.yml.
                    plugin.reloadConfig();
                    return buildCommandMessages().line("messages.commands.admin.reload-success");
                },
                new AdminCommandCore.RecordingControl() {
                    // The gate's boolean results are returned unchanged; the forcestop test
                    // expects a different reply when the gate is already stopped.
                    @Override public boolean stop() { return captureGate.forceStop(); }
                    @Override public boolean resume() { return captureGate.forceStart(); }
                },
                buildCommandMessages());
        // The command is never put in a command map; tests call execute on it directly through
        // run.
        replaycore = new PluginCommand("replaycore", plugin, null, null, "/replaycore <save|start|stop|replays|...>");
        replaycore.setExecutor((sender, command, label, args) -> {
            // Senders without replaycore.admin get only the player usage lines and the executor
            // returns true, so admin.execute is never reached and the gate cannot change.
            if (!sender.hasPermission("replaycore.admin")) {
                for (String line : admin.playerUsageLines()) sender.sendMessage(ChatColor.GRAY + line);
                return true;
            }
            // The single forcestop node gates both directions: the helper test is refused
            // forcestop and forcestart alike.
            final boolean canForceStart = sender.hasPermission("replaycore.admin.forcestop");
            return admin.execute(args, new AdminCommandCore.CommandOutput() {
                // Normal replies are gray and errors yellow; run strips both colours, so tests
                // compare only the text.
                @Override public void send(String message) { sender.sendMessage(ChatColor.GRAY + message); }
                @Override public void sendError(String message) { sender.sendMessage(ChatColor.YELLOW + message); }
            }, canForceStart);
        });
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    /**
     * Reads through the plugin's current FileConfiguration each time it is called, so a
     * reloadConfig before the call changes the result.
     */
    private CommandMessages buildCommandMessages() {
        final FileConfiguration config = plugin.getConfig();
        return CommandMessages.fromSource(new RecorderMessages.Source() {
            @Override public String getString(String key) { return config.getString(key); }
            @Override public boolean getBoolean(String key, boolean def) { return config.getBoolean(key, def); }
            @Override public List<String> getStringList(String key) {
                // Bukkit's getStringList returns an empty list for a missing key, so the isSet
                // check turns a missing key into null and keeps it apart from an explicit empty
                // list.
                return config.isSet(key) ? config.getStringList(key) : null;
            }
        });
    }

    /** Runs {@code /replaycore <args>} as {@code player}; what it was sent, colour codes removed. */
    private static List<String> run(final StandInPlayer player, final PluginCommand command, final String args) {
        // Messages the player already had are skipped by starting the sub-list at this count.
        final int before = player.messages().size();
        // "".split(" ") would give one empty argument, so an empty string becomes a zero-length
        // array instead.
        command.execute(player, "replaycore", args.isEmpty() ? new String[0] : args.split(" "));
        final List<String> out = new ArrayList<>();
        for (String line : player.messages().subList(before, player.messages().size())) {
            // Removes each section sign with the character after it, e.g. "§7Recording: active"
            // becomes "Recording: active".
            out.add(line.replaceAll("\u00A7.", ""));
        }
        return out;
    }

    /**
     * Op status grants every node unless one is overridden, as the helper test does for the
     * forcestop node.
     */
    private StandInPlayer admin(final String name) {
        final StandInPlayer player = server.addPlayer(name);
        player.setOp(true);
        return player;
    }

    @Test
    void statusReportsTheRecorderAndTheLocalArchive() throws Exception {
        // 300 + 400 bytes gives the expected 700 B, so the 50-byte .done file is not counted in
        // the archive size.
        final Path recordings = Files.createDirectories(plugin.getDataFolder().toPath().resolve("recordings"));
        Files.write(recordings.resolve("a.replaycore"), new byte[300]);
        Files.write(recordings.resolve("b.replaycore"), new byte[400]);
        Files.write(recordings.resolve("b.replaycore.done"), new byte[50]);

        // Mode is local-only because the supplier sets cloud to false, and the queue stays at 0
        // pending with these files present.
        assertEquals(List.of("Recording: active", "Mode: local-only", "Licence: not yet evaluated", "Tenant: unknown",
                        "Server id: unknown", "Upload queue: 0 pending", "Archive size: 700 B"),
                run(admin("Ops"), replaycore, "status"));
    }

    @Test
    void forceStopPausesRecordingAndForceStartResumesIt() {
        final StandInPlayer ops = admin("Ops");
        assertEquals(List.of("ReplayCore recording STOPPED on this server.",
                "Any in-progress recording is being finalised safely; nothing is lost or corrupted.",
                "This affects THIS server only - other servers and the ReplayCore service are unchanged.",
                "Run /replaycore forcestart to resume recording on this server."), run(ops, replaycore, "forcestop"));
        assertFalse(captureGate.isRecording());
        // The status supplier reads captureGate.isEnabled, so a stopped gate flips the first
        // status line.
        assertEquals("Recording: stopped", run(ops, replaycore, "status").get(0));
        // A second forcestop on an already stopped gate gets only the already-stopped line.
        assertEquals("ReplayCore recording is already stopped on this server.", run(ops, replaycore, "forcestop").get(0));

        assertEquals(List.of("ReplayCore recording RESUMED on this server (subject to your cloud settings)."),
                run(ops, replaycore, "forcestart"));
        assertTrue(captureGate.isRecording());
        assertEquals("Recording: active", run(ops, replaycore, "status").get(0));
        // forceresume while the gate is running answers with the two not-stopped lines and leaves
        // the gate as it is.
        assertEquals(List.of("ReplayCore recording was not locally stopped; nothing to resume.",
                "If nothing is recording, check /replaycore status (the cloud kill-switch may be off)."),
                run(ops, replaycore, "forceresume"));
    }

    @Test
    void reloadRereadsConfigYmlAndAnswers() throws Exception {
        final StandInPlayer ops = admin("Ops");
        // With the default config the reply is the default reload-success text.
        assertEquals(List.of("ReplayCore config reloaded."), run(ops, replaycore, "reload"));

        // Appends an override for the reload-success key; the next reload must pick it up, showing
        // the file is read again on each reload.
        Files.writeString(plugin.getDataFolder().toPath().resolve("config.yml"),
                "\nmessages:\n  commands:\n    admin:\n      reload-success: 'Settings read again.'\n",
                StandardOpenOption.APPEND);
        assertEquals(List.of("Settings read again."), run(ops, replaycore, "reload"));
    }

    @Test
    void versionNamesTheInstalledRecorder() {
        // The version comes from the plugin meta, which is built from the plugin.yml on the test
        // classpath.
        assertEquals(List.of("ReplayCore recorder v1.0.0"), run(admin("Ops"), replaycore, "version"));
    }

    @Test
    void anUnknownSubcommandShowsTheAdminUsage() {
        final List<String> reply = run(admin("Ops"), replaycore, "frobnicate");
        // The admin usage has ten lines: the header at index 0, forcestop at 6 and reload at 9.
        assertEquals(10, reply.size());
        assertEquals("ReplayCore commands:", reply.get(0));
        assertEquals("/replaycore forcestop  - emergency-stop recording on THIS server", reply.get(6));
        assertEquals("/replaycore reload     - reload config.yml", reply.get(9));
    }

    @Test
    void sendersWithoutTheNodesAreRefusedAndNothingStops() {
        // Steve is not an op and lacks replaycore.admin, so forcestop only shows the header and
        // four player usage lines.
        final StandInPlayer player = server.addPlayer("Steve");
        assertEquals(List.of("ReplayCore commands:",
                "/replaycore replays [player] [page] - browse replays (alias: /replaycore list)",
                "/replaycore save <duration> - save your last <duration> as a clip (e.g. 30s)",
                "/replaycore start - start a clip marker now",
                "/replaycore stop  - finish the clip and get a watch link"), run(player, replaycore, "forcestop"));

        final StandInPlayer helper = admin("Helper");
        // The helper keeps replaycore.admin through op status but loses the forcestop node, so
        // admin.execute runs with canForceStart false and refuses.
        helper.setPermission("replaycore.admin.forcestop", false);
        assertEquals(List.of("You do not have permission to stop recording (needs replaycore.admin.forcestop)."),
                run(helper, replaycore, "forcestop"));
        assertTrue(captureGate.isRecording());

        // The gate is stopped directly so that the refused forcestart can be shown to leave it
        // stopped.
        captureGate.forceStop();
        assertEquals(List.of("You do not have permission to resume recording (needs replaycore.admin.forcestop)."),
                run(helper, replaycore, "forcestart"));
        assertFalse(captureGate.isRecording());
    }
}
