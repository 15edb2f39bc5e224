// Stand-in of the FastAsyncWorldEdit API for this project's tests and runs: no FAWE package resolves.
package com.fastasyncworldedit.core.extent.processor;

/** What a batch processor does to the chunks it is handed. */
public enum ProcessorScope {
    /** Only reads the blocks being set; changes nothing. */
    READING_BLOCKS
}
