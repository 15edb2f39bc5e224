// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.enchantments;

/** An item enchantment. */
public final class Enchantment {

    /** Unbreaking, under its pre-1.20.5 constant name (the one the menu code uses for a glint). */
    public static final Enchantment DURABILITY = new Enchantment("unbreaking", "DURABILITY");

    public static final Enchantment KNOCKBACK = new Enchantment("knockback", "KNOCKBACK");

    /** Infinity, under its pre-1.20.5 constant name. */
    public static final Enchantment ARROW_INFINITE = new Enchantment("infinity", "ARROW_INFINITE");

    private final String key;
    private final String name;

    private Enchantment(final String key, final String name) {
        this.key = key;
        this.name = name;
    }

    /** The legacy constant name, e.g. {@code DURABILITY}. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return key;
    }

    /** The {@code minecraft:} key, e.g. {@code minecraft:unbreaking}. */
    public org.bukkit.NamespacedKey getKey() {
        return org.bukkit.NamespacedKey.minecraft(key);
    }
}
