package uk.co.pridenia.replaycore;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;

import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.fronthouse.FrontOfHouse;
import uk.co.pridenia.replaycore.menu.MenuManager;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * ReplayCore's entry point.
 *
 * <p>Starts ReplayCore's setup and language layer, probes the running server for the
 * capabilities the recording runtime needs, asks the {@link PlatformRouter} which runtime
 * that means, and disables the plugin cleanly when that runtime cannot run.
 *
 * <p>The setup and language layer is outside that routing decision: if it fails to start,
 * recording still starts.
 */
public final class ReplayCorePlugin extends JavaPlugin {

    /** The presence of this class is what distinguishes Folia from plain Paper. */
    private static final String FOLIA_MARKER_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";

    /** The running capture runtime; released and nulled on {@link #onDisable()}. */
    private RecorderRuntime runtime;

    private FrontOfHouse frontOfHouse;

    @Override
    public void onEnable() {
        // Started in its own try so a failure here never blocks recording; nulling the field makes
        // the rest of onEnable and onDisable skip it.
        try {
            frontOfHouse = new FrontOfHouse(this);
            frontOfHouse.enable();
        } catch (RuntimeException | LinkageError frontOfHouseFault) {
            getLogger().warning("ReplayCore setup/lang layer failed to start: "
                    + frontOfHouseFault + ". Recording is unaffected. [RC-UI-002]");
            frontOfHouse = null;
        }

        // Probing runs whether or not the setup layer started.
        final PlatformRouter.Capabilities capabilities = probeCapabilities();
        final String runtimeClass = PlatformRouter.selectRuntimeClassName(capabilities);

        // The modern capture path uses Paper-only APIs, so on a server without them (e.g. Spigot)
        // disable up front instead of instantiating a runtime that cannot work.
        if (PlatformRouter.MODERN_RUNTIME_CLASS.equals(runtimeClass) && !hasPaperApi()) {
            getLogger().severe("ReplayCore requires Paper 1.13+ on a flattened (1.13+) server, not Spigot; "
                    + "the modern capture lane uses Paper-only APIs. Install Paper (or a Paper fork). "
                    + "Recording is DISABLED. [RC-SPIGOT-001]");
            // Returning before any runtime exists leaves runtime null, so onDisable only tears
            // down the setup layer.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getLogger().info("ReplayCore: " + capabilities + " -> starting capture lane " + runtimeClass + ".");

        final RecorderRuntime selected;
        try {
            selected = instantiateRuntime(runtimeClass);
        } catch (final ReflectiveOperationException | LinkageError e) {
            // The selected class could not be loaded or constructed; disable rather than enable
            // with capture silently absent.
            getLogger().severe("ReplayCore could not start its capture lane (" + runtimeClass + "): " + e
                    + ". Recording is DISABLED. [RC-ROUTER-001]");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Assigned before start() so onDisable() can stop the runtime even if it is called during start().
        runtime = selected;
        // Local copy; the listener is wired only when the setup layer is up.
        final FrontOfHouse ownerFacing = frontOfHouse;
        if (ownerFacing != null) {
            selected.setManagedConfigurationListener(ownerFacing::applyManagedConfiguration);
        }
        // Empty collections stand in when the setup layer is absent, so the runtime is always
        // given a value before start().
        selected.setManagedConfigurationImportMessages(
                ownerFacing == null ? Collections.emptyMap()
                        : ownerFacing.managedImportMessageCustomisations());
        if (ownerFacing == null) {
            selected.setManagedConfigurationImportMenus(Collections.emptyMap(),
                    Collections.emptyList());
        } else {
            MenuManager.ImportInventory menuInventory = ownerFacing.managedImportMenuInventory();
            selected.setManagedConfigurationImportMenus(menuInventory.menus(), menuInventory.omittedPaths());
        }
        // stop() sits in try so the finally still nulls runtime and disables the plugin if stop()
        // itself throws.
        if (!selected.start()) {
            // start() may refuse after acquiring resources; stop() releases whatever it obtained.
            try {
                selected.stop();
            } finally {
                runtime = null;
                getServer().getPluginManager().disablePlugin(this);
            }
        }
    }

    @Override
    public void onDisable() {
        // The setup layer is torn down before the runtime is stopped; nulling the field keeps a
        // second onDisable from disabling it twice.
        final FrontOfHouse host = frontOfHouse;
        if (host != null) {
            host.disable();
            frontOfHouse = null;
        }
        final RecorderRuntime current = runtime;
        if (current == null) {
            return;
        }
        current.stop();
        // Cleared only after stop() returns; if stop() throws, the field stays set.
        runtime = null;
    }

    /**
     * Build the capability snapshot the {@link PlatformRouter} needs. Kept here rather than in
     * {@link PlatformRouter} because detection is server-runtime behaviour, while the routing
     * decision stays pure and therefore unit-testable against synthetic {@link PlatformRouter.Capabilities}.
     */
    private PlatformRouter.Capabilities probeCapabilities() {
        final boolean folia = isFolia();
        final boolean flattenedBlockModel = hasFlattenedBlockModel();

        // The detected band is only logged; it does not change which runtime is selected.
        final String bukkitVersion = getServer().getBukkitVersion();
        // Example: "1.21.11-R0.1-SNAPSHOT" parses to {1, 21, 11}.
        final int[] mcVersion = PlatformRouter.parseMinecraftVersion(bukkitVersion);
        final PlatformRouter.Capabilities capabilities = new PlatformRouter.Capabilities(folia, flattenedBlockModel,
                mcVersion[0], mcVersion[1], mcVersion[2]);
        final PlatformRouter.ModernBand band = PlatformRouter.selectModernBand(capabilities);
        getLogger().info("ReplayCore: detected Minecraft version " + bukkitVersion
                + " (modern band " + band + "); capture routing is unchanged this build.");
        return capabilities;
    }

    /** {@code true} when the Folia-only marker class is present on this server. */
    private boolean isFolia() {
        try {
            Class.forName(FOLIA_MARKER_CLASS, false, getClass().getClassLoader());
            return true;
        } catch (final ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    /**
     * {@code true} when the Paper-only APIs the modern runtime depends on are present. On non-Paper
     * servers (Spigot / CraftBukkit) all Paper-only marker classes are absent, so
     * {@link PlatformRouter#hasPaperApi(ClassLoader)} returns {@code false} and {@link #onEnable}
     * disables the plugin up front.
     */
    private boolean hasPaperApi() {
        return PlatformRouter.hasPaperApi(getClass().getClassLoader());
    }

    /** {@code true} when Bukkit's modern (flattened) block data model is present. */
    private boolean hasFlattenedBlockModel() {
        try {
            Class.forName("org.bukkit.block.data.BlockData", false, getClass().getClassLoader());
            return true;
        } catch (final ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    /**
     * Reflectively instantiate the resolved runtime class through its single-{@code JavaPlugin}
     * constructor, made accessible so a non-public constructor works too.
     *
     * <p>Resolution failures propagate as {@link ReflectiveOperationException}; an exception thrown by
     * the runtime's constructor is unwrapped and rethrown when it is unchecked.
     */
    private RecorderRuntime instantiateRuntime(final String runtimeClass) throws ReflectiveOperationException {
        // initialize=true here, unlike the probes, because the class is about to be constructed
        // anyway.
        final Class<?> loaded = Class.forName(runtimeClass, true, getClass().getClassLoader());
        // The class must declare a constructor taking exactly JavaPlugin; otherwise
        // NoSuchMethodException reaches onEnable, which disables the plugin.
        final Constructor<?> constructor = loaded.getDeclaredConstructor(JavaPlugin.class);
        // Needed for a non-public constructor; a harmless no-op for an already-public one.
        constructor.setAccessible(true);
        final Object instance;
        try {
            instance = constructor.newInstance(this);
        } catch (final InvocationTargetException wrapped) {
            // Surface the constructor's real unchecked exception or error instead of the wrapper;
            // anything else is rethrown wrapped.
            final Throwable cause = wrapped.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // A checked cause stays wrapped; InvocationTargetException is a
            // ReflectiveOperationException, so onEnable disables the plugin.
            throw wrapped;
        }
        // A class that is not a RecorderRuntime throws ClassCastException here, which onEnable's
        // catch does not cover.
        return (RecorderRuntime) instance;
    }
}
