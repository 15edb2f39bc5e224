package uk.co.pridenia.replaycore.recorder.core.clip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;

/**
 * The clip parts joined as the recorder runtimes join them in their clip set-up: a 2 minute cap,
 * a 3 second floor, 15/5/15 second requester cooldowns, a 32-deep queue with 2 jobs per requester
 * and a tick index fed one tick per 50 ms. The clock is driven by the test.
 */
final class ClipRig implements AutoCloseable {

    static final long START_WALL = 1_000_000L;

    final AtomicLong clock = new AtomicLong(START_WALL);
    final TickWallIndex ticks = new TickWallIndex(36000);
    final LinkedBlockingQueue<ClipJob> processed = new LinkedBlockingQueue<>();
    final ClipJobQueue queue = new ClipJobQueue(32, 2, processed::add, null);
    final ClipMarkerRegistry markers = new ClipMarkerRegistry(clock::get, false);
    final ClipCooldowns cooldowns = new ClipCooldowns(clock::get, ClipCooldowns.Scope.REQUESTER,
            15_000L, 5_000L, 15_000L);
    volatile String sessionId = "session-1";
    final ClipCommandCore core = new ClipCommandCore(120_000L, 3_000L, clock::get, queue, markers,
            cooldowns, () -> sessionId, CommandMessages.defaults(), ticks);

    /** Players the resolver knows by name; {@link #self} is what a player sender resolves to. */
    final Map<String, ClipCommandCore.ClipTarget> online = new HashMap<>();
    final List<String> byNameLookups = new ArrayList<>();
    ClipCommandCore.ClipTarget self;
    final List<String> replies = new ArrayList<>();

    final ClipCommandCore.TargetResolver resolver = new ClipCommandCore.TargetResolver() {
        @Override
        public ClipCommandCore.ClipTarget self() {
            return self;
        }

        @Override
        public ClipCommandCore.ClipTarget byName(String name) {
            byNameLookups.add(name);
            return online.get(name);
        }
    };

    final ClipCommandCore.Outbox out = new ClipCommandCore.Outbox() {
        @Override
        public void info(String message) {
            replies.add("info: " + message);
        }

        @Override
        public void error(String message) {
            replies.add("error: " + message);
        }
    };

    private long nextTick;

    private long nextWall;

    /** A rig whose recording began {@code recordedMillis} before the start time. */
    ClipRig(long recordedMillis) {
        nextWall = START_WALL - recordedMillis;
        recordUpToNow();
    }

    ClipRig() {
        this(300_000L);
    }

    /** Moves the clock on, with the recorder indexing the ticks it played meanwhile. */
    void advance(long millis) {
        clock.addAndGet(millis);
        recordUpToNow();
    }

    private void recordUpToNow() {
        while (nextWall <= clock.get()) {
            ticks.record(nextTick++, nextWall);
            nextWall += 50L;
        }
    }

    ClipJob nextJob() throws InterruptedException {
        return processed.poll(5, TimeUnit.SECONDS);
    }

    String lastReply() {
        return replies.get(replies.size() - 1);
    }

    static ClipCommandCore.ClipTarget player(String name, long onlineSince) {
        return new ClipCommandCore.ClipTarget(UUID.nameUUIDFromBytes(name.getBytes()), name, onlineSince);
    }

    @Override
    public void close() {
        queue.shutdown(1_000L);
    }
}
