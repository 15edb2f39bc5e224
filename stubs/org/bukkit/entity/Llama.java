// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.inventory.LlamaInventory;

/** A llama or trader llama. */
public interface Llama extends AbstractHorse {

    /** A llama's wool colour. */
    enum Color {
        CREAMY,
        WHITE,
        BROWN,
        GRAY
    }

    Color getColor();

    @Override
    LlamaInventory getInventory();
}
