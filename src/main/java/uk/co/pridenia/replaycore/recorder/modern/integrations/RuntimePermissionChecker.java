package uk.co.pridenia.replaycore.recorder.modern.integrations;

import org.bukkit.entity.Player;

/** Runtime permission check, implemented with Bukkit permissions or LuckPerms. */
public interface RuntimePermissionChecker {

    /** Permission for watching replays. */
    String WATCH_REPLAY = "replaycore.command.watch";

    /** Administrative permission. */
    String ADMIN = "replaycore.admin";

    /**
     * Checks one permission node, such as WATCH_REPLAY or ADMIN, for an online player.
     */
    boolean has(Player player, String permission);

    /** Name of the permission source in use. */
    String source();
}
