/*
 * Checks the death-cam flow in cloud mode. A PlayerDeathEvent with a killer goes to a
 * DeathCamBukkitListener, which uses a WatchLinkMinter backed by a ReplayCloudClient to mint a
 * death link in a cloud started in the temp folder. It then prompts both players, records a
 * KillReplay and emits one bookmark. The Rig shares a TickWallIndex between a repeating per-tick
 * task, which records each tick's wall time and feeds the recorder's history, and the minter,
 * which turns the death's wall window back into ticks to publish. The rig runs ticks before any
 * kill so history exists, and links reads back what the cloud wrote.
 */
package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.RotationHold;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TaskSchedulerFactory;
import uk.co.pridenia.replaycore.internal.modern.WatchLinkMinter;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamRecorder;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamSettings;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationEventSink;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplay;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplayRegistry;

/**
 * The death-cam as the modern runtime wires it in cloud mode once its cloud is connected (the
 * licence check is passed over: settings, recorder, web-link minter and listener are built as
 * ModernRecorderRuntime.configureDeathCam builds them; the capture tick's share is a task that
 * feeds the recorder's history and the tick/wall index), minting against the stand-in cloud.
 */
class DeathCamTest {

    /**
     * Matches a lower-case JSON key with an integer value, so string fields such as the token
     * never match; group 1 is the key and group 2 the number.
     */
    private static final Pattern NUMBER = Pattern.compile("\"([a-z_]+)\":(-?\\d+)");

    @TempDir
    Path dir;

    /** The wired death-cam on a started server: Alex and Sam online, a second of history taken. */
    private final class Rig implements AutoCloseable {
        final StandInCloud cloud;
        final TestServer host;
        final StandInPlayer victim;
        final StandInPlayer killer;
        /**
         * A fresh session UUID per rig: the listener's session supplier returns it, and the tests
         * expect it as the link's recording_session_id and as the kill replay's id.
         */
        final UUID session = UUID.randomUUID();
        /**
         * Filled through killReplays::record, which is passed to the listener.
         */
        final KillReplayRegistry killReplays = new KillReplayRegistry();
        final List<IntegrationBookmark> bookmarks = new CopyOnWriteArrayList<>();

