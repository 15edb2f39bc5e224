/*
 * Holds the combat-fidelity recording settings and turns raw config values into a consistent set.
 * fromValues clamps or replaces each out-of-range value and reports it through an optional warning
 * consumer, then makes sure the idle threshold sits below the combat threshold. The result
 * converts its duration from seconds to ticks and builds a CombatStateDetector, or null when the
 * feature is off.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.function.Consumer;

public final class CombatFidelityConfig {

    /**
     * Duration is bounded to 1..300 seconds. The importance thresholds only need to be
     * non-negative, and idle must end up below combat.
     */
    public static final int MIN_DURATION_SECONDS = 1;
    public static final int MAX_DURATION_SECONDS = 300;
    public static final int DEFAULT_DURATION_SECONDS = 8;
    public static final int DEFAULT_COMBAT_MIN_IMPORTANCE = 500;
    public static final int DEFAULT_IDLE_MIN_IMPORTANCE = 200;

    /**
     * Converts seconds to ticks: the default 8 seconds is 160 ticks, and the maximum 300 seconds
     * is 6000 ticks.
     */
    private static final int TICKS_PER_SECOND = 20;

    private final boolean enabled;
    private final int durationSeconds;
    private final int combatMinImportance;
    private final int idleMinImportance;

    private CombatFidelityConfig(boolean enabled,
                                 int durationSeconds,
                                 int combatMinImportance,
                                 int idleMinImportance) {
        this.enabled = enabled;
        this.durationSeconds = durationSeconds;
        this.combatMinImportance = combatMinImportance;
        this.idleMinImportance = idleMinImportance;
    }

    /**
     * Disabled by default. The default values 160 ticks, 500 and 200 already satisfy
     * CombatStateDetector's constructor checks.
     */
    public static CombatFidelityConfig defaults() {
        return new CombatFidelityConfig(false,
                DEFAULT_DURATION_SECONDS,
                DEFAULT_COMBAT_MIN_IMPORTANCE,
                DEFAULT_IDLE_MIN_IMPORTANCE);
    }

    /**
     * Clamps the given values into their allowed ranges. Never throws for bad
     * config - bad values get logged via {@code warnings} and replaced with a
     * safe default.
     */
    public static CombatFidelityConfig fromValues(boolean enabled,
                                                  int durationSeconds,
                                                  int combatMinImportance,
                                                  int idleMinImportance,
                                                  Consumer<String> warnings) {
        // A null consumer becomes a no-op, so the checks below can warn without null tests.
        Consumer<String> warn = warnings != null ? warnings : msg -> {};

        // For example, 0 becomes the default 8 with a warning, 500 is clamped to 300, and 30 is
        // kept.
        int clampedDuration = checkRange("duration-seconds",
                durationSeconds,
                MIN_DURATION_SECONDS,
                MAX_DURATION_SECONDS,
                DEFAULT_DURATION_SECONDS,
                warn);
        int clampedCombatMin = checkNonNegative("combat-min-importance",
                combatMinImportance,
                DEFAULT_COMBAT_MIN_IMPORTANCE,
                warn);
        int clampedIdleMin = checkNonNegative("idle-min-importance",
                idleMinImportance,
                DEFAULT_IDLE_MIN_IMPORTANCE,
                warn);

        // For example, combat 500 with idle 600 lowers idle to 499. With combat 0 and idle 0 the
        // fallback is max(0, -1) = 0, so idle stays equal to combat and the warning is still
        // emitted, which the detector accepts because it only requires idle <= combat.
        if (clampedIdleMin >= clampedCombatMin) {
            int fallback = Math.max(0, clampedCombatMin - 1);
            warn.accept("recording.combat-fidelity.idle-min-importance '" + clampedIdleMin
                    + "' is at or above combat-min-importance '" + clampedCombatMin
                    + "', which would suppress combat triggers during idle play; lowering it to " + fallback + ".");
            clampedIdleMin = fallback;
        }

        return new CombatFidelityConfig(enabled, clampedDuration, clampedCombatMin, clampedIdleMin);
    }

    private static int checkRange(String key,
                                  int value,
                                  int min,
                                  int max,
                                  int defaultValue,
                                  Consumer<String> warn) {
        // Non-positive values are replaced with the default rather than clamped to min, so -5
        // becomes 8, not 1.
        if (value <= 0) {
            warn.accept("recording.combat-fidelity." + key + " '" + value + "' is not positive; using the default " + defaultValue + ".");
            return defaultValue;
        }
        if (value < min) {
            warn.accept("recording.combat-fidelity." + key + " '" + value + "' is below the minimum " + min + "; clamping.");
            return min;
        }
        if (value > max) {
            warn.accept("recording.combat-fidelity." + key + " '" + value + "' is above the maximum " + max + "; clamping.");
            return max;
        }
        return value;
    }

    private static int checkNonNegative(String key,
                                        int value,
                                        int defaultValue,
                                        Consumer<String> warn) {
        // Zero is a valid threshold, and only negatives fall back to the default.
        if (value < 0) {
            warn.accept("recording.combat-fidelity." + key + " '" + value + "' is negative; using the default " + defaultValue + ".");
            return defaultValue;
        }
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public int getCombatMinImportance() {
        return combatMinImportance;
    }

    public int getIdleMinImportance() {
        return idleMinImportance;
    }

    /**
     * Cannot overflow, because durationSeconds is at most 300 when built through fromValues or
     * defaults.
     */
    public int getDurationTicks() {
        return durationSeconds * TICKS_PER_SECOND;
    }

    /**
     * Builds a fresh {@link CombatStateDetector}. Returns {@code null} when
     * combat fidelity is disabled.
     */
    public CombatStateDetector buildDetector() {
        return createDetector(enabled);
    }

    /**
     * The argument overrides the stored enabled flag. The thresholds and tick duration come from
     * this config, which meets the detector's constructor checks when it was built by fromValues
     * or defaults.
     */
    public CombatStateDetector createDetector(boolean enabled) {
        if (!enabled) {
            return null;
        }
        return new CombatStateDetector(getDurationTicks(), combatMinImportance, idleMinImportance);
    }

    @Override
    public String toString() {
        return "CombatFidelityConfig{"
                + "enabled=" + enabled
                + ", durationSeconds=" + durationSeconds
                + ", combatMinImportance=" + combatMinImportance
                + ", idleMinImportance=" + idleMinImportance
                + '}';
    }
}
