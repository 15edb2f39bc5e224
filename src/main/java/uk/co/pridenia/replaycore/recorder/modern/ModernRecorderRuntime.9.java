package uk.co.pridenia.replaycore.recorder.modern;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.IntSupplier;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import uk.co.pridenia.replaycore.internal.modern.ArchiveIoException;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.ConfigSnapshot;
import uk.co.pridenia.replaycore.internal.modern.ConfigStateStore;
import uk.co.pridenia.replaycore.internal.modern.CredentialIoException;
import uk.co.pridenia.replaycore.internal.modern.IdentityIoException;
import uk.co.pridenia.replaycore.internal.modern.InstanceIdentity;
import uk.co.pridenia.replaycore.internal.modern.InstanceLimitException;
import uk.co.pridenia.replaycore.internal.modern.LicenseCheck;
import uk.co.pridenia.replaycore.internal.modern.LicenseGraceStore;
import uk.co.pridenia.replaycore.internal.modern.LocalConfigImport;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigCoordinator;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigIoException;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigSchema;
import uk.co.pridenia.replaycore.internal.modern.ManagedMessages;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession2;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudUploader;
import uk.co.pridenia.replaycore.internal.modern.ReplayKey;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.RetentionConfig;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.TaskHandle;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TransientCloudException;
import uk.co.pridenia.replaycore.internal.modern.UpdateChecker;
import uk.co.pridenia.replaycore.internal.modern.FoliaDetector;
import uk.co.pridenia.replaycore.recorder.modern.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.modern.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.modern.replays.ReplaysCommandHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {
    private volatile boolean active;
    private volatile Map<String, Object> managedConfigImportMessages = Collections.emptyMap();
    private volatile Map<String, Object> configSnapshot = Collections.emptyMap();
    private volatile List<String> ignoredKeys = Collections.emptyList();
    private LocalConfigImport captureService;
    private final EnvSettings configLock = new EnvSettings();
    private ReplayCloudClient cloudClient;
    private ReplayUploadConfig cloudSettings;
    private ReplayCloudUploader cloudUploader;
    private ModernBlockChangeListener blockChangeListener;
    private String managedConfigTarget;
    private String pluginVersion;
    private ConfigCredentialStore archiveWriter;
    private ConfigStateStore compressor;
    private volatile ManagedConfigCoordinator archiveWriter2;
    private volatile boolean captureConfigLoaded;
    private volatile boolean cloudActive;
    private volatile boolean authorityClaimed;
    private ReplayUploadConfig activeCloudSettings;
    private RetentionConfig settings = RetentionConfig.createDefault();
    private ReplayCoreIntegrationManager integrationManager;
    private TaskScheduler foliaScheduler;
    private TaskHandle periodicTask;
    private volatile long lastSnapshotTime;
    /**
     * -1 means no rotation yet. It is volatile because the upload settings' supplier reads it from
     * other threads.
     */
    private volatile int lastRotation = -1;
    private FoliaCaptureLifecycle foliaLifecycle;
    private BaselineCapture captureHandler;
    private ReplaysCommandHandler replaysService;
    private ModernReplaysGuiHandler replaysGui;
    private ExecutorService cloudExecutor;
    private ExecutorService backgroundExecutor;
    private boolean cloudReady;
    private String evaluationStatus = "not yet evaluated";
    private String lastTenantId = "unknown";
    private String cacheLabel = "unknown";
    private boolean foliaServer;

    /**
     * Needs an earlier successful connectCloud, since it relies on cloudSettings and
     * archiveWriter. Identity fields are copied from the current settings and only the tunables
     * are re-read. With defaults set, only plain cloud.* keys are read. Otherwise aliased keys and
     * the REPLAYCORE_QUALITY environment override apply.
     */
    private void applyCloudSettings(final String serverId, final boolean defaults) {
        // Rebuild and apply cloud settings from FileConfiguration / defaults
        final ReplayUploadConfig current = this.cloudSettings;
        if (current == null || this.archiveWriter == null) {
            throw new IllegalStateException("cloud connection identity is unavailable");
        }
        final RetentionConfig rebuilt = this.buildRetentionConfig();
        final String cloudQuality = defaults
                ? valueOrDefault(this.getConfig().getString("cloud.quality", "standard"), "standard")
                : valueOrDefault(this.configLock.resolve("REPLAYCORE_QUALITY", this.readStringAlias("cloud-advanced.quality", "cloud.quality"), "standard"), "standard");
        final int partBytes = defaults ? this.getConfig().getInt("cloud.part-bytes", 8388608) : this.readIntSetting("cloud-advanced.part-bytes", "cloud.part-bytes", 8388608);
        final int maxAttempts = defaults ? this.getConfig().getInt("cloud.max-attempts", 5) : this.readIntSetting("cloud-advanced.max-attempts", "cloud.max-attempts", 5);
        final long requestTimeoutMs = defaults ? this.getConfig().getLong("cloud.request-timeout-ms", ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis()) : this.readLongSetting("cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms", ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis());
        final long completeTimeoutMs = defaults ? this.getConfig().getLong("cloud.complete-request-timeout-ms", ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT.toMillis()) : this.readLongSetting("cloud-advanced.complete-request-timeout-ms", "cloud.complete-request-timeout-ms", ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT.toMillis());
        final int queueCapacity = defaults ? this.getConfig().getInt("cloud.queue-capacity", 16) : this.readIntSetting("cloud-advanced.queue-capacity", "cloud.queue-capacity", 16);
        final long bandwidthLimit = defaults ? this.getConfig().getLong("cloud.upload-bandwidth-bytes-per-second", 0L) : this.readLongSetting("cloud-advanced.upload-bandwidth-bytes-per-second", "cloud.upload-bandwidth-bytes-per-second", 0L);
        // The supplier reads lastRotation on every call rather than copying it now, so the
        // uploader sees later rotations. It returns -1 until a rotation is recorded.
        final ReplayUploadConfig rebuiltCloudSettings = new ReplayUploadConfig(current.getApiBaseUri(), current.getTenantId(), current.getKeyId(), current.getSigningSecret(), current.getServerFingerprint(), current.getClientFingerprint(), current.getPlatform(), current.getMinecraftVersion(), cloudQuality, partBytes, maxAttempts, Duration.ofMillis(requestTimeoutMs), Duration.ofMillis(completeTimeoutMs), queueCapacity, bandwidthLimit, rebuilt.isDeleteAfterUpload(), cloudLabel(), new IntSupplier() {
                    @Override
                    public int getAsInt() {
                        return lastRotation;
                    }
                });
        final ReplayCloudClient updatedClient = this.cloudClient.reconfigure(rebuiltCloudSettings);
        final ReplayCloudUploader rebuiltUploader = new ReplayCloudUploader(updatedClient, rebuiltCloudSettings, rebuiltCloudSettings.getClientFingerprint(), message -> getSlf4jLogger().info(message), message -> getSlf4jLogger().warn(message));
        // The server identity is handed over only when the last registration came back active.
        if (this.captureConfigLoaded) rebuiltUploader.acceptServerIdentity(serverId);
        // The new uploader is published before the previous one is stopped, so cloudUploader
        // always holds one of the two instances. Stop is skipped when reconfigure handed back the
        // same instance.
        final ReplayCloudUploader previousUploader = this.cloudUploader;
        this.settings = rebuilt;
        this.activeCloudSettings = rebuiltCloudSettings;
        this.cloudSettings = rebuiltCloudSettings;
        this.cloudClient = updatedClient;
        this.cloudUploader = rebuiltUploader;
        this.cloudReady = true;
        listenForServerEvents(rebuiltUploader);
        if (previousUploader != null && previousUploader != rebuiltUploader) {
            previousUploader.stop();
        }
    }

    // True when any language's message under the prefix differs between the two snapshots.
    private static boolean hasPrefixedDifference(final ConfigSnapshot retained, final ConfigSnapshot updated, final String prefix) {
        // The method only tests for equality, so swapping the two snapshots gives the same answer.
        // A null updated snapshot counts as having no messages, but retained must not be null. A
        // language value that is not a map counts as an empty map, and non-string keys are
        // skipped.
        final Map<String, Object> old = updated == null ? Collections.emptyMap() : updated.getMessages();
        final Set<String> languages = new LinkedHashSet<>(); languages.addAll(old.keySet()); languages.addAll(retained.getMessages().keySet());
        for (final String language : languages) {
            final Object oldValue = old.get(language);
            final Object newValue = retained.getMessages().get(language);
            final Map<?, ?> oldMap = oldValue instanceof Map ? (Map<?, ?>) oldValue : Collections.emptyMap();
            final Map<?, ?> newMap = newValue instanceof Map ? (Map<?, ?>) newValue : Collections.emptyMap();
            final Set<Object> keys = new LinkedHashSet<>(); keys.addAll(oldMap.keySet()); keys.addAll(newMap.keySet());
            for (final Object key : keys) if (key instanceof String && ((String) key).startsWith(prefix) && !Objects.equals(oldMap.get(key), newMap.get(key))) return true;
        }
        return false;
    }

    /**
     * Undoes importMessages and removes managed keys. recorder.X maps to messages.X, and other
     * message keys are left untouched. Setting null removes the path in a Bukkit configuration.
     */
    private void clearManagedConfig() {
        for (final String key : ManagedConfigSchema.getSettingKeys()) this.getConfig().set(key, null);
        for (final String key : ConfigResolver.aliasedKeys()) this.getConfig().set(key, null);
        for (final String key : ManagedMessages.messageKeys()) if (key.startsWith("recorder.")) this.getConfig().set("messages." + key.substring("recorder.".length()), null);
    }

    /**
     * The capabilities map is insertion-ordered. pluginMessages and menus follow the active flag.
     */
    private void prepareSettingsImport() {
        final Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("lane", "modern");
        capabilities.put("folia", this.foliaServer);
        capabilities.put("recorderMessages", true);
        capabilities.put("pluginMessages", this.active);
        capabilities.put("menus", this.active);
        capabilities.put("cloudAuthorityV1", true);
        try {
            final ConfigResolver.ResolvedConfigSource source = this.createConfigAccessor();
            final YamlConfiguration defaults = this.loadManagedDefaults("/managed-config-defaults-modern.yml");
            this.captureService = LocalConfigImport.create(new LocalConfigImport.LocalSource() {
                @Override public boolean hasSetting(final String key) {
                    final String resolved = ConfigResolver.resolveKey(source, key);
                    // A key is offered only when it is set locally under its resolved (possibly
                    // legacy) path.
                    if (!ModernRecorderRuntime.this.getConfig().isSet(resolved)) return false;
                    final String canonical = ConfigResolver.canonicalKey(key);
                    return !defaults.isSet(canonical)
                            || LocalConfigImport.valuesDiffer(ModernRecorderRuntime.this.getConfig().get(resolved), defaults.get(canonical));
                }
                @Override public Object readSetting(final String key) { return ModernRecorderRuntime.this.getConfig().get(ConfigResolver.resolveKey(source, key)); }
            }, this.managedConfigImportMessages, this.configSnapshot, this.ignoredKeys, this.cloudLabel(), valueOrDefault(this.minecraftVersion(), "unknown"), capabilities);
        } catch (final IOException exception) {
            this.captureService = null;
            this.getSlf4jLogger().warn("ReplayCore could not prepare existing local settings for Dashboard review. Recording is unaffected. [RC-CONFIG-IMPORT-LOCAL]");
        }
    }

    private YamlConfiguration loadManagedDefaults(final String resource) throws IOException {
        // The leading slash resolves from the classpath root. A null stream means the resource is
        // absent.
        try (final InputStream input = ModernRecorderRuntime.class.getResourceAsStream(resource)) {
            if (input == null) throw new IOException("missing managed configuration defaults");
            try (final InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                final YamlConfiguration defaults = new YamlConfiguration();
                defaults.load(reader);
                return defaults;
            } catch (final InvalidConfigurationException exception) {
                throw new IOException("invalid managed configuration defaults", exception);
            }
        }
    }

    /**
     * Only the en_gb messages are imported. When they are absent or not a map, nothing changes.
     * Message keys must be strings. Each message map must hold either "text" or a "lines" list.
     */
    private void importMessages(final ConfigSnapshot snapshot) {
        final Object english = snapshot.getMessages().get("en_gb");
        if (!(english instanceof Map)) {
            return;
        }
        for (final Map.Entry<?, ?> entry : ((Map<?, ?>) english).entrySet()) {
            if (!((String) entry.getKey()).startsWith("recorder.")
                    || !(entry.getValue() instanceof Map)) {
                continue;
            }
            final Map<?, ?> message = (Map<?, ?>) entry.getValue();
            final Object managedValue = message.containsKey("text")
                    ? message.get("text") : new ArrayList<>((List<?>) message.get("lines"));
            this.getConfig().set("messages." + ((String) entry.getKey()).substring("recorder.".length()), managedValue);
        }
    }

    private boolean connectCloud() {
        // Reset first, so a failed attempt never leaves the previous registration marked active.
        this.captureConfigLoaded = false;
        final RetentionConfig rebuilt = buildRetentionConfig();
        this.settings = rebuilt;

        final String rawCredential = ConfigResolver.readLicenceKey(this.configLock, this.createConfigAccessor());
        final boolean directCredential = !rawCredential.trim().isEmpty();
        final ReplayKey credential;
        final String tenantId;
        final String keyId;
        final byte[] secret;
        if (directCredential) {
            // An invalid direct key leaves tenant and secret empty, which fails the gate at 263.
            // The parsed key still reaches LicenseCheck with keyFormatChecked set, so the refusal
            // can name the bad format.
            credential = ReplayKey.parse(rawCredential);
            if (credential.isValid()) {
                tenantId = credential.getKeyId();
                keyId = credential.getLabel();
                secret = credential.getSecret();
            } else {
                tenantId = "";
                keyId = "default";
                secret = new byte[0];
            }
        } else {
            tenantId = this.getCloudTenantIdText();
            keyId = this.configLock.resolve("REPLAYCORE_KEY_ID", this.readStringAlias("cloud-advanced.key-id", "cloud.key-id"), "default");
            final String endpoint = this.getCloudEndpoint();
            secret = endpoint.trim().isEmpty() ? new byte[0] : endpoint.getBytes(StandardCharsets.UTF_8);
            credential = buildCredential(tenantId, keyId, secret);
        }
        // && binds tighter than ||, so this is a direct key, or else both tenant id and endpoint
        // are non-blank.
        final boolean credentialPresent = directCredential || !this.getCloudTenantIdText().trim().isEmpty() && !this.getCloudEndpoint().trim().isEmpty();
        final String motd = buildMotd();
        final String rawServerId = ConfigResolver.readServerId(this.configLock, this.createConfigAccessor());
        final String serverFingerprint = this.configLock.resolve("REPLAYCORE_SERVER_FINGERPRINT", this.readStringAlias("cloud-advanced.server-fingerprint", "cloud.server-fingerprint"), "");
        final boolean serverIdentityValid;
        final String fingerprint;
        // Server id precedence: an explicit server id (trimmed) wins. Next, with no fingerprint
        // configured and a direct key, a prefixed id is derived from the data folder. Otherwise
        // the instance id is built from fingerprint, motd and data folder. Every path is checked
        // by isValidServerId.
        if (!rawServerId.trim().isEmpty()) {
            fingerprint = rawServerId.trim();
            serverIdentityValid = LicenseCheck.isValidServerId(fingerprint);
        } else if (serverFingerprint.trim().isEmpty() && directCredential) {
            fingerprint = InstanceIdentity.resolvePrefixedId("", this.getDataFolder().toPath());
            serverIdentityValid = LicenseCheck.isValidServerId(fingerprint);
        } else {
            fingerprint = InstanceIdentity.resolveInstanceId(serverFingerprint, motd, this.getDataFolder().toPath());
            serverIdentityValid = LicenseCheck.isValidServerId(fingerprint);
        }
        final String cloudLabel = this.configLock.resolve("REPLAYCORE_API_BASE_URL", this.readStringAlias("cloud-advanced.api-base-url", "cloud.api-base-url"), "https://api.upload-service.example");
        final long timeoutMs = this.readLongSetting("cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms", ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis());
        final long eventTenantIdTimeoutMs = this.readLongSetting("cloud-advanced.complete-request-timeout-ms", "cloud.complete-request-timeout-ms", ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT.toMillis());
        ReplayCloudClient client = null;
        // The client is built only when all of these hold: a credential is present, a direct key
        // parsed as valid, the server id is valid, the secret is non-empty and the tenant id is
        // not blank. Otherwise client stays null, the probe below throws, and LicenseCheck alone
        // decides the outcome.
        if (credentialPresent && (!directCredential || credential.isValid()) && serverIdentityValid && secret.length > 0 && !tenantId.trim().isEmpty()) {
            try {
                final boolean isFolia = this.foliaScheduler != null ? this.foliaScheduler.isRegionized() : FoliaDetector.isFolia();
                final String platform = isFolia ? "folia" : "paper";
                final String minecraftVersion = valueOrDefault(this.minecraftVersion(), "unknown");
                final String quality = valueOrDefault(this.configLock.resolve("REPLAYCORE_QUALITY", this.readStringAlias("cloud-advanced.quality", "cloud.quality"), "standard"), "standard");
                final int partBytes = this.readIntSetting("cloud-advanced.part-bytes", "cloud.part-bytes", 8388608);
                final int attempts = this.readIntSetting("cloud-advanced.max-attempts", "cloud.max-attempts", 5);
                final int queueCapacity = this.readIntSetting("cloud-advanced.queue-capacity", "cloud.queue-capacity", 16);
                final long bandwidthLimit = this.readLongSetting("cloud-advanced.upload-bandwidth-bytes-per-second", "cloud.upload-bandwidth-bytes-per-second", 0L);
                // A malformed API base URL makes URI.create throw IllegalArgumentException, which
                // lands in the catch below before any licence check runs.
                final ReplayUploadConfig uploadSettings = new ReplayUploadConfig(URI.create(cloudLabel), tenantId, keyId, secret, fingerprint, motd, platform, minecraftVersion, quality, partBytes, attempts, Duration.ofMillis(timeoutMs), Duration.ofMillis(eventTenantIdTimeoutMs), queueCapacity, bandwidthLimit, this.settings.isDeleteAfterUpload(), this.cloudLabel(), new IntSupplier() { @Override public int getAsInt() { return lastRotation; } });
                // This local shadows the field of the same name. The field is assigned a few lines
                // below.
                final ConfigCredentialStore archiveWriter = ConfigCredentialStore.loadOrCreate(this.getDataFolder().toPath());
                client = new ReplayCloudClient(uploadSettings, archiveWriter);
                this.cloudClient = client;
                this.cloudSettings = uploadSettings;
                this.managedConfigTarget = tenantId;
                this.pluginVersion = fingerprint;
                this.archiveWriter = archiveWriter;
                this.activeCloudSettings = uploadSettings;
                this.compressor = new ConfigStateStore(this.getDataFolder().toPath());
                this.cloudUploader = new ReplayCloudUploader(client, uploadSettings, motd, message -> this.getSlf4jLogger().info(message), message -> this.getSlf4jLogger().warn(message));
            } catch (IllegalArgumentException | UncheckedIOException exception) {
                this.getSlf4jLogger().error("ReplayCore has an invalid cloud setting: {} Recording is DISABLED until you correct config.yml. [RC-CFG-001]", exception.getMessage());
                this.cloudClient = null;
                this.activeCloudSettings = null;
                this.cloudUploader = null;
                return false;
            }
        }

        // Effectively final copy for the lambda. A null client makes the probe throw instead of
        // returning a result.
        final ReplayCloudClient probeClient = client;
        final LicenseCheck.LicenseProbe probe = () -> {
            if (probeClient == null) {
                throw new IllegalStateException("cloud client unavailable");
            }
            return probeClient.probeAuth();
        };
        final LicenseGraceStore graceStore = new LicenseGraceStore(this.getDataFolder().toPath());
        final LicenseCheck.LicenseDecision decision = LicenseCheck.check(LicenseCheck.LicenseInputs.builder()
                .withHasLicenceKey(credentialPresent)
                .withKeyFormatChecked(directCredential)
                .withLicenceKey(credential)
                .withServerName(fingerprint)
                .withCloudProbe(serverIdentityValid)
                .withTenantName(tenantId)
                .withPlanName(motd)
                .withCloudLabel(cloudLabel)
                .build(),
                probe,
                graceStore,
                Duration.ofMillis(timeoutMs),
                System::currentTimeMillis);
        // Recorded before the enabled check, so status reflects the latest attempt even when it is
        // refused.
        this.lastTenantId = tenantId;
        this.cacheLabel = fingerprint;
        // A refused decision logs at error or warn depending on notifyAdmin, then closes and
        // clears the uploader and client.
        if (!decision.isEnabled()) {
            if (decision.getNotifyAdmin()) {
                this.getSlf4jLogger().error("[ReplayCore] {}", decision.getMessage());
            } else {
                this.getSlf4jLogger().warn("[ReplayCore] {}", decision.getMessage());
            }
            this.evaluationStatus = this.verificationLabel(decision);
            this.cloudReady = false;
            if (this.cloudUploader != null) {
                this.cloudUploader.close();
            }
            this.cloudClient = null;
            this.activeCloudSettings = null;
            this.cloudUploader = null;
            return false;
        }
        this.evaluationStatus = this.verificationLabel(decision);
        // A licence can be enabled with no cloud client. In that case cloudReady stays false but
        // the method still returns true.
        this.cloudReady = this.cloudUploader != null;
        if (this.cloudUploader != null) {
            try {
                final ReplayCloudClient.ServerRegistration registration = this.cloudClient.registerServer();
                final String serverId = registration.getServerId();
                this.compressor.persist(this.cloudSettings, this.archiveWriter, serverId);
                this.captureConfigLoaded = registration.isActive();
                // An inactive registration means the connection awaits approval. If authority was
                // already claimed, the exception is raised on purpose so the CredentialIoException
                // catch below disables recording. Otherwise recording goes on with local settings.
                if (!this.captureConfigLoaded) {
                    if (this.authorityClaimed) {
                        throw new CredentialIoException("managed authority already belongs to another configuration credential");
                    }
                    this.cloudUploader.applyServerIdentity(serverId, false);
                    this.getSlf4jLogger().warn("ReplayCore is recording with preserved local configuration while this existing server connection awaits owner approval in the Dashboard (code {}). [RC-CONFIG-CLAIM]", this.archiveWriter.shortFingerprint());
                } else if (!this.applyManagedConfig(tenantId, serverId, true)) {
                    this.getSlf4jLogger().error("ReplayCore could not establish a validated Dashboard configuration. Recording is DISABLED. [RC-CONFIG-STARTUP]");
                    this.disconnectCloud();
                    return false;
                }
            } catch (final InstanceLimitException exception) {
                this.getSlf4jLogger().error("ReplayCore cannot connect this server because the workspace server limit has been reached. Free a server slot or upgrade the plan. Recording is DISABLED. [RC-LIMIT]");
                this.disconnectCloud();
                return false;
            } catch (final ManagedConfigIoException exception) {
                this.getSlf4jLogger().error("ReplayCore found this installation identity active on another server. Stop the other copy or reconnect this server from the Dashboard. Recording is DISABLED. [RC-ID-409]");
                this.disconnectCloud();
                return false;
            } catch (final ArchiveIoException exception) {
                this.getSlf4jLogger().error("This server was removed in the ReplayCore Dashboard. Reconnect it there before starting ReplayCore again. Recording is DISABLED. [RC-ID-403]");
                this.disconnectCloud();
                return false;
            } catch (final CredentialIoException exception) {
                this.getSlf4jLogger().error("ReplayCore cannot use this server connection because its private configuration credential no longer matches. Reconnect this server in the Dashboard and confirm code {}. Recording is DISABLED. [RC-CONFIG-AUTH]",
                        this.archiveWriter == null ? "UNAVAILABLE" : this.archiveWriter.shortFingerprint());
                this.disconnectCloud();
                return false;
            } catch (final IdentityIoException exception) {
                this.getSlf4jLogger().error("ReplayCore cloud rejected this server connection. Check the Dashboard and plugin version before retrying. Recording is DISABLED. [RC-REGISTER]");
                this.disconnectCloud();
                return false;
            } catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
                this.disconnectCloud();
                return false;
            } catch (final TransientCloudException exception) {
                try {
                    final ConfigStateStore.Snapshot remembered = this.compressor.loadLastKnownGood(this.cloudSettings, this.archiveWriter);
                    if (remembered == null || !this.applyManagedConfig(tenantId, remembered.getContentHash(), true)) {
                        throw new IOException("no validated registered-server binding and configuration");
                    }
                    this.getSlf4jLogger().warn("ReplayCore is using its validated last-known-good Dashboard configuration while server registration retries. [RC-CLOUD-RETRY]");
                    this.cloudUploader.registerServer();
                } catch (final IOException persistence) {
                    this.getSlf4jLogger().error("ReplayCore could not prove this server's Dashboard configuration during the outage. Recording is DISABLED. [RC-CONFIG-LKG]");
                    this.disconnectCloud();
                    return false;
                }
            } catch (final IOException exception) {
                this.getSlf4jLogger().error("ReplayCore could not securely persist or apply this server connection. Recording is DISABLED. [RC-CONFIG-BINDING]");
                this.disconnectCloud();
                return false;
            }
            this.getSlf4jLogger().info("ReplayCore cloud upload enabled for tenant {} as server '{}'.", tenantId, fingerprint);
        }
        // An enabled decision that carries a code is still logged as a warning.
        if (decision.getCode() != null) {
            this.getSlf4jLogger().warn("[ReplayCore] {}", decision.getMessage());
        } else {
            this.getSlf4jLogger().info("[ReplayCore] {}", decision.getMessage());
        }
        return true;
    }

    /**
     * Reads each volatile field once into a local, so close and clear act on the same instance.
     * archiveWriter and compressor stay in place, so later messages can still show the
     * fingerprint.
     */
    private void disconnectCloud() {
        final ManagedConfigCoordinator writer = this.archiveWriter2;
        if (writer != null) {
            writer.close();
            this.archiveWriter2 = null;
        }
        final ReplayCloudUploader uploader = this.cloudUploader;
        if (uploader != null) {
            uploader.close();
        }
        this.cloudClient = null;
        this.activeCloudSettings = null;
        this.cloudSettings = null;
        this.cloudUploader = null;
        this.cloudActive = false;
        this.cloudReady = false;
    }

    private void checkForUpdates() {
        try {
            final boolean notify = this.getConfig().getBoolean("update-notify", true);
            if (this.getConfig().getBoolean("auto-update", false)) {
                this.getSlf4jLogger().info("ReplayCore auto-update is reserved and not yet implemented; the recorder will only notify when a newer plugin is published.");
            }
            if (!notify) return;
            final URI apiBase = URI.create(this.configLock.resolve("REPLAYCORE_API_BASE_URL", this.readStringAlias("cloud-advanced.api-base-url", "cloud.api-base-url"), "https://api.upload-service.example"));
            final String userAgentVersion = this.cloudLabel();
            // Request timeout in whole seconds, clamped to 1..5. For example, 30000 ms gives 30
            // and becomes 5, and 800 ms gives 0 and becomes 1.
            final long connectTimeoutSeconds = Math.max(1L, Math.min(5L, this.readLongSetting("cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms", ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis()) / 1000L));
            final int timeout = (int) connectTimeoutSeconds;
            final UpdateChecker updater = new UpdateChecker(apiBase, timeout, timeout, true, userAgentVersion, this.getSlf4jLogger());
            final Thread thread = new Thread(updater::check, "replaycore-update-check");
            // Daemon thread, so a slow update check never holds up JVM shutdown.
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#configureUpdateNotify", t);
        }
    }

    /**
     * Returns null when tenant id or secret is empty. keyId is not checked.
     */
    private static ReplayKey buildCredential(final String tenantId, final String keyId, final byte[] secret) {
        if (tenantId == null || tenantId.isEmpty() || secret == null || secret.length == 0) {
            return null;
        }
        return ReplayKey.create(tenantId, keyId, secret);
    }

    /**
     * A configured world hash overrides every world. Otherwise the hash is SHA-256 hex of
     * "name:uid", so renaming a world changes it.
     */
    private String resolveWorldHash(final World world) {
        final String configured = readRawSetting(this.readStringAlias("cloud-advanced.world-hash", "cloud.world-hash"), "");
        if (!configured.trim().isEmpty()) {
            return configured;
        }
        return sha256Hex(world.getName() + ":" + world.getUID());
    }

    /**
     * Each read builds a fresh accessor, so values reflect the config as it is now.
     */
    private String readStringSetting(final String path, final String defaultValue) {
        return ConfigResolver.readSetting(this.createConfigAccessor(), path, defaultValue);
    }

    private String readStringAlias(final String path, final String legacyPath) {
        return ConfigResolver.readAliasedString(this.createConfigAccessor(), path, legacyPath);
    }

    private int readIntSetting(final String path, final String legacyPath, final int defaultValue) {
        return ConfigResolver.readAliasedInt(this.createConfigAccessor(), path, legacyPath, defaultValue);
    }

    private long readLongSetting(final String path, final String legacyPath, final long defaultValue) {
        return ConfigResolver.readAliasedLong(this.createConfigAccessor(), path, legacyPath, defaultValue);
    }

    private static String readRawSetting(final String environmentValue, final String defaultValue) {
        return ConfigResolver.trimmedOrFallback(environmentValue, defaultValue);
    }

    /**
     * Adapts finaliseSession to SessionRunner, always with false as the second argument.
     */
    private final class ActivityGateRequest implements SessionRunner {
        @Override
        public boolean submit(final RecordingSession2 session, final Runnable later) {
            return ModernRecorderRuntime.this.finaliseSession(session, false, later);
        }
    }

    /**
     * Routes the command to replaysService, ignoring the label. replaysService must be set before
     * the command can run.
     */
    private final class ReplayCommand extends Command implements PluginIdentifiableCommand {
        ReplayCommand(final String name) {
            super(name);
        }

        public boolean execute(final CommandSender sender, final String label, final String[] args) {
            return ModernRecorderRuntime.this.replaysService.onCommand(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return ModernRecorderRuntime.this.plugin;
        }
    }
}
