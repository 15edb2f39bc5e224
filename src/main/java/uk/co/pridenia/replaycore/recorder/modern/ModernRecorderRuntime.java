package uk.co.pridenia.replaycore.recorder.modern;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;

import io.papermc.paper.plugin.configuration.PluginMeta;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreClipApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreExternalSubjectApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreMatchApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreProvider;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreTimelineApi;
import uk.co.pridenia.replaycore.internal.modern.AdminCommandCore;
import uk.co.pridenia.replaycore.internal.modern.ArchiveIoException;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.AtomicArchiveWriter;
import uk.co.pridenia.replaycore.internal.modern.CaptureConfig;
import uk.co.pridenia.replaycore.internal.modern.CaptureConfigRefresher;
import uk.co.pridenia.replaycore.internal.modern.CaptureGate;
import uk.co.pridenia.replaycore.internal.modern.CaptureStrategy;
import uk.co.pridenia.replaycore.internal.modern.CatalogClient;
import uk.co.pridenia.replaycore.internal.modern.CategoryDescriptor;
import uk.co.pridenia.replaycore.internal.modern.CategoryPoller;
import uk.co.pridenia.replaycore.internal.modern.CombatFidelityConfig;
import uk.co.pridenia.replaycore.internal.modern.ConfigApplyResult;
import uk.co.pridenia.replaycore.internal.modern.ConfigCache;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.ConfigSnapshot;
import uk.co.pridenia.replaycore.internal.modern.ConfigStateStore;
import uk.co.pridenia.replaycore.internal.modern.ConfigurationCache;
import uk.co.pridenia.replaycore.internal.modern.CredentialIoException;
import uk.co.pridenia.replaycore.internal.modern.DeathCamFrameUploader;
import uk.co.pridenia.replaycore.internal.modern.EntityDefinition;
import uk.co.pridenia.replaycore.internal.modern.EntityStore;
import uk.co.pridenia.replaycore.internal.modern.ExternalSubjectRuntime;
import uk.co.pridenia.replaycore.internal.modern.FoliaDetector;
import uk.co.pridenia.replaycore.internal.modern.GenerationIntSet;
import uk.co.pridenia.replaycore.internal.modern.IdentityIoException;
import uk.co.pridenia.replaycore.internal.modern.IndexCallback;
import uk.co.pridenia.replaycore.internal.modern.InstanceIdentity;
import uk.co.pridenia.replaycore.internal.modern.InstanceLimitException;
import uk.co.pridenia.replaycore.internal.modern.LicenseCheck;
import uk.co.pridenia.replaycore.internal.modern.LicenseGraceStore;
import uk.co.pridenia.replaycore.internal.modern.LocalConfigImport;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigAuthority;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigCoordinator;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigIoException;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigSchema;
import uk.co.pridenia.replaycore.internal.modern.ManagedMessages;
import uk.co.pridenia.replaycore.internal.modern.MarkerBuilder;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox;
import uk.co.pridenia.replaycore.internal.modern.ArchivePlayer;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.PlayersOnlyGate;
import uk.co.pridenia.replaycore.internal.modern.PromptComponents;
import uk.co.pridenia.replaycore.internal.modern.RecorderCloudClient;
import uk.co.pridenia.replaycore.internal.modern.RecordingRetentionSweeper;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession;
import uk.co.pridenia.replaycore.internal.modern.ReplayCatalogClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudUploader;
import uk.co.pridenia.replaycore.internal.modern.ReplayCoreScopeEventSender;
import uk.co.pridenia.replaycore.internal.modern.ReplayFormatException;
import uk.co.pridenia.replaycore.internal.modern.ReplayHeader;
import uk.co.pridenia.replaycore.internal.modern.ReplayKey;
import uk.co.pridenia.replaycore.internal.modern.ReplayMetadata;
import uk.co.pridenia.replaycore.internal.modern.ReplayQueryService;
import uk.co.pridenia.replaycore.internal.modern.ReplayStateCache;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.ReplayWorld;
import uk.co.pridenia.replaycore.internal.modern.RetentionConfig;
import uk.co.pridenia.replaycore.internal.modern.RotationConfig;
import uk.co.pridenia.replaycore.internal.modern.RotationHold;
import uk.co.pridenia.replaycore.internal.modern.SchematicCapture;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.StaffRegistry;
import uk.co.pridenia.replaycore.internal.modern.StatusReport;
import uk.co.pridenia.replaycore.internal.modern.TaskHandle;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TaskSchedulerFactory;
import uk.co.pridenia.replaycore.internal.modern.TickGate;
import uk.co.pridenia.replaycore.internal.modern.TimedTask;
import uk.co.pridenia.replaycore.internal.modern.TransientCloudException;
import uk.co.pridenia.replaycore.internal.modern.TriggerTracker;
import uk.co.pridenia.replaycore.internal.modern.UpdateChecker;
import uk.co.pridenia.replaycore.internal.modern.UploadSpool;
import uk.co.pridenia.replaycore.internal.modern.WatchLinkMinter;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.RecordingSessionSnapshot;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamPoller;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamRecorder;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamSettings;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.SessionClient;
import uk.co.pridenia.replaycore.recorder.modern.integrations.AnticheatConfig;
import uk.co.pridenia.replaycore.recorder.modern.integrations.AnticheatFlag;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplayApi;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.modern.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.modern.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.modern.replays.ReplaysCommandHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;


