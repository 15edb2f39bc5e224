/*
 * Records anvil activity inside one arena as binary event payloads handed to a ChunkSink: event 69
 * for taking an anvil result, event 70 for damage from a falling anvil. Each handler filters first
 * (inventory type, slot, cause, world and bounds, player exemption). Only then does it fill a
 * per-thread EventPayloadWriter, so rejected events never touch the buffer. Both handlers share
 * the private helpers and swallow every Throwable into a once-only error log.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.FallingBlock;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Legacy anvil observation listener.
 *
 * Captures the input slots and the output slot at InventoryClickEvent time
 * (MONITOR priority, cancelled-ignored), and records damage dealt by falling
 * anvils to entities inside the arena.
 *
 * Defensive: every public entry point wraps in try / catch.
 */
final class LegacyAnvilListener implements Listener {

    /** Initial capacity of the per-thread payload buffer. */
    private static final int PAYLOAD_BYTES = 512;

    /** Raw slot index of the anvil output. */
    private static final int ANVIL_RESULT_SLOT = 2;

    /** Maximum recorded rename string length – truncate before serialising. */
    private static final int MAX_RENAME_CHARS = 64;

    /**
     * Every emitted payload goes here; the constructor rejects null.
     */
    private final ChunkSink sink;
    private final Arena     arena;
    /**
     * When true, players for whom RecordingRules.isVanished holds are suppressed like exempt ones.
     */
    private final boolean   excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * One writer per thread avoids allocating per event. It also means a payload must be fully
     * built and emitted before payload() is called again on the same thread.
     */
    private final ThreadLocal<EventPayloadWriter> payloadBuffer =
            new ThreadLocal<EventPayloadWriter>() {
                @Override
                protected EventPayloadWriter initialValue() {
                    return new EventPayloadWriter(PAYLOAD_BYTES);
                }
            };

    LegacyAnvilListener(ChunkSink sink, Arena arena) {
        // Convenience form: no vanish filtering and an empty exemption set.
        this(sink, arena, false, new PlayerExemptions());
    }

    LegacyAnvilListener(ChunkSink sink, Arena arena,
            boolean excludeVanished, PlayerExemptions exemptPlayers) {
        if (sink  == null) throw new IllegalArgumentException("sink must not be null");
        if (arena == null) throw new IllegalArgumentException("arena must not be null");
        this.sink             = sink;
        this.arena            = arena;
        this.excludeVanished  = excludeVanished;
        // A null exemption set is replaced by an empty one, so suppressed() can call isExempt
        // without a null check.
        this.exemptPlayers    = exemptPlayers == null ? new PlayerExemptions() : exemptPlayers;
    }

    /**
     * Returns false for null, so callers may pass a non-player cast without extra checks;
     * exemption is checked before vanish state.
     */
    private boolean suppressed(org.bukkit.entity.Player p) {
        if (p == null) return false;
        if (exemptPlayers.isExempt(p.getUniqueId())) return true;
        if (excludeVanished && RecordingRules.isVanished(p)) return true;
        return false;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        try {
            org.bukkit.inventory.Inventory top = event.getView().getTopInventory();
            if (top == null) return;
            if (top.getType() != org.bukkit.event.inventory.InventoryType.ANVIL) return;
            // Raw slot numbers address the top inventory first, so raw slot 2 here is the anvil's
            // own output slot and never a player-inventory slot.
            if (event.getRawSlot() != ANVIL_RESULT_SLOT) return;

            ItemStack output = top.getItem(ANVIL_RESULT_SLOT);
            if (!isPresent(output)) return;
            if (!(event.getWhoClicked() instanceof org.bukkit.entity.Player)) return;
            org.bukkit.entity.Player player = (org.bukkit.entity.Player) event.getWhoClicked();

            org.bukkit.Location loc = player.getLocation();
            // The arena test uses the clicking player's position, not the anvil block's.
            if (!isInArena(loc)) return;
            if (suppressed(player)) return;

            ItemStack left  = top.getItem(0);
            ItemStack right = top.getItem(1);

            boolean leftPresent   = isPresent(left);
            boolean rightPresent  = isPresent(right);

            // Nothing to record without a left input.
            if (!leftPresent) return;

            // reset() clears anything left by an earlier event on this thread before fields are
            // written.
            EventPayloadWriter w = payload();
            w.putUuid("player", player.getUniqueId());

            String op;
            // With no right input the click is a rename. With matching input types, an output of
            // that type too is "unit_repair": sword plus sword giving a sword. Any other pair is
            // "combine", e.g. sword plus book.
            if (!rightPresent) {
                op = "rename";
            } else if (left != null && right != null && left.getType() == right.getType()) {
                op = (left.getType() == output.getType()) ? "unit_repair" : "combine";
            } else {
                op = "combine";
            }
            w.putString("op", op);
            appendItemId(w, "left_id",  left);
            // When the right slot is empty (rename), appendItemId writes nothing, so "right_id" is
            // simply absent.
            appendItemId(w, "right_id", right);
            appendItemId(w, "out_id",   output);
            appendRenameText(w, output);

            // The event is keyed to the clicking player's entity id.
            emit(69, player.getEntityId(), w);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyAnvilListener#onInventoryClick", t);
        }
    }