        Rig() throws Exception {
            cloud = StandInCloud.start(dir.resolve("cloud"));
            host = TestServer.started(dir);
            victim = host.player("Alex", false);
            killer = host.player("Sam", false);
            // Settings are written into the plugin config before DeathCamSettings.fromPlugin reads
            // them, so the one-second windows take effect.
            final FileConfiguration config = host.plugin.getConfig();
            // Short windows: a second of history before the death, a second after it.
            config.set("deathcam.duration-before-death", "1s");
            config.set("deathcam.duration-after-death", "1s");
            final ReplayCloudClient cloudClient = new ReplayCloudClient(new ReplayUploadConfig(cloud.baseUri(),
                    "tenant-1", "default", "deathcam-test-secret".getBytes(StandardCharsets.UTF_8), "srv-test-1",
                    "Test Server", "paper", "1.21.4", "standard", ReplayUploadConfig.DEFAULT_PART_BYTES, 3,
                    Duration.ofSeconds(5), ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT, 16, 0L, true, "1.0.0",
                    () -> 1), ConfigCredentialStore.loadOrCreate(dir.resolve("plugins/ReplayCore")));
            final TaskScheduler scheduler = TaskSchedulerFactory.create(host.server);
            final DeathCamSettings deathCam = DeathCamSettings.fromPlugin(host.plugin);
            // Shared by the per-tick task, which fills it, and the minter, which reads windows
            // back from it; its size also serves as the sink's current tick.
            final TickWallIndex index = new TickWallIndex(36000);
            // The sink always reports recording as active, takes its current tick from the index
            // size, and keeps each bookmark so the test can count them.
            final IntegrationEventSink capture = new IntegrationEventSink() {
                @Override
                public boolean emitBookmark(final IntegrationBookmark bookmark) {
                    return bookmarks.add(bookmark);
                }

                @Override
                public boolean isRecordingActive() {
                    return true;
                }

                @Override
                public int currentTick() {
                    return index.size();
                }
            };
            // Cloud mode: no shared secret, so no session client and no frame feed.
            final DeathCamRecorder recorder = new DeathCamRecorder(deathCam, capture, null);
            // Both methods wrap checked exceptions from the cloud client in AssertionError, so a
            // cloud failure fails the test instead of being handled as a normal miss.
            final WatchLinkMinter minter = new WatchLinkMinter() {
                @Override
                public WatchLinkMintResult mintWatchLink(final UUID replayId, final long deathMillis,
                        final long fromMillis, final long toMillis) {
                    try {
                        return cloudClient.mintDeathcamLink(replayId.toString(), deathMillis, fromMillis, toMillis,
                                deathCam.getCameraDefault(), deathCam.isShowKillerHud(), deathCam.isShowVictimHud(),
                                deathCam.getChatReplayMode());
                    } catch (final Exception e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                public boolean supportsNamedWatchLink(final UUID replayId, final String token,
                        final long deathMillis, final long fromMillis, final long toMillis) {
                    // Converts the wall window around the death into ticks through the recorded
                    // index. When no window comes back, false is returned and nothing is sent to
                    // the cloud; otherwise the result is whether the cloud took the start, anchor
                    // and end ticks for this token.
                    final TickWallIndex.Window window = index.resolveBoundedWindow(fromMillis, deathMillis,
                            toMillis, 1_000L);
                    try {
                        return window != null && cloudClient.sendDeathcamWindow(replayId.toString(), token,
                                window.startTick(), window.anchorTick(), window.endTick());
                    } catch (final Exception e) {
                        throw new AssertionError(e);
                    }
                }
            };
            // The listener gets the rig's session, the registry's record method, the minter, no
            // rotation hold, a timeout of twice the default upload request timeout, and messages
            // read live from the plugin config.
            host.server.getPluginManager().registerEvents(new DeathCamBukkitListener(host.plugin, scheduler,
                    deathCam, recorder, () -> session, killReplays::record, minter, () -> { }, RotationHold.NONE,
                    2L * ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis(),
                    RecorderMessages.fromSource(new RecorderMessages.Source() {
                        @Override
                        public String getString(final String key) {
                            return config.getString(key);
                        }

                        @Override
                        public boolean getBoolean(final String key, final boolean def) {
                            return config.getBoolean(key, def);
                        }
                    })), host.plugin);
            // The capture tick's death-cam share: the recorder's history and the tick/wall index.
            final AtomicLong tick = new AtomicLong();
            // Runs every tick from the next one on: each run stores the tick number with the
            // current wall time in the index and gives the recorder that same time, so both see
            // one clock.
            scheduler.scheduleRepeating(host.plugin, () -> {
                final long now = System.currentTimeMillis();
                index.record(tick.getAndIncrement(), now);
                recorder.recordTime(now);
            }, 1L, 1L);
            // About 1.1 s of ticks, roughly 22 at 50 ms each, fills slightly more than the
            // one-second window configured before death.
            run(1_100L);
        }

        /** Runs ticks (about 50 ms apart, as a server does) for {@code millis}. */
        void run(final long millis) throws InterruptedException {
            // Bounded by wall time, so the exact tick count depends on scheduling; at 50 ms
            // sleeps, 1,100 ms gives about 22 ticks.
            final long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                host.server.tick(1);
                Thread.sleep(50);
            }
        }

        /** Alex dies at Sam's hand; returns the death's bounds in wall time. */
        long[] kill() throws InterruptedException {
            // Sam is set as killer before the event fires, and the first test expects Sam to get
            // the same prompt as Alex.
            victim.setKiller(killer);
            // These readings bracket the event, and the first test requires the link's
            // death_epoch_ms to fall between them.
            final long before = System.currentTimeMillis();
            host.server.getPluginManager().callEvent(new PlayerDeathEvent(victim, "Alex was slain by Sam"));
            final long after = System.currentTimeMillis();
            // As on a server, the next tick comes a tick's time after the death; then past the post-death window.
            Thread.sleep(50);
            run(1_300L);
            return new long[] {before, after};
        }

        List<String> links() throws Exception {
            final Path folder = cloud.folder().resolve("links");
            // Before any link is minted the folder may not exist, which reads as no links rather
            // than an error.
            if (!Files.isDirectory(folder)) {
                return List.of();
            }
            try (Stream<Path> files = Files.list(folder)) {
                final List<String> links = new ArrayList<>();
                // The paths are collected first, then each file is read; Files.list gives no
                // order, but callers only use the count or the single entry.
                for (final Path file : files.collect(Collectors.toList())) {
                    links.add(Files.readString(file));
                }
                return links;
            }
        }

        @Override
        public void close() {
            // The server is closed before the cloud it talks to.
            host.close();
            cloud.close();
        }
    }

