/*
 * Answers permission checks through a LuckPerms API object that is reached only by reflection. It
 * defers to a fallback checker, which is a Bukkit checker when none is given, if there is no API
 * object, if the user is not loaded, or if a reflective call or linkage fails.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class LuckPermsPermissionChecker implements RuntimePermissionChecker {
    private final Object luckPerms;
    private final RuntimePermissionChecker fallback;

    public LuckPermsPermissionChecker(Object luckPerms, RuntimePermissionChecker fallback) {
        this.luckPerms = luckPerms;
        // A null fallback is replaced so every fallback path below can call it without a null
        // check.
        this.fallback = fallback == null ? new BukkitPermissionChecker() : fallback;
    }

    /**
     * Checks a LuckPerms user through reflective calls, falling back when the
     * user is not loaded or the reflective API is unavailable.
     */
    @Override
    public boolean has(Player player, String permission) {
        // A null player or blank permission is denied outright, and the fallback is not consulted.
        if (player == null || permission == null || permission.trim().isEmpty()) return false;
        if (luckPerms == null) return fallback.has(player, permission);
        try {
            Object userManager = luckPerms.getClass().getMethod("getUserManager").invoke(luckPerms);
            Object user = userManager.getClass().getMethod("getUser", UUID.class)
                .invoke(userManager, player.getUniqueId());
            // A null from getUser means the player is not loaded in LuckPerms' user cache.
            if (user == null) return fallback.has(player, permission);
            Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
            Object permissionData = cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
            Object result = permissionData.getClass().getMethod("checkPermission", String.class)
                .invoke(permissionData, permission);
            Object value = result.getClass().getMethod("asBoolean").invoke(result);
            // Only an actual Boolean TRUE grants access, so a null or non-Boolean result is
            // denied.
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return fallback.has(player, permission);
        }
    }

    /**
     * Reports luckperms whenever the API object exists, even when individual checks fell back.
     */
    @Override public String source() { return luckPerms == null ? fallback.source() : "luckperms"; }
}
