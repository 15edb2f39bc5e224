// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.banner;

import org.bukkit.DyeColor;

/** One layer of a banner: a dye colour and a pattern shape. */
public class Pattern {

    private final DyeColor color;
    private final PatternType pattern;

    public Pattern(final DyeColor color, final PatternType pattern) {
        this.color = color;
        this.pattern = pattern;
    }

    public DyeColor getColor() {
        return color;
    }

    public PatternType getPattern() {
        return pattern;
    }
}
