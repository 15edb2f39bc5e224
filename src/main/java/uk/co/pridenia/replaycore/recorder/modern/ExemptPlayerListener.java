/*
 * Keeps two UUID registries in step with players' permissions: exemption is granted by either of
 * two nodes, and staff status by a third. Join and the refresh methods re-check permissions and
 * add or remove the player in each registry independently. Quit removes the player from both
 * registries, clears the snapshot builder's entry, and clears the position and vitals trackers
 * when those are wired. The tracker suppliers start out returning null, so quit skips them until
 * wireQuitTrackers supplies real ones.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ExemptPlayerListener implements Listener {
    public static final String NODE = "replaycore.exempt";
    public static final String NODE_ALIAS = "replaycore.recording.exempt";
    public static final String STAFF_NODE = "replaycore.view.staff";

    private final uk.co.pridenia.replaycore.internal.modern.PlayerExemptions exempt;
    private final uk.co.pridenia.replaycore.internal.modern.StaffRegistry staff;
    /**
     * Read again on each quit, so trackers supplied or replaced later are used without
     * re-registering the listener.
     */
    private java.util.function.Supplier<uk.co.pridenia.replaycore.internal.modern.PositionTracker>
            positionTracker = () -> null;
    private java.util.function.Supplier<uk.co.pridenia.replaycore.internal.modern.ReplayStateCache>
            vitalsDeltaTracker = () -> null;

    public ExemptPlayerListener(
            uk.co.pridenia.replaycore.internal.modern.PlayerExemptions exemptions) {
        // Uses a fresh, empty StaffRegistry, so staff status is tracked only inside this listener.
        this(exemptions, new uk.co.pridenia.replaycore.internal.modern.StaffRegistry());
    }

    public ExemptPlayerListener(
            uk.co.pridenia.replaycore.internal.modern.PlayerExemptions exempt,
            uk.co.pridenia.replaycore.internal.modern.StaffRegistry staff) {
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
     * Passing null restores the no-op supplier instead of storing null, which keeps the quit
     * handler from failing on it.
     */
    void wireQuitTrackers(
            java.util.function.Supplier<uk.co.pridenia.replaycore.internal.modern.PositionTracker> p,
            java.util.function.Supplier<uk.co.pridenia.replaycore.internal.modern.ReplayStateCache> h) {
        this.positionTracker = p != null ? p : () -> null;
        this.vitalsDeltaTracker = h != null ? h : () -> null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            resolve(event.getPlayer());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ExemptPlayerListener#onPlayerJoin", t);
        }
    }

    /**
     * Clears every per-player store for the leaving UUID so a rejoin starts from a fresh
     * permission check.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            java.util.UUID uuid = event.getPlayer().getUniqueId();
            exempt.remove(uuid);
            staff.remove(uuid);
            PlayerSnapshotBuilder.forget(uuid);
            uk.co.pridenia.replaycore.internal.modern.PositionTracker tracker =
                    positionTracker.get();
            if (tracker != null) {
                tracker.forget(uuid);
            }
            uk.co.pridenia.replaycore.internal.modern.ReplayStateCache deltaTracker =
                    vitalsDeltaTracker.get();
            if (deltaTracker != null) {
                deltaTracker.remove(uuid);
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ExemptPlayerListener#onPlayerQuit", t);
        }
    }

    /**
     * A null collection does nothing; null elements are skipped by resolve. Lists are walked by
     * index and other collections by iterator.
     */
    public void refreshAll(Collection<? extends Player> players) {
        if (players == null) {
            return;
        }
        if (players instanceof List) {
            List<? extends Player> list = (List<? extends Player>) players;
            int n = list.size();
            for (int i = 0; i < n; i++) {
                resolve(list.get(i));
            }
        } else {
            for (Player player : players) {
                resolve(player);
            }
        }
    }

    public void refresh(Player player) {
        resolve(player);
    }

    /**
     * A permission check that throws counts as not granted, so a player whose check fails is
     * removed from that registry rather than left as before.
     */
    private void resolve(Player player) {
        if (player == null) {
            return;
        }
        boolean isExempt;
        try {
            isExempt = player.hasPermission(NODE) || player.hasPermission(NODE_ALIAS);
        } catch (Throwable t) {
            isExempt = false;
        }

        boolean isStaff;
        try {
            isStaff = player.hasPermission(STAFF_NODE);
        } catch (Throwable t) {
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
