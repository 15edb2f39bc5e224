// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.potion.PotionEffect;

/** A thrown splash or lingering potion. */
public interface ThrownPotion extends Projectile {

    /** The effects it applies where it lands. */
    Collection<PotionEffect> getEffects();
}
