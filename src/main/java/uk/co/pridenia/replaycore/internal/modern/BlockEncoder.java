package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * Encodes a captured block entity as a wrapped NBT blob: a root compound tag with an empty name
 * whose body carries {@code id} and the {@code x}/{@code y}/{@code z} position, followed by the
 * type-specific fields in the game's own block-entity layout. {@link BlockEntityWriter} strips the
 * root header and stores the body in the chunk's {@code block_entities} list; block-change records
 * carry the whole blob as their payload.
 */
public final class BlockEncoder {

    private static final int TAG_END = 0;
    private static final int TAG_BYTE = 1;
    private static final int TAG_INT = 3;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;

    /** A sign face always holds four lines. */
    private static final int SIGN_LINES = 4;

    private BlockEncoder() {
    }

    /** One stored stack of a container, keyed by its inventory slot. */
    public static final class ItemEntry {
        final int slot;
        final String itemId;
        final int amount;

        public ItemEntry(int slot, String itemId, int amount) {
            this.slot = slot;
            this.itemId = itemId;
            this.amount = amount;
        }
    }

    /** One banner layer: the pattern key and its dye colour name. */
    public static final class BannerPatternEntry {
        final String pattern;
        final String color;

        public BannerPatternEntry(String pattern, String color) {
            this.pattern = pattern;
            this.color = color;
        }
    }

    /** One sign face: its lines, its dye colour name ({@code null} for the default black) and glow. */
    public static final class SignSideData {
        final String[] lines;
        final String color;
        final boolean glowing;

        public SignSideData(String[] lines, String color, boolean glowing) {
            this.lines = lines == null ? new String[0] : lines;
            this.color = color;
            this.glowing = glowing;
        }
    }

    /** Only the id and the position. */
    public static byte[] encodeBasic(String type, int x, int y, int z) {
        return encode(type, x, y, z, null);
    }

    /** The four sherds in back, left, right, front order. */
    public static byte[] encodeDecoratedPot(String type, int x, int y, int z, final String[] sherds) {
        return encode(type, x, y, z, new Body() {
            @Override
            public void write(DataOutputStream out) throws IOException {
                out.writeByte(TAG_LIST);
                out.writeUTF("sherds");
                out.writeByte(TAG_STRING);
                out.writeInt(sherds.length);
                for (String sherd : sherds) {
                    out.writeUTF(sherd);
                }
            }
        });
    }

    /** The stored stacks under {@code Items}, each with its slot, id and count. */
    public static byte[] encodeContainer(String type, int x, int y, int z, final List<ItemEntry> items) {
        return encode(type, x, y, z, new Body() {
            @Override
            public void write(DataOutputStream out) throws IOException {
                out.writeByte(TAG_LIST);
                out.writeUTF("Items");
                out.writeByte(TAG_COMPOUND);
                out.writeInt(items.size());
                for (ItemEntry item : items) {
                    writeByteTag(out, "Slot", item.slot);
                    writeStringTag(out, "id", item.itemId);
                    writeIntTag(out, "count", item.amount);
                    out.writeByte(TAG_END);
                }
            }
        });
    }

    /** Both faces of a sign, with lines only; colour is the default and the text does not glow. */
    public static byte[] encodeSign(String type, int x, int y, int z, String[] frontLines, String[] backLines) {
        return encodeSign(type, x, y, z, new SignSideData(frontLines, null, false),
                new SignSideData(backLines, null, false));
    }

    /** Both faces of a sign under {@code front_text} and {@code back_text}. */
    public static byte[] encodeSign(String type, int x, int y, int z, final SignSideData front,
                                    final SignSideData back) {
        return encode(type, x, y, z, new Body() {
            @Override
            public void write(DataOutputStream out) throws IOException {
                writeSignSide(out, "front_text", front);
                writeSignSide(out, "back_text", back);
            }
        });
    }

    /** The banner layers under {@code patterns}, in the order given. */
    public static byte[] encodeBanner(String type, int x, int y, int z, final List<BannerPatternEntry> patterns) {
        return encode(type, x, y, z, new Body() {
            @Override
            public void write(DataOutputStream out) throws IOException {
                out.writeByte(TAG_LIST);
                out.writeUTF("patterns");
                out.writeByte(TAG_COMPOUND);
                out.writeInt(patterns.size());
                for (BannerPatternEntry entry : patterns) {
                    writeStringTag(out, "pattern", entry.pattern);
                    writeStringTag(out, "color", entry.color);
                    out.writeByte(TAG_END);
                }
            }
        });
    }

    /**
     * Lines are stored as JSON text: each becomes a quoted string. Missing lines are written empty
     * and lines past the fourth are left out.
     */
    private static void writeSignSide(DataOutputStream out, String name, SignSideData side) throws IOException {
        out.writeByte(TAG_COMPOUND);
        out.writeUTF(name);
        out.writeByte(TAG_LIST);
        out.writeUTF("messages");
        out.writeByte(TAG_STRING);
        out.writeInt(SIGN_LINES);
        for (int i = 0; i < SIGN_LINES; i++) {
            String line = i < side.lines.length && side.lines[i] != null ? side.lines[i] : "";
            out.writeUTF('"' + ReplayArchiveWriter.jsonEscape(line) + '"');
        }
        writeStringTag(out, "color", side.color == null ? "black" : side.color);
        writeByteTag(out, "has_glowing_text", side.glowing ? 1 : 0);
        out.writeByte(TAG_END);
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] encode(String type, int x, int y, int z, Body body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(TAG_COMPOUND);
            out.writeUTF("");
            writeStringTag(out, "id", type);
            writeIntTag(out, "x", x);
            writeIntTag(out, "y", y);
            writeIntTag(out, "z", z);
            if (body != null) {
                body.write(out);
            }
            out.writeByte(TAG_END);
            out.flush();
        } catch (IOException e) {
            // A byte-array stream does not fail; this only satisfies the DataOutputStream contract.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void writeStringTag(DataOutputStream out, String name, String value) throws IOException {
        out.writeByte(TAG_STRING);
        out.writeUTF(name);
        out.writeUTF(value == null ? "" : value);
    }

    private static void writeIntTag(DataOutputStream out, String name, int value) throws IOException {
        out.writeByte(TAG_INT);
        out.writeUTF(name);
        out.writeInt(value);
    }

    private static void writeByteTag(DataOutputStream out, String name, int value) throws IOException {
        out.writeByte(TAG_BYTE);
        out.writeUTF(name);
        out.writeByte(value);
    }
}
