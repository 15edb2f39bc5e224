// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

/** An RGB colour (leather armour, fireworks, potions). */
public final class Color {

    private final int red;
    private final int green;
    private final int blue;

    private Color(final int red, final int green, final int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** The colour with the given 0-255 components. */
    public static Color fromRGB(final int red, final int green, final int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("component out of 0-255: " + red + "," + green + "," + blue);
        }
        return new Color(red, green, blue);
    }

    /** The colour as {@code 0xRRGGBB}. */
    public int asRGB() {
        return (red << 16) | (green << 8) | blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    /** The colour as {@code 0xAARRGGBB}, fully opaque. */
    public int asARGB() {
        return 0xFF000000 | asRGB();
    }
}
