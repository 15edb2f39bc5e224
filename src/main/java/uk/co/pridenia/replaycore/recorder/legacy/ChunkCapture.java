package uk.co.pridenia.replaycore.recorder.legacy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;
import org.bukkit.block.Biome;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeaderSource;
import uk.co.pridenia.replaycore.internal.modern.BiomeWriter;

/**
 * Captures the terrain of an arena as chunk NBT payloads, built from Bukkit
 * {@link ChunkSnapshot}s: block ids, metadata and biomes for every non-empty
 * 16-block section.
 */
final class ChunkCapture {

    // Largest chunk-grid area that is walked cell by cell (loading chunks
    // as needed). Larger or unbounded arenas only use already-loaded chunks.
    static final long MAX_DIRECT_CHUNKS = 4096L;

    private ChunkCapture() {
        // Utility class.
    }

    /**
     * Walks and serialises the chunks overlapping the arena and returns the
     * encoded {@link ReplayHeaderSource.ChunkPayload}s. An empty (non-null) list
     * means no chunk could be captured. Use {@link #collectSnapshots} +
     * {@link #toChunkData} to split snapshotting from serialisation.
     */
    static List<ReplayHeaderSource.ChunkPayload> captureArena(World world, Arena arena, Logger log) {
        List<ReplayHeaderSource.ChunkPayload> out = new ArrayList<>();
        // Out-parameters filled by the collector paths: [0] counts in-bounds loaded chunks,
        // including ones that later fail; [1] counts chunks that produced no payload.
        int[] counts = new int[2];  // [0] = loaded, [1] = failed

        // Unbounded or oversized arenas only take the chunks that are
        // already loaded; smaller ones walk the whole grid.
        long rx = (long) arena.maxChunkX() - arena.minChunkX() + 1L;
        long rz = (long) arena.maxChunkZ() - arena.minChunkZ() + 1L;
        boolean tooBig = arena.isUnbounded() || rx * rz > MAX_DIRECT_CHUNKS;

        if (tooBig) {
            captureLoadedChunks(world, arena, out, counts, log);
        } else {
            captureRange(world, arena.minChunkX(), arena.maxChunkX(), arena.minChunkZ(), arena.maxChunkZ(),
                    out, counts, log);
        }

        log.info("ReplayCore chunk capture: " + counts[0] + " chunks loaded, "
                + out.size() + " serialised, " + counts[1] + " serialise failures.");
        // The warning fires only when chunks were loaded but none encoded. An arena with no loaded
        // chunks logs just the info line.
        if (out.isEmpty() && counts[0] > 0) {
            // Chunks are loaded but every serialise attempt returned no bytes.
            log.warning("ReplayCore: captured 0 of " + counts[0] + " loaded chunk(s) — NMS chunk"
                    + " serialisation failed for this server build; terrain will be empty in the"
                    + " replay.");
        }
        return out;
    }

    /**
     * Two-phase capture part 1: walk the chunks overlapping {@code arena}
     * in {@code world} and return a {@link ChunkSnapshot} per loaded
     * chunk without serialising. Pair with {@link #toChunkData} to
     * produce {@link ReplayHeaderSource.ChunkPayload}s.
     *
     * <p>Unloaded grid cells inside the bounds are loaded first via
     * {@link World#loadChunk} (without generating).
     */
    static List<SnapshotEntry> collectSnapshots(World world, Arena arena, Logger log) {
        List<SnapshotEntry> out = new ArrayList<>();
        // A null world yields an empty list rather than an exception.
        if (world == null) return out;

        // Same fast-path-or-fallback heuristic captureArena uses.
        long rx = (long) arena.maxChunkX() - arena.minChunkX() + 1L;
        long rz = (long) arena.maxChunkZ() - arena.minChunkZ() + 1L;
        boolean tooBig = arena.isUnbounded() || rx * rz > MAX_DIRECT_CHUNKS;

        if (tooBig) {
            boolean unbounded = arena.isUnbounded();
            int xMin = arena.minChunkX(), xMax = arena.maxChunkX(), zMin = arena.minChunkZ(), zMax = arena.maxChunkZ();
            for (Chunk c : world.getLoadedChunks()) {
                int cx = c.getX(), cz = c.getZ();
                // Unbounded arenas take every loaded chunk, so the bounds check is skipped.
                if (!unbounded && (cx < xMin || cx > xMax || cz < zMin || cz > zMax)) continue;
                ChunkSnapshot snapshot = takeSnapshot(c, cx, cz, log);
                if (snapshot != null) out.add(new SnapshotEntry(snapshot, cx, cz));
            }
        } else {
            for (int cx = arena.minChunkX(); cx <= arena.maxChunkX(); cx++) {
                for (int cz = arena.minChunkZ(); cz <= arena.maxChunkZ(); cz++) {
                    if (!world.isChunkLoaded(cx, cz)) {
                        // The chunk is loaded without generating, so a cell with no saved chunk
                        // stays unloaded. It is skipped and not counted.
                        world.loadChunk(cx, cz, /*generate=*/false);
                        if (!world.isChunkLoaded(cx, cz)) continue;
                    }
                    Chunk chunk = world.getChunkAt(cx, cz);
                    ChunkSnapshot snapshot = takeSnapshot(chunk, cx, cz, log);
                    if (snapshot != null) out.add(new SnapshotEntry(snapshot, cx, cz));
                }
            }
        }
        return out;
    }

