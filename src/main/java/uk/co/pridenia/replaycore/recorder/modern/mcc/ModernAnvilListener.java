/*
 * Records two anvil interactions inside a configured arena as binary payloads sent to an
 * EventSink. Taking an item from the anvil output slot emits event 69 with the player, a derived
 * operation name, the repair cost, item ids and any rename text. An anvil falling block damaging
 * an entity emits event 70 with damage, fall distance and impact position. Both handlers first
 * check the arena world and bounds. They build payloads in a per-thread PayloadWriter that
 * payload() resets before each event.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import uk.co.pridenia.replaycore.internal.modern.mcc.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcc.PayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.mcc.PlayerExemptions;

public final class ModernAnvilListener implements Listener {

    private static final int PAYLOAD_BYTES = 512;
    /**
     * Raw slot numbers start with the top inventory, so in an anvil view 0 and 1 are the inputs
     * and 2 is the output; comparing getRawSlot() with this keeps clicks in the player's own
     * inventory from matching.
     */
    private static final int ANVIL_RESULT_SLOT = 2;

    /**
     * Yields null when the running server's Material has no constant of that name, so the anvil
     * variants below need no compile-time reference.
     */
    private static Material materialOrNull(String name) {
        try {
            return Material.valueOf(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static final Material CHIPPED_ANVIL = materialOrNull("CHIPPED_ANVIL");
    private static final Material DAMAGED_ANVIL = materialOrNull("DAMAGED_ANVIL");

    private static final int MAX_RENAME_CHARS = 64;

    /**
     * Looked up once at class initialisation; null when that class or method is absent at runtime,
     * which sends repairCost to the inventory's own getter.
     */
    private static java.lang.reflect.Method resolveAnvilViewRepairCost() {
        try {
            return Class.forName("org.bukkit.inventory.view.AnvilView").getMethod("getRepairCost");
        } catch (Throwable ignored) {

            return null;
        }
    }

    private static final java.lang.reflect.Method ANVIL_VIEW_GET_REPAIR_COST = resolveAnvilViewRepairCost();

    private final EventSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * One writer per thread, reused across events rather than allocated each time.
     */
    private final ThreadLocal<PayloadWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new PayloadWriter(PAYLOAD_BYTES));

    public ModernAnvilListener(final EventSink sink, final Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    /**
     * A null sink or arena is rejected; a null exemption set becomes an empty one, so suppressed()
     * needs no null check on it.
     */
    public ModernAnvilListener(final EventSink sink, final Arena arena,
                               final boolean excludeVanished, final PlayerExemptions exempt) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exempt != null ? exempt : new PlayerExemptions();
    }

    /**
     * True for exempt players, or for vanished players when excludeVanished is set; a null player
     * is never suppressed.
     */
    private boolean suppressed(final org.bukkit.entity.Player p) {
        if (p == null) return false;
        if (exemptPlayers.contains(p.getUniqueId())) return true;
        return excludeVanished && VanishUtil.isVanished(p);
    }

    /**
     * MONITOR with ignoreCancelled runs after other handlers and only for clicks left uncancelled,
     * so this records the outcome without altering the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(final InventoryClickEvent event) {
        try {
            final Inventory top = event.getView().getTopInventory();
            if (!(top instanceof AnvilInventory)) {
                return;
            }
            if (event.getRawSlot() != ANVIL_RESULT_SLOT) {
                return;
            }
            final AnvilInventory anvil = (AnvilInventory) top;
            final ItemStack result = anvil.getItem(ANVIL_RESULT_SLOT);
            if (result == null || result.getType() == Material.AIR) {
                return;
            }

            final HumanEntity clicker = event.getWhoClicked();
            if (!(clicker instanceof org.bukkit.entity.Player)) {
                return;
            }
            final org.bukkit.entity.Player player = (org.bukkit.entity.Player) clicker;
            if (!isInArena(player.getLocation())) {
                return;
            }
            if (suppressed(player)) {
                return;
            }

            final ItemStack left = anvil.getItem(0);
            final ItemStack right = anvil.getItem(1);
            final boolean hadLeft = isPresent(left);
            final boolean hadRight = isPresent(right);

            // A left input is required; a missing right input is allowed and later classifies the
            // click as a rename.
            if (!hadLeft) {
                return;
            }

            final String op = operation(left, right, result, hadRight);
            final int cost = repairCost(event.getView(), anvil);

            final PayloadWriter w = payload()
                    .put("player", player.getUniqueId())
                    .put("op", op)
                    .put("cost", cost);
            // Ids are written only for present stacks, so right_id is absent for renames.
            appendItemId(w, "left_id", left);
            appendItemId(w, "right_id", right);
            appendItemId(w, "out_id", result);
            appendRenameText(w, result);
            // anvil use event
            emit(69, player.getEntityId(), w);
        } catch (Throwable t) {
            // Failures are reported here instead of propagating out of the handler.
            ErrorLog.report("ModernAnvilListener#onInventoryClick", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(final EntityDamageEvent event) {
        try {
            // Only falling-block damage passes; the checks below confirm the damager is a
            // FallingBlock carrying an anvil material.
            if (event.getCause() != EntityDamageEvent.DamageCause.FALLING_BLOCK) {
                return;
            }
            if (!(event instanceof EntityDamageByEntityEvent)) {
                return;
            }
            final EntityDamageByEntityEvent byEntity = (EntityDamageByEntityEvent) event;
            final org.bukkit.entity.Entity damager = byEntity.getDamager();
            if (!(damager instanceof FallingBlock)) {
                return;
            }
            final FallingBlock falling = (FallingBlock) damager;
            if (!isAnvil(falling.getBlockData().getMaterial())) {
                return;
            }

            final org.bukkit.entity.Entity victim = byEntity.getEntity();
            if (!isInArena(victim.getLocation())) {
                return;
            }

            final PayloadWriter w = payload()
                    .put("victim_id", victim.getEntityId())
                    .put("damage", event.getDamage())
                    .put("final_damage", event.getFinalDamage())
                    .put("fall_distance", falling.getFallDistance())
                    .put("entity_type", victim.getType().name());

            // Every arena victim is recorded; suppression only decides whether a player's UUID is
            // added, so an exempt player still appears by entity id.
            if (victim instanceof org.bukkit.entity.Player && !suppressed((org.bukkit.entity.Player) victim)) {
                w.put("victim", ((org.bukkit.entity.Player) victim).getUniqueId());
            }

            // The position is the falling block's, not the victim's.
            final Location impact = falling.getLocation();
            w.put("x", impact.getX())
             .put("y", impact.getY())
             .put("z", impact.getZ());
            // falling anvil hit event
            emit(70, victim.getEntityId(), w);
        } catch (Throwable t) {
            ErrorLog.report("ModernAnvilListener#onEntityDamage", t);
        }
    }

    /**
     * Uses the view-level cost when the reflected method exists and returns an Integer; a missing
     * method, a failed call or another return type falls back to AnvilInventory.getRepairCost.
     */
    private static int repairCost(final org.bukkit.inventory.InventoryView view,
                                  final AnvilInventory anvil) {
        final java.lang.reflect.Method m = ANVIL_VIEW_GET_REPAIR_COST;
        if (m != null && view != null) {
            try {
                final Object cost = m.invoke(view);
                if (cost instanceof Integer) {
                    return (Integer) cost;
                }
            } catch (Throwable ignored) {

            }
        }

        return anvil.getRepairCost();
    }

    /**
     * Classifies by types alone: no right input gives rename; same-type inputs give unit_repair
     * when the output keeps that type, e.g. sword plus sword yielding sword, else combine;
     * differing input types always give combine.
     */
    private static String operation(final ItemStack left, final ItemStack right,
                                    final ItemStack result, final boolean hadRight) {
        if (!hadRight) {
            return "rename";
        }
        if (right != null && left != null && right.getType() == left.getType()) {
            return (left.getType() == result.getType()) ? "unit_repair" : "combine";
        }
        return "combine";
    }

    private void appendItemId(final PayloadWriter w, final String key, final ItemStack stack) {
        if (!isPresent(stack)) {
            return;
        }
        w.put(key, stack.getType().getKey().asString());
    }

    /**
     * Writes out_name only when the display name flattens to non-empty text, passing
     * MAX_RENAME_CHARS to the writer's limited put.
     */
    private void appendRenameText(final PayloadWriter w, final ItemStack result) {
        if (result == null) {
            return;
        }
        final ItemMeta meta = result.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }
        final String name = plainDisplayName(meta);
        if (name.isEmpty()) {
            return;
        }
        w.put("out_name", name, MAX_RENAME_CHARS);
    }

    /**
     * Uses the Adventure display name as plain text; if that call throws, the legacy string getter
     * is used, and null becomes an empty string.
     */
    private static String plainDisplayName(final ItemMeta meta) {
        try {
            final Component display = meta.displayName();
            if (display == null) {
                return "";
            }
            return PlainTextComponentSerializer.plainText().serialize(display);
        } catch (Throwable ignored) {

            final String legacy = meta.getDisplayName();
            return legacy == null ? "" : legacy;
        }
    }

    /**
     * Present means non-null, not AIR and a positive amount.
     */
    private static boolean isPresent(final ItemStack stack) {
        return stack != null && stack.getType() != Material.AIR && stack.getAmount() > 0;
    }

    /**
     * Chipped and damaged variants match only when they resolved at class load.
     */
    private static boolean isAnvil(final Material material) {
        return material == Material.ANVIL
                || (CHIPPED_ANVIL != null && material == CHIPPED_ANVIL)
                || (DAMAGED_ANVIL != null && material == DAMAGED_ANVIL);
    }

    private PayloadWriter payload() {
        return payloadBuffer.get().reset();
    }

    private void emit(final int eventId, final int attackerId, final PayloadWriter w) {
        sink.send(eventId, attackerId, w.bytes(), w.length());
    }

    /**
     * A null location or world fails; otherwise the world name must equal the arena's and the
     * coordinates must pass arena.contains.
     */
    private boolean isInArena(final Location location) {
        if (location == null) {
            return false;
        }
        final org.bukkit.World world = location.getWorld();
        if (world == null || !arena.getWorldName().equals(world.getName())) {
            return false;
        }
        return arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
