// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.potion;

import java.util.List;

/** The base types of brewed potions. */
public enum PotionType {
    WATER(),
    SWIFTNESS(new PotionEffect(PotionEffectType.SPEED, 3600, 0)),
    SLOWNESS(new PotionEffect(PotionEffectType.SLOW, 1800, 0)),
    HEALING(new PotionEffect(PotionEffectType.HEAL, 1, 0)),
    HARMING(new PotionEffect(PotionEffectType.HARM, 1, 0)),
    REGENERATION(new PotionEffect(PotionEffectType.REGENERATION, 900, 0)),
    POISON(new PotionEffect(PotionEffectType.POISON, 900, 0));

    private final List<PotionEffect> effects;

    PotionType(final PotionEffect... effects) {
        this.effects = List.of(effects);
    }

    /** The effects a potion of this type gives. */
    public List<PotionEffect> getPotionEffects() {
        return effects;
    }
}
