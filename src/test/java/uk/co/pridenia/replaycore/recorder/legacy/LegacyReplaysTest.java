/*
 * Exercises the legacy replay browsing path end to end: a cloud client seeded with one completed
 * recording feeds a ReplayBrowser, the /replays command makes a ReplayBrowseService query it on
 * the server's async scheduler, and the service hands the result to LegacyReplaysGuiHandler, which
 * opens a chest menu whose click sends a viewer link. Because the listing finishes asynchronously,
 * the first test ticks the server until a menu appears before checking slots and the link. Two
 * smaller tests check that recency sorting puts undated summaries last, and that a click still
 * reaches the handler after a second menu replaced the first and the first window's close event
 * arrived afterwards.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.internal.legacy.ArchivePlayer;
import uk.co.pridenia.replaycore.internal.legacy.CategoryKey;
import uk.co.pridenia.replaycore.internal.legacy.ReplayBrowseResult;
import uk.co.pridenia.replaycore.internal.legacy.ReplayBrowser;
import uk.co.pridenia.replaycore.internal.legacy.ReplayCoreCloudClient;
import uk.co.pridenia.replaycore.internal.legacy.ReplaySort;
import uk.co.pridenia.replaycore.internal.legacy.ReplaySummary;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.legacy.replays.LegacyReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.legacy.replays.ReplayBrowseService;

/**
 * {@code /replays} as LegacyRecorderRuntime.startReplayBrowse wires it once its cloud is connected
 * (the licence check is passed over: the direct-cloud browser, the browse service, the chest GUI and
 * the command's executor built with the same constructors), listing from the stand-in cloud.
 */
class LegacyReplaysTest {

    /**
     * Viewer URL template whose {id} is filled with the replay id; the first test compares the
     * click event's value against it with the real id substituted.
     */
    private static final String VIEWER = "https://replays.example/en/replays/{id}";

    @Test
    void replaysListsThePlayersCloudReplayInTheGuiAndAClickSendsItsLink(@TempDir final Path dir) throws Exception {
        // The server is booted outside the try so the finally block shuts it down even when
        // starting the cloud or any later step fails.
        final StandInServer server = StandInServer.boot(dir.toFile());
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            final JavaPlugin plugin = new JavaPlugin() { };
            // init needs the parsed plugin.yml and a data folder before setEnabled,
            // saveDefaultConfig and getConfig can work.
            try (Reader yml = new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"),
                    StandardCharsets.UTF_8)) {
                plugin.init(server, new PluginDescriptionFile(yml), dir.resolve("plugins/ReplayCore").toFile(),
                        getClass().getClassLoader(), server.logger());
            }
            plugin.setEnabled(true);
            // Writes the shipped config.yml into the data folder so getConfig holds its defaults;
            // only the cloud base URL is then overridden to reach the local cloud.
            plugin.saveDefaultConfig();
            final FileConfiguration config = plugin.getConfig();
            // The settings builder below reads configuration through config::getString, so the
            // base URL is set before the client is built.
            config.set("cloud.api-base-url", cloud.baseUri().toString());
            final StandInPlayer alex = server.addPlayer("Alex");
            // plugin.yml grants this to everyone; the bare plug-in here does not register its permissions.
            alex.setPermission("replaycore.command.list.self", true);

            // connectCloud's client.
            final ReplayCoreCloudClient client = new ReplayCoreCloudClient(CloudConfigs.buildSettingsFull(
                    key -> null, config::getString, "tenant-1", "default",
                    "replays-test-secret".getBytes(StandardCharsets.UTF_8), "fp-legacy-1", "Legacy Server",
                    "1.8.8", false, "1.0.0", () -> 1),
                    ConfigCredentialStore.loadOrCreate(plugin.getDataFolder().toPath()));
            // A completed recording with Alex taking part, put in through the calls the uploader makes.
            final String recording = client.createRecording(client.register().serverId(), 90_000L, 1,
                    "world-hash-1", List.of(new ArchivePlayer(alex.getUniqueId(), "Alex")),
                    List.of(new CategoryKey("bedwars", "Bed Wars")), null).recordingId();
            // One part, numbered 1, carries placeholder bytes; completing the recording is what
            // yields the replay id the menu must show.
            client.uploadPart(recording, 1, "archive".getBytes(StandardCharsets.UTF_8));
            final String replayId = client.completeRecording(recording).replayId();

            // startReplayBrowse with the shipped defaults.
            final Executor asyncExecutor = runnable -> server.getScheduler().runTaskAsynchronously(plugin, runnable);
            // Channel names, server name, "auto" and the viewer template are the values
            // startReplayBrowse passes; the browser lists through client::listReplays on the same
            // executor.
            final ReplayBrowseService replayBrowse = new ReplayBrowseService(plugin, asyncExecutor, "replaycore:rr",
                    "replaycore:rs", "Legacy Server", new ReplayBrowser(client::listReplays, asyncExecutor, 8),
                    "auto", VIEWER, RecorderMessages.defaults());
            // Channels are registered before any command can start a browse.
            replayBrowse.registerChannels();
            final LegacyReplaysGuiHandler gui = new LegacyReplaysGuiHandler(plugin);
            gui.setWebUrlTemplate(VIEWER);
            gui.setMessages(RecorderMessages.defaults());
            gui.register();
            // The GUI handler becomes the callback that receives the browse result and opens the
            // menu for the requesting player.
            replayBrowse.setCallback(gui);
            final PluginCommand replays = new PluginCommand("replays", plugin, null, null, "/replays [player] [page]");
            // The executor forwards only the sender and arguments to the browse service, so the
            // command label plays no part.
            replays.setExecutor((sender, cmd, label, args) -> replayBrowse.handleCommand(sender, args));

