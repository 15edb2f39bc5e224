package uk.co.pridenia.replaycore.recorder.modern;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import uk.co.pridenia.replaycore.internal.modern.ActiveSegment;
import uk.co.pridenia.replaycore.internal.modern.BlockTracker;
import uk.co.pridenia.replaycore.internal.modern.CaptureContext;
import uk.co.pridenia.replaycore.internal.modern.CaptureSnapshot;
import uk.co.pridenia.replaycore.internal.modern.CaptureSource;
import uk.co.pridenia.replaycore.internal.modern.CaptureStrategy;
import uk.co.pridenia.replaycore.internal.modern.CatalogClient;
import uk.co.pridenia.replaycore.internal.modern.ChunkTracker;
import uk.co.pridenia.replaycore.internal.modern.CloudKey;
import uk.co.pridenia.replaycore.internal.modern.CloudStatus;
import uk.co.pridenia.replaycore.internal.modern.CombatTracker;
import uk.co.pridenia.replaycore.internal.modern.EntityTracker;
import uk.co.pridenia.replaycore.internal.modern.EventFilter;
import uk.co.pridenia.replaycore.internal.modern.ExemptionRules;
import uk.co.pridenia.replaycore.internal.modern.ExternalSubjectRuntime;
import uk.co.pridenia.replaycore.internal.modern.FidelityProfile;
import uk.co.pridenia.replaycore.internal.modern.GhostRenderer;
import uk.co.pridenia.replaycore.internal.modern.InventoryTracker;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigAuthority;
import uk.co.pridenia.replaycore.internal.modern.LocalConfigImport;
import uk.co.pridenia.replaycore.internal.modern.MarkerStore;
import uk.co.pridenia.replaycore.internal.modern.EntityStore;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox;
import uk.co.pridenia.replaycore.internal.modern.PendingMarker;
import uk.co.pridenia.replaycore.internal.modern.RecorderSettings;
import uk.co.pridenia.replaycore.internal.modern.RecordingRetentionSweeper;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession2;
import uk.co.pridenia.replaycore.internal.modern.SchematicCapture;
import uk.co.pridenia.replaycore.internal.modern.SegmentWriter;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.TaskHandle;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TriggerRules;
import uk.co.pridenia.replaycore.internal.modern.UploadPolicy;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamController;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamRenderer;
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
        // A null listener throws here before active is set, so a rejected call leaves the current
        // sink and flag untouched.
        this.liveConfigSink = Objects.requireNonNull(listener, "listener");
        // Set only once a real listener is installed; nothing here clears it again.
        this.active = true;
    }

    /**
     * Null is treated as an empty map. The caller's entries are copied in their iteration order,
     * so later changes to the caller's map do not show through, though the values themselves are
     * shared references.
     */
    @Override
    public void setManagedConfigurationImportMessages(Map<String, Object> messages) {
        Map<String, Object> imported = new LinkedHashMap<>();
        if (messages != null) {
            imported.putAll(messages);
        }
        // Wrapped read-only so anything that reads the field cannot alter the stored messages.
        this.managedConfigImportMessages = Collections.unmodifiableMap(imported);
    }

    /**
     * Null for either argument is treated as empty. Both inputs are copied, and the path list
     * keeps duplicates and the order given.
     */
    @Override
    public void setManagedConfigurationImportMenus(
            Map<String, Object> menuRoots,
            Collection<String> ignoredPaths
    ) {
        Map<String, Object> menus = new LinkedHashMap<>();
        if (menuRoots != null) {
            menus.putAll(menuRoots);
        }
        List<String> ignored = new ArrayList<>();
        if (ignoredPaths != null) {
            ignored.addAll(ignoredPaths);
        }
        // These are two separate volatile writes, so configSnapshot and ignoredKeys do not change
        // as one atomic unit.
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

    private LocalConfigImport captureService;

    private volatile boolean booted;

    /** Lookup state handed to {@link ConfigResolver} together with the config source. */
    private final SettingLookup configLock = new SettingLookup();

    // ==========================================================
    // Accessors
    // ==========================================================

    private ConfigResolver.ConfigSource createConfigAccessor() {
        // Every method calls getConfig() at call time instead of capturing a configuration object,
        // so values read after reloadConfig() come from the reloaded file.
        return new ConfigResolver.ConfigSource() {
            @Override public String getString(String path) { return getConfig().getString(path); }
            @Override public int getInt(String path, int def) { return getConfig().getInt(path, def); }
            @Override public long getLong(String path, long def) { return getConfig().getLong(path, def); }
            @Override public boolean getBoolean(String path, boolean def) { return getConfig().getBoolean(path, def); }
            @Override public boolean hasKey(String path) { return getConfig().isSet(path); }
            // True only when the path holds a configuration section, not when it holds a plain
            // value.
            @Override public boolean hasValue(String path) { return getConfig().isConfigurationSection(path); }
        };
    }

    private static String resolveMessage(String text) {
        return ConfigResolver.sanitizeName(text);
    }

    /**
     * Tenant id from the configured cloud key, else from the cloud tenant-id setting
     * when the cloud is enabled; the nil UUID when absent or invalid.
     */
    private UUID resolveTenantId() {
        // Every branch that cannot produce a tenant id returns this all-zero UUID rather than
        // null.
        UUID nilTenant = new UUID(0L, 0L);
        // The cloud key takes precedence. The tenant-id setting is consulted only when the key is
        // blank.
        String rawKey = ConfigResolver.cloudKey(configLock, createConfigAccessor());
        // A key made only of whitespace counts as absent and falls through to the tenant-id
        // setting.
        if (!rawKey.trim().isEmpty()) {
            CloudKey key = CloudKey.parse(rawKey);
            // A non-blank key that does not parse, or whose tenant id is not a UUID, yields the
            // nil tenant without logging and without falling back to the tenant-id setting.
            if (key.isValid()) {
                try {
                    return UUID.fromString(key.tenantId());
                } catch (IllegalArgumentException e) {
                    return nilTenant;
                }
            }
            return nilTenant;
        }
        // When the cloud is disabled, the tenant-id setting is ignored even if it holds a valid
        // UUID.
        if (!isCloudEnabled()) {
            return nilTenant;
        }
        String tenantId = cloudTenantId();
        if (tenantId.trim().isEmpty()) {
            return nilTenant;
        }
        try {
            return UUID.fromString(tenantId);
        } catch (IllegalArgumentException e) {
            // Only this path logs. An invalid tenant id taken from the cloud key above is returned
            // silently.
            getSlf4jLogger().warn("ReplayCore cloud tenant-id '{}' is not a valid UUID; recording metadata will carry the nil tenant and the cloud will reject the upload.",
                    tenantId);
            return nilTenant;
        }
    }

    /**
     * Each cloud accessor builds a fresh config source, so it reflects the configuration as it
     * stands at the moment of the call.
     */
    private boolean isCloudEnabled() {
        return ConfigResolver.cloudEnabled(configLock, createConfigAccessor());
    }

    private String cloudEndpoint() {
        return ConfigResolver.cloudEndpoint(configLock, createConfigAccessor());
    }

    private String cloudTenantId() {
        return ConfigResolver.cloudTenantId(configLock, createConfigAccessor());
    }

    // ==========================================================
    // State
    // ==========================================================

    private WriteAheadLog storage;

    private volatile long lastFlushTime;


    private ExecutorService cloudExecutor;

    private ExecutorService executor;

    static final int SNAPSHOT_CHUNK_SIZE = 32;

    private CaptureCoordinator captureCoordinator;

    private RecordingController recordingController;

    private List<CaptureSource> captureSources;

    private ModernBlockChangeListener blockChangeListener;

    private final RecorderState recorderState = new RecorderState();

    private RecorderSettings settings;

    private SegmentWriter segmentWriter;

    private volatile ActiveSegment activeSegment;

    private volatile boolean segmentOpen;

    private String serverId;

    private String serverName;

    private RecordingRetentionSweeper recordingIndex;

    private ModernEventSink localSink;

    private UploadPolicy uploadPolicy;

    private volatile boolean cloudReady;

    private volatile boolean shuttingDown;

    private ModernEventSink cloudSink;

    private EventFilter eventFilter;

    private TriggerRules triggerRules;

    private ExemptionRules exemptionRules = ExemptionRules.defaults();

    private GhostRenderer ghostRenderer;

    private ChunkTracker chunkTracker;

    private FidelityProfile fidelityProfile = FidelityProfile.defaults();

    private final EntityTracker entityTracker = new EntityTracker();

    private final BlockTracker blockTracker = new BlockTracker();

    private final InventoryTracker inventoryTracker = new InventoryTracker();

    private ExemptPlayerListener exemptPlayerListener;

    private final SubjectPrivacyRegistry privacyRegistry = new SubjectPrivacyRegistry();

    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();

    private MarkerStore markerStore;

    /**
     * Starts as an empty snapshot instead of null, so get() returns a non-null value before
     * anything is stored.
     */
    private final AtomicReference<CaptureSnapshot> captureSnapshot = new AtomicReference<>(CaptureSnapshot.empty());

    private ReplayCoreIntegrationManager integrationManager;

    private DeathCamController deathCamController;

    private final CombatTracker combatTracker = new CombatTracker();

    private DeathCamBukkitListener deathCamListener;

    private DeathCamRenderer deathCamRenderer;

    private volatile CaptureContext currentContext;

    private static final int ENTITY_QUEUE_CAPACITY = 256;

    private static final int BLOCK_QUEUE_CAPACITY = 256;

    private static final int PACKET_QUEUE_CAPACITY = 512;

    private SchematicCapture chunkIndex;

    private String baselineKey = "0";

    private TaskScheduler foliaScheduler;

    private TaskHandle periodicTask;

    private volatile long lastSnapshotTime;

    private volatile int lastRotation = -1;

    private FoliaCaptureLifecycle foliaLifecycle;

    private BaselineCapture captureHandler;

    private ReplaysCommandHandler replaysService;

    private ModernReplaysGuiHandler replaysGui;

    private ClipCommandCore clipCommand;

    private ClipJobQueue clipJobs;

    private ClipMarkerRegistry clipMarkers;

    private TickWallIndex tickWallIndex;

    private ClipCooldowns clipCooldowns;


    /**
     * A ConcurrentHashMap rejects null keys and null values.
     */
    private final ConcurrentHashMap<UUID, Long> joinTimes = new ConcurrentHashMap<>();

    /** The all-zero UUID. */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private EntityStore archiveFinaliser;

    private ExternalSubjectRuntime eventSink;

    private OperationOutbox cacheSink;

    private CatalogClient chunkSink;

    private final AtomicLong sequenceCounter = new AtomicLong();

    /**
     * get() returns null, not false, on a thread that has never set this flag.
     */
    private final ThreadLocal<Boolean> reentrancyFlag = new ThreadLocal<>();


    /** Capture strategy; defaults to player-centric. */
    private volatile CaptureStrategy captureMode = CaptureStrategy.PLAYER_CENTRIC;

    private StandardReplayCoreApi api;

    private volatile Instant startedAt;

    private boolean compatibilityChecked;

    private String compatibilityStatus = "not yet evaluated";

    private String serverBrand = "unknown";

    private String serverVersion = "unknown";

    private final ConcurrentHashMap<UUID, List<PendingMarker>> pendingMarkers = new ConcurrentHashMap<>();

    private static final int MAX_PENDING_MARKERS = 64;

    private static final long PENDING_MARKER_TTL_MS = 2000L;

    private boolean listenersRegistered;

    private CloudStatus cloudStatus = CloudStatus.initial();

    private ClipScheduler clipScheduler;

    // ==========================================================
    // Private Classes
    // ==========================================================

    private final class ReplayCommand extends Command
            implements PluginIdentifiableCommand {
        ReplayCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // replaysService must be assigned before this command runs; until then execute fails
            // with a NullPointerException.
            return replaysService.onCommand(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            // Reports the owning plugin, so the server attributes this command to it.
            return plugin;
        }
    }

    /**
     * Adapts SessionRunner to finaliseSession and always passes false as its second argument.
     */
    private final class ActivityGateRequest implements SessionRunner {

        @Override
        public boolean submit(RecordingSession2 s, Runnable r) {
            return finaliseSession(s, false, r);
        }
    }

    // ==========================================================
    // Public Methods
    // ==========================================================

    /** Creates the runtime around the supplied plugin. */
    public ModernRecorderRuntime(JavaPlugin plugin) {
        this.plugin = plugin;
        // When the data folder is already available, the store is created here. Otherwise
        // getDataStore() creates it on first use.
        File df = plugin.getDataFolder();
        if (df != null) {
            this.dataStore = new ManagedConfigAuthority(df.toPath());
        }
    }

    // ==========================================================
    // Private Methods
    // ==========================================================

    private ManagedConfigAuthority getDataStore() throws IOException {
        // Double-checked initialisation. dataStore is volatile, so a store read outside the lock
        // is fully constructed. The second read inside the lock stops two threads from each
        // creating one.
        ManagedConfigAuthority store = dataStore;
        if (store != null) {
            return store;
        }
        synchronized (this) {
            store = dataStore;
            if (store != null) {
                return store;
            }
            File df = plugin.getDataFolder();
            if (df == null) {
                // The field stays null after this exception, so a later call tries again.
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
     * Returns the plugin's current configuration each time. Nothing is cached here.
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
        // Catches Throwable, so Errors are contained along with exceptions, and start() then
        // reports failure by returning false.
        try {
            return enableRecorder();
        } catch (Throwable t) {
            // Contain every boot-time failure so it never propagates into the
            // plugin-enable call as an uncaught throwable.
            try {
                // The logging call is itself guarded, so a failure while logging still ends in
                // return false.
                getJavaLogger().log(Level.SEVERE,
                    "ReplayCore could not start the modern recorder on this server (boot-time error); "
                    + "recording is DISABLED. [RC-MODERN-BOOT-001]", t);
            } catch (Throwable ignored) {
                // logging itself unavailable — keep containing
            }
            return false;
        }
    }
}
