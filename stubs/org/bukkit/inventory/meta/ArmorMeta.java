// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

/** Meta of an armour piece: its trim. */
public interface ArmorMeta extends ItemMeta {

    boolean hasTrim();

    /** The trim, or {@code null}. */
    ArmorTrim getTrim();
}
