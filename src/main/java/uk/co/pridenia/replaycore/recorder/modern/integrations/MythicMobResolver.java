package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Resolves a MythicMobs engine mob to its content id by reflection, so the
 * MythicMobs jar is never a compile dependency.
 *
 * <p>Two API shapes are supported: {@code ActiveMob.getType()} followed by
 * {@code getInternalName()}, and {@code ActiveMob.getMobType()} returning a
 * String. The first is preferred when both resolve.
 *
 * <p>Every branch is guarded against {@link Throwable} so a renamed or missing
 * API member degrades to vanilla ("no cmt key") instead of throwing; the mob is
 * recorded either way.
 */
final class MythicMobResolver implements CustomContentResolver {
    /**
     * All six members stay null together when probing fails, which leaves the resolver inert.
     */
    private final Method inst;
    private final Method getMobManager;
    private final Method getActiveMob;
    private final Method getType;          // ActiveMob.getType() -> mob type object
    private final Method getInternalName;  // mob type object's getInternalName() -> String
    private final Method getMobType;       // ActiveMob.getMobType() -> String
    /**
     * Set on the first lookup failure so later failures stay silent. Volatile makes the flag
     * visible across threads.
     */
    private volatile boolean warned;

    MythicMobResolver() {
        this(null);
    }

    MythicMobResolver(ClassLoader classLoader) {
        Method inst = null, getMobManager = null, getActiveMob = null;
        Method getType = null, getInternalName = null, getMobType = null;
        try {
            Class<?> mythicBukkit = ReflectiveApiSupport.loadClass(
                "io.lumine.mythic.bukkit.MythicBukkit", classLoader, MythicMobResolver.class);
            inst = mythicBukkit.getMethod("inst");
            getMobManager = mythicBukkit.getMethod("getMobManager");

            Class<?> activeMob = ReflectiveApiSupport.loadClass(
                "io.lumine.mythic.core.mobs.ActiveMob", classLoader, MythicMobResolver.class);

            // Shape detection: the members present in this jar.
            getType = ReflectiveApiSupport.optionalMethod(activeMob, "getType");
            // Both shapes are probed independently, and either may be absent without failing the
            // probe.
            getMobType = ReflectiveApiSupport.optionalMethod(activeMob, "getMobType");
            if (getMobType != null && getMobType.getReturnType() != String.class) {
                getMobType = null; // only adopt a String-returning member.
            }

            // getActiveMob(UUID): MobExecutor first, then fall back to the mob manager's own method.
            try {
                Class<?> executor = ReflectiveApiSupport.loadClass(
                    "io.lumine.mythic.core.mobs.MobExecutor", classLoader, MythicMobResolver.class);
                getActiveMob = executor.getMethod("getActiveMob", UUID.class);
            } catch (Throwable ignored) {
                // If the mob manager lacks this method too, the exception reaches the outer catch
                // and the whole resolver turns inert.
                getActiveMob = getMobManager.getReturnType().getMethod("getActiveMob", UUID.class);
            }

            if (getType != null) {
                try {
                    // Looked up on the declared return type of getType, so a getInternalName
                    // present only on a subclass is not found.
                    getInternalName = getType.getReturnType().getMethod("getInternalName");
                    if (getInternalName.getReturnType() != String.class) {
                        getInternalName = null; // only adopt a String-returning member.
                    }
                } catch (Throwable ignored) {
                    getInternalName = null;
                }
            }
            if (getInternalName == null && getMobType == null) {
                // No known type-name member resolves: fail the capability probe
                // rather than report a resolver that can never produce a key.
                throw new NoSuchMethodException("MythicMobs type-name ABI not found");
            }
        } catch (Throwable ignored) {
            // MythicMobs absent or its API matches neither shape: inert (vanilla-only).
            inst = null; getMobManager = null; getActiveMob = null;
            getType = null; getInternalName = null; getMobType = null;
        }
        this.inst = inst;
        this.getMobManager = getMobManager;
        this.getActiveMob = getActiveMob;
        this.getType = getType;
        this.getInternalName = getInternalName;
        this.getMobType = getMobType;
    }

    /**
     * Requires the full engine chain plus one complete type-name shape. Otherwise customMobType
     * always returns empty.
     */
    boolean isPresent() {
        return inst != null && getMobManager != null && getActiveMob != null
            && ((getType != null && getInternalName != null) || getMobType != null);
    }

    @Override
    public Optional<String> customItemId(ItemStack stack) {
        return Optional.empty(); // this resolver handles mobs only.
    }

    @Override
    public Optional<String> customMobType(Entity entity) {
        if (!isPresent() || entity == null) return Optional.empty();
        UUID uuid;
        try {
            // Even reading the UUID is guarded, so a misbehaving entity yields vanilla rather than
            // an exception.
            uuid = entity.getUniqueId();
        } catch (Throwable ignored) {
            return Optional.empty();
        }
        if (uuid == null) return Optional.empty();
        try {
            // inst is static, hence the null receiver.
            Object engine = inst.invoke(null);
            if (engine == null) return Optional.empty();
            Object manager = getMobManager.invoke(engine);
            if (manager == null) return Optional.empty();
            // getActiveMob may return an Optional or the mob itself. Both reduce to the mob or
            // null.
            Object activeMob = unwrapOptional(getActiveMob.invoke(manager, uuid));
            if (activeMob == null) return Optional.empty();

            Object name;
            if (getType != null && getInternalName != null) {   // ActiveMob.getType() -> getInternalName()
                Object mythicMob = getType.invoke(activeMob);
                if (mythicMob == null) return Optional.empty();
                name = getInternalName.invoke(mythicMob);
            } else {                                            // ActiveMob.getMobType() -> String
                name = getMobType.invoke(activeMob);
            }
            if (!(name instanceof String)) return Optional.empty();
            // Example: " SkeletonKing " becomes "mythicmobs:SkeletonKing", while
            // "pack:SkeletonKing" is kept unchanged.
            String trimmed = ((String) name).trim();
            if (trimmed.isEmpty()) return Optional.empty();
            // The content-id key is namespaced; prefix the bare internal name
            // with mythicmobs: when it carries none, without double-prefixing
            // one the plugin already included.
            return Optional.of(trimmed.indexOf(':') >= 0 ? trimmed : "mythicmobs:" + trimmed);
        } catch (Throwable t) {
            warnOnce(t);
            return Optional.empty(); // a failed lookup records a vanilla mob, never drops it.
        }
    }

    /**
     * Returns an Optional's content, or null when it is empty. Any other value passes through
     * unchanged.
     */
    private static Object unwrapOptional(Object maybeOptional) {
        if (maybeOptional == null) return null;
        return maybeOptional instanceof Optional ? ((Optional<?>) maybeOptional).orElse(null) : maybeOptional;
    }

    private void warnOnce(Throwable cause) {
        if (warned) return;
        warned = true;
        Logger.getLogger("ReplayCore").log(Level.WARNING,
            "ReplayCore: MythicMobs custom-mob lookup failed; recording the mob as vanilla "
                + "(the cmt key is omitted). This is logged once.", cause);
    }
}
