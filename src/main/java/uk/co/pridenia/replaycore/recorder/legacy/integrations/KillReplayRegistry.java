/*
 * Keeps one kill replay per victim in a concurrent map with a fixed capacity and an injectable
 * millisecond clock. record inserts or replaces, and past capacity it evicts the entry with the
 * soonest expiry. Lookups ask each replay whether it is valid at the clock's current time and
 * remove expired ones as they meet them, and latestKillReplay also hides replays without a usable
 * command.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

/**
 * In-memory, bounded per-victim latest-kill replay registry.
 * Expired values are dropped on query, so callers never receive stale context.
 */
public final class KillReplayRegistry implements KillReplayApi {
    public static final int DEFAULT_CAPACITY = 4096;

    private final ConcurrentHashMap<UUID, KillReplay> latest = new ConcurrentHashMap<>();
    private final int capacity;
    private final LongSupplier clock;
    /**
     * Counts entries added by record minus removals made here; it drives the capacity check, while
     * trackedPlayers reads the map size instead.
     */
    private final AtomicInteger size = new AtomicInteger();

    public KillReplayRegistry() {
        this(DEFAULT_CAPACITY, new LongSupplier() {
            @Override
            public long getAsLong() {
                return System.currentTimeMillis();
            }
        });
    }

    /** Package-private constructor with an injectable clock. */
    KillReplayRegistry(int capacity, LongSupplier clock) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be >= 1");
        }
        if (clock == null) {
            throw new IllegalArgumentException("clock must not be null");
        }
        this.capacity = capacity;
        this.clock = clock;
    }

    /** Store the newest kill snapshot for a victim, replacing any older value. */
    public void record(UUID victimId, KillReplay replay) {
        if (victimId == null) {
            throw new IllegalArgumentException("playerId must not be null");
        }
        if (replay == null) {
            throw new IllegalArgumentException("replay must not be null");
        }
        // put returns null only for a new victim, so replacements never grow the count. With
        // capacity 2 and victims A and B stored, recording C makes size 3 and evicts whichever of
        // A, B or C expires first, possibly C itself.
        if (latest.put(victimId, replay) == null && size.incrementAndGet() > capacity) {
            evictSoonestExpiring();
        }
    }

    @Override
    public Optional<KillReplay> latestKillReplay(UUID playerId) {
        Optional<KillReplay> fresh = latestKillReplayWithWebUrl(playerId);
        // Fresh replays whose command is null or only whitespace are reported as empty, so this
        // method only returns replays with a non-blank command.
        if (!fresh.isPresent()
                || fresh.get().command() == null
                || fresh.get().command().trim().isEmpty()) {
            return Optional.empty();
        }
        return fresh;
    }

    @Override
    public Optional<KillReplay> latestKillReplayWithWebUrl(UUID playerId) {
        if (playerId == null) {
            return Optional.empty();
        }
        KillReplay value = latest.get(playerId);
        if (value == null) {
            return Optional.empty();
        }
        if (!value.valid(clock.getAsLong())) {
            // The two-argument remove deletes only if the key still maps to this expired value, so
            // a newer replay recorded meanwhile survives and the counter drops just once.
            if (latest.remove(playerId, value)) {
                size.decrementAndGet();
            }
            return Optional.empty();
        }
        return Optional.of(value);
    }

    /** Number of players currently holding an entry. */
    int trackedPlayers() {
        return latest.size();
    }

    private void evictSoonestExpiring() {
        UUID oldest = null;
        long soonest = Long.MAX_VALUE;
        for (Map.Entry<UUID, KillReplay> entry : latest.entrySet()) {
            long expiry = entry.getValue().expiresAtMillis();
            if (expiry < soonest) {
                soonest = expiry;
                oldest = entry.getKey();
            }
        }
        if (oldest != null && latest.remove(oldest) != null) {
            size.decrementAndGet();
        }
    }
}
