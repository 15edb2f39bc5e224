// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta.trim;

/** The trim of an armour piece: a material and a pattern. */
public class ArmorTrim {

    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(final TrimMaterial material, final TrimPattern pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public TrimMaterial getMaterial() {
        return material;
    }

    public TrimPattern getPattern() {
        return pattern;
    }
}
