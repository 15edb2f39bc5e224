// Stand-in of the FastAsyncWorldEdit API for this project's tests and runs: no FAWE package resolves.
package com.fastasyncworldedit.core.queue;

/** A chunk being edited. */
public interface IChunk {

    /** The chunk's X (block X divided by 16). */
    int getX();

    /** The chunk's Z (block Z divided by 16). */
    int getZ();
}
