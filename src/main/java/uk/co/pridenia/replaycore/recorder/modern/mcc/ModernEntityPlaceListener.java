/*
 * Uses the same pipeline as the entity event listener: the arena check, then suppression, then a
 * per-thread reused builder, then one emit with ENTITY_PLACE. The subject id is always the placed
 * entity, and the placing player's identity goes only into the payload.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPlaceEvent;
import uk.co.pridenia.replaycore.internal.modern.mcc.ArenaRegion;
import uk.co.pridenia.replaycore.internal.modern.mcc.PayloadBuilder;
import uk.co.pridenia.replaycore.internal.modern.mcc.PlayerSet;

/**
 * Records {@link EntityPlaceEvent}s whose entity lies inside the arena: the entity's id,
 * type and position, the placing player if any, and the block and face placed against.
 * Placements by an exempt player, or by a vanished one when vanished players are
 * excluded, are skipped.
 */
public final class ModernEntityPlaceListener implements Listener {

    /**
     * Initial size given to each thread's PayloadBuilder.
     */
    private static final int PAYLOAD_BYTES = 512;

    private final EventSink sink;
    private final ArenaRegion arena;
    private final boolean excludeVanished;
    private final PlayerSet exemptPlayers;

    /**
     * Holds one builder per thread. payload() resets and reuses it, so each event must be emitted
     * before the next payload() call on that thread.
     */
    private final ThreadLocal<PayloadBuilder> payloadBuffer =
            ThreadLocal.withInitial(() -> new PayloadBuilder(PAYLOAD_BYTES));

    public ModernEntityPlaceListener(EventSink sink, ArenaRegion arena) {
        this(sink, arena, false, new PlayerSet());
    }

    public ModernEntityPlaceListener(EventSink sink, ArenaRegion arena,
                               boolean excludeVanished, PlayerSet exempt) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exempt == null ? new PlayerSet() : exempt;
    }

    /**
     * Uses the same rules as the entity event listener: exempt players are always skipped, and
     * vanished players are skipped only when excludeVanished is set.
     */
    private boolean suppressed(Player player) {
        if (player == null) return false;
        if (exemptPlayers.contains(player.getUniqueId())) return true;
        return excludeVanished && VanishChecker.isVanished(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        try {
            Entity entity = event.getEntity();
            // Without an entity there is no location to test and no subject id, so the event is
            // dropped.
            if (entity == null) return;
            Location loc = entity.getLocation();
            // Only the placed entity's position decides arena membership. The player and the block
            // placed against are not checked.
            if (!isInArena(loc)) return;

            Player player = event.getPlayer();
            if (player != null && suppressed(player)) return;

            PayloadBuilder builder = payload()
                    .put("entity_id", entity.getEntityId())
                    .put("entity_type", entity.getType().name())
                    .put("x", loc.getX())
                    .put("y", loc.getY())
                    .put("z", loc.getZ());

            if (player != null) {
                // Writes both the player's UUID and numeric id, because emit's subject id is the
                // placed entity's and not the player's.
                builder.put("player", player.getUniqueId())
                        .put("player_id", player.getEntityId());
            }
            appendAgainstBlock(builder, event);
            emit(ModernEventKinds.ENTITY_PLACE, entity.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityPlaceListener#onEntityPlace", t);
        }
    }

    /**
     * Has its own catch, so a failure reading the block or face is logged and the event is still
     * emitted. Any field written before the failure stays in the payload.
     */
    private static void appendAgainstBlock(PayloadBuilder b, EntityPlaceEvent event) {
        try {
            Block block = event.getBlock();
            if (block != null) {
                b.put("block", block.getType().getKey().toString());
            }
            BlockFace face = event.getBlockFace();
            if (face != null) {
                b.put("face", face.name());
            }
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityPlaceListener#appendAgainstBlock", t);
        }
    }

    private PayloadBuilder payload() {
        return payloadBuffer.get().reset();
    }

    private void emit(int kind, int subjectEntityId, PayloadBuilder builder) {
        sink.write(kind, subjectEntityId, builder.bytes(), builder.length());
    }

    /**
     * A null location or world gives false. Otherwise the world name must match and arena.contains
     * must accept the coordinates.
     */
    private boolean isInArena(Location location) {
        return location != null
                && location.getWorld() != null
                && arena.getWorldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