    /**
     * Two-phase capture part 2: serialise each snapshot's sections to vanilla
     * chunk NBT and wrap as a wire-ready {@link ReplayHeaderSource.ChunkPayload}.
     */
    static List<ReplayHeaderSource.ChunkPayload> toChunkData(List<SnapshotEntry> snapshots, Logger log) {
        List<ReplayHeaderSource.ChunkPayload> out = new ArrayList<>(snapshots.size());
        for (SnapshotEntry se : snapshots) {
            ReplayHeaderSource.ChunkPayload record =
                    encodeChunk(se.snapshot, se.chunkX, se.chunkZ, log);
            if (record != null) out.add(record);
        }
        return out;
    }

    /**
     * Pairs a Bukkit {@link ChunkSnapshot} with its chunk grid coords.
     */
    static final class SnapshotEntry {
        final ChunkSnapshot snapshot;
        final int chunkX;
        final int chunkZ;
        SnapshotEntry(ChunkSnapshot snapshot, int chunkX, int chunkZ) {
            this.snapshot = snapshot;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }
    }

    // -- collector paths --

    private static void captureLoadedChunks(World world, Arena arena,
                                             List<ReplayHeaderSource.ChunkPayload> out,
                                             int[] counts, Logger log) {
        boolean unbounded = arena.isUnbounded();
        int xMin = arena.minChunkX(), xMax = arena.maxChunkX();
        int zMin = arena.minChunkZ(), zMax = arena.maxChunkZ();
        for (Chunk c : world.getLoadedChunks()) {
            int cx = c.getX();
            int cz = c.getZ();
            if (!unbounded && (cx < xMin || cx > xMax || cz < zMin || cz > zMax)) continue;
            // Counted before encoding, so counts[0] minus counts[1] equals out.size().
            counts[0]++;
            ReplayHeaderSource.ChunkPayload record = captureChunk(c, cx, cz, log);
            if (record != null) out.add(record); else counts[1]++;
        }
    }

    private static void captureRange(World world, int xMin, int xMax, int zMin, int zMax,
                                      List<ReplayHeaderSource.ChunkPayload> out,
                                      int[] counts, Logger log) {
        for (int cx = xMin; cx <= xMax; cx++) {
            for (int cz = zMin; cz <= zMax; cz++) {
                if (!world.isChunkLoaded(cx, cz)) {
                    world.loadChunk(cx, cz, /*generate=*/false);
                    if (!world.isChunkLoaded(cx, cz)) continue;
                }
                counts[0]++;
                Chunk chunk = world.getChunkAt(cx, cz);
                ReplayHeaderSource.ChunkPayload record = captureChunk(chunk, cx, cz, log);
                if (record != null) out.add(record); else counts[1]++;
            }
        }
    }

    // -- per-chunk capture --

    /**
     * Take a {@link ChunkSnapshot} (with biomes) from a {@link Chunk} handle
     * through the Bukkit API. Logs and returns {@code null} on failure.
     */
    static ChunkSnapshot takeSnapshot(Chunk chunk, int chunkX, int chunkZ, Logger log) {
        try {
            return chunk.getChunkSnapshot(/*includeMaximumBlockY=*/false,
                                          /*includeBiome=*/true,
                                          /*includeBiomeTempRainfall=*/false);
        } catch (Throwable t) {
            // Only the first failure across all chunks is logged; see logSerialiseFailure.
            logSerialiseFailure(log, "chunk (" + chunkX + "," + chunkZ + ") snapshot", t);
            return null;
        }
    }

