// Stand-in of the FastAsyncWorldEdit API for this project's tests and runs: no FAWE package resolves.
package com.fastasyncworldedit.core.queue;

/** The blocks an edit sets in one chunk, by 16-block-high section. */
public interface IChunkSet {

    /** The lowest section number (block Y divided by 16) this chunk can have. */
    int getMinSectionPosition();

    /** The highest section number this chunk can have. */
    int getMaxSectionPosition();

    /** Whether the edit sets anything in section {@code layer}. */
    boolean hasSection(int layer);

    /**
     * The 4096 block-state numbers of section {@code layer} (see {@code BlockTypesCache.states}),
     * 0 where nothing is set.
     */
    char[] load(int layer);
}
