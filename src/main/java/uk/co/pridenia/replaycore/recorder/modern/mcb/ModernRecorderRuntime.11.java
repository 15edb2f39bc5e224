/*
 * Sets up the recorder's cloud upload path at startup. It resolves signing credentials, server
 * identity and transport settings from REPLAYCORE_* environment variables and the cloud-advanced.*
 * keys, falling back to the older cloud.* keys. It then builds the cloud client and uploader, runs
 * a licence pre-flight, and finally registers the server and binds the managed configuration. Each
 * failure along that path clears the cloud objects and makes configureCloudUploader return false,
 * which its log messages report as recording being disabled. Small inner adapters route archive
 * jobs, rotation-baseline captures and a command back into the runtime. Helpers sanitize
 * identifiers, resolve the plugin version and start the update check on a daemon thread.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.mcb.BindingStore;
import uk.co.pridenia.replaycore.internal.modern.mcb.CloudClient;
import uk.co.pridenia.replaycore.internal.modern.mcb.CloudConfig;
import uk.co.pridenia.replaycore.internal.modern.mcb.CloudUploader;
import uk.co.pridenia.replaycore.internal.modern.mcb.ConfigCredential;
import uk.co.pridenia.replaycore.internal.modern.mcb.FingerprintFactory;
import uk.co.pridenia.replaycore.internal.modern.mcb.IdentityConflictException;
import uk.co.pridenia.replaycore.internal.modern.mcb.LicenceCache;
import uk.co.pridenia.replaycore.internal.modern.mcb.LicenceCheck;
import uk.co.pridenia.replaycore.internal.modern.mcb.ManagedConfigCoordinator;
import uk.co.pridenia.replaycore.internal.modern.mcb.ManagedConfigException;
import uk.co.pridenia.replaycore.internal.modern.mcb.MessageBundle;
import uk.co.pridenia.replaycore.internal.modern.mcb.PlatformScheduler;
import uk.co.pridenia.replaycore.internal.modern.mcb.RegistrationRejectedException;
import uk.co.pridenia.replaycore.internal.modern.mcb.RetentionConfig;
import uk.co.pridenia.replaycore.internal.modern.mcb.ServerContext;
import uk.co.pridenia.replaycore.internal.modern.mcb.ServerPlatform;
import uk.co.pridenia.replaycore.internal.modern.mcb.ServerRegistrationUnavailableException;
import uk.co.pridenia.replaycore.internal.modern.mcb.ServerRemovedException;
import uk.co.pridenia.replaycore.internal.modern.mcb.SigningKey;
import uk.co.pridenia.replaycore.internal.modern.mcb.ArchiveJob;
import uk.co.pridenia.replaycore.internal.modern.mcb.ArchiveSink;
import uk.co.pridenia.replaycore.internal.modern.mcb.UpdateChecker;
import uk.co.pridenia.replaycore.internal.modern.mcb.WorkspaceLimitException;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * Cloud state lives in mutable fields that configureCloudUploader rewrites on each call. The
 * volatile fields are declared so, so that writes are visible to other threads without locking.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {
    /**
     * The owning plugin, used as the command's owner and as the second source for the plugin
     * version.
     */
    private final JavaPlugin host;

    /** Environment variables (REPLAYCORE_*) consulted before the configuration file. */
    private final EnvSettings envConfig = new EnvSettings();

    private CloudUploader cloudUploader;
    private CloudClient cloudClient;
    /**
     * Read into a local before it is closed and then nulled in closeCloudAfterFailedStart.
     */
    private volatile ManagedConfigCoordinator managedConfigCoordinator;
    /**
     * Cleared to false whenever a startup attempt fails.
     */
    private volatile boolean managedConfigurationOnline;
    private String managedConfigTenantId;
    private String managedConfigFingerprint;
    private ConfigCredential managedConfigCredential;
    private CloudConfig managedCloudConfig;
    private BindingStore managedBindingStore;
    /**
     * Reset to false at the start of every configureCloudUploader call, then set from the
     * registration result. A failed restart therefore never keeps a stale true.
     */
    private volatile boolean managedRegistrationVerified;
    /**
     * When true, an unverified registration is treated as a credential mismatch instead of waiting
     * for owner approval.
     */
    private volatile boolean unifiedManagedConfiguration;
    /**
     * Set together with cloudClient and cleared with it on every failure path, so the two are
     * either both null or both set after a call.
     */
    private CloudConfig cloudRecorderConfig;

    /** Effective retention config. */
    private RetentionConfig retentionConfig = RetentionConfig.defaults();

    /**
     * When null, the platform label falls back to the static ServerPlatform check.
     */
    private PlatformScheduler platformScheduler;
    /**
     * -1 marks a count not yet taken. CloudConfig receives a lambda that reads this field each
     * time it is called, so later updates are seen without rebuilding the config.
     */
    private volatile int cachedOnlinePlayerCount = -1;

    /** Whether the licence pre-flight permits cloud upload. Set by {@link #configureCloudUploader()}. */
    private boolean cloudUploadActive;

    /** One-line admin-friendly licence state. */
    private String licenceState = "not yet evaluated";

    /** Tenant/server identifiers captured at licence check. */
    private String statusTenantId = "unknown";
    /**
     * Both status identifiers are written after the licence evaluation, whether or not it allowed
     * upload.
     */
    private String statusServerId = "unknown";

    /**
     * Lets the rotation-baseline logic start a capture at most once per non-null state. Both
     * methods test whether foliaRotationBaselineCapture is already set.
     */
    private final class BaselineHook implements RotationBaseline.Hook {
        private final ServerContext context;

        BaselineHook(ServerContext serverContext) {
            this.context = serverContext;
        }

        @Override
        public boolean isCaptured() {
            return foliaRotationBaselineCapture != null;
        }

        @Override
        public boolean tryBegin(Consumer<RotationBaseline.Result> retry) {
            // Returning false tells the caller a capture already exists, so the retry callback is
            // not handed over a second time. True means this call started the capture.
            if (foliaRotationBaselineCapture != null) {
                return false;
            }
            beginFoliaRotationBaseline(context, retry);
            return true;
        }
    }

    /**
     * Forwards every submitted job to writeAndUploadArchive with the flag set to false and returns
     * its accepted result unchanged.
     */
    private final class ArchiveSinkAdapter implements ArchiveSink {
        @Override
        public boolean submit(ArchiveJob job, Runnable onComplete) {
            return ModernRecorderRuntime.this.writeAndUploadArchive(job, false, onComplete);
        }
    }

    /** Command that dispatches to the source replays command. */
    private final class ReplaysCommandAdapter extends Command implements PluginIdentifiableCommand {
        /**
         * Registers under the given name only; aliases and permissions are left at the Command
         * defaults.
         */
        ReplaysCommandAdapter(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // The label is ignored, so every alias behaves identically. Only the sender and the
            // arguments reach the handler.
            return ModernRecorderRuntime.this.sourceReplaysCommand.handle(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            // Returning the host makes the server attribute this command to the owning plugin.
            return ModernRecorderRuntime.this.host;
        }
    }

    /**
     * Reads a classpath YAML resource as UTF-8. A missing resource and a parse error both surface
     * as IOException, so callers handle a single type.
     */
    private YamlConfiguration loadManagedImportDefaults(String resource) throws IOException {
        try (InputStream input = ModernRecorderRuntime.class.getResourceAsStream(resource)) {
            // getResourceAsStream signals an absent resource with null rather than an exception,
            // hence the explicit check.
            if (input == null) {
                throw new IOException("missing managed configuration defaults");
            }
            // The nested try-with-resources closes the reader first and then the underlying
            // stream.
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.load(reader);
                return defaults;
            } catch (InvalidConfigurationException exception) {
                throw new IOException("invalid managed configuration defaults", exception);
            }
        }
    }

    /**
     * Copies only the en_gb translations whose keys start with "recorder." into the live config
     * under messages.<rest>. Entries whose value is not a map are skipped.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void applyManagedRecorderMessages(MessageBundle bundle) {
        Object rawLocale = bundle.translations().get("en_gb");
        // If the locale is missing or not a map, nothing is copied and existing messages stay as
        // they are.
        if (!(rawLocale instanceof Map)) {
            return;
        }
        Map locale = (Map) rawLocale;
        for (Map.Entry entry : (Set<Map.Entry>) locale.entrySet()) {
            if (((String) entry.getKey()).startsWith("recorder.")
                    && entry.getValue() instanceof Map) {
                Map raw = (Map) entry.getValue();
                // A "text" key takes precedence. Otherwise the "lines" list is copied into a new
                // ArrayList, so the config does not share the bundle's list.
                Object value = raw.containsKey("text") ? raw.get("text") : new ArrayList<>((List<?>) raw.get("lines"));
                // "recorder.".length() is 9, so the key "recorder.start" becomes the path
                // "messages.start".
                getConfig().set("messages." + ((String) entry.getKey()).substring("recorder.".length()), value);
            }
        }
    }

    /**
     * Returns true when startup may continue, including the case where the licence allows running
     * but no uploader could be built. It returns false after logging and tearing down the cloud
     * objects.
     */
    private boolean configureCloudUploader() {
        // Cleared first so a failure further down leaves no verified flag left over from an
        // earlier run.
        this.managedRegistrationVerified = false;
        // Resolved before the client is built because its policy is passed into the CloudConfig
        // constructor.
        this.retentionConfig = resolveRetentionConfig();
        String uiKeyText = ConfigLookup.signingKeyText(envConfig, configAccessor());
        // Managed mode is chosen only by a non-blank signing key text; whitespace alone selects
        // the legacy path.
        boolean managed = !uiKeyText.trim().isEmpty();
        SigningKey key;
        String tenantId;
        String keyId;
        byte[] secret;
        if (managed) {
            // If the key text does not parse, tenant and secret come out empty. The client
            // condition below then fails, and the key is still passed to the licence check.
            key = SigningKey.parse(uiKeyText);
            tenantId = key.isPresent() ? key.tenantId() : "";
            keyId = key.isPresent() ? key.keyId() : "default";
            secret = key.isPresent() ? key.secret() : new byte[0];
        } else {
            // On the legacy path the key id defaults to "default", and a blank secret becomes an
            // empty byte array.
            tenantId = resolvedTenantId();
            keyId = envConfig.resolve("REPLAYCORE_KEY_ID", configWithLegacyFallback("cloud-advanced.key-id", "cloud.key-id"), "default");
            String secretValue = resolvedSigningSecret();
            secret = secretValue.trim().isEmpty() ? new byte[0] : secretValue.getBytes(StandardCharsets.UTF_8);
            key = legacyDecoded(tenantId, keyId, secret);
        }
        // && binds tighter than ||, so this reads as managed OR (tenant non-blank AND secret
        // non-blank). For example, legacy mode with tenant "t1" and a blank secret gives false.
        boolean credentialsPresent = managed || !resolvedTenantId().trim().isEmpty() && !resolvedSigningSecret().trim().isEmpty();
        String serverName = resolveServerName();
        String explicitServerId = ConfigLookup.serverIdOverride(envConfig, configAccessor());
        String serverFingerprint = envConfig.resolve(
                "REPLAYCORE_SERVER_FINGERPRINT",
                configWithLegacyFallback("cloud-advanced.server-fingerprint", "cloud.server-fingerprint"),
                "");
        String servicePrintedServerId;
        boolean servicePrintedServerIdValid;
        // An explicit override wins and is only trimmed. Managed mode with no fingerprint derives
        // the id from the data folder alone. Otherwise the fingerprint, server name and data
        // folder feed the derivation. Every branch is checked with isWellFormed.
        if (!explicitServerId.trim().isEmpty()) {
            servicePrintedServerId = explicitServerId.trim();
            servicePrintedServerIdValid = LicenceCheck.isWellFormed(servicePrintedServerId);
        } else if (serverFingerprint.trim().isEmpty() && managed) {
            servicePrintedServerId = FingerprintFactory.derive("", getDataFolder().toPath());
            servicePrintedServerIdValid = LicenceCheck.isWellFormed(servicePrintedServerId);
        } else {
            servicePrintedServerId = FingerprintFactory.derive(serverFingerprint, serverName, getDataFolder().toPath());
            servicePrintedServerIdValid = LicenceCheck.isWellFormed(servicePrintedServerId);
        }

        String apiBaseUrl = envConfig.resolve(
                "REPLAYCORE_API_BASE_URL",
                configWithLegacyFallback("cloud-advanced.api-base-url", "cloud.api-base-url"),
                "https://api.recorder-cloud.example");
        // Both timeouts are in milliseconds and fall back to the CloudConfig defaults when neither
        // key is set.
        long requestTimeoutMillis = longWithLegacyFallback(
                "cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms", CloudConfig.REQUEST_TIMEOUT.toMillis());
        long completeRequestTimeoutMillis = longWithLegacyFallback(
                "cloud-advanced.complete-request-timeout-ms",
                "cloud.complete-request-timeout-ms",
                CloudConfig.COMPLETE_REQUEST_TIMEOUT.toMillis());

        // Build the cloud client only when the credentials are sufficient; setting failures
        // disable recording.
        CloudClient client = null;
        // On the legacy path the key is not tested directly. These tenant and secret checks are at
        // least as strict as legacyDecoded's, so the key is non-null whenever this passes.
        if (credentialsPresent
                && (!managed || key.isPresent())
                && servicePrintedServerIdValid
                && secret.length > 0
                && !tenantId.trim().isEmpty()) {
            try {
                // An existing scheduler answers the platform question first; the static check is
                // used only before one exists.
                String platform = (platformScheduler != null ? platformScheduler.isFolia() : ServerPlatform.isFolia())
                        ? "folia" : "paper";
                // Version and quality pass through safeIdentifier, so odd characters become
                // underscores and a blank or overlong value falls back.
                String minecraftVersion = safeIdentifier(resolveMinecraftVersion(), "unknown");
                String quality = safeIdentifier(
                        envConfig.resolve("REPLAYCORE_QUALITY", configWithLegacyFallback("cloud-advanced.quality", "cloud.quality"), "standard"),
                        "standard");
                // The defaults used here are 8 * 1024 * 1024 = 8388608 part bytes, 5 attempts, a
                // queue capacity of 16 and a bandwidth of 0L. URI.create throws
                // IllegalArgumentException on a malformed URL, which the catch below handles.
                CloudConfig recorderConfig = new CloudConfig(
                        URI.create(apiBaseUrl),
                        tenantId,
                        keyId,
                        secret,
                        servicePrintedServerId,
                        serverName,
                        platform,
                        minecraftVersion,
                        quality,
                        intWithLegacyFallback("cloud-advanced.part-bytes", "cloud.part-bytes", 8 * 1024 * 1024),
                        intWithLegacyFallback("cloud-advanced.max-attempts", "cloud.max-attempts", 5),
                        Duration.ofMillis(requestTimeoutMillis),
                        Duration.ofMillis(completeRequestTimeoutMillis),
                        intWithLegacyFallback("cloud-advanced.queue-capacity", "cloud.queue-capacity", 16),
                        longWithLegacyFallback("cloud-advanced.upload-bandwidth-bytes-per-second",
                                "cloud.upload-bandwidth-bytes-per-second", 0L),
                        this.retentionConfig.policy(),
                        resolvePluginVersion(),
                        () -> ModernRecorderRuntime.this.cachedOnlinePlayerCount);
                // Loaded from the data folder; an UncheckedIOException from it is caught below.
                ConfigCredential credential = ConfigCredential.load(getDataFolder().toPath());
                client = new CloudClient(recorderConfig, credential);
                // Fields are assigned only after the client and credential exist, so a throw above
                // leaves them for the catch to clear.
                this.cloudClient = client;
                this.cloudRecorderConfig = recorderConfig;
                this.managedConfigTenantId = tenantId;
                this.managedConfigFingerprint = servicePrintedServerId;
                this.managedConfigCredential = credential;
                this.managedCloudConfig = recorderConfig;
                this.managedBindingStore = new BindingStore(getDataFolder().toPath());
                // The uploader logs through these two lambdas at info and warn level on the plugin
                // logger.
                this.cloudUploader = new CloudUploader(
                        client,
                        recorderConfig,
                        serverName,
                        message -> getSLF4JLogger().info(message),
                        message -> getSLF4JLogger().warn(message));
            } catch (IllegalArgumentException | UncheckedIOException exception) {
                // The exception's message is placed inside the log text and not rethrown.
                getSLF4JLogger().error("ReplayCore has an invalid cloud setting: {} Recording is DISABLED until you correct config.yml. [RC-CFG-001]", exception.getMessage());
                this.cloudClient = null;
                this.cloudRecorderConfig = null;
                this.cloudUploader = null;
                return false;
            }
        }

        // Final reference for the session supplier (the supplier needs effectively-final captures).
        final CloudClient finalClient = client;
        // Wraps the session request for the licence check. When no client was built, calling it
        // throws IllegalStateException instead of returning a session.
        LicenceCheck.SessionSupplier preflight = () -> {
            if (finalClient == null) {
                throw new IllegalStateException("cloud client unavailable");
            }
            return finalClient.requestSession();
        };
        // The licence cache lives in the data folder, alongside the credential and the binding
        // store.
        LicenceCache licenceCache = new LicenceCache(getDataFolder().toPath());
        // Uses the same request timeout as the client and an injected wall clock, so the
        // evaluation's time source is explicit.
        LicenceCheck.Result licence = LicenceCheck.evaluate(
                LicenceCheck.request()
                        .withCredentials(credentialsPresent)
                        .managed(managed)
                        .key(key)
                        .fingerprint(servicePrintedServerId)
                        .fingerprintValid(servicePrintedServerIdValid)
                        .tenantId(tenantId)
                        .serverName(serverName)
                        .apiBaseUrl(apiBaseUrl)
                        .build(),
                preflight,
                licenceCache,
                Duration.ofMillis(requestTimeoutMillis),
                System::currentTimeMillis);

        // Stash identifiers for status reporting.
        this.statusTenantId = tenantId;
        this.statusServerId = servicePrintedServerId;

        // A refusal is logged at error or warn level depending on isError, then the uploader is
        // closed and the client references are cleared.
        if (!licence.isAllowed()) {
            if (licence.isError()) {
                getSLF4JLogger().error("[ReplayCore] {}", licence.message());
            } else {
                getSLF4JLogger().warn("[ReplayCore] {}", licence.message());
            }
            this.licenceState = describeLicenceState(licence);
            this.cloudUploadActive = false;
            if (this.cloudUploader != null) this.cloudUploader.close();
            this.cloudClient = null;
            this.cloudRecorderConfig = null;
            this.cloudUploader = null;
            return false;
        }

        this.licenceState = describeLicenceState(licence);
        // The licence allowed running here, but upload is active only if an uploader was actually
        // built.
        this.cloudUploadActive = this.cloudUploader != null;
        if (this.cloudUploader != null) {
            try {
                // The server id returned by registration, not the locally derived one, is what
                // gets persisted and used for managed configuration.
                CloudClient.Registration registration = this.cloudClient.registration();
                String registeredServerId = registration.serverId();
                // The binding is saved before the verified flag is checked, so an unverified
                // server still has its registered id stored.
                this.managedBindingStore.save(this.managedCloudConfig, this.managedConfigCredential, registeredServerId);
                this.managedRegistrationVerified = registration.verified();
                if (!this.managedRegistrationVerified) {
                    // Under unified configuration this throw is caught by the
                    // ManagedConfigException handler below, which disables recording.
                    if (this.unifiedManagedConfiguration) {
                        throw new ManagedConfigException(
                                "managed authority already belongs to another configuration credential");
                    }
                    // An unverified, non-unified server keeps its local configuration and waits
                    // for approval instead of failing.
                    this.cloudUploader.awaitApproval(registeredServerId, false);
                    getSLF4JLogger().warn(
                            "ReplayCore is recording with preserved local configuration while this existing server connection awaits owner approval in the Dashboard (code {}). [RC-CONFIG-CLAIM]",
                            this.managedConfigCredential.code());
                } else if (!configureManagedConfiguration(tenantId, registeredServerId, true)) {
                    getSLF4JLogger().error("ReplayCore could not establish a validated Dashboard configuration. Recording is DISABLED. [RC-CONFIG-STARTUP]");
                    closeCloudAfterFailedStart();
                    return false;
                }
            } catch (WorkspaceLimitException exception) {
                getSLF4JLogger().error("ReplayCore cannot connect this server because the workspace server limit has been reached. Free a server slot or upgrade the plan. Recording is DISABLED. [RC-LIMIT]");
                closeCloudAfterFailedStart();
                return false;
            } catch (IdentityConflictException exception) {
                getSLF4JLogger().error("ReplayCore found this installation identity active on another server. Stop the other copy or reconnect this server from the Dashboard. Recording is DISABLED. [RC-ID-409]");
                closeCloudAfterFailedStart();
                return false;
            } catch (ServerRemovedException exception) {
                getSLF4JLogger().error("This server was removed in the ReplayCore Dashboard. Reconnect it there before starting ReplayCore again. Recording is DISABLED. [RC-ID-403]");
                closeCloudAfterFailedStart();
                return false;
            } catch (ManagedConfigException exception) {
                // The credential is null-checked before its code is logged.
                getSLF4JLogger().error("ReplayCore cannot use this server connection because its private configuration credential no longer matches. Reconnect this server in the Dashboard and confirm code {}. Recording is DISABLED. [RC-CONFIG-AUTH]",
                        this.managedConfigCredential == null ? "UNAVAILABLE" : this.managedConfigCredential.code());
                closeCloudAfterFailedStart();
                return false;
            } catch (RegistrationRejectedException exception) {
                getSLF4JLogger().error("ReplayCore cloud rejected this server connection. Check the Dashboard and plugin version before retrying. Recording is DISABLED. [RC-REGISTER]");
                closeCloudAfterFailedStart();
                return false;
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so code higher up the call stack still sees the
                // interruption.
                Thread.currentThread().interrupt();
                closeCloudAfterFailedStart();
                return false;
            } catch (ServerRegistrationUnavailableException exception) {
                // During a registration outage the last stored binding stands in for a fresh
                // registration. The IOException thrown inside goes to the inner catch, not the
                // outer one.
                try {
                    BindingStore.Binding binding = this.managedBindingStore.find(
                            this.managedCloudConfig,
                            this.managedConfigCredential);
                    if (binding == null || !configureManagedConfiguration(
                            tenantId, binding.serverId(), true)) {
                        throw new IOException("no validated registered-server binding and configuration");
                    }
                    getSLF4JLogger().warn(
                            "ReplayCore is using its validated last-known-good Dashboard configuration while server registration retries. [RC-CLOUD-RETRY]");
                    // The uploader resumes only after the stored binding's configuration has been
                    // validated.
                    this.cloudUploader.resume();
                } catch (IOException missingBinding) {
                    getSLF4JLogger().error("ReplayCore could not prove this server's Dashboard configuration during the outage. Recording is DISABLED. [RC-CONFIG-LKG]");
                    closeCloudAfterFailedStart();
                    return false;
                }
            } catch (IOException exception) {
                getSLF4JLogger().error("ReplayCore could not securely persist or apply this server connection. Recording is DISABLED. [RC-CONFIG-BINDING]");
                closeCloudAfterFailedStart();
                return false;
            }
            // Reached only when one of the registration branches completed without returning.
            getSLF4JLogger().info("ReplayCore cloud upload enabled for tenant {} as server '{}'.",
                    tenantId, servicePrintedServerId);
        }

        // When the licence carries a warning, its message is logged at warn instead of info level.
        if (licence.warning() != null) {
            getSLF4JLogger().warn("[ReplayCore] {}", licence.message());
        } else {
            getSLF4JLogger().info("[ReplayCore] {}", licence.message());
        }

        // Also reached when no uploader exists, so a true result does not by itself mean upload is
        // active.
        return true;
    }

    /**
     * Tears down the cloud objects after a failed start. The binding store, credential and tenant
     * id are not touched.
     */
    private void closeCloudAfterFailedStart() {
        // The volatile field is copied to a local so the null check and the close act on the same
        // object.
        ManagedConfigCoordinator coordinator = this.managedConfigCoordinator;
        if (coordinator != null) {
            coordinator.close();
            this.managedConfigCoordinator = null;
        }
        if (this.cloudUploader != null) {
            this.cloudUploader.close();
        }
        this.cloudClient = null;
        this.cloudRecorderConfig = null;
        this.managedCloudConfig = null;
        this.cloudUploader = null;
        this.managedConfigurationOnline = false;
        this.cloudUploadActive = false;
    }

    /**
     * Starts the update check when {@code update-notify} (default true) is on. Any failure is
     * reported rather than thrown.
     */
    private void configureUpdateNotify() {
        try {
            boolean notify = getConfig().getBoolean("update-notify", true);
            boolean auto = getConfig().getBoolean("auto-update", false);
            // Enabling auto-update only logs a notice; it triggers nothing else.
            if (auto) {
                // Reserved only: the recorder never downloads a plugin; it only notifies.
                getSLF4JLogger().info("ReplayCore auto-update is reserved and not yet implemented; the recorder will only notify when a newer plugin is published.");
            }
            if (!notify) {
                return;
            }
            URI apiBase = URI.create(envConfig.resolve("REPLAYCORE_API_BASE_URL", configWithLegacyFallback("cloud-advanced.api-base-url", "cloud.api-base-url"), "https://api.recorder-cloud.example"));
            String pluginVersion = resolvePluginVersion();
            // Converts milliseconds to seconds and clamps the result to 1..5. For example, 30000
            // ms gives 30, clamped to 5, and 800 ms gives 0, raised to 1. The clamp keeps the int
            // cast in range.
            int timeoutSeconds = (int) Math.max(1L, Math.min(5L,
                    longWithLegacyFallback("cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms", CloudConfig.REQUEST_TIMEOUT.toMillis()) / 1000L));
            // The same seconds value is passed for both timeout parameters.
            UpdateChecker checker = new UpdateChecker(apiBase, timeoutSeconds, timeoutSeconds, true,
                    pluginVersion, getSLF4JLogger());
            Thread updateThread = new Thread(checker::run, "replaycore-update-check");
            // As a daemon, the check never keeps the JVM alive at shutdown.
            updateThread.setDaemon(true);
            updateThread.start();
        } catch (Throwable throwable) {
            ErrorReporter.report("ModernRecorderRuntime#configureUpdateNotify", throwable);
        }
    }

    /**
     * Returns null unless both tenant and secret are non-empty. Only the legacy path calls it.
     */
    private static SigningKey legacyDecoded(String tenantId, String keyId, byte[] secret) {
        return tenantId == null || tenantId.isEmpty() || secret == null || secret.length == 0
                ? null
                : SigningKey.of(tenantId, keyId, secret);
    }

    /**
     * A configured world hash is returned as is. Otherwise the hash is the SHA-256 hex of name,
     * colon and UID, for example "world:" followed by the world's UUID.
     */
    private String configuredWorldHashOrDefault(World world) {
        String configured = firstNonBlank(configWithLegacyFallback("cloud-advanced.world-hash", "cloud.world-hash"), "");
        if (!configured.trim().isEmpty()) {
            return configured;
        }
        return sha256Hex(world.getName() + ':' + world.getUID());
    }

    /**
     * Thin delegate to ConfigLookup with the primary and legacy keys.
     */
    private String stringSetting(String key, String legacyKey) {
        return ConfigLookup.stringValue(configAccessor(), key, legacyKey);
    }

    /** Reads a string setting from {@code cloud-advanced.*} with a legacy {@code cloud.*} fallback. */
    private String configWithLegacyFallback(String key, String legacyKey) {
        return ConfigLookup.text(configAccessor(), key, legacyKey);
    }

    /**
     * The fallback is returned when neither key yields a value, as in the part-bytes and queue
     * defaults above.
     */
    private int intWithLegacyFallback(String key, String legacyKey, int fallback) {
        return ConfigLookup.integer(configAccessor(), key, legacyKey, fallback);
    }

    private long longWithLegacyFallback(String key, String legacyKey, long fallback) {
        return ConfigLookup.longValue(configAccessor(), key, legacyKey, fallback);
    }

    /**
     * Static delegate so static helpers can use the same rule as ConfigLookup.
     */
    private static String firstNonBlank(String first, String second) {
        return ConfigLookup.firstNonBlank(first, second);
    }

    /**
     * Trims the value, then replaces each character outside letters, digits, dot, underscore and
     * hyphen with an underscore. For example, " Paper 1.21 " becomes "Paper_1.21". An empty result
     * or one longer than 128 characters returns the fallback.
     */
    private static String safeIdentifier(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String sanitized = value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        return sanitized.isEmpty() || sanitized.length() > 128 ? fallback : sanitized;
    }

    /**
     * Tries the plugin meta first, then the host description, and returns "unknown" if both are
     * blank or throw. Failures are reported, never thrown.
     */
    private String resolvePluginVersion() {
        try {
            // A null or blank version here falls through to the description lookup instead of
            // being returned.
            String version = getPluginMeta().getVersion();
            if (version != null && !version.trim().isEmpty()) {
                return version;
            }
        } catch (Throwable throwable) {
            ErrorReporter.report("ModernRecorderRuntime#resolvePluginVersion(getPluginMeta)", throwable);
        }
        try {
            String version = host.getDescription().getVersion();
            return version == null || version.trim().isEmpty() ? "unknown" : version;
        } catch (Throwable throwable) {
            ErrorReporter.report("ModernRecorderRuntime#resolvePluginVersion(getDescription)", throwable);
            return "unknown";
        }
    }

}
