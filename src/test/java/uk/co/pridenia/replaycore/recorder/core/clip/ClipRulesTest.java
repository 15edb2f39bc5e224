/*
 * Checks the clip building blocks directly on the test thread: ClipDuration parsing and
 * humanising, ClipCooldowns under both scopes, TickWallIndex ring storage and window resolution,
 * and ClipMarkerRegistry start, stop, eviction and sweeping. Time comes from an AtomicLong read
 * through a supplier, so each test moves the clock with set and asserts exact millisecond
 * boundaries. A and B are reused as requester and target in both orders to show that pairs and
 * scopes are directional.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns.Action;

/** The rules the clip commands rest on: durations, cooldowns, the tick index and clip markers. */
class ClipRulesTest {

    private static final UUID A = UUID.randomUUID();

    private static final UUID B = UUID.randomUUID();

    /**
     * Returns the message of the IllegalArgumentException that parse must throw, so callers can
     * assert on its exact wording.
     */
    private static String refusal(String raw) {
        return assertThrows(IllegalArgumentException.class, () -> ClipDuration.parse(raw)).getMessage();
    }

    @Test
    void durationsTakeSecondsMinutesOrHoursUpToAYear() {
        assertEquals(Duration.ofMinutes(5), ClipDuration.parse("5M"));
        // Surrounding spaces are trimmed, and a bare number is read as seconds.
        assertEquals(Duration.ofSeconds(90), ClipDuration.parse(" 90 "));
        // 8760 hours is 31536000 seconds, the limit quoted in the too-large messages, so it is the
        // largest accepted value.
        assertEquals(Duration.ofHours(8760), ClipDuration.parse("8760h"));
        assertEquals("duration '8761h' is too large (max 31536000s)", refusal("8761h"));
        // A number beyond the range of long is reported as too large, not as unparseable.
        assertEquals("duration '99999999999999999999s' is too large (max 31536000s)", refusal("99999999999999999999s"));
        // Leading zeros still parse, so a zero value gets the greater-than-zero message instead.
        assertEquals("duration must be greater than zero, got '000s'", refusal("000s"));
        // Negative, fractional, spaced, day-unit and number-less inputs all fail with the
        // unparseable prefix. The input is passed as the assertion message so a failure shows
        // which one broke.
        for (String bad : List.of("-5s", "1.5m", "5 m", "5d", "m")) {
            assertTrue(refusal(bad).startsWith("unparseable duration '" + bad + "'"), bad);
        }
        // 5430 s is 3600 + 1800 + 30, printed as hours, then minutes, then seconds.
        assertEquals("1h30m30s", ClipDuration.humanise(Duration.ofSeconds(5430)));
        // Sub-second remainders are dropped, so 999 ms prints as 0s.
        assertEquals("0s", ClipDuration.humanise(Duration.ofMillis(999)));
    }

    @Test
    void cooldownsEndOnTimeAndBelongToTheScopedPlayer() {
        AtomicLong now = new AtomicLong(1_000L);
        // The assertions show the first length applies to SAVE and the second to START. A zero
        // START length means starts are never limited.
        ClipCooldowns byRequester = new ClipCooldowns(now::get, ClipCooldowns.Scope.REQUESTER, 30_000L, 0L, 10_000L);
        byRequester.record(Action.SAVE, A, B);
        now.set(28_500L);
        // Recorded at 1000 with 30000 ms, so at 28500 the remainder is 1000 + 30000 - 28500 =
        // 2500. Under REQUESTER scope a different target makes no difference.
        assertEquals(2_500L, byRequester.remainingMillis(Action.SAVE, A, UUID.randomUUID()));
        // B as requester is not limited, even against the target that A just clipped.
        assertTrue(byRequester.isAllowed(Action.SAVE, B, B));
        // Cooldowns are kept per action: A's save does not block A's stop.
        assertTrue(byRequester.isAllowed(Action.STOP, A, B));
        byRequester.record(Action.START, A, B);
        assertTrue(byRequester.isAllowed(Action.START, A, B), "a zero cooldown never limits");
        now.set(31_000L);
        // At 31000 the save recorded at 1000 has run its full 30000 ms and ends exactly on time.
        assertTrue(byRequester.isAllowed(Action.SAVE, A, B));
        // After this record, size counts only the new STOP entry, so neither the expired save nor
        // the zero-length start remains.
        byRequester.record(Action.STOP, B, A);
        assertEquals(1, byRequester.size(), "the expired save slot is pruned");

        // Under TARGET scope the cooldown follows the clipped player: any requester is refused
        // against B, while B may still clip A.
        ClipCooldowns byTarget = new ClipCooldowns(now::get, ClipCooldowns.Scope.TARGET, 30_000L, 5_000L, 10_000L);
        byTarget.record(Action.SAVE, A, B);
        assertFalse(byTarget.isAllowed(Action.SAVE, UUID.randomUUID(), B));
        assertTrue(byTarget.isAllowed(Action.SAVE, B, A));
        // evict drops the entries tied to B and returns how many it removed, here the single save.
        assertEquals(1, byTarget.evict(B));
        assertTrue(byTarget.isAllowed(Action.SAVE, A, B));
    }

