// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.potion;

/** An active potion effect: type, duration, amplifier. */
public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(final PotionEffectType type, final int duration, final int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    /** Ticks left. */
    public int getDuration() {
        return duration;
    }

    /** The level minus one. */
    public int getAmplifier() {
        return amplifier;
    }
}
