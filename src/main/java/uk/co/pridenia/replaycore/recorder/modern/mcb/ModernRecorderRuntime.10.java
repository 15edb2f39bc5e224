/*
 * Applies centrally managed configuration bundles to the recorder runtime, with rollback when
 * applying fails. Work outside startup is scheduled onto the server thread through the platform
 * scheduler, and the caller waits up to 10 seconds for the result. A failed bundle is reverted by
 * restoring the previous recorder and plugin bundles. Claiming unified authority replaces the
 * legacy pollers and local settings with values from the bundle. Several steps read and update
 * shared state: the live configuration, the cloud client and uploader, the capture controls and
 * the managed-configuration listener.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;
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
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.mcb.cs;
import uk.co.pridenia.replaycore.internal.modern.mcb.ct;
import uk.co.pridenia.replaycore.internal.modern.mcb.de;
import uk.co.pridenia.replaycore.internal.modern.mcb.df;
import uk.co.pridenia.replaycore.internal.modern.mcb.dg;
import uk.co.pridenia.replaycore.internal.modern.mcb.dj;
import uk.co.pridenia.replaycore.internal.modern.mcb.dk;
import uk.co.pridenia.replaycore.internal.modern.mcb.dl;
import uk.co.pridenia.replaycore.internal.modern.mcb.dm;
import uk.co.pridenia.replaycore.internal.modern.mcb.dn;
import uk.co.pridenia.replaycore.internal.modern.mcb.do_;
import uk.co.pridenia.replaycore.internal.modern.mcb.eb;
import uk.co.pridenia.replaycore.internal.modern.mcb.ec;
import uk.co.pridenia.replaycore.internal.modern.mcb.ee;
import uk.co.pridenia.replaycore.internal.modern.mcb.hq;
import uk.co.pridenia.replaycore.internal.modern.mcb.hu;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {
    /**
     * Owner plugin passed to the platform scheduler when tasks are queued, and returned by the
     * command bridge's getPlugin.
     */
    private final JavaPlugin host;
    /**
     * Shared capture controls. Activation refuses whenever h() reports true, and n() is called on
     * the terminal-failure path and when the first bundle cannot be persisted.
     */
    private final uk.co.pridenia.replaycore.internal.modern.mcb.bw captureControls = new uk.co.pridenia.replaycore.internal.modern.mcb.bw();
    /**
     * Cleared by the terminal guard only while it still refers to the coordinator that failed.
     */
    private volatile dk managedConfigCoordinator;
    /**
     * Starts as a no-op, so accept can be called before a real listener is set. It receives a
     * bundle's j() map, or null when that bundle is not in effect.
     */
    private volatile Consumer<Map<String, Object>> managedConfigurationListener = snapshot -> {
    };
    private volatile boolean managedConfigurationOnline;
    private eb cloudClient;
    private ct cloudUploader;
    private uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.h deathCamPoller;
    private uk.co.pridenia.replaycore.internal.modern.mcb.bv captureConfigPoller;
    private ia platformScheduler;
    /**
     * Holds -1 until a count is cached. The cloud config reads it lazily through a supplier.
     */
    private volatile int cachedOnlinePlayerCount = -1;
    private boolean cloudUploadActive;
    private boolean folia;
    private volatile dn managedConfigurationAuthority;
    private volatile boolean managedConfigurationListenerInstalled;
    private final h envConfig = new h();
    private cs managedCloudConfig;
    private ee managedConfigCredential;
    private volatile boolean managedRegistrationVerified;
    /**
     * Once true, reloads clear the locally owned keys and capture controls are rebuilt from the
     * merged configuration.
     */
    private volatile boolean unifiedManagedConfiguration;
    private cs cloudRecorderConfig;
    /**
     * Replaced with the resolved retention each time the cloud transport is installed.
     */
    private ec retentionConfig = ec.a();
    private volatile Map<String, Object> managedConfigurationImportMessages = Collections.emptyMap();
    private volatile Map<String, Object> managedConfigurationImportMenus = Collections.emptyMap();
    private volatile List<String> managedConfigurationImportMenuOmissions = Collections.emptyList();
    /**
     * Stays null when the local import could not be prepared; it is still handed to the
     * coordinator during activation.
     */
    private dl localConfigImportSnapshot;

    /**
     * Returns true only if neither the capture controls nor the coordinator report h() at any
     * check point. For example, if h() turns true during the optional refresh, the second check
     * returns false before the configuration is marked online.
     */
    private boolean activateManagedConfiguration(dk coordinator, boolean refreshFirst) {
        if (this.captureControls.h() || coordinator.h()) {
            return false;
        }
        try {
            if (refreshFirst) {
                coordinator.c();
                if (this.captureControls.h() || coordinator.h()) {
                    return false;
                }
            }
            // A failed report of the local settings snapshot is logged and does not stop
            // activation.
            if (!coordinator.a(this.localConfigImportSnapshot)) {
                this.getSLF4JLogger().warn("ReplayCore will retry reporting existing local configuration before its next managed fetch. [RC-CONFIG-IMPORT]");
            }
            this.managedConfigurationOnline = true;
            coordinator.a(Duration.ofSeconds(60L));
            // The state is checked again because it can change while the coordinator call runs.
            return !this.captureControls.h() && !coordinator.h();
        }
        catch (IllegalStateException ex) {
            // A failure caused by a concurrent shutdown is a refusal, not an error.
            if (!this.captureControls.h() && !coordinator.h()) {
                throw ex;
            }
            this.managedConfigurationOnline = false;
            return false;
        }
    }

    /**
     * Registers a failure callback. It stops capture with n() first, then closes the coordinator,
     * so recording halts before the connection is torn down.
     */
    private void attachManagedConfigurationTerminalGuard(dk coordinator) {
        coordinator.a(failure -> {
            this.captureControls.n();
            coordinator.close();
            // A replacement coordinator installed since this one was attached is left in place.
            if (this.managedConfigCoordinator == coordinator) {
                this.managedConfigCoordinator = null;
            }
            this.managedConfigurationOnline = false;
            // An identity-unavailable failure selects the auth message and shutdown code; any
            // other failure kind selects the integrity ones.
            boolean identityLost = failure.a() == dk.c.IDENTITY_UNAVAILABLE;
            if (identityLost) {
                this.logTerminalFailure("ReplayCore lost the verified Dashboard configuration connection. Recording is being stopped to protect server identity. [RC-CONFIG-AUTH-TERMINAL]");
            } else {
                this.logTerminalFailure("ReplayCore could not restore the last verified Dashboard configuration. Recording is being stopped until a clean server restart. [RC-CONFIG-INTEGRITY-TERMINAL]");
            }
            this.requestTerminalPluginDisable(identityLost ? "RC-CONFIG-AUTH-SHUTDOWN" : "RC-CONFIG-INTEGRITY-SHUTDOWN");
        });
    }

    /**
     * At startup the bundle is applied directly on the calling thread. Otherwise the work is
     * wrapped in a dm task, queued against the host plugin, and the caller waits on task.a with a
     * 10-second limit.
     */
    private df applyManagedBundle(dg updated, dg previousRecorder, dg previousPlugin, boolean startup) throws Exception {
        if (startup) {
            return this.applyManagedBundleOnServerThread(updated, previousRecorder, previousPlugin, true);
        }
        dm<df> task = new dm<>(() -> this.applyManagedBundleOnServerThread(updated, previousRecorder, previousPlugin, false));
        this.platformScheduler.a(this.host, task);
        return task.a(10L, TimeUnit.SECONDS);
    }

    /**
     * Restores the previous bundles, inline at startup or through the scheduler with the same
     * 10-second wait. firstCommit example: previousRecorder null and failed.f() = 3 gives true;
     * previousRecorder.f() = 2 gives false.
     */
    private void rollbackManagedBundle(dg previousRecorder, dg previousPlugin, dg failed, boolean startup) throws Exception {
        // The authority marker written for the first managed bundle cannot be undone.
        boolean firstCommit = failed.f() > 0L && (previousRecorder == null || previousRecorder.f() <= 0L);
        try {
            if (startup) {
                this.restoreManagedBundle(previousRecorder, previousPlugin, failed.c());
            } else {
                dm<Void> task = new dm<>(() -> {
                    this.restoreManagedBundle(previousRecorder, previousPlugin, failed.c());
                    return null;
                });
                this.platformScheduler.a(this.host, task);
                task.a(10L, TimeUnit.SECONDS);
            }
        }
        catch (de ex) {
            // A de error is passed through as it is, so it is not wrapped a second time.
            throw ex;
        }
        catch (Exception | LinkageError ex) {
            // Any other exception or linkage error from the restore is wrapped in de.
            throw new de("the previous managed configuration could not be restored", ex);
        }
        finally {
            // Runs even when the restore throws, so every first-commit failure disables capture
            // and logs the error.
            if (firstCommit) {
                this.captureControls.n();
                this.getSLF4JLogger().error("ReplayCore could not persist its first Dashboard configuration. Recording is DISABLED until a validated configuration is available. [RC-CONFIG-FIRST-COMMIT]");
            }
        }
        // Reached only after a successful restore; a first commit still fails because the
        // authority marker stays written.
        if (firstCommit) {
            throw new de("the first managed configuration could not be persisted after authority was claimed",
                    new IOException("the durable managed configuration authority marker cannot be rolled back"));
        }
    }

    /**
     * Outside startup it compares the bundles, pushes plugin configuration to the listener, and
     * returns a result naming affected paths. At startup it performs the full apply: it claims
     * authority if needed, reloads, overlays the bundle's values, updates the listener and
     * transport, and rolls back on failure.
     */
    private df applyManagedBundleOnServerThread(dg updated, dg previousRecorder, dg previousPlugin, boolean startup) throws IOException {
        Set<String> changedPaths = updated.a(previousRecorder);
        // A null previous plugin bundle counts as changed. Otherwise the bundle is unchanged only
        // when f(), e() and g() all match.
        boolean bundleChanged = !(previousPlugin != null && updated.f() == previousPlugin.f()
                && updated.e() == previousPlugin.e() && updated.g().equals(previousPlugin.g()));
        if (!startup) {
            // Authority is claimed the first time a bundle with positive f() arrives while unified
            // mode is off.
            boolean claimAuthority = updated.f() > 0L && !this.unifiedManagedConfiguration;
            if (!bundleChanged && !claimAuthority) {
                // Nothing changed and there is no authority to claim, so nothing is touched.
                return df.a();
            }
            if (claimAuthority) {
                this.claimUnifiedManagedConfiguration();
            }
            boolean recorderModeChanged = !(previousRecorder != null && updated.e() == previousRecorder.e());
            boolean recorderMessagesChanged = managedMessagesChanged(updated, previousRecorder, "recorder.");
            boolean pluginMessagesChanged = managedMessagesChanged(updated, previousPlugin, "plugin.");
            boolean pluginConfigChanged = !(previousPlugin != null && Objects.equals(updated.n(), previousPlugin.n())
                    && updated.e() == previousPlugin.e());
            if (pluginMessagesChanged || pluginConfigChanged) {
                if (!this.managedConfigurationListenerInstalled) {
                    // Without an installed listener, plugin changes cannot be applied live, so the
                    // changed paths are returned at once. The recorder message and mode checks are
                    // skipped.
                    return df.b(changedPaths);
                }
                try {
                    // Passes the bundle's j() map when e() is true, or null when it is false.
                    this.managedConfigurationListener.accept(updated.e() ? updated.j() : null);
                }
                catch (RuntimeException | LinkageError ex) {
                    try {
                        // Tries to push the previous plugin state back. If that also fails, the
                        // new de carries the original error as suppressed; otherwise the original
                        // error is rethrown.
                        this.managedConfigurationListener.accept(previousPlugin != null && previousPlugin.e() ? previousPlugin.j() : null);
                    }
                    catch (RuntimeException | LinkageError restoreEx) {
                        de failure = new de("the previous live managed configuration could not be restored", restoreEx);
                        failure.addSuppressed(ex);
                        throw failure;
                    }
                    throw ex;
                }
            }
            Set<String> restartPaths = new LinkedHashSet<>(changedPaths);
            restartPaths.addAll(updated.a(previousRecorder, "recorder."));
            // Returns df.a() only when there are no changed paths, recorder messages and mode are
            // unchanged, and no authority was claimed. Example: no changed paths but a mode flip
            // gives df.b with the recorder-prefixed paths.
            return changedPaths.isEmpty() && !recorderMessagesChanged && !claimAuthority && !recorderModeChanged
                    ? df.a() : df.b(restartPaths);
        }
        try {
            if (updated.f() > 0L && !this.unifiedManagedConfiguration) {
                this.claimUnifiedManagedConfiguration();
            }
            // Reloads before overlaying, so bundle values are applied on top of reloaded settings
            // rather than on values left by an earlier bundle.
            this.reloadConfig();
            if (this.unifiedManagedConfiguration) {
                // Under unified authority the locally owned keys are removed, so only bundle
                // values supply them.
                this.clearManagedLocalAuthority();
            }
            if (updated.e()) {
                for (Map.Entry<String, ?> entry : updated.l().entrySet()) {
                    this.getConfig().set(entry.getKey(), entry.getValue());
                }
                this.applyManagedRecorderMessages(updated);
                this.managedConfigurationListener.accept(updated.j());
            } else {
                this.managedConfigurationListener.accept(null);
            }
            // Installed even when e() is false; the transport is then built from the legacy and
            // environment keys.
            this.installEffectiveCloudTransport(updated.c(), updated.e());
            if (this.unifiedManagedConfiguration) {
                this.applyUnifiedCaptureControls();
                this.retireLegacyConfigurationPollers();
            }
            return df.a();
        }
        catch (RuntimeException | LinkageError ex) {
            try {
                // Startup failures restore the previous bundles on the same thread, using the same
                // double-failure handling as the live path.
                this.restoreManagedBundle(previousRecorder, previousPlugin, updated.c());
            }
            catch (RuntimeException | LinkageError restoreEx) {
                de failure = new de("the startup managed configuration could not be rolled back safely", restoreEx);
                failure.addSuppressed(ex);
                throw failure;
            }
            throw ex;
        }
    }

    /**
     * The live listener state comes from pluginBundle, or from recorderBundle when there is no
     * plugin bundle. The transport prefers the recorder bundle. fallbackTransport is used only
     * when both bundles are null, and a blank transport leaves the current uploader installed.
     */
    private void restoreManagedBundle(dg recorderBundle, dg pluginBundle, String fallbackTransport) {
        this.reloadConfig();
        if (this.unifiedManagedConfiguration) {
            this.clearManagedLocalAuthority();
        }
        if (recorderBundle != null && recorderBundle.e()) {
            for (Map.Entry<String, ?> entry : recorderBundle.l().entrySet()) {
                this.getConfig().set(entry.getKey(), entry.getValue());
            }
            this.applyManagedRecorderMessages(recorderBundle);
        }
        dg liveBundle = pluginBundle != null ? pluginBundle : recorderBundle;
        this.managedConfigurationListener.accept(liveBundle != null && liveBundle.e() ? liveBundle.j() : null);
        dg transportBundle = recorderBundle != null ? recorderBundle : liveBundle;
        // Example: both bundles null makes transport equal fallbackTransport, which is the failed
        // bundle's c() value.
        String transport = transportBundle == null ? fallbackTransport : transportBundle.c();
        if (transport != null && !transport.trim().isEmpty()) {
            this.installEffectiveCloudTransport(transport, recorderBundle != null && recorderBundle.e());
        }
        if (this.unifiedManagedConfiguration) {
            this.applyUnifiedCaptureControls();
            this.retireLegacyConfigurationPollers();
        }
    }

    /**
     * The authority call comes first. If it throws IOException, the flag stays false and the
     * pollers keep running.
     */
    private void claimUnifiedManagedConfiguration() throws IOException {
        this.managedConfigurationAuthority().b();
        this.unifiedManagedConfiguration = true;
        this.captureControls.b();
        this.retireLegacyConfigurationPollers();
    }

    /**
     * Defaults when keys are absent: recording on, combat fidelity off, capture mode "always", an
     * 8-second trigger window, and exempt permission off.
     */
    private void applyUnifiedCaptureControls() {
        uk.co.pridenia.replaycore.internal.modern.mcb.bt captureSettings = new uk.co.pridenia.replaycore.internal.modern.mcb.bt(
                this.getConfig().getBoolean("recording.enabled", true),
                this.getConfig().getBoolean("recording.combat-fidelity.enabled", false),
                this.getConfig().getString("recording.capture-mode", "always"),
                this.getConfig().getInt("recording.event-trigger-window-seconds", 8),
                this.getConfig().getBoolean("recording.exempt-permission-enabled", false));
        // The same settings object feeds the controls, the capture gate and the exempt
        // configuration.
        this.captureControls.b(captureSettings);
        this.applyCaptureGate(captureSettings);
        this.applyExemptConfig(captureSettings);
    }

    /**
     * Each poller is closed and then nulled, so repeated calls do nothing.
     */
    private void retireLegacyConfigurationPollers() {
        if (this.captureConfigPoller != null) {
            this.captureConfigPoller.close();
            this.captureConfigPoller = null;
        }
        if (this.deathCamPoller != null) {
            this.deathCamPoller.close();
            this.deathCamPoller = null;
        }
    }

    /**
     * Requires both the connection identity and the credential. It builds a new effective config
     * that copies identity fields a() through h() and resolves each tunable, creates a client and
     * uploader from it, swaps the fields, and then retires the old uploader.
     */
    private void installEffectiveCloudTransport(String transport, boolean managed) {
        cs identity = this.managedCloudConfig;
        if (identity == null || this.managedConfigCredential == null) {
            throw new IllegalStateException("cloud connection identity is unavailable");
        }
        ec retention = this.resolveRetentionConfig();
        // Managed bundles read the unified keys; otherwise the legacy keys still apply.
        String quality = managed ? safeIdentifier(this.getConfig().getString("cloud.quality", "standard"), "standard")
                : safeIdentifier(this.envConfig.a("REPLAYCORE_QUALITY",
                this.configWithLegacyFallback("cloud-advanced.quality", "cloud.quality"), "standard"), "standard");
        // 8388608 bytes is a default part size of 8 MiB.
        int partBytes = managed ? this.getConfig().getInt("cloud.part-bytes", 8388608)
                : this.intWithLegacyFallback("cloud-advanced.part-bytes", "cloud.part-bytes", 8388608);
        int maxAttempts = managed ? this.getConfig().getInt("cloud.max-attempts", 5)
                : this.intWithLegacyFallback("cloud-advanced.max-attempts", "cloud.max-attempts", 5);
        long requestTimeoutMs = managed ? this.getConfig().getLong("cloud.request-timeout-ms", cs.d.toMillis())
                : this.longWithLegacyFallback("cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms",
                cs.d.toMillis());
        long completeTimeoutMs = managed ? this.getConfig().getLong("cloud.complete-request-timeout-ms", cs.e.toMillis())
                : this.longWithLegacyFallback("cloud-advanced.complete-request-timeout-ms",
                "cloud.complete-request-timeout-ms", cs.e.toMillis());
        int queueCapacity = managed ? this.getConfig().getInt("cloud.queue-capacity", 16)
                : this.intWithLegacyFallback("cloud-advanced.queue-capacity", "cloud.queue-capacity", 16);
        // The bandwidth defaults to 0 when no key is set.
        long bandwidth = managed ? this.getConfig().getLong("cloud.upload-bandwidth-bytes-per-second", 0L)
                : this.longWithLegacyFallback("cloud-advanced.upload-bandwidth-bytes-per-second",
                "cloud.upload-bandwidth-bytes-per-second", 0L);
        cs effective = new cs(identity.a(), identity.b(), identity.c(), identity.d(), identity.e(), identity.f(),
                identity.g(), identity.h(), quality, partBytes, maxAttempts, Duration.ofMillis(requestTimeoutMs),
                Duration.ofMillis(completeTimeoutMs), queueCapacity, bandwidth, retention.f(),
                this.resolvePluginVersion(), () -> this.cachedOnlinePlayerCount);
        eb client = this.cloudClient.a(effective);
        ct uploader = new ct(client, effective, effective.f(), message -> this.getSLF4JLogger().info(message),
                message -> this.getSLF4JLogger().warn(message));
        // The transport is handed to the uploader only after managed registration has been
        // verified.
        if (this.managedRegistrationVerified) {
            uploader.a(transport);
        }
        ct previousUploader = this.cloudUploader;
        this.retentionConfig = retention;
        this.cloudRecorderConfig = effective;
        this.managedCloudConfig = effective;
        this.cloudClient = client;
        this.cloudUploader = uploader;
        this.cloudUploadActive = true;
        this.attachCloudLifecycleGuards(uploader);
        // The old uploader is retired only after the new one is installed and guarded, and never
        // when both are the same instance.
        if (previousUploader != null && previousUploader != uploader) {
            previousUploader.i();
        }
    }

    /**
     * Sections from both bundles are combined, and a non-map section is treated as empty. Example:
     * section before {"recorder.start":"A"}, after {"recorder.start":"B"}, prefix "recorder."
     * gives true. A key that disappears also differs, because its after value is null.
     */
    private static boolean managedMessagesChanged(dg updated, dg previous, String prefix) {
        // With a null previous bundle, any prefixed message in the updated bundle counts as
        // changed.
        Map<String, ?> previousMessages = previous == null ? Collections.emptyMap() : previous.m();
        Set<String> sections = new LinkedHashSet<>();
        sections.addAll(previousMessages.keySet());
        sections.addAll(updated.m().keySet());
        for (String section : sections) {
            Object before = previousMessages.get(section);
            Object after = updated.m().get(section);
            Map<?, ?> beforeMap = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
            Map<?, ?> afterMap = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
            Set<Object> keys = new LinkedHashSet<>();
            keys.addAll(beforeMap.keySet());
            keys.addAll(afterMap.keySet());
            for (Object key : keys) {
                if (key instanceof String && ((String) key).startsWith(prefix)
                        && !Objects.equals(beforeMap.get(key), afterMap.get(key))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets every path from dj.b() and bp.a() to null. Message keys from do_.a() that start with
     * "recorder." become message paths; for example "recorder.started" clears "messages.started".
     */
    private void clearManagedLocalAuthority() {
        for (String path : dj.b()) {
            this.getConfig().set(path, null);
        }
        for (String path : bp.a()) {
            this.getConfig().set(path, null);
        }
        for (String key : do_.a()) {
            if (key.startsWith("recorder.")) {
                this.getConfig().set("messages." + key.substring("recorder.".length()), null);
            }
        }
    }

    /**
     * Builds a snapshot of local settings for Dashboard import. Plugin messages and menus are
     * advertised only when the live listener is installed. If the defaults cannot be loaded, the
     * snapshot is left null and a warning is logged.
     */
    private void captureLocalConfigurationImport() {
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("lane", "modern");
        capabilities.put("folia", this.folia);
        capabilities.put("recorderMessages", true);
        capabilities.put("pluginMessages", this.managedConfigurationListenerInstalled);
        capabilities.put("menus", this.managedConfigurationListenerInstalled);
        capabilities.put("cloudAuthorityV1", true);
        try {
            bp.a accessor = this.configAccessor();
            YamlConfiguration defaults = this.loadManagedImportDefaults("/managed-config-defaults-modern.yml");
            this.localConfigImportSnapshot = dl.a(new dl.a() {
                @Override
                public boolean a(String key) {
                    String localPath = bp.a(accessor, key);
                    if (!ModernRecorderRuntime.this.getConfig().isSet(localPath)) {
                        return false;
                    }
                    // Only values that differ from the shipped defaults count as local settings.
                    String defaultPath = bp.a(key);
                    // A key missing from the shipped defaults counts as local whenever it is set.
                    return !defaults.isSet(defaultPath)
                            || dl.a(ModernRecorderRuntime.this.getConfig().get(localPath), defaults.get(defaultPath));
                }

                @Override
                public Object b(String key) {
                    return ModernRecorderRuntime.this.getConfig().get(bp.a(accessor, key));
                }
            }, this.managedConfigurationImportMessages, this.managedConfigurationImportMenus,
                    this.managedConfigurationImportMenuOmissions, this.resolvePluginVersion(),
                    safeIdentifier(this.resolveMinecraftVersion(), "unknown"), capabilities);
        }
        catch (IOException ex) {
            this.localConfigImportSnapshot = null;
            this.getSLF4JLogger().warn("ReplayCore could not prepare existing local settings for Dashboard review. Recording is unaffected. [RC-CONFIG-IMPORT-LOCAL]");
        }
    }

    /**
     * Allows one Folia rotation baseline capture at a time. a() reports whether one is in
     * progress, and a(callback) refuses with false while one runs.
     */
    private final class FoliaRotationBaseline
    implements ar.a {
        private final uk.co.pridenia.replaycore.internal.modern.mcb.c finalTarget;

        FoliaRotationBaseline(uk.co.pridenia.replaycore.internal.modern.mcb.c finalTarget) {
            this.finalTarget = finalTarget;
        }

        @Override
        public boolean a() {
            return ModernRecorderRuntime.this.foliaRotationBaselineCapture != null;
        }

        @Override
        public boolean a(Consumer<ar.e> callback) {
            if (ModernRecorderRuntime.this.foliaRotationBaselineCapture != null) {
                return false;
            }
            ModernRecorderRuntime.this.beginFoliaRotationBaseline(this.finalTarget, callback);
            return true;
        }
    }

    /**
     * Routes execution of the replays command to sourceReplaysCommand and reports the host plugin
     * as the command's owner.
     */
    private final class ReplaysCommandBridge
    extends Command
    implements PluginIdentifiableCommand {
        ReplaysCommandBridge(String label) {
            super(label);
        }

        public boolean execute(CommandSender sender, String usedLabel, String[] args) {
            return ModernRecorderRuntime.this.sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return ModernRecorderRuntime.this.host;
        }
    }

    /**
     * Delegates archive writes to writeAndUploadArchive with its flag set to false, passing the
     * afterAccepted callback through.
     */
    private final class ArchiveWriter
    implements hu {
        @Override
        public boolean a(hq streams, Runnable afterAccepted) {
            return ModernRecorderRuntime.this.writeAndUploadArchive(streams, false, afterAccepted);
        }
    }
}
