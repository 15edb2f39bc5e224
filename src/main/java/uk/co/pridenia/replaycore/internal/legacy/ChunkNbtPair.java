package uk.co.pridenia.replaycore.internal.legacy;

/**
 * (before, after) uncompressed-NBT pair for one chunk.
 *
 * <p><b>Size bound.</b> Each NBT slot is capped at
 * {@link #MAX_NBT_BYTES} (4&nbsp;MiB); larger arrays cause an
 * {@link IllegalArgumentException} on pair construction.</p>
 *
 * <p><b>Storage modes.</b> {@link #copyOf(int, int, byte[], byte[])} copies
 * both arrays; {@link #wrap(int, int, byte[], byte[])} stores them directly,
 * so the caller must not mutate them afterwards.</p>
 */
public final class ChunkNbtPair {

    /** Per-slot uncompressed NBT byte ceiling (4&nbsp;MiB). */
    public static final int MAX_NBT_BYTES = 4 * 1024 * 1024;

    private final int chunkX;
    private final int chunkZ;
    private final byte[] beforeNbt;
    private final byte[] afterNbt;

    /**
     * Defensively copies both NBT byte arrays.
     */
    public static ChunkNbtPair copyOf(int chunkX, int chunkZ, byte[] beforeNbt, byte[] afterNbt) {
        return new ChunkNbtPair(chunkX, chunkZ, beforeNbt, afterNbt, true);
    }

    /**
     * Stores the arrays directly. The caller must not mutate either array
     * after transferring ownership.
     */
    public static ChunkNbtPair wrap(int chunkX, int chunkZ, byte[] beforeNbt, byte[] afterNbt) {
        return new ChunkNbtPair(chunkX, chunkZ, beforeNbt, afterNbt, false);
    }

    /**
     * Null and size checks run before any cloning, so an oversized array is rejected without being
     * copied. The limit is 4,194,304 bytes, and an array of exactly that size is accepted.
     */
    private ChunkNbtPair(int chunkX, int chunkZ, byte[] beforeBytes, byte[] afterBytes, boolean copy) {
        if (beforeBytes == null) {
            throw new IllegalArgumentException("beforeNbt must not be null");
        }
        if (afterBytes == null) {
            throw new IllegalArgumentException("afterNbt must not be null");
        }
        if (beforeBytes.length > MAX_NBT_BYTES) {
            throw new IllegalArgumentException("beforeNbt for chunk (" + chunkX + "," + chunkZ + ") exceeds "
                + MAX_NBT_BYTES + " bytes (" + beforeBytes.length + ")");
        }
        if (afterBytes.length > MAX_NBT_BYTES) {
            throw new IllegalArgumentException("afterNbt for chunk (" + chunkX + "," + chunkZ + ") exceeds "
                + MAX_NBT_BYTES + " bytes (" + afterBytes.length + ")");
        }
        // Chunk coordinates are not range-checked; any int is accepted.
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        // copyOf clones both arrays, while wrap keeps the caller's arrays, so later caller writes
        // show through.
        this.beforeNbt = copy ? beforeBytes.clone() : beforeBytes;
        this.afterNbt = copy ? afterBytes.clone() : afterBytes;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    /** Defensive copy of the before-state uncompressed NBT bytes. */
    public byte[] getBeforeNbtCopy() {
        // Each call allocates a new copy of up to 4 MiB; the getAfterNbtCopy method below does the
        // same.
        return beforeNbt.clone();
    }

    /** Defensive copy of the after-state uncompressed NBT bytes. */
    public byte[] getAfterNbtCopy() {
        return afterNbt.clone();
    }

    /**
     * Direct access to the before-state NBT bytes. Callers must not mutate
     * the returned array.
     */
    public byte[] getBeforeNbt() {
        // For a pair built with wrap, this is the very array the caller passed in.
        return beforeNbt;
    }

    /** Direct access to the after-state NBT bytes; same contract as {@link #getBeforeNbt()}. */
    public byte[] getAfterNbt() {
        return afterNbt;
    }
}
