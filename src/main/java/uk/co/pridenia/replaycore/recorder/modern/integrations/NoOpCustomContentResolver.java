/*
 * Resolver that reports no custom item or mob for any input. Callers share the single INSTANCE,
 * because the private constructor prevents other instances.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Optional;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** Inert resolver that never reports custom content. */
public final class NoOpCustomContentResolver implements CustomContentResolver {
    /**
     * The class holds no state, so one shared instance serves every caller.
     */
    public static final NoOpCustomContentResolver INSTANCE = new NoOpCustomContentResolver();
    private NoOpCustomContentResolver() {}
    @Override public Optional<String> customItemId(ItemStack stack) { return Optional.empty(); }
    @Override public Optional<String> customMobType(Entity entity) { return Optional.empty(); }
}
