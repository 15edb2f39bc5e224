package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Tracks whether a recording is currently in a combat state based purely on
 * event importance crossing a threshold.
 *
 * <p>Uses a single "active until" tick that each combat-level event extends.
 */
public final class CombatStateDetector {

    /**
     * Sentinel for "no combat window yet".
     */
    private static final long NO_TICK = Long.MIN_VALUE;

    private final int durationTicks;
    private final int combatMinImportance;
    private final int idleMinImportance;

    private long combatActiveUntilTick = NO_TICK;
    private long importantEventCount;

    public CombatStateDetector(int durationTicks, int combatMinImportance, int idleMinImportance) {
        if (durationTicks <= 0) {
            throw new IllegalArgumentException("durationTicks must be > 0");
        }
        if (combatMinImportance < 0) {
            throw new IllegalArgumentException("combatMinImportance must be >= 0");
        }
        if (idleMinImportance < 0) {
            throw new IllegalArgumentException("idleMinImportance must be >= 0");
        }
        if (idleMinImportance > combatMinImportance) {
            throw new IllegalArgumentException("idleMinImportance must be <= combatMinImportance");
        }
        this.durationTicks = durationTicks;
        this.combatMinImportance = combatMinImportance;
        this.idleMinImportance = idleMinImportance;
    }

    /**
     * Records an event and, if {@code importance} meets the combat threshold,
     * extends the combat hold window relative to {@code currentTick}. Returns
     * {@code true} only when the threshold was met.
     */
    public boolean recordEvent(int importance, int currentTick) {
        if (importance < combatMinImportance) {
            return false;
        }
        // Long arithmetic, so a tick near Integer.MAX_VALUE cannot overflow. The window only
        // grows: an event at an earlier tick never shortens it. Example: duration 160 and an event
        // at tick 1000 keep combat active through tick 1160.
        long newActiveUntil = (long) currentTick + durationTicks;
        if (newActiveUntil > combatActiveUntilTick || combatActiveUntilTick == NO_TICK) {
            combatActiveUntilTick = newActiveUntil;
        }
        // Counted even when the window did not move.
        importantEventCount++;
        return true;
    }

    public boolean isCombatActive(int currentTick) {
        // Inclusive end: active on the until-tick itself.
        return combatActiveUntilTick != NO_TICK && currentTick <= combatActiveUntilTick;
    }

    /**
     * The importance floor at {@code currentTick}: 0 inside a combat window,
     * or the idle threshold outside one.
     */
    public int importanceFloor(int currentTick) {
        return isCombatActive(currentTick) ? 0 : idleMinImportance;
    }

    /**
     * Does not extend the window; only recordEvent does.
     */
    public boolean isCombatTrigger(int importance, int currentTick) {
        return importance >= combatMinImportance && isCombatActive(currentTick);
    }

    public int getDurationTicks() {
        return durationTicks;
    }

    public int getCombatMinImportance() {
        return combatMinImportance;
    }

    public int getIdleMinImportance() {
        return idleMinImportance;
    }

    public long getImportantEventCount() {
        return importantEventCount;
    }

    /**
     * Clears state and keeps the thresholds.
     */
    public void reset() {
        combatActiveUntilTick = NO_TICK;
        importantEventCount = 0L;
    }

    @Override
    public String toString() {
        return "CombatStateDetector{"
                + "durationTicks=" + durationTicks
                + ", combatMinImportance=" + combatMinImportance
                + ", idleMinImportance=" + idleMinImportance
                + ", combatActiveUntilTick=" + (combatActiveUntilTick == NO_TICK ? "none" : combatActiveUntilTick)
                + '}';
    }
}
