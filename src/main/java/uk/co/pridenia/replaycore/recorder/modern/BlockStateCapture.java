package uk.co.pridenia.replaycore.recorder.modern;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.DyeColor;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.block.Banner;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import uk.co.pridenia.replaycore.internal.modern.BlockEncoder;

/**
 * Converts Bukkit {@link BlockState} instances into byte-encoded data for capture.
 *
 * <p>Decorated pots are routed through {@link BlockEncoder#encodeDecoratedPot},
 * containers through {@link BlockEncoder#encodeContainer}, signs through {@link BlockEncoder#encodeSign}
 * and banners through {@link BlockEncoder#encodeBanner}. Any other state yields {@code null}.
 * If encoding throws, the state falls back to {@link BlockEncoder#encodeBasic}.
 * Type names are emitted as canonical {@code namespace:id} keys (e.g {@code "minecraft:diamond_block"}).
 *
 * <p>Container contents are limited to 256 entries and banner patterns to 64.
 */
final class BlockStateCapture {
    private static final String decoratedPotClassName = "org.bukkit.block.DecoratedPot";
    /**
     * Class.forName needs the binary name, so the nested type is written with '$' rather than '.'.
     */
    private static final String decoratedPotSideClassName = "org.bukkit.block.DecoratedPot$Side";

    private BlockStateCapture() {}

    /**
     * Reads the state of {@code block} and returns it as a byte blob.
     *
     * @param block     live block to capture; if {@code null} this returns {@code null}
     * @param message   shared prefix to exception messages
     *                  routed through {@link CaptureErrorLog#logError(String, Throwable)}
     * @return the encoded blob, or {@code null} if {@code block} is {@code null}, its state
     *         cannot be read or its type is not captured
     */
    static byte[] captureBlock(Block block, String message) {
        if (block == null) {
            return null;
        }

        BlockState state;

        try {
            state = block.getState();
        }
        catch (Throwable e) {
            CaptureErrorLog.logError(message + "#getState", e);
            return null;
        }

        int x = block.getX();
        int y = block.getY();
        int z = block.getZ();

        return captureState(state, x, y, z, message);
    }

    /**
     * Builds the wire-form payload of {@code state} at ({@code x}, {@code y}, {@code z}).
     * @param state     state to encode
     * @param x         block x
     * @param y         block y
     * @param z         block z
     * @param message   shared prefix to exception messages
     * @return encoded payload, a basic encode if encoding failed, or {@code null} when
     *         {@code state} is {@code null} or of a type that is not captured
     */
    static byte[] captureState(BlockState state, int x, int y, int z, String message) {
        if (state == null) {
            return null;
        }

        try {
            // Pots are tested first, so a pot is always encoded with its faces even if its state
            // would also match a later branch.
            if (isDecoratedPot(state)) {
                return captureDecoratedPot(state, x, y, z, message);
            }

            if (state instanceof Container) {
                return captureContainer((Container)state, x, y, z, message);
            }

            if (state instanceof Sign) {
                return captureSign((Sign)state, x, y, z, message);
            }

            if (state instanceof Banner) {
                return captureBanner((Banner)state, x, y, z, message);
            }

            // Unsupported types return null. Only a thrown exception leads to the basic encode
            // below.
            return null;
        }
        catch (Throwable e) {
            CaptureErrorLog.logError(message + "#capture", e);
            return captureBasic(state, x, y, z);
        }
    }

