/*
 * Answers permission checks straight from Bukkit's Player.hasPermission, treating a null player or
 * null permission as not granted.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import org.bukkit.entity.Player;

/** Bukkit fallback using the player's current effective permissions. */
public final class BukkitPermissionChecker implements RuntimePermissionChecker {
    @Override
    public boolean has(Player player, String permission) {
        return player != null && permission != null && player.hasPermission(permission);
    }

    /**
     * The label callers see as the active permission source.
     */
    @Override
    public String source() {
        return "bukkit";
    }
}
