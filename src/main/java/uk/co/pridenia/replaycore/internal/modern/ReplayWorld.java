package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Replay world package.
 *
 * <p>Contains replay metadata, arena bounds, and per-world chunk data.</p>
 *
 * <p>Each {@link ChunkData} entry stores a chunk coordinate pair and the raw
 * NBT payload bytes. Callers are responsible for serializing NBT data into
 * these byte arrays before constructing the {@code ReplayWorld}.</p>
 */
public final class ReplayWorld {

    /**
     * A single chunk's raw NBT payload.
     *
     * <p>The payload must not exceed {@link #MAX_PAYLOAD_BYTES}. Validation
     * checks only the size and the root tag, which must be {@code 10}
     * ({@code TAG_Compound}); for gzip or zlib payloads the root tag is read
     * from the decompressed stream. The full tag tree is not validated and
     * the bytes are stored as given.</p>
     */
    public static final class ChunkData {

        /** Maximum allowed payload size in bytes (~2 MB). */
        public static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;

        /** Cap on decompressed size for compressed-payload root-tag sniffing (DoS guard). */
        private static final int MAX_DECOMPRESSED_BYTES = 4 * 1024 * 1024;

        private final int chunkX;
        private final int chunkZ;
        private final byte[] payload;

        /**
         * Creates a chunk with the given coordinates and pre-serialized NBT payload.
         *
         * <p>The {@code nbtPayload} byte array is defensively copied — mutating
         * the caller's array after this call does not affect the stored data.</p>
         *
         * @param chunkX     the chunk X coordinate; any {@code int} is accepted
         * @param chunkZ     the chunk Z coordinate; any {@code int} is accepted
         * @param nbtPayload the NBT bytes for this chunk (must not be null,
         *                   must be &le; {@link #MAX_PAYLOAD_BYTES})
         * @throws IllegalArgumentException if {@code nbtPayload} is null,
         *                                  exceeds {@link #MAX_PAYLOAD_BYTES}
         *                                  or has a root tag other than TAG_Compound
         */
        ChunkData(int chunkX, int chunkZ, byte[] nbtPayload) {
            // This path always copies the array and runs the root-tag check.
            this(chunkX, chunkZ, nbtPayload, true);
        }

        /**
         * Static creation path that adopts the provided byte[] reference
         * without copying. Checks null and size only; the root tag is not
         * checked.
         */
        public static ChunkData create(int chunkX, int chunkZ, byte[] nbtPayload) {
            // The array is adopted, not copied. The caller must not change it afterwards, because
            // getPayload copies from this same array.
            if (nbtPayload == null) {
                throw new IllegalArgumentException("nbtPayload must not be null");
            }
            if (nbtPayload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException(
                        "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") exceeds "
                                + MAX_PAYLOAD_BYTES + " bytes (" + nbtPayload.length + ")");
            }

            return new ChunkData(chunkX, chunkZ, nbtPayload, /*copyPayload=*/false, /*validate=*/false);
        }

