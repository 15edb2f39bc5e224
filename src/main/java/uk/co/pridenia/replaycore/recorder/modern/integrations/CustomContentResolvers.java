package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public final class CustomContentResolvers {

    /**
     * Detection runs once at class initialisation. A plugin enabled later is not seen until
     * setDefault is called.
     */
    private static volatile CustomContentResolver defaultResolver = detect();

    private CustomContentResolvers() {}

    public static CustomContentResolver defaultResolver() {
        return defaultResolver;
    }

    /**
     * Null re-runs detection instead of being stored. Because detect never returns null,
     * defaultResolver() never does either.
     */
    public static void setDefault(CustomContentResolver resolver) {
        defaultResolver = resolver != null ? resolver : detect();
    }

    static CustomContentResolver detect() {
        PluginDetector detector = bukkitDetector();
        return detector != null ? detect(detector) : detect(null);
    }

    /**
     * Detects installed custom-content plugins and wires the matching resolvers (without requiring a
     * running server). {@code detector} is used only to <em>gate</em> which backend is consulted;
     * {@code null} means "probe every backend's classes unconditionally".
     */
    static CustomContentResolver detect(PluginDetector detector) {
        // Resolvers are added in the order written below, which becomes the composite's lookup
        // priority.
        List<CustomContentResolver> items = new ArrayList<>(3);

        OptionalPlugin itemsAdder = find(detector, "ItemsAdder");
        // Each resolver is built even when its plugin was not found. In that case it is given a
        // null class loader and falls back to this JAR's.
        ItemAdderItemResolver itemsAdderResolver = new ItemAdderItemResolver(classLoader(itemsAdder));
        if (usable(detector, itemsAdder, itemsAdderResolver.isPresent())) {
            items.add(itemsAdderResolver);
        }
        OptionalPlugin oraxen = find(detector, "Oraxen");
        OraxenItemResolver oraxenResolver = new OraxenItemResolver(classLoader(oraxen));
        if (usable(detector, oraxen, oraxenResolver.isPresent())) {
            items.add(oraxenResolver);
        }
        OptionalPlugin nexo = find(detector, "Nexo");
        NexoItemResolver nexoResolver = new NexoItemResolver(classLoader(nexo));
        if (usable(detector, nexo, nexoResolver.isPresent())) {
            items.add(nexoResolver);
        }

        CustomContentResolver mobs = NoOpCustomContentResolver.INSTANCE;
        OptionalPlugin mythic = find(detector, "MythicMobs");
        MythicMobResolver mythicResolver = new MythicMobResolver(classLoader(mythic));
        if (usable(detector, mythic, mythicResolver.isPresent())) {
            mobs = mythicResolver;
        }

        // Returning the shared no-op instance skips the composite when nothing is usable. The
        // identity check relies on mobs starting as that same instance.
        if (items.isEmpty() && mobs == NoOpCustomContentResolver.INSTANCE) {
            return NoOpCustomContentResolver.INSTANCE;
        }
        return new CompositeCustomContentResolver(items.toArray(new CustomContentResolver[0]), mobs);
    }

    private static OptionalPlugin find(PluginDetector detector, String pluginName) {
        if (detector == null) {
            return null;
        }
        try {
            return detector.find(pluginName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A backend is usable when its API classes are actually resolvable ({@code classResolvable}) and,
     * if a detector is given, the plugin was found and is enabled. With a {@code null} detector (no
     * running server / test), presence is decided by {@code classResolvable} alone.
     */
    private static boolean usable(PluginDetector detector, OptionalPlugin plugin, boolean classResolvable) {
        // Example: classes load but the plugin is disabled gives false. A null detector with
        // loadable classes gives true.
        return classResolvable && (detector == null || (plugin != null && plugin.enabled()));
    }

    private static ClassLoader classLoader(OptionalPlugin plugin) {
        return plugin == null ? null : plugin.classLoader();
    }

    private static PluginDetector bukkitDetector() {
        try {
            // Outside a running server, getServer is null or Bukkit may throw. Both cases return
            // null, which selects class-only probing.
            if (Bukkit.getServer() == null) {
                return null;
            }
            return new BukkitPluginDetector(Bukkit.getPluginManager());
        } catch (Throwable ignored) {
            return null;
        }
    }
}
