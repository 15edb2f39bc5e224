package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Compiled anticheat rule engine: a per-scope list of compiled rules, each optionally carrying a
 * cooldown and/or a count-in-a-time-window threshold. The per-player state (fixed slots for at
 * most {@value #MAX_TRACKED_CHECKS_PER_PLAYER} distinct check names, each backed by a ring) is
 * created once when a player first flags, and every flag after that reuses it.
 *
 * <p>The engine is immutable except for its per-player state map. The class is Bukkit-free: it
 * reads only the flag, the world name and a monotonic clock supplied by the caller.
 */
public final class AnticheatRuleEngine {

    /** Distinct checks tracked per player; further checks get no ring, so threshold rules never fire for them. */
    static final int MAX_TRACKED_CHECKS_PER_PLAYER = 32;
    /** Upper bound on any threshold ring, so config can never size a buffer unboundedly. */
    static final int MAX_RING_CAPACITY = 256;

    private final List<AnticheatScope> scopes;
    /** Number of per-player cooldown slots; one per rule with a cooldown. */
    private final int cooldownSlots;
    /** Shared ring capacity; every ring is sized to the largest configured {@code thresholdCount}. */
    private final int ringCapacity;
    private final ConcurrentHashMap<UUID, PlayerRuleState> playerState = new ConcurrentHashMap<>();
    private final java.util.function.Function<UUID, PlayerRuleState> newPlayerState;

    /** Constructed by {@link AnticheatConfig}. */
    AnticheatRuleEngine(List<AnticheatScope> scopes, int cooldownSlots, int ringCapacity) {
        this.scopes = scopes;
        this.cooldownSlots = Math.max(0, cooldownSlots);
        // Capacity is clamped into 1..256 whatever the caller passes.
        this.ringCapacity = Math.max(1, Math.min(MAX_RING_CAPACITY, ringCapacity));
        // Built once, so every computeIfAbsent call reuses the same function. Every player gets
        // the same number of cooldown slots.
        this.newPlayerState = uuid -> new PlayerRuleState(this.cooldownSlots);
    }

    /**
     * Evaluates {@code flag} at monotonic time {@code now} (millis) for a player on world
     * {@code worldName} (lowercased; may be null).
     *
     * <p>Returns the rule that decided, or {@code null} when nothing should fire (no matching
     * scope, no matching rule, threshold not met, or cooling down).
     *
     * <p>When the flag has a player subject, the ring for the flag's check records it before
     * matching. Flags without a subject skip threshold/cooldown state entirely and only feed
     * stateless rules.
     *
     * @param flag      the normalized flag
     * @param worldName lowercased world name, or null
     * @param now       monotonic clock in millis
     * @return the rule that should act on this flag, or null
     */
    public AnticheatRule evaluate(AnticheatFlag flag, String worldName, long now) {
        if (flag == null) {
            return null;
        }
        // Only the first scope whose world pattern matches is used; later scopes matching the same
        // world are never consulted.
        AnticheatScope scope = scopeFor(worldName);
        if (scope == null) {
            return null;
        }
        List<AnticheatRule> rules = scope.rules();
        if (rules.isEmpty()) {
            return null;
        }
        UUID player = flag.playerUuid();
        if (player == null) {
            // No subject: only stateless, cooldown-free rules can fire, and they need no state.
            return firstStatelessMatch(scope, flag);
        }
        PlayerRuleState state = playerState.computeIfAbsent(player, newPlayerState);
        // The per-player lock makes push, count and cooldown arming one step, so two flags for one
        // player cannot both pass the same cooldown.
        synchronized (state) {
            RingBuffer ring = state.ringFor(flag.chk(), ringCapacity);
            if (ring != null) {
                // Pushed before the rules run so the current flag counts toward its own threshold.
                // With a threshold of 3, the third flag inside the window fires.
                ring.push(now);
            }
            int ruleCount = rules.size();
            for (int i = 0; i < ruleCount; i++) {
                AnticheatRule rule = rules.get(i);
                if (!rule.matches(flag)) {
                    continue;
                }
                if (rule.hasThreshold()) {
                    long cutoff = now - rule.windowMillis();
                    // A check past the per-player cap has no ring, so threshold rules never fire
                    // for it; rules without a threshold still can.
                    if (ring == null || ring.countSince(cutoff) < rule.thresholdCount()) {
                        continue;
                    }
                }
                if (rule.hasCooldown()) {
                    // A rule on cooldown does not end evaluation; a later matching rule may still
                    // decide the flag.
                    if (state.onCooldown(rule.cooldownIndex(), now)) {
                        continue;
                    }
                    // Armed only after the threshold passed, so failing flags start no cooldown. A
                    // 60 s cooldown armed at t=10,000 blocks until t=70,000.
                    state.arm(rule.cooldownIndex(), now + rule.cooldownMillis());
                }
                return rule;
            }
            return null;
        }
    }

    /**
     * Drops all state held for {@code player}.
     */
    public void forgetPlayer(UUID player) {
        if (player != null) {
            // Without this call the map keeps one entry for every player UUID ever evaluated with
            // a subject.
            playerState.remove(player);
        }
    }

    /** Number of players currently carrying rule state. */
    int trackedPlayers() {
        return playerState.size();
    }

    private AnticheatScope scopeFor(String worldName) {
        int scopeCount = scopes.size();
        for (int i = 0; i < scopeCount; i++) {
            AnticheatScope scope = scopes.get(i);
            if (scope.matchesWorld(worldName)) {
                return scope;
            }
        }
        return null;
    }

    /** First stateless, cooldown-free rule that matches the flag, for subjectless flags. */
    private static AnticheatRule firstStatelessMatch(AnticheatScope scope, AnticheatFlag flag) {
        List<AnticheatRule> rules = scope.rules();
        int ruleCount = rules.size();
        for (int i = 0; i < ruleCount; i++) {
            AnticheatRule rule = rules.get(i);
            // Subjectless flags have no state to consult, so threshold and cooldown rules are
            // skipped rather than treated as met.
            if (rule.hasThreshold() || rule.hasCooldown()) {
                continue;
            }
            if (rule.matches(flag)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Split-array per-player state: {@link #checkNames} and {@link #rings} grow together to at most
     * {@link #MAX_TRACKED_CHECKS_PER_PLAYER} entries, and cooldown expiries are a flat {@code long[]}
     * per rule. Mutated only while holding this object's monitor.
     */
    private static final class PlayerRuleState {
        private final String[] checkNames = new String[MAX_TRACKED_CHECKS_PER_PLAYER];
        private final RingBuffer[] rings = new RingBuffer[MAX_TRACKED_CHECKS_PER_PLAYER];
        private final long[] cooldownExpiry;
        private int checkCount;

        PlayerRuleState(int cooldownSlots) {
            // Engines with no cooldown rules share one empty array instead of allocating one per
            // player.
            this.cooldownExpiry = cooldownSlots > 0 ? new long[cooldownSlots] : EMPTY_LONGS;
        }

        /**
         * @return the ring for {@code chk}, creating one on first sight, or {@code null} when the
         *         per-player check cap is already reached
         */
        RingBuffer ringFor(String chk, int ringCapacity) {
            for (int i = 0; i < checkCount; i++) {
                if (checkNames[i].equals(chk)) {
                    return rings[i];
                }
            }
            // Check names are kept in first-seen order and never evicted, so the first 32 distinct
            // checks keep their rings until the player is forgotten.
            if (checkCount >= MAX_TRACKED_CHECKS_PER_PLAYER) {
                return null;
            }
            RingBuffer ring = new RingBuffer(ringCapacity);
            checkNames[checkCount] = chk;
            rings[checkCount] = ring;
            checkCount++;
            return ring;
        }

        boolean onCooldown(int cooldownIndex, long now) {
            return cooldownIndex >= 0 && cooldownIndex < cooldownExpiry.length
                && now < cooldownExpiry[cooldownIndex];
        }

        void arm(int cooldownIndex, long expiry) {
            if (cooldownIndex >= 0 && cooldownIndex < cooldownExpiry.length) {
                cooldownExpiry[cooldownIndex] = expiry;
            }
        }

        private static final long[] EMPTY_LONGS = new long[0];
    }

    /** Fixed-capacity ring of millisecond timestamps, allocated once per tracked check. */
    static final class RingBuffer {
        private final long[] stamps;
        private int size;
        private int head;

        RingBuffer(int capacity) {
            this.stamps = new long[Math.max(1, capacity)];
        }

        void push(long timestamp) {
            stamps[head] = timestamp;
            // Once full, the oldest stamp is overwritten and size stays at capacity.
            head = (head + 1) % stamps.length;
            if (size < stamps.length) {
                size++;
            }
        }

        /** @return how many recorded timestamps are {@code >= cutoff} (within the retained history) */
        int countSince(long cutoff) {
            // Counting ignores order, so the raw array is scanned. While the ring is not yet full,
            // slots 0..size-1 are exactly the pushed stamps.
            int count = 0;
            for (int i = 0; i < size; i++) {
                if (stamps[i] >= cutoff) {
                    count++;
                }
            }
            return count;
        }
    }
}
