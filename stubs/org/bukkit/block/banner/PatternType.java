// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.banner;

/** The shapes a banner layer can have, with the short identifier the game stores. */
public enum PatternType implements org.bukkit.Keyed {
    BASE("b"),
    STRIPE_BOTTOM("bs"),
    STRIPE_TOP("ts"),
    STRIPE_LEFT("ls"),
    STRIPE_RIGHT("rs"),
    STRIPE_CENTER("cs"),
    CROSS("cr"),
    BORDER("bo"),
    CREEPER("cre"),
    SKULL("sku"),
    FLOWER("flo");

    private final String identifier;

    PatternType(final String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The {@code minecraft:} key, e.g. {@code minecraft:stripe_bottom}. */
    @Override
    public org.bukkit.NamespacedKey getKey() {
        return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }
}
