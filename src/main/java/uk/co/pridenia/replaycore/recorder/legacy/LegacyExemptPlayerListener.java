/*
 * Keeps two UUID registries, exemption and staff, in step with player permissions. On join, and
 * through the refresh methods, resolve() adds the player to or removes the player from each
 * registry according to the permission nodes. On quit the player is removed from both, and the
 * position tracker, if one is wired, is asked to forget them. A permission check that throws
 * counts as not granted.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.legacy.PositionTracker;
import uk.co.pridenia.replaycore.internal.modern.StaffRegistry;

public final class LegacyExemptPlayerListener implements Listener {

    /**
     * Holding either NODE or NODE_ALIAS is enough to make a player exempt.
     */
    public static final String NODE = "replaycore.exempt";

    public static final String NODE_ALIAS = "replaycore.recording.exempt";

    public static final String STAFF_NODE = "replaycore.view.staff";

    private final PlayerExemptions exempt;
    private final StaffRegistry staff;

    /**
     * Read on every quit, so a tracker wired later is still used; the default supplier yields
     * null, which skips the forget step.
     */
    private Supplier<PositionTracker> positionTracker = () -> null;

    public LegacyExemptPlayerListener(PlayerExemptions exempt) {
        this(exempt, new StaffRegistry());
    }

    /**
     * Both registries are required; a null one throws IllegalArgumentException.
     */
    public LegacyExemptPlayerListener(PlayerExemptions exempt, StaffRegistry staff) {
        if (exempt == null) {
            throw new IllegalArgumentException("exempt registry must not be null");
        }
        this.exempt = exempt;
        if (staff == null) {
            throw new IllegalArgumentException("staff registry must not be null");
        }
        this.staff = staff;
    }

    /**
     * A null supplier puts back the default that yields no tracker.
     */
    void wireQuitTrackers(Supplier<PositionTracker> positionTracker) {
        this.positionTracker = positionTracker != null ? positionTracker : () -> null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            resolve(event.getPlayer());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyExemptPlayerListener#onPlayerJoin", t);
        }
    }

    /**
     * Removes the player from both registries whatever their permissions, so offline players do
     * not stay listed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            UUID id = event.getPlayer().getUniqueId();
            exempt.remove(id);
            staff.remove(id);
            // Forget any state the position tracker holds for the quitting player.
            PositionTracker tracker = positionTracker.get();
            if (tracker != null) {
                tracker.forget(id);
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyExemptPlayerListener#onPlayerQuit", t);
        }
    }

    /**
     * Resolves each player in turn; a null collection is ignored and null entries are skipped by
     * resolve().
     */
    public void refreshAll(Collection<? extends Player> players) {
        if (players == null) {
            return;
        }
        for (Player player : players) {
            resolve(player);
        }
    }

    public void refresh(Player player) {
        resolve(player);
    }

    /**
     * Updates each registry in both directions, so a player who has lost a node is removed again
     * the next time this runs.
     */
    private void resolve(Player player) {
        if (player == null) {
            return;
        }
        boolean isExempt;
        try {
            isExempt = player.hasPermission(NODE) || player.hasPermission(NODE_ALIAS);
        } catch (Throwable noPermissionBackend) {
            isExempt = false;
        }
        boolean isStaff;
        try {
            isStaff = player.hasPermission(STAFF_NODE);
        } catch (Throwable noPermissionBackend) {
            // Do not treat the player as staff when the permission check fails.
            isStaff = false;
        }
        if (isExempt) {
            exempt.add(player.getUniqueId());
        } else {
            exempt.remove(player.getUniqueId());
        }
        if (isStaff) {
            staff.add(player.getUniqueId());
        } else {
            staff.remove(player.getUniqueId());
        }
    }
}