    /**
     * Look up a column's biome from the snapshot's 2D biome data, falling
     * back to plains if the lookup throws.
     */
    private static String biomeId(ChunkSnapshot snap, int bx, int bz) {
        Biome bukkit;
        try {
            bukkit = snap.getBiome(bx, bz);
        } catch (Throwable t) {
            // A failed column lookup defaults to plains rather than aborting the whole section.
            return "minecraft:plains";
        }
        return mapBiome(BiomeWriter.biomeKey(bukkit));
    }

    /**
     * Map an old biome id onto its modern {@code minecraft:<id>} name.
     * Null or empty ids become plains; unmapped ids are returned unchanged.
     */
    static String mapBiome(String id1_7) {
        if (id1_7 == null || id1_7.isEmpty()) return "minecraft:plains";
        // Strip any namespace so the lookup table only carries bare names.
        int colon = id1_7.indexOf(':');
        // Example: "minecraft:swampland" becomes "swampland" and then "minecraft:swamp". An
        // unmapped "desert" is returned as "desert", with no namespace added.
        String name = colon >= 0 ? id1_7.substring(colon + 1) : id1_7;
        String modern = BIOME_RENAMES.get(name);
        return modern != null ? "minecraft:" + modern : id1_7;
    }

    /** Old biome name → modern minecraft biome id, only for renamed biomes. */
    private static final Map<String, String> BIOME_RENAMES = buildBiomeMap();

    private static Map<String, String> buildBiomeMap() {
        Map<String, String> map = new HashMap<>();
        map.put("swampland",                     "swamp");
        map.put("extreme_hills",                 "windswept_hills");
        map.put("extreme_hills_edge",            "windswept_hills");
        map.put("smaller_extreme_hills",         "windswept_hills");
        map.put("extreme_hills_with_trees",      "windswept_forest");
        map.put("mutated_extreme_hills_with_trees", "windswept_forest");
        map.put("ice_flats",                     "snowy_plains");
        map.put("ice_plains",                    "snowy_plains");
        map.put("mutated_ice_flats",             "ice_spikes");
        map.put("ice_mountains",                 "snowy_plains");
        map.put("mushroom_island",               "mushroom_fields");
        map.put("mushroom_island_shore",         "mushroom_fields");
        map.put("mushroom_shore",                "mushroom_fields");
        map.put("beaches",                       "beach");
        map.put("desert_hills",                  "desert");
        map.put("forest_hills",                  "forest");
        map.put("taiga_hills",                   "taiga");
        map.put("jungle_hills",                  "jungle");
        map.put("jungle_edge",                   "sparse_jungle");
        map.put("mutated_jungle_edge",           "sparse_jungle");
        map.put("stone_beach",                   "stony_shore");
        map.put("cold_beach",                    "snowy_beach");
        map.put("birch_forest_hills",            "birch_forest");
        map.put("mutated_birch_forest",          "old_growth_birch_forest");
        map.put("mutated_birch_forest_hills",    "old_growth_birch_forest");
        map.put("roofed_forest",                 "dark_forest");
        map.put("mutated_roofed_forest",         "dark_forest");
        map.put("taiga_cold",                    "snowy_taiga");
        map.put("cold_taiga",                    "snowy_taiga");
        map.put("taiga_cold_hills",              "snowy_taiga");
        map.put("cold_taiga_hills",              "snowy_taiga");
        map.put("redwood_taiga",                 "old_growth_pine_taiga");
        map.put("mega_taiga",                    "old_growth_pine_taiga");
        map.put("redwood_taiga_hills",           "old_growth_pine_taiga");
        map.put("mega_taiga_hills",              "old_growth_pine_taiga");
        map.put("mutated_redwood_taiga",         "old_growth_spruce_taiga");
        map.put("mutated_redwood_taiga_hills",   "old_growth_spruce_taiga");
        map.put("savanna_rock",                  "savanna_plateau");
        map.put("mutated_savanna",               "windswept_savanna");
        map.put("mutated_savanna_rock",          "windswept_savanna");
        map.put("mesa",                          "badlands");
        map.put("mesa_rock",                     "wooded_badlands");
        map.put("mesa_clear_rock",               "badlands");
        map.put("mutated_mesa",                  "eroded_badlands");
        map.put("mutated_mesa_rock",             "wooded_badlands");
        map.put("mutated_mesa_clear_rock",       "badlands");
        map.put("mutated_plains",                "sunflower_plains");
        map.put("mutated_forest",                "flower_forest");
        map.put("mutated_swampland",             "swamp");
        map.put("hell",                          "nether_wastes");
        map.put("sky",                           "the_end");
        map.put("sky_island_plains",             "the_end");
        map.put("void",                          "the_void");
        return map;
    }

