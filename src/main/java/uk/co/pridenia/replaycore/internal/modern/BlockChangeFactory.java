package uk.co.pridenia.replaycore.internal.modern;

/**
 * Creates the block-change records that {@link BlockCaptureProcessor} hands to its listener.
 */
final class BlockChangeFactory {

    private BlockChangeFactory() {
    }

    /**
     * This is the single construction point for block-change records; arguments pass to
     * createTitled unchanged.
     */
    static BinaryRecord create(int x, int y, int z, String typeId, String stateText) {
        return BinaryRecord.createTitled(x, y, z, typeId, stateText);
    }
}
