// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A human (a player) that can click in an inventory. */
public interface HumanEntity extends LivingEntity, AnimalTamer, org.bukkit.inventory.InventoryHolder {

    String getName();

    PlayerInventory getInventory();

    /** The item in the selected hotbar slot (pre-1.9 name; the main hand after). */
    ItemStack getItemInHand();

    GameMode getGameMode();

    boolean isBlocking();

    boolean isSleeping();

    /** How far the attack cooldown has recovered, 0 to 1. */
    float getAttackCooldown();
}
