package uk.co.pridenia.replaycore.recorder.modern;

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

import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Records every player's game mode on join and on each change.
 *
 * <p>Wire values:
 *
 * <pre>
 *   Bukkit GameMode       wire value
 *   ─────────────────────  ──────────
 *   SURVIVAL               0
 *   CREATIVE               1
 *   ADVENTURE              2
 *   SPECTATOR              3
 * </pre>
 *
 * <p>Any other mode maps to {@link #MODE_UNKNOWN} and produces no frame.
 *
 * <p>Payload structure (event type 88):
 * <pre>
 *   uuid           player
 *   int32          mode
 * </pre>
 */
public final class ModernGameModeListener implements Listener {

    /**
     * Fixed capacity handed to each thread's writer.
     */
    private static final int PAYLOAD_BYTES = 128;

    /** Sentinel meaning "Bukkit returned a mode we don't have a wire value for". */
    static final int MODE_UNKNOWN = -1;

    private final RecordSink sink;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * Most recent mode per player. Used to suppress duplicate
     * frames when the same mode is reported again.
     */
    private final ConcurrentHashMap<UUID, Integer> lastMode = new ConcurrentHashMap<>();

    /**
     * Each thread reuses one writer, reset before every frame, so the buffer contents are only
     * valid until the next record call on that thread.
     */
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

    public ModernGameModeListener(RecordSink sink) {
        this(sink, false, new PlayerExemptions());
    }

    /**
     * {@code excludeVanished}: when true, vanished players produce no
     * frames. Exempt players never produce frames. A null
     * {@code exemptions} means no player is exempt.
     */
    public ModernGameModeListener(RecordSink sink, boolean excludeVanished, PlayerExemptions exemptions) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        this.sink = sink;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptions == null ? new PlayerExemptions() : exemptions;
    }

    /**
     * Records the player's mode on join, so players whose mode never
     * changes still have a starting value.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Every failure is caught and logged here, so a recording error never reaches the event
        // dispatch.
        try {
            final org.bukkit.entity.Player player = event.getPlayer();
            if (suppressed(player)) return;
            record(player, player.getGameMode());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernGameModeListener#onPlayerJoin", t);
        }
    }

    /**
     * Cancelled changes are skipped, so they neither write a frame nor touch the duplicate cache.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        try {
            final org.bukkit.entity.Player player = event.getPlayer();
            if (suppressed(player)) return;
            record(player, event.getNewGameMode());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernGameModeListener#onGameModeChange", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            // Drop the player from the duplicate cache so the next join records again.
            lastMode.remove(event.getPlayer().getUniqueId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernGameModeListener#onPlayerQuit", t);
        }
    }

    private void record(org.bukkit.entity.Player player, GameMode newMode) {
        final int wireMode = wireValue(newMode);
        // This returns before the cache update, so an unmapped mode leaves the last mapped mode in
        // place for the duplicate check.
        if (wireMode == MODE_UNKNOWN) {
            // No wire value for this mode: nothing to record.
            return;
        }

        final java.util.UUID playerId = player.getUniqueId();
        // The cache is updated before the comparison, so it always holds the latest mode. Previous
        // is null on the first record after a join or quit, which always writes a frame.
        final Integer previous = lastMode.put(playerId, wireMode);
        // The null check must come first, because comparing to an int unboxes previous.
        if (previous != null && previous == wireMode) {
            // Same mode as last recorded: skip the duplicate.
            return;
        }

        final LegacyEventWriter payload = payloadBuffer.get().reset()
                .putUuid  ("player", playerId)
                .putInt   ("mode",   wireMode);

        // The frame is keyed on the player's entity id. Only the first getPosition() bytes of the
        // buffer are the payload.
        sink.writeFrame(88, player.getEntityId(),
                payload.getBuffer(), payload.getPosition());
    }

    /**
     * Bukkit GameMode → wire int. {@link #MODE_UNKNOWN} for null or
     * unmapped modes.
     */
    static int wireValue(GameMode mode) {
        if (mode == null) return MODE_UNKNOWN;
        switch (mode) {
            case SURVIVAL:   return 0;
            case CREATIVE:   return 1;
            case ADVENTURE:  return 2;
            case SPECTATOR:  return 3;
            default:         return MODE_UNKNOWN;
        }
    }

    private boolean suppressed(org.bukkit.entity.Player p) {
        // A null player is never suppressed.
        if (p == null) return false;
        // Exempt players leave no trace, checked before the vanish filter.
        if (exemptPlayers.isExempt(p.getUniqueId())) return true;
        return excludeVanished && RecordingFilters.isVanished(p);
    }
}