    /**
     * Encodes a decorated pot by invoking the sherd accessor for all four sides.
     * All four faces must report a recognised sherd for {@link
     * BlockEncoder#encodeDecoratedPot}; if any of them is null this falls back to a basic encode.
     *
     * <p>Reflection is used so the class does not depend on {@code org.bukkit.block.DecoratedPot}
     * being present at compile time.
     */
    private static byte[] captureDecoratedPot(BlockState state, int x, int y, int z, String message) {
        String type = blockId(state);

        try {
            Class sideClass = Class.forName(decoratedPotSideClassName);
            Method sherdGetter = state.getClass().getMethod("getSherd", sideClass);

            // The faces are always passed in BACK, LEFT, RIGHT, FRONT order. Reordering them
            // changes which stored entry means which face. A missing Side constant throws from
            // enumConstant and lands in the catch below.
            String[] sherd = new String[] {
                sherdId((Material)sherdGetter.invoke(state, enumConstant(sideClass, "BACK"))),
                sherdId((Material)sherdGetter.invoke(state, enumConstant(sideClass, "LEFT"))),
                sherdId((Material)sherdGetter.invoke(state, enumConstant(sideClass, "RIGHT"))),
                sherdId((Material)sherdGetter.invoke(state, enumConstant(sideClass, "FRONT")))
            };

            // One unrecognised face drops all sherd data, so the encoder never receives a partial
            // array.
            for (String i : sherd) {
                if (i == null) {
                    return BlockEncoder.encodeBasic(type, x, y, z);
                }
            }

            return BlockEncoder.encodeDecoratedPot(type, x, y, z, sherd);
        }
        catch (Throwable e) {
            CaptureErrorLog.logError(message + "#decoratedPot", e);

            return BlockEncoder.encodeBasic(type, x, y, z);
        }
    }

    /**
     * Returns {@code true} if {@code state} is an instance of {@code org.bukkit.block.DecoratedPot}.
     * Resolved by name through the state's own class loader so the method stays compatible with older server APIs.
     */
    private static boolean isDecoratedPot(BlockState state) {
        try {
            Class pot = Class.forName(decoratedPotClassName, false, state.getClass().getClassLoader());

            return pot.isInstance(state);
        }
        catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns the named enum constant of {@code sideClass} (a {@code DecoratedPot.Side}).
     */
    private static Object enumConstant(Class<?> sideClass, String name) {
        // Throws IllegalArgumentException if the constant does not exist. The only caller catches
        // it.
        return Enum.valueOf(sideClass.asSubclass(Enum.class), name);
    }

    /**
     * Returns {@code state}'s type as a canonical {@code namespace:id} string.
     *
     * <p>If the {@code NamespacedKey} cannot be retrieved, the id is built from the material name.
     * If that also fails, the fixed value {@code "minecraft:unknown"} is returned to avoid a null entry.
     *
     * @param state {@link BlockState} to identify by material
     * @return canonical namespaced id, or the literal string {@code "minecraft:unknown"}
     */
    private static String blockId(BlockState state) {
        try {
            return state.getType().getKey().asString();
        }
        catch (Throwable e) {
            try {
                // Example: a material named DIAMOND_BLOCK becomes "minecraft:diamond_block".
                return "minecraft:" + state.getType().name().toLowerCase(Locale.ROOT);
            }
            catch (Throwable e2) {
                return "minecraft:unknown";
            }
        }
    }

    /**
     * Encodes a container, capturing its type and every non-empty stack in the inventory, up to 256 entries.
     *
     * <p>If {@code container.getInventory()} or {@code getContents()} throws, or the inventory is
     * {@code null}, this falls back to a basic encode.
     */
    private static byte[] captureContainer(Container container, int x, int y, int z, String message) {
        String type = blockId(container);
        Inventory inv;

        try {
            inv = container.getInventory();
        }
        catch (Throwable e) {
            CaptureErrorLog.logError(message + "#getInventory", e);
            return BlockEncoder.encodeBasic(type, x, y, z);
        }

        if (inv == null) {
            return BlockEncoder.encodeBasic(type, x, y, z);
        }

        ItemStack[] content;
        
        try {
            content = inv.getContents();
        }
        catch (Throwable e) {
            CaptureErrorLog.logError(message + "#getContents", e);
            return BlockEncoder.encodeBasic(type, x, y, z);
        }

        List<BlockEncoder.ItemEntry> list = new ArrayList<>();

        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                // The limit is checked before each slot, so at most 256 entries are kept and later
                // slots are ignored.
                if (list.size() >= 256) {
                    break;
                }

                ItemStack stack = content[i];
                if (stack == null) {
                    continue;
                }

                int amount;
                String itemId;
                
                try {
                    amount = stack.getAmount();
                    // Stacks with a zero or negative amount are left out, just like null slots.
                    if (amount <= 0) {
                        continue;
                    }

                    itemId = stack.getType().getKey().asString();
                }
                catch (Throwable e) {
                    CaptureErrorLog.logError(message + "#stack", e);
                    continue;
                }

                // The entry keeps the slot index i, not the list position, so empty slots stay as
                // gaps. Stacks in slots 0 and 5 give entries 0 and 5.
                list.add(new BlockEncoder.ItemEntry(i, itemId, amount));
            }
        }

