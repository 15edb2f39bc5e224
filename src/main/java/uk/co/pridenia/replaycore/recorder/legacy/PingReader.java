package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.entity.Player;

/**
 * Reflective read of the per-player ping field on the underlying server
 * handle. The method and field handles are looked up once and cached.
 */
final class PingReader {

    private static volatile java.lang.reflect.Method reflectedGetHandle;
    private static volatile java.lang.reflect.Field  pingField;
    /** {@code true} once a reflective read has failed — short-circuits every
     *  future call. */
    private static volatile boolean reflectionDisabled;

    private PingReader() {
        // Static-only utility holder.
    }

    /**
     * Returns the player's current ping, or {@code -1} when reading is not
     * possible — null player, no {@code getHandle()}, or any reflection
     * failure.
     */
    static int pingOf(final Player p) {
        // Once any read fails, every later call returns -1 for the rest of the process, because
        // nothing here clears the flag.
        if (reflectionDisabled || p == null) return -1;
        try {
            java.lang.reflect.Method mh = reflectedGetHandle;
            if (mh == null) {
                // Resolved from the first player's runtime class and reused for every player. Two
                // threads may both resolve it, which only repeats the lookup.
                mh = p.getClass().getMethod("getHandle");
                reflectedGetHandle = mh;
            }
            final Object nmsPlayer = mh.invoke(p);
            java.lang.reflect.Field f = pingField;
            if (f == null) {
                // getField finds only public fields, including inherited ones.
                f = nmsPlayer.getClass().getField("ping");
                pingField = f;
            }
            // A non-int field throws IllegalArgumentException, which is caught below as a
            // RuntimeException.
            return f.getInt(nmsPlayer);
        } catch (final ReflectiveOperationException ex) {
            // Lookup or invocation failed — disable future lookups and
            // return the sentinel.
            reflectionDisabled = true;
            return -1;
        } catch (final RuntimeException ex) {
            // Any other runtime failure — disable future lookups.
            reflectionDisabled = true;
            return -1;
        }
    }
}
