/*
 * Holds a chunk's coordinates with its before and after NBT byte arrays, each capped at 4 MiB.
 * ofCopied clones both arrays, so later writes by the caller do not reach the snapshot. ofShared
 * keeps the caller's arrays, so both sides see any later writes. The copy* getters return fresh
 * clones, while the get* getters return the stored arrays themselves.
 */
package uk.co.pridenia.replaycore.internal.modern;

public final class ChunkNbtSnapshot {

    /**
     * 4,194,304 bytes; an array of exactly this length is accepted.
     */
    public static final int MAX_NBT_BYTES = 4 * 1024 * 1024;

    private final int chunkX;
    private final int chunkZ;
    private final byte[] beforeNbt;
    private final byte[] afterNbt;

    public static ChunkNbtSnapshot ofCopied(int chunkX, int chunkZ, byte[] beforeNbt, byte[] afterNbt) {
        return new ChunkNbtSnapshot(chunkX, chunkZ, beforeNbt, afterNbt, true);
    }

    public static ChunkNbtSnapshot ofShared(int chunkX, int chunkZ, byte[] beforeNbt, byte[] afterNbt) {
        return new ChunkNbtSnapshot(chunkX, chunkZ, beforeNbt, afterNbt, false);
    }

    private ChunkNbtSnapshot(int chunkX, int chunkZ, byte[] beforeNbt, byte[] afterNbt, boolean copy) {
        if (beforeNbt == null) {
            throw new IllegalArgumentException("beforeNbt must not be null");
        }
        if (afterNbt == null) {
            throw new IllegalArgumentException("afterNbt must not be null");
        }
        // The size checks run before any cloning, so an oversized array is rejected without being
        // copied; empty arrays pass.
        if (beforeNbt.length > MAX_NBT_BYTES) {
            throw new IllegalArgumentException("beforeNbt for chunk ("
                    + chunkX + "," + chunkZ + ") exceeds " + MAX_NBT_BYTES
                    + " bytes (" + beforeNbt.length + ")");
        }
        if (afterNbt.length > MAX_NBT_BYTES) {
            throw new IllegalArgumentException("afterNbt for chunk ("
                    + chunkX + "," + chunkZ + ") exceeds " + MAX_NBT_BYTES
                    + " bytes (" + afterNbt.length + ")");
        }
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.beforeNbt = copy ? beforeNbt.clone() : beforeNbt;
        this.afterNbt = copy ? afterNbt.clone() : afterNbt;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public byte[] copyBeforeNbt() {
        return beforeNbt.clone();
    }

    public byte[] copyAfterNbt() {
        return afterNbt.clone();
    }

    public byte[] getBeforeNbt() {
        return beforeNbt;
    }

    public byte[] getAfterNbt() {
        return afterNbt;
    }
}
