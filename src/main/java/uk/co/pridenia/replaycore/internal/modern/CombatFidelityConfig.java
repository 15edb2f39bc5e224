/*
 * Turns raw combat-fidelity settings into an immutable config, replacing each bad value with a
 * default or clamped one rather than failing. Each replacement is reported to the caller as a
 * message. The resulting duration, thresholds and enabled flag feed buildDetector, which converts
 * seconds to ticks and returns a CombatStateDetector, or null when fidelity is not requested. The
 * corrections in fromSettings make sure the detector constructor's rules hold: a positive
 * duration, non-negative thresholds and idle at or below combat.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.function.Consumer;

public final class CombatFidelityConfig {
    public static final int minDurationSeconds = 1;
    public static final int maxDurationSeconds = 300;
    public static final int defaultDurationSeconds = 8;
    public static final int defaultCombatMinImportance = 500;
    public static final int defaultIdleMinImportance = 200;

    private static final int ticksPerSecond = 20;

    private final boolean enabled;
    private final int durationSeconds;
    private final int combatMinImportance;
    private final int idleMinImportance;

    private CombatFidelityConfig(boolean enabled, int durationSeconds,
                                 int combatMinImportance, int idleMinImportance) {
        this.enabled = enabled;
        this.durationSeconds = durationSeconds;
        this.combatMinImportance = combatMinImportance;
        this.idleMinImportance = idleMinImportance;
    }

    /**
     * Disabled, using the public default duration and thresholds; these still meet the detector's
     * rules if buildDetector(true) is called.
     */
    public static CombatFidelityConfig defaults() {
        return new CombatFidelityConfig(false,
                defaultDurationSeconds, defaultCombatMinImportance, defaultIdleMinImportance);
    }

    public static CombatFidelityConfig fromSettings(boolean enabled,
                                                    int durationSeconds,
                                                    int combatMinImportance,
                                                    int idleMinImportance,
                                                    Consumer<String> reporter) {
        // A null reporter discards messages, so validation works the same whether or not a
        // reporter is supplied.
        Consumer<String> sink = reporter != null ? reporter : ignored -> {
        };

        int safeDuration = validateInRange("duration-seconds", durationSeconds,
                minDurationSeconds, maxDurationSeconds, defaultDurationSeconds, sink);
        int safeCombat = validateNonNegative("combat-min-importance",
                combatMinImportance, defaultCombatMinImportance, sink);
        int safeIdle = validateNonNegative("idle-min-importance",
                idleMinImportance, defaultIdleMinImportance, sink);
        // Keeps idle strictly below combat where possible: combat 500 with idle 600 lowers idle to
        // 499. With combat 0, the floor at 0 leaves idle equal to combat, which
        // CombatStateDetector still accepts.
        if (safeIdle >= safeCombat) {
            int afterEdit = Math.max(0, safeCombat - 1);
            sink.accept("recording.combat-fidelity.idle-min-importance '" + safeIdle
                    + "' is at or above combat-min-importance '" + safeCombat
                    + "', which would suppress combat triggers during idle play; lowering it to "
                    + afterEdit + ".");
            safeIdle = afterEdit;
        }

        return new CombatFidelityConfig(enabled, safeDuration, safeCombat, safeIdle);
    }

    private static int validateInRange(String name, int value, int min, int max,
                                       int fallback, Consumer<String> reporter) {
        // Non-positive values fall back to the default rather than the minimum: 0 gives 8, while
        // 500 is clamped to 300.
        if (value <= 0) {
            reporter.accept("recording.combat-fidelity." + name + " '" + value
                    + "' is not positive; using the default " + fallback + ".");
            return fallback;
        }
        if (value < min) {
            reporter.accept("recording.combat-fidelity." + name + " '" + value
                    + "' is below the minimum " + min + "; clamping.");
            return min;
        }
        if (value > max) {
            reporter.accept("recording.combat-fidelity." + name + " '" + value
                    + "' is above the maximum " + max + "; clamping.");
            return max;
        }
        return value;
    }

    private static int validateNonNegative(String name, int value, int fallback,
                                           Consumer<String> reporter) {
        // Zero is valid here; only negative values revert to the default.
        if (value < 0) {
            reporter.accept("recording.combat-fidelity." + name + " '" + value
                    + "' is negative; using the default " + fallback + ".");
            return fallback;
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
     * Uses 20 ticks per second: the default 8 seconds gives 160 ticks, and the maximum 300 seconds
     * gives 6000.
     */
    public int getDurationTicks() {
        return durationSeconds * ticksPerSecond;
    }

    /**
     * Returns null when this config is disabled, so callers must handle a missing detector.
     */
    public CombatStateDetector createDetector() {
        return buildDetector(enabled);
    }

    /**
     * Ignores the stored enabled flag and looks only at the argument. Each call builds a new
     * detector with fresh state.
     */
    public CombatStateDetector buildDetector(boolean combatFidelityRequested) {
        if (!combatFidelityRequested) {
            return null;
        }
        return new CombatStateDetector(getDurationTicks(),
                combatMinImportance, idleMinImportance);
    }

    @Override
    public String toString() {
        return "CombatFidelityConfig{enabled=" + enabled
                + ", durationSeconds=" + durationSeconds
                + ", combatMinImportance=" + combatMinImportance
                + ", idleMinImportance=" + idleMinImportance + '}';
    }
}
