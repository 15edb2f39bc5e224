package uk.co.pridenia.replaycore.recorder.core.clip;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Thread-safe per-player cooldown enforcement for the {@code /replay clip}
 * lifecycle: {@code start}, {@code stop} and {@code save}.
 *
 * <p>Cooldowns are keyed by {@link UUID} only, never by player-name string.
 *
 * <p>The current time comes from an injected {@link LongSupplier} so tests can
 * drive a controlled clock. The class is pure (no Bukkit types), so it can be
 * exercised directly by plain unit tests.
 *
 * <p>The {@link Scope scope} setting decides whether a cooldown bucket belongs to
 * the requester or to the target of an action.
 */
public final class ClipCooldowns {

    /**
     * The three rate-limited clip lifecycle actions, each with its own cooldown.
     */
    public enum Action {
        /**
         * Each constant has its own cooldown length, mapped in cooldownMillisFor.
         */
        SAVE,
        START,
        STOP
    }

    /**
     * Whether cooldowns are tracked per requester (the issuing player's own
     * budget, across every target they act on) or per target (each watched player
     * gets an independent budget, regardless of who issues the action).
     */
    public enum Scope {
        REQUESTER,
        TARGET
    }

    /** Composite key identifying one (action, player) cooldown slot. */
    private static final class CooldownKey {
        private final Action action;
        private final UUID scopedUuid;

