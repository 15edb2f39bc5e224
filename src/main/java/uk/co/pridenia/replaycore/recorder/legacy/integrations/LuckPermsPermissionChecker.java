/*
 * Checks permissions through a LuckPerms API object by reflection, walking user manager, user,
 * cached data and permission data to a checkPermission result and its asBoolean value. Whenever
 * that walk cannot finish, the check goes to a fallback checker, Bukkit by default.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Optional LuckPerms cached-data checker. The implementation only traverses
 * the API reflectively, so ReplayCore works when LuckPerms/API is absent.
 */
public final class LuckPermsPermissionChecker implements RuntimePermissionChecker {
    private final Object luckPerms;
    private final RuntimePermissionChecker fallback;

    public LuckPermsPermissionChecker(Object luckPerms, RuntimePermissionChecker fallback) {
        this.luckPerms = luckPerms;
        this.fallback = fallback == null ? new BukkitPermissionChecker() : fallback;
    }

    @Override
    public boolean has(Player player, String permission) {
        // Null players and null or blank permissions are denied before any lookup, without asking
        // the fallback.
        if (player == null || permission == null || permission.trim().isEmpty()) {
            return false;
        }
        if (luckPerms == null) {
            return fallback.has(player, permission);
        }
        try {
            Object userManager = luckPerms.getClass().getMethod("getUserManager").invoke(luckPerms);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUniqueId());
            // A null user defers to the fallback rather than denying.
            if (user == null) {
                return fallback.has(player, permission);
            }
            Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
            Object permissionData = cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
            Object result = permissionData.getClass().getMethod("checkPermission", String.class).invoke(permissionData, permission);
            Object decision = result.getClass().getMethod("asBoolean").invoke(result);
            // Only Boolean.TRUE grants; any other decision object denies.
            return Boolean.TRUE.equals(decision);
        }
        catch (ReflectiveOperationException safeFallback) {
            return fallback.has(player, permission);
        }
        catch (LinkageError safeFallback) {
            return fallback.has(player, permission);
        }
    }

    @Override
    public String source() {
        // Reports luckperms whenever a provider is held, even for checks that ended up using the
        // fallback.
        return luckPerms == null ? fallback.source() : "luckperms";
    }
}
