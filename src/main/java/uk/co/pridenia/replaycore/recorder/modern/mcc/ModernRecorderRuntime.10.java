/*
 * Connects the recorder to Dashboard-managed configuration and rebuilds the cloud upload transport
 * from whichever settings are in force. A coordinator is brought online with a snapshot of
 * existing local settings, and a terminal guard stops capture and disables the plugin if it fails
 * for good. Incoming bundles are applied directly on the server thread, or scheduled onto it with
 * a ten-second wait, and a failed apply pushes the earlier bundle back. Claiming unified ownership
 * retires the legacy pollers, moves capture settings to the unified keys, and changes which keys
 * the transport reads. The volatile flags and listener are shared between these paths and the
 * scheduled tasks.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.mcc.cs;
import uk.co.pridenia.replaycore.internal.modern.mcc.ct;
import uk.co.pridenia.replaycore.internal.modern.mcc.de;
import uk.co.pridenia.replaycore.internal.modern.mcc.df;
import uk.co.pridenia.replaycore.internal.modern.mcc.dg;
import uk.co.pridenia.replaycore.internal.modern.mcc.dj;
import uk.co.pridenia.replaycore.internal.modern.mcc.dk;
import uk.co.pridenia.replaycore.internal.modern.mcc.dl;
import uk.co.pridenia.replaycore.internal.modern.mcc.dm;
import uk.co.pridenia.replaycore.internal.modern.mcc.dn;
import uk.co.pridenia.replaycore.internal.modern.mcc.do_;
import uk.co.pridenia.replaycore.internal.modern.mcc.eb;
import uk.co.pridenia.replaycore.internal.modern.mcc.ec;
import uk.co.pridenia.replaycore.internal.modern.mcc.ee;
import uk.co.pridenia.replaycore.internal.modern.mcc.hq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hu;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    /**
     * Lets the baseline client start a Folia rotation baseline through the enclosing runtime; a()
     * reports true while a capture is held in foliaRotationBaselineCapture.
     */
    private final class RotationBaselineSource implements ar.a {
        private final uk.co.pridenia.replaycore.internal.modern.mcc.c baselineClient;

        RotationBaselineSource(uk.co.pridenia.replaycore.internal.modern.mcc.c baselineClient) {
            this.baselineClient = baselineClient;
        }

        @Override
        public boolean a() {
            return foliaRotationBaselineCapture != null;
        }

        @Override
        public boolean a(Consumer<ar.e> consumer) {
            // Only one baseline capture may run at a time, so a second request is refused with
            // false rather than queued.
            if (foliaRotationBaselineCapture != null) {
                return false;
            }
            beginFoliaRotationBaseline(baselineClient, consumer);
            return true;
        }
    }

    private final JavaPlugin host;
    private volatile dn managedConfigurationAuthority;
    /**
     * Starts as a no-op so the accept calls below never hit null;
     * managedConfigurationListenerInstalled records whether a real listener has replaced it.
     */
    private volatile Consumer<Map<String, Object>> managedConfigurationListener = map -> {};
    private volatile boolean managedConfigurationListenerInstalled;
    /**
     * These three start empty and are handed unchanged to the import snapshot built in
     * captureLocalConfigurationImport.
     */
    private volatile Map<String, Object> managedConfigurationImportMessages = Collections.emptyMap();
    private volatile Map<String, Object> managedConfigurationImportMenus = Collections.emptyMap();
    private volatile List<String> managedConfigurationImportMenuOmissions = Collections.emptyList();
    /**
     * Set by captureLocalConfigurationImport, and null when that step hits an IOException;
     * activateManagedConfiguration passes it to the coordinator either way.
     */
    private dl localConfigImportSnapshot;
    private final h envConfig = new h();
    private volatile dk managedConfigCoordinator;
    /**
     * Set true only once activation reaches the coordinator's 60-second call, and cleared by the
     * terminal guard or by a stop during activation.
     */
    private volatile boolean managedConfigurationOnline;

    private ee managedConfigCredential;
    private cs managedCloudConfig;
    private volatile boolean managedRegistrationVerified;
    /**
     * Becomes true only through claimUnifiedManagedConfiguration; nothing shown resets it, so
     * later bundles skip the ownership-transfer steps.
     */
    private volatile boolean unifiedManagedConfiguration;
    private ct cloudUploader;
    private eb cloudClient;
    private cs cloudRecorderConfig;
    /**
     * Replaced on each transport rebuild together with cloudRecorderConfig, managedCloudConfig,
     * cloudClient and cloudUploader.
     */
    private ec retentionConfig = ec.a();
    private final uk.co.pridenia.replaycore.internal.modern.mcc.bw captureControls =
            new uk.co.pridenia.replaycore.internal.modern.mcc.bw();
    /**
     * Both pollers are closed and set to null once unified configuration is claimed.
     */
    private uk.co.pridenia.replaycore.internal.modern.mcc.bv captureConfigPoller;
    private uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.h deathCamPoller;
    private ia platformScheduler;

    /**
     * Routes each archive to writeAndUploadArchive with false as the second argument, passing the
     * prune callback through.
     */
    private final class ArchiveWriteHook implements hu {
        @Override
        public boolean a(hq archive, Runnable retentionPrune) {
            return writeAndUploadArchive(archive, false, retentionPrune);
        }
    }

    /**
     * Hands every invocation to sourceReplaysCommand; getPlugin returns host so the command is
     * attributed to the host plugin.
     */
    private final class ReplaysCommand extends Command implements PluginIdentifiableCommand {
        ReplaysCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return host;
        }
    }
    /**
     * Read through the IntSupplier built in installEffectiveCloudTransport, so each read sees the
     * latest stored count without rebuilding the config; -1 until a count is stored.
     */
    private volatile int cachedOnlinePlayerCount = -1;
    private boolean cloudUploadActive;
    private boolean folia;
    /**
     * Returns true only if the stop checks pass at entry, after the optional coordinator.c() call,
     * and again after the 60-second call. An IllegalStateException raised after a stop is
     * swallowed and the online flag cleared; raised otherwise, it propagates.
     */
    private boolean activateManagedConfiguration(dk coordinator, boolean restartCounter) {
        if (captureControls.h() || coordinator.h()) return false;
        try {
            if (restartCounter) {
                coordinator.c();
                if (captureControls.h() || coordinator.h()) {
                    return false;
                }
            }
            // A failed import report only logs a warning, and activation goes on.
            if (!coordinator.a(localConfigImportSnapshot)) {
                getSLF4JLogger().warn("ReplayCore will retry reporting existing local configuration before its next managed fetch. [RC-CONFIG-IMPORT]");
            }
            // The flag is set before the 60-second call; if that call throws after a stop, the
            // catch below clears it again.
            managedConfigurationOnline = true;
            coordinator.a(Duration.ofSeconds(60));
            // Capture may have been stopped while the coordinator was being brought online.
            return !captureControls.h() && !coordinator.h();
        } catch (IllegalStateException e) {
            if (captureControls.h() || coordinator.h()) {
                managedConfigurationOnline = false;
                return false;
            }
            throw e;
        }
    }

    /**
     * Registers a callback that, once triggered, stops capture, closes the coordinator, logs, and
     * asks for the plugin to be disabled. The shutdown code is chosen by whether the state is
     * IDENTITY_UNAVAILABLE.
     */
    private void attachManagedConfigurationTerminalGuard(dk coordinator) {
        coordinator.a(state -> {
            captureControls.n();
            coordinator.close();
            // Clears the field only if it still holds this coordinator, so a newer coordinator
            // installed in the meantime is kept.
            if (managedConfigCoordinator == coordinator) {
                managedConfigCoordinator = null;
            }
            managedConfigurationOnline = false;
            boolean identityLost = state.a() == dk.c.IDENTITY_UNAVAILABLE;
            if (identityLost) {
                logTerminalFailure("ReplayCore lost the verified Dashboard configuration connection. Recording is being stopped to protect server identity. [RC-CONFIG-AUTH-TERMINAL]");
            } else {
                logTerminalFailure("ReplayCore could not restore the last verified Dashboard configuration. Recording is being stopped until a clean server restart. [RC-CONFIG-INTEGRITY-TERMINAL]");
            }
            requestTerminalPluginDisable(identityLost ? "RC-CONFIG-AUTH-SHUTDOWN" : "RC-CONFIG-INTEGRITY-SHUTDOWN");
        });
    }
    /**
     * Off the server thread the work is wrapped in a task, scheduled through platformScheduler,
     * and awaited for up to 10 seconds. The flag passed on picks the branch below: true runs the
     * full reload-and-apply, false the change-detection path.
     */
    private df applyManagedBundle(dg bundle, dg previous, dg
                                              startupStable, boolean onServerThread) throws Exception {
        if (onServerThread) {
            return applyManagedBundleOnServerThread(bundle, previous, startupStable, true);
        }
        dm<df> task = new dm<>(
                () -> applyManagedBundleOnServerThread(bundle, previous, startupStable, false));
        platformScheduler.a(host, task);
        return task.a(10, TimeUnit.SECONDS);
    }

    /**
     * Restores the earlier configuration, directly or through a task awaited for up to 10 seconds.
     * A de is rethrown as is, and any other exception or LinkageError is wrapped in a de.
     */
    private void rollbackManagedBundle(dg desired, dg previous,
                                       dg startupStable, boolean onServerThread) throws Exception {
        // Authority was already claimed for a bundle that never had a persisted predecessor.
        boolean failClosed = startupStable.f() > 0
                && (desired == null || desired.f() <= 0);
        try {
            if (onServerThread) {
                restoreManagedBundle(desired, previous, startupStable.c());
            } else {
                dm<Void> task = new dm<>(() -> {
                    restoreManagedBundle(desired, previous, startupStable.c());
                    return null;
                });
                platformScheduler.a(host, task);
                task.a(10, TimeUnit.SECONDS);
            }
        } catch (de e) {
            throw e;
        } catch (Exception | LinkageError e) {
            throw new de("the previous managed configuration could not be restored", e);
        } finally {
            // Runs whether or not the restore succeeded, so capture is stopped even when
            // restoration itself threw.
            if (failClosed) {
                captureControls.n();
                getSLF4JLogger().error("ReplayCore could not persist its first Dashboard configuration. Recording is DISABLED until a validated configuration is available. [RC-CONFIG-FIRST-COMMIT]");
            }
        }
        // Even after a successful restore, failClosed still ends in a de, with an IOException
        // cause.
        if (failClosed) {
            throw new de("the first managed configuration could not be persisted after authority was claimed", new IOException("the durable managed configuration authority marker cannot be rolled back"));
        }
    }

    /**
     * With onServerThread false, no configuration is written: the method decides which keys
     * changed and pushes plugin messages and menus live. With it true, it reloads the config,
     * writes the bundle, and rebuilds the transport, restoring the earlier bundle on failure.
     */
    private df applyManagedBundleOnServerThread(dg bundle, dg previous,
                                                           dg startupStable, boolean onServerThread) throws IOException {
        Set bundleTouchedKeys = bundle.a(previous);
        // The bundle counts as a rebinding of the startup bundle when f(), e() and g() all match
        // it.
        boolean startupRebinding = startupStable != null
                && bundle.f() == startupStable.f()
                && bundle.e() == startupStable.e()
                && bundle.g().equals(startupStable.g());
        if (!onServerThread) {
            // For example, bundle.f() of 2 while not yet unified is an ownership transfer, so even
            // a rebinding bundle goes on to claim and report its keys.
            boolean ownershipTransfer = bundle.f() > 0 && !unifiedManagedConfiguration;
            if (startupRebinding && !ownershipTransfer) {
                return df.a();
            }
            boolean managedChanged = previous == null
                    || bundle.e() != previous.e() || managedMessagesChanged(bundle, previous, "recorder.");
            boolean bukkitMessagesChanged = managedMessagesChanged(bundle, startupStable, "plugin.");
            boolean menusChanged = startupStable == null
                    || !Objects.equals(bundle.n(), startupStable.n())
                    || bundle.e() != startupStable.e();
            if (ownershipTransfer) claimUnifiedManagedConfiguration();
            if (bukkitMessagesChanged || menusChanged) {
                // Plugin messages and menus are pushed live; on failure the startup bundle is pushed back.
                if (!managedConfigurationListenerInstalled) {
                    return df.b(bundleTouchedKeys);
                }
                try {
                    managedConfigurationListener.accept(bundle.e() ? bundle.j() : null);
                } catch (RuntimeException | LinkageError e) {
                    // The startup bundle is pushed back; if that push fails too, a de carries the
                    // rollback failure with the original suppressed inside it.
                    try {
                        managedConfigurationListener.accept(startupStable != null && startupStable.e() ? startupStable.j() : null);
                    } catch (RuntimeException | LinkageError rollbackFailure) {
                        de failure = new de("the previous live managed configuration could not be restored", rollbackFailure);
                        failure.addSuppressed(e);
                        throw failure;
                    }
                    throw e;
                }
            }
            Set touchedKeys = new LinkedHashSet<>(bundleTouchedKeys);
            touchedKeys.addAll(bundle.a(previous, "recorder."));
            // For example, no touched keys, an unchanged e() and equal recorder messages on an
            // already-unified runtime give df.a(); any one difference gives df.b with the merged
            // keys.
            boolean recorderSettled = bundleTouchedKeys.isEmpty() && !managedChanged;
            return recorderSettled && !ownershipTransfer ? df.a() : df.b(touchedKeys);
        }
        try {
            // The claim runs before reloadConfig so that clearManagedLocalAuthority below already
            // applies in this same call.
            if (bundle.f() > 0 && !unifiedManagedConfiguration) {
                claimUnifiedManagedConfiguration();
            }
            // Reloading first discards in-memory edits, so each bundle is written onto the file's
            // settings, not onto an earlier bundle.
            reloadConfig();
            if (unifiedManagedConfiguration) {
                clearManagedLocalAuthority();
            }
            if (bundle.e()) {
                for (Map.Entry e
                        : (Set<Map.Entry>) bundle.l().entrySet()) {
                    getConfig().set((String) e.getKey(), e.getValue());
                }
                applyManagedRecorderMessages(bundle);
                managedConfigurationListener.accept(bundle.j());
            } else {
                managedConfigurationListener.accept(null);
            }
            // Runs for both managed and unmanaged bundles, passing bundle.e() as the managed flag;
            // it throws IllegalStateException if the base config or credential is missing, which
            // leads to the rollback below.
            installEffectiveCloudTransport(bundle.c(), bundle.e());
            if (unifiedManagedConfiguration) {
                applyUnifiedCaptureControls();
                retireLegacyConfigurationPollers();
            }
            return df.a();
        } catch (RuntimeException | LinkageError e) {
            try {
                // The previous bundle becomes the desired one and the startup bundle its fallback,
                // and this bundle's identity is used if neither supplies one.
                restoreManagedBundle(previous, startupStable, bundle.c());
            } catch (RuntimeException | LinkageError rollbackFailure) {
                de failure = new de("the startup managed configuration could not be rolled back safely", rollbackFailure);
                failure.addSuppressed(e);
                throw failure;
            }
            throw e;
        }
    }

    /**
     * The listener gets previous's messages, or desired's if previous is null; the identity comes
     * from desired, then from that same choice, then from managedCloudIdentity. For example, with
     * both null the listener receives null and the transport is rebuilt from managedCloudIdentity
     * if it is not blank.
     */
    private void restoreManagedBundle(dg desired, dg previous,
                                      String managedCloudIdentity) {
        reloadConfig();
        if (unifiedManagedConfiguration) clearManagedLocalAuthority();
        if (desired != null && desired.e()) {
            for (Map.Entry e
                    : (Set<Map.Entry>) desired.l().entrySet()) {
                getConfig().set((String) e.getKey(), e.getValue());
            }
            applyManagedRecorderMessages(desired);
        }
        dg restored = previous != null ? previous : desired;
        managedConfigurationListener.accept(restored != null && restored.e() ? restored.j() : null);
        dg identitySource = desired != null ? desired : restored;
        String restoredIdentity = identitySource == null ? managedCloudIdentity : identitySource.c();
        // A blank or null identity leaves the current transport in place.
        if (restoredIdentity != null && !restoredIdentity.trim().isEmpty()) {
            installEffectiveCloudTransport(restoredIdentity, desired != null && desired.e());
        }
        if (unifiedManagedConfiguration) {
            applyUnifiedCaptureControls();
            retireLegacyConfigurationPollers();
        }
    }

    /**
     * If the authority call throws IOException, nothing else changes and the unified flag stays
     * false.
     */
    private void claimUnifiedManagedConfiguration() throws IOException {
        managedConfigurationAuthority().b();
        unifiedManagedConfiguration = true;
        captureControls.b();
        retireLegacyConfigurationPollers();
    }

    private void applyUnifiedCaptureControls() {
        // Defaults when a key is absent: recording enabled, combat fidelity off, mode "always", an
        // 8-second trigger window, exempt permission off.
        uk.co.pridenia.replaycore.internal.modern.mcc.bt newSettings =
                new uk.co.pridenia.replaycore.internal.modern.mcc.bt(
                getConfig().getBoolean("recording.enabled", true),
                getConfig().getBoolean("recording.combat-fidelity.enabled", false),
                getConfig().getString("recording.capture-mode", "always"),
                getConfig().getInt("recording.event-trigger-window-seconds", 8),
                getConfig().getBoolean("recording.exempt-permission-enabled", false));
        // The same settings object is stored first and then used for the capture gate and the
        // exempt config.
        captureControls.b(newSettings);
        applyCaptureGate(newSettings);
        applyExemptConfig(newSettings);
    }

    private void retireLegacyConfigurationPollers() {
        // Nulling after close makes repeated calls no-ops.
        if (captureConfigPoller != null) {
            captureConfigPoller.close();
            captureConfigPoller = null;
        }
        if (deathCamPoller != null) {
            deathCamPoller.close();
            deathCamPoller = null;
        }
    }

    /**
     * Builds a new config, client and uploader, and only then swaps every field. A failure during
     * the build therefore leaves the old transport in place.
     */
    private void installEffectiveCloudTransport(String identity, boolean managed) {
        cs base = managedCloudConfig;
        if (base == null || managedConfigCredential == null) {
            throw new IllegalStateException("cloud connection identity is unavailable");
        }
        ec retention = resolveRetentionConfig();
        // Managed bundles read the unified keys; otherwise the legacy keys and environment apply.
        String effectiveQuality = managed
                ? safeIdentifier(getConfig().getString("cloud.quality", "standard"), "standard")
                : safeIdentifier(envConfig.a("REPLAYCORE_QUALITY", configWithLegacyFallback(
                        "cloud-advanced.quality",
                        "cloud.quality"), "standard"), "standard");
        // The default part size is 8 * 1024 * 1024, which is 8,388,608 bytes.
        int effectivePartBytes = managed ? getConfig().getInt("cloud.part-bytes", 8 * 1024 * 1024)
                : intWithLegacyFallback("cloud-advanced.part-bytes", "cloud.part-bytes", 8 * 1024 * 1024);
        int effectiveMaxAttempts = managed ? getConfig().getInt("cloud.max-attempts", 5)
                : intWithLegacyFallback("cloud-advanced.max-attempts", "cloud.max-attempts", 5);
        long effectiveRequestTimeoutMs = managed ? getConfig().getLong("cloud.request-timeout-ms", cs.d.toMillis())
                : longWithLegacyFallback("cloud-advanced.request-timeout-ms",
                        "cloud.request-timeout-ms", cs.d.toMillis());
        long effectiveCompleteTimeoutMs = managed ? getConfig().getLong("cloud.complete-request-timeout-ms",
                cs.e.toMillis()) : longWithLegacyFallback("cloud-advanced.complete-request-timeout-ms",
                "cloud.complete-request-timeout-ms", cs.e.toMillis());
        int effectiveQueueCapacity = managed ? getConfig().getInt("cloud.queue-capacity", 16)
                : intWithLegacyFallback("cloud-advanced.queue-capacity", "cloud.queue-capacity", 16);
        long effectiveBandwidth = managed ? getConfig().getLong("cloud.upload-bandwidth-bytes-per-second", 0L)
                : longWithLegacyFallback("cloud-advanced.upload-bandwidth-bytes-per-second",
                        "cloud.upload-bandwidth-bytes-per-second", 0L);

        // The first eight components are copied from base. Because managedCloudConfig is replaced
        // by this result below, they carry over unchanged from one rebuild to the next.
        cs effective = new cs(base.a(), base.b(), base.c(), base.d(), base.e(), base.f(),
                base.g(), base.h(), effectiveQuality, effectivePartBytes, effectiveMaxAttempts,
                java.time.Duration.ofMillis(effectiveRequestTimeoutMs),
                java.time.Duration.ofMillis(effectiveCompleteTimeoutMs), effectiveQueueCapacity,
                effectiveBandwidth, retention.f(), resolvePluginVersion(),
                new IntSupplier() {
                    @Override
                    public int getAsInt() {
                        return cachedOnlinePlayerCount;
                    }
                });
        eb client = cloudClient.a(effective);
        ct uploader = new ct(client, effective, effective.f(),
                message -> getSLF4JLogger().info(message), message -> getSLF4JLogger().warn(message));
        // The identity is given to the uploader only once registration has been verified.
        if (managedRegistrationVerified) {
            uploader.a(identity);
        }
        ct oldUploader = cloudUploader;
        retentionConfig = retention;
        cloudRecorderConfig = effective;
        managedCloudConfig = effective;
        cloudClient = client;
        cloudUploader = uploader;
        cloudUploadActive = true;
        attachCloudLifecycleGuards(uploader);
        // The old uploader is passed to i() only after the new one is installed and guarded, and
        // only if it is a different instance.
        if (oldUploader != null && oldUploader != uploader) oldUploader.i();
    }

    /**
     * Walks the union of top-level sections from both bundles, treating a missing or non-map
     * section as empty, and compares only String keys under the namespace. A null previous counts
     * as empty, so any namespaced key in next is a change.
     */
    private static boolean managedMessagesChanged(dg next, dg previous, String namespace) {
        Map<?, ?> previousMessages = previous == null
                ? Collections.emptyMap()
                : previous.m();
        Set<Object> roots = new LinkedHashSet<>();
        roots.addAll(previousMessages.keySet());
        roots.addAll(next.m().keySet());
        for (Object root : roots) {
            Object previousSection = previousMessages.get(root);
            Object nextSection = next.m().get(root);
            Map<?, ?> previousLocale = previousSection instanceof Map
                    ? (Map<?, ?>) previousSection : Collections.emptyMap();
            Map<?, ?> nextLocale = nextSection instanceof Map
                    ? (Map<?, ?>) nextSection : Collections.emptyMap();
            Set<Object> keys = new LinkedHashSet<>();
            keys.addAll(previousLocale.keySet());
            keys.addAll(nextLocale.keySet());
            for (Object key : keys) {
                // For example, with namespace "recorder.", a changed "plugin.title" is ignored,
                // while "recorder.start" going from "a" to "b" returns true.
                if (!(key instanceof String) || !((String) key).startsWith(namespace)) continue;
                if (!java.util.Objects.equals(previousLocale.get(key), nextLocale.get(key))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void clearManagedLocalAuthority() {
        for (String path : dj.b()) {
            getConfig().set(path, null);
        }
        for (String path : bp.a()) {
            getConfig().set(path, null);
        }
        for (String key : do_.a()) {
            if (key.startsWith("recorder.")) {
                // For example, the key "recorder.started" clears the path "messages.started".
                getConfig().set("messages." + key.substring("recorder.".length()), null);
            }
        }
    }

    private void captureLocalConfigurationImport() {
        // These traits go into the import snapshot; plugin messages and menus are marked only when
        // a live listener has been installed.
        Map<String, Object> traits = new LinkedHashMap<>();
        traits.put("lane", "modern");
        traits.put("folia", folia);
        traits.put("recorderMessages", true);
        traits.put("pluginMessages", managedConfigurationListenerInstalled);
        traits.put("menus", managedConfigurationListenerInstalled);
        traits.put("cloudAuthorityV1", true);
        try {
            bp.a accessor = configAccessor();
            YamlConfiguration defaults = loadManagedImportDefaults("/managed-config-defaults-modern.yml");
            localConfigImportSnapshot = dl.a(new dl.a() {
                // A path is included only when it is set locally and either has no bundled default
                // or dl.a accepts the pair of local and default values.
                @Override public boolean a(String path) {
                    String localPath = bp.a(accessor, path);
                    if (!getConfig().isSet(localPath)) return false;
                    String defaultPath = bp.a(path);
                    return !defaults.isSet(defaultPath) || dl.a(
                            getConfig().get(localPath), defaults.get(defaultPath));
                }
                @Override public Object b(String path) {
                    return getConfig().get(bp.a(accessor, path));
                }
            }, managedConfigurationImportMessages, managedConfigurationImportMenus,
                    managedConfigurationImportMenuOmissions,
                    resolvePluginVersion(),
                    safeIdentifier(resolveMinecraftVersion(), "unknown"), traits);
        } catch (IOException e) {
            // On failure the snapshot is left null, and activation still goes ahead with it.
            localConfigImportSnapshot = null;
            getSLF4JLogger().warn("ReplayCore could not prepare existing local settings for Dashboard review. Recording is unaffected. [RC-CONFIG-IMPORT-LOCAL]");
        }
    }
}
