package uk.co.pridenia.replaycore.recorder.modern.mcb;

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

import uk.co.pridenia.replaycore.internal.modern.mcb.PayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.mcb.PlayerExemptions;

/**
 * Records a player's game mode on join and on every change.
 *
 * <p>The payload carries two fields:
 * <pre>
 *   "player" -> uuid
 *   "mode"   -> integer (0 survival, 1 creative, 2 adventure, 3 spectator)
 * </pre>
 *
 * <p>A record is only written when the mode differs from the last known value for
 * that player. Exempt players, and vanished players when enabled, are skipped.
 */
public final class ModernGameModeListener implements Listener {

    /** Sentinel for an unmapped mode; real wire values are 0..3. */
    static final int MODE_UNKNOWN = -1;

    private static final int PAYLOAD_BYTES = 128;

    private final EventSink sink;
    private final PlayerExemptions exemptPlayers;

    /** Optionally skip vanished players. */
    private final boolean excludeVanished;

    /** Last mode recorded per player, used to drop repeated values. */
    private final ConcurrentHashMap<UUID, Integer> lastMode = new ConcurrentHashMap<>();

    /**
     * Each thread reuses its own writer, so the buffer handed to the sink is overwritten by the
     * next record written on that thread.
     */
    private final ThreadLocal<PayloadWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new PayloadWriter(PAYLOAD_BYTES));

    public ModernGameModeListener(final EventSink sink) {
        this(sink, false, new PlayerExemptions());
    }

    public ModernGameModeListener(final EventSink sink, final boolean excludeVanished,
                                  final PlayerExemptions exempt) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.sink = sink;
        this.excludeVanished = excludeVanished;
        // A null exemption set becomes an empty one, so suppressed() never has to null-check it.
        this.exemptPlayers = (exempt != null) ? exempt : new PlayerExemptions();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(final PlayerJoinEvent event) {
        try {
            final Player player = event.getPlayer();
            if (suppressed(player)) {
                return;
            }
            // Join is not cancellable, so there is no ignoreCancelled here. The current mode is
            // always sent because the quit handler cleared the last value.
            record(player, player.getGameMode());
        } catch (Throwable ignored) {
            // a recording failure must not propagate into the event pipeline
            ErrorLog.report("ModernGameModeListener#onPlayerJoin", ignored);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(final PlayerGameModeChangeEvent event) {
        try {
            final Player player = event.getPlayer();
            if (suppressed(player)) {
                return;
            }
            // During this event the player still holds the old mode, so the new one must come from
            // the event. Cancelled changes never reach here.
            record(player, event.getNewGameMode());
        } catch (Throwable ignored) {
            // a recording failure must not propagate into the event pipeline
            ErrorLog.report("ModernGameModeListener#onGameModeChange", ignored);
        }
    }

    /**
     * Runs for suppressed players too, so their entry is also cleared.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(final PlayerQuitEvent event) {
        try {
            // Reset so a re-join records the mode afresh.
            lastMode.remove(event.getPlayer().getUniqueId());
        } catch (Throwable ignored) {
            ErrorLog.report("ModernGameModeListener#onPlayerQuit", ignored);
        }
    }

    private void record(final Player player, final GameMode mode) {
        final int wire = wireValue(mode);
        if (wire == MODE_UNKNOWN) {
            // Unmapped modes return before put(), so they leave the last known value untouched.
            return;
        }
        final UUID uuid = player.getUniqueId();
        // put() returns the previous value: skip the write if it already equals `wire`.
        final Integer previous = lastMode.put(uuid, wire);
        // previous is unboxed here, so values are compared. For example, modes 1, 1 send once,
        // while 1, 2, 1 send three times.
        if (previous != null && previous == wire) {
            return;
        }
        // The map entry was already updated above, so if sending throws, a repeat of this mode is
        // still dropped.
        final PayloadWriter w = payloadBuffer.get().reset()
                .put("player", uuid)
                .put("mode", wire);
        sink.send(88, player.getEntityId(), w.bytes(), w.length());
    }

    /** Maps a game mode to its wire value; MODE_UNKNOWN for null or anything else. */
    static int wireValue(final GameMode mode) {
        if (mode == null) {
            return MODE_UNKNOWN;
        }
        switch (mode) {
            case SURVIVAL:   return 0;
            case CREATIVE:   return 1;
            case ADVENTURE:  return 2;
            case SPECTATOR:  return 3;
            // Any other constant maps to MODE_UNKNOWN and is never recorded.
            default:         return MODE_UNKNOWN;
        }
    }

    /**
     * Suppression gate: drop hooks for exempt and (optionally) vanished players.
     */
    private boolean suppressed(final Player player) {
        if (player == null) {
            // A null player is not suppressed. The caller then fails on it and reports through its
            // catch.
            return false;
        }
        if (exemptPlayers.contains(player.getUniqueId())) {
            return true;
        }
        // The vanish lookup runs only when excludeVanished is set, and only after the exemption
        // check.
        if (excludeVanished && VanishChecker.isVanished(player)) {
            return true;
        }
        return false;
    }
}
