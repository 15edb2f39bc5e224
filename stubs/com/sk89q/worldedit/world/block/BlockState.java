// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit.world.block;

/**
 * A block type with property values. Each state made is numbered in {@link BlockTypesCache#states},
 * the number chunk sections hold for it.
 */
public final class BlockState implements BlockStateHolder<BlockState> {

    private final BlockType type;
    private final String properties;

    /**
     * @param properties the property values as {@code key=value} pairs joined by commas, or empty
     */
    public BlockState(final BlockType type, final String properties) {
        if (type == null) {
            throw new IllegalArgumentException("type must not be null");
        }
        this.type = type;
        this.properties = properties == null ? "" : properties;
        BlockTypesCache.add(this);
    }

    @Override
    public String getAsString() {
        return properties.isEmpty() ? type.id() : type.id() + "[" + properties + "]";
    }

    @Override
    public BlockType getBlockType() {
        return type;
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
