package uk.co.pridenia.replaycore.internal.modern;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;

/**
 * Writes the {@code biomes} compound of one chunk section: biomes are sampled every four blocks
 * (4x4x4 cells), stored as a palette of biome keys plus, when the palette has more than one entry,
 * a packed index array. Cells are ordered y, then z, then x, as the block states are.
 */
public final class BiomeWriter {

    private static final int CELLS_PER_AXIS = 4;
    private static final int CELL_COUNT = CELLS_PER_AXIS * CELLS_PER_AXIS * CELLS_PER_AXIS;
    private static final int CELL_SIZE = 4;
    private static final String DEFAULT_BIOME = "minecraft:plains";

    private BiomeWriter() {
    }

    /** Biome key at chunk-relative {@code x}/{@code z} and absolute block {@code y}. */
    @FunctionalInterface
    public interface BiomeLookup {
        String biomeAt(int x, int y, int z);
    }

    /**
     * Writes the compound for section {@code sectionY}. A cell whose lookup yields {@code null} is
     * stored as plains.
     */
    public static void write(DataOutputStream out, int sectionY, BiomeLookup lookup) throws IOException {
        List<String> palette = new ArrayList<>();
        Map<String, Integer> indexOf = new HashMap<>();
        int[] cells = new int[CELL_COUNT];
        int baseY = sectionY * 16;
        for (int cy = 0; cy < CELLS_PER_AXIS; cy++) {
            for (int cz = 0; cz < CELLS_PER_AXIS; cz++) {
                for (int cx = 0; cx < CELLS_PER_AXIS; cx++) {
                    String key = lookup.biomeAt(cx * CELL_SIZE, baseY + cy * CELL_SIZE, cz * CELL_SIZE);
                    if (key == null || key.isEmpty()) {
                        key = DEFAULT_BIOME;
                    }
                    Integer index = indexOf.get(key);
                    if (index == null) {
                        index = palette.size();
                        palette.add(key);
                        indexOf.put(key, index);
                    }
                    cells[(cy << 4) | (cz << 2) | cx] = index;
                }
            }
        }

        out.writeByte(10);
        out.writeUTF("biomes");
        out.writeByte(9);
        out.writeUTF("palette");
        out.writeByte(8);
        out.writeInt(palette.size());
        for (String key : palette) {
            out.writeUTF(key);
        }
        // A single-entry palette has no data array: the whole section is that biome.
        if (palette.size() > 1) {
            // Enough bits for the largest index, entries never spanning two longs. For example, 3
            // entries need 2 bits, so 32 fit in a long and 64 cells take 2 longs.
            int bits = 32 - Integer.numberOfLeadingZeros(palette.size() - 1);
            int perLong = 64 / bits;
            long[] packed = new long[(CELL_COUNT + perLong - 1) / perLong];
            for (int i = 0; i < CELL_COUNT; i++) {
                packed[i / perLong] |= (long) cells[i] << ((i % perLong) * bits);
            }
            out.writeByte(12);
            out.writeUTF("data");
            out.writeInt(packed.length);
            for (long word : packed) {
                out.writeLong(word);
            }
        }
        out.writeByte(0);
    }

    /** The namespaced key of {@code biome}, e.g. {@code minecraft:plains}; plains for null. */
    public static String biomeKey(Biome biome) {
        if (biome == null) {
            return DEFAULT_BIOME;
        }
        try {
            NamespacedKey key = biome.getKey();
            if (key != null) {
                return key.toString();
            }
        } catch (Throwable unsupported) {
            // Servers whose biomes are not keyed fall through to the name below.
        }
        return "minecraft:" + biome.toString().toLowerCase(Locale.ROOT);
    }
}
