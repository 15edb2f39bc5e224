/*
 * Runs the legacy death-cam against a StandInCloud. A cloud client, death-cam settings loaded from
 * config, a session flow, a minter that mints links and verifies windows through the client, and
 * the death listener are wired together, and a timer feeds the tick/wall index and the flow on
 * every tick. The first test lets a second of history build up, kills one player with another as
 * killer, waits until both get a prompt, then reads the link the cloud stored and checks its
 * session, death time, ms and tick windows and watch URL. The second test checks only ISO-8601
 * durations in config.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.internal.legacy.DeathCamSettings;
import uk.co.pridenia.replaycore.internal.legacy.ReplayCoreCloudClient;
import uk.co.pridenia.replaycore.internal.legacy.ReplaySessionFlow;
import uk.co.pridenia.replaycore.internal.legacy.WatchLinkMinter;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.legacy.deathcam.DeathCamConfigLoader;
import uk.co.pridenia.replaycore.recorder.legacy.deathcam.LegacyDeathCamListener;
import uk.co.pridenia.replaycore.recorder.legacy.integrations.KillReplayRegistry;

/**
 * The legacy death-cam as LegacyRecorderRuntime.configureDeathCam wires it in cloud mode once its
 * cloud is connected (the licence check is passed over: settings, session flow, web-link minter and
 * listener built with the same constructors; the tick task's share is a task feeding the flow's
 * history and the tick/wall index), minting against the stand-in cloud.
 */
class LegacyDeathCamTest {

    /**
     * Matches each "key":integer pair whose key is lowercase letters and underscores; quoted
     * values never match.
     */
    private static final Pattern NUMBER = Pattern.compile("\"([a-z_]+)\":(-?\\d+)");

    /**
     * Scans the pairs in order and returns the first value under name, so "death_epoch_ms":-5
     * gives -5; a missing key fails the test with the whole JSON in the message.
     */
    private static long number(final String json, final String name) {
        final Matcher m = NUMBER.matcher(json);
        while (m.find()) {
            if (m.group(1).equals(name)) {
                return Long.parseLong(m.group(2));
            }
        }
        throw new AssertionError("no " + name + " in " + json);
    }

    /** The OPEN_URL targets of the Bungee prompts {@code player} was sent. */
    private static List<String> promptUrls(final StandInPlayer player) {
        final List<String> urls = new ArrayList<>();
        for (final BaseComponent[] message : player.bungeeMessages()) {
            // Only the first component's click event counts; an empty message, or one with no
            // click, adds null, so every message still shows up in the list.
            final ClickEvent click = message.length == 0 ? null : message[0].getClickEvent();
            // Written as the action and then the value, for example OPEN_URL followed by the watch
            // URL.
            urls.add(click == null ? null : click.getAction() + " " + click.getValue());
        }
        return urls;
    }

    @Test
    void aPlayerKilledByAnotherGetsADeathCamLinkForTheirSession(@TempDir final Path dir) throws Exception {
        // true boots the pre-1.13 server, as in the capture test.
        final StandInServer server = StandInServer.boot(dir.toFile(), true);
        // try-with-resources closes the cloud and finally shuts down the server, whatever fails.
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            final JavaPlugin plugin = new JavaPlugin() { };
            try (Reader yml = new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"),
                    StandardCharsets.UTF_8)) {
                plugin.init(server, new PluginDescriptionFile(yml), dir.resolve("plugins/ReplayCore").toFile(),
                        getClass().getClassLoader(), server.logger());
            }
            plugin.setEnabled(true);
            plugin.saveDefaultConfig();
            final FileConfiguration config = plugin.getConfig();
            // The client reaches the cloud through this URL, which cfg reads back when the client
            // settings are built.
            config.set("cloud.api-base-url", cloud.baseUri().toString());
            // A second of history before the death and a second after it.
            config.set("deathcam.duration-before-death", "1s");
            config.set("deathcam.duration-after-death", "1s");
            // Config lookups as a function, shared by the client settings and the request timeout.
            final Function<String, String> cfg = config::getString;
            final StandInPlayer victim = server.addPlayer("Alex");
            // The second player becomes the killer just before the death.
            final StandInPlayer killer = server.addPlayer("Sam");

