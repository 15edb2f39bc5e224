/*
 * Records two anvil events inside the arena. A click on an anvil's result slot is emitted as op
 * 69, keyed by the player's entity id. Damage from a falling anvil block is emitted as op 70,
 * keyed by the victim's entity id. Both handlers take the calling thread's ae builder through
 * payload(), add key/value pairs, and pass its b() and c() to sink.a. Materials and the
 * repair-cost method that may be missing on the running server are looked up once when the class
 * loads, with fallbacks when they are absent.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import uk.co.pridenia.replaycore.internal.modern.mcb.ae;
import uk.co.pridenia.replaycore.internal.modern.mcb.by;
import uk.co.pridenia.replaycore.internal.modern.mcb.c;

/**
 * Anvil capture via {@link InventoryClickEvent} (op 69) and
 * falling-anvil {@link EntityDamageEvent} (op 70).
 */
public final class ModernAnvilListener implements Listener {

    /**
     * Size passed to each thread's ae builder.
     */
    private static final int PAYLOAD_BYTES = 512;
    /**
     * In raw slot numbering the anvil's inputs are 0 and 1 and its output is 2; a click on any
     * other slot is ignored.
     */
    private static final int ANVIL_RESULT_SLOT = 2;
    /**
     * Material.valueOf throws for names the running enum lacks, so these stay null and isAnvil
     * skips them.
     */
    private static final Material CHIPPED_ANVIL = materialOrNull("CHIPPED_ANVIL");
    private static final Material DAMAGED_ANVIL = materialOrNull("DAMAGED_ANVIL");
    /**
     * Limit passed with out_name to ae.a.
     */
    private static final int MAX_RENAME_CHARS = 64;

