// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block;

import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;

/** A banner's state: base colour and patterns. */
public interface Banner extends BlockState {

    DyeColor getBaseColor();

    /** The layers, bottom first. */
    List<Pattern> getPatterns();
}
