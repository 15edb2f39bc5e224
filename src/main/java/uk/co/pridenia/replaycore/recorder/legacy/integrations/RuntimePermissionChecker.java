/*
 * Checks player permissions and reports which backend answered, which the permission_source
 * placeholder shows.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import org.bukkit.entity.Player;

public interface RuntimePermissionChecker {
    static final String WATCH_REPLAY = "replaycore.command.watch";
    static final String ADMIN = "replaycore.admin";

    boolean has(Player player, String permission);

    String source();
}
