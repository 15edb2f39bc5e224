package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Reflection base for custom-item resolvers. Looks up a static {@code String} method taking an
 * {@link ItemStack} on a foreign plugin's API class by name, at construction, so a missing plugin
 * or a changed API degrades to "no custom id" instead of failing. Lookup failures never propagate;
 * they yield an empty result.
 */
abstract class ReflectiveItemIdResolver implements CustomContentResolver {

    private final String pluginName;
    private final String prefix;
    /** {@code (ItemStack) -> String} static method, or {@code null} when the plugin API isn't here. */
    private final Method lookup;
    /**
     * Volatile so that a flag set by one thread suppresses the warning on the others.
     */
    private volatile boolean warned;

    /**
     * @param pluginName the plugin's name for diagnostics
     * @param prefix     prepended to an id the plugin returns WITHOUT a namespace; already
     *                   namespaced ids pass through untouched
     * @param className  the plugin's API class
     * @param methodName a static {@code String} method taking one {@link ItemStack}
     */
    ReflectiveItemIdResolver(String pluginName, String prefix, String className, String methodName) {
        this(pluginName, prefix, className, methodName, null);
    }

    /**
     * @param loader classloader used to load the API class; may be null
     */
    ReflectiveItemIdResolver(String pluginName, String prefix, String className, String methodName,
                             ClassLoader loader) {
        this.pluginName = pluginName;
        this.prefix = prefix;
        this.lookup = resolveStaticItemStackMethod(className, methodName, loader);
    }

    private static Method resolveStaticItemStackMethod(String className, String methodName,
                                                       ClassLoader loader) {
        try {
            Class<?> type = ReflectiveApiSupport.loadClass(className, loader, ReflectiveItemIdResolver.class);
            Method method = type.getMethod(methodName, ItemStack.class);
            // Requiring static and a String return is what lets invokeLookup pass a null receiver
            // and customItemId treat the result as text.
            if (!Modifier.isStatic(method.getModifiers())
                    || method.getReturnType() != String.class) {
                return null;
            }
            return method;
        } catch (Throwable ignored) {
            // Not installed, or this plugin version's API differs.
            return null;
        }
    }

    /** Whether the plugin's lookup API is available. */
    final boolean isPresent() {
        return this.lookup != null;
    }

    final String pluginName() {
        return this.pluginName;
    }

    @Override
    public final Optional<String> customItemId(ItemStack stack) {
        if (this.lookup == null || stack == null) {
            return Optional.empty();
        }
        Object result;
        try {
            result = invokeLookup(stack);
        } catch (Throwable error) {
            warnOnce(error);
            return Optional.empty();
        }
        if (!(result instanceof String)) {
            return Optional.empty();
        }
        String id = ((String)result).trim();
        if (id.isEmpty()) {
            return Optional.empty();
        }
        // A colon marks an id as already namespaced. With prefix "p:", "ruby" becomes "p:ruby" and
        // "pack:ruby" stays as it is.
        return Optional.of(id.indexOf(':') >= 0 ? id : this.prefix + id);
    }

    /** The reflective call, kept overridable. */
    Object invokeLookup(ItemStack stack) throws Exception {
        return this.lookup.invoke(null, stack);
    }

    /** The resolved lookup method, or null. */
    final Method lookupMethod() {
        return this.lookup;
    }

    @Override
    public final Optional<String> customMobType(Entity entity) {
        // These resolvers map items only; mobs always resolve to empty.
        return Optional.empty();
    }

    private void warnOnce(Throwable error) {
        if (this.warned) {
            return;
        }
        this.warned = true;
        Logger.getLogger("ReplayCore").log(Level.WARNING,
                "ReplayCore: " + this.pluginName + " custom-item lookup failed; recording the item"
                        + " as vanilla (the cid key is omitted). This is logged once.",
                error);
    }
}
