/*
 * Reads entity properties for recording without letting exceptions escape. Each method checks the
 * entity type and otherwise returns a fixed default: -1 for slime size, false for saddle and null
 * for horse armor.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;

import uk.co.pridenia.replaycore.internal.legacy.ReplayEntry;

/**
 * Mob property accessors for entity recording (slime size, saddle, horse armor).
 */
final class MobProperties {
    private MobProperties() {
    }

    static int getSlimeSize(Entity entity) {
        try {
            return entity instanceof Slime ? ((Slime) entity).getSize() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    static boolean hasSaddle(Entity entity) {
        try {
            if (entity instanceof Pig) return ((Pig) entity).hasSaddle();
            if (entity instanceof Horse) {
                final HorseInventory inv = ((Horse) entity).getInventory();
                if (inv == null) return false;
                final ItemStack saddle = inv.getSaddle();
                // An AIR stack counts as no saddle, so an empty saddle slot gives false whether it
                // holds null or air.
                return saddle != null && saddle.getType() != Material.AIR;
            }
        } catch (Throwable ignored) {
        }
        // Reached for entities that are neither a Pig nor a Horse, and after any swallowed
        // Throwable.
        return false;
    }

    static ReplayEntry mapHorseArmor(Entity entity, Function<ItemStack, ReplayEntry> mapper) {
        if (!(entity instanceof Horse) || mapper == null) return null;
        try {
            final HorseInventory inv = ((Horse) entity).getInventory();
            if (inv == null) return null;
            // The caller's mapper receives whatever getArmor returns, possibly null; if it throws,
            // null is returned.
            return mapper.apply(inv.getArmor());
        } catch (Throwable t) {
            return null;
        }
    }
}
