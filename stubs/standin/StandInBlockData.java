// Stand-in of the Paper server for this project's tests and runs: the data of one block.
package standin;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * A block's material plus its state properties, kept as the bracketed text a command writes,
 * e.g. {@code facing=north,half=bottom} (empty for a block without properties).
 */
public final class StandInBlockData implements BlockData {

    private final Material material;
    private final String properties;

    public StandInBlockData(final Material material, final String properties) {
        this.material = material;
        this.properties = properties == null ? "" : properties;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        final String key = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        return properties.isEmpty() ? key : key + "[" + properties + "]";
    }

    @Override
    public String getAsString(final boolean hideUnspecified) {
        // Every property kept here was set explicitly, so both forms are the same.
        return getAsString();
    }

    @Override
    public BlockData clone() {
        return new StandInBlockData(material, properties);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof StandInBlockData
                && ((StandInBlockData) other).material == material
                && ((StandInBlockData) other).properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
