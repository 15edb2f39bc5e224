/*
 * Connects the modern recorder runtime to its host plugin. It builds the cloud upload stack from
 * environment and config settings, allows recording only after a licence evaluation and server
 * registration succeed, and can start a one-off background update check. configureCloudUploader
 * resets registration state and takes tenant, key id, secret and fingerprint from either a
 * connected-workspace token or legacy settings. It then builds the client and uploader and
 * registers the server; its failure paths clear the cloud fields and return false. The inner
 * classes adapt runtime methods to callback interfaces and to a server command.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.mcc.cs;
import uk.co.pridenia.replaycore.internal.modern.mcc.ct;
import uk.co.pridenia.replaycore.internal.modern.mcc.cz;
import uk.co.pridenia.replaycore.internal.modern.mcc.db;
import uk.co.pridenia.replaycore.internal.modern.mcc.dc;
import uk.co.pridenia.replaycore.internal.modern.mcc.dd;
import uk.co.pridenia.replaycore.internal.modern.mcc.dg;
import uk.co.pridenia.replaycore.internal.modern.mcc.dk;
import uk.co.pridenia.replaycore.internal.modern.mcc.du;
import uk.co.pridenia.replaycore.internal.modern.mcc.dv;
import uk.co.pridenia.replaycore.internal.modern.mcc.eb;
import uk.co.pridenia.replaycore.internal.modern.mcc.ec;
import uk.co.pridenia.replaycore.internal.modern.mcc.ee;
import uk.co.pridenia.replaycore.internal.modern.mcc.ef;
import uk.co.pridenia.replaycore.internal.modern.mcc.eg;
import uk.co.pridenia.replaycore.internal.modern.mcc.eh;
import uk.co.pridenia.replaycore.internal.modern.mcc.ei;
import uk.co.pridenia.replaycore.internal.modern.mcc.ej;
import uk.co.pridenia.replaycore.internal.modern.mcc.hq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hu;
import uk.co.pridenia.replaycore.internal.modern.mcc.hz;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.ie;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * Modern runtime for ReplayCore: cloud upload wiring, update checks and the
 * replays command.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    /**
     * Owning plugin: returned by the replays command's getPlugin and used as the second source for
     * the plugin version.
     */
    private final JavaPlugin host;

    /**
     * Passed as the first source to every REPLAYCORE_* lookup, together with a config-derived
     * value and a literal default.
     */
    private final h envConfig = new h();

    /**
     * Set only when configureCloudUploader builds a client; each failure path closes it when
     * present and sets it back to null.
     */
    private ct cloudUploader;
    private eb cloudClient;
    /**
     * Volatile so a write is visible to other threads; closeCloudAfterFailedStart copies it to a
     * local so that it closes and nulls the same instance.
     */
    private volatile dk managedConfigCoordinator;
    private volatile boolean managedConfigurationOnline;
    /**
     * The managed* fields from here to managedBindingStore are assigned together right after the
     * client is built, and the registration and retry paths read them.
     */
    private String managedConfigTenantId;
    private String managedConfigFingerprint;
    private ee managedConfigCredential;
    private cs managedCloudConfig;
    private du managedBindingStore;
    /**
     * Reset to false at the start of every configure attempt and then taken from the registration
     * result.
     */
    private volatile boolean managedRegistrationVerified;
    /**
     * When set, an unverified registration is escalated to an ef failure instead of the
     * preserved-local-configuration fallback.
     */
    private volatile boolean unifiedManagedConfiguration;
    private cs cloudRecorderConfig;

    /**
     * Effective retention config, refreshed whenever the cloud uploader is
     * configured.
     */
    private ec retentionConfig = ec.a();
    /**
     * When non-null, its a() result chooses the "folia" or "paper" platform label; otherwise
     * hz.a() decides.
     */
    private ia platformScheduler;
    /**
     * -1 until updated elsewhere; the IntSupplier handed to the cloud config reads this field on
     * each call, so the config sees the latest value rather than a snapshot.
     */
    private volatile int cachedOnlinePlayerCount = -1;
    /**
     * True only after the licence passes and an uploader exists; every failure path sets it back
     * to false.
     */
    private boolean cloudUploadActive;
    /**
     * Placeholder status strings until configureCloudUploader runs; statusServerId ends up holding
     * the fingerprint, not a server id from registration.
     */
    private String licenceState = "not yet evaluated";
    private String statusTenantId = "unknown";
    private String statusServerId = "unknown";

    /**
     * Gate that starts a Folia rotation-baseline capture for its source unless
     * one is already in flight.
     */
    private final class RotationBaselineGate implements ar.a {
        /**
         * Source forwarded to beginFoliaRotationBaseline when this gate starts a capture.
         */
        private final uk.co.pridenia.replaycore.internal.modern.mcc.c baselineSource;

        RotationBaselineGate(uk.co.pridenia.replaycore.internal.modern.mcc.c source) {
            this.baselineSource = source;
        }

        /**
         * Reports whether a capture is in flight by checking the outer runtime's
         * foliaRotationBaselineCapture field.
         */
        @Override
        public boolean a() {
            return ModernRecorderRuntime.this.foliaRotationBaselineCapture != null;
        }

        /**
         * Returns false without starting anything when a capture already exists; otherwise starts
         * one with the given reaction and returns true.
         */
        @Override
        public boolean a(Consumer<ar.e> react) {
            if (ModernRecorderRuntime.this.foliaRotationBaselineCapture != null) {
                return false;
            }
            ModernRecorderRuntime.this.beginFoliaRotationBaseline(this.baselineSource, react);
            return true;
        }
    }

    /**
     * Hands finished archives to the runtime's archive writer and uploader.
     */
    private final class ArchiveWriter implements hu {
        /**
         * Always passes false as the second argument and returns the runtime's result, so
         * admission reporting depends on writeAndUploadArchive.
         */
        @Override
        public boolean a(hq archive, Runnable admitted) {
            return ModernRecorderRuntime.this.writeAndUploadArchive(archive, false, admitted);
        }
    }

    /**
     * Command that dispatches to the replays command handler.
     */
    private final class ReplaysCommand extends Command implements PluginIdentifiableCommand {
        /**
         * The name given here is the label under which the server dispatches this command.
         */
        ReplaysCommand(String name) {
            super(name);
        }

        /**
         * The alias is ignored; only the sender and raw arguments reach the handler, and its
         * boolean becomes the command result.
         */
        @Override
        public boolean execute(CommandSender sender, String alias, String[] args) {
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return host;
        }
    }

    /**
     * Loads a YAML resource relative to this class. A missing resource and a YAML syntax error
     * both surface as IOException, so callers handle one exception type; try-with-resources closes
     * both the stream and the reader.
     */
    private YamlConfiguration loadManagedImportDefaults(String resource) throws IOException {
        try (InputStream stream = ModernRecorderRuntime.class.getResourceAsStream(resource)) {
            if (stream == null) throw new IOException("missing managed configuration defaults");
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.load(reader);
                return defaults;
            } catch (InvalidConfigurationException e) {
                throw new IOException("invalid managed configuration defaults", e);
            }
        }
    }

    /**
     * Copies en_gb entries whose key starts with "recorder." into the plugin config under
     * "messages.". For example, "recorder.started" becomes "messages.started". When en_gb is not a
     * map, nothing changes, and entries whose value is not a map are skipped.
     */
    private void applyManagedRecorderMessages(dg configuration) {
        Object english = configuration.m().get("en_gb");
        if (!(english instanceof Map<?, ?>)) return;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) english).entrySet()) {
            String key = (String) entry.getKey();
            if (!key.startsWith("recorder.") || !(entry.getValue() instanceof Map<?, ?>)) continue;
            Map<?, ?> value = (Map<?, ?>) entry.getValue();
            // A "text" entry wins when both forms exist; otherwise the "lines" list is copied into
            // a new ArrayList before it is stored.
            Object normalized = value.containsKey("text")
                    ? value.get("text")
                    : new ArrayList<>((List<?>) value.get("lines"));
            getConfig().set("messages." + key.substring("recorder.".length()), normalized);
        }
    }

    /**
     * Builds the cloud uploader from the connected-workspace token or the legacy
     * tenant and signing settings, checks the licence and registers the server.
     * Returns false when recording must stay disabled.
     */
    private boolean configureCloudUploader() {
        // Cleared first so a failed attempt never leaves an earlier verification standing.
        managedRegistrationVerified = false;
        // Resolved before anything else because retentionConfig.f() is one of the values fed into
        // the cloud config built below.
        retentionConfig = resolveRetentionConfig();
        final String connectedWorkspaceConfiguration =
                bp.a(envConfig, configAccessor());
        // A non-blank token string selects connected-workspace mode; a blank one selects the
        // legacy tenant and secret settings.
        final boolean connectedWorkspace = !connectedWorkspaceConfiguration.trim().isEmpty();
        final dd decodedConfigurationToken;
        final String tenantId;
        final String keyId;
        final byte[] secret;
        if (connectedWorkspace) {
            decodedConfigurationToken = dd.a(connectedWorkspaceConfiguration);
            // If the decoded token's a() check fails, an empty tenant and secret are substituted,
            // so the client guard below refuses to build while the licence evaluation still
            // receives the token.
            if (decodedConfigurationToken.a()) {
                tenantId = decodedConfigurationToken.c();
                keyId = decodedConfigurationToken.d();
                secret = decodedConfigurationToken.e();
            } else {
                tenantId = "";
                keyId = "default";
                secret = new byte[0];
            }
        } else {
            tenantId = resolvedTenantId();
            // Key id lookup order: the REPLAYCORE_KEY_ID environment source, then the config keys,
            // then "default"; a blank secret becomes an empty array.
            keyId = envConfig.a("REPLAYCORE_KEY_ID",
                    configWithLegacyFallback("cloud-advanced.key-id", "cloud.key-id"), "default");
            final String rawSecret = resolvedSigningSecret();
            secret = rawSecret.trim().isEmpty() ? new byte[0]
                    : rawSecret.getBytes(StandardCharsets.UTF_8);
            // May be null when the tenant or secret is empty, and that null is what the licence
            // builder receives in legacy mode.
            decodedConfigurationToken = legacyDecoded(tenantId, keyId, secret);
        }
        // && binds tighter than ||, so connected-workspace mode alone enables this; otherwise both
        // the resolved tenant and the signing secret must be non-blank.
        final boolean explicitlyEnabled =
                connectedWorkspace || !resolvedTenantId().trim().isEmpty()
                        && !resolvedSigningSecret().trim().isEmpty();
        final String serverName = resolveServerName();
        final String configuredFingerprint =
                bp.b(envConfig, configAccessor());
        final String registrationFingerprint = envConfig.a("REPLAYCORE_SERVER_FINGERPRINT",
                configWithLegacyFallback("cloud-advanced.server-fingerprint", "cloud.server-fingerprint"), "");
        final boolean configuredFingerprintValid;
        final String fingerprint;
        // Three fingerprint sources, in order: an explicitly configured one, trimmed; in connected
        // mode with no registration fingerprint, eh.a over the data folder alone; otherwise eh.a
        // over the registration fingerprint, server name and data folder. Each result is checked
        // with dc.a.
        if (!configuredFingerprint.trim().isEmpty()) {
            fingerprint = configuredFingerprint.trim();
            configuredFingerprintValid = dc.a(fingerprint);
        } else if (registrationFingerprint.trim().isEmpty() && connectedWorkspace) {
            fingerprint = eh.a("", getDataFolder().toPath());
            configuredFingerprintValid = dc.a(fingerprint);
        } else {
            fingerprint = eh.a(registrationFingerprint, serverName, getDataFolder().toPath());
            configuredFingerprintValid = dc.a(fingerprint);
        }
        // The environment value comes first, then the cloud-advanced key, then the legacy cloud
        // key, then the built-in default.
        final String apiBaseUrl = envConfig.a("REPLAYCORE_API_BASE_URL",
                configWithLegacyFallback("cloud-advanced.api-base-url", "cloud.api-base-url"),
                "https://upload-service.example");
        // Both timeouts are in milliseconds, defaulting to cs.d and cs.e; the status timeout is
        // reused for the licence evaluation below.
        final long statusTimeoutMs = longWithLegacyFallback(
                "cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms", cs.d.toMillis());
        final long registrationTimeoutMs = longWithLegacyFallback(
                "cloud-advanced.complete-request-timeout-ms", "cloud.complete-request-timeout-ms",
                cs.e.toMillis());
        eb client = null;
        // A client is built only when all of these hold: enabled, either legacy mode or a token
        // passing a(), a valid fingerprint, a non-empty secret and a non-blank tenant. Otherwise
        // client stays null.
        if (explicitlyEnabled && (!connectedWorkspace || decodedConfigurationToken.a())
                && configuredFingerprintValid && secret.length > 0 && !tenantId.trim().isEmpty()) {
            try {
                final String platform = (platformScheduler != null ? platformScheduler.a() : hz.a())
                        ? "folia" : "paper";
                // Numeric defaults are passed in bytes or counts: part size 8388608 (8 × 1024 ×
                // 1024), 5 attempts, queue capacity 16 and bandwidth 0. The Minecraft version and
                // quality pass through safeIdentifier.
                final cs config = new cs(
                        java.net.URI.create(apiBaseUrl), tenantId, keyId, secret,
                        fingerprint, serverName, platform,
                        safeIdentifier(resolveMinecraftVersion(), "unknown"),
                        safeIdentifier(envConfig.a("REPLAYCORE_QUALITY",
                                configWithLegacyFallback("cloud-advanced.quality", "cloud.quality"),
                                "standard"), "standard"),
                        intWithLegacyFallback(
                                "cloud-advanced.part-bytes", "cloud.part-bytes",
                                8388608),
                        intWithLegacyFallback(
                                "cloud-advanced.max-attempts", "cloud.max-attempts",
                                5),
                        Duration.ofMillis(statusTimeoutMs),
                        Duration.ofMillis(registrationTimeoutMs),
                        intWithLegacyFallback(
                                "cloud-advanced.queue-capacity", "cloud.queue-capacity",
                                16),
                        longWithLegacyFallback(
                                "cloud-advanced.upload-bandwidth-bytes-per-second",
                                "cloud.upload-bandwidth-bytes-per-second", 0L),
                        retentionConfig.f(),
                        resolvePluginVersion(),
                        new java.util.function.IntSupplier() {
                            @Override
                            public int getAsInt() {
                                return cachedOnlinePlayerCount;
                            }
                        });
                // Reading the credential from the data folder can throw UncheckedIOException,
                // which the catch below turns into disabled recording.
                final ee credential = ee.a(getDataFolder().toPath());
                final eb created = new eb(config, credential);
                cloudClient = created;
                cloudRecorderConfig = config;
                managedConfigTenantId = tenantId;
                managedConfigFingerprint = fingerprint;
                managedConfigCredential = credential;
                managedCloudConfig = config;
                managedBindingStore = new du(getDataFolder().toPath());
                client = created;
                // The uploader's two string consumers route its messages to the plugin logger at
                // info and warn level.
                cloudUploader = new ct(created, config,
                        serverName,
                        new java.util.function.Consumer<String>() {
                            @Override
                            public void accept(String message) {
                                getSLF4JLogger().info(message);
                            }
                        }, new java.util.function.Consumer<String>() {
                            @Override
                            public void accept(String message) {
                                getSLF4JLogger().warn(message);
                            }
                        });
            } catch (IllegalArgumentException | java.io.UncheckedIOException e) {
                // An invalid cloud setting or an unreadable credential store
                // disables recording until config.yml is corrected.
                getSLF4JLogger().error(
                        "ReplayCore has an invalid cloud setting: {} Recording is "
                                + "DISABLED until you correct config.yml. [RC-CFG-001]",
                        e.getMessage());
                cloudClient = null;
                cloudRecorderConfig = null;
                cloudUploader = null;
                return false;
            }
        }
        // Copied into an effectively final local so the prober lambda can capture it.
        final eb finalClient = client;
        // When no client was built, probing throws, so the licence evaluation sees a probe failure
        // rather than a null dereference.
        final dc.d prober = () -> {
            if (finalClient == null) {
                throw new IllegalStateException("cloud client unavailable");
            }
            return finalClient.d();
        };
        // The licence is evaluated whether or not a client exists, using the status timeout and
        // the wall clock; its e() result decides whether recording may continue.
        final dc.a licence = dc.a(dc.b.a()
                .a(explicitlyEnabled)
                .b(connectedWorkspace)
                .a(decodedConfigurationToken)
                .a(fingerprint)
                .c(configuredFingerprintValid)
                .b(tenantId)
                .c(serverName)
                .d(apiBaseUrl)
                .a(), prober, new cz(getDataFolder().toPath()),
                Duration.ofMillis(statusTimeoutMs),
                System::currentTimeMillis);
        // Set before the licence check, so status reporting reflects even a refused attempt.
        statusTenantId = tenantId;
        statusServerId = fingerprint;
        if (!licence.e()) {
            // d() chooses error rather than warn for the licence message; the uploader is then
            // closed and the cloud fields cleared.
            if (licence.d()) {
                getSLF4JLogger().error("[ReplayCore] {}", licence.c());
            } else {
                getSLF4JLogger().warn("[ReplayCore] {}", licence.c());
            }
            licenceState = describeLicenceState(licence);
            cloudUploadActive = false;
            if (cloudUploader != null) cloudUploader.close();
            cloudClient = null;
            cloudRecorderConfig = null;
            cloudUploader = null;
            return false;
        }
        licenceState = describeLicenceState(licence);
        // Marked active before registration; each registration failure below clears the flag
        // through closeCloudAfterFailedStart.
        cloudUploadActive = cloudUploader != null;
        if (cloudUploader != null) {
            try {
                // The server id is stored through the binding store before the verification check,
                // so the dv retry path can later retrieve a binding.
                final eb.h registration = cloudClient.c();
                final String serverId = registration.a();
                managedBindingStore.a(
                        managedCloudConfig, managedConfigCredential, serverId);
                managedRegistrationVerified = registration.c();
                // In unified mode, an unverified registration throws ef, which is caught below and
                // logged as RC-CONFIG-AUTH; otherwise the uploader is told a(serverId, false) and
                // recording continues.
                if (!managedRegistrationVerified) {
                    if (unifiedManagedConfiguration) {
                        throw new ef(
                                "managed authority already belongs to another configuration credential");
                    }
                    // Not yet approved: keep recording with the preserved local
                    // configuration until the owner approves it in the Dashboard.
                    cloudUploader.a(serverId, false);
                    getSLF4JLogger().warn(
                            "ReplayCore is recording with preserved local configuration "
                                    + "while this existing server connection awaits owner approval "
                                    + "in the Dashboard (code {}). [RC-CONFIG-CLAIM]",
                            managedConfigCredential.c());
                } else if (!configureManagedConfiguration(tenantId, serverId, true)) {
                    getSLF4JLogger().error(
                            "ReplayCore could not establish a validated Dashboard configuration. "
                                    + "Recording is DISABLED. [RC-CONFIG-STARTUP]");
                    closeCloudAfterFailedStart();
                    return false;
                }
            } catch (db e) {
                getSLF4JLogger().error(
                        "ReplayCore cannot connect this server because the workspace server limit "
                                + "has been reached. Free a server slot or upgrade the plan. "
                                + "Recording is DISABLED. [RC-LIMIT]");
                closeCloudAfterFailedStart();
                return false;
            } catch (eg e) {
                getSLF4JLogger().error(
                        "ReplayCore found this installation identity active on another server. "
                                + "Stop the other copy or reconnect this server from the Dashboard. "
                                + "Recording is DISABLED. [RC-ID-409]");
                closeCloudAfterFailedStart();
                return false;
            } catch (ej e) {
                getSLF4JLogger().error(
                        "This server was removed in the ReplayCore Dashboard. "
                                + "Reconnect it there before starting ReplayCore again. "
                                + "Recording is DISABLED. [RC-ID-403]");
                closeCloudAfterFailedStart();
                return false;
            } catch (ef e) {
                getSLF4JLogger().error(
                        "ReplayCore cannot use this server connection because its private "
                                + "configuration credential no longer matches. Reconnect this "
                                + "server in the Dashboard and confirm code {}. Recording is "
                                + "DISABLED. [RC-CONFIG-AUTH]",
                        managedConfigCredential == null ? "UNAVAILABLE"
                                : managedConfigCredential.c());
                closeCloudAfterFailedStart();
                return false;
            } catch (ei e) {
                getSLF4JLogger().error(
                        "ReplayCore cloud rejected this server connection. Check the Dashboard "
                                + "and plugin version before retrying. Recording is DISABLED. "
                                + "[RC-REGISTER]");
                closeCloudAfterFailedStart();
                return false;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before giving up, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                closeCloudAfterFailedStart();
                return false;
            } catch (dv e) {
                try {
                    final du.a retained = managedBindingStore.a(
                            managedCloudConfig, managedConfigCredential);
                    if (retained == null || !configureManagedConfiguration(
                            tenantId, retained.a(), true)) {
                        throw new IOException("no validated registered-server binding and configuration");
                    }
                    getSLF4JLogger().warn(
                            "ReplayCore is using its validated last-known-good Dashboard "
                                    + "configuration while server registration retries. [RC-CLOUD-RETRY]");
                    cloudUploader.a();
                } catch (IOException local) {
                    getSLF4JLogger().error(
                            "ReplayCore could not prove this server's Dashboard configuration "
                                    + "during the outage. Recording is DISABLED. [RC-CONFIG-LKG]");
                    closeCloudAfterFailedStart();
                    return false;
                }
            } catch (IOException e) {
                getSLF4JLogger().error(
                        "ReplayCore could not securely persist or apply this server connection. "
                                + "Recording is DISABLED. [RC-CONFIG-BINDING]");
                closeCloudAfterFailedStart();
                return false;
            }
            getSLF4JLogger().info(
                    "ReplayCore cloud upload enabled for tenant {} as server '{}'.",
                    tenantId, fingerprint);
        }
        // A non-null b() result raises the final licence message to warn level; this is reached
        // only on the success path.
        if (licence.b() != null) getSLF4JLogger().warn("[ReplayCore] {}", licence.c());
        else getSLF4JLogger().info("[ReplayCore] {}", licence.c());
        return true;
    }

    /**
     * Closes the coordinator before the uploader and reads each field into a local first; it can
     * be called with any of these fields already null.
     */
    private void closeCloudAfterFailedStart() {
        final dk coordinator = managedConfigCoordinator;
        if (coordinator != null) {
            coordinator.close();
            managedConfigCoordinator = null;
        }
        final ct uploader = cloudUploader;
        if (uploader != null) {
            uploader.close();
        }
        cloudClient = null;
        cloudRecorderConfig = null;
        managedCloudConfig = null;
        cloudUploader = null;
        managedConfigurationOnline = false;
        cloudUploadActive = false;
    }

    /**
     * Starts a one-off background check for a newer plugin version unless
     * {@code update-notify} is off. {@code auto-update} is reserved and only
     * logs a note.
     */
    private void configureUpdateNotify() {
        // Any Throwable, including one from the thread start, is reported through ac.a instead of
        // propagating, so startup continues.
        try {
            final boolean notifyEnabled = getConfig().getBoolean("update-notify", true);
            if (getConfig().getBoolean("auto-update", false)) {
                getSLF4JLogger().info("ReplayCore auto-update is reserved and not yet "
                        + "implemented; the recorder will only notify when a newer plugin is published.");
            }
            if (!notifyEnabled) return;
            final java.net.URI api = java.net.URI.create(envConfig.a("REPLAYCORE_API_BASE_URL",
                    configWithLegacyFallback("cloud-advanced.api-base-url", "cloud.api-base-url"),
                    "https://upload-service.example"));
            final String version = resolvePluginVersion();
            // The millisecond timeout is converted to whole seconds and clamped to 1–5. For
            // example, 12000 ms gives 12, then 5; 500 ms gives 0, then 1.
            final int timeoutSeconds = (int) Math.max(1L, Math.min(5L,
                    longWithLegacyFallback("cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms",
                            cs.d.toMillis()) / 1000L));
            final ie notifier = new ie(api,
                    timeoutSeconds, timeoutSeconds, true, version, getSLF4JLogger());
            // A daemon thread, so a pending check does not keep the JVM alive at shutdown.
            final Thread updateCheckWorker =
                    new Thread(notifier::a, "replaycore-update-check");
            updateCheckWorker.setDaemon(true);
            updateCheckWorker.start();
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#configureUpdateNotify", t);
        }
    }

    /**
     * Decodes the legacy tenant, key id and secret, or returns null when the
     * tenant or the secret is missing.
     */
    private static dd legacyDecoded(String tenantId, String keyId, byte[] secret) {
        if (tenantId == null || tenantId.isEmpty() || secret == null || secret.length == 0) {
            return null;
        }
        return dd.a(tenantId, keyId, secret);
    }

    /**
     * A non-blank configured world hash is returned as is, without trimming; otherwise sha256Hex
     * is applied to "name:uid" of the world.
     */
    private String configuredWorldHashOrDefault(World world) {
        final String configured = firstNonBlank(
                configWithLegacyFallback("cloud-advanced.world-hash", "cloud.world-hash"), "");
        if (!configured.trim().isEmpty()) return configured;
        return sha256Hex(world.getName() + ":" + world.getUID());
    }

    private String stringSetting(String path, String fallback) {
        return bp.b(configAccessor(), path, fallback);
    }

    /**
     * These helpers all delegate to bp overloads, passing the current key before the legacy key.
     */
    private String configWithLegacyFallback(String key, String legacyKey) {
        return bp.a(configAccessor(), key, legacyKey);
    }

    private int intWithLegacyFallback(String key, String legacyKey, int defaultValue) {
        return bp.a(configAccessor(), key, legacyKey, defaultValue);
    }

    private long longWithLegacyFallback(String key, String legacyKey, long defaultValue) {
        return bp.a(configAccessor(), key, legacyKey, defaultValue);
    }

    private static String firstNonBlank(String first, String fallback) {
        return bp.a(first, fallback);
    }

    /**
     * Trims, then replaces every character outside letters, digits, dot, underscore and hyphen
     * with "_". For example, "1.20.4 (beta)" becomes "1.20.4__beta_". A result that is empty or
     * longer than 128 characters yields the fallback.
     */
    private static String safeIdentifier(String value, String fallback) {
        if (value == null) return fallback;
        final String bounded = value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        return bounded.isEmpty() || bounded.length() > 128 ? fallback : bounded;
    }

    /**
     * Tries the plugin meta first; a blank or throwing result falls through to the host
     * description, and a blank or failing description yields "unknown".
     */
    private String resolvePluginVersion() {
        try {
            final String version = getPluginMeta().getVersion();
            if (version != null && !version.trim().isEmpty()) return version;
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#resolvePluginVersion(getPluginMeta)", t);
        }
        try {
            final String version = host.getDescription().getVersion();
            return version == null || version.trim().isEmpty() ? "unknown" : version;
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#resolvePluginVersion(getDescription)", t);
            return "unknown";
        }
    }
}
