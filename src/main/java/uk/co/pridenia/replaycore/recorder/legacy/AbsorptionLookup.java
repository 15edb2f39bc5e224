/*
 * Reads a player's absorption amount by calling getHandle on the player and getAbsorptionHearts on
 * the returned object through reflection. Both Method objects are stored in static volatile fields
 * after the first lookup. A null handle, a non-Number result or any Throwable sets a sticky flag.
 * From then on every call returns NO_VALUE without trying again, until reset clears both cached
 * methods and the flag.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;

/**
 * NMS absorption hearts lookup via reflection.
 * Per-JVM Method caching for handle/getAbsorptionHearts.
 * {@link #NO_VALUE} means unsupported or reflection failure.
 */
final class AbsorptionLookup {
    static final double NO_VALUE = -1.0;

    private static volatile Method HANDLE_METHOD;
    private static volatile Method ABSORPTION_METHOD;
    /**
     * Once set, each call returns NO_VALUE straight away; only reset clears it.
     */
    private static volatile boolean UNSUPPORTED;

    private AbsorptionLookup() {
    }

    static void reset() {
        HANDLE_METHOD = null;
        ABSORPTION_METHOD = null;
        UNSUPPORTED = false;
    }

    static double getAbsorptionHearts(Player p) {
        if (UNSUPPORTED || p == null) return NO_VALUE;
        try {
            Method handleMethod = HANDLE_METHOD;
            if (handleMethod == null) {
                // Resolved from the first player's runtime class and reused for every later
                // player.
                handleMethod = p.getClass().getMethod("getHandle");
                HANDLE_METHOD = handleMethod;
            }
            final Object handle = handleMethod.invoke(p);
            if (handle == null) {
                UNSUPPORTED = true;
                return NO_VALUE;
            }
            Method absorptionMethod = ABSORPTION_METHOD;
            if (absorptionMethod == null) {
                absorptionMethod = handle.getClass().getMethod("getAbsorptionHearts");
                ABSORPTION_METHOD = absorptionMethod;
            }
            final Object val = absorptionMethod.invoke(handle);
            if (val instanceof Number) {
                return ((Number) val).doubleValue();
            }
            UNSUPPORTED = true;
            return NO_VALUE;
        } catch (Throwable t) {
            UNSUPPORTED = true;
            return NO_VALUE;
        }
    }
}
