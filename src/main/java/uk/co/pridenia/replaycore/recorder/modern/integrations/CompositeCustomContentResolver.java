package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Optional;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * A {@link CustomContentResolver} that aggregates several resolvers: the first item resolver
 * reporting a non-empty {@code cid} wins, and mob lookups are delegated to a single mob resolver
 * (a no-op one when none is configured).
 */
final class CompositeCustomContentResolver implements CustomContentResolver {

    private final CustomContentResolver[] itemResolvers;
    private final CustomContentResolver mobResolver;

    CompositeCustomContentResolver(CustomContentResolver[] itemResolvers, CustomContentResolver mobResolver) {
        // Cloned so later changes to the caller's array cannot alter the lookup order.
        this.itemResolvers = itemResolvers.clone();
        this.mobResolver = mobResolver != null ? mobResolver : NoOpCustomContentResolver.INSTANCE;
    }

    @Override
    public Optional<String> customItemId(ItemStack stack) {
        if (stack == null) {
            return Optional.empty();
        }
        // Order is priority: an earlier resolver shadows later ones for the same stack.
        for (CustomContentResolver resolver : itemResolvers) {
            Optional<String> id = resolver.customItemId(stack);
            if (id.isPresent()) {
                return id;
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> customMobType(Entity entity) {
        // The entity is passed through unchecked, so the mob resolver handles null.
        return mobResolver.customMobType(entity);
    }
}
