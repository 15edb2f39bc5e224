/*
 * Records each player's game mode as a payload for a chunk sink, sending only real changes. On
 * join the current mode, and on a change that was not cancelled the new mode, go through record.
 * record maps the mode to a small integer and skips it when it equals the value last stored for
 * that player's UUID; otherwise it writes the UUID and mode into this thread's reused writer and
 * hands the bytes to the sink. Quitting removes the stored value, so the next join is recorded
 * again. Exempt players are skipped, and so are vanished players when excludeVanished is set.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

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

import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

public final class LegacyGameModeListener implements Listener {

    /**
     * Returned by wireValue for a null or unmapped mode; record drops such a mode without storing
     * or sending anything.
     */
    static final int MODE_UNKNOWN = -1;
    private static final int PAYLOAD_BYTES = 128;

    private final ChunkSink sink;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;
    /**
     * Last mode sent per player UUID. record adds or replaces an entry on every mapped mode, and
     * onPlayerQuit removes it.
     */
    private final ConcurrentHashMap<UUID, Integer> lastMode = new ConcurrentHashMap<UUID, Integer>();
    /** Per-thread scratch payload buffer. */
    private final ThreadLocal<EventPayloadWriter> payloadBuffer =
            new ThreadLocal<EventPayloadWriter>() {
                @Override
                protected EventPayloadWriter initialValue() {
                    return new EventPayloadWriter(PAYLOAD_BYTES);
                }
            };

    /**
     * No vanish filtering, and a new, separate PlayerExemptions.
     */
    LegacyGameModeListener(ChunkSink sink) {
        this(sink, false, new PlayerExemptions());
    }

    LegacyGameModeListener(ChunkSink sink, boolean excludeVanished, PlayerExemptions exemptPlayers) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.sink = sink;
        this.excludeVanished = excludeVanished;
        // A null exemption set is replaced, so suppressed can call isExempt without a null check.
        this.exemptPlayers = exemptPlayers == null ? new PlayerExemptions() : exemptPlayers;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            Player player = event.getPlayer();
            if (suppressed(player)) {
                return;
            }
            // After a quit the entry is gone, so a join sends the current mode even if it matches
            // the mode before the player left.
            record(player, player.getGameMode());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyGameModeListener#onPlayerJoin", t);
        }
    }

    /**
     * With ignoreCancelled, a vetoed change never reaches lastMode, and the stored mode stays the
     * one the player really has.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        try {
            Player player = event.getPlayer();
            if (suppressed(player)) {
                return;
            }
            record(player, event.getNewGameMode());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyGameModeListener#onGameModeChange", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            lastMode.remove(event.getPlayer().getUniqueId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyGameModeListener#onPlayerQuit", t);
        }
    }

    private void record(Player player, GameMode gameMode) {
        int mode = wireValue(gameMode);
        if (mode == MODE_UNKNOWN) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // put stores the new mode and returns the old one in one step. For example, a stored 0 and
        // a new 1 sends a record, while a stored 1 and a new 1 returns here. The map changes
        // before the sink is called, so if accept throws, the mode still counts as sent.
        Integer previous = lastMode.put(uuid, mode);
        if (previous != null && previous.intValue() == mode) {
            return;
        }

        // The writer is reset before the fields go in. The sink gets the backing array with the
        // written length, not a copy.
        EventPayloadWriter payload = payloadBuffer.get().reset()
                .putUuid("player", uuid)
                .putInt("mode", mode);
        sink.accept(88, player.getEntityId(),
                payload.getBuffer(), payload.getLength());
    }

    /**
     * Wire values: SURVIVAL 0, CREATIVE 1, ADVENTURE 2, SPECTATOR 3. Any other constant, or null,
     * gives MODE_UNKNOWN.
     */
    static int wireValue(GameMode gameMode) {
        if (gameMode == null) {
            return MODE_UNKNOWN;
        }
        switch (gameMode) {
            case SURVIVAL:
                return 0;
            case CREATIVE:
                return 1;
            case ADVENTURE:
                return 2;
            case SPECTATOR:
                return 3;
            default:
                return MODE_UNKNOWN;
        }
    }

    /**
     * A null player is not suppressed. The exemption check comes first, and the vanish check runs
     * only when excludeVanished is set.
     */
    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.isExempt(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && RecordingRules.isVanished(player);
    }
}
