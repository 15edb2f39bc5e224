/*
 * Keeps a UuidTickCache entry for each player who starts drawing a bow or eating or drinking,
 * holding the item kind and its total ticks. A right click that is allowed to use the held item
 * classifies the item and stores the entry under the player's UUID. Consuming, shooting a bow,
 * changing the held slot, quitting or dying removes it. Every handler runs at MONITOR and passes
 * any Throwable to ReplayLog instead of letting it propagate.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.Event;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import uk.co.pridenia.replaycore.internal.legacy.ItemKinds;

final class LegacyItemUseListener implements Listener {

    private final UuidTickCache tracker;

    LegacyItemUseListener(UuidTickCache tracker) {
        if (tracker == null) {
            throw new IllegalArgumentException("tracker must not be null");
        }
        this.tracker = tracker;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInteract(PlayerInteractEvent event) {
        try {
            Action action = event.getAction();
            // Left clicks and physical actions (such as pressure plates) never start a use.
            if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
                return;
            }
            // A denied item use starts nothing, even when the event itself is not cancelled.
            if (event.useItemInHand() == Event.Result.DENY) {
                return;
            }
            Player player = event.getPlayer();
            // heldItem gives null when getItemInHand throws, so an empty hand and a failed read
            // both end here.
            ItemStack item = heldItem(player);
            if (item == null) {
                return;
            }
            Material material = item.getType();
            // An empty hand reports AIR, which cannot be used.
            if (material == null || material == Material.AIR) {
                return;
            }
            int kind = classifyHeld(player, material);
            if (kind == ItemKinds.KIND_NONE) {
                return;
            }
            // totalFor gives 20 ticks for a bow and 32 for food or drink.
            int totalTicks = totalFor(kind);
            tracker.put(player.getUniqueId(), kind, totalTicks);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyItemUseListener#onPlayerInteract", t);
        }
    }

    /**
     * A cancelled consumption keeps the entry, since the player can still be holding the item.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerItemConsume(PlayerItemConsumeEvent event) {
        try {
            tracker.remove(event.getPlayer().getUniqueId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyItemUseListener#onPlayerItemConsume", t);
        }
    }

    /**
     * Shooters that are not players have no entry, so they are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityShootBow(EntityShootBowEvent event) {
        try {
            if (event.getEntity() instanceof Player) {
                tracker.remove(((Player) event.getEntity()).getUniqueId());
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyItemUseListener#onEntityShootBow", t);
        }
    }

    /**
     * Changing the hotbar slot ends the tracked use whatever the new item is.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        try {
            tracker.remove(event.getPlayer().getUniqueId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyItemUseListener#onPlayerItemHeld", t);
        }
    }

    /**
     * No ignoreCancelled here or on death, so the entry is removed every time these events fire.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            tracker.remove(event.getPlayer().getUniqueId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyItemUseListener#onPlayerQuit", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        try {
            Player player = event.getEntity();
            if (player != null) {
                tracker.remove(player.getUniqueId());
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyItemUseListener#onPlayerDeath", t);
        }
    }

    /**
     * A bow is matched by its material and still needs canDrawBow. Every other material is
     * classified by its enum name through ItemKinds.kindOf.
     */
    private static int classifyHeld(Player player, Material held) {
        if (held == Material.BOW) {
            return canDrawBow(player) ? ItemKinds.KIND_BOW : ItemKinds.KIND_NONE;
        }
        String name = held.name();
        int itemKind = ItemKinds.kindOf(name);
        // Only item kinds 3 and 4 have a use animation worth tracking
        if (itemKind != ItemKinds.KIND_FOOD && itemKind != ItemKinds.KIND_DRINK) {
            return ItemKinds.KIND_NONE;
        }
        return itemKind;
    }

    /**
     * Three checks in order: creative mode, any arrow in the inventory, then an ARROW_INFINITE
     * enchantment on the held item. A survival player with no arrows who holds an item with that
     * enchantment gets true. If reading the game mode fails, the later checks still run; if a
     * later check fails, the result is false.
     */
    private static boolean canDrawBow(Player player) {
        try {
            if (player.getGameMode() == GameMode.CREATIVE) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            PlayerInventory inventory = player.getInventory();
            if (inventory == null) {
                return false;
            }
            if (inventory.contains(Material.ARROW)) {
                return true;
            }
        } catch (Throwable ignored) {
            return false;
        }
        try {
            ItemStack held = heldItem(player);
            return held != null && held.containsEnchantment(Enchantment.ARROW_INFINITE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the single-hand getItemInHand, and any failure becomes null.
     */
    private static ItemStack heldItem(Player player) {
        try {
            return player.getItemInHand();
        } catch (Throwable t) {
            return null;
        }
    }

    private static int totalFor(int kind) {
        return kind == ItemKinds.KIND_BOW ? 20 : 32;
    }

}
