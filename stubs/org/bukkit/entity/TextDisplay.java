// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

/** A display entity showing text. */
public interface TextDisplay extends Display {

    /** How lines of a text display are aligned. */
    enum TextAlignment {
        CENTER,
        LEFT,
        RIGHT
    }

    Component text();

    /** The text with legacy section-sign colour codes. */
    String getText();

    /** The background colour, or {@code null} for the default. */
    Color getBackgroundColor();

    /** The text opacity as a signed byte; -1 is fully opaque. */
    byte getTextOpacity();

    int getLineWidth();

    TextAlignment getAlignment();

    boolean isShadowed();

    boolean isSeeThrough();

    boolean isDefaultBackground();
}
