package uk.co.pridenia.replaycore.internal.modern;

import java.util.HashMap;
import java.util.Map;

import uk.co.pridenia.replaycore.internal.modern.PipelineEvent.EventKind;

/**
 * Decides per event whether it continues down the pipeline. It applies the importance threshold,
 * per-player position sampling and a per-player, per-tick budget. Each drop doubles the importance
 * multiplier for that kind.
 */
public final class FilterStage implements Stage {

    /** Minimum number of ticks between position samples per player. */
    public static final int MIN_POSITION_INTERVAL = 10;

    /** Default per-player event budget per tick. Tunable at construction. */
    public static final int DEFAULT_PER_PLAYER_BUDGET = 128;

    private static final String STAGE_NAME = "FilterStage";

    private final int minImportance;
    private final int perPlayerBudget;

    /**
     * Values stay between 1 and 64. A drop doubles the value for that kind, and an accepted event
     * of that kind resets it to 1.
     */
    private final int[] kindMultipliers = new int[EventKind.values().length];

    /**
     * Entries are added per distinct actor and removed only by close.
     */
    private final Map<ActorKey, PlayerState> playerStates;
    /** Recent projectile events, kept for
     * {@link RecentEventRing#MAX_AGE_TICKS} ticks so later health events can
     * boost the ones whose source matches their target. */
    private final RecentEventRing recentEvents = new RecentEventRing();

    /** Reused to look up {@link PlayerState} in {@link #playerStates}
     * without allocating an {@link ActorKey} per {@link #process} call.
     * The map's owned keys remain separate snapshots, so mutating this
     * key between calls is safe. */
    private final ThreadLocal<ActorKey> keyCache =
            ThreadLocal.withInitial(ActorKey::new);

    private long accepted;
    private long dropped;
    /** Events dropped because their per-player tick budget was exhausted. */
    private long budgetExceeded;
    /** Position samples let through by the sampling interval. */
    private long pinned;

    public FilterStage(int minImportance) {
        this(minImportance, DEFAULT_PER_PLAYER_BUDGET, 256);
    }

    public FilterStage(int minImportance, int perPlayerBudget) {
        this(minImportance, perPlayerBudget, 256);
    }

    /**
     * The map is created with capacity expectedPlayers * 2. With the default of 256, that is 512
     * slots, which resize only after 384 players.
     */
    public FilterStage(int minImportance, int perPlayerBudget,
                       int expectedPlayers) {
        if (minImportance < 0) {
            throw new IllegalArgumentException("minImportance must be >= 0");
        }
        if (perPlayerBudget <= 0) {
            throw new IllegalArgumentException("perPlayerEventBudget must be > 0");
        }
        if (expectedPlayers <= 0) {
            throw new IllegalArgumentException("expectedPlayers must be > 0");
        }
        this.minImportance = minImportance;
        this.perPlayerBudget = perPlayerBudget;
        // Pre-size the map for the expected number of players.
        this.playerStates = new HashMap<>(expectedPlayers * 2);
        // Every kind starts with multiplier 1.
        for (int i = 0; i < kindMultipliers.length; i++) {
            kindMultipliers[i] = 1;
        }
    }

    public FilterStage() {
        this(0);
    }

    // ── Stage ───────────────────────────────────────────────────────────

    @Override
    public boolean process(PipelineEvent event) throws StageException {
        // Reset the runtime importance to the kind's default when the base
        // importance differs from it.
        int defaultImportance = PipelineEvent.defaultImportance(event.getKind());
        // A producer-chosen base importance is discarded and filtering starts from the kind
        // default. When the base equals the default, any raise already made is kept.
        if (event.getBaseImportance() != defaultImportance) {
            event.setImportance(defaultImportance);
        }
        // Uses the multiplier in force before any backoff from this event.
        final int scaledImportance = scaledImportance(event);
        // A health event boosts recent projectile events whose source is its
        // target.
        if (event.getKind() == EventKind.PLAYER_HEALTH && event.hasTargetId()) {
            // Advancing first expires old entries. At tick 100, entries from tick 60 or earlier
            // are no longer boosted.
            recentEvents.advanceTick(event.getTick());
            // Matches this event's target id against projectile source ids. It raises events
            // already passed on, through the references the ring holds.
            recentEvents.boostSource(event.getTargetId(), scaledImportance);
        }
        final boolean allowed;
        // For a position event with an actor, this also creates the player's state.
        final boolean pinnedNow = shouldSamplePosition(event);
        final boolean aboveMin = scaledImportance >= minImportance;
        // Sampled position events bypass the per-player budget.
        final PlayerState state = event.hasActor() ? playerState(event) : null;
        // The budget is per tick. lastTick starts at Integer.MIN_VALUE, so a player's first event
        // always starts a fresh count.
        if (state != null && state.lastTick != event.getTick()) {
            state.lastTick = event.getTick();
            state.budgetUsed = 0;
        }
        // Sampled position events pass even below minImportance or over budget.
        if (!aboveMin && !pinnedNow) {
            allowed = false;
        } else if (pinnedNow) {
            allowed = true;
        } else if (state != null && state.budgetUsed >= perPlayerBudget) {
            allowed = false;
            budgetExceeded++;
        } else {
            allowed = true;
        }

        if (!allowed) {
            // Budget drops back off too. A kind that keeps being dropped goes 1, 2, 4 and so on up
            // to 64 after six drops.
            backOff(event);
            dropped++;
            return false;
        }

        if (state != null) {
            if (pinnedNow) {
                state.lastPositionTick = event.getTick();
                pinned++;
            }
            // Every accepted event of a player counts against its tick budget.
            state.budgetUsed++;
        }

        // An accepted event resets its kind's multiplier.
        kindMultipliers[event.getKind().ordinal()] = 1;
        // Raise the importance to the scaled value.
        if (event.getImportance() < scaledImportance) {
            event.setImportance(scaledImportance);
        }
        // Remember projectile events with a source so later health events
        // can boost them.
        if ((event.getKind() == EventKind.PROJECTILE_FIRED
                || event.getKind() == EventKind.PROJECTILE_FLIGHT)
                && event.hasSourceId()) {
            // Advanced before adding, so expired slots are cleared at this tick.
            recentEvents.advanceTick(event.getTick());
            // The ring keeps this reference, so a later boost changes this event after it has left
            // the filter.
            recentEvents.add(event);
        }
        accepted++;
        return true;
    }

