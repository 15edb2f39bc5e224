package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Optional;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Resolves the <i>custom</i> identity of an item or entity (custom-item / plugin-mob recognition).
 *
 * <p>When a server runs a custom-item or custom-mob plugin, the in-world object is a <em>vanilla</em>
 * material decorated with plugin data; this resolver reads that plugin identity so it can be stamped
 * onto the optional {@code cid} (item) key.</p>
 *
 * <p>Implementations return {@link Optional#empty()} for anything not recognised.</p>
 *
 * <p>Implementations exist for ItemsAdder / Oraxen / Nexo (items) and MythicMobs (mobs); the
 * {@link CustomContentResolvers factory} wires in whichever plugins are installed, and falls back to
 * {@link NoOpCustomContentResolver} when none is.</p>
 */
public interface CustomContentResolver {

    /**
     * The plugin-assigned custom item id for {@code stack}, or empty for vanilla / unrecognised items.
     *
     * @param stack the item stack
     * @return the namespaced custom id (e.g. {@code itemsadder:sword_excalibur}), or empty
     */
    Optional<String> customItemId(ItemStack stack);

    /**
     * The plugin-assigned custom mob type for {@code entity}, or empty for vanilla entities.
     *
     * @param entity the live entity
     * @return the namespaced custom mob id (e.g. {@code mythicmobs:wither_knight}), or empty
     */
    Optional<String> customMobType(Entity entity);
}
