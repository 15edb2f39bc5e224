// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.enchantments;

/** An item enchantment. */
public final class Enchantment {

    /** Unbreaking, under its pre-1.20.5 constant name (the one the menu code uses for a glint). */
    public static final Enchantment DURABILITY = new Enchantment("unbreaking");

    private final String key;

    private Enchantment(final String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
