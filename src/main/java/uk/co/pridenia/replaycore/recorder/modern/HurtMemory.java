package uk.co.pridenia.replaycore.recorder.modern;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.pridenia.replaycore.internal.modern.IntSet;

/**
 * Cross-thread memory of entity-hurt events, consulted by capture tasks.
 *
 * <p>{@link #recordHurt(int)} stores the current tick for the entity;
 * {@link #contains(int)} reports the entity only while that tick is still the
 * current one, i.e. until the next {@link #advanceTick()}.</p>
 */
final class HurtMemory implements IntSet, HurtListener {

    /**
     * {@link #advanceTick()} purges stale entries once per this many ticks, so
     * entries that are never queried again do not accumulate. The purge keeps
     * the last two ticks' entries.
     */
    private static final long COOLDOWN_TICKS = 1200L;

    private final ConcurrentHashMap<Integer, Long> hurtTickByEntity = new ConcurrentHashMap<>();

    /**
     * Starts at 1. recordHurt stamps the current value, so a hurt counts only until the next
     * advanceTick.
     */
    private final AtomicLong currentTick = new AtomicLong(1L);

    @Override
    public void recordHurt(int entityId) {
        // A later hurt overwrites the earlier tick for the same entity.
        hurtTickByEntity.put(entityId, currentTick.get());
    }

    @Override
    public boolean contains(int entityId) {
        Long lastHurtTick = hurtTickByEntity.get(entityId);
        // Needs an exact match with the current tick; an older stamp reads as not hurt.
        return lastHurtTick != null && lastHurtTick == currentTick.get();
    }

    /** Advance the tick clock. */
    void advanceTick() {
        long tick = currentTick.incrementAndGet();
        // At tick 1200 the cutoff is 1199, so entries stamped 1199 and 1200 survive and older ones
        // are removed.
        if (tick % COOLDOWN_TICKS == 0L) {
            long cutoff = tick - 1L;
            hurtTickByEntity.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        }
    }
}