    /**
     * Records damage dealt by a falling anvil to any entity inside the arena.
     * The victim's UUID is only added for players that are not suppressed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(org.bukkit.event.entity.EntityDamageEvent event) {
        try {
            if (event.getCause() != org.bukkit.event.entity.EntityDamageEvent.DamageCause.FALLING_BLOCK) {
                return;
            }
            // Only the by-entity subclass exposes the damager, so plain FALLING_BLOCK damage
            // events without one are ignored.
            if (!(event instanceof org.bukkit.event.entity.EntityDamageByEntityEvent)) return;
            org.bukkit.event.entity.EntityDamageByEntityEvent byEntity =
                    (org.bukkit.event.entity.EntityDamageByEntityEvent) event;
            org.bukkit.entity.Entity damager = byEntity.getDamager();
            if (!(damager instanceof FallingBlock)) return;
            FallingBlock fb = (FallingBlock) damager;
            if (!isAnvil(fb.getMaterial())) return;

            org.bukkit.entity.Entity victim = event.getEntity();
            // Bounds are tested at the victim's location, while the x/y/z written below come from
            // the falling block.
            if (!isInArena(victim.getLocation())) return;

            EventPayloadWriter w = payload();
            w.putInt("victim_id", victim.getEntityId());
            w.putDouble("damage", event.getDamage());
            w.putDouble("final_damage", event.getFinalDamage());
            w.putDouble("fall_distance", fb.getFallDistance());
            w.putString("entity_type", victim.getType().name());
            // Suppressed or non-player victims are still recorded, just without a "victim" UUID.
            if (victim instanceof org.bukkit.entity.Player
                    && !suppressed((org.bukkit.entity.Player) victim)) {
                w.putUuid("victim", ((org.bukkit.entity.Player) victim).getUniqueId());
            }
            Location fbLoc = fb.getLocation();
            w.putDouble("x", fbLoc.getX());
            w.putDouble("y", fbLoc.getY());
            w.putDouble("z", fbLoc.getZ());
            // The event is keyed to the victim's entity id.
            emit(70, victim.getEntityId(), w);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyAnvilListener#onEntityDamage", t);
        }
    }

    // --------------------------------------------------------- helpers --

    private static boolean isPresent(ItemStack item) {
        // Treats null, AIR and a non-positive amount alike as an empty slot.
        return item != null && item.getType() != Material.AIR && item.getAmount() > 0;
    }

    private static boolean isAnvil(Material m) {
        return m == Material.ANVIL;
    }

    private void appendItemId(EventPayloadWriter w, String key, ItemStack item) {
        if (!isPresent(item)) return;
        Material type = item.getType();
        // Builds an id from the enum name, e.g. DIAMOND_SWORD becomes "minecraft:diamond_sword";
        // Locale.ROOT keeps the lower-casing independent of the server locale.
        String namespaced = "minecraft:" + type.name().toLowerCase(Locale.ROOT);
        w.putString(key, namespaced);
    }

    private void appendRenameText(EventPayloadWriter w, ItemStack item) {
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;
        String display = meta.getDisplayName();
        if (display == null || display.isEmpty()) return;
        // A display name longer than MAX_RENAME_CHARS is cut before serialising; absent or empty
        // names add no field.
        w.putTruncated("out_name", display, MAX_RENAME_CHARS);
    }

    private EventPayloadWriter payload() {
        return payloadBuffer.get().reset();
    }

    private void emit(int eventId, int entityId, EventPayloadWriter w) {
        // Only the first getLength() bytes of the buffer belong to this event. The writer is
        // reused on the next payload() call on this thread, so the sink must consume the bytes
        // before the buffer is rewritten.
        sink.accept(eventId, entityId, w.getBuffer(), w.getLength());
    }

    private boolean isInArena(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Null locations or worlds count as outside; the world name must match exactly before the
        // box test.
        if (!arena.worldName().equals(loc.getWorld().getName())) return false;
        return arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
