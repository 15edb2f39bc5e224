// Stand-in of the FastAsyncWorldEdit API for this project's tests and runs: no FAWE package resolves.
package com.fastasyncworldedit.core.queue;

/** Reads a chunk's current blocks. */
public interface IChunkGet {
}
