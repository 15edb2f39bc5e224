// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import java.util.List;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

/** A lingering potion cloud. */
public interface AreaEffectCloud extends Entity {

    boolean hasCustomEffects();

    List<PotionEffect> getCustomEffects();

    /** Who made the cloud (the thrower of the potion), or {@code null}. */
    ProjectileSource getSource();
}