    @Test
    void theTickIndexMapsWallTimesToTicksAcrossWrapAndRestart() {
        // Capacity 4 keeps only the newest four samples. Six ticks recorded 50 ms apart from 1000
        // push out ticks 0 and 1.
        TickWallIndex index = new TickWallIndex(4);
        for (int tick = 0; tick < 6; tick++) {
            index.record(tick, 1_000L + tick * 50L);
        }
        // Capacity 4: ticks 2..5 at 1100..1250 are kept.
        assertEquals(OptionalLong.of(1_100L), index.oldestWallMillis());
        assertEquals(OptionalLong.of(1_250L), index.newestWallMillis());
        // 1199 falls between tick 3 at 1150 and tick 4 at 1200, so at-or-before answers 3.
        assertEquals(OptionalLong.of(3L), index.tickAtOrBefore(1_199L));
        // 1151 has no sample until tick 4 at 1200.
        assertEquals(OptionalLong.of(4L), index.tickAtOrAfter(1_151L));
        // Times before the oldest kept sample or after the newest give empty rather than being
        // clamped.
        assertEquals(OptionalLong.empty(), index.tickAtOrBefore(1_099L));
        assertEquals(OptionalLong.empty(), index.tickAtOrAfter(1_251L));
        assertEquals(4L, index.sampleAtOrAfterTick(4L).tick());

        // The start 1120 rounds down to tick 2 at 1100, the anchor 1160 rounds up to tick 4 at
        // 1200 and the end 1210 rounds up to tick 5 at 1250. The window therefore covers the
        // requested span.
        TickWallIndex.Window window = index.resolveBoundedWindow(1_120L, 1_160L, 1_210L, 100L);
        assertEquals(2L, window.startTick());
        assertEquals(4L, window.anchorTick());
        assertEquals(5L, window.endTick());

        // A clock stepping back repeats the last wall time; a lower tick starts a new recording.
        index.record(6L, 900L);
        // The step-back sample is stored with the previous newest wall time, 1250, not with 900.
        assertEquals(OptionalLong.of(1_250L), index.newestWallMillis());
        index.record(0L, 5_000L);
        // Size 1 shows that all earlier samples were dropped, so at-or-before 6000 can only find
        // tick 0 at 5000.
        assertEquals(1, index.size());
        assertEquals(OptionalLong.of(0L), index.tickAtOrBefore(6_000L));
    }

    @Test
    void markersAreOnePerPairAndEndByStopQuitOrAge() {
        AtomicLong now = new AtomicLong(40_000L);
        // With false, a second start on an open pair is refused and the first marker is kept. The
        // replacing registry below passes true.
        ClipMarkerRegistry markers = new ClipMarkerRegistry(now::get, false);
        assertTrue(markers.start(A, B, "s-1", B).started());
        now.set(40_001L);
        ClipMarkerRegistry.StartResult again = markers.start(A, B, "s-2", B);
        assertTrue(again.alreadyOpen());
        // alreadyOpen hands back the existing marker, whose start is still 40000 and not the
        // retry's 40001.
        assertEquals(40_000L, again.marker().startEpochMs());
        assertTrue(markers.start(B, A, "s-1", A).started(), "(B, A) is another pair");

        ClipMarkerRegistry replacing = new ClipMarkerRegistry(now::get, true);
        replacing.start(A, B, "s-1", B);
        now.set(41_000L);
        ClipMarkerRegistry.StartResult replaced = replacing.start(A, B, "s-2", B);
        assertTrue(replaced.replaced());
        // The replaced result carries the earlier marker, so its original session id can still be
        // reported.
        assertEquals("s-1", replaced.previous().startReplaySessionId());

        assertEquals(40_000L, markers.stop(A, B).startEpochMs());
        // stop removes the marker, so a second stop finds nothing and returns null.
        assertNull(markers.stop(A, B));

        markers.start(A, UUID.randomUUID(), "s-1", A);
        // At this point the registry holds (B, A) and the new pair opened by A, so evicting A
        // removes both and leaves it empty.
        assertEquals(2, markers.evictPlayer(A), "both the clips A opened and the ones on A");
        assertEquals(0, markers.size());

        // Swept at exactly the maximum age, kept a millisecond younger.
        markers.start(A, B, "s-1", B);
        now.set(41_001L);
        markers.start(B, A, "s-1", A);
        now.set(101_000L);
        // At 101000 the (A, B) marker from 41000 is exactly 60000 ms old and is swept, while (B,
        // A) from 41001 is 59999 ms old and is kept.
        List<ClipMarkerRegistry.ExpiredMarker> expired = markers.sweepExpired(60_000L);
        assertEquals(1, expired.size());
        assertEquals(A, expired.get(0).requesterUuid());
        assertTrue(markers.hasMarker(B, A));
    }
}
