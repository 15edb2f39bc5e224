package uk.co.pridenia.replaycore.recorder.modern;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Records anvil activity inside the arena as discrete events:
 *
 * <ul>
 *   <li>type {@code 69} — a player takes the result out of an anvil's output slot. Payload:
 *       {@code player} / {@code op} / {@code cost} / {@code left_id} / {@code right_id} /
 *       {@code out_id} (+ {@code out_name} when the output carries a display name).</li>
 *   <li>type {@code 70} — an anvil-typed falling block damages an entity in the arena. Payload:
 *       {@code victim_id} / {@code damage} / {@code final_damage} / {@code fall_distance} /
 *       {@code entity_type} / {@code x y z} (+ {@code victim} when the victim is a player).</li>
 * </ul>
 *
 * <p>The repair cost is read from {@code AnvilView.getRepairCost()} when the server has it, found
 * by reflection once, and otherwise from {@link AnvilInventory#getRepairCost()}.</p>
 */
public final class ModernAnvilListener implements Listener {

    /** Capacity of the per-thread payload buffer. */
    private static final int PAYLOAD_BYTES = 512;

    /** Raw slot index of the anvil's output; slots 0 and 1 are the inputs. */
    private static final int ANVIL_RESULT_SLOT = 2;

    /** The chipped-anvil {@link Material}. Resolved once; null where absent. */
    private static final Material CHIPPED_ANVIL = materialOrNull("CHIPPED_ANVIL");

    /** The damaged-anvil {@link Material}. Resolved once; null where absent. */
    private static final Material DAMAGED_ANVIL = materialOrNull("DAMAGED_ANVIL");

    /** Cap on the recorded {@code out_name} text. */
    private static final int MAX_RENAME_CHARS = 64;

    /** Null-safe {@link Material#valueOf}. */
    private static Material materialOrNull(final String name) {
        // Material.valueOf throws for a name the running server does not define. Any failure
        // yields null, and isAnvil then skips that variant.
        try {
            return Material.valueOf(name);
        } catch (Throwable absent) {
            return null;
        }
    }

    /** {@code AnvilView.getRepairCost()}, or {@code null} where the server has no such class. */
    private static final Method ANVIL_VIEW_GET_REPAIR_COST = resolveAnvilViewRepairCost();

    private static Method resolveAnvilViewRepairCost() {
        try {
            // Looked up by name and reflection so this class still loads on servers without the
            // AnvilView API. The lookup runs once, at class initialisation.
            return Class.forName("org.bukkit.inventory.view.AnvilView").getMethod("getRepairCost");
        } catch (Throwable absentBeforeViewApi) {
            return null;
        }
    }

    private final RecordSink sink;
    private final Arena arena;
    /** Whether a vanished anvil user is left out of the recording. */
    private final boolean excludeVanished;
    /** Players exempt from this recorder; nothing is recorded for them. */
    private final PlayerExemptions exemptPlayers;

    /** Per-thread payload buffer — reset between events, no per-event allocation in steady-state. */
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
        ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

    /** Records vanished players and uses an empty exemption set. */
    public ModernAnvilListener(final RecordSink sink, final Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    /** Full constructor; a null exemption set means no exemptions. */
    public ModernAnvilListener(
        final RecordSink sink, final Arena arena,
        final boolean excludeVanished, final PlayerExemptions exemptPlayers) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptPlayers != null ? exemptPlayers : new PlayerExemptions();
    }

    /**
     * Whether nothing should be recorded for {@code player}: always for an exempt player, and for a
     * vanished one when {@code excludeVanished} is set.
     */
    private boolean suppressed(final Player player) {
        if (player == null) {
            // A null player is never suppressed.
            return false;
        }
        if (exemptPlayers.isExempt(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && RecordingFilters.isVanished(player);
    }

    // =================================================================
    // type 69 — inventory take (the anvil was used)
    // =================================================================

    /**
     * Fired when a player in the arena clicks the anvil's output slot while it holds an item.
     * Non-anvil inventories return immediately.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR,
                                    ignoreCancelled = true)
    public void onInventoryClick(final InventoryClickEvent event) {
        try {
            final Inventory topInventory = event.getView().getTopInventory();
            if (!(topInventory instanceof AnvilInventory)) {
                return;
            }
            // Only a click on the raw output slot counts as taking the anvil's result.
            if (event.getRawSlot() != ANVIL_RESULT_SLOT) {
                return;
            }
            final AnvilInventory anvil = (AnvilInventory) topInventory;
            // Read while the click event is being dispatched, so the slot holds what the click
            // found there.
            final ItemStack out = anvil.getItem(ANVIL_RESULT_SLOT);
            // An empty output means nothing was made.
            if (out == null || out.getType() == Material.AIR) {
                return;
            }
            if (!(event.getWhoClicked() instanceof Player)) {
                return;
            }
            final Player player = (Player) event.getWhoClicked();
            // The gate is the clicking player's position, not the anvil block's.
            if (!isInArena(player.getLocation())) {
                return;
            }
            if (suppressed(player)) {
                return;
            }

            final ItemStack left = anvil.getItem(0);
            final ItemStack right = anvil.getItem(1);
            final boolean hasLeft = isPresent(left);
            final boolean hasRight = isPresent(right);
            // A missing right input is allowed and classifies as a rename. A missing left input
            // drops the event.
            if (!hasLeft) {
                // Without a left input there is nothing to classify.
                return;
            }

            // The player, op and cost keys are always written. The id and name keys after them are
            // optional; a rename, for example, has no right_id.
            final LegacyEventWriter w = payload()
                .putUuid("player", player.getUniqueId())
                .putString("op", operation(left, right, out, hasRight))
                .putInt("cost", repairCost(event.getView(), anvil));
            appendItemId(w, "left_id", left);
            appendItemId(w, "right_id", right);
            appendItemId(w, "out_id", out);
            appendRenameText(w, out);
            emit(69, player.getEntityId(), w);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernAnvilListener#onInventoryClick", t);
        }
    }

    /**
     * The anvil's repair cost. Prefers {@code AnvilView.getRepairCost()}, called reflectively when
     * present; otherwise {@code AnvilInventory.getRepairCost()}.
     */
    private static int repairCost(final org.bukkit.inventory.InventoryView view,
            final AnvilInventory anvil) {
        final Method viewCost = ANVIL_VIEW_GET_REPAIR_COST;
        // The view accessor is used only when it was resolved and a view exists. A non-Integer
        // result or a reflective failure falls back to the inventory.
        if (viewCost != null && view != null) {
            try {
                final Object cost = viewCost.invoke(view);
                if (cost instanceof Integer) {
                    return (Integer) cost;
                }
            } catch (Throwable reflectionFailure) {
                // Fall through to the inventory's accessor.
            }
        }
        return anvil.getRepairCost();
    }

    /**
     * Classifies the operation: {@code "rename"} when there is no right input, {@code "unit_repair"}
     * when both inputs and the output share one material, and {@code "combine"} otherwise.
     */
    private static String operation(final ItemStack left, final ItemStack right,
            final ItemStack out, final boolean rightPresent) {
        // rightPresent comes from isPresent, so an air stack or a zero-amount right slot also
        // counts as a rename.
        if (!rightPresent) {
            return "rename";
        }
        // Examples: a diamond sword plus a diamond sword giving a diamond sword is "unit_repair".
        // A diamond sword plus a diamond is "combine", because the input types differ.
        if (right != null && left != null && right.getType() == left.getType()) {
            return left.getType() == out.getType() ? "unit_repair" : "combine";
        }
        return "combine";
    }

    /**
     * Appends the item's namespaced material id (e.g. {@code minecraft:iron_sword}) under {@code key}.
     * Skipped when the slot is empty.
     */
    private void appendItemId(final LegacyEventWriter w, final String key, final ItemStack item) {
        if (!isPresent(item)) {
            return;
        }
        // The namespaced key, for example minecraft:iron_sword.
        w.putString(key, item.getType().getKey().asString());
    }

    /**
     * Appends the output's display name as plain text under {@code out_name}, truncated to
     * {@value #MAX_RENAME_CHARS} characters. Skipped when there is no non-empty display name.
     */
    private void appendRenameText(final LegacyEventWriter w, final ItemStack out) {
        if (out == null) {
            return;
        }
        final ItemMeta meta = out.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }
        final String name = plainDisplayName(meta);
        // A display name whose plain text is empty, such as one made only of styling, is not
        // recorded.
        if (name.isEmpty()) {
            return;
        }
        w.putTruncated("out_name", name, MAX_RENAME_CHARS);
    }

    /**
     * The display name as plain text via Adventure; if that fails, the legacy string display name.
     * Never null.
     */
    private static String plainDisplayName(final ItemMeta meta) {
        try {
            final Component name = meta.displayName();
            return name == null ? "" : PlainTextComponentSerializer.plainText().serialize(name);
        } catch (Throwable adventureFailed) {
            final String legacy = meta.getDisplayName();
            return legacy == null ? "" : legacy;
        }
    }

    private static boolean isPresent(final ItemStack stack) {
        // A stack with amount 0 or less is treated as empty, just like air.
        return stack != null && stack.getType() != Material.AIR && stack.getAmount() > 0;
    }

    // =================================================================
    // type 70 — an anvil-typed falling block strikes an entity
    // =================================================================

    /**
     * Fired when an entity inside the arena takes {@link EntityDamageEvent.DamageCause#FALLING_BLOCK}
     * damage from a falling block whose material is an anvil variant. Carries the victim id, the raw
     * and final damage, the fall distance, the victim's entity type and the falling block's position.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR,
                                    ignoreCancelled = true)
    public void onEntityDamage(final EntityDamageEvent event) {
        try {
            // The cheapest test runs first, so non-falling-block damage leaves immediately.
            if (event.getCause() != EntityDamageEvent.DamageCause.FALLING_BLOCK) {
                return;
            }
            if (!(event instanceof EntityDamageByEntityEvent)) {
                return;
            }
            final Entity damager = ((EntityDamageByEntityEvent) event).getDamager();
            if (!(damager instanceof FallingBlock)) {
                return;
            }
            final FallingBlock anvil = (FallingBlock) damager;
            if (!isAnvil(anvil.getBlockData().getMaterial())) {
                return;
            }
            final Entity victim = event.getEntity();
            // The arena gate uses the victim's position, while the recorded x, y and z are the
            // falling block's.
            if (!isInArena(victim.getLocation())) {
                return;
            }

            final LegacyEventWriter w = payload()
                .putInt("victim_id", victim.getEntityId())
                .putDouble("damage", event.getDamage())
                .putDouble("final_damage", event.getFinalDamage())
                .putDouble("fall_distance", anvil.getFallDistance())
                .putString("entity_type", victim.getType().name());
            // A player victim's UUID is added unless that player is suppressed.
            if (victim instanceof Player && !suppressed((Player) victim)) {
                w.putUuid("victim", ((Player) victim).getUniqueId());
            }
            // The falling block's own position.
            final Location origin = anvil.getLocation();
            w.putDouble("x", origin.getX())
                .putDouble("y", origin.getY())
                .putDouble("z", origin.getZ());
            emit(70, victim.getEntityId(), w);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernAnvilListener#onEntityDamage", t);
        }
    }

    /** {@code true} for the anvil and its weathered variants (chipped / damaged). */
    private static boolean isAnvil(final Material material) {
        return material == Material.ANVIL
            || (CHIPPED_ANVIL != null && material == CHIPPED_ANVIL)
            || (DAMAGED_ANVIL != null && material == DAMAGED_ANVIL);
    }

    // =================================================================
    // helpers (arena gating, buffering, emit)
    // =================================================================

    /** The reused, cleared payload buffer for the current event. */
    private LegacyEventWriter payload() {
        // The buffer belongs to the current thread and is reused, so the next event on this thread
        // overwrites these bytes.
        return payloadBuffer.get().reset();
    }

    /** Hands the built payload to the sink as {@code (eventType, entityId, bytes, length)}. */
    private void emit(final int eventType, final int entityId, final LegacyEventWriter w) {
        // The position is passed as the length, so only the bytes written for this event count,
        // not the whole buffer.
        sink.writeFrame(eventType, entityId, w.getBuffer(), w.getPosition());
    }

    /** Whether the location is in the arena's world and inside its bounds; a null location never is. */
    private boolean isInArena(final Location loc) {
        return loc != null
            && loc.getWorld() != null
            && arena.worldName().equals(loc.getWorld().getName())
            && arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