            // connectCloud's client (no secret in the environment or config: cloud mode).
            final ReplayCoreCloudClient client = new ReplayCoreCloudClient(CloudConfigs.buildSettingsFull(
                    key -> null, cfg, "tenant-1", "default",
                    "deathcam-test-secret".getBytes(StandardCharsets.UTF_8), "fp-legacy-1", "Legacy Server",
                    "1.8.8", false, "1.0.0", () -> 2),
                    ConfigCredentialStore.loadOrCreate(plugin.getDataFolder().toPath()));
            // startDeathCam / configureDeathCam.
            final DeathCamSettings settings = DeathCamConfigLoader.load(plugin);
            final TickWallIndex tickWallIndex = new TickWallIndex(36000);
            // Every bookmark is accepted.
            final ReplaySessionFlow flow = new ReplaySessionFlow(settings, bookmark -> true, null);
            final WatchLinkMinter minter = new WatchLinkMinter() {
                @Override
                public WatchLinkMintResult mintLink(final UUID sessionId, final long startMs, final long anchorMs,
                                                    final long endMs) {
                    try {
                        // Minting passes the session id as a string, the ms window, and the
                        // settings' camera style, auto-record, spectator and chat choices.
                        return client.mintDeathcamLink(sessionId.toString(), startMs, anchorMs, endMs,
                                settings.getCameraStyle(), settings.isAutoRecord(), settings.isIncludeSpectator(),
                                settings.getChatMode());
                    } catch (final Exception e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                public boolean finaliseWindow(final UUID sessionId, final String linkId, final long startMs,
                                              final long anchorMs, final long endMs) {
                    // The ms window is turned into ticks through the index; if no window resolves,
                    // finalising returns false without calling the cloud.
                    final TickWallIndex.Window window = tickWallIndex.resolveBoundedWindow(anchorMs, startMs,
                            endMs, 1000L);
                    try {
                        // Otherwise the cloud verifies the tick window for the minted link.
                        return window != null && client.verifyDeathcamWindow(sessionId.toString(), linkId,
                                window.startTick(), window.anchorTick(), window.endTick());
                    } catch (final Exception e) {
                        throw new AssertionError(e);
                    }
                }
            };
            // A fixed session id, so the stored link can be matched against it.
            final UUID session = UUID.randomUUID();
            final KillReplayRegistry killReplays = new KillReplayRegistry();
            // The listener gets the session supplier, the kill-replay registry's record method and
            // the minter; its wait is twice the configured request timeout.
            server.getPluginManager().registerEvents(new LegacyDeathCamListener(plugin, settings, flow,
                    () -> session, killReplays::record, minter, () -> { }, null,
                    2L * CloudConfigs.requestTimeoutMs(cfg), RecorderMessages.defaults()), plugin);
            // The tick task's share: the session records the tick/wall index, then the flow ticks.
            final long[] tick = {0L};
            // Both calls get the same wall time, and the index is recorded before the flow ticks,
            // so the index already holds the tick for the moment the flow sees.
            server.getScheduler().runTaskTimer(plugin, () -> {
                final long now = System.currentTimeMillis();
                tickWallIndex.record(tick[0]++, now);
                flow.tick(now);
            }, 1L, 1L);
            // Ticks for 1.1 s with no early stop, building a little more than the one second of
            // history the window needs before the death.
            run(server, 1_100L, () -> false);

            victim.setKiller(killer);
            // before and after bracket the event, so the death time on the link must fall between
            // them.
            final long before = System.currentTimeMillis();
            server.getPluginManager().callEvent(new PlayerDeathEvent(victim, "Alex was slain by Sam"));
            final long after = System.currentTimeMillis();
            // Ticks for up to 10 s, stopping once both players have received a message.
            run(server, 10_000L, () -> !victim.bungeeMessages().isEmpty() && !killer.bungeeMessages().isEmpty());

            final List<String> links = links(cloud);
            // Exactly one link must have been minted for the death.
            assertEquals(1, links.size(), links::toString);
            final String link = links.get(0);
            assertTrue(link.contains("\"recording_session_id\":\"" + session + "\""), link);
            final long deathMillis = number(link, "death_epoch_ms");
            assertTrue(deathMillis >= before && deathMillis <= after, link);
            // With 1s before and 1s after, the ms window runs from the death time minus 1 000 to
            // the death time plus 1 000.
            assertEquals(List.of(deathMillis - 1_000L, deathMillis + 1_000L),
                    List.of(number(link, "window_start_ms"), number(link, "window_end_ms")));
            // The published tick window must contain the anchor tick, with the start inclusive and
            // the end exclusive.
            assertTrue(number(link, "window_start_tick") <= number(link, "death_anchor_tick")
                    && number(link, "death_anchor_tick") < number(link, "window_end_tick"),
                    "the bounded tick window was published: " + link);
            // The token is the first quoted token value in the stored link.
            final String token = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(link).results().findFirst()
                    .orElseThrow().group(1);
            // Both players must get the same single prompt, opening the base URI plus /watch/ plus
            // the token, and the registry must hold that URL as the victim's latest kill replay.
            final String watchUrl = cloud.baseUri() + "/watch/" + token;
            assertEquals(List.of("OPEN_URL " + watchUrl), promptUrls(victim));
            assertEquals(List.of("OPEN_URL " + watchUrl), promptUrls(killer));
            assertEquals(watchUrl, killReplays.latestKillReplayWithWebUrl(victim.getUniqueId()).orElseThrow()
                    .webUrl());
        } finally {
            server.shutdown();
        }
    }

