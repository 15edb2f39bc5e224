// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import java.util.List;

/** The look of a firework explosion: its colours. */
public class FireworkEffect {

    private final List<Color> colors;

    public FireworkEffect(final List<Color> colors) {
        this.colors = List.copyOf(colors);
    }

    public List<Color> getColors() {
        return colors;
    }
}
