// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/** Meta of a potion, splash/lingering potion or tipped arrow. */
public interface PotionMeta extends ItemMeta {

    /** The base potion, or {@code null}. */
    PotionType getBasePotionType();

    boolean hasCustomEffects();

    List<PotionEffect> getCustomEffects();

    boolean hasColor();

    Color getColor();
}