    @Test
    void anIsoDurationInTheConfigSetsTheWindow(@TempDir final Path dir) throws Exception {
        final StandInServer server = StandInServer.boot(dir.toFile(), true);
        try {
            final JavaPlugin plugin = new JavaPlugin() { };
            try (Reader yml = new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"),
                    StandardCharsets.UTF_8)) {
                plugin.init(server, new PluginDescriptionFile(yml), dir.resolve("plugins/ReplayCore").toFile(),
                        getClass().getClassLoader(), server.logger());
            }
            // The plugin is not enabled here; saving the defaults is enough for the loader.
            plugin.saveDefaultConfig();
            // Overrides the shipped value with an ISO-8601 duration instead of the 1s form used in
            // the other test; it must read back as 20 seconds.
            plugin.getConfig().set("deathcam.duration-before-death", "PT20S");
            assertEquals(Duration.ofSeconds(20), DeathCamConfigLoader.load(plugin).getDurationBeforeDeath());
        } finally {
            server.shutdown();
        }
    }

    /** Runs ticks about 50 ms apart, as a server does, for {@code millis} or until {@code done}. */
    private static void run(final StandInServer server, final long millis, final BooleanSupplier done)
            throws InterruptedException {
        // The deadline is fixed up front, and done is checked before each tick, so a condition
        // that is already met runs no tick.
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            server.tick(1);
            // Sleeping 50 ms between ticks lets wall-clock time pass at about twenty ticks a
            // second, the time the death window and the flow read.
            Thread.sleep(50);
        }
    }

    private static List<String> links(final StandInCloud cloud) throws Exception {
        final Path folder = cloud.folder().resolve("links");
        // No links folder yet means no link was minted.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            final List<String> links = new ArrayList<>();
            // Each file in the links folder holds one minted link's JSON; listing order is not
            // fixed, which the single-link check does not need.
            for (final Path file : files.collect(Collectors.toList())) {
                links.add(Files.readString(file));
            }
            return links;
        }
    }
}
