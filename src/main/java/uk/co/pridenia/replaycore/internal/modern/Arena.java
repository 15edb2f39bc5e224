package uk.co.pridenia.replaycore.internal.modern;

/**
 * The recorded region of one world: an inclusive block cuboid plus a whole-world flag.
 *
 * <p>The flag is set by the eight-argument constructor (see {@link ArenaConfig}): a whole-world
 * or active-chunks region is not limited to its cuboid, so capture follows the players and the
 * loaded chunks instead of the bounds, and every world counts as a match world. The flag is what
 * the write-ahead log stores as {@link #isClosed()}, so a recovered arena is rebuilt with it.
 */
public final class Arena {

    private final String worldName;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private final boolean wholeWorld;

    /** A bounded region of one world. */
    public Arena(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this(worldName, minX, minY, minZ, maxX, maxY, maxZ, false);
    }

    /**
     * @param wholeWorld true when the region stands for the whole world (capture is not limited
     *                   to the cuboid)
     */
    public Arena(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                 boolean wholeWorld) {
        // A null world name becomes "", so name comparisons never throw.
        this.worldName = worldName == null ? "" : worldName;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.wholeWorld = wholeWorld;
    }

    /** The world this arena belongs to. */
    public String getWorldName() {
        return worldName;
    }

    public String worldName() {
        return worldName;
    }

    /** The arena's name, which is its world name. */
    public String name() {
        return worldName;
    }

    public String getName() {
        return worldName;
    }

    /** The world named in the replay manifest. */
    public String getPrimaryWorld() {
        return worldName;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getMaxZ() {
        return maxZ;
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }

    /** Chunk holding the minimum X block; the shift floors, so block -1 is chunk -1. */
    public int getMinChunkX() {
        return minX >> 4;
    }

    public int getMinChunkZ() {
        return minZ >> 4;
    }

    public int getMaxChunkX() {
        return maxX >> 4;
    }

    public int getMaxChunkZ() {
        return maxZ >> 4;
    }

    /** Origin chunk of the arena's baseline grid: its minimum chunk corner. */
    public int getOriginX() {
        return getMinChunkX();
    }

    public int getOriginZ() {
        return getMinChunkZ();
    }

    /** Whether the region stands for the whole world. */
    public boolean isWholeWorld() {
        return wholeWorld;
    }

    /** Whether capture is not limited to the cuboid (chunk bounds come from the loaded chunks). */
    public boolean isUnbounded() {
        return wholeWorld;
    }

    /** Whether the arena matches everything, so bounds checks by callers are skipped. */
    public boolean isMatchesAll() {
        return wholeWorld;
    }

    public boolean matchesAll() {
        return wholeWorld;
    }

    /** Whether any world counts as a match world; {@link #matchesWorld(String)} decides then. */
    public boolean anyWorld() {
        return wholeWorld;
    }

    /** Whether entities are found by scanning around players rather than over the cuboid. */
    public boolean usesPlayerScan() {
        return wholeWorld;
    }

    /** The whole-world flag as the write-ahead log stores it. */
    public boolean isClosed() {
        return wholeWorld;
    }

    /**
     * A whole-world arena matches every world; otherwise only its own world matches. A null name
     * never matches.
     */
    public boolean matchesWorld(String name) {
        if (name == null) {
            return false;
        }
        return wholeWorld || worldName.equals(name);
    }

    /** Whether the block at the given coordinates lies in the cuboid, bounds inclusive. */
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }

    /**
     * Whether the point lies in the cuboid. A block spans one unit, so the point x = maxX + 0.5
     * is inside and x = maxX + 1 is not.
     */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX + 1.0
                && y >= minY && y < maxY + 1.0
                && z >= minZ && z < maxZ + 1.0;
    }

    public boolean containsPoint(double x, double y, double z) {
        return contains(x, y, z);
    }

    @Override
    public String toString() {
        return "Arena{world=" + worldName + ", min=(" + minX + "," + minY + "," + minZ
                + "), max=(" + maxX + "," + maxY + "," + maxZ + "), wholeWorld=" + wholeWorld + "}";
    }
}
