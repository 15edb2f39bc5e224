package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Metadata header for a diff file set.
 *
 * <p>The file names are derived from the base path:</p>
 * <ul>
 *   <li>{@code {diffBasePath}-before.srf} - before state</li>
 *   <li>{@code {diffBasePath}-after.srf}  - after state</li>
 * </ul>
 */
public final class DiffHeader {

    /**
     * Current diff metadata version.
     */
    public static final int CURRENT_VERSION = 3;

    private final int version;
    private final String operationId;
    private final String actorId;
    private final String worldId;
    private final String diffBasePath;
    private final int blockChangeCount;

    /**
     * Constructs a diff header.
     *
     * @param version          diff metadata version
     * @param operationId      operation ID
     * @param actorId          actor id string that captured the diff
     * @param worldId          world name at capture time
     * @param diffNamePrefix   shared basename prefix for both files (no extension)
     * @param blockChangeCount number of block change entries in the diff
     * @throws IllegalArgumentException if any required field is missing
     */
    public DiffHeader(int version, String operationId, String actorId,
                       String worldId, String diffNamePrefix, int blockChangeCount) {
        // Validation runs in field order, and the first failing field throws. Unlike the other
        // strings, actorId may be empty.
        if (operationId == null || operationId.isEmpty()) {
            throw new IllegalArgumentException("operationId must not be null or empty");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId must not be null");
        }
        if (worldId == null || worldId.isEmpty()) {
            throw new IllegalArgumentException("worldId must not be null or empty");
        }
        if (diffNamePrefix == null || diffNamePrefix.isEmpty()) {
            // The message names the stored field diffBasePath rather than the parameter.
            throw new IllegalArgumentException("diffBasePath must not be null or empty");
        }
        // A count of zero is accepted. The version is never checked, so any int, including values
        // above CURRENT_VERSION, is stored.
        if (blockChangeCount < 0) {
            throw new IllegalArgumentException("blockChangeCount must not be negative");
        }

        this.version = version;
        this.operationId = operationId;
        this.actorId = actorId;
        this.worldId = worldId;
        this.diffBasePath = diffNamePrefix;
        this.blockChangeCount = blockChangeCount;
    }

    /**
     * @return diff metadata version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return operation ID that captured the diff
     */
    public String getOperationId() {
        return operationId;
    }

    /**
     * @return actor id string that produced this diff
     */
    public String getActorId() {
        return actorId;
    }

    /**
     * @return world name at capture time
     */
    public String getWorldId() {
        return worldId;
    }

    /**
     * @return the basename prefix shared by both files (no extension)
     */
    public String getDiffBasePath() {
        return diffBasePath;
    }

    /**
     * @return number of block change entries in the diff
     */
    public int getBlockChangeCount() {
        return blockChangeCount;
    }

    /**
     * Returns the filename for the before-state entry.
     *
     * @return {@code <diffBasePath>-before.srf}
     */
    public String getBeforeFileName() {
        // Plain concatenation: a prefix of "arena-42" gives "arena-42-before.srf". The prefix is
        // only checked for null or empty.
        return diffBasePath + "-before.srf";
    }

    /**
     * Returns the filename for the after-state entry.
     *
     * @return {@code <diffBasePath>-after.srf}
     */
    public String getAfterFileName() {
        return diffBasePath + "-after.srf";
    }
}
