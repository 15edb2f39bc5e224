/*
 * Answers permission checks through Bukkit's Player.hasPermission, returning false without calling
 * it when the player or permission is null.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import org.bukkit.entity.Player;

public final class BukkitPermissionChecker implements RuntimePermissionChecker {

    @Override
    public boolean has(Player player, String permission) {
        return player != null && permission != null && player.hasPermission(permission);
    }

    @Override
    public String source() {
        return "bukkit";
    }
}