        return BlockEncoder.encodeContainer(type, x, y, z, list);
    }

    /**
     * Encodes {@code sign} by capturing the text and properties of its front and back sides.
     *
     * <p>Property reads go through {@link #signSideColor(Sign, boolean, String)} and
     * {@link #isSignGlowing(Sign, boolean, String)} so that servers without the
     * {@code SignSide} API fall back to the legacy {@code Sign#getColor}/
     * {@code isGlowingText} getters.
     */
    private static byte[] captureSign(Sign sign, int x, int y, int z, String message) {
        String type = blockId(sign);
        // Both faces are always built. A face with nothing readable ends up as empty lines, a null
        // colour and no glow.
        BlockEncoder.SignSideData front = new BlockEncoder.SignSideData(
            signSideLines(sign, true, message),
            signSideColor(sign, true, message),
            isSignGlowing(sign, true, message)
        );
        BlockEncoder.SignSideData back = new BlockEncoder.SignSideData(
            signSideLines(sign, false, message),
            signSideColor(sign, false, message),
            isSignGlowing(sign, false, message)
        );

        return BlockEncoder.encodeSign(type, x, y, z, front, back);
    }

    /**
     * Reads the per-side dye colour from {@code sign}, returning a lowercase
     * {@link DyeColor} name or {@code null} when the side is missing or the value
     * is {@code BLACK}.
     * The per-side {@code getColor} is preferred; if it fails, the legacy
     * {@code Sign#getColor} is used for the front face only
     * (back-face requests then produce {@code null}).
     */
    private static String signSideColor(Sign sign, boolean front, String message) {
        try {
            SignSide side = sign.getSide(front ? Side.FRONT : Side.BACK);

            if (side == null) {
                return null;
            }

            return colorName(side.getColor());
        }
        catch (Throwable e) {
            // The legacy getters describe a single face, which is treated as the front. The back
            // then gets the default value.
            if (front) {
                try {
                    return colorName(sign.getColor());
                }
                catch (Throwable ignored) {
                    return null;
                }
            }

            return null;
        }
    }

    /**
     * Reads the per-side glow flag. Same fallback strategy as
     * {@link #signSideColor(Sign, boolean, String)}.
     */
    private static boolean isSignGlowing(Sign sign, boolean front, String message) {
        try {
            SignSide side = sign.getSide(front ? Side.FRONT : Side.BACK);

            if (side == null) {
                return false;
            }

            return side.isGlowingText();
        }
        catch (Throwable e) {
            if (front) {
                try {
                    return sign.isGlowingText();
                }
                catch (Throwable ignored) {
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Returns the lowercase name of {@code color}, or {@code null} when
     * the colour is missing or {@link DyeColor#BLACK}.
     */
    private static String colorName(DyeColor color) {
        // BLACK is mapped to null like a missing colour, so it is never stored by name. For
        // example, LIGHT_BLUE gives "light_blue".
        if (color == null || color == DyeColor.BLACK) {
            return null;
        }

        return color.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the namespaced id of a pot face material if it is {@code "minecraft:brick"}
     * or a pottery sherd, or {@code null} for any other, overlong or unreadable material.
     */
    private static String sherdId(Material sherd) {
        if (sherd == null) {
            return null;
        }

        try {
            String id = sherd.getKey().asString();

            // The length limit is applied before the regex, so the pattern never runs on very long
            // keys.
            if (id == null || id.length() > 128) {
                return null;
            }

            // Only the minecraft namespace is accepted. The middle part must be lowercase letters,
            // digits or underscores.
            if ("minecraft:brick".equals(id) || id.matches("minecraft:[a-z0-9_]+_pottery_sherd")) {
                return id;
            }

            return null;
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the text lines on the requested side. Calls {@code sign.getSide(...).getLines()}
     * and, if that fails, falls back to {@code getLines()} for the front face.
     */
    private static String[] signSideLines(Sign sign, boolean front, String message) {
        try {
            SignSide side = sign.getSide(front ? Side.FRONT : Side.BACK);

            // A null side or null lines also end in the empty array. The legacy front-face read is
            // used only when the side API throws.
            if (side != null) {
                String[] lines = side.getLines();

                if (lines != null) {
                    return lines;
                }
            }
        }
        catch (Throwable e) {
            if (front) {
                try {
                    String[] lines = sign.getLines();
                    
                    if (lines != null) {
                        return lines;
                    }
                }
                catch (Throwable e2) {
                    CaptureErrorLog.logError(message + "#getLines", e2);
                }
            }
        }

        // Callers always get an array, never null.
        return new String[0];
    }

    /**
     * Encodes a banner, capturing up to 64 of its patterns with their colours.
     * The order of {@link Banner#getPatterns} is preserved.
     */
    private static byte[] captureBanner(Banner banner, int x, int y, int z, String message) {
        String type = blockId(banner);
        List<BlockEncoder.BannerPatternEntry> pattern = new ArrayList<>();

        try {
            List<Pattern> raw = banner.getPatterns();

            if (raw != null) {
                for (int i = 0; i < raw.size(); i++) {
                    // At most 64 patterns are kept, counting only accepted ones, not raw entries.
                    if (pattern.size() >= 64) {
                        break;
                    }

                    Pattern p = raw.get(i);

                    if (p == null) {
                        continue;
                    }

                    String patternName = patternId(p);
                    String patternColor = patternColorName(p);

                    // A pattern with an unreadable name or colour is dropped. The ones kept stay
                    // in their original order.
                    if (patternName == null || patternColor == null) {
                        continue;
                    }

                    pattern.add(new BlockEncoder.BannerPatternEntry(patternName, patternColor));
                }
            }
        }
        catch (Throwable e) {
            CaptureErrorLog.logError(message + "#getPatterns", e);
        }

        return BlockEncoder.encodeBanner(type, x, y, z, pattern);
    }

    /**
     * Returns the identifier for {@code pattern}.
     * The namespaced key via {@code Keyed} is tried first, then {@code getIdentifier()},
     * and then the lowercase enum name as a last resort.
     */
    private static String patternId(Pattern pattern) {
        PatternType type = null;

        try {
            type = pattern.getPattern();
        }
        catch (Throwable e) {
            return null;
        }

        if (type == null) {
            return null;
        }

        try {
            // On APIs where PatternType is not Keyed, this cast throws ClassCastException and the
            // getIdentifier path is tried.
            Keyed k = (Keyed)type;
            String id = k.getKey().asString();
            
            // The colon must come after at least one character, so a key with an empty namespace
            // is not accepted.
            if (id != null && id.indexOf(':') > 0) {
                return id;
            }
        }
        catch (Throwable ignored) {
        }

        try {
            // A null identifier is returned as is, which drops the pattern in captureBanner.
            return type.getIdentifier();
        }
        catch (Throwable e) {
            try {
                return type.name().toLowerCase(Locale.ROOT);
            }
            catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Returns the lowercase name of the colour of {@code pattern}, or {@code null}
     * if it is missing or cannot be read.
     */
    private static String patternColorName(Pattern pattern) {
        try {
            DyeColor color = pattern.getColor();
            
            if (color == null) {
                return null;
            }
            
            return color.name().toLowerCase(Locale.ROOT);
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reached only from the catch in captureState. It still records type and position when the
     * detailed encode fails.
     */
    private static byte[] captureBasic(BlockState state, int x, int y, int z) {
        String type = blockId(state);
        return BlockEncoder.encodeBasic(type, x, y, z);
    }

}
