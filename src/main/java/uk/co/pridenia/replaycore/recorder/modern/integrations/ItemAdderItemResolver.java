package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Reads a custom item's namespaced id from ItemsAdder via reflection so the API is <b>optional</b>:
 * no compile-time dependency and no behaviour change when it is absent.
 *
 * <p>A {@code CustomStack} is resolved via {@code CustomStack.byItemStack(ItemStack)} and its
 * {@code getNamespacedID()} is read.</p>
 *
 * <p>The class is resolved once; if it cannot be linked (not installed) the resolver is inert and
 * every call returns empty. Runtime lookup failures are logged once per resolver and swallowed.</p>
 */
final class ItemAdderItemResolver implements CustomContentResolver {

    private final Method byItemStack;
    private final Method getNamespacedId;
    /**
     * Volatile so a flag set on one thread is visible to others.
     */
    private volatile boolean warned;

    ItemAdderItemResolver() {
        this(null);
    }

    /**
     * @param classLoader the classloader to resolve {@code CustomStack} against (the host plugin's);
     *        {@code null} uses this JAR's.
     */
    ItemAdderItemResolver(ClassLoader classLoader) {
        Method by = null;
        Method id = null;
        try {
            // Both methods must resolve, or neither is kept, so isPresent can test them together.
            Class<?> customStack = ReflectiveApiSupport.loadClass(
                    "dev.lone.itemsadder.api.CustomStack", classLoader, ItemAdderItemResolver.class);
            by = customStack.getMethod("byItemStack", ItemStack.class);
            id = customStack.getMethod("getNamespacedID");
        } catch (Throwable absentOrChanged) {
            // ItemsAdder not installed / API drift: leave the resolver inert.
            by = null;
            id = null;
        }
        this.byItemStack = by;
        this.getNamespacedId = id;
    }

    boolean isPresent() {
        return byItemStack != null && getNamespacedId != null;
    }

    @Override
    public Optional<String> customItemId(ItemStack stack) {
        if (!isPresent() || stack == null) {
            return Optional.empty();
        }
        try {
            // Static call, so the receiver is null. A null result means the stack is not a custom
            // item.
            Object customStack = byItemStack.invoke(null, stack);
            if (customStack == null) {
                return Optional.empty();
            }
            Object id = getNamespacedId.invoke(customStack);
            // A missing or non-string id is treated as a vanilla item.
            if (!(id instanceof String namespaced)) {
                return Optional.empty();
            }
            // Example: " sword " becomes "itemsadder:sword", while "pack:sword" is kept as is.
            String trimmed = namespaced.trim();
            if (trimmed.isEmpty()) {
                return Optional.empty();
            }
            // Prefix ids without a namespace with itemsadder:.
            return Optional.of(trimmed.indexOf(':') >= 0 ? trimmed : "itemsadder:" + trimmed);
        } catch (Throwable failure) {
            // Any reflective failure degrades to empty so recording continues. Only the first
            // failure is logged.
            warnOnce(failure);
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> customMobType(Entity entity) {
        // This resolver only handles items.
        return Optional.empty();
    }

    private void warnOnce(Throwable failure) {
        if (warned) {
            return;
        }
        warned = true;
        Logger.getLogger("ReplayCore").log(Level.WARNING,
                "ReplayCore: ItemAdder custom-item lookup failed; recording the item as vanilla (the cid key is omitted). "
                        + "This is logged once.", failure);
    }
}