    /**
     * Returns the first occurrence of the named key. For a link containing "window_start_ms":5000
     * and the name window_start_ms it returns 5000; a missing key fails the test with the whole
     * JSON in the message.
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

    private static String click(final Component prompt) {
        // A prompt without a click event maps to null, so an extra plain message would make the
        // list comparisons fail.
        return prompt.clickEvent() == null ? null : prompt.clickEvent().value();
    }

    @Test
    void aPlayerKilledByAnotherGetsADeathCamLinkForTheirSessionAndTheKillerToo() throws Exception {
        try (Rig rig = new Rig()) {
            final long[] death = rig.kill();

            final List<String> links = rig.links();
            assertEquals(1, links.size(), links::toString);
            final String link = links.get(0);
            assertTrue(link.contains("\"recording_session_id\":\"" + rig.session + "\"")
                    && link.contains("\"kind\":\"death\""), link);
            // The death time the cloud stored must lie between the wall readings taken around the
            // event.
            final long deathMillis = number(link, "death_epoch_ms");
            assertTrue(deathMillis >= death[0] && deathMillis <= death[1], link);
            // The one-second settings give a wall window exactly 1,000 ms either side of the
            // death: a death at 10,000 gives 9,000 to 11,000.
            assertEquals(List.of(deathMillis - 1_000L, deathMillis + 1_000L),
                    List.of(number(link, "window_start_ms"), number(link, "window_end_ms")));
            // A start tick below the end tick shows that supportsNamedWatchLink found a bounded
            // window and sent it.
            assertTrue(number(link, "window_start_tick") < number(link, "window_end_tick"),
                    "the bounded tick window was published: " + link);

            // The token is read from the link's JSON here, not from its file name.
            final String token = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(link).results().findFirst()
                    .orElseThrow().group(1);
            final String watchUrl = rig.cloud.baseUri() + "/watch/" + token;
            // Each player must hold exactly one component, and its click must open this watch URL.
            assertEquals(List.of(watchUrl), rig.victim.components().stream().map(DeathCamTest::click)
                    .collect(Collectors.toList()));
            assertEquals(List.of(watchUrl), rig.killer.components().stream().map(DeathCamTest::click)
                    .collect(Collectors.toList()));
            // The kill surface names the same link (rebuilt from the watch URL's host).
            final KillReplay kill = rig.killReplays.latestKillReplayWithWebUrl(rig.victim.getUniqueId()).orElseThrow();
            // The kill replay is keyed by the recording session, and its web URL ends with the
            // same token.
            assertEquals(rig.session, kill.replayId());
            assertTrue(kill.webUrl().endsWith("/" + token), kill.webUrl());
            // One death gives exactly one bookmark through the capture sink.
            assertEquals(1, rig.bookmarks.size());
        }
    }

    @Test
    void anIsoDurationInTheConfigIsKept() throws Exception {
        try (TestServer host = TestServer.started(dir)) {
            // The rig uses the short "1s" form; this checks that an ISO-8601 duration string is
            // read as 45 seconds.
            host.plugin.getConfig().set("deathcam.duration-before-death", "PT45S");
            assertEquals(Duration.ofSeconds(45), DeathCamSettings.fromPlugin(host.plugin).getDurationBeforeDeath());
        }
    }

    @Test
    void aSecondDeathWithinTheCooldownMintsNoLinkAndSendsNoPrompt() throws Exception {
        try (Rig rig = new Rig()) {
            rig.kill();
            // The second death comes about 1.35 s after the first, the time kill() spends running
            // ticks; it must add no link file and no prompt for either player.
            rig.kill();

            assertEquals(1, rig.links().size());
            assertEquals(1, rig.victim.components().size());
            assertEquals(1, rig.killer.components().size());
        }
    }
}
