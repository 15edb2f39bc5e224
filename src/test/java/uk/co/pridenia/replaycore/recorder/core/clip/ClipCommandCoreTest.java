/*
 * Drives ClipCommandCore's save, clipStart and clipStop through a ClipRig, which supplies players,
 * a name resolver, a reply sink, a movable clock and the queued ClipJobs. Each case checks the
 * exact reply text and the window each job carries. Windows end at the rig's current time, 1 000
 * 000 ms until advance moves it. A requested duration is cut by how long the target has been
 * online, by a two-minute cap and by the recording boundary, and a three-second floor refuses the
 * save outright.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** {@code /replaycore save|start|stop} as the runtimes hand them to {@link ClipCommandCore}. */
class ClipCommandCoreTest {

    @Test
    void saveQueuesTheWindowAndSaysWhyItWasShortened() throws Exception {
        try (ClipRig rig = new ClipRig()) {
            // Exact: Steve, online for a minute, saves his last 30 s.
            rig.self = ClipRig.player("Steve", ClipRig.START_WALL - 60_000L);
            rig.core.save(rig.self.uuid(), "Steve", false, "30s", null, rig.resolver, rig.out);
            assertEquals("info: Saving your last 30s. Your link is on its way.", rig.lastReply());
            ClipJob job = rig.nextJob();
            assertEquals(rig.self.uuid(), job.targetUuid());
            // 30 s before 1 000 000 ms gives 970 000; ticks 5400 to 6000 are 600 ticks, 20 per
            // second.
            assertEquals(970_000L, job.windowStartEpochMs());
            assertEquals(1_000_000L, job.windowEndEpochMs());
            assertEquals(5400L, job.windowStartTick());
            assertEquals(6000L, job.windowEndTick());
            assertEquals("session-1", job.recordingSessionId());

            // Online: Alex joined 20 s ago, so a minute is cut to 20 s.
            rig.online.put("Alex", ClipRig.player("Alex", ClipRig.START_WALL - 20_000L));
            // A true third argument allows saving another player's gameplay; the fifth argument
            // names the target.
            rig.core.save(UUID.randomUUID(), "Mod", true, "1m", "Alex", rig.resolver, rig.out);
            assertEquals("info: Saving the 20s of gameplay available for Alex. Your link is on its way.",
                    rig.lastReply());
            // 1 000 000 - 20 000 = 980 000.
            assertEquals(980_000L, rig.nextJob().windowStartEpochMs());

            // Cap: ten minutes are cut to the two-minute cap.
            rig.online.put("Kim", ClipRig.player("Kim", -1L));
            rig.core.save(UUID.randomUUID(), "Mod", true, "10m", "Kim", rig.resolver, rig.out);
            assertEquals("info: Clips are capped at 2m - saving the last 2m. Your link is on its way.",
                    rig.lastReply());
            assertEquals(880_000L, rig.nextJob().windowStartEpochMs());

            // Too little: Bo joined 2 s ago, under the 3 s floor; nothing is queued.
            rig.online.put("Bo", ClipRig.player("Bo", ClipRig.START_WALL - 2_000L));
            rig.core.save(UUID.randomUUID(), "Mod", true, "30s", "Bo", rig.resolver, rig.out);
            assertEquals("error: Not enough recent gameplay is recorded for Bo yet - try again in a moment.",
                    rig.lastReply());
            assertEquals(0, rig.processed.size());
        }
        // Boundary: the recording only reaches back 40 s.
        try (ClipRig rig = new ClipRig(40_000L)) {
            rig.self = ClipRig.player("Steve", -1L);
            rig.core.save(rig.self.uuid(), "Steve", false, "1m", null, rig.resolver, rig.out);
            assertEquals("info: A recording boundary shortened this clip to 40s. Saving that available "
                    + "gameplay now; your link is on its way.", rig.lastReply());
            ClipJob job = rig.nextJob();
            assertEquals(960_000L, job.windowStartEpochMs());
            assertEquals(0L, job.windowStartTick());
            assertEquals(800L, job.windowEndTick());
        }
    }

    @Test
    void aSaveStartsTheCooldownAndTheNextWaitsItOut() throws Exception {
        try (ClipRig rig = new ClipRig()) {
            rig.self = ClipRig.player("Steve", -1L);
            // A successful save starts a 15 s cooldown. An immediate second save is refused and
            // queues nothing, while one after advancing 15 000 ms goes through with its window
            // ending at 1 015 000.
            rig.core.save(rig.self.uuid(), "Steve", false, "30s", null, rig.resolver, rig.out);
            rig.nextJob();
            rig.core.save(rig.self.uuid(), "Steve", false, "30s", null, rig.resolver, rig.out);
            assertEquals("error: Please wait 15s before using that clip command again.", rig.lastReply());
            assertEquals(0, rig.processed.size());

            rig.advance(15_000L);
            rig.core.save(rig.self.uuid(), "Steve", false, "30s", null, rig.resolver, rig.out);
            assertEquals("info: Saving your last 30s. Your link is on its way.", rig.lastReply());
            assertEquals(1_015_000L, rig.nextJob().windowEndEpochMs());
        }
    }

