/*
 * Keeps the latest kill replay for each player in a concurrent map, capped at a capacity, with an
 * injected clock deciding expiry. record stores a replay and, when a new player pushes the counter
 * past capacity, evicts the entry with the earliest expiresAtMillis. Both lookups go through
 * latestKillReplayWithWebUrl, which removes and uncounts an entry that is no longer valid at the
 * clock's current time. latestKillReplay also requires a non-blank command.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

public final class KillReplayRegistry implements KillReplayApi {
    public static final int DEFAULT_CAPACITY = 4_096;
    private final ConcurrentHashMap<UUID, KillReplay> latest = new ConcurrentHashMap<>();
    private final int capacity;
    private final LongSupplier clock;
    /**
     * Counts distinct players. It goes up only when put adds a new key and down only when a remove
     * succeeds, so it can briefly differ from latest.size().
     */
    private final AtomicInteger size = new AtomicInteger();

    public KillReplayRegistry() { this(DEFAULT_CAPACITY, System::currentTimeMillis); }
    KillReplayRegistry(int capacity, LongSupplier clock) {
        if (capacity < 1) throw new IllegalArgumentException("capacity must be >= 1");
        this.capacity = capacity;
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public void record(UUID playerId, KillReplay replay) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(replay, "replay");
        // Replacing a player's earlier replay does not grow the count. With capacity 2, a third
        // distinct player makes the count 3 and triggers eviction, which can remove the new entry
        // if it expires soonest.
        if (latest.put(playerId, replay) == null && size.incrementAndGet() > capacity) evictSoonestExpiring();
    }

    @Override
    public Optional<KillReplay> latestKillReplay(UUID playerId) {
        return latestKillReplayWithWebUrl(playerId)
            .filter(replay -> replay.command() != null && !replay.command().trim().isEmpty());
    }
    @Override
    public Optional<KillReplay> latestKillReplayWithWebUrl(UUID playerId) {
        if (playerId == null) return Optional.empty();
        KillReplay value = latest.get(playerId);
        if (value == null) return Optional.empty();
        if (!value.valid(clock.getAsLong())) {
            // The two-argument remove deletes the entry only while it still maps to this stale
            // value, so a replay recorded concurrently is kept and not uncounted.
            if (latest.remove(playerId, value)) size.decrementAndGet();
            return Optional.empty();
        }
        return Optional.of(value);
    }

    /**
     * Reads the map's own size, not the eviction counter.
     */
    int trackedPlayers() { return latest.size(); }
    private void evictSoonestExpiring() {
        UUID victim = null; long earliest = Long.MAX_VALUE;
        for (Map.Entry<UUID, KillReplay> entry : latest.entrySet()) {
            long expiresAt = entry.getValue().expiresAtMillis();
            // Strict less-than keeps the first entry seen among equal expiry times, and
            // ConcurrentHashMap iteration order is unspecified.
            if (expiresAt < earliest) { earliest = expiresAt; victim = entry.getKey(); }
        }
        if (victim != null && latest.remove(victim) != null) size.decrementAndGet();
    }
}
