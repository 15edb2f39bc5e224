/*
 * Fetches the off-hand item by calling getItemInOffHand on the inventory through reflection,
 * caching the Method after the first lookup. A missing method or any reflective or runtime error
 * sets a sticky flag, so later calls return null at once until reset clears both the cache and the
 * flag.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.lang.reflect.Method;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Offhand item lookup via reflection with a per-JVM Method cache.
 */
final class OffHandLookup {
    private static volatile Method OFFHAND_METHOD;
    private static volatile boolean UNSUPPORTED;

    private OffHandLookup() {
    }

    static void reset() {
        OFFHAND_METHOD = null;
        UNSUPPORTED = false;
    }

    static ItemStack getOffHandItem(PlayerInventory inv) {
        if (UNSUPPORTED || inv == null) return null;
        try {
            Method m = OFFHAND_METHOD;
            if (m == null) {
                m = inv.getClass().getMethod("getItemInOffHand");
                OFFHAND_METHOD = m;
            }
            final Object r = m.invoke(inv);
            // A result that isn't an ItemStack gives null but doesn't mark the lookup unsupported.
            return r instanceof ItemStack ? (ItemStack) r : null;
        } catch (NoSuchMethodException e) {
            UNSUPPORTED = true;
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            UNSUPPORTED = true;
            return null;
        }
    }
}
