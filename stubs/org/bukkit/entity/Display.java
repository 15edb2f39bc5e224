// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

/** A display entity (block, item or text display). */
public interface Display extends Entity {

    /** How a display turns to face the viewer. */
    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    /** The block and sky light a display is drawn with. */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(final int blockLight, final int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("light levels are 0-15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }
    }

    Transformation getTransformation();

    Billboard getBillboard();

    /** The light override, or {@code null} to use the light where the display stands. */
    Brightness getBrightness();

    int getInterpolationDuration();

    int getInterpolationDelay();
}