    // -- encoder: chunk bytes + ChunkPayload --

    /**
     * Encode a {@link ChunkSnapshot} into a wire-ready {@link ReplayHeaderSource.ChunkPayload}.
     * Returns {@code null} when nothing could be serialised or the payload is rejected
     * as invalid NBT.
     */
    static ReplayHeaderSource.ChunkPayload encodeChunk(ChunkSnapshot snapshot,
                                                   int chunkX, int chunkZ, Logger log) {
        byte[] chunkBytes = serialiseSections(snapshot, chunkX, chunkZ, log);
        // A chunk with no non-empty section gives null here, so it never becomes a payload.
        if (chunkBytes == null || chunkBytes.length == 0) return null;
        try {
            return ReplayHeaderSource.ChunkPayload.create(chunkX, chunkZ, chunkBytes);
        } catch (IllegalArgumentException iae) {
            log.warning("ReplayCore: skipping chunk (" + chunkX + "," + chunkZ + ") — invalid NBT: "
                    + iae.getMessage());
            return null;
        }
    }

    // -- low-level section serialiser --

    /** Snapshot and encode one loaded chunk. */
    static ReplayHeaderSource.ChunkPayload captureChunk(Chunk chunk, int chunkX, int chunkZ, Logger log) {
        ChunkSnapshot snapshot = takeSnapshot(chunk, chunkX, chunkZ, log);
        if (snapshot == null) return null;
        return encodeChunk(snapshot, chunkX, chunkZ, log);
    }

