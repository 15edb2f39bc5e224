// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

/** An armour stand. */
public interface ArmorStand extends LivingEntity {

    ItemStack getItemInHand();

    ItemStack getHelmet();

    EulerAngle getHeadPose();

    boolean hasArms();

    boolean isSmall();

    boolean isMarker();

    boolean isVisible();

    EulerAngle getBodyPose();

    EulerAngle getLeftArmPose();

    EulerAngle getRightArmPose();

    EulerAngle getLeftLegPose();

    EulerAngle getRightLegPose();

    boolean hasBasePlate();
}
