/*
 * Records each player's game mode on join and on every uncancelled mode change, skipping exempt
 * players and, when enabled, vanished ones. A payload goes to the sink only when the mapped mode
 * differs from the last one recorded for that UUID. The lastMode map is the shared state: record
 * writes it, and onPlayerQuit clears the entry so a rejoin always records again. Each thread
 * reuses its own payload buffer, and any handler failure is passed to ac.a with a tag naming the
 * handler instead of escaping into the event.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import uk.co.pridenia.replaycore.internal.modern.mcc.ae;
import uk.co.pridenia.replaycore.internal.modern.mcc.by;

public final class ModernGameModeListener implements Listener {

    /**
     * Returned by wireValue for null or unmapped modes; record treats it as "emit nothing".
     */
    static final int MODE_UNKNOWN = -1;

    private static final int PAYLOAD_BYTES = 128;
    private final ah sink;
    private final boolean excludeVanished;
    private final by exemptPlayers;
    /**
     * Last wire value recorded per player UUID; concurrent because handlers may run on more than
     * one thread.
     */
    private final ConcurrentHashMap<UUID, Integer> lastMode =
        new ConcurrentHashMap<UUID, Integer>();
    /**
     * One buffer per thread, so two threads running handlers at once never build into the same
     * buffer.
     */
    private final ThreadLocal<ae> payloadBuffer =
        ThreadLocal.withInitial(() -> new ae(PAYLOAD_BYTES));

    public ModernGameModeListener(ah sink) {
        // Defaults: vanished players are still recorded, and a fresh by serves as the exempt set.
        this(sink, false, new by());
    }

    public ModernGameModeListener(ah sink,
                                  boolean excludeVanished,
                                  by exempt) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.sink = sink;
        this.excludeVanished = excludeVanished;
        // A null sink is rejected, but a null exempt set is replaced rather than rejected.
        this.exemptPlayers = exempt == null ? new by() : exempt;
    }

    /**
     * Not ignoreCancelled, because a join carries no cancel state; it records the mode the player
     * already has on arrival.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            Player player = event.getPlayer();
            if (suppressed(player)) {
                return;
            }
            record(player, player.getGameMode());
        } catch (Throwable t) {
            ac.a("ModernGameModeListener#onPlayerJoin", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        try {
            Player player = event.getPlayer();
            if (suppressed(player)) {
                return;
            }
            record(player, event.getNewGameMode());
        } catch (Throwable t) {
            ac.a("ModernGameModeListener#onGameModeChange", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            Player player = event.getPlayer();
            // Dropping the entry means the next join has no previous value, so record emits even
            // if the mode is unchanged.
            lastMode.remove(player.getUniqueId());
        } catch (Throwable t) {
            ac.a("ModernGameModeListener#onPlayerQuit", t);
        }
    }

    private void record(Player player, GameMode mode) {
        int wireMode = wireValue(mode);
        if (wireMode == MODE_UNKNOWN) {
            return; // unmapped game mode - nothing to record
        }
        UUID uuid = player.getUniqueId();
        // The map is updated before the duplicate check; prev is unboxed for ==, so values are
        // compared, not references. Example: stored 1 and a new CREATIVE gives 1 == 1, so nothing
        // is emitted.
        Integer prev = lastMode.put(uuid, wireMode);
        if (prev != null && prev == wireMode) {
            return; // echo of a state we already recorded - dedup
        }
        ae b = payloadBuffer.get().a()
            .a("player", uuid)
            .a("mode", wireMode);
        sink.a(88, player.getEntityId(), b.b(), b.c());
    }

    /**
     * Fixed mapping, e.g. ADVENTURE gives 2; any constant outside the four cases gives
     * MODE_UNKNOWN.
     */
    static int wireValue(GameMode mode) {
        if (mode == null) {
            return MODE_UNKNOWN;
        }
        switch (mode) {
            case SURVIVAL: return 0;
            case CREATIVE: return 1;
            case ADVENTURE: return 2;
            case SPECTATOR: return 3;
            default: return MODE_UNKNOWN;
        }
    }

    /**
     * A null player is never suppressed; the exempt set is checked first, and bx.a is consulted
     * only when excludeVanished is on.
     */
    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.a(player.getUniqueId())) {
            return true;
        }
        if (excludeVanished && bx.a(player)) {
            return true;
        }
        return false;
    }
}