        /**
         * Both fields are non-null in practice: a key is built only after the null-UUID early
         * return, and equals dereferences scopedUuid without a check.
         */
        CooldownKey(Action action, UUID scopedUuid) {
            this.action = action;
            this.scopedUuid = scopedUuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CooldownKey)) {
                return false;
            }
            CooldownKey other = (CooldownKey) o;
            // Enum identity is enough for the action; (SAVE, p) and (START, p) are separate slots
            // with separate end times.
            return this.action == other.action && this.scopedUuid.equals(other.scopedUuid);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal keys always hash alike.
            return Objects.hash(action, scopedUuid);
        }
    }

    /**
     * Maps each slot to the clock time its cooldown ends. A value at or before the current time
     * means the action is allowed again.
     */
    private final ConcurrentHashMap<CooldownKey, Long> cooldownUntilMillis = new ConcurrentHashMap<>();
    private final LongSupplier clock;
    private final Scope scope;
    private final long saveCooldownMillis;
    private final long startCooldownMillis;
    private final long stopCooldownMillis;

    /**
     * @param clock               source of the current time in millis; inject a
     *                            controlled supplier in tests
     * @param scope               {@link Scope#REQUESTER} or {@link Scope#TARGET}
     * @param saveCooldownMillis  save cooldown; {@code 0} disables the cooldown
     * @param startCooldownMillis start cooldown; {@code 0} disables the cooldown
     * @param stopCooldownMillis  stop cooldown; {@code 0} disables the cooldown
     */
    public ClipCooldowns(
            LongSupplier clock, Scope scope, long saveCooldownMillis, long startCooldownMillis, long stopCooldownMillis) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.scope = Objects.requireNonNull(scope, "scope");
        // Negatives are rejected so a recorded end time is never earlier than the time it was
        // recorded at. Zero is valid and means the action is never limited.
        if (saveCooldownMillis < 0L || startCooldownMillis < 0L || stopCooldownMillis < 0L) {
            throw new IllegalArgumentException("cooldowns must not be negative");
        }
        this.saveCooldownMillis = saveCooldownMillis;
        this.startCooldownMillis = startCooldownMillis;
        this.stopCooldownMillis = stopCooldownMillis;
    }

    /** The player UUID whose cooldown bucket a {@code (requester, target)} pair falls in. */
    private UUID scopedKey(UUID requesterUuid, UUID targetUuid) {
        // In REQUESTER scope the target is ignored, so a save on target A also blocks the same
        // requester's save on target B. In TARGET scope any requester's save on A blocks
        // everyone's save on A. Only the UUID the scope picks may be null-checked.
        return scope == Scope.TARGET ? targetUuid : requesterUuid;
    }

    /**
     * How many millis are left on the given action's cooldown for the scoped
     * player, or {@code 0} if that action is not currently cooled-down (never
     * acted, the window already expired, the cooldown is disabled, or the scoped
     * UUID is null).
     *
     * @param action        the action being checked
     * @param requesterUuid the player issuing the {@code /replay clip} command
     * @param targetUuid    the watched player the command would act on
     * @return remaining cooldown millis, or {@code 0} if the action is currently allowed
     */
    public long remainingMillis(Action action, UUID requesterUuid, UUID targetUuid) {
        Objects.requireNonNull(action, "action");
        UUID key = scopedKey(requesterUuid, targetUuid);
        // A null scoped UUID has no bucket, so the action is reported as allowed.
        if (key == null) {
            return 0L;
        }
        Long until = cooldownUntilMillis.get(new CooldownKey(action, key));
        if (until == null) {
            return 0L;
        }
        // Example: end time 10 000 and now 7 500 leaves 2 500. Once now reaches or passes 10 000
        // the result is clamped to 0 rather than going negative.
        long remaining = until - clock.getAsLong();
        return remaining > 0L ? remaining : 0L;
    }

    /**
     * @return {@code true} if the player is currently allowed to perform the action
     *         (no active cooldown left for that action's bucket)
     */
    public boolean isAllowed(Action action, UUID requesterUuid, UUID targetUuid) {
        // An entry whose end time equals now already counts as allowed, which matches the <= test
        // in pruneExpired.
        return remainingMillis(action, requesterUuid, targetUuid) == 0L;
    }

    /**
     * Starts (or restarts) the cooldown for the given action's bucket. A configured
     * cooldown of {@code 0} records nothing, so the action stays always-allowed.
     *
     * <p>Also runs a {@link #pruneExpired(long)} pass: {@link #remainingMillis}
     * and {@link #isAllowed} treat an already-elapsed window as allowed but never
     * evict it, so pruning on the write path keeps the map bounded.
     */
    public void record(Action action, UUID requesterUuid, UUID targetUuid) {
        Objects.requireNonNull(action, "action");
        UUID key = scopedKey(requesterUuid, targetUuid);
        // Same null rule as remainingMillis: nothing is recorded and nothing is pruned.
        if (key == null) {
            return;
        }
        long cooldown = cooldownMillisFor(action);
        // One clock read serves both the new end time and the prune. Because now + cooldown > now,
        // the slot just written is never pruned in the same call.
        long now = clock.getAsLong();
        if (cooldown > 0L) {
            // Example: recorded at 1 000 with a 30 000 ms save cooldown, this stores 31 000.
            cooldownUntilMillis.put(new CooldownKey(action, key), now + cooldown);
        }
        // Pruning runs even when the cooldown is disabled, so expired slots left by other actions
        // and players are still cleared.
        pruneExpired(now);
    }

    private long cooldownMillisFor(Action action) {
        switch (action) {
            case SAVE:
                return saveCooldownMillis;
            case START:
                return startCooldownMillis;
            case STOP:
                return stopCooldownMillis;
            // Unreachable for the current three constants; a new Action with no cooldown field
            // fails here on its first record.
            default:
                throw new IllegalArgumentException("unhandled clip action: " + action);
        }
    }

    /**
     * Drops every cooldown slot keyed on the given player, across every action.
     * Intended to be called on player quit.
     *
     * @return the number of cooldown slots removed
     */
    public int evict(UUID playerUuid) {
        if (playerUuid == null) {
            return 0;
        }
        int removed = 0;
        // ConcurrentHashMap iteration never throws ConcurrentModificationException. Slots added
        // during the scan may or may not be seen.
        for (Map.Entry<CooldownKey, Long> entry : cooldownUntilMillis.entrySet()) {
            // Matches only the bucket UUID: requester slots in REQUESTER scope, target slots in
            // TARGET scope. The value-conditional remove leaves a slot that record refreshed
            // concurrently in place, and it is not counted.
            if (playerUuid.equals(entry.getKey().scopedUuid)
                    && cooldownUntilMillis.remove(entry.getKey(), entry.getValue())) {
                removed++;
            }
        }
        return removed;
    }

    /** Drops every cooldown slot whose recorded end time is not after {@code nowMillis}. */
    public void pruneExpired(long nowMillis) {
        // A full scan, run on every record call.
        for (Map.Entry<CooldownKey, Long> entry : cooldownUntilMillis.entrySet()) {
            Long until = entry.getValue();
            if (until != null && until <= nowMillis) {
                // Two-argument remove: skipped if record wrote a newer end time after this entry
                // was read.
                cooldownUntilMillis.remove(entry.getKey(), until);
            }
        }
    }

    /** @return the number of cooldown slots currently tracked (expired-but-not-yet-pruned included) */
    public int size() {
        return cooldownUntilMillis.size();
    }
}