/**
 * Recorder runtime for modern Paper servers.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    // ==========================================================
    // Fields
    // ==========================================================

    private final JavaPlugin plugin;

    // ==========================================================
    // RecorderRuntime contract
    // ==========================================================

    @Override
    public void setManagedConfigurationListener(Consumer<Map<String, Object>> listener) {
        // Installing a sink also sets active, and applyConfigSnapshot checks that flag: while it
        // is false, a change to plugin-level settings or menus is answered with restart-required
        // instead of being pushed live. The sink receives the managed document while the snapshot
        // is in fallback mode, and null otherwise.
        this.liveConfigSink = Objects.requireNonNull(listener, "listener");
        // active is also advertised as the pluginMessages and menus capabilities when
        // prepareSettingsImport and applyManagedConfig build their capability maps, so a listener
        // installed after those calls is not reflected in the capabilities already sent.
        this.active = true;
    }

    @Override
    public void setManagedConfigurationImportMessages(Map<String, Object> messages) {
        // The entries are copied into a new insertion-ordered map, so later edits to the caller's
        // map are not seen; a null argument leaves an empty map. Only values set before
        // enableRecorder calls prepareSettingsImport reach the LocalConfigImport, because that
        // import is built once.
        Map<String, Object> imported = new LinkedHashMap<>();
        if (messages != null) {
            imported.putAll(messages);
        }
        // The read-only wrapper is published through a volatile field, so a thread that reads it
        // later sees the whole copied map.
        this.managedConfigImportMessages = Collections.unmodifiableMap(imported);
    }

    @Override
    public void setManagedConfigurationImportMenus(
            Map<String, Object> menuRoots,
            Collection<String> ignoredPaths
    ) {
        // Menu roots and ignored paths are copied the same way as the messages; null inputs become
        // an empty map and an empty list, and both are handed together to
        // LocalConfigImport.create.
        Map<String, Object> menus = new LinkedHashMap<>();
        if (menuRoots != null) {
            menus.putAll(menuRoots);
        }
        List<String> ignored = new ArrayList<>();
        if (ignoredPaths != null) {
            ignored.addAll(ignoredPaths);
        }
        // The two fields are written one after the other without a lock, so a reader running at
        // the same moment could see the new menus with the old ignored paths;
        // prepareSettingsImport reads both during boot.
        this.configSnapshot = Collections.unmodifiableMap(menus);
        this.ignoredKeys = Collections.unmodifiableList(ignored);
    }

    /** Null until a data-folder path is available. */
    private volatile ManagedConfigAuthority dataStore;

    /** No-op until a managed-configuration listener is installed. */
    private volatile Consumer<Map<String, Object>> liveConfigSink = map -> { };

    /** Set once a managed-configuration listener has been installed. */
    private volatile boolean active;

    /** Imported managed-configuration messages. */
    private volatile Map<String, Object> managedConfigImportMessages = Collections.emptyMap();

    /** Imported menu roots. */
    private volatile Map<String, Object> configSnapshot = Collections.emptyMap();

    /** Paths supplied together with the imported menu roots. */
    private volatile List<String> ignoredKeys = Collections.emptyList();

    /**
     * Built by prepareSettingsImport only when no authority marker was found at boot, and left
     * null when the bundled defaults could not be read; applyManagedConfig and retryCachedConfig
     * pass it to the coordinator's importLocalConfiguration.
     */
    private LocalConfigImport localConfigImport;

    /**
     * Set to true at the start of stop(). The uploader's error and identity listeners and
     * verifyServerIdentity check it first, so cloud callbacks that arrive during or after shutdown
     * do nothing.
     */
    private volatile boolean booted;

    /** Lookup state handed to {@link ConfigResolver} together with the config source. */
    private final EnvSettings configLock = new EnvSettings();

    // ==========================================================
    // Accessors
    // ==========================================================

    private ConfigResolver.ConfigSource createConfigAccessor() {
        // Each call returns a new adapter that calls getConfig() on every lookup, so it always
        // sees values changed by reloadConfig or by managed set() calls. hasKey reports any set
        // path, while hasValue is true only for a configuration section, not for a scalar.
        return new ConfigResolver.ConfigSource() {
            @Override public String getString(String path) { return getConfig().getString(path); }
            @Override public int getInt(String path, int def) { return getConfig().getInt(path, def); }
            @Override public long getLong(String path, long def) { return getConfig().getLong(path, def); }
            @Override public boolean getBoolean(String path, boolean def) { return getConfig().getBoolean(path, def); }
            @Override public boolean hasKey(String path) { return getConfig().isSet(path); }
            @Override public boolean hasValue(String path) { return getConfig().isConfigurationSection(path); }
        };
    }

    /**
     * Used by registerReplayCommands to turn the server MOTD into the fallback source-server name
     * when watch.source-server is blank.
     */
    private static String resolveMessage(String text) {
        return ConfigResolver.sanitizeName(text);
    }

    /**
     * Tenant id from the configured cloud key, else from the cloud tenant-id setting
     * when the cloud is enabled; the nil UUID when absent or invalid.
     */
    private UUID resolveTenantId() {
        // Sources are tried in a fixed order: a non-blank licence key decides alone, so an invalid
        // key gives the nil UUID even if a tenant-id setting exists. Only when no key is set does
        // the cloud tenant-id setting count, and then only with cloud credentials present.
        UUID nilTenant = new UUID(0L, 0L);
        String rawKey = ConfigResolver.licenseKey(configLock, createConfigAccessor());
        // Example: a key whose parsed key id is not UUID text fails UUID.fromString and returns
        // the nil tenant quietly, without the warning logged on the tenant-id path.
        if (!rawKey.trim().isEmpty()) {
            ReplayKey key = ReplayKey.parse(rawKey);
            if (key.isValid()) {
                try {
                    return UUID.fromString(key.getKeyId());
                } catch (IllegalArgumentException e) {
                    return nilTenant;
                }
            }
            // A key that does not parse as valid also yields the nil tenant; connectCloud
            // separately refuses to build a cloud client for it.
            return nilTenant;
        }
        // With no licence key and no cloud credentials there is nothing to upload to, so the nil
        // tenant is returned without a warning.
        if (!isCloudEnabled()) {
            return nilTenant;
        }
        String tenantId = cloudTenantId();
        if (tenantId.trim().isEmpty()) {
            return nilTenant;
        }
        // Example: cloud enabled with tenant-id set to "abc" fails the parse, logs the warning
        // below and returns the nil tenant, which createSessionHeader then stamps into every new
        // session header.
        try {
            return UUID.fromString(tenantId);
        } catch (IllegalArgumentException e) {
            getSlf4jLogger().warn("ReplayCore cloud tenant-id '{}' is not a valid UUID; recording metadata will carry the nil tenant and the cloud will reject the upload.",
                    tenantId);
            return nilTenant;
        }
    }

    /**
     * True when ConfigResolver finds cloud credentials through the environment lookup state and
     * the current config; resolveTenantId uses it to decide whether the tenant-id setting matters.
     */
    private boolean isCloudEnabled() {
        return ConfigResolver.hasCloudCredentials(configLock, createConfigAccessor());
    }

    /**
     * The value comes from ConfigResolver.signingSecret; connectCloud turns a non-blank result
     * into UTF-8 bytes and uses them as the upload secret.
     */
    private String cloudEndpoint() {
        return ConfigResolver.signingSecret(configLock, createConfigAccessor());
    }

    /**
     * Resolved through configLock as well as the config file, so it can differ from the raw cloud
     * setting in config.yml.
     */
    private String cloudTenantId() {
        return ConfigResolver.tenantId(configLock, createConfigAccessor());
    }

    // ==========================================================
    // State
    // ==========================================================

    private WriteAheadLog storage;

    /**
     * Shutdown deadline in System.nanoTime units, set once by stop() to now plus
     * shutdownTimeoutSeconds. remainingShutdownMillis measures against it, so the blocking
     * finalisation wait, both pool drains and the WAL shutdown all spend one shared budget.
     */
    private volatile long lastFlushTime;

    /**
     * The finalisation pool (non-daemon threads). finaliseSession writes archives on it,
     * serialiseBaseline converts baseline chunks on it, and ReplayQueryService runs cloud listings
     * on it; shutdownFinaliseExecutor drains it during stop().
     */
    private ExecutorService cloudExecutor;

    /**
     * The terrain serialise pool (daemon, lowered priority). bukkitExtraWorldDispatcher captures
     * it when a segment is built and serialises extra-world chunks on it, falling back to the
     * calling thread when it is missing or shut down.
     */
    private ExecutorService executor;

    /**
     * Per-tick slice used by stepRotationBaseline. Example: a rotation with 70 loaded arena chunks
     * snapshots 32, then 32, then 6 over three capture ticks, and hands the list to
     * serialiseBaseline on the third.
     */
    static final int SNAPSHOT_CHUNK_SIZE = 32;

    /**
     * Created in enableRecorder and shared: the death-scene capture, the sculk shrieker listener
     * and BlockChangeRecorder's re-read callback all go through it, so it must exist before those
     * are built.
     */
    private ModernBlockChangeListener blockChangeListener;

    /**
     * Built and started by initialiseStorage and closed early in releaseResources.
     */
    private RecordingRetentionSweeper retentionSweeper;

    private ModernEventSink localSink;

    private volatile boolean cloudReady;

    private ModernEventSink cloudSink;

    private ExemptPlayerListener exemptPlayerListener;

    /**
     * One instance serves three roles: it is registered as the KillReplayApi service, passed to
     * the integration manager, and fed by the death-cam listener through its record method.
     */
    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();

    /**
     * Created in enableRecorder once the capture sink exists; stop() calls shutdownAll after the
     * recorder resources are released and then clears it.
     */
    private ReplayCoreIntegrationManager integrationManager;

    /**
     * Replaced on each configureDeathCam call; the old listener is removed from the
     * PlayerDeathEvent handler list first, so only one is registered at a time. stop() drains its
     * pending work.
     */
    private DeathCamBukkitListener deathCamListener;

    private static final int ENTITY_QUEUE_CAPACITY = 256;

    private static final int BLOCK_QUEUE_CAPACITY = 256;

    private static final int PACKET_QUEUE_CAPACITY = 512;

    /**
     * Set only when the WorldEdit API links; releaseResources detaches it and tolerates a missing
     * class at that point too.
     */
    private SchematicCapture schematicCapture;

    /**
     * Created on every server type, not only Folia. isRegionized decides foliaServer, and every
     * hand-off back to the server thread (runNow, runForEntity, runForRegion, scheduleRepeating)
     * goes through it.
     */
    private TaskScheduler foliaScheduler;

    /**
     * The one-tick repeating capture task from startBukkitCapture or startFoliaCapture;
     * releaseResources cancels it before finalising the open recording, so no delivery races the
     * final write.
     */
    private TaskHandle periodicTask;

    /**
     * Folia only. It tracks players and entities for per-entity sampling; releaseResources shuts
     * its tasks down after the Folia fence has run.
     */
    private FoliaCaptureLifecycle foliaLifecycle;

    /**
     * The running Folia arena baseline capture; cleared by its own completion callback and
     * cancelled by releaseResources if still running.
     */
    private BaselineCapture captureHandler;

    /**
     * Serves /replays, /replaycore replays and list, and every alias command, which all route into
     * its onCommand.
     */
    private ReplaysCommandHandler replaysService;

    private ModernReplaysGuiHandler replaysGui;

    private ClipCommandCore clipCommand;

    /**
     * Created by setupClips with a bounded capacity and a per-requester limit; stop() gives it
     * five seconds to shut down.
     */
    private ClipJobQueue clipJobs;

    private ClipMarkerRegistry clipMarkers;

    /**
     * Created once by ensureTickWallIndex and shared by the clip core, the death-cam watch-link
     * minter and every segment recorder; stop() clears its contents.
     */
    private TickWallIndex tickWallIndex;

    /**
     * Evicted per player on quit by the listener registered in setupClips.
     */
    private ClipCooldowns clipCooldowns;

    /**
     * Wall-clock join time in milliseconds per online player. toClipTarget reads it, and a player
     * with no entry gets -1 as the join time.
     */
    private final ConcurrentHashMap<UUID, Long> joinTimes = new ConcurrentHashMap<>();

    /** The all-zero UUID. */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Non-null only after setupNetworkIntegration; runGuarded checks rotations only while it is
     * set.
     */
    private EntityStore matchScopes;

    /**
     * Created only when both the developer API and a live session exist; the capture tick flushes
     * its pending resync and runCheckingRotation re-seeds it on each segment change.
     */
    private ExternalSubjectRuntime externalSubjects;

    /**
     * Persists match-scope operations under the data folder's scope-outbox directory; closed in
     * releaseResources.
     */
    private OperationOutbox operationOutbox;

    private CatalogClient catalogClient;

    /**
     * Per-thread marker that keeps nested runGuarded calls from repeating the before/after session
     * comparison; it is removed in a finally block so a thrown body does not leave it set on a
     * pooled thread.
     */
    private final ThreadLocal<Boolean> reentrancyFlag = new ThreadLocal<>();

    /**
     * The developer API facade. Match-scope callbacks read it each time they fire, and stop()
     * fires recordingStopped, clears the provider and nulls it.
     */
    private StandardReplayCoreApi api;

    /**
     * Wall-clock time the recorder booted; recordingSessionSnapshot reports it as the session
     * start for every segment, not the start of the current segment.
     */
    private volatile Instant startedAt;

    private static final int MAX_PENDING_MARKERS = 64;

    private static final long PENDING_MARKER_TTL_MS = 2000L;

    private boolean listenersRegistered;

    // ==========================================================
    // Private Classes
    // ==========================================================

    private final class ReplayCommand extends Command
            implements PluginIdentifiableCommand {
        /**
         * Alias commands created by registerCommandAliases. execute passes the raw arguments to
         * replaysService, and getPlugin returning this plugin is what lets unregisterCommand later
         * recognise these entries as its own.
         */
        ReplayCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            return replaysService.onCommand(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return plugin;
        }
    }

    /**
     * The SessionRunner handed to the RotatingCaptureCoordinator. Each submission finalises a
     * rotated-out session without blocking: the coordinator's follow-up runs on the calling thread
     * and the archive is written on the finalisation pool.
     */
    private final class ActivityGateRequest implements SessionRunner {

        @Override
        public boolean submit(RecordingSession s, Runnable r) {
            return finaliseSession(s, false, r);
        }
    }

    // ==========================================================
    // Public Methods
    // ==========================================================

    /** Creates the runtime around the supplied plugin. */
    public ModernRecorderRuntime(JavaPlugin plugin) {
        // The authority store is built now when a data folder exists; otherwise getDataStore
        // builds it on first use, or fails with IOException.
        this.plugin = plugin;
        File df = plugin.getDataFolder();
        if (df != null) {
            this.dataStore = new ManagedConfigAuthority(df.toPath());
        }
    }

    // ==========================================================
    // Private Methods
    // ==========================================================

    private ManagedConfigAuthority getDataStore() throws IOException {
        // Double-checked lazy creation: the unlocked read of the volatile field returns a store
        // already published by another thread, and the second check under the lock stops two
        // threads each creating one.
        ManagedConfigAuthority store = dataStore;
        if (store != null) {
            return store;
        }
        synchronized (this) {
            store = dataStore;
            if (store != null) {
                return store;
            }
            // A null data folder throws IOException here; enableRecorder treats that like an
            // unreadable marker and disables recording.
            File df = plugin.getDataFolder();
            if (df == null) {
                throw new IOException("plugin data folder is unavailable");
            }
            store = new ManagedConfigAuthority(df.toPath());
            dataStore = store;
            return store;
        }
    }

    // ---- Plugin API accessors ----

    private Server getServer() { return plugin.getServer(); }
    /**
     * Every getConfig call returns the plugin's current in-memory configuration, so reloadConfig
     * and managed set() calls are seen by all later reads.
     */
    private FileConfiguration getConfig() { return plugin.getConfig(); }
    private Logger getSlf4jLogger() { return plugin.getSLF4JLogger(); }
    private java.util.logging.Logger getJavaLogger() { return plugin.getLogger(); }
    private File getDataFolder() { return plugin.getDataFolder(); }
    private PluginMeta getPluginMeta() { return plugin.getPluginMeta(); }
    private PluginCommand getCommand(String n) { return plugin.getCommand(n); }
    private void saveDefaultConfig() { plugin.saveDefaultConfig(); }
    private void reloadConfig() { plugin.reloadConfig(); }
    private boolean isPluginEnabled() { return plugin.isEnabled(); }

    // ==========================================================
    // Lifecycle
    // ==========================================================

    /** Starts recording; returns false when booting fails. */
    @Override
    public boolean start() {
        // Everything from saveDefaultConfig through listener wiring runs inside this try, so a
        // missing class or a failing server call turns into a logged boot failure and a false
        // result.
        try {
            return enableRecorder();
        } catch (Throwable t) {
            // Contain every boot-time failure so it never propagates into the
            // plugin-enable call as an uncaught throwable.
            try {
                // The inner try covers the case where the logger itself is unusable during boot;
                // start() still returns false.
                getJavaLogger().log(Level.SEVERE,
                    "ReplayCore could not start the modern recorder on this server (boot-time error); "
                    + "recording is DISABLED. [RC-MODERN-BOOT-001]", t);
            } catch (Throwable ignored) {
                // logging itself unavailable — keep containing
            }
            return false;
        }
    }

    private static final int EVENT_QUEUE_CAPACITY = 256;

    private static final int WRITE_QUEUE_CAPACITY = 256;

    /**
     * Created by initWal so crash recovery can write sidecars; initialiseStorage only creates one
     * when initWal did not.
     */
    private UploadSpool uploadSpool;
    /**
     * Fixed once in enableRecorder, then passed to every later segment by createSegmentPipeline;
     * the first segment is built before the list exists and receives it through setTickListeners
     * directly.
     */
    private List<IndexCallback> tickListeners;

    /**
     * Shared between the automatic death-scene capture and the Bukkit EntityCollector, which both
     * use it during a tick.
     */
    private final NearbyEntityCache nearbyEntities = new NearbyEntityCache();
    private ReplayCloudUploader cloudUploader;
    /**
     * Replaced wholesale by applyCloudSettings, which builds a reconfigured client from it; many
     * lambdas read this field again at call time rather than capturing it.
     */
    private ReplayCloudClient cloudClient;
    /**
     * True once managed-configuration polling has started; cleared by every failure path, after
     * which applyManagedConfig retries through retryCachedConfig.
     */
    private volatile boolean cloudActive;
    private String pluginVersion;
    /**
     * True when the authority marker exists on disk or claimAuthority wrote it. While true, cloud
     * capture controls are ignored by applyRuntimeSettings, recording settings come from the
     * plugin config, and managed keys are cleared before each snapshot is applied.
     */
    private volatile boolean authorityClaimed;
    /**
     * Replaced in enableRecorder after the first segment exists; handleCategoryEvent reads its
     * mode to decide whether categories control match rotation.
     */
    private RotationConfig rotationConfig = RotationConfig.defaults();
    /**
     * Central recording switch. Admin force-stop and force-start, cloud capture controls,
     * managed-config failures and the identity listeners all act on it, and each capture tick
     * reads isRecording.
     */
    private final CaptureGate captureGate = new CaptureGate();
    private final PlayerExemptions playerExemptions = new PlayerExemptions();
    /**
     * Shared by the developer API and the Bukkit player snapshot builder and Folia lifecycle, so
     * privacy settings made through the API affect what is captured.
     */
    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();
    /**
     * Starts unconditional; applyCaptureMode swaps in an event-triggered gate. Readers call get()
     * each time, so a swap takes effect on the next capture tick or combat event without
     * re-registering listeners.
     */
    private final AtomicReference<TickGate> captureMode = new AtomicReference<>(TickGate.unconditional());
    private final ReplayStateCache replayStateCache = new ReplayStateCache();
    /**
     * Read later by configureDeathCam to centre the frame feed; it is set once in enableRecorder.
     */
    private volatile Arena activeArena;
    /**
     * World hash attached to sidecars and upload requests; it stays "0" until enableRecorder
     * resolves the arena world.
     */
    private String baselineKey = "0";
    /**
     * Incremented once per scheduled capture tick whether or not anything is recorded; currentTick
     * falls back to it and recordDeathEvent stamps its low bits.
     */
    private volatile long tickCount;
    /**
     * Online player count seen by the last capture tick, read live by the upload configuration's
     * supplier; it stays -1 until the first tick has run.
     */
    private volatile int lastOnlinePlayers = -1;
    private volatile CaptureStrategy captureStrategy = CaptureStrategy.PLAYER_CENTRIC;
    private boolean foliaServer;

    /**
     * Rebuilt in enableRecorder before any segment is created; createSegmentPipeline turns it into
     * each segment's event filter.
     */
    private CombatFidelityConfig combatFidelity = CombatFidelityConfig.defaults();
    /**
     * The sink every listener writes to: CaptureBuffers on Folia, where region threads fan into
     * buffers drained by the global tick, and the coordinator itself on Paper.
     */
    private ModernEventSink activeCapture;

    private boolean enableRecorder() {
        // Runs first so the config reads below find either the user's file or the bundled
        // defaults.
        saveDefaultConfig();
        try {
            // The marker is read before any cloud work because it decides whether local settings
            // are prepared for import and whether cloud capture controls are honoured.
            authorityClaimed = getDataStore().markerPresent();
        } catch (IOException ex) {
            getJavaLogger().log(java.util.logging.Level.SEVERE,
                    "ReplayCore could not verify the Dashboard configuration authority marker. "
                            + "Recording is DISABLED. [RC-CONFIG-AUTHORITY]",
                    ex);
            return false;
        }
        // The scheduler is created before prepareSettingsImport because the import's capability
        // map records foliaServer.
        foliaScheduler = TaskSchedulerFactory.create(getServer());
        foliaServer = foliaScheduler.isRegionized();
        if (!authorityClaimed) {
            prepareSettingsImport();
        }
        if (foliaServer) {
            getSlf4jLogger().info(
                    "ReplayCore: Folia detected; using region-safe capture (GlobalRegionScheduler drain loop, "
                            + "per-entity samplers, concurrent fan-in buffers).");
        }
        // Licensing and registration run before anything is registered with the server, so a false
        // result leaves no listeners, commands or files opened.
        if (!connectCloud()) {
            return false;
        }

        // The WAL must open before initialiseStorage, which waits for its crash recovery and
        // reuses the spool created here.
        initWal();
        // Pools are created before registerReplayCommands, which needs the finalisation pool for
        // direct cloud listing, and before captureBaseline, which serialises chunks on it.
        initFinalisationPools();
        registerReplayCommands();
        registerAdminCommand();

        // Runs after connectCloud so stranded archives from an earlier run can be re-queued on the
        // uploader built there.
        initialiseStorage();

        checkForUpdates();

        // Uses the first loaded world's name as the default arena world; with no worlds loaded the
        // get(0) call throws and start() reports a boot failure.
        Arena arena = resolveArenaRegion();
        activeArena = arena;

        captureStrategy = resolveCaptureStrategy();
        getSlf4jLogger().debug("ReplayCore capture strategy resolved to {}.", captureStrategy);

        // Must be built before the first segment, whose event filter comes from it.
        combatFidelity = buildCombatFidelityConfig();
        if (combatFidelity.isEnabled()) {
            getSlf4jLogger().debug("ReplayCore combat-HD capture tier enabled ({}).", combatFidelity);
        }

        // The world lookup only affects the hash: a missing world still lets recording start, with
        // a name-based key instead of a hash.
        World world = getServer().getWorld(arena.worldName());
        if (world == null) {
            getSlf4jLogger().warn("World '{}' not found at session start; baseline snapshots will be empty.", arena.worldName());
            // Example: world name "my world!" becomes "my_world_"; a blank name or one longer than
            // 128 characters becomes "0".
            baselineKey = sanitiseIdentifier(arena.worldName(), "0");
        } else {
            baselineKey = resolveWorldHash(world);
        }

        // header stays null on Paper, where captureBaseline builds its own; on Folia it is built
        // here and written later once the async arena capture finishes.
        ReplayHeader header = null;
        RotatingCaptureCoordinator.SessionParts parts;
        try {
            // Folia cannot take a synchronous chunk snapshot, so it starts with an empty pipeline;
            // Paper captures the baseline on this thread and serialises it off thread.
            if (foliaServer) {
                header = createSessionHeader(arena);
                parts = createSegmentPipelineFor(arena);
            } else {
                parts = captureBaseline(arena, false);
            }
        } catch (IOException ex) {
            getSlf4jLogger().error("Failed to start recording session: {}", ex.getMessage());
            return false;
        }

        // Built after the first segment exists and before the coordinator; on Folia it is always
        // disabled.
        rotationConfig = buildRotationConfig();
        ActivityGateRequest finaliser = new ActivityGateRequest();
        // The supplier builds each later segment through captureBaseline(arena, true), which
        // refuses to run on Folia; there buildRotationConfig returns a disabled rotation.
        final RotatingCaptureCoordinator recorder = new RotatingCaptureCoordinator(parts,
                () -> captureBaseline(arena, true), finaliser, rotationConfig,
                message -> getSlf4jLogger().info(message),
                message -> getSlf4jLogger().warn(message));
        // From here on clipJobQueue is the shared handle to the live recording; clips, death-cam,
        // match scopes and the API read it at call time.
        clipJobQueue = recorder;

        // The coordinator runs its work through runGuarded, so a segment change caused by that
        // work is reported to open match scopes and the sequence clock.
        recorder.setRunner(this::runGuarded);
        if (rotationConfig.isEnabled()) {
            getSlf4jLogger().debug("ReplayCore session rotation enabled ({}).", rotationConfig);
        }

        CaptureBuffers buffers = null;
        if (foliaServer) {

            final String worldName = arena.worldName();
            // Folia-only bounds on the fan-in buffers and per-tick sampling; defaults are 65,536
            // block and 8,192 event entries, 1,024 players and 20,000 entities.
            int blockQueue = getConfig().getInt("capture.folia-block-queue-capacity", 65_536);
            int eventQueue = getConfig().getInt("capture.folia-event-queue-capacity", 8_192);
            int maxPlayers = getConfig().getInt("capture.max-players-per-tick", 1_024);
            int maxEntities = getConfig().getInt("capture.max-entities-per-tick", 20_000);
            buffers = new CaptureBuffers(recorder,
                    message -> getSlf4jLogger().warn(message),
                    () -> WorldEnvironmentCapture.sample(getServer().getWorld(worldName)),
                    blockQueue, eventQueue, maxPlayers, maxEntities);
            // On Folia listeners write into the buffers, which the global capture tick flushes
            // into the coordinator inside runGuarded.
            activeCapture = buffers;
        } else {
            activeCapture = recorder;
        }

        // Created before the other capture helpers because the death-scene capture, the sculk
        // listener and BlockChangeRecorder all call into it.
        blockChangeListener = new ModernBlockChangeListener(activeCapture, arena, foliaServer, plugin, foliaScheduler);
        getServer().getPluginManager().registerEvents(blockChangeListener, plugin);

        getServer().getPluginManager().registerEvents(
                new AutomaticDeathSceneCapture(activeCapture, blockChangeListener, arena,
                        plugin, foliaScheduler, nearbyEntities, recorder),
                plugin);

        // Loading the class without initialising it tests whether the API exists; when it does
        // not, the exception is logged and only this listener is skipped.
        try {
            // Only registered where the server API has BlockReceiveGameEvent.
            Class.forName("org.bukkit.event.block.BlockReceiveGameEvent", false,
                    plugin.getClass().getClassLoader());
            getServer().getPluginManager().registerEvents(
                    new ModernSculkShriekerListener(blockChangeListener), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernSculkShriekerListener", t);
        }
        // Defaults to "exclude"; the flag is passed to every player-facing listener and the
        // anticheat filter.
        boolean excludeVanished = RecordingFilters.isExcludedMode(getConfig().getString("recording.vanished-players", "exclude"));

        // The privacy section may be absent, in which case a null section is handed to
        // CaptureSettings.fromSection.
        CaptureSettings privacy = CaptureSettings.fromSection(getConfig().getConfigurationSection("privacy"));
        getServer().getPluginManager().registerEvents(
                new ModernCombatListener(activeCapture, arena, privacy, excludeVanished, playerExemptions, foliaServer), plugin);
        // Listeners wrapped in try blocks are optional and skipped individually when their API is
        // missing; the unwrapped registrations instead abort the whole start through start()'s
        // catch.
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernChatListener(activeCapture, arena, privacy, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernChatListener", t);
        }
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernSystemChatListener(activeCapture, privacy, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernSystemChatListener", t);
        }

        getServer().getPluginManager().registerEvents(
                new ModernEntityEventListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        getServer().getPluginManager().registerEvents(
                new ModernGameModeListener(activeCapture, excludeVanished, playerExemptions), plugin);
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernPotionEffectListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernPotionEffectListener", t);
        }
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernMountListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernMountListener", t);
        }

        getServer().getPluginManager().registerEvents(
                new ModernSoundListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        getServer().getPluginManager().registerEvents(
                new ModernAnvilListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);

        getServer().getPluginManager().registerEvents(
                new ModernProjectileAoeListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);

        try {
            getServer().getPluginManager().registerEvents(
                    new ModernEntityPlaceListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernEntityPlaceListener", t);
        }
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernKnockbackListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernKnockbackListener", t);
        }
        // The scoreboard, sidebar, boss-bar and border captures write straight to the coordinator,
        // not through activeCapture, so on Folia they bypass the fan-in buffers.
        ScoreboardRecorder scoreboardRecorder = new ScoreboardRecorder(recorder, excludeVanished, playerExemptions);
        ScoreboardSidebarCapture sidebarCapture = new ScoreboardSidebarCapture(recorder);

        BossBarCapture bossBars = new BossBarCapture(recorder);

        final String arenaWorldName = arena.worldName();
        WorldBorderCapture worldBorder = new WorldBorderCapture(recorder,
                () -> getServer().getWorld(arenaWorldName));

        // PacketEvents is loaded before any packet registrar; each registrar then returns false
        // when initialisation did not happen and its capture stays dormant.
        initPacketEvents();

        registerClientSettingsPacketListener();

        TitleActionBarCapture titleActionBar = new TitleActionBarCapture(recorder, excludeVanished, playerExemptions);
        registerTitleActionBarPacketListener(titleActionBar);

        TitleClearCapture titleClear = new TitleClearCapture(recorder, excludeVanished, playerExemptions);
        registerTitleClearPacketListener(titleClear);

        ScoreboardPacketCapture scoreboardCapture = new ScoreboardPacketCapture(recorder, excludeVanished, playerExemptions);
        registerScoreboardPacketListener(scoreboardCapture);
        getServer().getPluginManager().registerEvents(
                new ModernScoreboardLifecycleListener(scoreboardCapture), plugin);
        // Players already online at boot get their scoreboard recipient state reset and a fresh
        // snapshot, since no join event will arrive for them.
        for (Player online : getServer().getOnlinePlayers()) {
            scoreboardCapture.forgetRecipient(online.getUniqueId());
            scoreboardCapture.captureSnapshot(online);
        }

        MapPacketCapture mapCapture = new MapPacketCapture(recorder, excludeVanished, playerExemptions);
        registerMapPacketListener(mapCapture);

        ModernBossEventPacketCapture bossEventCapture = new ModernBossEventPacketCapture(recorder);
        registerBossEventPacketListener(bossEventCapture);

        // These four captures are ticked by each segment recorder through the shared list.
        tickListeners = Arrays.asList(new IndexCallback[]{bossBars, bossEventCapture, worldBorder, scoreboardCapture});

        // The first segment was built before this list existed, so it receives the listeners here;
        // later segments get them from createSegmentPipeline.
        recorder.getSession().setTickListeners(tickListeners);

        SoundPacketCapture soundCapture = new SoundPacketCapture(recorder, arena);
        registerSoundPacketListener(soundCapture);

        final String chunkWorldName = arena.worldName();
        // When a chunk-resend packet arrives, the recorder asks the block listener to re-read
        // block state, but only while the capture sink is recording.
        BlockChangeRecorder blockRecorder = new BlockChangeRecorder(
                new BlockChangeRecorder.ChunkRereadSink() {
                    @Override public boolean isSinkActive() {
                        return activeCapture.isRecordingActive();
                    }
                    @Override public void rereadBlock(World world, int x, int y, int z) {
                        blockChangeListener.captureBlockAt(world, x, y, z);
                    }
                },
                arena, plugin, foliaScheduler,
                () -> getServer().getWorld(chunkWorldName),
                getConfig().getBoolean("capture.chunk-resend-capture", true));
        // The last constructor argument (capture.chunk-resend-capture, default true) lets
        // chunk-resend capture be switched off.
        registerBlockChangePacketListener(blockRecorder);

        ParticleCapture particleCapture = new ParticleCapture(recorder, arena);
        registerParticlePacketListener(particleCapture);

        try {
            getServer().getPluginManager().registerEvents(
                    new ModernParticleBukkitListener(particleCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernParticleBukkitListener", t);
        }

        TpsSampler tpsSampler = new TpsSampler(recorder, getServer());

        // Animation events feed the presence tracker, which the player snapshots and Folia
        // lifecycle read and the capture tick advances.
        PresenceTracker presence = new PresenceTracker();
        getServer().getPluginManager().registerEvents(new ModernPlayerAnimationListener(presence), plugin);

        getServer().getServicesManager().register(KillReplayApi.class, killReplayRegistry, plugin, ServicePriority.Normal);
        // Template for the clickable kill-replay message handed to the integration manager.
        String killCommandTemplate = getConfig().getString(
                "integrations.kill-replay-message", "[Click to view replay]");

        integrationManager = new ReplayCoreIntegrationManager(
                plugin, activeCapture, getSlf4jLogger(), killReplayRegistry, killCommandTemplate);

        // The anticheat filter is true for exempt players and, when vanished players are excluded,
        // for vanished ones; work is moved onto the server via runNow and UUIDs resolve to online
        // players only.
        integrationManager.configureAnticheat(anticheatConfig(),
                (flag, ref) -> onAnticheatFlag(flag, ref),

                candidate -> playerExemptions.isExempt(candidate.getUniqueId())
                        || (excludeVanished && RecordingFilters.isVanished(candidate)),
                runnable -> foliaScheduler.runNow(plugin, runnable),
                uuid -> uuid == null ? null : getServer().getPlayer(uuid));

        // Integrations activate after the kill-replay service is registered and the anticheat hook
        // configured.
        integrationManager.activateAll();

        startedAt = java.time.Instant.now();
        // The timeline accepts a bookmark only when it is non-null and the capture sink takes it;
        // session, tick and kill-replay lookups read live state through the methods passed here.
        api = StandardReplayCoreApi.builder()
                .timeline(bookmark -> bookmark != null
                        && activeCapture != null
                        && activeCapture.emitBookmark(convertBookmark(bookmark)))
                .currentSession(this::recordingSessionSnapshot)
                .currentTick(this::currentTickOrZero)
                .killReplay(killId -> killReplayRegistry.latestKillReplayWithWebUrl(killId)
                        .map(record -> new uk.co.pridenia.replaycore.api.plugin.KillReplay(
                                record.replayId().toString(), record.command(),
                                record.expiresAtMillis(), record.webUrl())))
                .listenerErrorSink(throwable -> getSlf4jLogger().warn(
                        "A ReplayCore developer-API listener threw; it was isolated.", throwable))
                .subjectPrivacy(subjectPrivacy)
                .build();

        // Registered under both the timeline and full API types, then published through
        // ReplayCoreProvider for callers that do not use the services manager.
        getServer().getServicesManager().register(
                ReplayCoreTimelineApi.class, api.timeline(), plugin, ServicePriority.Normal);
        getServer().getServicesManager().register(
                ReplayCoreApi.class, api, plugin, ServicePriority.Normal);
        api.killReplay().ifPresent(publicKillReplay -> getServer().getServicesManager()
                .register(uk.co.pridenia.replaycore.api.plugin.KillReplayApi.class, publicKillReplay,
                        plugin, ServicePriority.Normal));
        uk.co.pridenia.replaycore.api.plugin.ReplayCoreProvider.set(api);

        // recordingStarted fires only when a session id already exists; on Folia the header is
        // written later, but the session id comes from the recorder, not the header.
        uk.co.pridenia.replaycore.api.plugin.RecordingSession startedSession = recordingSessionSnapshot();
        if (startedSession != null) {
            api.fireRecordingStarted(startedSession);
        }

        // Category rules need the coordinator and cloud uploader, so they start only after both
        // exist.
        initCategoryRules();
        initCaptureConfig();
        // Installs the uploader's error and identity listeners before clips and scopes are built.
        watchServerConnection();
        initDeathCam();
        // Clips need tickWallIndex and the clip API is attached to the facade built above.
        setupClips();
        // Runs after setupClips and the API so match scopes can attach to the facade and read the
        // live session.
        setupNetworkIntegration();
        // Last among the features because it needs both the coordinator and the capture sink.
        startWorldEditCapture(arena);

        if (foliaServer) {
            startFoliaCapture(arena, presence, excludeVanished, buffers,
                    scoreboardRecorder, sidebarCapture, bossBars, bossEventCapture,
                    worldBorder, titleActionBar, titleClear, scoreboardCapture,
                    soundCapture, mapCapture, blockRecorder, particleCapture,
                    tpsSampler);
            // The arena baseline capture starts after the tick loop; recording begins in
            // startRecordingSession when it completes or times out.
            captureArenaChunks(arena, header, parts.getSession());
            getSlf4jLogger().info(
                    "ReplayCore modern recorder enabled (arena={}); assembling the arena baseline "
                            + "asynchronously (region-safe).",
                    arena);
        } else {
            // On Paper the baseline was captured synchronously above, so the tick loop alone
            // starts recording.
            startBukkitCapture(arena, presence, excludeVanished, scoreboardRecorder,
                    sidebarCapture, bossBars, bossEventCapture, worldBorder, titleActionBar,
                    titleClear, scoreboardCapture, soundCapture, mapCapture, blockRecorder,
                    particleCapture, tpsSampler);
            getSlf4jLogger().info("ReplayCore modern recorder started (arena={}).", arena);
        }
        return true;
    }

    private void startBukkitCapture(Arena arena,
                                    PresenceTracker presence,
                                    boolean excludeVanished,
                                    ScoreboardRecorder scoreboardRecorder,
                                    ScoreboardSidebarCapture sidebarCapture,
                                    BossBarCapture bossBars,
                                    ModernBossEventPacketCapture bossEventCapture,
                                    WorldBorderCapture worldBorder,
                                    TitleActionBarCapture titleActionBar,
                                    TitleClearCapture titleClear,
                                    ScoreboardPacketCapture scoreboardCapture,
                                    SoundPacketCapture soundCapture,
                                    MapPacketCapture mapCapture,
                                    BlockChangeRecorder blockRecorder,
                                    ParticleCapture particleCapture,
                                    TpsSampler tpsSampler) {
        // Entities hurt during a tick are added to the current generation set, which the player
        // snapshots and entity collector read before the tick advances it.
        GenerationIntSet generation = new GenerationIntSet();
        getServer().getPluginManager().registerEvents(
                new ModernEntityHurtListener(generation::add), plugin);
        registerCombatGate();
        registerExemptListener();

        PlayerSnapshotBuilder playerSnapshots = new PlayerSnapshotBuilder(
                arena, presence, excludeVanished, playerExemptions, generation, subjectPrivacy);
        EntityCollector collector = new EntityCollector(arena, generation, nearbyEntities);

        // Quit trackers get the particle capture supplier and the live session's state so a
        // quitting player's state can be recorded.
        if (exemptPlayerListener != null) {
            exemptPlayerListener.wireQuitTrackers(
                    playerSnapshots::getParticleCapture, this::currentRecordingState);
        }

        // Defaults to true: with no players online the tick skips snapshot capture.
        PlayersOnlyGate playersOnlyGate = PlayersOnlyGate.ofEnabled(
                getConfig().getBoolean("recording.record-only-when-players-online", true));

        // Runs every tick starting one tick after scheduling; the body below is wrapped so a
        // failure is logged and the next tick still runs.
        periodicTask = foliaScheduler.scheduleRepeating(plugin, () -> {
            // Counted before the try, so tickCount advances on every scheduled tick, including
            // ones that record nothing or fail.
            tickCount++;
            try {
                flushExternalSubject();
                // The pending rotation baseline is advanced even when recording is paused, so a
                // rotation's chunk slices finish regardless of the gates below.
                stepRotationBaseline();
                int onlinePlayers = getServer().getOnlinePlayers().size();
                lastOnlinePlayers = onlinePlayers;
                boolean recording = captureGate.isRecording();
                // Three nested gates: recording on; players online (when required); and for
                // event-triggered mode, an open window. Example: recording on with zero players
                // and the gate enabled gives captureSnapshots false, so the tick only drains
                // scoreboard packets and returns.
                boolean captureSnapshots = recording
                        && !playersOnlyGate.shouldSkip(onlinePlayers);
                boolean captureFullState = captureSnapshots
                        && captureMode.get().isOpen(currentTick());
                // Drained before the early returns, so scoreboard packets are applied every tick
                // but emitted only on ticks where full state is captured.
                scoreboardCapture.drainQueue(captureFullState);
                if (!recording) {

                    return;
                }
                if (!captureSnapshots) {

                    return;
                }
                if (!captureFullState) {

                    return;
                }

                // Weather and time are sampled before the batches so they are recorded together
                // with them.
                clipJobQueue.setServerState(WorldEnvironmentCapture.sample(
                        getServer().getWorld(arena.worldName())));
                // Snapshots are taken on the scheduler thread, but delivery to the recorder goes
                // through runGuarded. recordDeathEvent below then reads the same lists.
                List snapshots = playerSnapshots.snapshot();
                List entities = collector.captureTick();
                // Delivery goes through runGuarded because it may trigger a rotation, which must
                // be reported to match scopes and the sequence clock.
                runGuarded(() -> clipJobQueue.deliverBatches(snapshots, entities));

                scoreboardRecorder.tick();
                sidebarCapture.onTick();
                bossBars.onTick();
                bossEventCapture.flushPending();
                worldBorder.onTick();
                titleActionBar.flush();
                titleClear.flush();
                soundCapture.flush();
                mapCapture.tick();
                blockRecorder.flush();
                particleCapture.flush();
                presence.tick();
                // The generation advances only on full-capture ticks, after the collectors have
                // read it.
                generation.advanceGeneration();
                tpsSampler.sample();
                // The death-cam receives the wall time of each captured tick.
                if (deathCamController != null) {
                    deathCamController.recordTime(System.currentTimeMillis());
                }
                // Death events get the same lists delivered this tick, so markers match what was
                // recorded.
                recordDeathEvent(snapshots, entities);
            } catch (Throwable t) {
                CaptureErrorLog.logError("ModernRecorderRuntime#bukkitCaptureTick", t);
            }
        }, 1L, 1L);
    }

    private void startFoliaCapture(Arena arena, PresenceTracker presence, boolean excludeVanished,
                                   CaptureBuffers buffers,
                                   ScoreboardRecorder scoreboardRecorder,
                                   ScoreboardSidebarCapture sidebarCapture,
                                   BossBarCapture bossBars,
                                   ModernBossEventPacketCapture bossEventCapture,
                                   WorldBorderCapture worldBorder,
                                   TitleActionBarCapture titleActionBar,
                                   TitleClearCapture titleClear,
                                   ScoreboardPacketCapture scoreboardCapture,
                                   SoundPacketCapture soundCapture,
                                   MapPacketCapture mapCapture,
                                   BlockChangeRecorder blockRecorder,
                                   ParticleCapture particleCapture,
                                   TpsSampler tpsSampler) {
        // Folia replaces the generation set with HurtMemory, which the lifecycle samplers read and
        // the tick advances.
        final HurtMemory hurtMemory = new HurtMemory();
        getServer().getPluginManager().registerEvents(
                new ModernEntityHurtListener(hurtMemory), plugin);
        registerCombatGate();
        registerExemptListener();

        // Defaults: sampler margin of 2 chunks around the arena and 3 misses before hysteresis
        // removes a sampler.
        int margin = getConfig().getInt("capture.folia.sampler-margin-chunks", 2);
        int hysteresis = getConfig().getInt("capture.folia.sampler-hysteresis-misses", 3);
        final ArenaGate arenaGate = new ArenaGate(arena, margin, hysteresis);

        foliaLifecycle = new FoliaCaptureLifecycle(plugin, foliaScheduler, arena,
                presence, excludeVanished, hurtMemory, buffers, playerExemptions, arenaGate,
                subjectPrivacy);
        getServer().getPluginManager().registerEvents(foliaLifecycle, plugin);

        if (exemptPlayerListener != null) {
            // No particle capture supplier is given on Folia; quit trackers only get the live
            // session state.
            exemptPlayerListener.wireQuitTrackers(null, this::currentRecordingState);
        }

        PlayersOnlyGate playersOnlyGate = PlayersOnlyGate.ofEnabled(
                getConfig().getBoolean("recording.record-only-when-players-online", true));

        // Players and entities that existed before this plugin enabled are tracked now, since
        // their join and spawn events were missed.
        for (Player online : getServer().getOnlinePlayers()) {
            foliaLifecycle.trackPlayer(online);
        }
        for (World world : getServer().getWorlds()) {
            try {
                for (Entity entity : world.getEntities()) {
                    foliaLifecycle.trackEntity(entity);
                }
            } catch (RuntimeException ex) {

                // A world whose entity list cannot be read is skipped; its entities are picked up
                // on their next chunk load.
                getSlf4jLogger().warn(
                        "ReplayCore: could not sweep pre-existing entities in world {} at enable "
                                + "({}); entities already in loaded chunks are tracked from their "
                                + "next chunk load.",
                        world.getName(), ex.getMessage());
            }
        }

        // Same gates as the Bukkit tick, but with no rotation baseline step, since rotation is
        // disabled on Folia.
        periodicTask = foliaScheduler.scheduleRepeating(plugin, () -> {
            tickCount++;
            try {
                flushExternalSubject();
                int onlinePlayers = getServer().getOnlinePlayers().size();
                lastOnlinePlayers = onlinePlayers;
                boolean recording = captureGate.isRecording();
                boolean captureSnapshots = recording
                        && !playersOnlyGate.shouldSkip(onlinePlayers);
                boolean captureFullState = captureSnapshots
                        && captureMode.get().isOpen(currentTick());
                scoreboardCapture.drainQueue(captureFullState);
                if (!recording) {

                    return;
                }
                if (!captureSnapshots) {

                    return;
                }
                if (!captureFullState) {

                    return;
                }

                // Buffers filled by region threads are drained into the coordinator inside
                // runGuarded.
                runGuarded(buffers::flush);

                scoreboardRecorder.tick();
                sidebarCapture.onTick();
                bossBars.onTick();
                bossEventCapture.flushPending();
                worldBorder.onTick();
                titleActionBar.flush();
                titleClear.flush();
                soundCapture.flush();
                mapCapture.tick();
                blockRecorder.flush();
                particleCapture.flush();
                presence.tick();
                hurtMemory.advanceTick();
                tpsSampler.sample();
                if (deathCamController != null) {
                    deathCamController.recordTime(System.currentTimeMillis());
                }
                // Death markers are built from the batches just flushed from the buffers.
                recordDeathEvent(buffers.getPlayerBatch(), buffers.getEntityBatch());
            } catch (Throwable t) {
                CaptureErrorLog.logError("ModernRecorderRuntime#foliaCaptureTick", t);
            }
        }, 1L, 1L);
    }


    // ---- fields --------------------------------------------------------------------------------

    private BaselineSnapshot pendingRotationBaseline;
    /**
     * The live RotatingCaptureCoordinator, despite its name. Read without a lock by many lambdas
     * and nulled at the end of releaseResources, after which they see no session.
     */
    private RotatingCaptureCoordinator clipJobQueue;
    /**
     * Volatile because listeners on other threads close and clear it. Every clear is conditional
     * (only when the field still holds the coordinator being closed), so a newer coordinator is
     * never dropped by an older one's callback.
     */
    private volatile ManagedConfigCoordinator configCoordinator;

    // ---- packet listeners ----------------------------------------------------------------------

    private void initPacketEvents() {
        try {
            // Loading and init are separate steps; isInitialised tells whether the packet
            // registrars below can hook in.
            PacketEventsBootstrap.load(plugin);
            PacketEventsBootstrap.init();
            if (PacketEventsBootstrap.isInitialised()) {
                getSlf4jLogger().info("ReplayCore: bundled PacketEvents initialised (self-contained packet capture).");
            }
        } catch (Throwable t) {
            // A failure is logged and boot continues; every registrar then reports false and its
            // capture stays dormant.
            CaptureErrorLog.logError("ModernRecorderRuntime#initPacketEvents", t);
        }
    }

    private void registerTitleActionBarPacketListener(TitleActionBarCapture capture) {
        // Each registrar method follows this pattern: true means hooked, false means PacketEvents
        // is not initialised, and a throwable is logged without affecting the other packet
        // captures.
        try {
            if (TitleActionBarPacketRegistrar.register(capture)) {
                getSlf4jLogger().info("ReplayCore: title / action-bar packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; title / action-bar capture is dormant until a PacketEvents bootstrap is present (boss bars + world border are unaffected).");
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerTitleActionBarPacketListener", t);
        }
    }

    private void registerClientSettingsPacketListener() {
        try {
            // Client settings have no capture object; the registrar needs no argument.
            if (ClientSettingsPacketRegistrar.register()) {
                getSlf4jLogger().info("ReplayCore: client-settings packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised; client-settings capture is dormant.");
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerClientSettingsPacketListener", t);
        }
    }

    private void registerScoreboardPacketListener(ScoreboardPacketCapture capture) {
        try {
            if (ScoreboardPacketRegistrar.register(capture)) {
                getSlf4jLogger().info("ReplayCore: per-player scoreboard packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; per-player scoreboard capture is dormant until a PacketEvents bootstrap is present (the whole-server sidebar capture is unaffected).");
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerScoreboardPacketListener", t);
        }
    }

    private void registerMapPacketListener(MapPacketCapture capture) {
        try {
            if (PacketListenerRegistrar.register(capture)) {
                getSlf4jLogger().info("ReplayCore: filled-map packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised; filled-map content capture is dormant.");
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerMapPacketListener", t);
        }
    }

    private void registerSoundPacketListener(SoundPacketCapture capture) {
        try {
            if (SoundPacketRegistrar.register(capture)) {
                getSlf4jLogger().info("ReplayCore: packet sound capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; packet sound capture is dormant until a PacketEvents bootstrap is present (the curated event-derived sound capture is unaffected).");
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerSoundPacketListener", t);
        }
    }

    private void registerBlockChangePacketListener(BlockChangeRecorder capture) {
        try {
            // This registration lets block changes made outside Bukkit events, such as direct
            // world writes, reach the recording.
            if (BlockChangePacketRegistrar.register(capture)) {
                getSlf4jLogger().info("ReplayCore: packet block-change capture registered (PacketEvents); WorldEdit/FAWE and direct block writes are now recorded.");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; packet block-change capture is dormant until a PacketEvents bootstrap is present (the Bukkit-event block capture and the WorldEdit-API hook are unaffected).");
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerBlockChangePacketListener", t);
        }
    }

    private void registerBossEventPacketListener(ModernBossEventPacketCapture capture) {
        try {
            if (BossEventPacketRegistrar.register(capture)) {
                getSlf4jLogger().info("ReplayCore: vanilla boss-bar packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; vanilla boss-bar packet capture is dormant until a PacketEvents bootstrap is present (the keyed-bar registry capture is unaffected).");
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerBossEventPacketListener", t);
        }
    }

    private void registerTitleClearPacketListener(TitleClearCapture capture) {
        try {
            if (TitleClearPacketRegistrar.register(capture)) {
                getSlf4jLogger().info("ReplayCore: title-clear packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; title-clear capture is dormant until a PacketEvents bootstrap is present (the title / action-bar capture is unaffected).");
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerTitleClearPacketListener", t);
        }
    }

    private void registerParticlePacketListener(ParticleCapture capture) {
        try {
            if (ParticlePacketRegistrar.register(capture)) {
                getSlf4jLogger().info("ReplayCore: particle packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; particle capture is dormant until a PacketEvents bootstrap is present.");
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerParticlePacketListener", t);
        }
    }

    // ---- lifecycle -----------------------------------------------------------------------------

    /** Build the WAL with crash recovery. */
    private void initWal() {
        // The WAL lives under wal; recovered segments go to wal/recovered, and rebuilt archives go
        // to recordings next to normal ones.
        Path walRoot = new File(getDataFolder(), "wal").toPath();
        Path recoveredRoot = new File(getDataFolder(), "wal" + File.separator + "recovered").toPath();
        Path recordingsRoot = new File(getDataFolder(), "recordings").toPath();
        // Recovered sessions are rebuilt into archives under the recordings root.
        uploadSpool = new UploadSpool(recordingsRoot, message -> getSlf4jLogger().warn(message));
        // Crash recovery writes rebuilt archives and their sidecars through the same spool
        // initialiseStorage later scans for stranded uploads.
        CrashRecovery crashRecovery = new CrashRecovery(recordingsRoot, uploadSpool, getSlf4jLogger());
        // Segments shorter than the recovery minimum are not rebuilt; opening starts recovery,
        // which initialiseStorage later waits on.
        storage = WriteAheadLog.open(walRoot, new RecoveredSegmentHandler(getSlf4jLogger(), recoveredRoot), crashRecovery, recoveryMinimumDuration());
        getSlf4jLogger().info("ReplayCore WAL durable at {} (crash recovery enabled; recovered recordings are rebuilt into uploadable archives).", walRoot.toAbsolutePath());
    }

    /** Short-recovery guard; a negative setting disables it. */
    private long recoveryMinimumDuration() {
        // Default 10 seconds, giving 10,000 ms; 0 keeps the guard at zero.
        int seconds = getConfig().getInt("recording.recovery.minimum-duration-seconds", 10);
        // Example: -5 logs the warning and returns 0, the same as configuring 0.
        if (seconds < 0) {
            getSlf4jLogger().warn("recording.recovery.minimum-duration-seconds={} is negative; disabling the short-recovery guard.", seconds);
            return 0L;
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Two pools of the same size from {@code finalisePoolSize}: the finalisation pool
     * (non-daemon threads) and the terrain serialise pool (daemon threads, lowered priority).
     */
    private void initFinalisationPools() {
        // Both pools use the same size, derived from the processor count by
        // ModernRecorderPlugin.finalisePoolSize.
        int poolSize = ModernRecorderPlugin.finalisePoolSize(Runtime.getRuntime().availableProcessors());
        AtomicInteger cloudWorker = new AtomicInteger();
        cloudExecutor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "replaycore-modern-finalise-" + cloudWorker.incrementAndGet());
                // Non-daemon so a finalisation in progress can keep the JVM alive; stop() bounds
                // how long it waits for these threads.
                thread.setDaemon(false);
                return thread;
            }
        });
        getSlf4jLogger().debug("ReplayCore finalisation pool sized {} (spec 6.4).", poolSize);
        AtomicInteger terrainWorker = new AtomicInteger();
        executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                // Thread names are numbered from 1 per pool, so workers can be told apart in
                // thread dumps.
                Thread thread = new Thread(task, "replaycore-terrain-modern-" + terrainWorker.incrementAndGet());
                // Daemon with lowered priority, since terrain serialising competes with the server
                // thread and must not hold up JVM exit.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
        getSlf4jLogger().debug("ReplayCore extra-world terrain serialise pool sized {} (P1.1-pt2).", poolSize);
    }

    // ---- session assembly ----------------------------------------------------------------------

    /**
     * Assemble a fresh session header: random session id, the tenant, the MOTD, the game mode,
     * the arena map name (defaulting to the arena's world), the wall-clock start and the
     * ReplayCore version, stamped with the licence.
     */
    private ReplayHeader createSessionHeader(Arena arena) {
        // Each header gets a new random session id. The game mode defaults to "unknown", and a
        // blank map name falls back to the arena world name.
        return new ReplayHeader(
                UUID.randomUUID(),
                resolveTenantId(),
                buildMotd(),
                readRawSetting(readStringSetting("arena.game-mode", "unknown"), "unknown"),
                readRawSetting(readStringSetting("arena.map-name", ""), arena.getWorldName()),
                System.currentTimeMillis(),
                resolvePluginVersion(),
                null)
                .withSegmentIndex(protocolVersionOf(resolveMinecraftVersion()));
    }

    /** Build the segment pipeline (recorder + extra-world capture) for a fresh segment. */
    private RotatingCaptureCoordinator.SessionParts createSegmentPipeline(Arena arena) {
        // A fresh recorder per segment; the shared tick-wall index and WAL are attached only if
        // they already exist.
        SessionRecorder recorder = new SessionRecorder();
        if (tickWallIndex != null) {
            recorder.setTickWallIndex(tickWallIndex);
        }
        if (storage != null) {
            recorder.setWalService(storage);
        }
        // Defaults: radius 6 chunks, 16,384 chunks, 96 MB byte budget for extra-world capture.
        int radius = getConfig().getInt("arena.extra-world-radius-chunks", 6);
        int maxChunks = getConfig().getInt("arena.extra-world-max-chunks", 16384);
        int budgetMb = getConfig().getInt("arena.capture-byte-budget-mb", 96);
        // Folia dispatches loads and captures to region threads; Paper snapshots on the server
        // thread and serialises on the terrain pool.
        ExtraWorldChunkCapture worldCapture = foliaServer
                ? new ExtraWorldChunkCapture(arena, getJavaLogger(),
                        radius, maxChunks, foliaExtraWorldDispatcher(), false, budgetMb)
                : new ExtraWorldChunkCapture(arena, getJavaLogger(),
                        radius, maxChunks, bukkitExtraWorldDispatcher(), true, budgetMb);
        recorder.setListener(worldCapture);
        if (tickListeners != null) {
            recorder.setTickListeners(tickListeners);
        }
        // Each segment's event filter is fixed from the capture gate's state at creation time.
        boolean inEvent = captureGate.evaluate(combatFidelity.isEnabled());
        recorder.setEventFilter(combatFidelity.buildDetector(inEvent));
        return new RotatingCaptureCoordinator.SessionParts(recorder, worldCapture);
    }

    /**
     * Synchronous baseline capture (not on Folia). A rotation budgets the snapshot across
     * ticks; a session start snapshots on the calling thread and serialises off it.
     */
    private RotatingCaptureCoordinator.SessionParts captureBaseline(Arena arena, boolean rotation)
            throws IOException {
        // Fails fast on Folia, where chunk access from this thread is not allowed.
        if (foliaServer) {
            throw new IllegalStateException(
                    "synchronous baseline capture must not run on Folia; this is a recorder wiring bug");
        }
        ReplayHeader header = createSessionHeader(arena);
        RotatingCaptureCoordinator.SessionParts parts = createSegmentPipeline(arena);
        World world = getServer().getWorld(arena.getWorldName());
        // Header first with an empty baseline; the captured chunks are attached afterwards.
        parts.getSession().writeHeader(new ReplayWorld(header, arena, Collections.emptyList()));
        if (rotation) {
            // A snapshot still draining from the previous rotation is completed, not dropped.
            if (pendingRotationBaseline != null) {
                finishRotationBaseline();
            }
            BaselineSnapshot snapshot = BaselineSnapshot.create(
                    parts, header, arena, world);
            // A snapshot with nothing pending is not stored, so stepRotationBaseline has nothing
            // to do and the segment keeps its empty baseline.
            if (snapshot.pendingChunkCount() > 0) {
                pendingRotationBaseline = snapshot;
                getSlf4jLogger().info("ReplayCore rotation: baseline snapshot "
                        + "budgeted across ticks ({} chunk(s), <= {}/tick) so the rotation tick stays "
                        + "single-digit.", snapshot.pendingChunkCount(), SNAPSHOT_CHUNK_SIZE);
            }
            // Categories already active are copied onto the new segment's session id so its
            // archive carries them.
            attachRecordingRules(parts.getSession());
            return parts;
        }
        long captureStart = System.nanoTime();
        // At session start all loaded arena chunks are snapshotted on this thread in one go.
        List<ModernChunkCapture.CapturedChunk> captured = ModernChunkCapture.collectLoadedChunks(world, arena, getJavaLogger());
        // Example: 4,200,000 ns elapsed logs as 4 ms.
        long mainMs = (System.nanoTime() - captureStart) / 1000000L;
        getSlf4jLogger().info("ReplayCore session-start: arena baseline snapshot took {}ms "
                + "on the main thread ({} chunk(s)); NBT serialise runs off the tick thread.", mainMs, captured.size());
        serialiseBaseline(parts, header, arena, captured);
        attachRecordingRules(parts.getSession());
        return parts;
    }

    /**
     * Serialise captured chunks on the finalisation pool and attach them through the
     * scheduler; without a running pool, serialise and attach on the calling thread.
     */
    private void serialiseBaseline(RotatingCaptureCoordinator.SessionParts parts, ReplayHeader header, Arena arena, List<ModernChunkCapture.CapturedChunk> captured) {
        // An empty or null list leaves the segment's empty baseline as it is.
        if (captured == null || captured.isEmpty()) {
            return;
        } else if (cloudExecutor != null && !cloudExecutor.isShutdown()) {
            // The pool converts to replay chunks and the result is attached back on the server
            // through runNow.
            cloudExecutor.execute(() -> {
                try {
                    List<ReplayWorld.ChunkData> chunks = ModernChunkCapture.toReplayChunks(captured, getJavaLogger());
                    foliaScheduler.runNow(plugin, () -> attachBaselineChunks(parts, header, arena, chunks));
                } catch (Throwable t) {
                    getSlf4jLogger().warn("ReplayCore: off-thread rotation baseline serialise failed; the new segment keeps its empty baseline (the per-tick sweep refills terrain): {}: {}", t.getClass().getName(), t.getMessage());
                }
            });
        } else {
            // Without a running pool, conversion and attachment run on the calling thread.
            attachBaselineChunks(parts, header, arena, ModernChunkCapture.toReplayChunks(captured, getJavaLogger()));
            return;
        }
    }

    /**
     * Per-tick step of the pending rotation baseline: snapshots up to 32 chunks, and once
     * none remain hands the result to {@link #serialiseBaseline}. On failure the snapshot
     * is dropped and the segment keeps its empty baseline.
     */
    private void stepRotationBaseline() {
        // Called from the Bukkit tick loop each tick; returns at once when no rotation baseline is
        // pending.
        BaselineSnapshot snapshot = pendingRotationBaseline;
        if (snapshot == null) {
            return;
        }
        try {
            snapshot.serialiseChunks(SNAPSHOT_CHUNK_SIZE, getJavaLogger());
            if (snapshot.pendingChunkCount() == 0) {
                // Cleared before serialiseBaseline so the next tick does not process the same
                // snapshot again.
                pendingRotationBaseline = null;
                serialiseBaseline(snapshot.parts, snapshot.header, snapshot.session, snapshot.serialisedChunks());
                getSlf4jLogger().info("ReplayCore rotation: budgeted baseline snapshot complete ({} chunk(s)); NBT serialise runs off the tick thread.", snapshot.serialisedChunks().size());
            }
        } catch (Throwable t) {
            // Any failure drops the snapshot; the segment keeps the empty baseline written in
            // captureBaseline.
            pendingRotationBaseline = null;
            getSlf4jLogger().warn("ReplayCore: budgeted rotation baseline snapshot failed; the segment keeps its empty baseline (the per-tick sweep refills terrain): {}: {}", t.getClass().getName(), t.getMessage());
        }
    }

    /**
     * Completes the pending rotation baseline synchronously: snapshots the remaining chunks,
     * serialises them and attaches them to the segment.
     */
    private void finishRotationBaseline() {
        BaselineSnapshot snapshot = pendingRotationBaseline;
        if (snapshot == null) {
            return;
        }
        // Cleared before the work so a failure is not retried. Called when a new rotation starts
        // and from releaseResources, so the last segment gets its terrain before finalisation.
        pendingRotationBaseline = null;
        try {
            snapshot.serialiseRemaining(getJavaLogger());
            List<ReplayWorld.ChunkData> chunks = ModernChunkCapture.toReplayChunks(snapshot.serialisedChunks(), getJavaLogger());
            attachBaselineChunks(snapshot.parts, snapshot.header, snapshot.session, chunks);
        } catch (Throwable t) {
            getSlf4jLogger().warn("ReplayCore: force-completing the rotation baseline failed; the segment keeps its empty baseline (the per-tick sweep refills terrain): {}: {}", t.getClass().getName(), t.getMessage());
        }
    }

    /** Attach a serialised baseline to the new segment. */
    private void attachBaselineChunks(RotatingCaptureCoordinator.SessionParts parts, ReplayHeader header, Arena arena, List<ReplayWorld.ChunkData> chunks) {
        // Replaces the baseline written with the header, then lets the extra-world capture update
        // its view of the main world from the same chunks.
        parts.getSession().replaceSnapshot(new ReplayWorld(header, arena, chunks));
        if (parts.getWorldCapture() != null) {
            parts.getWorldCapture().restoreMainWorld(chunks);
        }
        getSlf4jLogger().info("ReplayCore rotation: attached {} chunk(s) to the new segment baseline (serialised off the tick thread).", chunks.size());
    }

    /**
     * A rotation baseline whose loaded arena chunks are snapshotted a slice at a time.
     */
    static final class BaselineSnapshot {

        /**
         * Fields read by stepRotationBaseline and finishRotationBaseline to attach the result;
         * session holds the arena, not a session.
         */
        final RotatingCaptureCoordinator.SessionParts parts;
        final ReplayHeader header;
        final Arena session;
        private final World world;
        private final int[] chunkXs;
        private final int[] chunkZs;
        /**
         * Index into the coordinate arrays of the next chunk to snapshot; it only grows.
         */
        private int cursor;
        private final List<ModernChunkCapture.CapturedChunk> chunks = new ArrayList<>();

        private BaselineSnapshot(
                RotatingCaptureCoordinator.SessionParts parts,
                ReplayHeader header,
                Arena session,
                World world,
                int[] chunkXs,
                int[] chunkZs) {
            this.parts = parts;
            this.header = header;
            this.session = session;
            this.world = world;
            this.chunkXs = chunkXs;
            this.chunkZs = chunkZs;
        }

        /** Collect the coordinates of the loaded chunks inside the arena's chunk bounds. */
        static BaselineSnapshot create(
                RotatingCaptureCoordinator.SessionParts parts,
                ReplayHeader header,
                Arena arena,
                World world) {
            // A missing world gives an empty snapshot, so pendingChunkCount is 0 and nothing is
            // deferred.
            if (world == null) {
                return new BaselineSnapshot(parts, header, arena, null, new int[0], new int[0]);
            }
            Chunk[] loaded;
            try {
                // A failure reading loaded chunks is treated as none loaded.
                loaded = world.getLoadedChunks();
            } catch (Throwable t) {
                loaded = null;
            }
            if (loaded == null || loaded.length == 0) {
                return new BaselineSnapshot(parts, header, arena, world, new int[0], new int[0]);
            }
            int minChunkX = arena.getMinChunkX(), maxChunkX = arena.getMaxChunkX();
            int minChunkZ = arena.getMinChunkZ(), maxChunkZ = arena.getMaxChunkZ();
            int[] xs = new int[loaded.length];
            int[] zs = new int[loaded.length];
            int n = 0;
            for (Chunk chunk : loaded) {
                int cx = chunk.getX(), cz = chunk.getZ();
                // Chunk bounds are inclusive. Example: with X bounds -2..2, chunk x=3 is skipped
                // and x=2 is kept.
                if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ) {
                    continue;
                }
                xs[n] = cx;
                zs[n] = cz;
                n++;
            }
            // The arrays were sized for all loaded chunks and are trimmed to the n kept.
            return new BaselineSnapshot(parts, header, arena, world, Arrays.copyOf(xs, n), Arrays.copyOf(zs, n));
        }

        int pendingChunkCount() {
            return chunkXs.length - cursor;
        }

        /** Snapshot the next {@code maxChunks} (at least one) pending chunks that are still loaded. */
        void serialiseChunks(int maxChunks, java.util.logging.Logger logger) {
            // Without a world the cursor jumps to the end, so the snapshot counts as finished with
            // no chunks.
            if (world == null) {
                cursor = chunkXs.length;
                return;
            }
            // At least one chunk is taken per call. Example: cursor 30, max 32, 40 coordinates
            // gives end 40, so the last ten are processed.
            int end = Math.min(cursor + Math.max(1, maxChunks), chunkXs.length);
            for (; cursor < end; cursor++) {
                int cx = chunkXs[cursor], cz = chunkZs[cursor];
                // A chunk unloaded since coordinates were collected is skipped but still counts as
                // processed.
                if (!world.isChunkLoaded(cx, cz)) {
                    continue;
                }
                ModernChunkCapture.CapturedChunk slot = ModernChunkCapture.snapshotChunk(world.getChunkAt(cx, cz), cx, cz, logger);
                if (slot != null) {
                    chunks.add(slot);
                }
            }
        }

        /** Snapshot all remaining chunks in one pass. */
        void serialiseRemaining(java.util.logging.Logger logger) {
            // With nothing left, the call still runs but its loop is empty, since end equals the
            // length.
            serialiseChunks(chunkXs.length - cursor, logger);
        }

        List<ModernChunkCapture.CapturedChunk> serialisedChunks() {
            return chunks;
        }
    }

    private RotatingCaptureCoordinator.SessionParts createSegmentPipelineFor(Arena arena) {
        return createSegmentPipeline(arena);
    }

    /**
     * Capture the arena chunks into the baseline before recording starts; recording starts
     * when the capture completes or times out.
     */
    private void captureArenaChunks(Arena arena, ReplayHeader sessionHeader, SessionRecorder recorder) {
        // With no world, recording starts at once with an empty baseline.
        World world = getServer().getWorld(arena.getWorldName());
        if (world == null) {
            // No world: start with an empty baseline.
            startRecordingSession(recorder, sessionHeader, arena, Collections.emptyList());
            return;
        }
        int[] bounds = arenaChunkBounds(world, arena);
        // BaselineCapture loads each arena chunk with requestArenaChunkAsync and captures it with
        // ModernChunkCapture, then reports counts and chunks to the callback.
        captureHandler = new BaselineCapture(
                plugin, foliaScheduler, world,
                bounds[0], bounds[1], bounds[2], bounds[3],
                600L,
                (cx, cz) -> requestArenaChunkAsync(world, cx, cz),
                (chunk, cx, cz) -> ModernChunkCapture.captureChunk(chunk, cx, cz, getJavaLogger()), getJavaLogger());
        captureHandler.start(result -> {
            // The handle is cleared first so releaseResources does not cancel a capture that
            // already finished.
            captureHandler = null;
            getJavaLogger().info("ReplayCore chunk capture: " + result.getSerialisedCount() + " arena chunks loaded, "
                    + result.getChunks().size() + " serialised, " + result.getFailedCount() + " serialise failures."
                    + (result.isDegraded() ? " DEGRADED: timed out with " + result.getMissingChunks() + " chunk(s) unresolved." : ""));
            // Recording starts with whatever chunks were captured, even a partial set after a
            // timeout.
            startRecordingSession(recorder, sessionHeader, arena, result.getChunks());
        });
    }

    /**
     * Arena chunk bounds: the configured extent, or for an unbounded arena the bounding box
     * of the loaded chunks, falling back to a square of radius 6 chunks around spawn.
     */
    private int[] arenaChunkBounds(World world, Arena arena) {
        // A bounded arena uses its configured chunk extent directly.
        if (!arena.isUnbounded()) {
            return new int[]{ arena.getMinChunkX(), arena.getMaxChunkX(), arena.getMinChunkZ(), arena.getMaxChunkZ() };
        }
        try {
            Chunk[] loaded = world.getLoadedChunks();
            // For an unbounded arena the box spans all loaded chunks.
            if (loaded != null && loaded.length > 0) {
                int minCx = Integer.MAX_VALUE, maxCx = Integer.MIN_VALUE;
                int minCz = Integer.MAX_VALUE, maxCz = Integer.MIN_VALUE;
                for (Chunk chunk : loaded) {
                    if (chunk.getX() < minCx) {
                        minCx = chunk.getX();
                    }
                    if (chunk.getX() > maxCx) {
                        maxCx = chunk.getX();
                    }
                    if (chunk.getZ() < minCz) {
                        minCz = chunk.getZ();
                    }
                    if (chunk.getZ() > maxCz) {
                        maxCz = chunk.getZ();
                    }
                }
                return new int[]{ minCx, maxCx, minCz, maxCz };
            }
        } catch (Throwable ignored) {
        }
        // Fallback when no chunks are loaded or reading them failed. Example: spawn at block x
        // 100, z -40 is chunk 6, -3, giving bounds x 0..12 and z -9..3.
        Location spawn = world.getSpawnLocation();
        int cx = spawn.getBlockX() >> 4, cz = spawn.getBlockZ() >> 4, r = 6;
        return new int[]{ cx - r, cx + r, cz - r, cz + r };
    }

	/**
	 * Rebuilt by connectCloud and applyCloudSettings; initialiseStorage hands the version current
	 * at that time to the retention sweeper.
	 */
	private RetentionConfig settings = RetentionConfig.createDefault();
	private CategoryPoller categoryPoller;
	private DeathCamRecorder deathCamController;
	private DeathCamPoller deathCamState;
	private ReplayUploadConfig cloudSettings;

	private ReplayUploadConfig activeCloudSettings;
	/**
	 * True when cloud registration reports an active server, or after verifyServerIdentity. It
	 * decides whether managed configuration is fetched live and whether the identity listener is
	 * installed.
	 */
	private volatile boolean captureConfigLoaded;

	/**
	 * Stores the last-known-good server registration; verifyServerIdentity compares new identities
	 * against it.
	 */
	private ConfigStateStore compressor;
	/**
	 * Set by connectCloud to the tenant id; verifyServerIdentity passes it to applyManagedConfig
	 * as its first argument.
	 */
	private String managedConfigTarget;
	private ConfigCredentialStore archiveWriter;

	private void startRecordingSession(
		SessionRecorder recorder,
		ReplayHeader header,
		Arena arena,
		List<ReplayWorld.ChunkData> chunks
	) {
		// This is the point where the Folia recording begins: the header and baseline are written
		// together.
		getSlf4jLogger().info("Captured {} arena chunk(s) for baseline snapshot.", chunks.size());
		try {
			// An IOException here leaves the session without its header; the failure is logged and
			// no exception reaches the caller.
			recorder.writeHeader(new ReplayWorld(header, arena, chunks));
		} catch (IOException e) {
			getSlf4jLogger().error("Failed to start recording session: {}", e.getMessage());
			return;
		}

		getSlf4jLogger().info("ReplayCore modern recorder started (arena={}).", arena);
	}

	private RotationConfig buildRotationConfig() {
		// Defaults: enabled, threshold mode, 30 minutes, 200 MB.
		boolean enabled = getConfig().getBoolean("recording.rotation.enabled", true);
		if (enabled && foliaServer) {
			// Rotation is not supported on Folia: one archive per uptime, finalised on shutdown.
			getSlf4jLogger()
				.info(
				"ReplayCore: recording.rotation is not supported on Folia in v1; rotation disabled (one archive per uptime, finalised on shutdown)."
			);
			// Folia always gets a disabled rotation, whatever the config says.
			return RotationConfig.disabled();
		}
		return RotationConfig
			.parse(
				enabled,
				getConfig().getString("recording.rotation.mode", "threshold"),
				getConfig().getInt("recording.rotation.max-duration-minutes", 30),
				getConfig().getInt("recording.rotation.max-size-mb", 200),
				s -> getSlf4jLogger().warn(s)
			);
	}

	/**
	 * Builds the local recordings retention policy from {@code recording.retention.*}.
	 * When the section is absent, {@link RetentionConfig#createDefault()} is returned.
	 */
	private RetentionConfig buildRetentionConfig() {
		// Without the section, built-in defaults apply; with it, missing keys use the defaults
		// shown (10 GB, 14 days, no file cap).
		if (!getConfig().isConfigurationSection("recording.retention")) {
			return RetentionConfig.createDefault();
		}
		return RetentionConfig
			.create(
				getConfig().getBoolean("recording.retention.enabled", true),
				getConfig().getInt("recording.retention.max-files", 0),
				getConfig().getInt("recording.retention.max-gb", 10),
				getConfig().getInt("recording.retention.max-age-days", 14),
				getConfig().getBoolean("recording.retention.delete-after-upload", true),
				s -> getSlf4jLogger().warn(s)
			);
	}

	private void initialiseStorage() {
		Path dir = new File(getDataFolder(), "recordings").toPath();

		// Reuses the spool from initWal; creates one only if that did not run.
		if (uploadSpool == null) {
			uploadSpool = new UploadSpool(dir, s -> getSlf4jLogger().warn(s));
		}
		// Give WAL crash recovery a bounded wait before the recordings folder is scanned.
		if (storage != null && !storage.awaitStarted(15000L, TimeUnit.MILLISECONDS)) {
			getSlf4jLogger()
				.warn(
					"ReplayCore crash recovery did not finish within {} ms; any recovered recording "
						+ "it writes afterwards is re-enqueued on the next start.",
					15000L
				);
		}

		// Start the retention sweeper, telling it which archives are still queued for upload.
		ReplayCloudUploader uploader = cloudUploader;
		// The checker captures the uploader present now and asks it whether an archive is queued,
		// so the sweeper does not delete files awaiting upload.
		RecordingRetentionSweeper.InFlightChecker uploadesInFlight = p -> uploader != null && uploader.isQueued(p);
		retentionSweeper = new RecordingRetentionSweeper(
			dir,
			settings,
			uploadesInFlight,
			s -> getSlf4jLogger().info(s),
			s -> getSlf4jLogger().warn(s)
		);
		retentionSweeper.start();
		if (settings.isEnabled()) {
			getSlf4jLogger().debug("ReplayCore recordings retention enabled ({}).", settings);
		}

		// Re-enqueue for cloud upload any recording a previous run left on disk without uploading it;
		// only the archives actually enqueued are counted.
		if (cloudUploader != null) {
			int reEnqueued = 0;
			// Stranded archives are those whose sidecar shows no completed upload; only ones the
			// uploader accepts are counted.
			for (UploadSpool.SidecarRecord stranded : uploadSpool.findStrandedUploads()) {
				if (
					cloudUploader
						.enqueueArchive(
							stranded.getPath(),
							stranded.getDurationMillis(),
							stranded.getPlayerCount(),
							stranded.getWorldHash(),
							stranded.getParticipants(),
							stranded.getCategories()
						)
				) {
					reEnqueued++;
				}
			}
			if (reEnqueued > 0) {
				getSlf4jLogger()
					.info(
						"ReplayCore re-enqueued {} stranded recording(s) for cloud upload from a previous run.",
						reEnqueued
					);
			}
		}
	}

	/**
	 * Builds the combat-fidelity settings from {@code recording.combat-fidelity.*}. An absent
	 * section yields {@link CombatFidelityConfig#defaults()}.
	 */
	private CombatFidelityConfig buildCombatFidelityConfig() {
		// Without the section, the defaults apply; with it, combat fidelity is off unless enabled,
		// with an 8-second window and importance thresholds of 500 and 200.
		if (!getConfig().isConfigurationSection("recording.combat-fidelity")) {
			return CombatFidelityConfig.defaults();
		}
		return CombatFidelityConfig
			.fromSettings(
				getConfig().getBoolean("recording.combat-fidelity.enabled", false),
				getConfig().getInt("recording.combat-fidelity.duration-seconds", 8),
				getConfig().getInt("recording.combat-fidelity.combat-min-importance", 500),
				getConfig().getInt("recording.combat-fidelity.idle-min-importance", 200),
				s -> getSlf4jLogger().warn(s)
			);
	}

	@Override
	public void stop() {
		// Set first so the uploader and identity listeners ignore anything that fires while
		// shutting down.
		booted = true;
		// Example: the default 90 seconds sets the deadline 90 s from now; everything after spends
		// from it.
		lastFlushTime = System.nanoTime() + TimeUnit.SECONDS.toNanos(shutdownTimeoutSeconds());

		// Publish the external-subject shutdown records while the current recording is still referenced.
		try {
			// Shutdown records go out first, while the coordinator still points at the live
			// session whose tick they are stamped with.
			ExternalSubjectRuntime sink = externalSubjects;
			RotatingCaptureCoordinator queue = clipJobQueue;
			SessionRecorder sessionRecorder = queue == null ? null : queue.getSession();
			if (sink != null && sessionRecorder != null) {
				ExternalSubjectPublishResult shutdownRecords = sink.closeRecording(
					sessionRecorder.currentTick()
				);
				// Both accepted and duplicate count as success, so a repeated shutdown publish is
				// not logged as a failure.
				if (
					shutdownRecords != ExternalSubjectPublishResult.ACCEPTED
						&& shutdownRecords != ExternalSubjectPublishResult.DUPLICATE
				) {
					getSlf4jLogger()
						.warn("ReplayCore external-subject shutdown records were not accepted: {}", shutdownRecords);
				}
			}
		} catch (Throwable t) {
			CaptureErrorLog.logError("ModernRecorderRuntime#stop:externalSubjects", t);
		}

		// Let pending death-camera work drain, bounded by the remaining shutdown budget and five seconds.
		try {
			DeathCamBukkitListener death = deathCamListener;
			if (death != null) {
				// Death-cam work gets at most five seconds, or less when the budget is nearly
				// spent.
				death.drainPending(Math.min(remainingShutdownMillis(), TimeUnit.SECONDS.toMillis(5L)));
			}
		} catch (Throwable t) {
			CaptureErrorLog.logError("ModernRecorderRuntime#stop:deathCamDrain", t);
		}

		StandardReplayCoreApi api = this.api;
		// The session snapshot is taken before releaseResources, which nulls clipJobQueue;
		// afterwards the snapshot would be null and no stopped event could fire.
		uk.co.pridenia.replaycore.api.plugin.RecordingSession session = api == null ? null : recordingSessionSnapshot();
		try {
			releaseResources();
		} catch (Throwable t) {
			CaptureErrorLog.logError("ModernRecorderRuntime#stop", t);
		} finally {
			// Every cleanup step runs even if resource teardown failed, each isolated from the others.
			try {
				if (api != null) {
					if (session != null) {
						// Listeners learn of the stop before the provider is cleared, so they can
						// still reach the API during the callback.
						api.fireRecordingStopped(session);
					}
					ReplayCoreProvider.clear();
					this.api = null;
				}
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:devApi", t);
			}
			try {
				if (integrationManager != null) {
					integrationManager.shutdownAll();
					integrationManager = null;
				}
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:integrationManager.shutdownAll", t);
			}
			try {
				if (clipJobs != null) {
					// The clip job queue gets five seconds; then clip state is dropped and the
					// shared tick-wall index cleared.
					clipJobs.shutdown(TimeUnit.SECONDS.toMillis(5));
					clipJobs = null;
				}
				clipCommand = null;
				if (tickWallIndex != null) {
					tickWallIndex.clear();
				}
				clipMarkers = null;
				clipCooldowns = null;
				joinTimes.clear();
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:clipJobQueue.shutdown", t);
			}
			// Terminate PacketEvents once the recorder's resources have been released.
			try {
				PacketEventsBootstrap.terminate();
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:PacketEventsBootstrap.terminate", t);
			}
			// Drain the finalisation workers before closing the uploader and the WAL.
			try {
				// Finalisation workers are drained before the uploader closes because a worker
				// enqueues its archive on the uploader.
				shutdownFinaliseExecutor();
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:shutdownFinaliseExecutor", t);
			}

			// Close the cloud uploader before the WAL is shut down.
			try {
				// Closed before the WAL, after all finalisation workers have enqueued their
				// archives.
				if (cloudUploader != null) {
					cloudUploader.close();
					cloudUploader = null;
				}
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:cloudUploader.close", t);
			}
			try {
				if (storage != null) {
					// The field is cleared before shutdown, so a later finalisation captures null
					// and skips the WAL commit.
					WriteAheadLog host = storage;
					storage = null;
					// The WAL gets at least 5 seconds even when the budget is already spent;
					// progress arrives in milliseconds and is logged in whole seconds.
					if (!host.shutdown(Math.max(5_000L, remainingShutdownMillis()), elapsed -> {
						getSlf4jLogger()
							.info("ReplayCore shutdown: WAL writer still draining after {}s...", elapsed / 1_000L);
					})) {
						getSlf4jLogger()
							.warn(
								"ReplayCore shutdown: the WAL writer did not finish its final drain within the shutdown budget; any unfinished recording is recovered on the next start (no data is lost)."
							);
					} else {
						getSlf4jLogger()
							.info(
								"ReplayCore shutdown complete: recordings finalised and the WAL is clean (no crash recovery needed on the next start)."
							);
					}
				}
			} catch (Throwable t) {
				CaptureErrorLog.logError("ModernRecorderRuntime#stop:walService.close", t);
			}
		}
	}

	/**
	 * The shutdown budget in seconds, read from {@code recording.shutdown.finalise-timeout-seconds}
	 * (default 90) and clamped to [5, 600]. The finalisation drain and the WAL shutdown in
	 * {@link #stop()} share this one budget.
	 */
	private int shutdownTimeoutSeconds() {
		// A malformed value falls back to 90 seconds.
		int configured;
		try {
			configured = getConfig()
				.getInt("recording.shutdown.finalise-timeout-seconds", 90);
		} catch (RuntimeException malformed) {
			configured = 90;
		}
		// Example: 3 logs a warning and returns 5; 1,000 returns 600.
		if (configured < 5) {
			getSlf4jLogger()
				.warn(
					"recording.shutdown.finalise-timeout-seconds={} is below the minimum; using {}s.",
					configured,
					5
				);
			return 5;
		}
		if (configured > 600) {
			getSlf4jLogger()
				.warn(
					"recording.shutdown.finalise-timeout-seconds={} is above the maximum; using {}s.",
					configured,
					600
				);
			return 600;
		}
		return configured;
	}

	/**
	 * The milliseconds left until the {@link #lastFlushTime} shutdown deadline; never negative.
	 */
	private long remainingShutdownMillis() {
		// Never negative; once the deadline has passed it returns 0, which callers treat as no
		// time left.
		return Math.max(0L, TimeUnit.NANOSECONDS.toMillis(lastFlushTime - System.nanoTime()));
	}

	/**
	 * Tears down every per-recording resource owned by this runtime and finalises the recording
	 * that is still open.
	 */
	private void releaseResources() {

		// Cancelled first so a Folia baseline capture cannot start a session during teardown.
		if (captureHandler != null) {
			captureHandler.cancel();
			captureHandler = null;
		}

		// Cancelled before the open recording is finalised, so no capture tick delivers into it
		// after finalisation starts.
		if (periodicTask != null) {
			periodicTask.cancel();
			periodicTask = null;
		}

		// A budgeted rotation baseline still pending is finished now so the final segment has its
		// terrain.
		finishRotationBaseline();

		// On Folia, wait until the global-region tasks queued before shutdown have run.
		if (foliaServer && foliaScheduler != null) {
			// Waits for global-region tasks queued before this point, including a last capture
			// tick, before finalising.
			awaitFoliaDisableFence();
		}
		if (foliaLifecycle != null) {
			foliaLifecycle.shutdownTasks();
			foliaLifecycle = null;
		}
		if (retentionSweeper != null) {
			retentionSweeper.close();
			retentionSweeper = null;
		}
		// Closing the managed-configuration coordinator and pollers stops callbacks that would
		// otherwise rebuild cloud state during shutdown.
		if (configCoordinator != null) {
			configCoordinator.close();
			configCoordinator = null;
		}

		if (categoryPoller != null) {
			categoryPoller.close();
			categoryPoller = null;
		}

		if (captureConfigRefresher != null) {
			captureConfigRefresher.close();
			captureConfigRefresher = null;
		}

		if (deathCamState != null) {
			deathCamState.close();
			deathCamState = null;
		}
		// The death-cam controller is stopped but the field keeps its reference.
		if (deathCamController != null) {
			deathCamController.stop();
		}

		if (matchScopes != null) {
			matchScopes.close();
			matchScopes = null;
		}

		if (operationOutbox != null) {
			operationOutbox.close();
			operationOutbox = null;
		}

		if (catalogClient != null) {
			catalogClient.close();
			catalogClient = null;
		}

		if (schematicCapture != null) {
			try {
				schematicCapture.detach();
			} catch (RuntimeException | NoClassDefFoundError e) {
				getSlf4jLogger().warn("Failed to unregister WorldEdit capture hook: {}", e.getMessage());
			}

			schematicCapture = null;
		}

		if (replaysGui != null) {
			try {
				replaysGui.unregister();
			} catch (RuntimeException e) {
				getSlf4jLogger().warn("Failed to unregister replays GUI handler: {}", e.getMessage());
			}

			replaysGui = null;
		}

		// Only an open recording is finalised; a closed one has already gone through
		// finaliseSession.
		RecordingSession openRecording = clipJobQueue != null
			? clipJobQueue.getStartedRecording()
			: null;
		if (openRecording != null && openRecording.isOpen()) {
			// captureJoin runs before the final flush; flushRecording then blocks until the
			// archive is written or the budget runs out.
			clipJobQueue.captureJoin();
			flushRecording(openRecording, true);
		}

		// Cleared last so every lambda reading it sees no session once finalisation has started.
		clipJobQueue = null;
	}

	/**
	 * Drains both finalisation executors within the remaining shutdown budget and forces them
	 * down when it runs out.
	 */
	private void shutdownFinaliseExecutor() {
		// The terrain pool is drained first, since it only serialises extra-world chunks.
		if (executor != null) {
			executor.shutdown();
			try {
				// Bounded by the remaining budget and 25 seconds; a worker still running then is interrupted.
				if (!executor.awaitTermination(Math.min(25_000L, Math.max(1L, remainingShutdownMillis())), TimeUnit.MILLISECONDS)) {
					executor.shutdownNow();
				}
			} catch (InterruptedException e) {
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}

			executor = null;
		}
		ExecutorService uploads = cloudExecutor;
		if (uploads == null) {
			return;
		}
		// The finalisation pool is waited on in slices of at most 5 seconds against the shared
		// deadline, logging progress after each slice.
		uploads.shutdown();
		// Wait in slices against the shared shutdown deadline, logging progress after each unfinished slice.
		long started = System.nanoTime();
		boolean drained = false;
		try {
			while (true) {
				// Re-derived each slice so this wait and the WAL shutdown spend one budget
				long remaining = remainingShutdownMillis();
				if (remaining <= 0L) {
					break;
				}
				drained = uploads.awaitTermination(Math.min(5_000L, remaining), TimeUnit.MILLISECONDS);
				if (drained) {
					break;
				}
				getSlf4jLogger()
					.info(
						"ReplayCore shutdown: finalisation pool still draining after {}s...",
						java.util.concurrent.TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started)
					);
			}
			if (!drained) {
				getSlf4jLogger()
					.warn(
						"ReplayCore finalisation pool did not drain within the shutdown budget "
							+ "(recording.shutdown.finalise-timeout-seconds); outstanding archives "
							+ "remain on local disk for the startup rescan."
					);
				// Forcing shutdown interrupts workers; archives not finished stay on disk with
				// their WAL segments for the next start.
				uploads.shutdownNow();
			}
		} catch (InterruptedException e) {
			uploads.shutdownNow();
			Thread.currentThread().interrupt();
		}
		cloudExecutor = null;
	}

	/**
	 * Waits up to two seconds for a no-op scheduled on the Folia global region to run, so the
	 * tasks queued there before it have run too.
	 */
	private void awaitFoliaDisableFence() {
		// The latch counts down only when the scheduled no-op runs on the global region, which
		// happens after the tasks queued before it.
		CountDownLatch fence = new CountDownLatch(1);
		try {
			// Scheduling can fail while the server shuts down; then finalisation proceeds without
			// waiting.
			foliaScheduler.runNow(plugin, fence::countDown);
		} catch (RuntimeException e) {
			getSlf4jLogger()
				.warn("ReplayCore: could not schedule the Folia disable fence ({}); proceeding to finalise.", e.getMessage());
			return;
		}
		try {
			if (!fence.await(2000L, TimeUnit.MILLISECONDS)) {
				getSlf4jLogger()
					.warn(
						"ReplayCore: Folia global-region drain did not quiesce within {} ms; finalising anyway.",
						2000L
					);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Finalises the recording with a no-op follow-up action.
	 */
	private boolean flushRecording(RecordingSession queue, boolean manualClip) {
		// The boolean is passed through as finaliseSession's blocking flag; releaseResources
		// passes true, so shutdown waits for the archive.
		return finaliseSession(
			queue,
			manualClip,
			new Runnable() {
				@Override
				public void run() {}
			}
		);
	}

    /**
     * Shared with ExemptPlayerListener; resolveEntries reads it to flag staff in each archive's
     * player list.
     */
    private final StaffRegistry staffRegistry = new StaffRegistry();

    /**
     * Writes a session's archive, queues it for cloud upload and releases its WAL segment. The
     * segment is released only once the archive is flushed to disk and, when cloud upload is on,
     * the local archive writer has stored it as well.
     */
    private boolean finaliseSession(RecordingSession recordingSession, boolean blockingShutdown, Runnable runnable) {
        // A session without an id cannot be named on disk; it is closed and true is returned so
        // the caller moves on, and its WAL segment stays for recovery.
        UUID uuid = recordingSession.getSessionId();
        if (uuid == null) {
            this.getSlf4jLogger().warn("Cannot finalise a session with no replay id; retaining its WAL for recovery.");
            recordingSession.close();
            return true;
        }
        File recordingsDir = new File(this.getDataFolder(), "recordings");
        // A failure to create the directory is only logged; the archive write below then fails and
        // is reported there.
        if (!recordingsDir.exists() && !recordingsDir.mkdirs()) {
            this.getSlf4jLogger().warn("Could not create recordings directory.");
        }
        File archiveFile = new File(recordingsDir, uuid + ".replaycore");
        // Player entries and the WAL handle are taken on the calling thread, so a later rotation
        // or shutdown does not change what this archive uses.
        List<ArchivePlayer> resolved = this.resolveEntries(recordingSession.getEntries());
        WriteAheadLog receipt = this.storage;
        Runnable writeArchive = () -> {
            // The session's categories are removed here, so pendingEvents shrinks as sessions
            // finalise and each category list is used once.
            List<CategoryDescriptor> categories = this.pendingEvents.remove(uuid);
            boolean bl = false;
            try {
                // Ticks are converted at 50 ms each. Example: 1,200 ticks gives 60,000 ms; a
                // negative product becomes 0.
                long l = Math.max(0L, recordingSession.getDurationTicks() * 50L);
                int segmentCount = recordingSession.getSegmentCount();
                boolean flushed = AtomicArchiveWriter.writeAtomically(archiveFile, recordingSession::writeTo);
                // Set once the archive exists on disk; failures after this point do not close the
                // session, since the archive is already written.
                bl = true;
                this.getSlf4jLogger().info("Recording written to {}", archiveFile.getAbsolutePath());
                boolean storedLocally = false;
                if (cloudUploader != null) {
                    if (uploadSpool != null) {
                        // The sidecar is written before the enqueue, so a crash after this point
                        // leaves a record that initialiseStorage can find as stranded.
                        storedLocally = uploadSpool.writeSidecarWithCategories(archiveFile.toPath(), l, segmentCount, this.baselineKey, resolved, categories);
                    }
                    if (cloudUploader.enqueueArchive(archiveFile.toPath(), l, segmentCount, this.baselineKey, resolved, categories)) {
                        this.getSlf4jLogger().info("Recording queued for ReplayCore cloud upload.");
                        // During a blocking shutdown the uploader is given up to 18 seconds after
                        // the enqueue.
                        if (blockingShutdown) {
                            this.cloudUploader.shutdown(Duration.ofMillis(18000L));
                        }
                    }
                }
                // The WAL segment is released only when the archive was flushed and, with cloud
                // upload on, its sidecar was stored. Example: cloud on but sidecar failed keeps
                // the segment for recovery.
                if (flushed && receipt != null && (cloudUploader == null || uploadSpool != null && storedLocally)) {
                    receipt.requestCommit(uuid);
                    receipt.markReconstructed(uuid);
                } else if (!flushed) {
                    this.getSlf4jLogger().warn("Could not flush {} to disk before releasing its WAL segment; the segment is kept for crash recovery.", archiveFile.getName());
                }
            }
            catch (IOException ioException) {
                this.getSlf4jLogger().error("Failed to write recording: {}", ioException.getMessage());
                // Only a failure before the archive existed closes the session.
                if (!bl) {
                    recordingSession.close();
                }
            }
            catch (RuntimeException | Error throwable) {
                this.getSlf4jLogger().error("Failed to finalise recording {}: {}", new Object[]{archiveFile.getName(), throwable.toString(), throwable});
                if (!bl) {
                    recordingSession.close();
                }
            }
        };
        // A non-blocking submit is tried even on a shut-down pool and is then rejected; a blocking
        // call with the pool shut down writes inline instead.
        if (this.cloudExecutor != null && (!blockingShutdown || !this.cloudExecutor.isShutdown())) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            Future<?> future;
            AtomicBoolean bl = new AtomicBoolean(false);
            // The worker waits on the latch until the caller's follow-up has run, and writes only
            // if that follow-up succeeded.
            Runnable awaitAndWrite = new Runnable(){

                public void run() {
                    try {
                        countDownLatch.await();
                    }
                    catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    if (!bl.get()) {
                        return;
                    }
                    writeArchive.run();
                }
            };
            try {
                future = this.cloudExecutor.submit(awaitAndWrite);
            }
            catch (RejectedExecutionException rejectedExecutionException) {
                // Returning false tells the coordinator the session was not finalised, so it keeps
                // recording into it.
                this.getSlf4jLogger().warn("Finalisation pool rejected {}; continuing the current recording.", archiveFile.getName());
                return false;
            }
            try {
                // The caller's follow-up runs on this thread before the pool writes; if it throws,
                // the queued task is cancelled and released without writing, and the exception
                // propagates.
                runnable.run();
                bl.set(true);
            }
            catch (RuntimeException runtimeException) {
                future.cancel(false);
                countDownLatch.countDown();
                throw runtimeException;
            }
            countDownLatch.countDown();
            // For a rotation the archive finishes in the background and true returns at once.
            if (!blockingShutdown) {
                this.getSlf4jLogger().info("Rotated archive finalising in the background: {}", archiveFile.getName());
                return true;
            }
            this.getSlf4jLogger().info("Recording finalisation started; awaiting completion before disable returns.");
            long l = System.nanoTime();
            while (true) {
                try {
                    // A blocking shutdown polls the future in slices of at most 5 seconds until
                    // the budget is spent.
                    future.get(Math.min(5_000L, Math.max(1L, this.remainingShutdownMillis())), TimeUnit.MILLISECONDS);
                    return true;
                }
                catch (TimeoutException timeoutException) {
                    long elapsedSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - l);
                    if (this.remainingShutdownMillis() > 0L) {
                        this.getSlf4jLogger().info("ReplayCore shutdown: still finalising {} after {}s...", archiveFile.getName(), elapsedSeconds);
                        continue;
                    }
                    // When the budget runs out the archive is left on disk and true is still
                    // returned so shutdown continues.
                    this.getSlf4jLogger().warn("ReplayCore finalisation did not finish within the shutdown budget (recording.shutdown.finalise-timeout-seconds); archive remains on local disk at {} for the startup rescan to upload.", archiveFile.getAbsolutePath());
                    return true;
                }
                catch (ExecutionException executionException) {
                    this.getSlf4jLogger().error("ReplayCore finalisation failed: {}", executionException.getCause() != null ? executionException.getCause().getMessage() : executionException.getMessage());
                    return true;
                }
                catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    return true;
                }
            }
        }
        // With no pool, the follow-up and the write both run on the calling thread, in that order.
        this.getSlf4jLogger().warn("Finalisation pool unavailable; writing {} inline.", archiveFile.getName());
        runnable.run();
        writeArchive.run();
        return true;
    }

    /** Copies the entries that have a player id, attaching whether each player is staff. */
    private List<ArchivePlayer> resolveEntries(List<ArchivePlayer> entries) {
        // Null or empty input gives an empty list; entries without a player id are dropped.
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<ArchivePlayer> resolved = new ArrayList<ArchivePlayer>(entries.size());
        for (int i = 0; i < entries.size(); ++i) {
            ArchivePlayer entry = entries.get(i);
            if (entry == null || entry.uuid() == null) continue;
            // Each entry is rebuilt with its staff flag looked up now, at finalisation time.
            resolved.add(new ArchivePlayer(entry.uuid(), entry.name(), this.staffRegistry.isStaff(entry.uuid())));
        }
        return resolved;
    }

    // ---- /replays ----

    private void registerReplayCommands() {
        // Plugin channel names for replay requests and results; both default to
        // replaycore-prefixed channels.
        String requestChannel = this.readStringSetting("replays.request-channel", "replaycore:replays_request");
        String resultChannel = this.readStringSetting("replays.result-channel", "replaycore:replays_result");
        // A blank source-server setting falls back to the sanitised MOTD.
        String serverName = readRawSetting(this.readStringSetting("watch.source-server", ""), resolveMessage(this.getServer().getMotd()));
        String configuredReplaySource = readStringSetting("replays.source", "auto");
        String webUrlTemplate = readStringSetting("replays.web-viewer-url",
                "https://viewer.example/en/replays/{id}");
        int pageSize = this.getConfig().getInt("replays.page-size", 8);
        // Direct cloud listing needs both the cloud client and the finalisation pool; otherwise
        // queryService stays null and the handler uses its other transport.
        ReplayQueryService queryService = cloudClient != null && cloudExecutor != null
                ? new ReplayQueryService(cloudClient::listReplays, cloudExecutor, pageSize) : null;
        this.replaysService = new ReplaysCommandHandler(this.plugin, requestChannel, resultChannel, serverName, queryService, configuredReplaySource,
                webUrlTemplate, foliaScheduler, buildRecorderMessages());
        this.replaysService.registerChannels();
        // The GUI, when enabled, receives results from the command handler through
        // setResultListener.
        if (this.getConfig().getBoolean("replays.gui.enabled", true)) {
            this.replaysGui = new ModernReplaysGuiHandler(this.plugin, foliaScheduler);
            replaysGui.setWebUrlTemplate(webUrlTemplate);
            replaysGui.setMessages(buildRecorderMessages());
            replaysGui.register();
            this.replaysService.setResultListener(this.replaysGui);
        }
        // With replays.enabled off, /replays and its aliases are removed from the command map,
        // while /replaycore replays keeps working.
        if (this.getConfig().getBoolean("replays.enabled", true)) {
            PluginCommand pluginCommand = this.getCommand("replays");
            if (pluginCommand != null) {
                pluginCommand.setExecutor((commandSender, command, label, stringArray) -> this.replaysService.onCommand(commandSender, stringArray));
            }
            this.registerCommandAliases();
        } else {
            this.unregisterCommandAliases();
            this.getSlf4jLogger().info("ReplayCore top-level /replays command is disabled by config (replays.enabled=false); /replaycore replays remains available.");
        }
        this.getSlf4jLogger().info("ReplayCore source /replaycore replays command registered (transport={}, direct-cloud={}, gui={}).",
                configuredReplaySource, queryService != null, replaysGui != null);
    }

    /**
     * Registers each configured replays alias as a Command owned by this plugin.
     * Aliases containing spaces or colons are skipped.
     */
    private void registerCommandAliases() {
        // Each alias is trimmed; blanks and ones containing a space or a colon are skipped.
        // Example: " rp " registers as "rp", while "my:cmd" is ignored.
        List<String> aliases = this.getConfig().getStringList("replays.command-aliases");
        if (aliases == null || aliases.isEmpty()) {
            return;
        }
        CommandMap commandMap = this.resolveCommandMap();
        if (commandMap == null) {
            this.getSlf4jLogger().warn("ReplayCore: could not resolve the server command map; replays.command-aliases not registered (use /replaycore replays or /replays).");
            return;
        }
        for (String raw : aliases) {
            if (raw == null) {
                continue;
            }
            String alias = raw.trim();
            if (alias.isEmpty() || alias.contains(" ") || alias.contains(":")) {
                continue;
            }
            Command command = new ReplayCommand(alias);
            command.setDescription("Browse your ReplayCore replays.");
            command.setUsage("/" + alias + " [player] [page]");
            try {
                // Registered under the replaycore fallback prefix; a registration failure is
                // logged and the next alias is tried.
                commandMap.register("replaycore", command);
            } catch (RuntimeException failure) {
                this.getSlf4jLogger().warn("ReplayCore: could not register replays alias '{}': {}", alias, failure.toString());
            }
        }
    }

    /**
     * Removes the top-level /replays command, its aliases and the configured replays aliases
     * wherever they are still registered by this plugin.
     */
    private void unregisterCommandAliases() {
        // Unregisters the top-level command, its declared aliases and the configured aliases;
        // unregisterCommand leaves any entry owned by another plugin.
        CommandMap commandMap = this.resolveCommandMap();
        if (commandMap == null) {
            this.getSlf4jLogger().warn("ReplayCore: could not resolve the server command map; /replays could not be freed (use /replaycore replays instead).");
            return;
        }
        PluginCommand topLevel = this.getCommand("replays");
        if (topLevel != null) {
            this.unregisterCommand(commandMap, topLevel.getName());
            for (String alias : topLevel.getAliases()) {
                if (alias != null && !alias.isEmpty()) {
                    this.unregisterCommand(commandMap, alias);
                }
            }
        }
        List<String> aliases = this.getConfig().getStringList("replays.command-aliases");
        for (String raw : aliases) {
            if (raw == null) {
                continue;
            }
            String alias = raw.trim();
            if (alias.isEmpty()) {
                continue;
            }
            this.unregisterCommand(commandMap, alias);
        }
    }

    /** Only unregisters the requested command when the live entry belongs to this plugin. */
    private void unregisterCommand(CommandMap commandMap, String name) {
        // Only commands that report this plugin as owner are removed, so a same-named command from
        // another plugin is untouched.
        Command command = commandMap.getCommand(name);
        if (!(command instanceof PluginIdentifiableCommand
                && ((PluginIdentifiableCommand) command).getPlugin() == this.plugin)) {
            return;
        }
        // unregister detaches the command; removeKnownCommand then removes the label from the
        // map's internal table.
        command.unregister(commandMap);
        removeKnownCommand(commandMap, name, command);
    }

    /** Returns the live server command map across Bukkit/Paper implementation details. */
    private CommandMap resolveCommandMap() {
        // The command map is first sought through a public getCommandMap method on the server
        // class, found by reflection.
        try {
            Object fromServer = this.getServer().getClass().getMethod("getCommandMap").invoke(this.getServer());
            if (fromServer instanceof CommandMap) {
                return (CommandMap) fromServer;
            }
        } catch (Throwable ignored) {
            /* fall through to the field reflection below */
        }
        try {
            // Otherwise the plugin manager's private commandMap field is read; null results when
            // both ways fail.
            Field field = this.getServer().getPluginManager().getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            Object value = field.get(this.getServer().getPluginManager());
            return value instanceof CommandMap ? (CommandMap) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Removes the label from the map's knownCommands when it still points at the given command. */
    @SuppressWarnings("unchecked")
    private static void removeKnownCommand(CommandMap commandMap, String label, Command command) {
        if (commandMap == null || label == null || command == null) {
            return;
        }
        try {
            Field field = null;
            // The knownCommands field is looked up up the class hierarchy, so subclasses of the
            // map implementation are handled.
            for (Class<?> type = commandMap.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    field = type.getDeclaredField("knownCommands");
                    break;
                } catch (NoSuchFieldException ignored) {
                    /* Continue through the implementation class hierarchy. */
                }
            }
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            Object value = field.get(commandMap);
            if (!(value instanceof Map)) {
                return;
            }
            Map<String, Command> known = (Map<String, Command>) value;
            // Labels are stored lowercase; the entry is removed only when it still points at this
            // exact command object, and the prefixed replaycore:label entry is not touched here.
            String key = label.toLowerCase(Locale.ENGLISH);
            if (known.get(key) == command) {
                known.remove(key);
            }
        } catch (Throwable ignored) {
            /* Best effort only. */
        }
    }

    private void registerAdminCommand() {
        // Admin actions come in as callbacks: status, version, config reload, and force stop and
        // start on the capture gate.
        final AdminCommandCore admin = new AdminCommandCore(
                this::buildStatus,
                this::resolvePluginVersion,
                this::reloadConfigMessage,
                new AdminCommandCore.RecordingControl() {
                    @Override public boolean stop() { return captureGate.forceStop(); }
                    @Override public boolean resume() { return captureGate.forceStart(); }
                },
                buildCommandMessages());

        PluginCommand pluginCommand = this.getCommand("replaycore");
        if (pluginCommand == null) {
            this.getSlf4jLogger().warn("ReplayCore: /replaycore command is not declared in plugin.yml; the admin command is unavailable.");
            return;
        }
        pluginCommand.setExecutor((CommandSender sender, Command command, String label, String[] args) -> {
            // Example: "/replaycore list 2" routes to replaysService with ["2"], without requiring
            // the admin permission.
            String first = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "";
            if ("replays".equals(first) || "list".equals(first)) {
                String[] sub = Arrays.copyOfRange(args, 1, args.length);
                return replaysService.onCommand(sender, sub);
            }
            if ("save".equals(first) || "start".equals(first) || "stop".equals(first)) {
                return handleClipCommand(sender, first, args);
            }
            // Any other subcommand needs replaycore.admin; without it the player usage lines are
            // sent instead.
            if (!sender.hasPermission("replaycore.admin")) {
                for (String line : admin.playerUsageLines()) sender.sendMessage(ChatColor.GRAY + line);
                return true;
            }
            final CommandSender recipient = sender;
            // Force stop and start additionally need replaycore.admin.forcestop; AdminCommandCore
            // receives that as a flag.
            boolean canForceStart = sender.hasPermission("replaycore.admin.forcestop");
            return admin.execute(args, new AdminCommandCore.CommandOutput() {
                @Override public void send(String message)  { recipient.sendMessage(ChatColor.GRAY + message); }
                @Override public void sendError(String message) { recipient.sendMessage(ChatColor.YELLOW + message); }
            }, canForceStart);
        });
        pluginCommand.setTabCompleter((sender, command, alias, args) -> suggestCommands(sender, args));
    }

    /** Command messages read from the current plugin configuration. */
    private CommandMessages buildCommandMessages() {
        FileConfiguration config = getConfig();
        return CommandMessages.fromSource(new RecorderMessages.Source() {
            @Override
            public String getString(String key) {
                return config.getString(key);
            }

            @Override
            public boolean getBoolean(String key, boolean def) {
                return config.getBoolean(key, def);
            }

            @Override
            public List<String> getStringList(String key) {
                // Returns null for an unset key instead of the empty list Bukkit returns, so
                // CommandMessages can tell an absent list from an empty one.
                return config.isSet(key) ? config.getStringList(key) : null;
            }
        });
    }

    /** Tab completion for the clip/replays verbs, their durations and online player names. */
    private List<String> suggestCommands(CommandSender sender, String[] args) {
        // The first argument suggests only the verbs the sender may use; clip verbs appear only
        // when clips are enabled.
        if (args.length <= 1) {
            List<String> roots = new ArrayList<String>();
            if (this.clipCommand != null) {
                if (sender.hasPermission("replaycore.clip.save.self") || sender.hasPermission("replaycore.clip.save.others")) {
                    roots.add("save");
                }
                if (sender.hasPermission("replaycore.clip.start.self") || sender.hasPermission("replaycore.clip.start.others")) {
                    roots.add("start");
                }
                if (sender.hasPermission("replaycore.clip.stop.self") || sender.hasPermission("replaycore.clip.stop.others")) {
                    roots.add("stop");
                }
            }
            roots.add("replays");
            if (sender.hasPermission("replaycore.admin")) {
                roots.add("status");
                roots.add("version");
                roots.add("reload");
            }
            if (sender.hasPermission("replaycore.admin.forcestop")) {
                roots.add("forcestop");
                roots.add("forcestart");
            }
            return filterByPrefix(roots, args.length == 1 ? args[0] : "");
        }
        String verb = args[0].toLowerCase(Locale.ROOT);
        if ("save".equals(verb) && args.length == 2) {
            // Duration presets are offered only in the second position after save.
            return filterByPrefix(Arrays.asList("15s", "30s", "1m", "5m"), args[1]);
        }
        boolean clipVerb = "save".equals(verb) || "start".equals(verb) || "stop".equals(verb);
        // Player names go after the duration for save and directly after the verb for start and
        // stop. Example: "/replaycore save 30s St" lists online names starting with "st", ignoring
        // case.
        int playerSlot = "save".equals(verb) ? 3 : 2;
        if (clipVerb && args.length == playerSlot
                && sender.hasPermission("save".equals(verb) ? "replaycore.clip.save.others"
                        : "start".equals(verb) ? "replaycore.clip.start.others" : "replaycore.clip.stop.others")) {
            List<String> names = new ArrayList<String>();
            for (Player online : this.getServer().getOnlinePlayers()) names.add(online.getName());
            return filterByPrefix(names, args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    private static List<String> filterByPrefix(List<String> options, String partial) {
        // Matching ignores case; a null partial matches every option.
        String needle = partial == null ? "" : partial.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<String>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(needle)) filtered.add(option);
        }
        return filtered;
    }

    /** Runs /replaycore save|start|stop through the shared clip command core. */
    private boolean handleClipCommand(CommandSender sender, String verb, String[] args) {
        if (this.clipCommand == null) {
            // Sent when clips were not set up, for example with clip.enabled off or without a
            // cloud client.
            sender.sendMessage(this.buildRecorderMessages().clipUnavailable());
            return true;
        }
        final String userPrefix = ChatColor.GRAY.toString();
        final String errorPrefix = ChatColor.YELLOW.toString();
        final ClipCommandCore.Outbox outbox = new ClipCommandCore.Outbox() {
            @Override public void info(String message)  { sender.sendMessage(userPrefix + message); }
            @Override public void error(String message) { sender.sendMessage(errorPrefix + message); }
        };
        final ClipCommandCore.TargetResolver resolver = new ClipCommandCore.TargetResolver() {
            @Override
            public ClipCommandCore.ClipTarget self() {
                // The console has no self target; targeting by name matches only exact online
                // player names.
                return sender instanceof Player
                        ? toClipTarget((Player) sender)
                        : null;
            }

            @Override
            public ClipCommandCore.ClipTarget byName(String name) {
                Player p = getServer().getPlayerExact(name);
                return p == null ? null : toClipTarget(p);
            }
        };
        // The console acts as the all-zero UUID with its sender name.
        UUID actorId = sender instanceof Player ? ((Player) sender).getUniqueId() : NIL_UUID;
        String actorName = sender.getName();
        if ("save".equals(verb)) {
            boolean others = sender.hasPermission("replaycore.clip.save.others");
            if (!sender.hasPermission("replaycore.clip.save.self") && !others) {
                outbox.error("You do not have permission to save clips.");
                return true;
            }
            // Example: "/replaycore save 30s Steve" passes "30s" as the directive and "Steve" as
            // the second argument.
            String directive = args.length >= 2 ? args[1] : null;
            String secondArg = args.length >= 3 ? args[2] : null;
            this.clipCommand.save(actorId, actorName, others, directive, secondArg, resolver, outbox);
            return true;
        }
        if ("start".equals(verb)) {
            boolean others = sender.hasPermission("replaycore.clip.start.others");
            if (!sender.hasPermission("replaycore.clip.start.self") && !others) {
                outbox.error("You do not have permission to start clips.");
                return true;
            }
            String targetArg = args.length >= 2 ? args[1] : null;
            this.clipCommand.clipStart(actorId, actorName, others, targetArg, resolver, outbox);
            return true;
        }
        // Any verb other than save and start is handled as stop; the executor only sends these
        // three.
        boolean others = sender.hasPermission("replaycore.clip.stop.others");
        if (!sender.hasPermission("replaycore.clip.stop.self") && !others) {
            outbox.error("You do not have permission to stop clips.");
            return true;
        }
        String targetArg = args.length >= 2 ? args[1] : null;
        this.clipCommand.clipStop(actorId, actorName, others, targetArg, resolver, outbox);
        return true;
    }


    private CaptureConfigRefresher captureConfigRefresher;
    /**
     * Licence verification label shown by /replaycore status; set by connectCloud.
     */
    private String evaluationStatus = "not yet evaluated";
    private String lastTenantId = "unknown";
    /**
     * Set by connectCloud to the resolved server fingerprint; shown as the status server id, added
     * to the capture-config cache namespace and used as the API session's server name.
     */
    private String cacheLabel = "unknown";

    private ClipCommandCore.ClipTarget toClipTarget(final Player player) {
        // A player with no recorded join time gets -1.
        final long joinWall = joinTimes.getOrDefault(player.getUniqueId(), -1L);
        return new ClipCommandCore.ClipTarget(player.getUniqueId(), player.getName(), joinWall);
    }

    private ClipCommandCore.ClipTarget toClipTarget(final java.util.UUID uuid) {
        // Returns null for a null id or an offline player, which the clip API and anticheat path
        // treat as no target.
        final Player player = uuid == null ? null : getServer().getPlayer(uuid);
        return player == null ? null : toClipTarget(player);
    }

    private String playerNameOf(final java.util.UUID uuid) {
        final Player player = uuid == null ? null : getServer().getPlayer(uuid);
        // API callers without an online player are named "ReplayCore API".
        return player != null ? player.getName() : "ReplayCore API";
    }

    private AnticheatConfig anticheatConfig() {
        final org.bukkit.configuration.ConfigurationSection section =
                getConfig().getConfigurationSection("anticheat");
        // Without an anticheat section the defaults apply; with one, enabled defaults to true and
        // scopes come from its map list.
        if (section == null) {
            return AnticheatConfig.defaults();
        }
        return AnticheatConfig.parse(
                section.getBoolean("enabled", true),
                section.getMapList("scopes"),
                message -> getSlf4jLogger().warn(message));
    }

    private void onAnticheatFlag(final AnticheatFlag flag, final int clipSeconds) {
        final ClipCommandCore command = clipCommand;
        if (command == null || flag == null) {
            return;
        }
        // Flags without a player or for an offline player are ignored.
        final java.util.UUID player = flag.playerUuid();
        if (player == null) {
            return;
        }
        final ClipCommandCore.ClipTarget target = toClipTarget(player);
        if (target == null) {
            return;
        }
        final String reason = "ReplayCore anticheat";
        // The second callback value is treated as seconds. Example: 30 becomes a 30,000 ms clip
        // saved on the flagged player.
        command.saveDirect(player, reason, target, clipSeconds * 1000L);
    }

    private void setupClips() {
        // Clips need both the setting and a cloud client, since each clip becomes a cloud watch
        // link.
        if (!getConfig().getBoolean("clip.enabled", true)) {
            getSlf4jLogger().info("ReplayCore on-demand clips are disabled in config (clip.enabled=false).");
            return;
        }
        final ReplayCloudClient cloud = cloudClient;
        if (cloud == null) {
            getSlf4jLogger().info("ReplayCore on-demand clips need cloud upload; clips are unavailable on this server.");
            return;
        }
        ensureTickWallIndex();
        // Durations are clamped before conversion. Example: max -5 becomes 1 second (1,000 ms); a
        // negative minimum or cooldown becomes 0.
        final long maxMs = Math.max(1L, getConfig().getLong("clip.max-duration-seconds", 120L)) * 1000L;
        final long minMs = Math.max(0L, getConfig().getLong("clip.min-duration-seconds", 3L)) * 1000L;
        final long saveCooldownMs = Math.max(0L, getConfig().getLong("clip.cooldown.save-seconds", 15L)) * 1000L;
        final long startCooldownMs = Math.max(0L, getConfig().getLong("clip.cooldown.start-seconds", 5L)) * 1000L;
        final long stopCooldownMs = Math.max(0L, getConfig().getLong("clip.cooldown.stop-seconds", 15L)) * 1000L;
        // Any scope other than "target" (any case) falls back to per-requester cooldowns.
        final ClipCooldowns.Scope cooldownScope = "target".equalsIgnoreCase(
                getConfig().getString("clip.cooldown.scope", "requester"))
                ? ClipCooldowns.Scope.TARGET : ClipCooldowns.Scope.REQUESTER;
        // Queue capacity and the per-requester limit are at least 1.
        final int queueCapacity = Math.max(1, getConfig().getInt("clip.queue.capacity", 32));
        final int perRequesterCap = Math.max(1, getConfig().getInt("clip.queue.max-per-requester", 2));
        final boolean replaceOnDoubleStart =
                getConfig().getBoolean("clip.replace-on-double-start", false);
        clipMarkers = new ClipMarkerRegistry(System::currentTimeMillis, replaceOnDoubleStart);
        clipCooldowns = new ClipCooldowns(System::currentTimeMillis, cooldownScope,
                saveCooldownMs, startCooldownMs, stopCooldownMs);
        final CloudClipJobProcessor.Minter minter = (sessionId, fromTick, toTick, fromWallMs, toWallMs, target) -> {
            try {
                // A null result means no link; the processor reports failure and the requester is
                // told to retry.
                return cloud.mintClipLink(sessionId, fromTick, toTick, fromWallMs, toWallMs, target);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception ex) {
                getSlf4jLogger().warn("ReplayCore could not mint a clip web link ({}); the requester is told to retry.",
                        ex.getMessage());
                return null;
            }
        };
        final RecorderMessages messages = buildRecorderMessages();
        final CloudClipJobProcessor.Delivery delivery = new CloudClipJobProcessor.Delivery() {
            @Override
            public void deliverLink(final java.util.UUID requester, final String requesterName, final String linkUrl) {
                // Delivery hops onto the server through runNow; an offline requester gets the link
                // in the log instead.
                foliaScheduler.runNow(plugin, () -> {
                    final Player online = getServer().getPlayer(requester);
                    if (online != null) {
                        online.sendMessage(PromptComponents.build(
                                messages.clipSaved(requesterName),
                                ClickEvent.openUrl(linkUrl)));
                    } else {
                        getSlf4jLogger().info("ReplayCore clip of {} ready: {}", requesterName, linkUrl);
                    }
                });
            }

            @Override
            public void deliverFailure(final java.util.UUID requester, final String requesterName) {
                foliaScheduler.runNow(plugin, () -> {
                    final Player online = getServer().getPlayer(requester);
                    if (online != null) {
                        online.sendMessage(PromptComponents.build(
                                messages.clipFailed(requesterName), null));
                    } else {
                        getSlf4jLogger().warn("ReplayCore could not create a watch link for the clip of {}; retry required.",
                                requesterName);
                    }
                });
            }
        };
        // A clip job can ask the live coordinator to flush early; it is looked up at call time, so
        // a rotation in between is followed.
        final CloudClipJobProcessor.ExpediteHook expediteHook = () -> {
            final RotatingCaptureCoordinator queue = clipJobQueue;
            if (queue != null) {
                queue.flushIfRequested();
            }
        };
        final String viewerUrl = readStringSetting(
                "replays.web-viewer-url", "https://viewer.example/en/replays/{id}");
        final CloudClipJobProcessor processor =
                new CloudClipJobProcessor(minter, delivery, viewerUrl, expediteHook);
        clipJobs = new ClipJobQueue(
                queueCapacity, perRequesterCap, processor,
                message -> getSlf4jLogger().warn("ReplayCore clip job failed: {}", message));

        // The session id is read from the live recorder on each call, so clips always name the
        // current segment.
        final Supplier<String> sessionIdSupplier = () -> {
            final RotatingCaptureCoordinator queue = clipJobQueue;
            final SessionRecorder session = queue == null ? null : queue.getSession();
            final java.util.UUID captureUuid = session == null ? null : session.sessionUuid();
            return captureUuid == null ? null : captureUuid.toString();
        };
        clipCommand = new ClipCommandCore(
                maxMs, minMs, System::currentTimeMillis, clipJobs, clipMarkers, clipCooldowns,
                sessionIdSupplier, buildCommandMessages(), tickWallIndex);

        final ClipCommandCore command = clipCommand;
        final ReplayCoreClipApi clipApi = new ReplayCoreClipApi() {
            @Override
            public ReplayCoreClipApi.SaveResult saveClip(
                    final java.util.UUID requester, final java.util.UUID target, final java.time.Duration duration) {
                // A null or negative duration becomes 0 ms.
                final long durationMs = duration == null ? 0L : Math.max(0L, duration.toMillis());
                return ClipCommandCore.toApi(command.saveDirect(
                        requester, playerNameOf(requester), toClipTarget(target), durationMs));
            }

            @Override
            public ReplayCoreClipApi.StartResult startClip(final java.util.UUID requester, final java.util.UUID target) {
                return ClipCommandCore.toApi(command.clipStartDirect(requester, toClipTarget(target)));
            }

            @Override
            public ReplayCoreClipApi.StopResult stopClip(final java.util.UUID requester, final java.util.UUID target) {
                return ClipCommandCore.toApi(command.clipStopDirect(requester, playerNameOf(requester), toClipTarget(target)));
            }
        };
        getServer().getServicesManager().register(
                ReplayCoreClipApi.class, clipApi, plugin, ServicePriority.Normal);
        // The facade learns of clips after its creation, since setupClips runs after the API is
        // built.
        if (api != null) {
            api.attachClips(clipApi);
        }
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onJoin(final PlayerJoinEvent event) {
                // MONITOR priority records joins after other plugins have handled the event.
                joinTimes.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
            }

            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(final PlayerQuitEvent event) {
                final java.util.UUID who = event.getPlayer().getUniqueId();
                // Quitting players lose their join time, cooldowns and open markers.
                joinTimes.remove(who);
                final ClipCooldowns cooldowns = clipCooldowns;
                final ClipMarkerRegistry markers = clipMarkers;
                if (cooldowns != null) {
                    cooldowns.evict(who);
                }
                if (markers != null) {
                    markers.evictPlayer(who);
                }
            }
        }, plugin);
        final long now = System.currentTimeMillis();
        for (final Player online : getServer().getOnlinePlayers()) {
            // Players already online when clips start get the current time as their join time,
            // since their join events were missed.
            joinTimes.putIfAbsent(online.getUniqueId(), now);
        }

        getSlf4jLogger().info("ReplayCore on-demand clips enabled (max {}s, cooldowns save/start/stop {}/{}/{}s).",
                maxMs / 1000L, saveCooldownMs / 1000L, startCooldownMs / 1000L, stopCooldownMs / 1000L);
    }

    private void setupNetworkIntegration() {
        if (!getConfig().getBoolean("network-integration.enabled", true)) {
            getSlf4jLogger().info("ReplayCore network-integration match scopes are disabled in config (network-integration.enabled=false).");
            return;
        }
        // Match scopes need a cloud upload configuration; activeCloudSettings is null when cloud
        // upload is off.
        final ReplayUploadConfig localCloudSettings = activeCloudSettings;
        if (localCloudSettings == null) {
            getSlf4jLogger().info("ReplayCore network-integration match scopes need cloud upload; they are unavailable on this server.");
            return;
        }
        final ReplayPolicies policies = ReplayPolicies.load(
                getConfig().getConfigurationSection("policies"),
                message -> getSlf4jLogger().warn(message));
        final OperationOutbox outbox = new OperationOutbox(
                getDataFolder().toPath().resolve("scope-outbox"),
                message -> getSlf4jLogger().warn(message));
        // The outbox is pruned on a schedule before scopes use it.
        outbox.schedulePrune();
        operationOutbox = outbox;

        final RecorderCloudClient recorderClient = new RecorderCloudClient(localCloudSettings);
        // The server id is the one the cloud registered, read from the current uploader each time a
        // scope is sent.
        final ScopeRegistrar registrar = new ScopeRegistrar(recorderClient, () -> {
            final ReplayCloudUploader uploader = cloudUploader;
            return uploader == null ? null : uploader.getServerIdentity();
        }, policies::policyFor);
        // Scopes get the continuous sequence tick, the current session id, its tick and elapsed
        // time, all read live.
        final ReplayTimeSource timeSource = new ReplayTimeSource(
                this::sequenceTicks,
                this::currentSessionUuidText,
                this::currentTickOrZero,
                this::elapsedTime);
        // Each limit is at least 1; defaults: 256 open scopes, 4 finalise workers with 256 queued,
        // 2 scope-start workers with 128 queued.
        final int maxOpenScopes = Math.max(1, getConfig().getInt("network-integration.max-open-scopes", 256));
        final int finaliseWorkers = Math.max(1, getConfig().getInt("network-integration.finalise-workers", 4));
        final int finaliseQueueCapacity = Math.max(1, getConfig().getInt("network-integration.finalise-queue-capacity", 256));
        final int scopeStartWorkers = Math.max(1, getConfig().getInt("network-integration.scope-start-workers", 2));
        final int scopeStartQueueCapacity = Math.max(1, getConfig().getInt("network-integration.scope-start-queue-capacity", 128));
        final EntityStore.Builder scopeBuilder = EntityStore.builder()
                .tickSource(timeSource)
                .coverageRegistrar(registrar)
                .eventTransport(new ReplayCoreScopeEventSender(recorderClient))
                .outbox(outbox)
                .onFinalized(result -> {
                    final StandardReplayCoreApi facade = api;
                    if (facade != null) {
                        facade.fireAssetReady(result);
                    }
                })
                .onFinalizeFailed(failure -> {
                    final StandardReplayCoreApi facade = api;
                    if (facade != null) {
                        facade.fireAssetFailed(failure);
                    }
                })
                .rotationRequester(() -> {
                    final RotatingCaptureCoordinator queue = clipJobQueue;
                    if (queue != null) {
                        queue.flush();
                    }
                })
                .errorSink(message -> getSlf4jLogger().warn("ReplayCore match scope: {}", message))
                .maxOpenScopes(maxOpenScopes)
                .finalizeWorkers(finaliseWorkers)
                .finalizeQueueCapacity(finaliseQueueCapacity)
                .scopeStartWorkers(scopeStartWorkers)
                .scopeStartQueueCapacity(scopeStartQueueCapacity);
        matchScopes = scopeBuilder.build();
        getServer().getServicesManager().register(
                ReplayCoreMatchApi.class, matchScopes, plugin, ServicePriority.Normal);
        if (api != null) {
            api.attachMatches(matchScopes);
        }

        final RotatingCaptureCoordinator queue = clipJobQueue;
        final SessionRecorder session = queue == null ? null : queue.getSession();
        // External subjects need both the facade and a live session; the tick supplier reads the
        // session again on each call, following rotations.
        if (api != null && session != null) {
            externalSubjects = new ExternalSubjectRuntime(
                    matchScopes,
                    session.createPublisher(),
                    () -> {
                        final RotatingCaptureCoordinator liveQueue = clipJobQueue;
                        final SessionRecorder liveSession = liveQueue == null ? null : liveQueue.getSession();
                        return liveSession == null ? 0L : liveSession.currentTick();
                    },
                    recorderClient);
            api.attachExternalSubjects(externalSubjects);
            getServer().getServicesManager().register(
                    ReplayCoreExternalSubjectApi.class, externalSubjects, plugin, ServicePriority.Normal);
        }

        // The catalog API is registered whenever scopes are enabled, wrapping a catalog client
        // built from the same upload configuration.
        final CatalogClient catalog = new CatalogClient(new ReplayCatalogClient(localCloudSettings));
        catalogClient = catalog;
        getServer().getServicesManager().register(
                ReplayCatalogApi.class, catalog, plugin, ServicePriority.Normal);

        getSlf4jLogger().info("ReplayCore network-integration match scopes enabled (max-open-scopes={}, default policy '{}').",
                maxOpenScopes, "post-match");
    }

    private void ensureTickWallIndex() {
        // Created once with a fixed capacity and shared; attaching it here covers the current
        // segment, and createSegmentPipeline covers later ones.
        if (tickWallIndex == null) {
            tickWallIndex = new TickWallIndex(36000);
        }
        final RotatingCaptureCoordinator queue = clipJobQueue;
        final SessionRecorder session = queue == null ? null : queue.getSession();
        if (session != null) {
            session.setTickWallIndex(tickWallIndex);
        }
    }

    private StatusReport buildStatus() {
        // Stranded uploads are counted by scanning sidecars on each status call.
        final int strandedSegments = uploadSpool != null
                ? uploadSpool.findStrandedUploads().size() : 0;
        final long archiveBytes = StatusReport.archiveSize(
                new File(getDataFolder(), "recordings").toPath());
        return StatusReport.builder()
                .setActive(isPluginEnabled() && captureGate.isEnabled())
                .setCloud(cloudReady)
                .setLicence(evaluationStatus)
                .setTenant(lastTenantId)
                .setServerId(cacheLabel)
                .setQueueDepth(strandedSegments)
                .setArchiveBytes(archiveBytes)
                .build();
    }

    private String reloadConfigMessage() {
        try {
            // Messages are built after the reload, so the success line uses the reloaded text.
            reloadConfig();
            return buildCommandMessages().line("messages.commands.admin.reload-success");
        } catch (RuntimeException ex) {
            getSlf4jLogger().warn("ReplayCore config reload failed: {}", ex.getMessage());
            return buildCommandMessages().line("messages.commands.admin.reload-failed",
                    Collections.singletonMap("reason", String.valueOf(ex.getMessage())));
        }
    }

    // A decision without a code counts as verified.
    private static String verificationLabel(final LicenseCheck.LicenseDecision decision) {
        return decision.getCode() == null ? "verified" : decision.getCode();
    }

    private Arena resolveArenaRegion() {
        final String primaryWorldName = getServer().getWorlds().get(0).getName();
        return ConfigResolver.arenaConfig(
                createConfigAccessor(), primaryWorldName, m -> getSlf4jLogger().warn(m));
    }

    private CaptureStrategy resolveCaptureStrategy() {
        // An explicit capture strategy takes priority unless it is world-allowlist or
        // configured-region without both arena.min and arena.max. Example: configured-region with
        // only arena.min logs a warning and derives the strategy from the flags.
        final boolean wholeWorld = getConfig().getBoolean("arena.whole-world", false);
        final boolean hasRegion = getConfig().isConfigurationSection("arena.min")
                && getConfig().isConfigurationSection("arena.max");
        final String configured = getConfig().getString("arena.capture-strategy");
        if (configured != null && !configured.trim().isEmpty()) {
            try {
                final CaptureStrategy strategy = CaptureStrategy.parse(configured);
                if (strategy == CaptureStrategy.WORLD_ALLOWLIST) {
                    getSlf4jLogger().warn("ReplayCore arena.capture-strategy 'world-allowlist' is not yet enforced on this server; "
                            + "deriving the strategy from arena.whole-world instead.");
                } else if (strategy == CaptureStrategy.CONFIGURED_REGION && !hasRegion) {
                    getSlf4jLogger().warn("ReplayCore arena.capture-strategy 'configured-region' needs both arena.min and "
                            + "arena.max to be set; deriving the strategy from arena.whole-world instead.");
                } else if (strategy != null) {
                    return strategy;
                }
            } catch (IllegalArgumentException ex) {
                getSlf4jLogger().warn("ReplayCore arena.capture-strategy is invalid ({}); deriving the strategy from "
                        + "arena.whole-world instead.", ex.getMessage());
            }
        }
        return CaptureStrategy.fromFlags(wholeWorld, hasRegion);
    }

    private String buildMotd() {
        // The server name is resolved from the environment lookup state and config, with the MOTD
        // as fallback.
        return ConfigResolver.serverName(configLock, createConfigAccessor(), getServer().getMotd());
    }

    private TriggerTracker triggerTracker;
    private final MarkerBuilder markerBuilder = new MarkerBuilder();
    /**
     * Category descriptors per session id, kept until finalisation removes them; addRecordingRule
     * caps the number of sessions it holds.
     */
    private final ConcurrentHashMap<UUID, List<CategoryDescriptor>> pendingEvents = new ConcurrentHashMap<>();

    private void startWorldEditCapture(Arena arena) {
        // WorldEdit capture needs a coordinator and a sink; both exist once enableRecorder reaches
        // this call.
        if (clipJobQueue == null || activeCapture == null) {
            return;
        }
        // Default cap of 200,000 blocks is passed to the capture hook.
        int maxBlocks = getConfig().getInt("arena.worldedit-max-blocks", 200_000);
        final ModernEventSink sink = activeCapture;
        final Arena arenaRef = arena;
        try {
            schematicCapture = SchematicCapture.create(
                    plugin,
                    change -> {
                        // Changes made while recording is paused are dropped at once.
                        if (!sink.isRecordingActive()) {
                            return;
                        }
                        // Block changes outside the arena bounds are dropped before they reach the
                        // sink.
                        // The WorldEdit record carries the block x, y and z in its start tick, end
                        // tick and chunk index.
                        if (!arenaRef.contains(change.getStartTick(), change.getEndTick(), change.getChunkIndex())) {
                            return;
                        }
                        sink.addListener(change);
                    },
                    maxBlocks);
        } catch (LinkageError e) {
            getSlf4jLogger().info("ReplayCore: WorldEdit API unavailable or incompatible ({}); schematic capture disabled.", e.getClass().getSimpleName());
        }
    }

    private static uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark convertBookmark(IntegrationBookmark bookmark) {
        // Copies the public bookmark into the recorder's own type field by field, converting only
        // the severity.
        return new uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark(
                bookmark.source(),
                bookmark.type(),
                convertSeverity(bookmark.severity()),
                bookmark.playerUuid(),
                bookmark.playerName(),
                bookmark.arenaId(),
                bookmark.message(),
                bookmark.metadata());
    }

    private static uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity convertSeverity(IntegrationBookmark.Severity severity) {
        // RED and WARNING map directly; every other severity becomes INFO.
        switch (severity) {
            case RED:
                return uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity.RED;
            case WARNING:
                return uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity.WARNING;
            default:
                return uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity.INFO;
        }
    }

    private void initCategoryRules() {
        // Category rules need the cloud client, uploader and coordinator, and are skipped
        // otherwise.
        if (cloudClient == null || cloudUploader == null || clipJobQueue == null) {
            return;
        }
        triggerTracker = new TriggerTracker(cloudUploader::getServerIdentity, this::currentTick);
        // The category cache namespace is the tenant only, so it survives a change of server
        // label.
        ConfigCache cache = createReplayCache(false);
        categoryPoller = new CategoryPoller(
                cloudClient::fetchReplayCategories,
                triggerTracker,
                text -> cache.writeCache("replay-categories", text),
                text -> getSlf4jLogger().info(text),
                text -> getSlf4jLogger().warn(text));
        String cached = cache.readCache("replay-categories");
        // The last cached rules are applied first so categories work before the first cloud poll
        // answers.
        if (cached != null && categoryPoller.applyResponse(cached)) {
            getSlf4jLogger().info("ReplayCore loaded the last-known recording rules while refreshing the cloud copy.");
        }
        categoryPoller.scheduleInitial();
        try {
            getServer().getPluginManager().registerEvents(
                    new CategoryChatListener(
                            triggerTracker,
                            match -> foliaScheduler.runNow(plugin, () -> handleCategoryEvent(match))
                    ),
                    plugin
            );
            getSlf4jLogger().debug("ReplayCore chat-trigger categories enabled (refresh about every minute).");
        } catch (Throwable e) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerCategoryChatListener", e);
        }
    }

    private void initCaptureConfig() {
        // Cloud capture controls are skipped once authority is claimed, since local config then
        // decides.
        if (authorityClaimed || cloudClient == null) {
            return;
        }
        // The server identity is read when each fetch runs, so a registration finished later is
        // used.
        Supplier<String> supplier = cloudUploader == null ? () -> null : cloudUploader::getServerIdentity;
        // This cache namespace includes the server label, so capture controls are kept per server.
        ConfigCache cache = createReplayCache(true);
        captureConfigRefresher = new CaptureConfigRefresher(
                () -> cloudClient.fetchCaptureConfig(supplier.get()),
                captureGate,
                this::applyRuntimeSettings,
                text -> cache.writeCache("capture-config", text),
                text -> getSlf4jLogger().info(text),
                text -> getSlf4jLogger().warn(text));
        String cached = cache.readCache("capture-config");
        // The cached response is applied before the refresh so controls hold during a cloud
        // outage.
        if (cached != null && captureConfigRefresher.applyResponse(cached)) {
            getSlf4jLogger().info("ReplayCore applied the last-known capture controls while refreshing the cloud copy.");
        }
        captureConfigRefresher.refresh();
    }

    private void watchServerConnection() {
        ReplayCloudUploader uploader = cloudUploader;
        if (uploader == null) {
            return;
        }
        listenForServerEvents(uploader);
    }

    private void listenForServerEvents(ReplayCloudUploader uploader) {
        // The listener is installed on each uploader applyCloudSettings builds; it ignores
        // callbacks after stop() has begun.
        uploader.setErrorListener(error -> {
            if (booted) {
                return;
            }
            boolean limited = error instanceof InstanceLimitException;
            // On any terminal error the gate is reset, the coordinator closed, and the plugin
            // disabled with a code naming the cause.
            captureGate.reset();
            ManagedConfigCoordinator coordinator = configCoordinator;
            if (coordinator != null) {
                coordinator.close();
                if (configCoordinator == coordinator) {
                    configCoordinator = null;
                }
            }
            cloudActive = false;
            // An instance-limit error gets its own message and code; every other error is treated
            // as a lost verified connection.
            if (limited) {
                reportError("ReplayCore can no longer connect this server because the workspace server limit has been reached. Recording is being stopped; existing local archives remain untouched. [RC-LIMIT]");
                stopCapture("RC-LIMIT-SHUTDOWN");
            } else {
                reportError("ReplayCore lost the verified Dashboard server connection. Recording is being stopped to protect server identity. [RC-ID-TERMINAL]");
                stopCapture("RC-ID-SHUTDOWN");
            }
        });
        // The identity listener is needed only while registration is still waiting for approval.
        if (!captureConfigLoaded) {
            uploader.setIdentityListener(identity -> {
                // Only the current uploader's identity counts, so a stale uploader's late callback
                // is ignored.
                if (!booted && cloudUploader == uploader && verifyServerIdentity(uploader, identity)) {
                    CategoryPoller poller = categoryPoller;
                    CaptureConfigRefresher refresher = captureConfigRefresher;
                    if (poller != null) {
                        // Once verified, category rules and capture controls are refreshed at once
                        // instead of waiting for their schedules.
                        poller.refreshNow();
                    }
                    if (refresher != null) {
                        refresher.refreshNow();
                    }
                }
            });
        }
    }

    private boolean verifyServerIdentity(ReplayCloudUploader uploader, String identity) {
        // The checks are repeated after each blocking step, because shutdown or an uploader swap
        // may happen during the disk and network work.
        if (booted || captureGate.isBlocked() || cloudUploader != uploader) {
            return false;
        }
        ManagedConfigCoordinator previous = configCoordinator;
        try {
            ConfigStateStore.Snapshot registration = compressor.loadLastKnownGood(cloudSettings, archiveWriter);
            // The first identity is persisted; a later, different identity throws and leads to the
            // integrity shutdown below.
            if (registration == null) {
                compressor.persist(cloudSettings, archiveWriter, identity);
            } else if (!registration.getServerId().equals(identity)) {
                throw new IOException("registered server identity changed");
            }
            if (booted || captureGate.isBlocked() || cloudUploader != uploader) {
                return false;
            }
            // Set before applyManagedConfig, which refuses a non-reload call unless this flag is
            // true.
            captureConfigLoaded = true;
            if (!applyManagedConfig(managedConfigTarget, identity, false)) {
                throw new IOException("managed configuration target changed");
            }
            if (booted || captureGate.isBlocked() || cloudUploader != uploader) {
                // Only close a coordinator that was opened during this verification.
                ManagedConfigCoordinator current = configCoordinator;
                // Only a coordinator opened during this verification is closed; one that existed
                // before is left alone.
                if (previous == null && current != null) {
                    current.close();
                    if (configCoordinator == current) {
                        configCoordinator = null;
                    }
                }
                cloudActive = false;
                return false;
            }
            return true;
        } catch (IOException e) {
            captureGate.reset();
            ManagedConfigCoordinator current = configCoordinator;
            if (current != null) {
                current.close();
                if (configCoordinator == current) {
                    configCoordinator = null;
                }
            }
            cloudActive = false;
            // Any failure resets the gate, closes the coordinator and disables the plugin.
            reportError("ReplayCore received a different or invalid server connection while running. Recording is being stopped to protect replay identity. [RC-ID-INTEGRITY]");
            stopCapture("RC-ID-INTEGRITY-SHUTDOWN");
            return false;
        }
    }

    private void reportError(String message) {
        try {
            getSlf4jLogger().error(message);
        } catch (RuntimeException | LinkageError ignored) {
            // Last-resort diagnostics must not prevent the fail-closed shutdown below.
        }
    }

    private void stopCapture(String label) {
        try {
            // The plugin is disabled from the scheduler, not inline, since this runs on cloud
            // callback threads.
            foliaScheduler.runNow(plugin, () -> plugin.getServer().getPluginManager().disablePlugin(plugin));
        } catch (RuntimeException | LinkageError ignored) {
            reportError("ReplayCore capture is stopped, but automatic plugin shutdown could not be scheduled. Disable ReplayCore before repairing the connection or restarting. [" + label + "]");
        }
    }

    private ConfigCache createReplayCache(boolean includeLabel) {
        // Example: tenant id T and label "srv" give the namespace "T:srv"; a null label becomes
        // "unknown".
        String namespace = resolveTenantId().toString();
        if (includeLabel) {
            namespace = namespace + ":" + (cacheLabel == null ? "unknown" : cacheLabel.trim());
        }
        return new ConfigCache(
                getDataFolder().toPath().resolve("cache"),
                namespace,
                message -> getSlf4jLogger().warn(message)
        );
    }

    private void applyRuntimeSettings(CaptureConfig settings) {
        // Cloud capture controls are ignored once authority is claimed; applyRecordingSettings
        // then supplies them from config.
        if (authorityClaimed) {
            return;
        }
        applyCaptureMode(settings);
        applyExemptSettings(settings);
    }

    private void applyExemptSettings(CaptureConfig settings) {
        boolean previous = playerExemptions.isEnabled();
        // The exempt feature flag is updated first, then each online player is refreshed on its
        // own entity scheduler.
        playerExemptions.setEnabled(settings.isExemptEnabled());
        if (exemptPlayerListener != null) {
            ExemptPlayerListener listener = exemptPlayerListener;
            foliaScheduler.runNow(plugin, () -> {
                for (Player player : getServer().getOnlinePlayers()) {
                    foliaScheduler.runForEntity(plugin, player, () -> listener.refresh(player));
                }
            });
        }
        // The log line is written only when the flag actually changed.
        if (settings.isExemptEnabled() != previous) {
            getSlf4jLogger().info("ReplayCore replay-exempt feature is now {} ({} player(s) exempt).",
                    settings.isExemptEnabled() ? "enabled" : "disabled", playerExemptions.playerCount());
        }
    }

    private void registerCombatGate() {
        PluginManager manager = getServer().getPluginManager();
        // The combat listener reads the capture gate and tick at each event, so later mode swaps
        // apply.
        manager.registerEvents(new CaptureGateCombatListener(captureMode::get, this::currentTick), plugin);
    }

    private void registerExemptListener() {
        // Both capture starts call this, but the listener is created and registered once.
        if (exemptPlayerListener != null) {
            return;
        }
        exemptPlayerListener = new ExemptPlayerListener(playerExemptions, staffRegistry);
        getServer().getPluginManager().registerEvents(exemptPlayerListener, plugin);
        // Players already online are classified at once.
        exemptPlayerListener.refreshAll(getServer().getOnlinePlayers());
    }

    private uk.co.pridenia.replaycore.internal.modern.ReplayStateCache currentRecordingState() {
        RotatingCaptureCoordinator session = clipJobQueue;
        SessionRecorder recorder = session == null ? null : session.getSession();
        // The live recorder's tag tracker is returned, or null when no session exists.
        return recorder == null ? null : recorder.getTagTracker();
    }

    private void applyCaptureMode(CaptureConfig settings) {
        TickGate current = captureMode.get();
        // Seconds become ticks at 20 per second. Example: an 8-second window is 160 ticks.
        int windowTicks = settings.getEventTriggerWindowSeconds() * 20;
        boolean modeChanged = current.isEventTriggered() != settings.isEventTriggered();
        boolean windowChanged = settings.isEventTriggered() && current.getWindowTicks() != windowTicks;
        // With mode and window unchanged the existing gate object, and any state it holds, is
        // kept.
        if (!modeChanged && !windowChanged) {
            return;
        }
        captureMode.set(settings.isEventTriggered()
                ? new TickGate(true, windowTicks)
                : TickGate.unconditional());
        getSlf4jLogger().info("ReplayCore capture mode is now {} (window {}s).",
                settings.getCaptureMode(),
                settings.getEventTriggerWindowSeconds());
    }

    private void handleCategoryEvent(TriggerTracker.TriggerMatch match) {
        if (clipJobQueue == null || match == null || match.getPhase() == TriggerTracker.TriggerPhase.NONE) {
            return;
        }
        boolean start = match.getPhase() == TriggerTracker.TriggerPhase.START;
        // Categories own rotation only when rotation is on in match mode.
        boolean exclusive = rotationConfig.isEnabled() && rotationConfig.getMode() == RotationConfig.RotationMode.MATCH;
        // In that mode, a first category start while the coordinator is not idle is ignored
        // entirely, with no tag or bookmark.
        if (start && match.getActiveCount() == 1 && exclusive
                && !clipJobQueue.isIdle()) {
            return;
        }
        UUID uuid = clipJobQueue.getSession().sessionUuid();
        if (uuid != null) {
            // The category is tagged onto the live session so its archive records it.
            addRecordingRule(uuid, new CategoryDescriptor(match.getCategoryId(), match.getCategoryName()));
        }
        clipJobQueue.emitBookmark(new uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark(
                "replaycore-categories",
                start ? "category_start" : "category_end",
                uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity.INFO,
                null,
                null,
                null,
                match.getCategoryName(),
                null));
        if (!start && match.getActiveCount() == 0 && exclusive) {
            clipJobQueue.isIdle();
        }
        getSlf4jLogger().info("ReplayCore category '{}' {}.", match.getCategoryName(), start ? "started recording" : "ended");
    }

    private void attachRecordingRules(SessionRecorder recorder) {
        // Called when a rotation segment is built, so categories running across a rotation also
        // tag the new archive.
        TriggerTracker tracker = triggerTracker;
        if (tracker == null || recorder == null) {
            return;
        }
        List<CategoryDescriptor> rules = tracker.listActiveMatches();
        UUID uuid = recorder.sessionUuid();
        if (uuid != null) {
            addRecordingRules(uuid, rules);
        }
    }

    private void addRecordingRule(UUID uuid, CategoryDescriptor rule) {
        if (uuid == null || rule == null) {
            return;
        }
        // At most 64 sessions can hold categories; a session already present can still gain more.
        if (!pendingEvents.containsKey(uuid) && pendingEvents.size() >= 64) {
            getSlf4jLogger().warn("ReplayCore could not attach recording-rule metadata because {} archives are still awaiting finalisation; capture continues.", 64);
            return;
        }
        // Adding is atomic per session id; a duplicate category id returns the existing list
        // unchanged.
        pendingEvents.compute(uuid, (key, current) -> {
            List<CategoryDescriptor> updated = current == null ? new ArrayList<>() : new ArrayList<>(current);
            for (CategoryDescriptor existing : updated) {
                if (existing.id().equals(rule.id())) {
                    return current;
                }
            }
            updated.add(rule);
            // Stored as read-only copies, so finalisation reads a list that is not modified
            // afterwards.
            return Collections.unmodifiableList(updated);
        });
    }

    private void addRecordingRules(UUID uuid, List<CategoryDescriptor> rules) {
        if (rules == null) {
            return;
        }
        for (CategoryDescriptor rule : rules) {
            addRecordingRule(uuid, rule);
        }
    }

    private void initDeathCam() {
        DeathCamSettings settings = DeathCamSettings.fromPlugin(plugin);
        // Without a shared secret and a cloud client the death-cam has nothing to deliver to and
        // stays off.
        if (settings.getSharedSecret().trim().isEmpty() && cloudClient == null) {
            if (settings.isEnabled()) {
                getSlf4jLogger().warn("ReplayCore death-cam dormant: connect this server to the cloud (/rcsetup, licence key) so death links can be minted, or set deathcam.shared-secret for a self-hosted replay-host.");
            }
            return;
        }
        configureDeathCam(settings, false);
        if (cloudClient != null) {
            // With a cloud client, panel changes are polled and re-applied on the server through
            // runNow.
            deathCamState = new DeathCamPoller(
                    cloudClient::fetchDeathcamSettings,
                    settings,
                    current -> foliaScheduler.runNow(plugin, () -> configureDeathCam(current, true)),
                    text -> getSlf4jLogger().info(text),
                    text -> getSlf4jLogger().warn(text));
            deathCamState.start();
        }
    }

    private void recordDeathEvent(List<ReplayMetadata> metadata, List<EntityDefinition> entities) {
        // Death events are recorded only when the controller exists and is active and a live
        // session has an id.
        DeathCamRecorder recorder = deathCamController;
        if (recorder == null || !recorder.isActive()) {
            return;
        }
        SessionRecorder session = clipJobQueue == null ? null : clipJobQueue.getSession();
        UUID uuid = session == null ? null : session.sessionUuid();
        if (uuid == null) {
            return;
        }
        // Only the low 24 bits of the tick count are recorded.
        recorder.recordEvent(
                (int) (tickCount & 0xFFFFFFL),
                System.currentTimeMillis(),
                uuid.toString(),
                markerBuilder.collectNearbyMarkersPooled(metadata, entities, 256, 512)
        );
    }

    private void configureDeathCam(DeathCamSettings deathCam, boolean reapply) {
        // The previous listener and controller are removed first, so repeated calls leave exactly
        // one of each.
        if (deathCamListener != null) {
            PlayerDeathEvent.getHandlerList().unregister(deathCamListener);
            deathCamListener = null;
        }
        if (deathCamController != null) {
            deathCamController.stop();
        }
        deathCamController = null;
        // A disabled death-cam ends here with no listener or controller.
        if (!deathCam.isEnabled()) {
            if (reapply) {
                getSlf4jLogger().info("ReplayCore death-cam disabled from the panel.");
            }
            return;
        }
        // A replay-host is optional; without one, death links play the uploaded cloud recording.
        if (cloudClient != null) {
            ensureTickWallIndex();
        }
        // A non-blank shared secret means a replay host is used, reached through SessionClient.
        boolean localReplay = !deathCam.getSharedSecret().trim().isEmpty();
        deathCamController = new DeathCamRecorder(deathCam, activeCapture,
                localReplay ? new SessionClient(deathCam) : null);
        if (!localReplay) {
            getSlf4jLogger().info("ReplayCore death-cam running in cloud mode: death links play the uploaded "
                    + "recording (no replay-host configured).");
        }
        // Continuous frame feed, centred on the arena (or the origin for a whole-world arena).
        Arena arenaStart = activeArena;
        if (arenaStart != null && !deathCam.getSharedSecret().trim().isEmpty()) {
            boolean wholeWorld = arenaStart.isWholeWorld();
            // The feed centre is the arena midpoint using floor division. Example: minX -10 and
            // maxX 15 give floorDiv(5, 2) = 2.
            int feedCx = wholeWorld ? 0 : Math.floorDiv(arenaStart.minX() + arenaStart.maxX(), 2);
            int feedCz = wholeWorld ? 0 : Math.floorDiv(arenaStart.minZ() + arenaStart.maxZ(), 2);
            deathCamController.start(new DeathCamFrameUploader(deathCam.getReplayHostApiBaseUri(),
                            deathCam.getSharedSecret()), feedCx, feedCz, "modern", 20, 256,
                    message -> getSlf4jLogger().warn(message));
            getSlf4jLogger().info("ReplayCore death-cam continuous frame feed active ({}, "
                    + "centre {},{}).",
                    wholeWorld ? "whole-world follow-death" : "bounded arena", feedCx, feedCz);
        }
        // Without a cloud client there is no web link minter.
        final ReplayCloudClient cloud = cloudClient;
        // Without a cloud client there is no link minter; the listener then falls back to its
        // relay.
        WatchLinkMinter linkMinter = cloud == null ? null : new WatchLinkMinter() {
            @Override
            public WatchLinkMintResult mintWatchLink(UUID deadPlayer, long eventId, long deathTick,
                    long afterTicks) {
                try {
                    return cloud.mintDeathcamLink(deadPlayer.toString(), eventId, deathTick,
                            afterTicks, deathCam.getCameraDefault(), deathCam.isShowKillerHud(),
                            deathCam.isShowVictimHud(), deathCam.getChatReplayMode());
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return null;
                } catch (Exception error) {
                    getSlf4jLogger().warn("ReplayCore could not mint a death-cam web link ({}); "
                            + "the in-game death prompt falls back to the relay.", error.getMessage());
                    return null;
                }
            }

            @Override
            public boolean supportsNamedWatchLink(UUID deadPlayer, String eventKey, long eventId,
                    long deathTick, long afterTicks) {
                TickWallIndex wallIndex = tickWallIndex;
                if (wallIndex == null) {
                    return false;
                }
                // A named link needs a tick window around the death; without the index or a
                // window, false is returned.
                TickWallIndex.Window window = wallIndex.resolveBoundedWindow(
                        deathTick, eventId, afterTicks, 1_000L);
                if (window == null) {
                    return false;
                }
                try {
                    return cloud.sendDeathcamWindow(deadPlayer.toString(), eventKey,
                            window.startTick(), window.anchorTick(), window.endTick());
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return false;
                } catch (Exception error) {
                    getSlf4jLogger().warn(
                            "ReplayCore could not finalise a death-cam window ({}).", error.getMessage());
                    return false;
                }
            }
        };
        // Lets a clip job ask the current recorder to flush early.
        CloudClipJobProcessor.ExpediteHook clipExpedite = () -> {
            RotatingCaptureCoordinator session = clipJobQueue;
            if (session != null) {
                session.flushIfRequested();
            }
        };
        // Forwards rotation-hold requests to the current recorder, if any.
        RotationHold rotationHold = new RotationHold() {
            @Override
            public void hold(Object deadPlayer, long atTick) {
                RotatingCaptureCoordinator session = clipJobQueue;
                if (session != null) {
                    session.recordAt(deadPlayer, atTick);
                }
            }

            @Override
            public void refresh(Object deadPlayer, long ageTicks) {
                RotatingCaptureCoordinator session = clipJobQueue;
                if (session != null) {
                    session.recordRelative(deadPlayer, ageTicks);
                }
            }

            @Override
            public void release(Object deadPlayer) {
                RotatingCaptureCoordinator session = clipJobQueue;
                if (session != null) {
                    session.trackEntry(deadPlayer);
                }
            }
        };
        // The watch-link timeout is twice the request timeout. Example: 10,000 ms gives 20,000 ms.
        long watchLinkTimeoutMillis = 2L * readLongSetting(
                "cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms",
                ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis());
        // The session id supplier reads the live coordinator at death time, so deaths after a
        // rotation name the new segment.
        deathCamListener = new DeathCamBukkitListener(plugin, foliaScheduler, deathCam,
                deathCamController, () -> clipJobQueue == null
                ? null : clipJobQueue.getSession().sessionUuid(),
                killReplayRegistry::record, linkMinter, clipExpedite, rotationHold,
                watchLinkTimeoutMillis, buildRecorderMessages());
        getServer().getPluginManager().registerEvents(deathCamListener, plugin);
        getSlf4jLogger().info("ReplayCore death-cam {} for KitPvP/Practice deaths "
                        + "(before={}, after={}).", reapply ? "reconfigured" : "enabled",
                deathCam.getDurationBeforeDeath(), deathCam.getDurationAfterDeath());
    }

    private RecorderMessages buildRecorderMessages() {
        // Messages read from the current config, so a reload changes them for messages built
        // afterwards.
        final FileConfiguration config = getConfig();
        return RecorderMessages.fromSource(new RecorderMessages.Source() {
            @Override
            public String getString(String key) {
                return config.getString(key);
            }
            @Override
            public boolean getBoolean(String key, boolean def) {
                return config.getBoolean(key, def);
            }
        });
    }

    /** Binds or refreshes the managed Dashboard configuration; returns whether a usable binding exists. */
    private synchronized boolean applyManagedConfig(String secretInput, String serverIdInput,
            boolean reload) {
        // A disabled gate closes any coordinator and refuses every binding; the method is
        // synchronized so two threads cannot each create a coordinator.
        if (captureGate.isDisabled()) {
            ManagedConfigCoordinator stale = configCoordinator;
            if (stale != null) {
                stale.close();
                if (configCoordinator == stale) {
                    configCoordinator = null;
                }
            }
            cloudActive = false;
            return false;
        }
        // An existing coordinator is reused only without a failure and with a current
        // configuration for the same server id.
        if (configCoordinator != null) {
            if (configCoordinator.hasFailure()) {
                return false;
            }
            ConfigSnapshot current = configCoordinator.getCurrentConfiguration();
            if (current == null || !current.getVariant().equals(serverIdInput)) {
                return false;
            }
            // A loaded but inactive binding retries polling; an active one only refreshes in the
            // background unless this is a reload.
            if (captureConfigLoaded && !cloudActive) {
                if (!retryCachedConfig(configCoordinator, !reload)) {
                    return false;
                }
            } else if (captureConfigLoaded && cloudActive && !reload) {
                try {
                    configCoordinator.refreshAsync();
                } catch (IllegalStateException error) {
                    if (captureGate.isDisabled()) {
                        cloudActive = false;
                        return false;
                    }
                    throw error;
                }
            }
            return true;
        }
        // A new binding needs a cloud client and a non-blank secret input and server id.
        if (cloudClient == null || secretInput == null || secretInput.trim().isEmpty()
                || serverIdInput == null || serverIdInput.trim().isEmpty()) {
            return false;
        }
        // Capabilities advertised to the Dashboard; pluginMessages and menus reflect whether a
        // live listener is installed.
        Map<String, Object> capabilities = new LinkedHashMap<String, Object>();
        capabilities.put("lane", "modern");
        capabilities.put("folia", foliaServer);
        capabilities.put("recorderMessages", true);
        capabilities.put("pluginMessages", active);
        capabilities.put("menus", active);
        capabilities.put("cloudAuthorityV1", true);
        ManagedConfigCoordinator coordinator = new ManagedConfigCoordinator(cloudClient,
                new ConfigurationCache(getDataFolder().toPath(), archiveWriter),
                secretInput, serverIdInput, resolvePluginVersion(),
                readRawSetting(resolveMinecraftVersion(), "unknown"), capabilities,
                new ManagedConfigCoordinator.ConfigurationApplier() {
                    @Override
                    public ConfigApplyResult apply(ConfigSnapshot snapshot,
                            ConfigSnapshot previousApplied, ConfigSnapshot current,
                            boolean inRotationLoop) throws Exception {
                        return fetchManagedConfig(snapshot, previousApplied, current, inRotationLoop);
                    }

                    @Override
                    public void rollback(ConfigSnapshot snapshot, ConfigSnapshot previousApplied,
                            ConfigSnapshot current, boolean inRotationLoop) throws Exception {
                        restoreManagedConfig(snapshot, previousApplied, current, inRotationLoop);
                    }
                },
                warning -> getSlf4jLogger().warn(warning));
        // The failure listener is installed before the coordinator is published, so an early
        // failure is still handled.
        watchConfigTerminal(coordinator);
        configCoordinator = coordinator;
        if (captureGate.isDisabled()) {
            if (configCoordinator == coordinator) {
                configCoordinator = null;
            }
            coordinator.close();
            cloudActive = false;
            return false;
        }
        // The startup path validates the last-known-good copy first; an unreadable one disables
        // recording.
        if (reload) {
            ConfigSnapshot lkg;
            try {
                lkg = coordinator.loadLastKnownGood();
            } catch (IOException error) {
                if (configCoordinator == coordinator) {
                    configCoordinator = null;
                }
                coordinator.close();
                getSlf4jLogger().error("ReplayCore could not validate its cached Dashboard "
                        + "configuration. Recording is DISABLED until the connection is repaired. "
                        + "[RC-CONFIG-CACHE]");
                return false;
            }
            if (captureConfigLoaded) {
                coordinator.importLocalConfiguration(localConfigImport);
            }
            // With an active registration, startup needs either a successful first fetch or a
            // stored copy to continue.
            if (captureConfigLoaded && !coordinator.refreshAtStartup() && lkg == null) {
                if (configCoordinator == coordinator) {
                    configCoordinator = null;
                }
                coordinator.close();
                getSlf4jLogger().error("ReplayCore could not obtain a Dashboard configuration and "
                        + "has no validated last-known-good copy. Recording is DISABLED. "
                        + "[RC-CONFIG-STARTUP]");
                return false;
            }
            // While awaiting approval, only a stored last-known-good copy can be used.
            if (!captureConfigLoaded && lkg == null) {
                if (configCoordinator == coordinator) {
                    configCoordinator = null;
                }
                coordinator.close();
                getSlf4jLogger().error("ReplayCore cannot use an outage fallback without a "
                        + "validated last-known-good Dashboard configuration. [RC-CONFIG-LKG]");
                return false;
            }
        } else {
            // Outside startup, a coordinator is only kept when the registration is active; then it
            // fetches at once.
            if (!captureConfigLoaded) {
                if (configCoordinator == coordinator) {
                    configCoordinator = null;
                }
                coordinator.close();
                return false;
            }
            coordinator.refreshNow();
        }
        // Any failure or replacement that happened during these steps closes the new coordinator.
        if (captureGate.isDisabled() || configCoordinator != coordinator || coordinator.hasFailure()) {
            if (configCoordinator == coordinator) {
                configCoordinator = null;
            }
            coordinator.close();
            cloudActive = false;
            return false;
        }
        // An active registration then reports local settings and starts polling through
        // retryCachedConfig.
        if (captureConfigLoaded && !retryCachedConfig(coordinator, false)) {
            if (configCoordinator == coordinator) {
                configCoordinator = null;
            }
            coordinator.close();
            return false;
        }
        return true;
    }

    private boolean retryCachedConfig(ManagedConfigCoordinator coordinator, boolean reload) {
        if (captureGate.isDisabled() || coordinator.hasFailure()) {
            return false;
        }
        try {
            // On reload a fresh fetch runs first, and a failure during it stops here.
            if (reload) {
                coordinator.refreshNow();
                if (captureGate.isDisabled() || coordinator.hasFailure()) {
                    return false;
                }
            }
            // Report the local configuration before polling starts; a failed report is retried later.
            if (!coordinator.importLocalConfiguration(localConfigImport)) {
                getSlf4jLogger().warn("ReplayCore will retry reporting existing local configuration before "
                        + "its next managed fetch. [RC-CONFIG-IMPORT]");
            }
            // Set before polling starts, so applyManagedConfig sees the binding as active from the
            // first poll.
            cloudActive = true;
            // Polling runs every 60 seconds.
            coordinator.startPolling(Duration.ofSeconds(60));
            return !captureGate.isDisabled() && !coordinator.hasFailure();
        } catch (IllegalStateException error) {
            if (captureGate.isDisabled() || coordinator.hasFailure()) {
                cloudActive = false;
                return false;
            }
            throw error;
        }
    }

    private void watchConfigTerminal(final ManagedConfigCoordinator coordinator) {
        coordinator.setFailureListener(failure -> {
            // A terminal failure disables the gate permanently, closes this coordinator and
            // disables the plugin.
            captureGate.disable();
            coordinator.close();
            if (configCoordinator == coordinator) {
                configCoordinator = null;
            }
            cloudActive = false;
            // Identity loss and integrity failure get separate messages and shutdown codes.
            boolean authFailure = failure.getKind()
                    == ManagedConfigCoordinator.FailureKind.IDENTITY_UNAVAILABLE;
            if (authFailure) {
                reportError("ReplayCore lost the verified Dashboard configuration connection. "
                        + "Recording is being stopped to protect server identity. "
                        + "[RC-CONFIG-AUTH-TERMINAL]");
            } else {
                reportError("ReplayCore could not restore the last verified Dashboard configuration. "
                        + "Recording is being stopped until a clean server restart. "
                        + "[RC-CONFIG-INTEGRITY-TERMINAL]");
            }
            stopCapture(authFailure ? "RC-CONFIG-AUTH-SHUTDOWN" : "RC-CONFIG-INTEGRITY-SHUTDOWN");
        });
    }

    /** Applies directly in the rotation loop; otherwise hands off to the scheduler and waits up to ten seconds. */
    private ConfigApplyResult fetchManagedConfig(final ConfigSnapshot snapshot,
            final ConfigSnapshot previousApplied, final ConfigSnapshot current,
            boolean inRotationLoop) throws Exception {
        // Inside the rotation loop the snapshot is applied on the current thread; otherwise the
        // work is handed to the scheduler.
        if (inRotationLoop) {
            return applyConfigSnapshot(snapshot, previousApplied, current, true);
        }
        TimedTask<ConfigApplyResult> converge = new TimedTask<ConfigApplyResult>(() ->
                applyConfigSnapshot(snapshot, previousApplied, current, false));
        foliaScheduler.runNow(plugin, converge);
        return converge.await(10, TimeUnit.SECONDS);
    }

    private void restoreManagedConfig(final ConfigSnapshot snapshot,
            final ConfigSnapshot previousApplied, final ConfigSnapshot current,
            boolean inRotationLoop) throws Exception {
        // True when the working config is cloud-backed (revision above 0) but the snapshot to
        // restore is absent or local. Example: snapshot revision 0 with current 3 gives true.
        boolean claimedFirstCommit = current.getRevision() > 0L && (snapshot == null || snapshot.getRevision() <= 0L);
        try {
            if (inRotationLoop) {
                rollbackConfig(snapshot, previousApplied, current.getVariant());
            } else {
                TimedTask<Void> rollback = new TimedTask<Void>(() -> {
                    rollbackConfig(snapshot, previousApplied, current.getVariant());
                    return null;
                });
                foliaScheduler.runNow(plugin, rollback);
                rollback.await(10, TimeUnit.SECONDS);
            }
        } catch (ReplayFormatException failure) {
            // ReplayFormatException passes through unchanged; any other failure is wrapped in one.
            throw failure;
        } catch (Exception | LinkageError failure) {
            throw new ReplayFormatException("the previous managed configuration could not be restored",
                    failure);
        } finally {
            // In that case recording is disabled whether or not the rollback worked, since the
            // authority marker cannot be undone.
            if (claimedFirstCommit) {
                captureGate.disable();
                getSlf4jLogger().error("ReplayCore could not persist its first Dashboard configuration. "
                        + "Recording is DISABLED until a validated configuration is available. "
                        + "[RC-CONFIG-FIRST-COMMIT]");
            }
        }
        if (claimedFirstCommit) {
            throw new ReplayFormatException("the first managed configuration could not be persisted after authority "
                    + "was claimed", new IOException("the durable managed configuration authority marker cannot be rolled back"));
        }
    }

    private ConfigApplyResult applyConfigSnapshot(ConfigSnapshot snapshot, ConfigSnapshot previousApplied,
            ConfigSnapshot currentConfig, boolean startup) throws IOException {
        // Keys whose values differ from the previously applied snapshot decide whether a restart
        // is needed.
        Set<String> changed = snapshot.changedValueKeys(previousApplied);
        // The snapshot differs from the working config when revision, fallback flag or content
        // hash differ.
        boolean differsFromWorking = currentConfig == null
                || snapshot.getRevision() != currentConfig.getRevision()
                || snapshot.isFallback() != currentConfig.isFallback()
                || !snapshot.getContentHash().equals(currentConfig.getContentHash());
        if (startup) {
            try {
                // At startup the first cloud revision claims authority before anything is applied.
                if (snapshot.getRevision() > 0L && !authorityClaimed) {
                    claimAuthority();
                }
                // Config is reloaded from disk so managed values are applied onto the file's
                // contents, not onto earlier managed values.
                reloadConfig();
                // Once authority is claimed, managed values are cleared before the snapshot is copied in.
                if (authorityClaimed) {
                    clearManagedConfig();
                }
                // Fallback snapshots carry values to copy in; other snapshots only clear the live
                // document.
                if (snapshot.isFallback()) {
                    for (Map.Entry<String, Object> entry : snapshot.getValues().entrySet()) {
                        getConfig().set(entry.getKey(), entry.getValue());
                    }
                    importMessages(snapshot);
                    liveConfigSink.accept(snapshot.getDocument());
                } else {
                    liveConfigSink.accept(null);
                }
                // Cloud settings are rebuilt on every startup apply, which replaces the client and
                // uploader.
                applyCloudSettings(snapshot.getVariant(), snapshot.isFallback());
                if (authorityClaimed) {
                    applyRecordingSettings();
                    closeConfigResources();
                }
                return ConfigApplyResult.applied();
            } catch (RuntimeException | LinkageError applyFailure) {
                // A startup failure rolls back to the previously applied snapshot; if that also
                // fails, both failures are reported together.
                try {
                    rollbackConfig(previousApplied, currentConfig, snapshot.getVariant());
                } catch (RuntimeException | LinkageError rollbackFailure) {
                    ReplayFormatException failure = new ReplayFormatException(
                            "the startup managed configuration could not be rolled back safely", rollbackFailure);
                    failure.addSuppressed(applyFailure);
                    throw failure;
                }
                throw applyFailure;
            }
        }
        // A first cloud revision always counts as a change, even when content matches.
        boolean firstCloudAuthority = snapshot.getRevision() > 0L && !authorityClaimed;
        if (!differsFromWorking && !firstCloudAuthority) {
            return ConfigApplyResult.applied();
        }
        if (firstCloudAuthority) {
            claimAuthority();
        }
        boolean cloudOptInChanged = previousApplied == null
                || snapshot.isFallback() != previousApplied.isFallback();
        // Recorder message changes compare with the previously applied snapshot; plugin message
        // changes compare with the working config.
        boolean recorderSettingsChanged = hasPrefixedDifference(snapshot, previousApplied, "recorder.");
        boolean liveSettingsChanged = hasPrefixedDifference(snapshot, currentConfig, "plugin.");
        boolean menusChanged = currentConfig == null
                || !Objects.equals(snapshot.getMenus(), currentConfig.getMenus())
                || snapshot.isFallback() != currentConfig.isFallback();
        // Live changes go out only when a listener is installed; otherwise the whole result is
        // restart-required.
        if (liveSettingsChanged || menusChanged) {
            if (!active) {
                return ConfigApplyResult.restartRequired(changed);
            }
            try {
                // A failed publish republishes the working config's document before rethrowing.
                liveConfigSink.accept(snapshot.isFallback() ? snapshot.getDocument() : null);
            } catch (RuntimeException | LinkageError publishFailure) {
                try {
                    liveConfigSink.accept(currentConfig != null && currentConfig.isFallback()
                            ? currentConfig.getDocument() : null);
                } catch (RuntimeException | LinkageError rollbackFailure) {
                    ReplayFormatException failure = new ReplayFormatException(
                            "the previous live managed configuration could not be restored", rollbackFailure);
                    failure.addSuppressed(publishFailure);
                    throw failure;
                }
                throw publishFailure;
            }
        }
        Set<String> restartRequired = new LinkedHashSet<String>(changed);
        restartRequired.addAll(snapshot.changedMessageKeys(previousApplied, "recorder."));
        // The recorder needs a restart for changed values, recorder messages, a first claim or a
        // change of fallback mode.
        boolean recorderRestart = !changed.isEmpty() || recorderSettingsChanged || firstCloudAuthority || cloudOptInChanged;
        return recorderRestart
                ? ConfigApplyResult.restartRequired(restartRequired)
                : ConfigApplyResult.applied();
    }

    private void rollbackConfig(ConfigSnapshot snapshot, ConfigSnapshot previousApplied,
            String fallbackVariant) {
        // Rollback starts from the file on disk and, once authority is claimed, clears managed
        // keys before re-applying.
        reloadConfig();
        if (authorityClaimed) {
            clearManagedConfig();
        }
        if (snapshot != null && snapshot.isFallback()) {
            for (Map.Entry<String, Object> entry : snapshot.getValues().entrySet()) {
                getConfig().set(entry.getKey(), entry.getValue());
            }
            importMessages(snapshot);
        }
        // The live document comes from the previously applied snapshot when there is one, else
        // from the snapshot being restored.
        ConfigSnapshot source = previousApplied != null ? previousApplied : snapshot;
        liveConfigSink.accept(source != null && source.isFallback() ? source.getDocument() : null);
        String variant = snapshot != null ? snapshot.getVariant()
                : source == null ? fallbackVariant : source.getVariant();
        // Cloud settings are rebuilt only when a non-blank server id can be found.
        if (variant != null && !variant.trim().isEmpty()) {
            applyCloudSettings(variant, snapshot != null && snapshot.isFallback());
        }
        if (authorityClaimed) {
            applyRecordingSettings();
            closeConfigResources();
        }
    }

    private void claimAuthority() throws IOException {
        // The marker is written first; if that throws, authorityClaimed stays false and nothing
        // else changes.
        getDataStore().ensureMarker();
        authorityClaimed = true;
        captureGate.activate();
        // Capture-config and death-cam pollers stop, since applyRuntimeSettings ignores cloud
        // controls from now on.
        closeConfigResources();
    }

    private void applyRecordingSettings() {
        // Defaults: recording on, combat fidelity off, mode "always", an 8-second window, exempt
        // permission off.
        CaptureConfig capture = new CaptureConfig(
                getConfig().getBoolean("recording.enabled", true),
                getConfig().getBoolean("recording.combat-fidelity.enabled", false),
                getConfig().getString("recording.capture-mode", "always"),
                getConfig().getInt("recording.event-trigger-window-seconds", 8),
                getConfig().getBoolean("recording.exempt-permission-enabled", false));
        captureGate.apply(capture);
        applyCaptureMode(capture);
        applyExemptSettings(capture);
    }

    private void closeConfigResources() {
        if (captureConfigRefresher != null) {
            captureConfigRefresher.close();
            captureConfigRefresher = null;
        }
        if (deathCamState != null) {
            deathCamState.close();
            deathCamState = null;
        }
    }


    private void applyCloudSettings(final String serverId, final boolean defaults) {
        // Rebuild and apply cloud settings from FileConfiguration / defaults
        final ReplayUploadConfig current = this.cloudSettings;
        // Throws when connectCloud never built cloud settings and a credential store.
        if (current == null || this.archiveWriter == null) {
            throw new IllegalStateException("cloud connection identity is unavailable");
        }
        final RetentionConfig rebuilt = this.buildRetentionConfig();
        // When the flag is true only cloud.* keys are read; otherwise the quality may also come
        // from the environment and cloud-advanced aliases.
        final String cloudQuality = defaults
                ? readRawSetting(this.getConfig().getString("cloud.quality", "standard"), "standard")
                : readRawSetting(this.configLock.resolve("REPLAYCORE_QUALITY", this.readStringAlias("cloud-advanced.quality", "cloud.quality"), "standard"), "standard");
        final int partBytes = defaults ? this.getConfig().getInt("cloud.part-bytes", 8388608) : this.readIntSetting("cloud-advanced.part-bytes", "cloud.part-bytes", 8388608);
        final int maxAttempts = defaults ? this.getConfig().getInt("cloud.max-attempts", 5) : this.readIntSetting("cloud-advanced.max-attempts", "cloud.max-attempts", 5);
        final long requestTimeoutMs = defaults ? this.getConfig().getLong("cloud.request-timeout-ms", ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis()) : this.readLongSetting("cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms", ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis());
        final long completeTimeoutMs = defaults ? this.getConfig().getLong("cloud.complete-request-timeout-ms", ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT.toMillis()) : this.readLongSetting("cloud-advanced.complete-request-timeout-ms", "cloud.complete-request-timeout-ms", ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT.toMillis());
        final int queueCapacity = defaults ? this.getConfig().getInt("cloud.queue-capacity", 16) : this.readIntSetting("cloud-advanced.queue-capacity", "cloud.queue-capacity", 16);
        final long bandwidthLimit = defaults ? this.getConfig().getLong("cloud.upload-bandwidth-bytes-per-second", 0L) : this.readLongSetting("cloud-advanced.upload-bandwidth-bytes-per-second", "cloud.upload-bandwidth-bytes-per-second", 0L);
        // The supplier reads lastOnlinePlayers on every call rather than copying it now, so the
        // uploader sees the latest count. It returns -1 until a capture tick has run.
        final ReplayUploadConfig rebuiltCloudSettings = new ReplayUploadConfig(current.getApiBaseUri(), current.getTenantId(), current.getKeyId(), current.getSigningSecret(), current.getServerFingerprint(), current.getClientFingerprint(), current.getPlatform(), current.getMinecraftVersion(), cloudQuality, partBytes, maxAttempts, Duration.ofMillis(requestTimeoutMs), Duration.ofMillis(completeTimeoutMs), queueCapacity, bandwidthLimit, rebuilt.isDeleteAfterUpload(), resolvePluginVersion(), new IntSupplier() {
                    @Override
                    public int getAsInt() {
                        return lastOnlinePlayers;
                    }
                });
        final ReplayCloudClient updatedClient = this.cloudClient.reconfigure(rebuiltCloudSettings);
        final ReplayCloudUploader rebuiltUploader = new ReplayCloudUploader(updatedClient, rebuiltCloudSettings, rebuiltCloudSettings.getClientFingerprint(), message -> getSlf4jLogger().info(message), message -> getSlf4jLogger().warn(message));
        // The server identity is passed on only when the registration is active.
        if (this.captureConfigLoaded) rebuiltUploader.acceptServerIdentity(serverId);
        final ReplayCloudUploader previousUploader = this.cloudUploader;
        // The new settings, client and uploader are published before listeners are attached; the
        // old uploader stops afterwards.
        this.settings = rebuilt;
        this.activeCloudSettings = rebuiltCloudSettings;
        this.cloudSettings = rebuiltCloudSettings;
        this.cloudClient = updatedClient;
        this.cloudUploader = rebuiltUploader;
        this.cloudReady = true;
        // Listeners compare against cloudUploader, so attaching them after publishing makes the
        // new uploader's callbacks count.
        listenForServerEvents(rebuiltUploader);
        if (previousUploader != null && previousUploader != rebuiltUploader) {
            previousUploader.stop();
        }
    }

    // True when any language's message under the prefix differs between the two snapshots.
    private static boolean hasPrefixedDifference(final ConfigSnapshot retained, final ConfigSnapshot updated, final String prefix) {
        // A null updated snapshot counts as having no messages.
        final Map<String, Object> old = updated == null ? Collections.emptyMap() : updated.getMessages();
        final Set<String> languages = new LinkedHashSet<>(); languages.addAll(old.keySet()); languages.addAll(retained.getMessages().keySet());
        for (final String language : languages) {
            final Object oldValue = old.get(language);
            final Object newValue = retained.getMessages().get(language);
            final Map<?, ?> oldMap = oldValue instanceof Map ? (Map<?, ?>) oldValue : Collections.emptyMap();
            final Map<?, ?> newMap = newValue instanceof Map ? (Map<?, ?>) newValue : Collections.emptyMap();
            final Set<Object> keys = new LinkedHashSet<>(); keys.addAll(oldMap.keySet()); keys.addAll(newMap.keySet());
            // Example: the key "recorder.x" present only in the new en_gb map returns true.
            for (final Object key : keys) if (key instanceof String && ((String) key).startsWith(prefix) && !Objects.equals(oldMap.get(key), newMap.get(key))) return true;
        }
        return false;
    }

    private void clearManagedConfig() {
        // Setting a key to null removes it, so managed settings, their aliases and recorder
        // message overrides revert to whatever the reloaded file holds.
        for (final String key : ManagedConfigSchema.getSettingKeys()) this.getConfig().set(key, null);
        for (final String key : ConfigResolver.aliasedKeys()) this.getConfig().set(key, null);
        // Example: the message key "recorder.clip-saved" clears messages.clip-saved.
        for (final String key : ManagedMessages.messageKeys()) if (key.startsWith("recorder.")) this.getConfig().set("messages." + key.substring("recorder.".length()), null);
    }

    private void prepareSettingsImport() {
        final Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("lane", "modern");
        capabilities.put("folia", this.foliaServer);
        capabilities.put("recorderMessages", true);
        capabilities.put("pluginMessages", this.active);
        capabilities.put("menus", this.active);
        capabilities.put("cloudAuthorityV1", true);
        try {
            final ConfigResolver.ConfigSource source = this.createConfigAccessor();
            // Bundled defaults are the baseline: a local value equal to its default is not offered
            // for import.
            final YamlConfiguration defaults = this.loadManagedDefaults("/managed-config-defaults-modern.yml");
            this.localConfigImport = LocalConfigImport.create(new LocalConfigImport.LocalSource() {
                @Override public boolean hasSetting(final String key) {
                    final String resolved = ConfigResolver.resolveAlias(source, key);
                    // A setting counts only when set locally and either absent from defaults or
                    // different from them.
                    if (!ModernRecorderRuntime.this.getConfig().isSet(resolved)) return false;
                    final String canonical = ConfigResolver.canonicalKey(key);
                    return !defaults.isSet(canonical)
                            || LocalConfigImport.valuesDiffer(ModernRecorderRuntime.this.getConfig().get(resolved), defaults.get(canonical));
                }
                @Override public Object readSetting(final String key) { return ModernRecorderRuntime.this.getConfig().get(ConfigResolver.resolveAlias(source, key)); }
            }, this.managedConfigImportMessages, this.configSnapshot, this.ignoredKeys, this.resolvePluginVersion(), readRawSetting(this.resolveMinecraftVersion(), "unknown"), capabilities);
        } catch (final IOException exception) {
            // Any failure leaves no import; recording continues unaffected.
            this.localConfigImport = null;
            this.getSlf4jLogger().warn("ReplayCore could not prepare existing local settings for Dashboard review. Recording is unaffected. [RC-CONFIG-IMPORT-LOCAL]");
        }
    }

    private YamlConfiguration loadManagedDefaults(final String resource) throws IOException {
        try (final InputStream input = ModernRecorderRuntime.class.getResourceAsStream(resource)) {
            // A missing resource and invalid YAML both become IOException, so the caller handles
            // one type.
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

    private void importMessages(final ConfigSnapshot snapshot) {
        // Only the en_gb language is imported into the plugin config.
        final Object english = snapshot.getMessages().get("en_gb");
        if (!(english instanceof Map)) {
            return;
        }
        for (final Map.Entry<?, ?> entry : ((Map<?, ?>) english).entrySet()) {
            // Only recorder messages whose value is a map are imported.
            if (!((String) entry.getKey()).startsWith("recorder.")
                    || !(entry.getValue() instanceof Map)) {
                continue;
            }
            final Map<?, ?> message = (Map<?, ?>) entry.getValue();
            // A message uses its text, or else a copy of its lines. Example: "recorder.foo" with
            // two lines becomes the list messages.foo.
            final Object managedValue = message.containsKey("text")
                    ? message.get("text") : new ArrayList<>((List<?>) message.get("lines"));
            this.getConfig().set("messages." + ((String) entry.getKey()).substring("recorder.".length()), managedValue);
        }
    }

    private boolean connectCloud() {
        // Reset so a previous start's state does not carry over; registration sets it again.
        this.captureConfigLoaded = false;
        final RetentionConfig rebuilt = buildRetentionConfig();
        this.settings = rebuilt;

        final String rawCredential = ConfigResolver.licenseKey(this.configLock, this.createConfigAccessor());
        final boolean directCredential = !rawCredential.trim().isEmpty();
        final ReplayKey credential;
        final String tenantId;
        final String keyId;
        final byte[] secret;
        // A direct licence key wins over separate tenant settings. An invalid key leaves the
        // tenant empty and the secret empty, so no client is built.
        if (directCredential) {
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
            // Without a key, tenant and key id come from settings and the environment, and the
            // cloudEndpoint value becomes the secret bytes.
            tenantId = this.cloudTenantId();
            keyId = this.configLock.resolve("REPLAYCORE_KEY_ID", this.readStringAlias("cloud-advanced.key-id", "cloud.key-id"), "default");
            final String endpoint = this.cloudEndpoint();
            secret = endpoint.trim().isEmpty() ? new byte[0] : endpoint.getBytes(StandardCharsets.UTF_8);
            credential = buildCredential(tenantId, keyId, secret);
        }
        // Credentials count as present with a licence key, or with both tenant and endpoint values
        // non-blank.
        final boolean credentialPresent = directCredential || !this.cloudTenantId().trim().isEmpty() && !this.cloudEndpoint().trim().isEmpty();
        final String motd = buildMotd();
        final String rawServerId = ConfigResolver.serverId(this.configLock, this.createConfigAccessor());
        final String serverFingerprint = this.configLock.resolve("REPLAYCORE_SERVER_FINGERPRINT", this.readStringAlias("cloud-advanced.server-fingerprint", "cloud.server-fingerprint"), "");
        final boolean serverIdentityValid;
        final String fingerprint;
        // Server identity: an explicit server id wins; with only a licence key and no fingerprint
        // a prefixed id comes from the data folder; otherwise an instance id is derived.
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
        // A client is built only when credentials are present, a direct key is valid, the server
        // id is valid, and the secret and tenant are non-empty.
        if (credentialPresent && (!directCredential || credential.isValid()) && serverIdentityValid && secret.length > 0 && !tenantId.trim().isEmpty()) {
            try {
                final boolean isFolia = this.foliaScheduler != null ? this.foliaScheduler.isRegionized() : FoliaDetector.isFolia();
                final String platform = isFolia ? "folia" : "paper";
                final String minecraftVersion = readRawSetting(this.resolveMinecraftVersion(), "unknown");
                final String quality = readRawSetting(this.configLock.resolve("REPLAYCORE_QUALITY", this.readStringAlias("cloud-advanced.quality", "cloud.quality"), "standard"), "standard");
                final int partBytes = this.readIntSetting("cloud-advanced.part-bytes", "cloud.part-bytes", 8388608);
                final int attempts = this.readIntSetting("cloud-advanced.max-attempts", "cloud.max-attempts", 5);
                final int queueCapacity = this.readIntSetting("cloud-advanced.queue-capacity", "cloud.queue-capacity", 16);
                final long bandwidthLimit = this.readLongSetting("cloud-advanced.upload-bandwidth-bytes-per-second", "cloud.upload-bandwidth-bytes-per-second", 0L);
                final ReplayUploadConfig uploadSettings = new ReplayUploadConfig(URI.create(cloudLabel), tenantId, keyId, secret, fingerprint, motd, platform, minecraftVersion, quality, partBytes, attempts, Duration.ofMillis(timeoutMs), Duration.ofMillis(eventTenantIdTimeoutMs), queueCapacity, bandwidthLimit, this.settings.isDeleteAfterUpload(), this.resolvePluginVersion(), new IntSupplier() { @Override public int getAsInt() { return lastOnlinePlayers; } });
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

        final ReplayCloudClient probeClient = client;
        // The licence probe fails when no client was built.
        final LicenseCheck.LicenseProbe probe = () -> {
            if (probeClient == null) {
                throw new IllegalStateException("cloud client unavailable");
            }
            return probeClient.probeAuth();
        };
        final LicenseGraceStore graceStore = new LicenseGraceStore(this.getDataFolder().toPath());
        // The licence decision combines key presence, format, server name and cloud probe, with a
        // grace store for outages.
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
        this.lastTenantId = tenantId;
        this.cacheLabel = fingerprint;
        // A refusing decision closes any uploader and stops the start.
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
        // A decision that enables recording without a cloud client leaves the recorder running
        // locally.
        this.cloudReady = this.cloudUploader != null;
        if (this.cloudUploader != null) {
            try {
                // Registration decides whether the server is active; its id is persisted before
                // anything uses it.
                final ReplayCloudClient.ServerRegistration registration = this.cloudClient.registerServer();
                final String serverId = registration.getServerId();
                this.compressor.persist(this.cloudSettings, this.archiveWriter, serverId);
                this.captureConfigLoaded = registration.isActive();
                if (!this.captureConfigLoaded) {
                    // An inactive registration cannot proceed when authority was already claimed
                    // under a different credential.
                    if (this.authorityClaimed) {
                        throw new CredentialIoException("managed authority already belongs to another configuration credential");
                    }
                    // Otherwise recording continues on local config while approval is pending.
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
                // In a transient outage a validated stored binding is used and registration keeps
                // retrying; without one recording is disabled.
                try {
                    final ConfigStateStore.Snapshot remembered = this.compressor.loadLastKnownGood(this.cloudSettings, this.archiveWriter);
                    if (remembered == null || !this.applyManagedConfig(tenantId, remembered.getServerId(), true)) {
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
        if (decision.getCode() != null) {
            this.getSlf4jLogger().warn("[ReplayCore] {}", decision.getMessage());
        } else {
            this.getSlf4jLogger().info("[ReplayCore] {}", decision.getMessage());
        }
        return true;
    }

    private void disconnectCloud() {
        // Closes the coordinator and uploader and clears every cloud field, so later checks see no
        // cloud.
        final ManagedConfigCoordinator writer = this.configCoordinator;
        if (writer != null) {
            writer.close();
            this.configCoordinator = null;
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
            // Auto-update only logs; notification alone runs the check.
            final boolean notify = this.getConfig().getBoolean("update-notify", true);
            if (this.getConfig().getBoolean("auto-update", false)) {
                this.getSlf4jLogger().info("ReplayCore auto-update is reserved and not yet implemented; the recorder will only notify when a newer plugin is published.");
            }
            if (!notify) return;
            final URI apiBase = URI.create(this.configLock.resolve("REPLAYCORE_API_BASE_URL", this.readStringAlias("cloud-advanced.api-base-url", "cloud.api-base-url"), "https://api.upload-service.example"));
            final String userAgentVersion = this.resolvePluginVersion();
            // The timeout is the request timeout in seconds, clamped to 1..5. Example: 10,000 ms
            // gives 5, 1,500 ms gives 1.
            final long connectTimeoutSeconds = Math.max(1L, Math.min(5L, this.readLongSetting("cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms", ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis()) / 1000L));
            final int timeout = (int) connectTimeoutSeconds;
            final UpdateChecker updater = new UpdateChecker(apiBase, timeout, timeout, true, userAgentVersion, this.getSlf4jLogger());
            // A daemon thread runs the check so it never delays startup or shutdown.
            final Thread thread = new Thread(updater::check, "replaycore-update-check");
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#configureUpdateNotify", t);
        }
    }

    private static ReplayKey buildCredential(final String tenantId, final String keyId, final byte[] secret) {
        // Returns null when tenant or secret is missing.
        if (tenantId == null || tenantId.isEmpty() || secret == null || secret.length == 0) {
            return null;
        }
        return ReplayKey.create(tenantId, keyId, secret);
    }

    private String resolveWorldHash(final World world) {
        // A configured world hash wins; otherwise the SHA-256 of the world name and UID.
        final String configured = readRawSetting(this.readStringAlias("cloud-advanced.world-hash", "cloud.world-hash"), "");
        if (!configured.trim().isEmpty()) {
            return configured;
        }
        return sha256Hex(world.getName() + ":" + world.getUID());
    }

    private String readStringSetting(final String path, final String defaultValue) {
        return ConfigResolver.stringOrDefault(this.createConfigAccessor(), path, defaultValue);
    }

    private String readStringAlias(final String path, final String legacyPath) {
        return ConfigResolver.firstNonBlank(this.createConfigAccessor(), path, legacyPath);
    }

    private int readIntSetting(final String path, final String legacyPath, final int defaultValue) {
        return ConfigResolver.getIntWithFallback(this.createConfigAccessor(), path, legacyPath, defaultValue);
    }

    private long readLongSetting(final String path, final String legacyPath, final long defaultValue) {
        return ConfigResolver.getLongWithFallback(this.createConfigAccessor(), path, legacyPath, defaultValue);
    }

    private static String readRawSetting(final String environmentValue, final String defaultValue) {
        return ConfigResolver.trimmedOrFallback(environmentValue, defaultValue);
    }

    /**
     * Longer identifiers are replaced by the fallback, not truncated.
     */
    private static final int MAX_LABEL_LENGTH = 128;

    /**
     * Sum of the tick spans of all rotated-out segments. Added to the live recorder's own
     * tick so the sequence clock stays monotonic across rotations.
     */
    private final AtomicLong sequenceCounter = new AtomicLong();

    private static String sanitiseIdentifier(String value, String fallback) {
        // Disallowed characters become underscores before the length check.
        if (value == null) return fallback;
        String clean = value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        return (clean.isEmpty() || clean.length() > MAX_LABEL_LENGTH) ? fallback : clean;
    }

    private String resolvePluginVersion() {
        try {
            // The Paper plugin meta is tried first, then the legacy description, then "unknown".
            String version = getPluginMeta().getVersion();
            if (version != null && !version.trim().isEmpty()) return version;
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#resolvePluginVersion(getPluginMeta)", t);
        }
        try {
            String version = plugin.getDescription().getVersion();
            return version == null || version.trim().isEmpty() ? "unknown" : version;
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#resolvePluginVersion(getDescription)", t);
            return "unknown";
        }
    }

    private String resolveMinecraftVersion() {
        try {
            // Paper's Minecraft version is tried first, then the Bukkit version, then "unknown".
            String version = getServer().getMinecraftVersion();
            if (version != null && !version.trim().isEmpty()) return version;
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#resolveMinecraftVersion(getMinecraftVersion)", t);
        }
        try {
            String version = getServer().getBukkitVersion();
            return version == null || version.trim().isEmpty() ? "unknown" : version;
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#resolveMinecraftVersion(getBukkitVersion)", t);
            return "unknown";
        }
    }

    /**
     * Maps a {@link #resolveMinecraftVersion} string to its Minecraft protocol version. Exact
     * {@code major.minor[.patch]} entries come first; any other point version falls back to the
     * protocol of its {@code major.minor} release. Unknown versions return {@code 0}.
     */
    static int protocolVersionOf(String version) {
        if (version == null) return 0;
        // Drop a build suffix such as "-R0.1-SNAPSHOT".
        String v = version.trim();
        // A dash at index 0 is left in place. Example: "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4",
        // giving 765.
        int dash = v.indexOf('-');
        if (dash > 0) v = v.substring(0, dash);
        switch (v) {
            case "1.13":   return 393;
            case "1.13.1": return 401;
            case "1.13.2": return 404;
            case "1.14":   return 477;
            case "1.14.1": return 480;
            case "1.14.2": return 485;
            case "1.14.3": return 490;
            case "1.14.4": return 498;
            case "1.15":   return 573;
            case "1.15.1": return 575;
            case "1.15.2": return 578;
            case "1.16":   return 735;
            case "1.16.1": return 736;
            case "1.16.2": return 751;
            case "1.16.3": return 753;
            case "1.16.4": return 754;
            case "1.16.5": return 754;
            case "1.17":   return 755;
            case "1.17.1": return 756;
            case "1.18":   return 757;
            case "1.18.1": return 757;
            case "1.18.2": return 758;
            case "1.19":   return 759;
            case "1.19.1": return 760;
            case "1.19.2": return 760;
            case "1.19.3": return 761;
            case "1.19.4": return 762;
            case "1.20":   return 763;
            case "1.20.1": return 763;
            case "1.20.2": return 764;
            case "1.20.3": return 765;
            case "1.20.4": return 765;
            case "1.20.5": return 766;
            case "1.20.6": return 766;
            case "1.21":   return 767;
            case "1.21.1": return 767;
            case "1.21.2": return 768;
            case "1.21.3": return 768;
            case "1.21.4": return 769;
            case "1.21.5": return 770;
            case "1.21.6": return 771;
            case "1.21.7": return 772;
            case "1.21.8": return 772;
            default:
                // Unknown patch: fall back to the protocol of its major.minor release so a
                // 1.21.10-style version still resolves instead of writing 0.
                if (v.startsWith("1.13")) return 404;
                if (v.startsWith("1.14")) return 498;
                if (v.startsWith("1.15")) return 578;
                if (v.startsWith("1.16")) return 754;
                if (v.startsWith("1.17")) return 756;
                if (v.startsWith("1.18")) return 758;
                if (v.startsWith("1.19")) return 762;
                if (v.startsWith("1.20")) return 766;
                if (v.startsWith("1.21")) return 772;
                return 0; // unknown
        }
    }

    private long currentTick() {
        try {
            // Falls back to the capture tick counter when the server call fails.
            return getServer().getCurrentTick();
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#resolveCurrentTick", t);
            return tickCount;
        }
    }

    /**
     * Runs {@code body}; when a recorder rotation happens during it, the segment boundary is
     * recorded (see {@link #runCheckingRotation}). Nested calls run the body directly.
     */
    private void runGuarded(Runnable body) {
        EntityStore archive = matchScopes;
        RotatingCaptureCoordinator recorderHost = clipJobQueue;
        // Without match scopes or a coordinator there is nothing to notify, so the body runs
        // directly.
        if (archive == null || recorderHost == null) { body.run(); return; }
        if (Boolean.TRUE.equals(reentrancyFlag.get())) { body.run(); return; }
        // The flag marks this thread so nested calls run directly and only the outer call compares
        // sessions.
        reentrancyFlag.set(Boolean.TRUE);
        try {
            runCheckingRotation(archive, recorderHost, body);
        } finally {
            reentrancyFlag.remove();
        }
    }

    private void runCheckingRotation(
            EntityStore archive, RotatingCaptureCoordinator host, Runnable body) {
        SessionRecorder before = host.getSession();
        UUID beforeId = before == null ? null : before.sessionUuid();
        body.run();
        SessionRecorder afterRecorder = host.getSession();
        UUID afterId = afterRecorder == null ? null : afterRecorder.sessionUuid();
        // No rotation when either id is missing or both are the same.
        if (beforeId == null || afterId == null || beforeId.equals(afterId)) return;

        // Example: a segment ending at tick 6,000 adds 6,000 to the sequence counter and reports
        // 5,999 as its last tick.
        long finalTick = before.currentTick();
        long maxFact = Math.max(0L, finalTick - 1L);
        sequenceCounter.addAndGet(finalTick);
        ExternalSubjectRuntime keyframe = externalSubjects;
        if (keyframe != null) {
            // External subjects are resynced onto the new segment's publisher at its current tick.
            ExternalSubjectPublishResult keyframeResult = keyframe.resyncSink(
                    afterRecorder.createPublisher(), afterRecorder.currentTick());
            if (keyframeResult != ExternalSubjectPublishResult.ACCEPTED) {
                getSlf4jLogger().warn(
                        "ReplayCore external-subject seam keyframe was not accepted: {}",
                        keyframeResult);
            }
        }
        try {
            archive.archiveRotated(beforeId.toString(), maxFact, afterId.toString());
        } catch (RuntimeException bookkeepingFailure) {
            // Only the open-scope bookkeeping failed; the recording continues.
            getSlf4jLogger().warn(
                    "ReplayCore could not notify open match scopes of an archive rotation ({}); "
                            + "an open scope's segment list may be incomplete for this boundary.",
                    bookkeepingFailure.getMessage());
        }
    }

    private void flushExternalSubject() {
        ExternalSubjectRuntime seam = externalSubjects;
        if (seam != null) seam.flushPendingResync();
    }

    private long sequenceTicks() {
        RotatingCaptureCoordinator host = clipJobQueue;
        SessionRecorder live = host == null ? null : host.getSession();
        long current = live == null ? 0L : live.currentTick();
        // Example: 6,000 from rotated segments plus 40 live ticks gives 6,040.
        return sequenceCounter.get() + current;
    }

    private String currentSessionUuidText() {
        RotatingCaptureCoordinator host = clipJobQueue;
        SessionRecorder live = host == null ? null : host.getSession();
        UUID id = live == null ? null : live.sessionUuid();
        // An empty string means no live session.
        return id == null ? "" : id.toString();
    }

    private long currentTickOrZero() {
        RotatingCaptureCoordinator host = clipJobQueue;
        SessionRecorder live = host == null ? null : host.getSession();
        return live == null ? 0L : live.currentTick();
    }

    private Long elapsedTime() {
        RotatingCaptureCoordinator host = clipJobQueue;
        // Null when there is no coordinator.
        return host == null ? null : Long.valueOf(host.getElapsedTime());
    }

    /** Snapshot of the live recording session, or {@code null} when none is active. */
    private uk.co.pridenia.replaycore.api.plugin.RecordingSession recordingSessionSnapshot() {
        RotatingCaptureCoordinator host = clipJobQueue;
        SessionRecorder live = (host == null) ? null : host.getSession();
        UUID sessionId = (live == null) ? null : live.sessionUuid();
        if (sessionId == null) return null;
        Instant startedAt = this.startedAt;
        // A blank server label is reported as "local"; a missing boot time falls back to now.
        String serverName = (cacheLabel == null || cacheLabel.trim().isEmpty()) ? "local" : cacheLabel;
        return new RecordingSessionSnapshot(
                sessionId.toString(), serverName, null, startedAt == null ? Instant.now() : startedAt);
    }

    private static CompletableFuture<Chunk> requestArenaChunkAsync(
            World arenaWorld, int chunkX, int chunkZ) {
        try {
            // The non-generating async load is tried first, then the plain async load, then a
            // synchronous load wrapped in a completed future.
            return arenaWorld.getChunkAtAsync(chunkX, chunkZ, false);
        } catch (Throwable ignored) {
            CaptureErrorLog.logError("ModernRecorderRuntime#requestArenaChunkAsync(boolean)", ignored);
        }
        try {
            return arenaWorld.getChunkAtAsync(chunkX, chunkZ);
        } catch (Throwable failure) {
            CaptureErrorLog.logError("ModernRecorderRuntime#requestArenaChunkAsync(async)", failure);
            try {
                return CompletableFuture.completedFuture(
                        arenaWorld.getChunkAt(chunkX, chunkZ));
            } catch (Throwable syncFailure) {
                CaptureErrorLog.logError("ModernRecorderRuntime#requestArenaChunkAsync(sync)", syncFailure);
                CompletableFuture<Chunk> failed =
                        new CompletableFuture<>();
                // When all three fail, the failure is returned as an exceptionally completed
                // future.
                failed.completeExceptionally(syncFailure);
                return failed;
            }
        }
    }

    /**
     * Loads each requested chunk asynchronously and captures it on its owning region. Load,
     * scheduling and capture failures report a {@code null} chunk to the callback.
     */
    private ExtraWorldChunkCapture.ChunkDispatcher foliaExtraWorldDispatcher() {
        final JavaPlugin pinPlugin = plugin;
        final TaskScheduler sched = foliaScheduler;
        return (worldName, chunkX, chunkZ, callback) -> {
            Server server = getServer();
            World world = server.getWorld(worldName);
            if (world == null) { callback.accept(worldName, chunkX, chunkZ, null); return; }
            CompletableFuture<Chunk> loaded;
            try {
                loaded = requestArenaChunkAsync(world, chunkX, chunkZ);
            } catch (Throwable requestFailure) {
                CaptureErrorLog.logError("ModernRecorderRuntime#foliaExtraWorldDispatcher(request)", requestFailure);
                callback.accept(worldName, chunkX, chunkZ, null);
                return;
            }
            if (loaded == null) { callback.accept(worldName, chunkX, chunkZ, null); return; }
            loaded.whenComplete((BiConsumer<Chunk, Throwable>)
                    (chunk, failure) -> {
                if (failure != null || chunk == null) {
                    if (failure != null) CaptureErrorLog
                            .logError("ModernRecorderRuntime#foliaExtraWorldDispatcher(load)", failure);
                    callback.accept(worldName, chunkX, chunkZ, null);
                    return;
                }
                try {
                    // The captured chunk is serialised on the region thread that owns it.
                    sched.runForRegion(pinPlugin, world, chunkX, chunkZ, () -> {
                        ReplayWorld.ChunkData snapshot = null;
                        try {
                            snapshot = ModernChunkCapture.captureChunk(chunk, chunkX, chunkZ, getJavaLogger());
                        } catch (Throwable captureFailure) {
                            CaptureErrorLog.logError("ModernRecorderRuntime#foliaExtraWorldDispatcher(serialise)", captureFailure);
                        }
                        callback.accept(worldName, chunkX, chunkZ, snapshot);
                    });
                } catch (Throwable scheduleFailure) {
                    CaptureErrorLog.logError("ModernRecorderRuntime#foliaExtraWorldDispatcher(region)", scheduleFailure);
                    callback.accept(worldName, chunkX, chunkZ, null);
                }
            });
        };
    }

    /** Loads and snapshots a Bukkit arena chunk, then serialises it on the executor when available. */
    private ExtraWorldChunkCapture.ChunkDispatcher bukkitExtraWorldDispatcher() {
        // The terrain pool is captured when the dispatcher is built, at segment creation.
        final ExecutorService serialiser = executor;
        return (worldName, chunkX, chunkZ, callback) -> {
            Server server = getServer();
            World world = server.getWorld(worldName);
            if (world == null) { callback.accept(worldName, chunkX, chunkZ, null); return; }
            // An already-loaded chunk is captured at once; others load asynchronously first.
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                Chunk loaded = world.getChunkAt(chunkX, chunkZ);
                captureAndDispatch(loaded, worldName, chunkX, chunkZ, serialiser, callback);
                return;
            }
            CompletableFuture<Chunk> loaded;
            try {
                loaded = requestArenaChunkAsync(world, chunkX, chunkZ);
            } catch (Throwable requestFailure) {
                CaptureErrorLog.logError("ModernRecorderRuntime#bukkitExtraWorldDispatcher(request)", requestFailure);
                callback.accept(worldName, chunkX, chunkZ, null);
                return;
            }
            if (loaded == null) { callback.accept(worldName, chunkX, chunkZ, null); return; }
            loaded.whenComplete((BiConsumer<Chunk, Throwable>)
                    (chunk, failure) -> {
                if (failure != null || chunk == null) {
                    if (failure != null) CaptureErrorLog
                            .logError("ModernRecorderRuntime#bukkitExtraWorldDispatcher(load)", failure);
                    callback.accept(worldName, chunkX, chunkZ, null);
                    return;
                }
                captureAndDispatch(chunk, worldName, chunkX, chunkZ, serialiser, callback);
            });
        };
    }

    private void captureAndDispatch(Chunk chunk, String worldName, int chunkX, int chunkZ,
            ExecutorService serialiser,
            ExtraWorldChunkCapture.ChunkDispatcher.ChunkCallback callback) {
        ModernChunkCapture.CapturedChunk captured;
        try {
            // The snapshot is taken on the current thread; serialising moves to the pool when it
            // runs.
            captured = ModernChunkCapture.snapshotChunk(chunk, chunkX, chunkZ, getJavaLogger());
        } catch (Throwable captureFailure) {
            CaptureErrorLog.logError("ModernRecorderRuntime#bukkitExtraWorldDispatcher(capture)", captureFailure);
            callback.accept(worldName, chunkX, chunkZ, null);
            return;
        }
        if (captured == null) { callback.accept(worldName, chunkX, chunkZ, null); return; }
        if (serialiser != null && !serialiser.isShutdown()) {
            try {
                serialiser.execute(() ->
                        callback.accept(worldName, chunkX, chunkZ, serialiseCaptured(captured)));
            } catch (RuntimeException rejected) {
                // A rejected submission serialises on the calling thread instead.
                callback.accept(worldName, chunkX, chunkZ, serialiseCaptured(captured));
            }
        } else {
            callback.accept(worldName, chunkX, chunkZ, serialiseCaptured(captured));
        }
    }

    private ReplayWorld.ChunkData serialiseCaptured(ModernChunkCapture.CapturedChunk captured) {
        // A serialise failure yields null, which the callback receives as a missing chunk.
        try {
            return ModernChunkCapture.toReplayChunk(captured, getJavaLogger());
        } catch (Throwable serialiseFailure) {
            CaptureErrorLog.logError("ModernRecorderRuntime#bukkitExtraWorldDispatcher(serialise)", serialiseFailure);
            return null;
        }
    }

    private static String sha256Hex(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(hash.length * 2);
            // Each byte becomes two lowercase hex digits, so the result is 64 characters.
            for (byte b : hash) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException sha256Unavailable) {
            throw new IllegalStateException("SHA-256 unavailable", sha256Unavailable);
        }
    }

}