        /**
         * Static validator for callers that want to perform payload
         * validation (size + root-tag) without constructing a ChunkData.
         * Throws {@link IllegalArgumentException} on contract violations.
         */
        public static void validatePayload(int chunkX, int chunkZ, byte[] nbtPayload) {
            if (nbtPayload == null) {
                throw new IllegalArgumentException("nbtPayload must not be null");
            }
            if (nbtPayload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException(
                        "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") exceeds "
                                + MAX_PAYLOAD_BYTES + " bytes (" + nbtPayload.length + ")");
            }
            // Run the root-tag check once without storing.
            checkRootTag(chunkX, chunkZ, nbtPayload);
        }

        /**
         * Validating constructor that either defensive-copies the provided
         * bytes (copyPayload=true) or stores the reference (copyPayload=false).
         */
        private ChunkData(int chunkX, int chunkZ, byte[] nbtPayload, boolean copyPayload) {
            // The four-argument form keeps validation on; only create() turns it off.
            this(chunkX, chunkZ, nbtPayload, copyPayload, /*validate=*/true);
        }

        private ChunkData(int chunkX, int chunkZ, byte[] nbtPayload, boolean copyPayload, boolean validate) {
            // Null and size limits are enforced even when validate is false.
            if (nbtPayload == null) {
                throw new IllegalArgumentException("nbtPayload must not be null");
            }
            if (nbtPayload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException(
                        "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") exceeds "
                                + MAX_PAYLOAD_BYTES + " bytes (" + nbtPayload.length + ")");
            }

            // Root tag must be TAG_Compound (10); empty payloads pass.
            if (validate) {
                // An empty payload passes this check.
                checkRootTag(chunkX, chunkZ, nbtPayload);
            }
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            if (copyPayload) {
                // The copy is taken after validation, so a rejected payload is never copied.
                this.payload = nbtPayload.clone();
            } else {
                this.payload = nbtPayload;
            }
        }

        public int getChunkX() {
            return chunkX;
        }

        public int getChunkZ() {
            return chunkZ;
        }

        /** Returns a <em>defensive copy</em> of the raw NBT payload bytes. */
        public byte[] getPayload() {
            // Each call allocates a new array. Use getPayloadSize when only the length is needed.
            return payload.clone();
        }

        /** Returns the byte length of the NBT payload. */
        public int getPayloadSize() {
            return payload.length;
        }

        private static void checkRootTag(int chunkX, int chunkZ, byte[] nbtPayload) {
            if (nbtPayload.length == 0) {
                // Empty payloads are accepted.
                return;
            }
            try {
                byte rootTag = readRootTagType(nbtPayload);
                // The comparison uses the signed byte; 10 is the same value either way. The
                // message prints it unsigned.
                if (rootTag != 10) {
                    throw new IllegalArgumentException(
                            "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") root tag type is "
                            + (rootTag & 0xFF) + "; expected 10 (TAG_Compound)");
                }
            } catch (IOException e) {
                // Decompression errors, an exceeded cap and empty output all reach the caller as
                // IllegalArgumentException.
                throw new IllegalArgumentException(
                        "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") failed validation: "
                        + e.getMessage());
            }
        }

        /**
         * Extracts the root tag type from the given payload, sniffing for
         * gzip/zlib compression and bounding decompression to prevent DoS.
         */
        private static byte readRootTagType(byte[] nbtPayload) throws IOException {
            // A first byte of 10 returns immediately. The gzip (0x1f) and zlib (0x78) first bytes
            // differ from 10, so this cannot hide a compressed payload.
            int firstUnsigned = nbtPayload[0] & 0xFF;
            if (firstUnsigned == 10) {
                // Already an uncompressed compound tag.
                return 10;
            }

            // Only one of the compressed branches reads this stream.
            ByteArrayInputStream compIn = new ByteArrayInputStream(nbtPayload);

            // gzip: magic bytes 0x1f 0x8b.
            if (nbtPayload.length >= 2
                    && firstUnsigned == 0x1f
                    && (nbtPayload[1] & 0xFF) == 0x8b) {
                // The inner limit bounds compressed input to the payload length and the outer one
                // bounds decompressed output. GZIPInputStream reads its header in the constructor,
                // so a bad header fails here with an IOException.
                try (LimitedInputStream limited = new LimitedInputStream(compIn, nbtPayload.length);
                     GZIPInputStream gin = new GZIPInputStream(limited);
                     LimitedInputStream ratioLimited = new LimitedInputStream(gin, MAX_DECOMPRESSED_BYTES)) {
                    return readFirstByte(ratioLimited);
                }
            }

            // zlib: 0x78 is overwhelmingly the usual encoded header byte, even
            // though the concrete second byte varies with compression level.
            if (firstUnsigned == 0x78) {
                // InflaterInputStream does not read in its constructor, so corrupt zlib data
                // surfaces on the first read.
                try (LimitedInputStream limited = new LimitedInputStream(compIn, nbtPayload.length);
                     InflaterInputStream zin = new InflaterInputStream(limited);
                     LimitedInputStream ratioLimited = new LimitedInputStream(zin, MAX_DECOMPRESSED_BYTES)) {
                    return readFirstByte(ratioLimited);
                }
            }

            // Fall back to raw interpretation (i.e. treat whatever we have as root tag)
            return nbtPayload[0];
        }

        private static byte readFirstByte(InputStream in) throws IOException {
            int firstByte = in.read();
            // A stream that decompresses to nothing is rejected rather than treated as an empty
            // payload.
            if (firstByte == -1) {
                throw new IOException("compressed payload decompresses to empty");
            }
            return (byte) firstByte;
        }

        /**
         * When the limit is reached, this stream throws instead of returning -1. Going past the
         * cap is an error, not end of stream.
         */
        private static final class LimitedInputStream extends InputStream {

            private final InputStream source;
            private long remaining;

            LimitedInputStream(InputStream source, long remaining) {
                this.source = source;
                this.remaining = remaining;
            }

            @Override
            public int read() throws IOException {
                // Once remaining is 0, even a read that would hit end of stream throws.
                if (remaining <= 0) {
                    throw new IOException(
                            "decompressed size exceeds limit of " + MAX_DECOMPRESSED_BYTES + " bytes");
                }
                int value = source.read();
                if (value != -1) {
                    remaining--;
                }
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                if (remaining <= 0) {
                    throw new IOException(
                            "decompressed size exceeds limit of " + MAX_DECOMPRESSED_BYTES + " bytes");
                }
                // Example: length 8192 with 100 bytes remaining asks the source for at most 100.
                int readCap = (int) Math.min(length, remaining);
                int read = source.read(buffer, offset, readCap);
                // A result of -1 or 0 leaves remaining unchanged.
                if (read > 0) {
                    remaining -= read;
                }
                return read;
            }

            @Override
            public void close() throws IOException {
                // Closing propagates down the chain, so try-with-resources closes the underlying
                // streams as well.
                source.close();
            }
        }
    }

    /**
     * Immutable bundle of a world name and its chunks.
     */
    public static final class WorldEntry {
        private final String worldName;
        private final List<ChunkData> chunks;

        /**
         * @param worldName world name; must not be null or empty
         * @param chunks    chunk data for this world (defensively copied)
         */
        public WorldEntry(String worldName, List<ChunkData> chunks) {
            // An empty name is rejected, not just null.
            if (worldName == null || worldName.isEmpty()) {
                throw new IllegalArgumentException("worldName must not be empty");
            }
            if (chunks == null) {
                throw new IllegalArgumentException("chunks must not be null");
            }
            this.worldName = worldName;
            // Copied and then wrapped, so later changes to the caller's list are not seen. The
            // ChunkData elements themselves are shared.
            this.chunks = Collections.unmodifiableList(new ArrayList<>(chunks));
        }

        public String getWorldName() { return worldName; }
        public List<ChunkData> getChunks() { return chunks; }
    }

    private final ReplayHeader metadata;
    private final Arena arena;
    private final List<ChunkData> chunks;
    private final List<WorldEntry> extraWorlds;

    public ReplayWorld(ReplayHeader metadata, Arena arena, List<ChunkData> chunks) {
        // Without extra worlds, getExtraWorlds returns an empty list, never null.
        this(metadata, arena, chunks, Collections.emptyList());
    }

    /**
     * @param metadata      the replay header
     * @param arena         the arena boundaries
     * @param chunks        the chunk data
     * @param extraWorlds   additional world bundles; must not be null
     */
    public ReplayWorld(ReplayHeader metadata, Arena arena, List<ChunkData> chunks,
            List<WorldEntry> extraWorlds) {
        if (metadata == null) {
            throw new IllegalArgumentException("metadata must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        if (chunks == null) {
            throw new IllegalArgumentException("chunks must not be null");
        }
        if (extraWorlds == null) {
            throw new IllegalArgumentException("extraWorlds must not be null");
        }
        this.metadata = metadata;
        this.arena = arena;
        // The same copy-then-wrap rule applies, so returned lists are read-only snapshots.
        this.chunks = Collections.unmodifiableList(new ArrayList<>(chunks));
        this.extraWorlds = Collections.unmodifiableList(new ArrayList<>(extraWorlds));
    }

    /** Returns a copy of this world with the supplied {@code extraWorlds} list. */
    public ReplayWorld withExtraWorlds(List<WorldEntry> extraWorlds) {
        // All with* methods go through the full constructor, so the null checks and list copying
        // apply again.
        return new ReplayWorld(metadata, arena, chunks, extraWorlds);
    }

    /** Returns a copy carrying new primary chunks and the existing extra-world bundles. */
    public ReplayWorld withChunks(List<ChunkData> chunks) {
        return new ReplayWorld(metadata, arena, chunks, extraWorlds);
    }

    /** Returns a copy carrying new metadata and existing world/arena/chunk bundles. */
    public ReplayWorld withMetadata(ReplayHeader metadata) {
        return new ReplayWorld(metadata, arena, chunks, extraWorlds);
    }

    public ReplayHeader getMetadata() { return metadata; }

    public Arena getArena() { return arena; }

    /** Returns the read-only list of primary chunks. */
    public List<ChunkData> getChunks() { return chunks; }

    /** Returns read-only additional world entries. Never null; empty when none were given. */
    public List<WorldEntry> getExtraWorlds() { return extraWorlds; }
}
