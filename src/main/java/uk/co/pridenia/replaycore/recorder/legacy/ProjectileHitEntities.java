package uk.co.pridenia.replaycore.recorder.legacy;

import java.lang.reflect.Method;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.ProjectileHitEvent;

/**
 * Reflective {@code ProjectileHitEvent#getHitEntity} shim for servers that
 * may lack the method. The {@link Method} is cached after the first lookup;
 * any failure disables the reflective path for the rest of the process.
 */
final class ProjectileHitEntities {

    private static volatile Method reflectedGetHitEntity;
    private static volatile boolean reflectionDisabled;

    private ProjectileHitEntities() {
        // Static-only utility holder.
    }

    /** Clears the cached reflective lookup so the next {@link #hitEntityOf}
     *  call re-resolves the method. */
    static void reset() {
        // The two fields are written separately, so a concurrent caller may briefly see one reset
        // and not the other.
        reflectedGetHitEntity = null;
        reflectionDisabled = false;
    }

    /**
     * Returns {@code event.getHitEntity()} when the running server exposes
     * the API, or {@code null} otherwise. A reflective or runtime failure
     * disables the reflective path so it isn't retried on every event.
     */
    static Entity hitEntityOf(final ProjectileHitEvent ev) {
        // Null is returned when the path is disabled, when ev is null, or when nothing was hit, so
        // callers can't tell these cases apart.
        if (reflectionDisabled || ev == null) return null;
        try {
            Method m = reflectedGetHitEntity;
            if (m == null) {
                // Resolved on the first event's runtime class and reused for every later event.
                m = ev.getClass().getMethod("getHitEntity");
                reflectedGetHitEntity = m;
            }
            final Object out = m.invoke(ev);
            return out instanceof Entity ? (Entity) out : null;
        } catch (final NoSuchMethodException ex) {
            // Disabling lasts until reset() is called.
            reflectionDisabled = true;
            return null;
        } catch (final ReflectiveOperationException
                | RuntimeException ex) {
            reflectionDisabled = true;
            return null;
        }
    }
}
