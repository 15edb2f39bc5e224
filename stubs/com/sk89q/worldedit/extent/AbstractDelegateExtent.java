// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockStateHolder;

/** An extent that passes every write on to the extent it wraps; subclasses watch or alter writes. */
public class AbstractDelegateExtent implements Extent {

    private final Extent extent;

    protected AbstractDelegateExtent(final Extent extent) {
        if (extent == null) {
            throw new IllegalArgumentException("extent must not be null");
        }
        this.extent = extent;
    }

    @Override
    public <T extends BlockStateHolder<T>> boolean setBlock(final BlockVector3 position, final T block)
            throws WorldEditException {
        return extent.setBlock(position, block);
    }
}
