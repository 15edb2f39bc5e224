/*
 * Collects the UUIDs behind the boss bars Bukkit reports, and a capture reads them through
 * supplier(). For each bar, idOf reads the handle field and looks for a UUID: first a getId
 * method, then any no-argument UUID method, then any UUID field. Each call builds a new set.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.boss.KeyedBossBar;

/**
 * Id source for the boss-event capture over the bars
 * {@code Bukkit.getBossBars()} hands out. Each bar's {@code handle} field is
 * read reflectively and its UUID resolved; bars are never created or added.
 * Any failure degrades to an empty id set.
 */
final class RegistryBossBarIds {

    /**
     * A single shared method reference; every get() call takes a new snapshot.
     */
    private static final Supplier<Set<UUID>> SUPPLIER = RegistryBossBarIds::currentIds;

    private RegistryBossBarIds() {
    }

    static Supplier<Set<UUID>> supplier() {
        return SUPPLIER;
    }

    /** Snapshot of the ids of the currently registered boss bars. */
    static Set<UUID> currentIds() {
        // Stays null until the first id is found, so a pass with no ids returns the empty set
        // instead of allocating.
        Set<UUID> ids = null;
        try {
            Iterator<KeyedBossBar> proxies = Bukkit.getBossBars();
            if (proxies == null) {
                return Collections.emptySet();
            }
            while (proxies.hasNext()) {
                KeyedBossBar proxy;
                try {
                    proxy = proxies.next();
                } catch (Throwable iteratorChangedMode) {
                    // Keep whatever we already resolved, stop cleanly.
                    CaptureErrorLog.logError("RegistryBossBarIds#next", iteratorChangedMode);
                    // Ids gathered so far are kept; the outer catch would keep them too, but this
                    // one logs under its own label.
                    break;
                }
                // Null bars and bars with no id are skipped, and duplicate ids collapse in the
                // set.
                if (proxy == null) {
                    continue;
                }
                UUID id = idOf(proxy);
                if (id != null) {
                    if (ids == null) {
                        ids = new HashSet<>();
                    }
                    ids.add(id);
                }
            }
        } catch (Throwable bridgeUnavailable) {
            CaptureErrorLog.logError("RegistryBossBarIds#current", bridgeUnavailable);
        }
        return ids == null ? Collections.emptySet() : ids;
    }

    /** Proxy -> the UUID of its handle, or null when structure differs. */
    private static UUID idOf(Object proxy) {
        try {
            Object wire = readField(proxy, "handle");
            if (wire == null) {
                return null;
            }
            UUID viaGetter = invokeUuidGetter(wire, "getId");
            if (viaGetter != null) {
                return viaGetter;
            }
            // Fall back to any no-arg UUID method, then any UUID field, in the
            // handle's class hierarchy.
            for (Class<?> type = wire.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Method m : type.getDeclaredMethods()) {
                    if (m.getParameterCount() != 0 || !UUID.class.equals(m.getReturnType())) {
                        continue;
                    }
                    try {
                        m.setAccessible(true);
                        Object value = m.invoke(wire);
                        if (value instanceof UUID) {
                            return (UUID) value;
                        }
                    } catch (Throwable methodUnusable) {
                        // Try the next accessor.
                    }
                }
            }
            // Reached only when no method gave a UUID; fields are searched from the subclass
            // upward in the same way.
            for (Class<?> type = wire.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field f : type.getDeclaredFields()) {
                    if (!UUID.class.equals(f.getType())) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        Object value = f.get(wire);
                        if (value instanceof UUID) {
                            return (UUID) value;
                        }
                    } catch (Throwable fieldUnusable) {
                        // Try the next UUID-typed field.
                    }
                }
            }
        } catch (Throwable proxyUnreadable) {
            // Errors not caught per member, such as a failure to list a class's members, are
            // logged here and give null.
            CaptureErrorLog.logError("RegistryBossBarIds#wireId", proxyUnreadable);
        }
        return null;
    }

    /**
     * Climbs the class chain looking for a declared no-argument method with this name. A level
     * without it, or one whose method doesn't return UUID or returns null, moves up a level; any
     * other failure stops the search with null.
     */
    private static UUID invokeUuidGetter(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Method m = type.getDeclaredMethod(name);
                if (!UUID.class.equals(m.getReturnType())) {
                    continue;
                }
                m.setAccessible(true);
                Object value = m.invoke(target);
                if (value instanceof UUID) {
                    return (UUID) value;
                }
            } catch (NoSuchMethodException notOnThisLevel) {
                // Keep walking up the hierarchy.
            } catch (Throwable methodUnusable) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the value of the first field with this name, searched from the most derived class
     * upward. Both an access failure and a field holding null give null.
     */
    private static Object readField(Object target, String name) {
        Class<?> type = target.getClass();
        while (type != null && type != Object.class) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException notOnThisLevel) {
                type = type.getSuperclass();
            } catch (Throwable fieldUnusable) {
                return null;
            }
        }
        return null;
    }
}
