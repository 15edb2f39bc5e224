// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

/** The legacy section-sign colour and format codes; {@code toString()} gives the code to put in text. */
public enum ChatColor {
    DARK_AQUA('3'),
    GOLD('6'),
    DARK_GRAY('8'),
    GRAY('7'),
    AQUA('b'),
    RED('c'),
    YELLOW('e'),
    WHITE('f'),
    UNDERLINE('n');

    private final char code;

    ChatColor(final char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
