/*
 * Tracks whether combat is under way from a stream of importance scores. Any score at or above the
 * combat threshold opens or extends a window that lasts durationTicks past its tick. Callers feed
 * scores through observe, then ask by tick whether combat is active and which importance floor
 * applies. reset clears the window and the count but keeps the thresholds.
 */
package uk.co.pridenia.replaycore.internal.modern;

public final class CombatStateDetector {
    /**
     * Marks that no combat has been seen yet. An end tick computed from an int tick can never
     * equal this value.
     */
    private static final long unsetTick = Long.MIN_VALUE;

    private final int durationTicks;
    private final int combatMinImportance;
    private final int idleMinImportance;

    private long combatActiveUntilTick = unsetTick;

    private long observationCount;

    public CombatStateDetector(int durationTicks,
                               int combatMinImportance,
                               int idleMinImportance) {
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
            throw new IllegalArgumentException(
                    "idleMinImportance must be <= combatMinImportance");
        }
        this.durationTicks = durationTicks;
        this.combatMinImportance = combatMinImportance;
        this.idleMinImportance = idleMinImportance;
    }

    public boolean observe(int importance, int tickAt) {
        if (importance < combatMinImportance) {
            return false;
        }
        // Computed in long so that a tickAt near Integer.MAX_VALUE does not wrap. The window only
        // grows: with 160 ticks, observing at tick 1000 sets the end to 1160, and a later call for
        // tick 900 leaves it at 1160.
        long until = (long) tickAt + durationTicks;
        if (until > combatActiveUntilTick || combatActiveUntilTick == unsetTick) {
            combatActiveUntilTick = until;
        }
        observationCount++;
        return true;
    }

    public boolean isCombatActive(int atTick) {
        // The end tick is included: with an end of 1160, tick 1160 is still active and tick 1161
        // is not.
        return combatActiveUntilTick != unsetTick && atTick <= combatActiveUntilTick;
    }

    public int importanceFloor(int atTick) {
        // During combat the floor drops to 0 so that every score qualifies; otherwise the idle
        // threshold applies.
        return isCombatActive(atTick) ? 0 : idleMinImportance;
    }

    public boolean matchesCombat(int importance, int atTick) {
        return importance >= combatMinImportance && isCombatActive(atTick);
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

    public long getObservationCount() {
        return observationCount;
    }

    public void reset() {
        combatActiveUntilTick = unsetTick;
        observationCount = 0L;
    }

    @Override
    public String toString() {
        return "CombatStateDetector{durationTicks=" + durationTicks
                + ", combatMinImportance=" + combatMinImportance
                + ", idleMinImportance=" + idleMinImportance
                + ", combatActiveUntilTick="
                + (combatActiveUntilTick == unsetTick ? "none" : combatActiveUntilTick)
                + '}';
    }
}
