// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;

/** A banner item's base colour and patterns. */
public interface BannerMeta extends ItemMeta {

    DyeColor getBaseColor();

    List<Pattern> getPatterns();
}
