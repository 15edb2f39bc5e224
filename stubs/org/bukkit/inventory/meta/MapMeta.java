// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.bukkit.map.MapView;

/** Meta of a filled map. */
public interface MapMeta extends ItemMeta {

    boolean hasColor();

    /** The tint of the map item, or {@code null}. */
    Color getColor();

    /** The map shown, or {@code null}. */
    MapView getMapView();
}