    /**
     * Serialise the snapshot's non-empty sections into a vanilla chunk NBT
     * compound; {@code null} if no section has blocks or serialisation fails.
     */
    private static byte[] serialiseSections(ChunkSnapshot snapshot,
                                             int cx, int cz, Logger log) {
        try {
            // Each non-empty 16-cube as a Level.Sections entry.
            ByteArrayOutputStream sectionsBuf = new ByteArrayOutputStream(8192);
            DataOutputStream sectionsOut = new DataOutputStream(sectionsBuf);

            int sectionCount = 0;
            // Sixteen sections of 16 layers cover world Y 0..255.
            for (int sy = 0; sy < 16; sy++) {
                // If the emptiness check throws, treat the section as
                // possibly non-empty and scan its blocks.
                boolean sectionEmpty;
                try {
                    sectionEmpty = snapshot.isSectionEmpty(sy);
                } catch (Throwable t) {
                    // If the emptiness check throws, the section is scanned anyway; an all-air
                    // result is still dropped by the any check.
                    sectionEmpty = false;
                }
                if (sectionEmpty) continue;

                // One byte per block: 16^3 = 4096 low id bytes. Data holds one 4-bit nibble per
                // block, so 4096 / 2 = 2048 bytes.
                byte[] blocks = new byte[4096];
                byte[] data   = new byte[2048];
                byte[] add    = null;
                boolean any   = false;
                for (int ly = 0; ly < 16; ly++) {
                    int worldY = (sy << 4) + ly;
                    for (int lz = 0; lz < 16; lz++) {
                        for (int lx = 0; lx < 16; lx++) {
                            int id;
                            int meta;
                            try {
                                // An unreadable block keeps its zeroed slot, so it is written as
                                // air.
                                id   = snapshot.getBlockTypeId(lx, worldY, lz);
                                meta = snapshot.getBlockData(lx, worldY, lz);
                            } catch (Throwable t) {
                                // Skip blocks the snapshot cannot read.
                                continue;
                            }
                            if (id == 0) continue;
                            any = true;
                            // Index order is Y, then Z, then X. For example, lx=3, lz=2, ly=1
                            // gives 256 + 32 + 3 = 291.
                            int idx = (ly << 8) | (lz << 4) | lx;
                            blocks[idx] = (byte) (id & 0xFF);
                            // Ids above 255 put bits 8..11 into the Add nibble array, which is
                            // allocated only when needed. Bits above 11 are dropped by the mask.
                            if (id > 255) {
                                if (add == null) add = new byte[2048];
                                setNibble(add, idx, (id >> 8) & 0xF);
                            }
                            // The arrays start zeroed, so a zero meta needs no write.
                            if (meta != 0) {
                                setNibble(data, idx, meta & 0xF);
                            }
                        }
                    }
                }
                // A section with no non-air block is neither written nor counted, which keeps
                // sectionCount equal to the entries in sectionsBuf.
                if (!any) continue;

                sectionCount++;
                // Build one Level.Sections entry as raw vanilla-NBT bytes.
                sectionsOut.writeByte(1); sectionsOut.writeUTF("Y");
                sectionsOut.writeByte(sy);
                sectionsOut.writeByte(7); sectionsOut.writeUTF("Blocks");
                sectionsOut.writeInt(blocks.length); sectionsOut.write(blocks);
                sectionsOut.writeByte(7); sectionsOut.writeUTF("Data");
                sectionsOut.writeInt(data.length); sectionsOut.write(data);
                if (add != null) {
                    sectionsOut.writeByte(7); sectionsOut.writeUTF("Add");
                    sectionsOut.writeInt(add.length); sectionsOut.write(add);
                }
                // Biome entry for this section.
                final ChunkSnapshot snap = snapshot;
                BiomeWriter.write(sectionsOut, sy,
                                (ax, ay, az) -> biomeId(snap, ax, az));
                sectionsOut.writeByte(0);  // TAG_End closes this section's compound.
            }

            // Outer NBT envelope, seeded with sections.
            if (sectionCount == 0) return null;
            ByteArrayOutputStream payload = new ByteArrayOutputStream(sectionsBuf.size() + 64);
            DataOutputStream out = new DataOutputStream(payload);
            out.writeByte(10); out.writeUTF("");        // root compound
            out.writeByte(10); out.writeUTF("Level");   // Level compound
            out.writeByte(3);  out.writeUTF("xPos"); out.writeInt(cx);
            out.writeByte(3);  out.writeUTF("zPos"); out.writeInt(cz);
            out.writeByte(9);  out.writeUTF("Sections");
            // The list header needs the final entry count, which is why the sections are buffered
            // first and the envelope is written afterwards.
            out.writeByte(10); out.writeInt(sectionCount);
            sectionsOut.flush();
            out.write(sectionsBuf.toByteArray());
            out.writeByte(0);                           // close Level compound
            out.writeByte(0);                           // close root compound
            out.flush();
            return payload.toByteArray();
        } catch (Throwable t) {
            logSerialiseFailure(log, "chunk (" + cx + "," + cz + ") snapshot serialisation", t);
            return null;
        }
    }

    /** In-place write of a 4-bit value into the high or low nibble of {@code arr[idx>>1]}. */
    private static void setNibble(byte[] arr, int idx, int val) {
        // Two blocks share one byte: even idx in the low nibble, odd in the high. For example, idx
        // 5 goes to the high nibble of byte 2.
        int byteIdx = idx >> 1;
        int v = val & 0x0F;
        if ((idx & 1) == 0) arr[byteIdx] = (byte) ((arr[byteIdx] & 0xF0) | v);
        else                arr[byteIdx] = (byte) ((arr[byteIdx] & 0x0F) | (v << 4));
    }

    private static volatile boolean serialiseWarned = false;

    private static void logSerialiseFailure(Logger log, String phase, Throwable t) {
        // The flag is shared by snapshot and serialisation failures and is never reset, so only
        // the first failure is reported.
        if (serialiseWarned) return;
        serialiseWarned = true;

        // Unwrap InvocationTargetException so the logged class names the
        // frame that threw rather than the reflection wrapper.
        Throwable root = (t instanceof InvocationTargetException
                          && t.getCause() != null) ? t.getCause() : t;

        log.warning("ReplayCore chunk serialise failed at " + phase
                    + (root != null
                       ? ": " + root.getClass().getName() + ": " + root.getMessage()
                       : "")
                    + ".");
    }
}
