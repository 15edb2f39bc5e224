package uk.co.pridenia.replaycore.recorder.modern.mcb;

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

import uk.co.pridenia.replaycore.internal.modern.mcb.bz;

/**
 * Wires Bukkit join/quit into the exempt (per-player recording opt-out) and
 * staff-permission registries: {@code replaycore.exempt} or its
 * {@code replaycore.recording.exempt} alias mark a player exempt, and
 * {@code replaycore.view.staff} puts a player into the staff registry.
 * MONITOR priority so the player is fully attached at join and still present
 * at quit.
 *
 * <p>Also drives {@link ao} cleanup and the optional tracker cleanups on
 * quit.
 *
 * <p>Exceptions are caught at the outermost Throwable so a fault never
 * breaks Bukkit's listener dispatch.
 */
public final class ExemptPlayerListener implements Listener {

    /** Opt-out / recording-exclusion node. */
    public static final String NODE = "replaycore.exempt";
    /** Alias for {@link #NODE}. */
    public static final String NODE_ALIAS = "replaycore.recording.exempt";
    /** Staff view node. */
    public static final String STAFF_NODE = "replaycore.view.staff";

    private final uk.co.pridenia.replaycore.internal.modern.mcb.by exempt;
    private final bz staff;

    /** Optional quit-cleanup hooks injected after construction; default to
     *  suppliers of null so the listener works with just the registries. */
    private Supplier<uk.co.pridenia.replaycore.internal.modern.mcb.an> posTracker =
            () -> null;
    private Supplier<uk.co.pridenia.replaycore.internal.modern.mcb.aq> vitalsTracker =
            () -> null;

    /** Wires the quit cleanups. Null = no-op. */
    void wireQuitTrackers(
            Supplier<uk.co.pridenia.replaycore.internal.modern.mcb.an> position,
            Supplier<uk.co.pridenia.replaycore.internal.modern.mcb.aq> vitals) {
        // Null is replaced with a null-returning supplier, so quit can always call get().
        this.posTracker = (position != null) ? position : () -> null;
        this.vitalsTracker = (vitals != null) ? vitals : () -> null;
    }

    public ExemptPlayerListener(uk.co.pridenia.replaycore.internal.modern.mcb.by exempt) {
        this(exempt, new bz());
    }

    public ExemptPlayerListener(uk.co.pridenia.replaycore.internal.modern.mcb.by exempt, bz staff) {
        // Both registries are required; the one-argument constructor supplies a new bz.
        if (exempt == null) {
            throw new IllegalArgumentException("exempt registry must not be null");
        }
        this.exempt = exempt;
        if (staff == null) {
            throw new IllegalArgumentException("staff registry must not be null");
        }
        this.staff = staff;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            resolve(event.getPlayer());
        } catch (Throwable t) {
            ac.a(
                    "ExemptPlayerListener#onPlayerJoin", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            UUID id = event.getPlayer().getUniqueId();
            // Quit clears both registries before the tracker cleanups.
            exempt.c(id);
            staff.c(id);
            ao.a(id);
            // Trackers are fetched at quit time, and a null one is skipped.
            uk.co.pridenia.replaycore.internal.modern.mcb.an pos = posTracker.get();
            if (pos != null) {
                pos.a(id);
            }
            uk.co.pridenia.replaycore.internal.modern.mcb.aq vitals = vitalsTracker.get();
            if (vitals != null) {
                vitals.a(id);
            }
        } catch (Throwable t) {
            ac.a(
                    "ExemptPlayerListener#onPlayerQuit", t);
        }
    }

    /**
     * Resolves every given player, e.g. those already online.
     */
    public void refreshAll(Collection<? extends Player> players) {
        if (players == null) {
            return;
        }
        // Lists are walked by index, other collections by iterator; both resolve every player in
        // order.
        if (players instanceof List) {
            List<? extends Player> list = (List<? extends Player>) players;
            int n = list.size();
            for (int i = 0; i < n; i++) {
                // resolve is not wrapped here, so a registry exception stops the loop and reaches
                // the caller.
                resolve(list.get(i));
            }
        } else {
            for (Player p : players) {
                resolve(p);
            }
        }
    }

    /** Single-player refresh. */
    public void refresh(Player player) {
        resolve(player);
    }

    private void resolve(Player player) {
        if (player == null) {
            return;
        }
        boolean isExempt;
        try {
            // Either node marks the player exempt.
            isExempt = player.hasPermission(NODE) || player.hasPermission(NODE_ALIAS);
        } catch (Throwable t) {
            isExempt = false; // a permission-read failure must never grant opt-out.
        }
        boolean isStaff;
        try {
            isStaff = player.hasPermission(STAFF_NODE);
        } catch (Throwable t) {
            // A failed read counts as not staff.
            isStaff = false;
        }
        // Both outcomes are written, so a refresh clears a mark whose permission was removed.
        if (isExempt) {
            exempt.b(player.getUniqueId());
        } else {
            exempt.c(player.getUniqueId());
        }
        if (isStaff) {
            staff.b(player.getUniqueId());
        } else {
            staff.c(player.getUniqueId());
        }
    }
}
