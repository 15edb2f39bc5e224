// Stand-in of the FastAsyncWorldEdit API for this project's tests and runs: no FAWE package resolves.
package com.fastasyncworldedit.core.queue;

import com.fastasyncworldedit.core.extent.processor.ProcessorScope;
import com.sk89q.worldedit.extent.Extent;

/** Sees each chunk's batch of block sets before it is applied. */
public interface IBatchProcessor {

    /**
     * Handles the blocks {@code set} writes into {@code chunk}, whose current blocks {@code get} reads.
     *
     * @return the sets to apply, or {@code null} to drop them
     */
    IChunkSet processSet(IChunk chunk, IChunkGet get, IChunkSet set);

    /** The extent to write through in place of {@code child} (which it may just return). */
    Extent construct(Extent child);

    ProcessorScope getScope();
}
