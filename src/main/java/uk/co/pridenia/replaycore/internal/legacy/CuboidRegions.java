package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Builds bounded arenas from the regions integrations report (for example a minigame arena's two
 * corners).
 */
public final class CuboidRegions {

    private CuboidRegions() {
    }

    /**
     * A bounded arena of one world with inclusive block bounds.
     *
     * @throws IllegalArgumentException when the world name is blank or a minimum exceeds its maximum
     */
    public static Arena boundedRegion(String worldName, int minX, int minY, int minZ,
                                      int maxX, int maxY, int maxZ) {
        if (worldName == null || worldName.trim().isEmpty()) {
            throw new IllegalArgumentException("region world must not be blank");
        }
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("region minimum exceeds its maximum");
        }
        return new Arena(worldName, minX, minY, minZ, maxX, maxY, maxZ);
    }
}