    @Test
    void anotherPlayerNeedsTheOthersPermissionAndAKnownName() throws Exception {
        try (ClipRig rig = new ClipRig()) {
            UUID mod = UUID.randomUUID();
            rig.online.put("Alex", ClipRig.player("Alex", -1L));

            // Without the permission, the request is refused before any name lookup.
            rig.core.save(mod, "Mod", false, "30s", "Alex", rig.resolver, rig.out);
            assertEquals("error: You do not have permission to save another player's gameplay.", rig.lastReply());
            assertTrue(rig.byNameLookups.isEmpty(), "no lookup without the permission");

            // With the permission, an unknown name is refused rather than producing an empty clip.
            rig.core.save(mod, "Mod", true, "30s", "Nobody", rig.resolver, rig.out);
            assertEquals("error: No recent gameplay is recorded for 'Nobody'.", rig.lastReply());

            // The console has no self.
            rig.core.save(mod, "CONSOLE", true, "30s", null, rig.resolver, rig.out);
            assertEquals("error: Only a player can save their own clip; name a player to save someone else's.",
                    rig.lastReply());
            assertEquals(0, rig.processed.size());

            // The target name is trimmed, and the job records the requester's UUID and the
            // resolved name.
            rig.core.save(mod, "Mod", true, "30s", " Alex ", rig.resolver, rig.out);
            assertEquals("info: Saving Alex's last 30s. Your link is on its way.", rig.lastReply());
            ClipJob job = rig.nextJob();
            assertEquals(mod, job.requesterUuid());
            assertEquals("Alex", job.targetName());
        }
    }

    @Test
    void aBadDurationIsRefusedWithItsReasonAndNothingIsQueued() {
        try (ClipRig rig = new ClipRig()) {
            rig.self = ClipRig.player("Steve", -1L);
            rig.core.save(rig.self.uuid(), "Steve", false, "abc", null, rig.resolver, rig.out);
            rig.core.save(rig.self.uuid(), "Steve", false, " ", null, rig.resolver, rig.out);
            // Without a recording session, the stopped message is returned even for an unparseable
            // duration, so that check runs before parsing; a blank duration gets the usage line.
            rig.sessionId = null;
            rig.core.save(rig.self.uuid(), "Steve", false, "abc", null, rig.resolver, rig.out);
            assertEquals(List.of(
                    "error: Invalid duration: unparseable duration 'abc' (use 30s, 5m, 1h or a number of seconds)",
                    "error: Usage: /replaycore save <duration> [player] - e.g. /replaycore save 30s",
                    "error: Recording is currently stopped on this server, so there is nothing to save."),
                    rig.replies);
            assertEquals(0, rig.processed.size());
        }
    }

    @Test
    void startThenStopQueuesTheMarkedStretch() throws Exception {
        try (ClipRig rig = new ClipRig()) {
            rig.self = ClipRig.player("Steve", -1L);
            UUID me = rig.self.uuid();
            // clipStart marks the current time, 1 000 000 ms; a second start 6 s later is refused
            // while that clip is open.
            rig.core.clipStart(me, "Steve", false, null, rig.resolver, rig.out);
            assertEquals("info: Clip started for you; run /replaycore stop to save it.", rig.lastReply());
            rig.advance(6_000L);
            rig.core.clipStart(me, "Steve", false, null, rig.resolver, rig.out);
            assertEquals("error: A clip is already in progress for you; use /replaycore stop to finish it.",
                    rig.lastReply());

            rig.advance(14_000L);
            // Stop comes 20 s after the start, giving 1 000 000 to 1 020 000 ms and ticks 6000 to
            // 6400, 400 ticks for 20 s. A second stop then finds no clip in progress.
            rig.core.clipStop(me, "Steve", false, null, rig.resolver, rig.out);
            assertEquals("info: Saving your last 20s. Your link is on its way.", rig.lastReply());
            ClipJob job = rig.nextJob();
            assertEquals(1_000_000L, job.windowStartEpochMs());
            assertEquals(1_020_000L, job.windowEndEpochMs());
            assertEquals(6000L, job.windowStartTick());
            assertEquals(6400L, job.windowEndTick());

            rig.core.clipStop(me, "Steve", false, null, rig.resolver, rig.out);
            assertEquals("error: No clip is in progress for you; use /replaycore start first.", rig.lastReply());
        }
    }
}
