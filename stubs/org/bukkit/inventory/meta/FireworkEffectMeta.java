// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

/** Meta of a firework star. */
public interface FireworkEffectMeta extends ItemMeta {

    boolean hasEffect();

    FireworkEffect getEffect();
}
