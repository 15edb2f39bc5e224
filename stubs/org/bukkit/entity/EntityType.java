// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** The kinds of entity. */
public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, SLIME, VILLAGER,
    PIG, SHEEP, COW, WOLF, OCELOT, RABBIT, HORSE,
    ARMOR_STAND, ITEM_FRAME, DROPPED_ITEM, EXPERIENCE_ORB, FALLING_BLOCK, PRIMED_TNT,
    ARROW, SNOWBALL, EGG, ENDER_PEARL, SPLASH_POTION, FISHING_HOOK, AREA_EFFECT_CLOUD,
    UNKNOWN;

    /** The {@code minecraft:} key, e.g. {@code minecraft:armor_stand}. */
    public org.bukkit.NamespacedKey getKey() {
        return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }

    /** Paper's Adventure form of {@link #getKey()}. */
    public net.kyori.adventure.key.Key key() {
        return net.kyori.adventure.key.Key.key(getKey().getNamespace(), getKey().getKey());
    }
}