    private static Material materialOrNull(String name) {
        try {
            return Material.valueOf(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null when the AnvilView class or its getRepairCost method is absent; repairCost then uses
     * AnvilInventory.getRepairCost.
     */
    private static final Method ANVIL_VIEW_GET_REPAIR_COST = resolveAnvilViewRepairCost();

    private final ah sink;
    private final c arena;

    private final boolean excludeVanished;

    private final by exemptPlayers;

    private static Method resolveAnvilViewRepairCost() {
        try {
            return Class.forName("org.bukkit.inventory.view.AnvilView")
                    .getMethod("getRepairCost");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * One builder per thread, so events on different threads never share one, while events on the
     * same thread reuse it.
     */
    private final ThreadLocal<ae> payloadBuffer =
            ThreadLocal.withInitial(() -> new ae(PAYLOAD_BYTES));

    /**
     * Vanished players are not excluded, and a new by instance is used for exemptions.
     */
    public ModernAnvilListener(ah sink, c arena) {
        this(sink, arena, false, new by());
    }

    public ModernAnvilListener(ah sink, c arena,
                               boolean excludeVanished, by exemptPlayers) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptPlayers == null
                ? new by() : exemptPlayers;
    }

    /**
     * A null player is never suppressed. An exempt UUID always is. The vanish check bx.a runs only
     * when excludeVanished is set.
     */
    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.a(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && bx.a(player);
    }

    /**
     * ignoreCancelled means cancelled clicks are not recorded. The checks run in order: anvil top
     * inventory, raw slot 2, non-air result, Player clicker, inside the arena, not suppressed,
     * left input present.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        try {
            Inventory top = event.getView().getTopInventory();
            if (!(top instanceof AnvilInventory anvil)) {
                return;
            }
            if (event.getRawSlot() != ANVIL_RESULT_SLOT) {
                return;
            }
            ItemStack out = anvil.getItem(ANVIL_RESULT_SLOT);
            if (out == null || out.getType() == Material.AIR) {
                return;
            }
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            if (!isInArena(player.getLocation())) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            ItemStack left = anvil.getItem(0);
            ItemStack right = anvil.getItem(1);
            boolean leftPresent = isPresent(left);
            boolean rightPresent = isPresent(right);
            // operation relies on a present left input, so clicks without one are dropped.
            if (!leftPresent) {
                return;
            }

            ae payload = payload()
                    .a("player", player.getUniqueId())
                    .a("op", operation(left, right, out, rightPresent))
                    .a("cost", repairCost(event.getView(), anvil));
            // Ids are added only for present stacks, so a rename carries no right_id.
            appendItemId(payload, "left_id", left);
            appendItemId(payload, "right_id", right);
            appendItemId(payload, "out_id", out);
            appendRenameText(payload, out);
            emit(69,
                    player.getEntityId(), payload);
        } catch (Throwable t) {
            ac.a("ModernAnvilListener#onInventoryClick", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            if (event.getCause()
                    != EntityDamageEvent.DamageCause.FALLING_BLOCK) {
                return;
            }

            // The cause check comes first; only the by-entity subtype exposes the damager needed
            // to confirm a falling anvil.
            if (!(event instanceof EntityDamageByEntityEvent byEntity)) {
                return;
            }
            Entity damager = byEntity.getDamager();
            if (!(damager instanceof FallingBlock falling)) {
                return;
            }
            if (!isAnvil(falling.getBlockData().getMaterial())) {
                return;
            }
            Entity victim = event.getEntity();
            if (!isInArena(victim.getLocation())) {
                return;
            }

            ae payload = payload()
                    .a("victim_id", victim.getEntityId())
                    .a("damage", event.getDamage())
                    .a("final_damage", event.getFinalDamage())
                    .a("fall_distance", falling.getFallDistance())
                    .a("entity_type", victim.getType().name());
            // Damage to a suppressed player is still emitted, but without the victim UUID.
            if (victim instanceof Player victimPlayer
                    && !suppressed(victimPlayer)) {
                payload.a("victim", victimPlayer.getUniqueId());
            }
            // The coordinates are those of the falling block, not the victim.
            Location at = falling.getLocation();
            payload.a("x", at.getX())
                    .a("y", at.getY())
                    .a("z", at.getZ());
            emit(70,
                    victim.getEntityId(), payload);
        } catch (Throwable t) {
            ac.a("ModernAnvilListener#onEntityDamage", t);
        }
    }

    /**
     * Uses the reflective view method when it returns an Integer; any failure or other result type
     * falls through to the inventory's own getRepairCost.
     */
    private static int repairCost(InventoryView view, AnvilInventory inventory) {
        Method m = ANVIL_VIEW_GET_REPAIR_COST;
        if (m != null && view != null) {
            try {
                Object result = m.invoke(view);
                if (result instanceof Integer cost) {
                    return cost;
                }
            } catch (Throwable ignored) {
            }
        }
        return inventory.getRepairCost();
    }

    /**
     * With no right input the result is rename. With a right input of a different type it is
     * combine, for example a sword with a book. With both inputs the same type it is unit_repair
     * only if the output matches that type, for example sword plus sword giving a sword; otherwise
     * it is combine.
     */
    private static String operation(ItemStack left, ItemStack right,
                                    ItemStack out, boolean rightPresent) {
        if (!rightPresent) {
            return "rename";
        }
        if (right == null || left == null
                || right.getType() != left.getType()) {
            return "combine";
        }
        return left.getType() == out.getType()
                ? "unit_repair" : "combine";
    }

    private void appendItemId(ae payload, String key, ItemStack stack) {
        if (!isPresent(stack)) {
            return;
        }
        // Writes the namespaced key string, such as "minecraft:anvil".
        payload.a(key, stack.getType().getKey().asString());
    }

    private void appendRenameText(ae payload, ItemStack out) {
        if (out == null) {
            return;
        }
        ItemMeta meta = out.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }
        String name = plainDisplayName(meta);
        if (name.isEmpty()) {
            return;
        }
        payload.a("out_name", name, MAX_RENAME_CHARS);
    }

    /**
     * Prefers the Adventure display name flattened to plain text. If that call throws, it falls
     * back to the legacy string from getDisplayName, which may still hold section-sign colour
     * codes.
     */
    private static String plainDisplayName(ItemMeta meta) {
        try {
            Component display = meta.displayName();
            if (display == null) {
                return "";
            }
            return PlainTextComponentSerializer.plainText()
                    .serialize(display);
        } catch (Throwable t) {
            String legacy = meta.getDisplayName();
            return legacy == null ? "" : legacy;
        }
    }

    /**
     * Null, AIR and a non-positive amount all count as empty.
     */
    private static boolean isPresent(ItemStack stack) {
        return stack != null
                && stack.getType() != Material.AIR
                && stack.getAmount() > 0;
    }

    private static boolean isAnvil(Material material) {
        return material == Material.ANVIL
                || (CHIPPED_ANVIL != null
                    && material == CHIPPED_ANVIL)
                || (DAMAGED_ANVIL != null
                    && material == DAMAGED_ANVIL);
    }

    private ae payload() {
        return payloadBuffer.get().a();
    }

    private void emit(int op, int entityId, ae builder) {
        sink.a(op, entityId, builder.b(), builder.c());
    }

    /**
     * False for a null location or world. Otherwise the world name must equal arena.a() and
     * arena.a(x, y, z) must return true.
     */
    private boolean isInArena(Location location) {
        return location != null
                && location.getWorld() != null
                && arena.a().equals(location.getWorld().getName())
                && arena.a(location.getX(), location.getY(), location.getZ());
    }
}
