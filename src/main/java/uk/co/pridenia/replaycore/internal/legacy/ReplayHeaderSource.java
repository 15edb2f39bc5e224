/*
 * Holds replay header data as an immutable bundle: a metadata object, an arena, the primary chunk
 * payloads and any extra worlds, each with its own payloads. The constructors reject nulls and
 * copy incoming lists into unmodifiable ones, and the with methods rebuild through the same
 * constructor instead of changing state. ChunkPayload pairs chunk coordinates with NBT bytes
 * capped at 2 MiB and can verify that the data, raw or GZIP/zlib-compressed, starts with a
 * compound tag. It reads only one decompressed byte, through bounded streams.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class ReplayHeaderSource {

    private final ReplayHeader metadata;
    private final Arena arena;
    private final List<ChunkPayload> chunks;
    private final List<ExtraWorld> extraWorlds;


    /**
     * One chunk's serialised NBT payload.
     * Payloads larger than {@link #MAX_PAYLOAD_BYTES} are rejected.
     */
    public static final class ChunkPayload {

        /** 2 MiB per chunk. */
        public static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;

        /** 4 MiB cap on decompressed bytes read while validating a compressed payload. */
        private static final int MAX_DECOMPRESSED_BYTES = 4 * 1024 * 1024;

        private final int chunkX;
        private final int chunkZ;
        private final byte[] payload;


        /**
         * Package-private path: copies the array and runs the size and root-tag checks.
         */
        ChunkPayload(int chunkX, int chunkZ, byte[] payload) {
            this(chunkX, chunkZ, payload, true);
        }


        /**
         * Checks null and size only, skips the root-tag check, and stores the caller's array
         * itself rather than a copy.
         */
        public static ChunkPayload create(int chunkX, int chunkZ, byte[] payload) {
            if (payload == null) {
                throw new IllegalArgumentException("nbtPayload must not be null");
            }
            if (payload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException(
                        "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") exceeds "
                                + MAX_PAYLOAD_BYTES + " bytes (" + payload.length + ")");
            }
            return new ChunkPayload(chunkX, chunkZ, payload, false, false);
        }


        /**
         * Runs the same null, size and root-tag checks as the copying constructor without building
         * a payload, throwing IllegalArgumentException on the first failure.
         */
        public static void validatePayload(int chunkX, int chunkZ, byte[] payload) {
            if (payload == null) {
                throw new IllegalArgumentException("nbtPayload must not be null");
            }
            if (payload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException(
                        "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") exceeds "
                                + MAX_PAYLOAD_BYTES + " bytes (" + payload.length + ")");
            }
            checkRootTag(chunkX, chunkZ, payload);
        }


        // Always checks the root tag.
        private ChunkPayload(int chunkX, int chunkZ, byte[] payload, boolean copyPayload) {
            this(chunkX, chunkZ, payload, copyPayload, true);
        }


        /**
         * All constructors end here; null or over-size input throws before anything is stored, for
         * example 2,097,153 bytes, one past MAX_PAYLOAD_BYTES.
         */
        private ChunkPayload(int chunkX, int chunkZ, byte[] payload, boolean copyPayload, boolean validate) {
            if (payload == null) {
                throw new IllegalArgumentException("nbtPayload must not be null");
            }
            if (payload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException(
                        "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") exceeds "
                                + MAX_PAYLOAD_BYTES + " bytes (" + payload.length + ")");
            }
            if (validate) {
                checkRootTag(chunkX, chunkZ, payload);
            }
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.payload = copyPayload ? payload.clone() : payload;
        }


        public int getChunkX() {
            return chunkX;
        }


        public int getChunkZ() {
            return chunkZ;
        }


        /**
         * Returns a fresh copy on each call so callers cannot change the stored bytes;
         * getPayloadSize avoids that copy.
         */
        public byte[] getPayload() {
            return payload.clone();
        }


        public int getPayloadSize() {
            return payload.length;
        }


        /*
         * Empty payloads pass. Otherwise the payload, raw or GZIP/zlib-compressed,
         * must start with a TAG_Compound (type 10).
         */
        private static void checkRootTag(int chunkX, int chunkZ, byte[] payload) {
            if (payload.length == 0) {
                return;
            }
            try {
                byte rootType = readRootTagType(payload);
                // Compares the signed byte; the message masks it to 0..255 so values above 127
                // print as unsigned.
                if (rootType != 10) {
                    throw new IllegalArgumentException(
                            "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") root tag type is "
                                    + (rootType & 0xFF) + "; expected 10 (TAG_Compound)");
                }
            } catch (IOException ex) {
                // A bad compression header, truncated data, an empty decompressed stream or
                // hitting the size cap all surface here as IllegalArgumentException carrying the
                // IO message.
                throw new IllegalArgumentException(
                        "nbtPayload for chunk (" + chunkX + "," + chunkZ + ") failed validation: "
                                + ex.getMessage());
            }
        }

        /**
         * Finds the NBT root tag type from the first byte, decompressing only as far as one byte
         * when the payload is compressed.
         */
        private static byte readRootTagType(byte[] payload) throws IOException {
            int firstByte = payload[0] & 0xFF;
            // A leading 10 is treated as an uncompressed compound and returned without any
            // decompression.
            if (firstByte == 10) {
                return 10;
            }
            InputStream raw = new ByteArrayInputStream(payload);
            // 0x1F 0x8B is the GZIP magic number.
            if (payload.length >= 2 && firstByte == 0x1F && (payload[1] & 0xFF) == 0x8B) {
                // Closing the outermost stream closes the whole chain, since each
                // BoundedInputStream forwards close.
                try (InputStream outer = new BoundedInputStream(raw, payload.length);
                     InputStream gz = new GZIPInputStream(outer);
                     InputStream capped = new BoundedInputStream(gz, MAX_DECOMPRESSED_BYTES)) {
                    return readFirstByte(capped);
                }
            }
            // 0x78 is the usual first byte of a zlib header.
            if (firstByte == 0x78) {
                try (InputStream outer = new BoundedInputStream(raw, payload.length);
                     InputStream inflater = new InflaterInputStream(outer);
                     InputStream capped = new BoundedInputStream(inflater, MAX_DECOMPRESSED_BYTES)) {
                    return readFirstByte(capped);
                }
            }
            // Any other lead byte is returned unchanged, so checkRootTag rejects it and reports
            // its actual type.
            return payload[0];
        }

        private static byte readFirstByte(InputStream stream) throws IOException {
            int b = stream.read();
            // A compressed stream with no data is an error, unlike an empty raw payload, which
            // checkRootTag accepts.
            if (b == -1) {
                throw new IOException("compressed payload decompresses to empty");
            }
            return (byte) b;
        }


        /**
         * Counts the bytes it hands out; once the budget reaches 0, the next read throws even if
         * the wrapped stream is already at its end. This stops inflation at the cap.
         */
        private static final class BoundedInputStream extends InputStream {

            private final InputStream wrapped;
            private long remaining;

            BoundedInputStream(InputStream wrapped, long maxBytes) {
                this.wrapped = wrapped;
                this.remaining = maxBytes;
            }

            @Override
            public int read() throws IOException {
                if (remaining <= 0) {
                    throw new IOException("decompressed size exceeds limit of "
                            + MAX_DECOMPRESSED_BYTES + " bytes");
                }
                int b = wrapped.read();
                if (b != -1) {
                    remaining--;
                }
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                if (remaining <= 0) {
                    throw new IOException("decompressed size exceeds limit of "
                            + MAX_DECOMPRESSED_BYTES + " bytes");
                }
                // Clamps the request to what is left; end of stream (-1) leaves remaining
                // unchanged.
                int toRead = (int) Math.min(len, remaining);
                int n = wrapped.read(buf, off, toRead);
                if (n > 0) {
                    remaining -= n;
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                wrapped.close();
            }
        }
    }


    /**
     * A secondary world's name and its chunk payloads.
     */
    public static final class ExtraWorld {

        private final String name;
        private final List<ChunkPayload> chunks;

        /**
         * Rejects a null or empty name and a null list; the list is copied into an unmodifiable
         * one, so later edits to the caller's list do not show.
         */
        public ExtraWorld(String worldName, List<ChunkPayload> chunks) {
            if (worldName == null || worldName.isEmpty()) {
                throw new IllegalArgumentException("worldName must not be empty");
            }
            if (chunks == null) {
                throw new IllegalArgumentException("chunks must not be null");
            }
            this.name = worldName;
            this.chunks = Collections.unmodifiableList(new ArrayList<>(chunks));
        }

        public String getName() {
            return name;
        }

        public List<ChunkPayload> getChunks() {
            return chunks;
        }
    }


    /**
     * Primary chunks only, with an empty extra-world list.
     */
    public ReplayHeaderSource(ReplayHeader metadata, Arena arena, List<ChunkPayload> chunks) {
        this(metadata, arena, chunks, Collections.emptyList());
    }


    /**
     * Each list is copied into an unmodifiable list, so the caller's later edits do not leak in;
     * the ChunkPayload and ExtraWorld elements themselves are shared.
     */
    public ReplayHeaderSource(ReplayHeader metadata, Arena arena, List<ChunkPayload> chunks, List<ExtraWorld> extraWorlds) {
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
        this.chunks = Collections.unmodifiableList(new ArrayList<>(chunks));
        this.extraWorlds = Collections.unmodifiableList(new ArrayList<>(extraWorlds));
    }


    /**
     * Each with method builds a new instance through the full constructor, re-checking nulls and
     * re-copying lists, and leaves this instance unchanged.
     */
    public ReplayHeaderSource withExtraWorlds(List<ExtraWorld> newExtraWorlds) {
        return new ReplayHeaderSource(metadata, arena, chunks, newExtraWorlds);
    }


    public ReplayHeaderSource withChunks(List<ChunkPayload> newChunks) {
        return new ReplayHeaderSource(metadata, arena, newChunks, extraWorlds);
    }


    public ReplayHeaderSource withMetadata(ReplayHeader newMetadata) {
        return new ReplayHeaderSource(newMetadata, arena, chunks, extraWorlds);
    }


    public ReplayHeader getMetadata() {
        return metadata;
    }


    public Arena getArena() {
        return arena;
    }


    /**
     * The list is unmodifiable, so add or remove throws UnsupportedOperationException.
     */
    public List<ChunkPayload> getChunks() {
        return chunks;
    }


    public List<ExtraWorld> getExtraWorlds() {
        return extraWorlds;
    }
}
