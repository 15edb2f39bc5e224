/*
 * Immutable header for one block diff operation. It is validated on construction and derives the
 * before and after file paths from one shared base path.
 */
package uk.co.pridenia.replaycore.internal.modern;

public final class BlockDiffHeader {

    public static final int CURRENT_VERSION = 3;

    private final int version;
    private final String operationId;
    private final String actorId;
    private final String worldId;
    private final String diffBasePath;
    private final int blockChangeCount;

    public BlockDiffHeader(
            int version,
            String operationId,
            String actorId,
            String worldId,
            String diffBasePath,
            int blockChangeCount) {
        // actorId may be empty but not null, while operationId, worldId and diffBasePath must be
        // non-empty; a blockChangeCount of zero is accepted.
        if (operationId == null || operationId.isEmpty()) {
            throw new IllegalArgumentException("operationId must not be null or empty");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId must not be null");
        }
        if (worldId == null || worldId.isEmpty()) {
            throw new IllegalArgumentException("worldId must not be null or empty");
        }
        if (diffBasePath == null || diffBasePath.isEmpty()) {
            throw new IllegalArgumentException("diffBasePath must not be null or empty");
        }
        if (blockChangeCount < 0) {
            throw new IllegalArgumentException("blockChangeCount must not be negative");
        }

        this.version = version;
        this.operationId = operationId;
        this.actorId = actorId;
        this.worldId = worldId;
        this.diffBasePath = diffBasePath;
        this.blockChangeCount = blockChangeCount;
    }

    public int getVersion() {
        return version;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getActorId() {
        return actorId;
    }

    public String getWorldId() {
        return worldId;
    }

    public String getDiffBasePath() {
        return diffBasePath;
    }

    public int getBlockChangeCount() {
        return blockChangeCount;
    }

    /**
     * Appends a fixed suffix to the base: 'diffs/op1' gives 'diffs/op1-before.srf', and
     * getAfterPath gives 'diffs/op1-after.srf', so the two files share one prefix.
     */
    public String getBeforePath() {
        return diffBasePath + "-before.srf";
    }

    public String getAfterPath() {
        return diffBasePath + "-after.srf";
    }
}