    @Override
    public void close() {
        // Restores construction state. The monitoring counters are kept.
        playerStates.clear();
        recentEvents.clear();
        for (int i = 0; i < kindMultipliers.length; i++) kindMultipliers[i] = 1;
    }

    @Override
    public String getName() {
        return STAGE_NAME;
    }

    /** Total events accepted since construction. For monitoring. */
    public long getAccepted() {
        return accepted;
    }

    /** Total events dropped by the filter. For monitoring. */
    public long getDropped() {
        return dropped;
    }

    /** Events dropped because their per-player tick budget was exhausted.
     * For monitoring. */
    public long getBudgetExceeded() {
        return budgetExceeded;
    }

    /** Position samples let through by the sampling interval. */
    public long getPinned() {
        return pinned;
    }

    // ── Position sampling ──────────────────────────────────────────────

    /** Scaled importance: base default multiplied by the kind's current
     * multiplier, capped at {@link Integer#MAX_VALUE}. */
    private int scaledImportance(PipelineEvent event) {
        // For example, ARM_SWING at 10 with multiplier 8 scores 80. That is still below a
        // minImportance of 100, so it is dropped and backed off again.
        int multiplier = kindMultipliers[event.getKind().ordinal()];
        // Use long arithmetic to avoid wraparound on deeply-stacked backoff
        // (base 1000 × 64 = 64 000 fits, but we cap defensively anyway).
        long scaled = (long) PipelineEvent.defaultImportance(event.getKind()) * multiplier;
        return scaled > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) scaled;
    }

    /** Returns {@code true} for a player position event with an actor when at
     * least {@link #MIN_POSITION_INTERVAL} ticks have passed since that
     * player's last accepted sample; {@code false} for every other event. */
    private boolean shouldSamplePosition(PipelineEvent event) {
        if (event.getKind() != EventKind.PLAYER_POSITION) {
            return false;
        }
        if (!event.hasActor()) {
            return false;
        }
        PlayerState state = playerState(event);
        // lastPositionTick starts at -10, so a sample at tick 0 passes: 0 - (-10) = 10.
        return event.getTick() - state.lastPositionTick >= MIN_POSITION_INTERVAL;
    }

    /** Double the multiplier for the event's kind, capped at 64. */
    private void backOff(PipelineEvent event) {
        int ordinal = event.getKind().ordinal();
        int current = kindMultipliers[ordinal];
        // Capped at 64, so the doubling never overflows.
        kindMultipliers[ordinal] = Math.min(
                current * 2, 64);
    }

    private PlayerState playerState(PipelineEvent event) {
        // The cached key is mutated in place and used only for the lookup, never stored.
        ActorKey lookup = keyCache.get().set(event.actorMostBits(), event.actorLeastBits());
        PlayerState state = playerStates.get(lookup);
        if (state != null) {
            return state;
        }
        // Store a separate key so later reuse of the cached key cannot
        // change the map's key.
        ActorKey snapshot = new ActorKey().set(event.actorMostBits(), event.actorLeastBits());
        PlayerState fresh = new PlayerState();
        playerStates.put(snapshot, fresh);
        return fresh;
    }

    /** Number of players currently tracked - exposed for tests and
     * monitoring; not on the data path. */
    int playerCount() {
        return playerStates.size();
    }

    /** Number of projectile events retained in the recent-event ring -
     * exposed for tests and monitoring; not on the data path. */
    int recentCount() {
        return recentEvents.getSize();
    }

    // ── State types ────────────────────────────────────────────────────

    /** Per-player state. {@code budgetUsed} resets on a new tick. */
    private static final class PlayerState {
        /**
         * Integer.MIN_VALUE never equals a tick CaptureStage accepts.
         */
        int lastTick = Integer.MIN_VALUE;
        int budgetUsed;
        int lastPositionTick = -MIN_POSITION_INTERVAL;
    }

    /** Map key holding the two halves of an actor UUID; mutable so a cached
     * instance can be reused for lookups. */
    private static final class ActorKey {
        private long mostBits;
        private long leastBits;

        ActorKey set(long mostBits, long leastBits) {
            this.mostBits = mostBits;
            this.leastBits = leastBits;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ActorKey)) return false;
            ActorKey other = (ActorKey) o;
            return mostBits == other.mostBits && leastBits == other.leastBits;
        }

        @Override
        public int hashCode() {
            // Same result as UUID.hashCode for the same actor id: the xor of all four 32-bit
            // halves.
            return (int) (mostBits >>> 32 ^ mostBits ^ leastBits >>> 32 ^ leastBits);
        }
    }
}
