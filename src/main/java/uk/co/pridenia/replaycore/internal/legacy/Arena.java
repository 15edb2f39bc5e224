package uk.co.pridenia.replaycore.internal.legacy;

/**
 * The recorded region: one world's name, an inclusive block cuboid and a completeness flag.
 *
 * <p>The flag is the eighth constructor argument ({@link ArenaConfigFactory} sets it for the
 * whole-world and unbounded regions) and is what the write-ahead log stores as
 * {@link #isComplete()}, so a recovered arena is rebuilt with it. A complete arena is not limited
 * to its cuboid: chunk capture follows the loaded chunks, entities are found around players, and
 * every world counts as one of its worlds.</p>
 */
public final class Arena {

    private final String worldName;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private final boolean complete;

    /** A bounded region of one world. */
    public Arena(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this(worldName, minX, minY, minZ, maxX, maxY, maxZ, false);
    }

    /**
     * @param complete true when the region stands for the whole world rather than its cuboid
     */
    public Arena(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                 boolean complete) {
        // A null name becomes "", so the world comparisons of the listeners never throw.
        this.worldName = worldName == null ? "" : worldName;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.complete = complete;
    }

    /** The arena's name, which is its world's name; the WAL header stores it. */
    public String getName() {
        return worldName;
    }

    public String getWorldName() {
        return worldName;
    }

    public String worldName() {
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

    /** Origin X of the baseline region: the minimum X corner. */
    public int getX() {
        return minX;
    }

    /** Origin Z of the baseline region: the minimum Z corner. */
    public int getZ() {
        return minZ;
    }

    /** Chunk of the minimum X block; the shift floors, so block -1 lies in chunk -1. */
    public int minChunkX() {
        return minX >> 4;
    }

    public int minChunkZ() {
        return minZ >> 4;
    }

    public int maxChunkX() {
        return maxX >> 4;
    }

    public int maxChunkZ() {
        return maxZ >> 4;
    }

    /** The flag as the write-ahead log stores it. */
    public boolean isComplete() {
        return complete;
    }

    public boolean isWholeWorld() {
        return complete;
    }

    /** Whether chunk capture follows the loaded chunks instead of the cuboid's chunk range. */
    public boolean isUnbounded() {
        return complete;
    }

    /** Whether entities are found around the players rather than in the world's whole list. */
    public boolean usesNearbySearch() {
        return complete;
    }

    /** Whether any world counts as one of the arena's worlds; {@link #includesWorld} decides. */
    public boolean isMultiWorld() {
        return complete;
    }

    public boolean coversMultipleWorlds() {
        return complete;
    }

    /** A complete arena includes every world, any other only its own. Null never matches. */
    public boolean includesWorld(String name) {
        if (name == null) {
            return false;
        }
        return complete || worldName.equals(name);
    }

    /** Whether the block lies in the cuboid, bounds inclusive. */
    public boolean containsBlock(int x, int y, int z) {
        return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }

    public boolean contains(int x, int y, int z) {
        return containsBlock(x, y, z);
    }

    /**
     * Whether the point lies in the cuboid. A block spans one unit, so x = maxX + 0.5 is inside
     * and x = maxX + 1 is not.
     */
    public boolean containsPoint(double x, double y, double z) {
        return x >= minX && x < maxX + 1.0
                && y >= minY && y < maxY + 1.0
                && z >= minZ && z < maxZ + 1.0;
    }

    public boolean contains(double x, double y, double z) {
        return containsPoint(x, y, z);
    }
}
