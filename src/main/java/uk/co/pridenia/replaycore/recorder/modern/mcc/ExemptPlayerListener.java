/*
 * Mirrors two permission flags per player into the by exempt registry and the bz staff registry.
 * Joins and refresh calls re-check the permission nodes and add or remove the UUID in each
 * registry. Quits remove the UUID from both registries and pass it to ao.a and to the position and
 * vitals trackers when they are wired. Each handler reports failures through ac.a.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import uk.co.pridenia.replaycore.internal.modern.mcc.an;
import uk.co.pridenia.replaycore.internal.modern.mcc.aq;
import uk.co.pridenia.replaycore.internal.modern.mcc.by;
import uk.co.pridenia.replaycore.internal.modern.mcc.bz;

public final class ExemptPlayerListener implements Listener {

    /**
     * Either NODE or NODE_ALIAS is enough to make a player exempt; STAFF_NODE alone decides staff
     * membership.
     */
    public static final String NODE = "replaycore.exempt";
    public static final String NODE_ALIAS = "replaycore.recording.exempt";
    public static final String STAFF_NODE = "replaycore.view.staff";

    private final by exempt;
    private final bz staff;
    /**
     * These suppliers default to returning null, so quit handling skips the trackers until
     * wireQuitTrackers supplies real ones.
     */
    private Supplier<an> positionTracker = () -> null;
    private Supplier<aq> vitalsDeltaTracker = () -> null;

    public ExemptPlayerListener(by exempt) {
        this(exempt, new bz());
    }

    public ExemptPlayerListener(by exempt, bz staff) {
        if (exempt == null) {
            throw new IllegalArgumentException("exempt registry must not be null");
        }
        this.exempt = exempt;
        if (staff == null) {
            throw new IllegalArgumentException("staff registry must not be null");
        }
        this.staff = staff;
    }

    void wireQuitTrackers(Supplier<an> positionTracker, Supplier<aq> vitalsDeltaTracker) {
        // A null argument resets to the null-returning default instead of storing null, so the
        // get() calls in onPlayerQuit never hit a null supplier.
        this.positionTracker = positionTracker != null ? positionTracker : () -> null;
        this.vitalsDeltaTracker = vitalsDeltaTracker != null ? vitalsDeltaTracker : () -> null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            resolve(event.getPlayer());
        } catch (Throwable t) {
            ac.a("ExemptPlayerListener#onPlayerJoin", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            UUID id = event.getPlayer().getUniqueId();
            exempt.c(id);
            staff.c(id);
            ao.a(id);
            // Each tracker is fetched at quit time, and a null result means none is wired, so that
            // step is skipped.
            an positions = positionTracker.get();
            if (positions != null) {
                positions.a(id);
            }
            aq deltas = vitalsDeltaTracker.get();
            if (deltas != null) {
                deltas.a(id);
            }
        } catch (Throwable t) {
            ac.a("ExemptPlayerListener#onPlayerQuit", t);
        }
    }

    public void refreshAll(Collection<? extends Player> players) {
        if (players == null) {
            return;
        }
        // Lists are walked by index and other collections by iterator; both reach every element,
        // and resolve skips null elements.
        if (players instanceof java.util.List<?>) {
            java.util.List<?> list = (java.util.List<?>) players;
            int n = list.size();
            for (int i = 0; i < n; i++) {
                resolve((Player) list.get(i));
            }
        } else {
            for (Player p : players) {
                resolve(p);
            }
        }
    }

    public void refresh(Player player) {
        resolve(player);
    }

    private void resolve(Player player) {
        if (player == null) {
            return;
        }
        // A permission check that throws counts as not granted, so a failing lookup removes the
        // player from that registry instead of aborting the refresh.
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
        // Both registries are written on every resolve, so a revoked permission takes effect on
        // the next join or refresh, not only a grant.
        if (isExempt) {
            this.exempt.b(player.getUniqueId());
        } else {
            this.exempt.c(player.getUniqueId());
        }
        if (isStaff) {
            this.staff.b(player.getUniqueId());
        } else {
            this.staff.c(player.getUniqueId());
        }
    }
}
