// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.NamespacedKey;
import org.bukkit.Color;

/** A kind of potion effect, under its legacy constant name. */
public final class PotionEffectType {

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED", false);
    public static final PotionEffectType SLOW = new PotionEffectType("SLOW", false);
    public static final PotionEffectType HEAL = new PotionEffectType("HEAL", true);
    public static final PotionEffectType HARM = new PotionEffectType("HARM", true);
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION", false);
    public static final PotionEffectType POISON = new PotionEffectType("POISON", false);

    private final String name;
    private final boolean instant;

    private PotionEffectType(final String name, final boolean instant) {
        this.name = name;
        this.instant = instant;
    }

    /** The legacy constant name, e.g. {@code SLOW}. */
    public String getName() {
        return name;
    }

    /** Whether the effect acts at once (healing, harming) rather than over time. */
    public boolean isInstant() {
        return instant;
    }

    /** The namespaced key of the effect, e.g. {@code minecraft:slowness}. */
    public NamespacedKey getKey() {
        switch (name) {
            case "SLOW":
                return NamespacedKey.minecraft("slowness");
            case "HEAL":
                return NamespacedKey.minecraft("instant_health");
            case "HARM":
                return NamespacedKey.minecraft("instant_damage");
            default:
                return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        }
    }

    /** The particle colour of the effect. */
    public Color getColor() {
        switch (name) {
            case "SPEED":
                return Color.fromRGB(0x33, 0xEB, 0xFF);
            case "SLOW":
                return Color.fromRGB(0x8B, 0xAF, 0xE0);
            case "HEAL":
                return Color.fromRGB(0xF8, 0x24, 0x23);
            case "HARM":
                return Color.fromRGB(0xA9, 0x65, 0x6A);
            case "REGENERATION":
                return Color.fromRGB(0xCD, 0x5C, 0xAB);
            default:
                return Color.fromRGB(0x87, 0xA3, 0x63);
        }
    }
}
