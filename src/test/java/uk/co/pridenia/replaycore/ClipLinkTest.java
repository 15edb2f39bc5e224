/*
 * Drives one clip request end to end. A ClipJob offered to a ClipJobQueue reaches a
 * CloudClipJobProcessor, whose minter asks a ReplayCloudClient for a clip link from a cloud
 * started in the temp folder. Its delivery, run through the server's TaskScheduler, sends the
 * requester a clickable prompt. Results collect in two thread-safe lists, prompts and warnings,
 * because the queue works off the test thread; the test then compares the link file the cloud
 * wrote with the prompt's URL. A second test calls the processor directly to show which URL is
 * delivered when a viewer URL template is configured.
 */
package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.PromptComponents;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TaskSchedulerFactory;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJob;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.DeathCamWebPrompt;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;

/**
 * A clip's watch link as the modern runtime wires it once its cloud is connected (the licence
 * check is passed over: the minter, delivery, processor and queue are built as
 * ModernRecorderRuntime.setupClips builds them), minted against the stand-in cloud.
 */
class ClipLinkTest {

    @TempDir
    Path dir;

    @Test
    void aClipJobMintsAClipLinkAndTheRequesterIsSentItsWatchUrl() throws Exception {
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"));
                TestServer host = TestServer.started(dir)) {
            final StandInPlayer alex = host.player("Alex", false);
            // The client points at the temp cloud's base URI with a fixed secret, and keeps its
            // credentials under plugins/ReplayCore in the temp folder.
            final ReplayCloudClient cloudClient = new ReplayCloudClient(new ReplayUploadConfig(cloud.baseUri(),
                    "tenant-1", "default", "clip-test-secret".getBytes(StandardCharsets.UTF_8), "srv-test-1",
                    "Test Server", "paper", "1.21.4", "standard", ReplayUploadConfig.DEFAULT_PART_BYTES, 3,
                    Duration.ofSeconds(5), ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT, 16, 0L, true, "1.0.0",
                    () -> 1), ConfigCredentialStore.loadOrCreate(dir.resolve("plugins/ReplayCore")));
            final TaskScheduler scheduler = TaskSchedulerFactory.create(host.server);
            final RecorderMessages messages = RecorderMessages.defaults();
            // Both lists are copy-on-write because the queue and the scheduled delivery add to
            // them from other threads while the test thread polls them.
            final List<Component> prompts = new CopyOnWriteArrayList<>();
            final List<String> warnings = new CopyOnWriteArrayList<>();
            // The runtime's minter, and its delivery to a requester who is online.
            final CloudClipJobProcessor.Minter minter = (sessionId, fromTick, toTick, fromWallMs, toWallMs, target) ->
                    cloudClient.mintClipLink(sessionId, fromTick, toTick, fromWallMs, toWallMs, target);
            // deliverLink moves onto the server through runNow before looking the player up, and
            // adds the prompt to prompts before sending it so the wait loop can see it.
            // deliverFailure records into warnings, so a failed mint ends the wait and fails the
            // later empty-warnings check.
            final CloudClipJobProcessor.Delivery delivery = new CloudClipJobProcessor.Delivery() {
                @Override
                public void deliverLink(final UUID requester, final String requesterName, final String linkUrl) {
                    scheduler.runNow(host.plugin, () -> {
                        final Player online = host.server.getPlayer(requester);
                        final Component prompt = PromptComponents.build(messages.clipSaved(requesterName),
                                ClickEvent.openUrl(linkUrl));
                        prompts.add(prompt);
                        online.sendMessage(prompt);
                    });
                }

                @Override
                public void deliverFailure(final UUID requester, final String requesterName) {
                    warnings.add("failure delivered for " + requesterName);
                }
            };
            // The queue's own warnings go into the same list as failed deliveries, and the queue
            // is closed at the end of this block, before any assertion on the cloud's files.
            try (ClipJobQueue clips = new ClipJobQueue(32, 2, new CloudClipJobProcessor(minter, delivery,
                    DeathCamWebPrompt.DEFAULT_WEB_VIEWER_URL, () -> { }), warnings::add)) {
                final long now = System.currentTimeMillis();
                // Ticks 400 and 1000 are the values later expected as window_start_tick and
                // window_end_tick in the link file, with Alex's UUID as follow_uuid; the wall
                // window is the thirty seconds up to now.
                assertEquals(ClipJobQueue.OfferResult.ACCEPTED, clips.offer(new ClipJob(alex.getUniqueId(), "Alex",
                        alex.getUniqueId(), "Alex", now - 30_000L, now, 400L, 1_000L, "session-1", alex.getUniqueId())));
                final long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
                // Each pass ticks the server once and sleeps 10 ms, so the wait ends at the first
                // prompt or warning, or after ten seconds at most.
                while (prompts.isEmpty() && warnings.isEmpty() && System.nanoTime() < deadline) {
                    host.server.tick(1);
                    Thread.sleep(10);
                }
            }
            assertEquals(List.of(), warnings);
            final List<Path> links;
            // The cloud writes one JSON file per minted link into its links folder, and exactly
            // one must exist.
            try (Stream<Path> files = Files.list(cloud.folder().resolve("links"))) {
                links = files.collect(Collectors.toList());
            }
            assertEquals(1, links.size(), links::toString);
            final String link = Files.readString(links.get(0));
            assertTrue(link.contains("\"kind\":\"clip\"") && link.contains("\"recording_session_id\":\"session-1\"")
                    && link.contains("\"window_start_tick\":400") && link.contains("\"window_end_tick\":1000")
                    && link.contains("\"follow_uuid\":\"" + alex.getUniqueId() + "\""), link);
            // The file name minus ".json" is the token, so the expected watch URL is the base URI
            // plus "/watch/" plus that token.
            final String token = links.get(0).getFileName().toString().replace(".json", "");
            assertEquals(cloud.baseUri() + "/watch/" + token, prompts.get(0).clickEvent().value());
            // The requester sees the default clipSaved wording as plain text.
            assertEquals(List.of("Clip of Alex saved - click to watch"), host.said(alex));
        }
    }

    @Test
    void aMintedTokenTheViewerCannotTakeIsNotTurnedIntoAConfiguredViewerLink() throws Exception {
        final List<String> sent = new CopyOnWriteArrayList<>();
        final UUID alex = UUID.randomUUID();
        // Calls process directly, without a queue, so delivery happens on this thread before the
        // assertion; the minter returns a cloud result with a fixed token and URL.
        new CloudClipJobProcessor((sessionId, fromTick, toTick, fromWallMs, toWallMs, target) ->
                WatchLinkMintResult.fromCloud("abc", "https://cloud.example/watch/abc"),
                new CloudClipJobProcessor.Delivery() {
                    @Override
                    public void deliverLink(final UUID requester, final String targetName, final String url) {
                        sent.add(url);
                    }

                    @Override
                    public void deliverFailure(final UUID requester, final String targetName) {
                        sent.add("failure");
                    }
                }, "https://replays.example/en/replays/{id}").process(new ClipJob(alex, "Alex", alex, "Alex",
                0L, 30_000L, 400L, 1_000L, "session-1", alex));
        // Even with a viewer template containing {id}, the delivered URL is the cloud's watch URL
        // unchanged, not the template filled with the token.
        assertEquals(List.of("https://cloud.example/watch/abc"), sent);
    }
}
