/*
 * Captures the terrain of a world area as replay chunk records, each holding a chunk coordinate
 * pair and an NBT-style byte array built by hand. captureArena picks one of two routes: a
 * rectangular sweep of chunk coordinates, or, for large areas, chunks around spawn and around each
 * player followed by loaded chunks in bounds. Both routes go through captureChunk, which first
 * snapshots a chunk and its block entities and then serialises sections, palettes, packed block
 * indices and biomes. A two-element counts array is passed through the capture methods to tally
 * attempted chunks and failures. Static flags shared by all calls make some warnings one-shot and
 * remember which biome lookup the server supports.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.BiomeWriter;
import uk.co.pridenia.replaycore.internal.modern.BlockEntityWriter;
import uk.co.pridenia.replaycore.internal.modern.ReplayWorld;

final class ModernChunkCapture {
    private ModernChunkCapture() {}

    private static final int SECTION_WIDTH = 16;
    /**
     * 16 cubed gives 4096 block positions per section, which is the length of each section's index
     * array.
     */
    private static final int SECTION_BLOCKS = SECTION_WIDTH * SECTION_WIDTH * SECTION_WIDTH;

    /**
     * Set by the first serialisation failure so that only that one is logged; later failures in
     * any chunk stay silent.
     */
    private static volatile boolean errorLogged = false;

    // 0 = untested, 1 = 3D biome lookup works, -1 = fall back to the 2D lookup
    private static volatile int biomeApiState = 0;
    private static final int NONE = 0;
    private static final int MAX_BUILD_HEIGHT = 256;

    private static final String AIR_BLOCK_ID = "minecraft:air";

    /**
     * Compared against the product of the X and Z spans: a 65 by 65 span (4225) takes the seeded
     * route, while 64 by 64 (4096) does not.
     */
    static final long WHOLE_WORLD_THRESHOLD = 16L * 16 * 16;

    /**
     * Radius in chunks around each seed point; radius 8 covers a 17 by 17 square, which is 289
     * chunks per centre before duplicates are removed.
     */
    static final int SPAWN_RADIUS_CHUNKS = 8;

    /**
     * Returns the serialised chunks and logs a summary. counts[0] tallies chunks that were loaded
     * and attempted, and counts[1] tallies those whose serialisation produced nothing.
     */
    static List<ReplayWorld.ChunkData> captureArena(final World world,
            final Arena arena, final Logger logger) {
        final List<ReplayWorld.ChunkData> chunks = new ArrayList<>();
        final int[] counts = new int[2];

        // The spans are multiplied in long so large bounds cannot overflow int. For example,
        // bounds -40..40 by -40..40 give 81 * 81 = 6561, which is above the threshold, so the
        // whole-world path runs.
        final long cellsPerAxis = ((long) arena.maxX() - (long) arena.minX() + 1L)
                * ((long) arena.maxZ() - (long) arena.minZ() + 1L);
        final boolean wholeWorld = cellsPerAxis > WHOLE_WORLD_THRESHOLD;

        if (wholeWorld) {
            captureWithSpawnAndPlayers(world, arena, chunks, counts, logger);
        } else {
            captureRange(world, arena.minX(), arena.maxX(),
                    arena.minZ(), arena.maxZ(), chunks, counts, logger);
        }
        logger.info("ReplayCore chunk capture: "
                + counts[0] + " arena chunks loaded, "
                + chunks.size() + " serialised, "
                + counts[1] + " serialise failures.");
        // The two warnings mean different things: loaded chunks with none serialised points to
        // snapshot failure, while an empty whole-world result with nothing loaded means the
        // seeding found no terrain.
        if (chunks.isEmpty() && counts[0] > 0) {
            logger.warning("ReplayCore: captured 0 of "
                    + counts[0] + " loaded chunk(s) — chunk snapshot"
                    + " serialisation failed for this server"
                    + " build; terrain will be empty in the"
                    + " replay.");
        } else if (wholeWorld && chunks.isEmpty()) {
            logger.warning("ReplayCore: the whole-world start"
                    + " baseline captured 0 chunks (the spawn/"
                    + "player seed found no loaded or loadable"
                    + " terrain). The replay starts with no"
                    + " terrain and only fills in as players"
                    + " explore; if this persists, the world"
                    + " may not be loaded at plugin enable.");
        }
        return chunks;
    }

    /**
     * Snapshots only the already-loaded chunks inside the arena's chunk bounds and does not
     * serialise them; toReplayChunks finishes the conversion as a separate step. A null world
     * gives an empty list.
     */
    static List<CapturedChunk> collectLoadedChunks(final World world,
            final Arena arena, final Logger logger) {
        final List<CapturedChunk> out = new ArrayList<>();
        if (world == null) {
            return out;
        }
        final int minX = arena.getMinChunkX();
        final int maxX = arena.getMaxChunkX();
        final int minZ = arena.getMinChunkZ();
        final int maxZ = arena.getMaxChunkZ();
        for (final Chunk chunk : world.getLoadedChunks()) {
            final int cx = chunk.getX();
            final int cz = chunk.getZ();
            if (cx < minX || cx > maxX || cz < minZ || cz > maxZ) {
                continue;
            }
            final CapturedChunk cc = snapshotChunk(chunk, cx, cz, logger);
            if (cc != null) {
                out.add(cc);
            }
        }
        return out;
    }

    /**
     * Converts snapshots in order and drops any that fail to serialise, so the output can be
     * shorter than the input.
     */
    static List<ReplayWorld.ChunkData> toReplayChunks(
            final List<CapturedChunk> captured, final Logger logger) {
        final List<ReplayWorld.ChunkData> out = new ArrayList<>(captured.size());
        for (final CapturedChunk cc : captured) {
            final ReplayWorld.ChunkData data = toReplayChunk(cc, logger);
            if (data != null) {
                out.add(data);
            }
        }
        return out;
    }

    /**
     * Captures only chunks that are already loaded and lie within the arena bounds, compared
     * directly against chunk coordinates; unlike captureRange, nothing is loaded here.
     */
    static void captureInBounds(final World world,
            final Arena arena,
            final List<ReplayWorld.ChunkData> chunks, final int[] counts, final Logger logger) {
        final int minX = arena.minX();
        final int maxX = arena.maxX();
        final int minZ = arena.minZ();
        final int maxZ = arena.maxZ();
        for (Chunk chunk : world.getLoadedChunks()) {
            final int cx = chunk.getX();
            final int cz = chunk.getZ();
            if (cx < minX || cx > maxX
                    || cz < minZ || cz > maxZ) {
                continue;
            }
            counts[0]++;
            final ReplayWorld.ChunkData data =
                    captureChunk(chunk, cx, cz, logger);
            if (data != null) {
                chunks.add(data);
            } else {
                counts[1]++;
            }
        }
    }

    /**
     * Seeds from spawn first and then from each player, sharing one key set so overlapping squares
     * are counted once. The final pass adds loaded chunks inside the arena that the squares did
     * not cover.
     */
    static void captureWithSpawnAndPlayers(final World world,
            final Arena arena,
            final List<ReplayWorld.ChunkData> chunks, final int[] counts, final Logger logger) {
        final Set<Long> captured = new HashSet<>();
        final Location spawn = world.getSpawnLocation();
        // Shifting a block coordinate right by 4 is a floor division by 16, so block -1 maps to
        // chunk -1 rather than chunk 0.
        captureAroundCentre(world, spawn.getBlockX() >> 4,
                spawn.getBlockZ() >> 4,
                SPAWN_RADIUS_CHUNKS,
                chunks, counts, captured, logger);
        for (Player player : world.getPlayers()) {
            final Location loc = player.getLocation();
            captureAroundCentre(world,
                    loc.getBlockX() >> 4,
                    loc.getBlockZ() >> 4,
                    SPAWN_RADIUS_CHUNKS,
                    chunks, counts, captured, logger);
        }
        final int minX = arena.minX();
        final int maxX = arena.maxX();
        final int minZ = arena.minZ();
        final int maxZ = arena.maxZ();
        for (Chunk chunk : world.getLoadedChunks()) {
            final int cx = chunk.getX();
            final int cz = chunk.getZ();
            if (cx < minX || cx > maxX || cz < minZ || cz > maxZ) {
                continue;
            }
            // Set.add returns false for a key already present, which skips chunks taken during
            // seeding.
            if (!captured.add(chunkKey(cx, cz))) {
                continue;
            }
            counts[0]++;
            final ReplayWorld.ChunkData data =
                    captureChunk(chunk, cx, cz, logger);
            if (data != null) {
                chunks.add(data);
            } else {
                counts[1]++;
            }
        }
    }

    /**
     * Walks the square of side 2 * radius + 1 centred on the chunk. The key is recorded before the
     * load attempt, so a chunk that cannot be loaded is not retried from another centre.
     */
    private static void captureAroundCentre(final World world,
            final int centreX,
            final int centreZ,
            final int radius,
            final List<ReplayWorld.ChunkData> chunks, final int[] counts,
            final Set<Long> captured,
            final Logger logger) {
        for (int cx = centreX - radius; cx <= centreX + radius; cx++) {
            for (int cz = centreZ - radius; cz <= centreZ + radius; cz++) {
                if (!captured.add(chunkKey(cx, cz))) {
                    continue;
                }
                if (!world.isChunkLoaded(cx, cz)) {
                    // The false argument asks the server not to generate missing chunks. If the
                    // chunk is still not loaded afterwards, it is skipped without touching the
                    // counts.
                    world.loadChunk(cx, cz, false);
                    if (!world.isChunkLoaded(cx, cz)) {
                        continue;
                    }
                }
                counts[0]++;
                final ReplayWorld.ChunkData data =
                        captureChunk(world.getChunkAt(cx, cz),
                                cx, cz, logger);
                if (data != null) {
                    chunks.add(data);
                } else {
                    counts[1]++;
                }
            }
        }
    }

    /**
     * Packs X into the high 32 bits and Z into the low 32 bits; masking Z stops a negative value
     * from sign-extending over X. For cx = 1 and cz = -1 the key is 0x00000001FFFFFFFF.
     */
    private static long chunkKey(final int cx, final int cz) {
        return ((long) cx << 32) | ((long) cz & 0xFFFFFFFFL);
    }

    /**
     * Sweeps every chunk in the inclusive rectangle and tries to load each one that is not loaded;
     * this is the path used for areas at or below the threshold.
     */
    static void captureRange(final World world,
            final int minX, final int maxX,
            final int minZ, final int maxZ,
            final List<ReplayWorld.ChunkData> chunks, final int[] counts, final Logger logger) {
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (!world.isChunkLoaded(cx, cz)) {
                    world.loadChunk(cx, cz, false);
                    if (!world.isChunkLoaded(cx, cz)) {
                        continue;
                    }
                }
                counts[0]++;
                final ReplayWorld.ChunkData data =
                        captureChunk(world.getChunkAt(cx, cz),
                                cx, cz, logger);
                if (data != null) {
                    chunks.add(data);
                } else {
                    counts[1]++;
                }
            }
        }
    }

    /**
     * Snapshots and serialises in one step; returns null when either stage fails.
     */
    static ReplayWorld.ChunkData captureChunk(final Chunk chunk, final int cx, final int cz,
            final Logger logger) {
        final CapturedChunk cc = snapshotChunk(chunk, cx, cz, logger);
        return cc == null ? null : toReplayChunk(cc, logger);
    }

    static CapturedChunk snapshotChunk(final Chunk chunk, final int cx, final int cz,
            final Logger logger) {
        // These defaults stay in place when the world is null or the height lookup throws, which
        // gives sections 0 through 15.
        int minHeight = 0;
        int maxHeight = MAX_BUILD_HEIGHT;
        try {
            final World world = chunk.getWorld();
            if (world != null) {
                minHeight = world.getMinHeight();
                maxHeight = world.getMaxHeight();
            }
        } catch (final Throwable ignorable) {
        }
        final ChunkSnapshot snapshot = takeSnapshot(chunk, cx, cz, logger);
        if (snapshot == null) {
            return null;
        }
        // Block entities are read from the live chunk, not the snapshot. If enumeration fails, the
        // result is an empty list rather than a dropped chunk.
        final List<byte[]> tileEntities = encodeTileEntities(chunk, cx, cz, logger);
        return new CapturedChunk(snapshot, tileEntities, minHeight, maxHeight, cx, cz);
    }

    static ReplayWorld.ChunkData toReplayChunk(final CapturedChunk captured, final Logger logger) {
        return buildChunkWithEntities(captured.snapshot, captured.tileEntityBytes, captured.minHeight, captured.maxHeight, captured.chunkX,
                captured.chunkZ, logger);
    }

    /**
     * Holds a snapshot together with everything needed to serialise it later without the live
     * chunk.
     */
    static final class CapturedChunk {
        final ChunkSnapshot snapshot;
        final List<byte[]> tileEntityBytes;
        final int minHeight;
        final int maxHeight;
        final int chunkX;
        final int chunkZ;

        CapturedChunk(final ChunkSnapshot snapshot,
                final List<byte[]> tileEntityBytes,
                final int minHeight,
                final int maxHeight,
                final int chunkX,
                final int chunkZ) {
            this.snapshot = snapshot;
            this.tileEntityBytes = tileEntityBytes;
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }
    }

    /**
     * Encodes each block entity through BlockStateCapture. Null states, states whose coordinates
     * throw, and empty encodings are each skipped on their own, so one bad entry does not lose the
     * rest.
     */
    private static List<byte[]> encodeTileEntities(final Chunk chunk, final int cx,
            final int cz,
            final Logger logger) {
        final BlockState[] tileEntities;
        try {
            tileEntities = chunk.getTileEntities();
        } catch (final Throwable t) {
            logSerialiseFailure(logger,
                    "chunk (" + cx + "," + cz
                            + ") tile-entity enumeration", t);
            return Collections.emptyList();
        }
        if (tileEntities == null || tileEntities.length == 0) {
            return Collections.emptyList();
        }
        final List<byte[]> encoded = new ArrayList<>();
        for (BlockState state : tileEntities) {
            if (state == null) {
                continue;
            }
            final int x;
            final int y;
            final int z;
            try {
                x = state.getX();
                y = state.getY();
                z = state.getZ();
            } catch (final Throwable ignorable) {
                continue;
            }
            final byte[] captured = BlockStateCapture.captureState(
                    state, x, y, z, "ModernChunkCapture#tileEntity");
            if (captured != null && captured.length > 0) {
                encoded.add(captured);
            }
        }
        return encoded;
    }

    static ChunkSnapshot takeSnapshot(Chunk chunk, int cx, int cz, Logger logger) {
        try {
            // The arguments request no height map, biome data, and no temperature or rainfall
            // data. Any throwable is logged once and turned into null.
            return chunk.getChunkSnapshot(false, true, false);
        } catch (final Throwable t) {
            logSerialiseFailure(logger, "chunk (" + cx + "," + cz + ") snapshot", t);
            return null;
        }
    }

    /**
     * Serialises a snapshot with an empty block-entity list.
     */
    static ReplayWorld.ChunkData buildChunk(ChunkSnapshot snapshot, int minHeight, int maxHeight,
            int cx, int cz, Logger logger) {
        return buildChunkWithEntities(snapshot, Collections.<byte[]>emptyList(),
                minHeight, maxHeight, cx, cz, logger);
    }

    static ReplayWorld.ChunkData buildChunkWithEntities(ChunkSnapshot snapshot,
            List<byte[]> tileEntityBytes,
            int minHeight, int maxHeight,
            int cx, int cz, Logger logger) {
        final byte[] nbt = serialiseChunk(snapshot,
                tileEntityBytes,
                minHeight, maxHeight, cx, cz, logger);
        // An empty result covers both a chunk whose sections are all air and a thrown error, so
        // the capture loops count both in counts[1].
        if (nbt == null || nbt.length == 0) {
            return null;
        }
        try {
            // If ChunkData.create rejects the bytes with IllegalArgumentException, only this chunk
            // is skipped.
            return ReplayWorld.ChunkData.create(cx, cz, nbt);
        } catch (final IllegalArgumentException e) {
            logger.warning("ReplayCore: skipping chunk (" + cx + ","
                            + cz + ") - invalid NBT: "
                            + e.getMessage());
            return null;
        }
    }

    private static byte[] serialiseChunk(ChunkSnapshot snap,
            List<byte[]> tileEntityBytes,
            int minHeight, int maxHeight,
            int chunkX, int chunkZ, Logger logger) {
        try {
            // floorDiv rounds toward negative infinity so negative heights map correctly:
            // minHeight -64 and maxHeight 320 give sections -4 through 19.
            final int firstSection = Math.floorDiv(
                    minHeight, SECTION_WIDTH);
            final int lastSection = Math.floorDiv(
                    maxHeight - 1, SECTION_WIDTH);

            // Sections are written to a side buffer first because the list header below must state
            // the section count before any element.
            final ByteArrayOutputStream sectionBuf = new ByteArrayOutputStream(8192);
            final DataOutputStream secOut = new DataOutputStream(sectionBuf);
            int sectionCount = 0;

            for (int sy = firstSection; sy <= lastSection; sy++) {
                try {
                    // If isSectionEmpty throws, the section is scanned anyway; writeSection still
                    // drops it when it holds only air.
                    if (snap.isSectionEmpty(sy)) {
                        continue;
                    }
                } catch (final Throwable ignorable) {
                }
                if (writeSection(secOut, snap, sy)) {
                    sectionCount++;
                }
            }

            if (sectionCount == 0) {
                return null;
            }

            final ByteArrayOutputStream nbtBuf = new ByteArrayOutputStream(sectionBuf.size() + 64);
            final DataOutputStream out = new DataOutputStream(nbtBuf);
            // Tag ids are 10 compound, 3 int, 9 list, 8 string, 1 byte, 12 long array and 0 end.
            // writeUTF's two-byte length prefix matches the NBT string encoding, and the root
            // compound has an empty name.
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(3);
            out.writeUTF("xPos");
            out.writeInt(chunkX);
            out.writeByte(3);
            out.writeUTF("zPos");
            out.writeInt(chunkZ);
            out.writeByte(9);
            out.writeUTF("sections");
            // Sets the list element type to compound, followed by the element count.
            out.writeByte(10);
            out.writeInt(sectionCount);

            // Flushes so every section byte is in the buffer before it is copied.
            secOut.flush();
            out.write(sectionBuf.toByteArray());

            // The block-entity payload is appended inside the root compound, after the sections
            // and before the closing end tag.
            final BlockEntityWriter.WriteResult beResult =
                    BlockEntityWriter.writeBlockEntities(out, tileEntityBytes);
            if (beResult.hasRejections()) {
                warnBlockEntityBudget(logger, chunkX, chunkZ, beResult);
            }

            out.writeByte(0);

            out.flush();
            return nbtBuf.toByteArray();
        } catch (final Throwable t) {
            logSerialiseFailure(logger, "chunk (" + chunkX + ","
                    + chunkZ + ") snapshot serialisation", t);
            return null;
        }
    }

    /**
     * Reads all 4096 block states into a palette in first-seen order plus an index array, then
     * writes one section compound element. It returns false without writing anything when every
     * block is an air variant, and any block whose read throws or gives null or an empty string
     * counts as air.
     */
    private static boolean writeSection(DataOutputStream out,
                                        ChunkSnapshot snap,
                                        int sy) throws IOException {
        final Map<String, Integer> nameToIndex = new LinkedHashMap<>();
        final List<String> palette = new ArrayList<>();
        final int[] blockIndices = new int[SECTION_BLOCKS];

        boolean hasNonAir = false;
        for (int y = 0; y < SECTION_WIDTH; y++) {
            final int absoluteY = sy * SECTION_WIDTH + y;
            for (int z = 0; z < SECTION_WIDTH; z++) {
                for (int x = 0; x < SECTION_WIDTH; x++) {
                    String clientID = AIR_BLOCK_ID;
                    try {
                        final BlockData data = snap.getBlockData(x, absoluteY, z);
                        if (data != null) {
                            final String s = data.getAsString();
                            if (s != null && !s.isEmpty()) {
                                clientID = s;
                            }
                        }
                    } catch (final Throwable ignorable) {
                        clientID = AIR_BLOCK_ID;
                    }
                    if (!isAirBlock(clientID)) {
                        hasNonAir = true;
                    }

                    Integer idx = nameToIndex.get(clientID);
                    if (idx == null) {
                        idx = palette.size();
                        palette.add(clientID);
                        nameToIndex.put(clientID, idx);
                    }
                    // The index runs Y first, then Z, then X: for x = 3, z = 2, y = 1 it is 256 +
                    // 32 + 3 = 291, the same order the packer walks.
                    blockIndices[(y << 8) | (z << 4) | x] = idx;
                }
            }
        }

        if (!hasNonAir) {
            return false;
        }

        out.writeByte(1);
        out.writeUTF("Y");
        // Y is written as a signed byte, and sections -4 to 19 fit within its range.
        out.writeByte(sy);

        out.writeByte(10);
        out.writeUTF("block_states");

        writePalette(out, palette);

        // A one-entry palette needs no data array, because every block is index 0.
        if (palette.size() > 1) {
            writePackedStates(out,
                    blockIndices, palette.size());
        }

        out.writeByte(0);

        // Biomes are written after block_states closes and before the section's own end tag.
        writeBiomes(out, snap, sy);

        out.writeByte(0);
        return true;
    }

    /**
     * Each palette entry becomes a compound element: the part before '[' is the Name, and a
     * bracketed suffix ending in ']' becomes Properties. For
     * minecraft:oak_stairs[facing=north,half=top], Name is minecraft:oak_stairs and the properties
     * are facing and half.
     */
    private static void writePalette(DataOutputStream out,
                                     List<String> palette) throws IOException {
        out.writeByte(9);
        out.writeUTF("palette");
        out.writeByte(10);
        out.writeInt(palette.size());

        for (String name : palette) {
            int bracket = name.indexOf('[');
            final String id = bracket < 0 ? name : name.substring(0, bracket);
            out.writeByte(8);
            out.writeUTF("Name");
            out.writeUTF(id);

            if (bracket >= 0 && name.endsWith("]")) {
                String props = name.substring(bracket + 1,
                        name.length() - 1);
                writeBlockProperties(out, props);
            }

            out.writeByte(0);
        }
    }

    /**
     * Writes a Properties compound of string tags from a comma-separated key=value list. Nothing
     * is written for an empty list, and pairs without '=' or with an empty key are skipped.
     */
    private static void writeBlockProperties(DataOutputStream out, String props) throws IOException {
         if (props.isEmpty()) return;

        out.writeByte(10);
        out.writeUTF("Properties");

        for (String pair : props.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq);
                String val = pair.substring(eq + 1);

                out.writeByte(8);
                out.writeUTF(key);
                out.writeUTF(val);
            }
        }
        out.writeByte(0);
    }

    /**
     * Packs palette indices into longs so that no entry straddles two longs. With 5 bits per
     * entry, 12 entries fit per long (60 bits used), so 4096 entries need 342 longs and entry 13
     * sits in long 1 at bit offset 5.
     */
    private static void writePackedStates(DataOutputStream out, int[] blockIndices, int paletteSize) throws IOException {
        int bitsPerEntry = bitsPerEntry(paletteSize);
        int entriesPerLong = 64 / bitsPerEntry;
        int longCount = (SECTION_BLOCKS + entriesPerLong - 1) / entriesPerLong;

        final long[] packed = new long[longCount];
        for (int i = 0; i < SECTION_BLOCKS; i++) {
            int longIdx = i / entriesPerLong;
            int bitOffset = (i % entriesPerLong) * bitsPerEntry;
            // The mask keeps only the low bitsPerEntry bits of each index.
            packed[longIdx] |= (long) (blockIndices[i] &((1 << bitsPerEntry) - 1)) << bitOffset;
        }

        out.writeByte(12);
        out.writeUTF("data");
        out.writeInt(longCount);
        for (long word : packed) {
            out.writeLong(word);
        }
    }

    /**
     * Returns the bits needed to hold the largest index, never fewer than 4: palette sizes 2 to 16
     * give 4, 17 gives 32 - numberOfLeadingZeros(16) = 5, and 33 gives 6.
     */
    private static int bitsPerEntry(int paletteSize) {
        if (paletteSize <= 1) return 4;
        return Math.max(4,32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    private static void writeBiomes(DataOutputStream out, ChunkSnapshot snap, int sectionY) throws IOException {
        // BiomeWriter chooses which positions to query and calls back with their coordinates.
        BiomeWriter.write(out, sectionY, (x, y, z) -> biomeName(snap, x, y, z));
    }

    /**
     * Uses the three-argument lookup until it throws once; after that the shared state stays -1
     * and every later call, for any chunk, goes straight to the two-argument lookup. A null from
     * the three-argument lookup also falls back to the two-argument one, and a throw there yields
     * minecraft:plains.
     */
    private static String biomeName(ChunkSnapshot snap, int x, int y, int z) {
        Biome biome = null;
        if (biomeApiState >= 0) {
            try {
                biome = snap.getBiome(x, y, z);
                if (biomeApiState == NONE) {
                    biomeApiState = 1;
                }
            } catch (final Throwable t) {
                biomeApiState = -1;
            }
        }
        if (biome ==  null) {
            try {
                biome = snap.getBiome(x, z);
            } catch (final Throwable t) {
                return "minecraft:plains";
            }
        }
        return BiomeWriter.biomeKey(biome);
    }

    /**
     * Only these three ids count as air when deciding whether a section is written.
     */
    private static boolean isAirBlock(final String slug) {
        return slug.equals("minecraft:air")
            || slug.equals("minecraft:cave_air")
            || slug.equals("minecraft:void_air");
    }

    /**
     * One-shot flag, so the budget warning is logged only for the first chunk that reaches the
     * budget.
     */
    private static volatile boolean budgetWarningLogged = false;

    /**
     * Reports the rejected, overflowed and written counts from BlockEntityWriter for one chunk,
     * then suppresses later reports.
     */
    private static void warnBlockEntityBudget(final Logger logger,
            final int chunkX,
            final int chunkZ,
            final BlockEntityWriter.WriteResult result) {
        if (budgetWarningLogged) {
            return;
        }
        budgetWarningLogged = true;
        logger.warning("ReplayCore: chunk (" + chunkX + "," + chunkZ
                + ") skipped " + result.rejected
                + " over-large block-entity NBT compound(s) and "
                + result.overflowed
                + " more once the per-chunk block-entity budget was"
                + " reached; " + result.written
                + " captured. Block-entity content is bounded so the"
                + " baseline cannot exceed the cloud per-entry cap."
                + " Further skips are applied but not logged.");
    }

    /**
     * Logs only the first failure for the whole class. An InvocationTargetException is unwrapped
     * so the message names the underlying exception.
     */
    private static void logSerialiseFailure(Logger logger, String where, Throwable t) {
        if (errorLogged) return;
        errorLogged = true;
        final Throwable cause = (t instanceof InvocationTargetException
                    && t.getCause() != null)
                    ? t.getCause() : t;
        logger.warning("ReplayCore chunk serialise failed at "
                       + where + (cause != null
                       ? ": " + cause.getClass().getName() + ": "
                       + cause.getMessage() : "")
                       + ".");
    }

}
