// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta.components;

import java.util.List;
import org.bukkit.Color;

/** The custom model data of an item: floats, flags, strings and colours. */
public interface CustomModelDataComponent {

    List<Float> getFloats();

    List<Boolean> getFlags();

    List<String> getStrings();

    List<Color> getColors();
}
