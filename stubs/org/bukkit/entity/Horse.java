// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.inventory.HorseInventory;

/** A horse; before 1.11 donkeys, mules and the undead horses are horses too, told apart by variant. */
public interface Horse extends AbstractHorse, Ageable {

    /** The kind of horse (pre-1.11). */
    enum Variant {
        HORSE, DONKEY, MULE, UNDEAD_HORSE, SKELETON_HORSE
    }

    /** The coat colour. */
    enum Color {
        WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN
    }

    /** The markings. */
    enum Style {
        NONE, WHITE, WHITEFIELD, WHITE_DOTS, BLACK_DOTS
    }

    Variant getVariant();

    Color getColor();

    Style getStyle();

    HorseInventory getInventory();
}
