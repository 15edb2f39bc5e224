/*
 * Records entity placements that land inside the arena as ENTITY_PLACE records. onEntityPlace
 * tests the placed entity's location and drops events from suppressed players. It then fills a
 * per-thread reused PayloadBuilder with the entity, its position, the optional player and the
 * block and face it was placed against, and emits the record keyed on the placed entity's id.
 * Failures are reported to ErrorLog instead of propagating.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPlaceEvent;
import uk.co.pridenia.replaycore.internal.modern.mcb.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcb.ExemptPlayers;
import uk.co.pridenia.replaycore.internal.modern.mcb.PayloadBuilder;

/**
 * Captures {@code EntityPlaceEvent} (end crystal, armor stand, boat, minecart, ...)
 * inside the arena as {@link ModernEventKinds#ENTITY_PLACE}. Placements by exempt
 * or vanished players are dropped.
 */
public final class ModernEntityPlaceListener implements Listener {

    /**
     * Capacity argument for each thread's PayloadBuilder, half the size ModernEntityEventListener
     * uses.
     */
    private static final int PAYLOAD_BYTES = 512;

    private final RecordSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final ExemptPlayers exemptPlayers;

    /**
     * Each thread reuses one builder; payload() resets it, so a builder is valid only until the
     * next payload() call on that thread.
     */
    private final ThreadLocal<PayloadBuilder> payloadBuffer = ThreadLocal.withInitial(
            () -> new PayloadBuilder(PAYLOAD_BYTES));

    public ModernEntityPlaceListener(RecordSink sink, Arena arena) {
        this(sink, arena, false, new ExemptPlayers());
    }

    public ModernEntityPlaceListener(RecordSink sink, Arena arena,
                                  boolean excludeVanished, ExemptPlayers exemptPlayers) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        // A null exempt set is replaced, so suppressed need not null-check it.
        this.exemptPlayers = exemptPlayers == null ? new ExemptPlayers() : exemptPlayers;
    }

    private boolean suppressed(Player player) {
        // Exempt players are always suppressed; vanished ones only when excludeVanished is set.
        if (player == null) return false;
        if (exemptPlayers.contains(player.getUniqueId())) return true;
        return excludeVanished && VanishSupport.isVanished(player);
    }

    // ---- Place --------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        try {
            Entity entity = event.getEntity();
            // Without an entity there is no location to test, so the event is skipped.
            if (entity == null) return;

            Location loc = entity.getLocation();
            if (!isInArena(loc)) return;

            // The player may be null; then no suppression applies and no player fields are
            // written.
            Player player = event.getPlayer();
            // Vanished / exempt players are filtered out of the record entirely.
            if (player != null && suppressed(player)) return;

            // entity_id is stored in the payload as well as passed to emit as the actor id.
            PayloadBuilder b = payload()
                    .put("entity_id", entity.getEntityId())
                    .put("entity_type", entity.getType().name())
                    .put("x", loc.getX())
                    .put("y", loc.getY())
                    .put("z", loc.getZ());
            if (player != null) {
                b.put("player", player.getUniqueId())
                        .put("player_id", player.getEntityId());
            }
            // Called last, with its own catch, so a failure inside it keeps the fields already
            // written and the record is still emitted.
            appendAgainstBlock(b, event);

            emit(ModernEventKinds.ENTITY_PLACE, entity.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityPlaceListener#onEntityPlace", t);
        }
    }

    /** Appends the block and face the entity was placed against. Failures here are
     *  logged and do not stop the place record from being emitted. */
    private static void appendAgainstBlock(PayloadBuilder b, EntityPlaceEvent event) {
        try {
            // If a later lookup throws after "block" is written, the record carries the block
            // without a face.
            Block against = event.getBlock();
            if (against != null) {
                b.put("block", against.getType().getKey().toString());
            }
            BlockFace face = event.getBlockFace();
            if (face != null) b.put("face", face.name());
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityPlaceListener#appendAgainstBlock", t);
        }
    }

    // ---- Emission -----------------------------------------------------------

    private PayloadBuilder payload() {
        return payloadBuffer.get().reset();
    }

    private void emit(int kindId, int entityId, PayloadBuilder b) {
        // Sends the builder's data and size while it still holds this event's payload.
        sink.record(kindId, entityId, b.data(), b.size());
    }
    private boolean isInArena(Location loc) {
        // A location is outside if it or its world is missing, if the world name differs from the
        // arena's, or if arena.contains rejects its coordinates.
        if (loc == null || loc.getWorld() == null) return false;
        if (!arena.worldName().equals(loc.getWorld().getName())) return false;
        return arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