            replays.execute(alex, "replays", new String[0]);
            // Polls for up to 10 seconds, ticking once and sleeping 10 ms per pass so the async
            // listing and the menu opening it triggers can both run.
            final long deadline = System.currentTimeMillis() + 10_000L;
            while (alex.openedInventory() == null && System.currentTimeMillis() < deadline) {
                server.tick(1);
                Thread.sleep(10);
            }
            final Inventory opened = alex.openedInventory();
            // If no menu opened in time, the server log becomes the failure message.
            assertNotNull(opened, () -> String.join("\n", server.log()));
            final ItemStack first = opened.getItem(0);
            // Colour codes (the section sign plus the next character) are stripped, leaving the
            // category's display name, Bed Wars.
            assertEquals("Bed Wars", first.getItemMeta().getDisplayName().replaceAll("\u00A7.", ""));
            // The lore must carry a line ending in "ID: " plus the completed replay's id; on
            // failure the whole lore is printed.
            assertTrue(first.getItemMeta().getLore().stream().anyMatch(line -> line.endsWith("ID: " + replayId)),
                    () -> first.getItemMeta().getLore().toString());
            // An empty second slot shows that exactly the one uploaded replay was listed.
            assertNull(opened.getItem(1), "one replay listed");

            // Clicking the replay closes the menu and sends a chat message whose last component's
            // click event opens the viewer link for that id.
            server.click(alex, 0);
            assertNull(alex.openedInventory());
            final BaseComponent[] link = alex.bungeeMessages().get(alex.bungeeMessages().size() - 1);
            assertEquals("https://replays.example/en/replays/" + replayId,
                    link[link.length - 1].getClickEvent().getValue());
        } finally {
            server.shutdown();
        }
    }

    @Test
    void recentSortListsUndatedReplaysAfterDatedOnes() {
        // Only the fifth field, the timestamp, separates the two summaries.
        final ReplaySummary undated = new ReplaySummary("a", null, null, null, null, null, null, null, null, null);
        final ReplaySummary dated = new ReplaySummary("b", null, null, null, "2025-03-01T12:00:00Z", null, null, null, null, null);
        // Input order is undated then dated; the result must be [b, a], so a missing timestamp
        // sorts after every dated replay.
        assertEquals(List.of("b", "a"), ReplaySort.RECENCY.sortReplays(List.of(undated, dated)).stream()
                .map(ReplaySummary::id).toList());
    }

    @Test
    void aMenuOpenedOverAnotherStillTakesClicks(@TempDir final Path dir) throws Exception {
        final StandInServer server = StandInServer.boot(dir.toFile());
        try {
            final JavaPlugin plugin = new JavaPlugin() { };
            try (Reader yml = new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"),
                    StandardCharsets.UTF_8)) {
                plugin.init(server, new PluginDescriptionFile(yml), dir.resolve("plugins/ReplayCore").toFile(),
                        getClass().getClassLoader(), server.logger());
            }
            plugin.setEnabled(true);
            final StandInPlayer alex = server.addPlayer("Alex");
            final LegacyReplaysGuiHandler gui = new LegacyReplaysGuiHandler(plugin);
            gui.setWebUrlTemplate(VIEWER);
            gui.register();
            // A single summary, wrapped in a result, is enough to fill slot 0 of each menu.
            final ReplayBrowseResult result = new ReplayBrowseResult(List.of(new ReplaySummary("r-1", "Bed Wars",
                    "Lobby", "bedwars", "2026-01-01T00:00:00Z", 90_000L, "hd", List.of(), "private", "hot")), null, 8);
            // The same result is delivered twice, a tick apart, so a second menu opens over the
            // first.
            gui.onResult(alex.getUniqueId(), "Alex", 0, result);
            server.tick(1);
            // The first menu's inventory is kept so the close event can name it as the window
            // being closed.
            final Inventory first = alex.openedInventory();
            gui.onResult(alex.getUniqueId(), "Alex", 0, result);
            server.tick(1);
            // Opening the second menu closes the first window, as the server does.
            server.getPluginManager().callEvent(new InventoryCloseEvent(new InventoryView() {
                @Override
                public Inventory getTopInventory() {
                    return first;
                }

                @Override
                public HumanEntity getPlayer() {
                    return alex;
                }
            }));

            // Clicking slot 0 of the second menu closes it, which is how the test sees that the
            // click was handled.
            server.click(alex, 0);
            assertNull(alex.openedInventory(), "the replay click in the second menu is handled");
        } finally {
            server.shutdown();
        }
    }
}
