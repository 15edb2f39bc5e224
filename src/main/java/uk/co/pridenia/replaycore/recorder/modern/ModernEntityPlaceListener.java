/*
 * Records entity placements inside one arena, such as boats, minecarts or armor stands, as
 * ENTITY_PLACE frames. Arena matching, exemption handling and the per-thread reusable writer work
 * as in the entity event listener. The placing player is optional, and the block that was placed
 * against is added in a separately guarded step.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPlaceEvent;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

public final class ModernEntityPlaceListener implements Listener {

    /**
     * The per-thread writer capacity is smaller here because a placement payload has only a few
     * fields.
     */
    private static final int PAYLOAD_BYTES = 512;

    private final RecordSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

    public ModernEntityPlaceListener(RecordSink sink, Arena arena) {
        // The defaults record vanished players, and exemptions start from a new PlayerExemptions
        // instance.
        this(sink, arena, false, new PlayerExemptions());
    }

    public ModernEntityPlaceListener(RecordSink sink, Arena arena,
                                     boolean excludeVanished, PlayerExemptions exemptPlayers) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        // A null exemption set is swapped for a new one, so suppressed() never dereferences null.
        this.exemptPlayers = exemptPlayers == null ? new PlayerExemptions() : exemptPlayers;
    }

    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.isExempt(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && RecordingFilters.isVanished(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        try {
            Entity entity = event.getEntity();
            // Without an entity there is no location to test, so the event is skipped.
            if (entity == null) return;
            Location location = entity.getLocation();
            if (!isInArena(location)) return;
            // The player can be null in Bukkit, for example when nothing player-driven did the
            // placing. Such placements are recorded without player fields.
            Player player = event.getPlayer();
            if (player != null && suppressed(player)) return;

            LegacyEventWriter writer = payload()
                .putInt("entity_id", entity.getEntityId())
                .putString("entity_type", entity.getType().name())
                .putDouble("x", location.getX())
                .putDouble("y", location.getY())
                .putDouble("z", location.getZ());
            if (player != null) {
                writer.putUuid("player", player.getUniqueId())
                    .putInt("player_id", player.getEntityId());
            }
            // Added last, so a failure while reading the block or face leaves the already written
            // entity and player fields in place.
            appendAgainstBlock(writer, event);
            emit(ModernEventKinds.ENTITY_PLACE, entity.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityPlaceListener#onEntityPlace", t);
        }
    }

    /**
     * Each of block and face is written only when non-null. Either one can be absent from the
     * payload.
     */
    private static void appendAgainstBlock(LegacyEventWriter writer, EntityPlaceEvent event) {
        // A failure here is logged on its own so the event is still emitted.
        try {
            Block block = event.getBlock();
            if (block != null) {
                writer.putString("block", block.getType().getKey().toString());
            }
            BlockFace face = event.getBlockFace();
            if (face != null) {
                writer.putString("face", face.name());
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityPlaceListener#appendAgainstBlock", t);
        }
    }

    private LegacyEventWriter payload() {
        // Calls reset() on this thread's writer each time, so fields from the previous placement
        // on this thread are not carried over.
        return payloadBuffer.get().reset();
    }

    private void emit(int kind, int entityId, LegacyEventWriter writer) {
        // Sends the writer's buffer with its current position as the end of this event's data.
        sink.writeFrame(kind, entityId, writer.getBuffer(), writer.getPosition());
    }

    private boolean isInArena(Location loc) {
        // Returns false for a null location or world. Otherwise the world name must match the
        // arena's before the bounds are tested.
        if (loc == null || loc.getWorld() == null) return false;
        if (!arena.worldName().equals(loc.getWorld().getName())) return false;
        return arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
