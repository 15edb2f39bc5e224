/*
 * Looks up the mob-type id of a Bukkit entity through MythicMobs using reflection only. The static
 * initializer resolves a chain of five methods once: plugin instance, mob manager, active-mob
 * lookup by UUID, mob type and internal name. mythicMobsId then walks that chain on each call. If
 * any lookup fails at class load, every method stays null and the bridge always answers null, and
 * if a call fails later, reflectionFailed is set for the life of the class.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Entity;

/**
 * Reflection-only bridge to MythicMobs so ReplayCore has zero compile-time
 * dependency on the MythicMobs plugin. Resolves a mob-type id for any Bukkit
 * Entity that is currently a MythicMobs-managed entity, and {@code null}
 * otherwise.
 *
 * <p>Any reflection failure is silently swallowed; the recorder is
 * best-effort and must never throw from here.</p>
 */
final class MythicMobsBridge {

    private static final Method instMethod;
    private static final Method mobManagerMethod;
    private static final Method getActiveMobMethod;
    private static final Method getTypeMethod;
    private static final Method internalNameMethod;
    /**
     * Written only in mythicMobsId's catch block and never cleared; it is volatile so that a
     * failure on one thread disables the bridge on other threads too.
     */
    private static volatile boolean reflectionFailed;

    static {
        Method inst = null;
        Method getMobManager = null;
        Method getActiveMob = null;
        Method getType = null;
        Method getInternalName = null;
        try {
            ClassLoader cl = MythicMobsBridge.class.getClassLoader();
            // The class is loaded without initialization through this class's loader, so on a
            // server without the plugin this only throws ClassNotFoundException, which is caught
            // below.
            Class<?> mythicMobs = Class.forName("io.lumine.xikage.mythicmobs.MythicMobs", false, cl);
            inst = mythicMobs.getMethod("inst");
            inst.setAccessible(true);

            getMobManager = mythicMobs.getMethod("getMobManager");
            getMobManager.setAccessible(true);

            // Looked up on the declared return type of getMobManager rather than a named class;
            // getInternalName is found the same way on getType's return type.
            getActiveMob = getMobManager.getReturnType().getMethod("getActiveMob", UUID.class);
            getActiveMob.setAccessible(true);

            Class<?> activeMob = Class.forName("io.lumine.xikage.mythicmobs.mobs.ActiveMob", false, cl);
            getType = activeMob.getMethod("getType");
            getType.setAccessible(true);

            getInternalName = getType.getReturnType().getMethod("getInternalName");
            getInternalName.setAccessible(true);
        } catch (Throwable t) {
            // Clearing every local means a partial success leaves no method set, which keeps
            // isAvailable all-or-nothing.
            inst = null;
            getMobManager = null;
            getActiveMob = null;
            getType = null;
            getInternalName = null;
        }
        instMethod = inst;
        mobManagerMethod = getMobManager;
        getActiveMobMethod = getActiveMob;
        getTypeMethod = getType;
        internalNameMethod = getInternalName;
    }

    private MythicMobsBridge() {
    }

    private static boolean isAvailable() {
        return instMethod != null
                && mobManagerMethod != null
                && getActiveMobMethod != null
                && getTypeMethod != null
                && internalNameMethod != null;
    }

    /**
     * Returns {@code "mythicmobs:" + internalName} if the entity is currently tracked
     * by MythicMobs as an active mob, or {@code null} otherwise (MythicMobs not
     * installed, entity not MM-managed, or any reflection failure).
     */
    static String mythicMobsId(Entity entity) {
        if (reflectionFailed || !isAvailable() || entity == null) {
            return null;
        }
        UUID uuid;
        try {
            // A failure while reading the UUID returns null without setting reflectionFailed, so
            // only failures inside the reflective chain disable the bridge.
            uuid = entity.getUniqueId();
        } catch (Throwable t) {
            return null;
        }
        if (uuid == null) {
            return null;
        }
        try {
            // Invoked with a null receiver, so inst is called as a static method; if that fails,
            // the catch below disables the bridge.
            Object mythicMobs = instMethod.invoke(null);
            if (mythicMobs == null) {
                return null;
            }
            Object mobManager = mobManagerMethod.invoke(mythicMobs);
            if (mobManager == null) {
                return null;
            }
            // The result may be an Optional or the mob itself, and unwrapOptional handles both; an
            // empty Optional means the entity is not an active mob.
            Object optional = getActiveMobMethod.invoke(mobManager, uuid);
            Object maybeMob = unwrapOptional(optional);
            if (maybeMob == null) {
                return null;
            }
            Object mobType = getTypeMethod.invoke(maybeMob);
            if (mobType == null) {
                return null;
            }
            Object internalName = internalNameMethod.invoke(mobType);
            if (!(internalName instanceof String)) {
                return null;
            }
            // An internal name of " Boss " yields "mythicmobs:Boss".
            String trimmed = ((String) internalName).trim();
            if (trimmed.isEmpty()) {
                return null;
            }
            return "mythicmobs:" + trimmed;
        } catch (Throwable t) {
            reflectionFailed = true;
            return null;
        }
    }

    private static Object unwrapOptional(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Optional) {
            return ((Optional<?>) value).orElse(null);
        }
        return value;
    }
}
