/*
 * Turns a block's tile state into an encoded byte payload for signs, banners and inventory
 * holders, handing the encoding itself to BlockEncoder. Entry points take a Block or an already
 * read BlockState and pick one of three capture paths by the state's type. Materials, pattern
 * types and dye colours become lowercase string ids. Every failure is logged once per key built
 * from the caller's site string plus a suffix, and the caller gets null instead of an exception,
 * so a bad block drops only its own payload.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Banner;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import uk.co.pridenia.replaycore.internal.modern.BlockEncoder;

final class BlockCaptureSerializer {
    private BlockCaptureSerializer() {}

    /**
     * Reads the state and passes on the block's own coordinates. A null block or a getState
     * failure yields null without capturing anything.
     */
    static byte[] captureBlock(Block block, String site) {
        if (block == null) {
            return null;
        }
        BlockState state;
        try {
            state = block.getState();
        } catch (Throwable e) {
            ReplayLog.logErrorOnce(site + "#getState", e);
            return null;
        }
        return captureBlockState(state, block.getX(), block.getY(), block.getZ(), site);
    }

    /**
     * Dispatch order matters: a state that is both a Sign and an InventoryHolder takes the sign
     * path, and one that is both a Banner and an InventoryHolder takes the banner path. Any other
     * state type, and any error thrown during capture, returns null.
     */
    static byte[] captureBlockState(BlockState state, int x, int y, int z, String site) {
        if (state == null) {
            return null;
        }
        try {
            if (state instanceof Sign) {
                return captureSign((Sign) state, x, y, z);
            }
            if (state instanceof Banner) {
                return captureBanner((Banner) state, x, y, z, site);
            }
            if (state instanceof InventoryHolder) {
                return captureContainer(state, x, y, z, site);
            }
        } catch (Throwable e) {
            ReplayLog.logErrorOnce(site + "#capture", e);
        }
        return null;
    }

    /**
     * Encodes the lines passed in rather than reading the block's state. Null lines become an
     * empty array, and the second line array given to the encoder is always empty, as in
     * captureSign.
     */
    static byte[] captureSignEdit(Block block, String[] lines, String site) {
        if (block == null) {
            return null;
        }
        try {
            String blockId = materialId(block.getType());
            String[] safeLines = lines != null ? lines : new String[0];
            return BlockEncoder.encodeSign(blockId, block.getX(), block.getY(), block.getZ(),
                    safeLines, new String[0]);
        } catch (Throwable e) {
            ReplayLog.logErrorOnce(site + "#captureSignEdit", e);
            return null;
        }
    }

    private static byte[] captureSign(Sign sign, int x, int y, int z) {
        String blockId = materialId(sign.getType());
        String[] lines = sign.getLines();
        if (lines == null) {
            lines = new String[0];
        }
        return BlockEncoder.encodeSign(blockId, x, y, z, lines, new String[0]);
    }

    private static byte[] captureBanner(Banner banner, int x, int y, int z, String site) {
        String blockId = materialId(banner.getType());
        List<BlockEncoder.BannerPatternEntry> entries = new ArrayList<>();
        // If reading the patterns throws, the banner is still encoded with the entries gathered so
        // far, possibly none.
        try {
            List<Pattern> patterns = banner.getPatterns();
            if (patterns != null) {
                // Patterns are collected until 64 entries are kept. Null patterns and those whose
                // type or colour cannot be resolved are skipped and do not count toward the cap.
                for (int i = 0; i < patterns.size() && entries.size() < 64; i++) {
                    Pattern pattern = patterns.get(i);
                    if (pattern == null) {
                        continue;
                    }
                    String patternType = patternName(pattern);
                    String color = patternColour(pattern);
                    if (patternType == null || color == null) {
                        continue;
                    }
                    entries.add(new BlockEncoder.BannerPatternEntry(patternType, color));
                }
            }
        } catch (Throwable e) {
            ReplayLog.logErrorOnce(site + "#getPatterns", e);
        }
        return BlockEncoder.encodeBanner(blockId, x, y, z, entries);
    }

    private static byte[] captureContainer(BlockState state, int x, int y, int z, String site) {
        String blockId = materialId(state.getType());
        Inventory inventory;
        // Failing to get the inventory or its contents aborts the whole capture with null, unlike
        // a per-stack error, which only skips that stack.
        try {
            inventory = ((InventoryHolder) state).getInventory();
        } catch (Throwable e) {
            ReplayLog.logErrorOnce(site + "#getInventory", e);
            return null;
        }
        if (inventory == null) {
            return null;
        }
        ItemStack[] contents;
        try {
            contents = inventory.getContents();
        } catch (Throwable e) {
            ReplayLog.logErrorOnce(site + "#getContents", e);
            return null;
        }
        List<BlockEncoder.ItemEntry> entries = new ArrayList<>();
        if (contents != null) {
            // Slots are walked in order and the real slot index is stored, so a chest with items
            // only in slots 0 and 5 yields two entries, 0 and 5. At most 256 entries are kept.
            for (int slot = 0; slot < contents.length && entries.size() < 256; slot++) {
                ItemStack stack = contents[slot];
                if (stack == null) {
                    continue;
                }
                int amount;
                String itemId;
                // A failure reading one stack skips only that slot. Stacks with an amount of zero
                // or less are dropped too.
                try {
                    amount = stack.getAmount();
                    if (amount <= 0) {
                        continue;
                    }
                    itemId = materialId(stack.getType());
                } catch (Throwable e) {
                    ReplayLog.logErrorOnce(site + "#stack", e);
                    continue;
                }
                entries.add(new BlockEncoder.ItemEntry(slot, itemId, amount));
            }
        }
        return BlockEncoder.encodeContainer(blockId, x, y, z, entries);
    }

    /**
     * Prefers the pattern type's identifier and falls back to the lowercased enum name, so a type
     * named STRIPE_TOP with no identifier gives stripe_top. Returns null when no name can be read,
     * which makes captureBanner skip the pattern.
     */
    private static String patternName(Pattern pattern) {
        PatternType type;
        try {
            type = pattern.getPattern();
        } catch (Throwable e) {
            return null;
        }
        if (type == null) {
            return null;
        }
        try {
            String identifier = type.getIdentifier();
            if (identifier != null) {
                return identifier;
            }
        } catch (Throwable ignored) {
            // Fall back to the enum name if the Identifier API is unavailable.
        }
        try {
            return type.name().toLowerCase(Locale.ROOT);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Lowercases the dye colour's enum name, for example LIGHT_BLUE to light_blue. A null colour
     * or any failure gives null.
     */
    private static String patternColour(Pattern pattern) {
        try {
            DyeColor color = pattern.getColor();
            if (color == null) {
                return null;
            }
            return color.name().toLowerCase(Locale.ROOT);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Builds a namespaced id from the enum name, so CHEST becomes minecraft:chest. A null material
     * maps to minecraft:unknown rather than failing.
     */
    private static String materialId(Material material) {
        if (material == null) {
            return "minecraft:unknown";
        }
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }
}
