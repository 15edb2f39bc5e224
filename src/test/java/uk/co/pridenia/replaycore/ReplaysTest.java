/*
 * Drives /replays end to end. A recording with Alex is created, given one part and completed
 * through ReplayCloudClient against a local StandInCloud. The command handler, its query service
 * and the chest GUI are then wired on a started TestServer. Running the command should open Alex's
 * inventory with one replay item, and clicking that item should send a viewer line carrying the
 * replay's id. A second test checks that recency sorting puts replays without a date last.
 */
package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.internal.modern.CategoryDescriptor;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.ArchivePlayer;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayQueryService;
import uk.co.pridenia.replaycore.internal.modern.ReplaySummary;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.SortOrder;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TaskSchedulerFactory;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.modern.replays.ReplaysCommandHandler;

/**
 * {@code /replays} as the modern runtime wires it once its cloud is connected (the licence check
 * is passed over: the handler, its direct cloud query and the chest GUI are built as
 * ModernRecorderRuntime.registerReplayCommands builds them), listing from the stand-in cloud.
 */
class ReplaysTest {

    /**
     * The {id} placeholder is what the click assertion at the end expects to see replaced by the
     * completed replay's id.
     */
    private static final String VIEWER = "https://viewer.example/en/replays/{id}";

    @TempDir
    Path dir;

    @Test
    void replaysListsThePlayersCloudReplaysInTheGuiAndAClickSendsItsLink() throws Exception {
        // This is a thread of its own for the listing calls the query service runs; the finally
        // block shuts it down whether the test passes or fails.
        final ExecutorService cloudExecutor = Executors.newSingleThreadExecutor();
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"));
                TestServer host = TestServer.started(dir)) {
            final StandInPlayer alex = host.player("Alex", false);
            // The config points the client at the local cloud's base URI, and the other arguments
            // are fixed test values. The credential store is created under plugins/ReplayCore
            // inside the temporary folder.
            final ReplayCloudClient client = new ReplayCloudClient(new ReplayUploadConfig(cloud.baseUri(), "tenant-1",
                    "default", "replays-test-secret".getBytes(StandardCharsets.UTF_8), "srv-test-1", "Test Server",
                    "paper", "1.21.4", "standard", ReplayUploadConfig.DEFAULT_PART_BYTES, 3, Duration.ofSeconds(5),
                    ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT, 16, 0L, true, "1.0.0", () -> 1),
                    ConfigCredentialStore.loadOrCreate(dir.resolve("plugins/ReplayCore")));
            // A completed recording with Alex taking part, put in through the calls the uploader makes.
            final String recording = client.createRecording(client.registerServerId(), 90_000L, 1, "world-hash-1",
                    List.of(new ArchivePlayer(alex.getUniqueId(), "Alex")),
                    List.of(new CategoryDescriptor("bedwars", "Bed Wars")), null).getRecordingId();
            // One part, numbered 1, is uploaded before completion; its bytes are not read back
            // anywhere in this test.
            client.uploadRecordingPart(recording, 1, "archive".getBytes(StandardCharsets.UTF_8));
            // completeRecording yields the replay id that both the GUI lore and the clicked line
            // are checked against.
            final String replayId = client.completeRecording(recording).getReplayId();

            final TaskScheduler scheduler = TaskSchedulerFactory.create(host.server);
            // The query service is given client::listReplays and cloudExecutor, so the listing
            // comes from the same cloud the recording was completed in. The handler and the GUI
            // share one scheduler.
            final ReplaysCommandHandler replays = new ReplaysCommandHandler(host.plugin, "replaycore:replays_request",
                    "replaycore:replays_result", "Test Server", new ReplayQueryService(client::listReplays,
                    cloudExecutor, 8), "auto", VIEWER, scheduler, RecorderMessages.defaults());
            // The channel names passed above are registered here, before the GUI is hooked up and
            // the command is bound.
            replays.registerChannels();
            final ModernReplaysGuiHandler gui = new ModernReplaysGuiHandler(host.plugin, scheduler);
            gui.setWebUrlTemplate(VIEWER);
            gui.setMessages(RecorderMessages.defaults());
            gui.register();
            // Results the handler produces go to the GUI, which opens the chest. Without this step
            // Alex's inventory stays null and the wait loop below runs out its 10 seconds.
            replays.setResultListener(gui);
            // The plug-in's own executor for replays is replaced by one that forwards only the
            // sender and args to the handler.
            host.plugin.getCommand("replays").setExecutor((sender, command, label, args) ->
                    replays.onCommand(sender, args));

            host.run(alex, "replays");
            // The listing completes off the main thread, so the loop ticks the server and sleeps
            // in 10 ms steps until Alex has an open inventory or 10 seconds pass.
            final long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
            while (alex.openedInventory() == null && System.nanoTime() < deadline) {
                host.server.tick(1);
                Thread.sleep(10);
            }
            final Inventory opened = alex.openedInventory();
            // On failure the message is the whole server log, to show why no chest opened.
            assertNotNull(opened, () -> String.join("\n", host.server.log()));
            final ItemStack first = opened.getItem(0);
            // plain strips section-sign colour codes, so the category's display name compares as
            // bare text.
            assertEquals("Bed Wars", TestServer.plain(first.getItemMeta().getDisplayName()));
            assertTrue(first.getItemMeta().getLore().stream().anyMatch(line -> line.contains("ID: " + replayId)),
                    () -> first.getItemMeta().getLore().toString());
            // An empty slot 1 means only the single completed replay was listed.
            assertEquals(null, opened.getItem(1), "one replay listed");

            // saidDuring keeps only the messages Alex receives during the click on slot 0.
            final List<String> said = host.saidDuring(alex, () -> host.server.click(alex, 0));
            assertTrue(said.stream().anyMatch(line -> line.contains("https://viewer.example/en/replays/" + replayId)),
                    said::toString);
        } finally {
            cloudExecutor.shutdownNow();
        }
    }

    @Test
    void recentSortListsUndatedReplaysAfterDatedOnes() {
        // Both summaries have only the id set, except that the second also fills the fifth field
        // with an ISO-8601 instant. The test reads that field as the date RECENCY sorts by.
        final ReplaySummary undated = new ReplaySummary("a", null, null, null, null, null, null, null, null, null);
        final ReplaySummary dated = new ReplaySummary("b", null, null, null, "2025-03-01T12:00:00Z", null, null, null, null, null);
        // The input has the undated summary first, so the result [b, a] shows the dated one moved
        // ahead and the undated one put after it.
        assertEquals(List.of("b", "a"), SortOrder.RECENCY.sortReplays(List.of(undated, dated)).stream()
                .map(ReplaySummary::getId).toList());
    }
}
