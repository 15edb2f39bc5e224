// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit.math;

/** A block position. */
public record BlockVector3(int x, int y, int z) {
}
