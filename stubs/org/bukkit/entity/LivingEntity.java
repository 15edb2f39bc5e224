// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** An entity with health: a mob or a player. */
public interface LivingEntity extends Entity, ProjectileSource {

    double getHealth();

    double getMaxHealth();

    /** The height of the eyes above the feet. */
    double getEyeHeight();

    Location getEyeLocation();

    /** What it wears and holds, or {@code null} for mobs without equipment. */
    EntityEquipment getEquipment();

    /** Ticks of air left under water. */
    int getRemainingAir();

    int getMaximumAir();

    /** The player who last hurt it to death, or {@code null}. */
    Player getKiller();

    Collection<PotionEffect> getActivePotionEffects();

    /** The yaw of the body, which lags behind the head. */
    float getBodyYaw();

    boolean isInvisible();

    /** Extra health from absorption. */
    double getAbsorptionAmount();

    /** Whether an item is being used (a bow drawn, food eaten, a shield raised). */
    boolean hasActiveItem();

    /** The item being used, or an empty stack. */
    ItemStack getActiveItem();

    /** The hand holding the item in use. */
    EquipmentSlot getActiveItemHand();

    /** Ticks of use left. */
    int getActiveItemRemainingTime();

    /** Ticks the item has been used for. */
    int getActiveItemUsedTime();

    boolean isHandRaised();

    /** Whether the entity is spinning from a riptide trident. */
    boolean isRiptiding();
}
