package uk.co.pridenia.replaycore.recorder.legacy;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreClipApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreExternalSubjectApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreMatchApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreProvider;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreTimelineApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayVisibility;
import uk.co.pridenia.replaycore.internal.legacy.AdminCommandCore;
import uk.co.pridenia.replaycore.internal.legacy.StatusReport;
import uk.co.pridenia.replaycore.internal.legacy.AsyncReplayCatalog;
import uk.co.pridenia.replaycore.internal.legacy.CategoryKey;
import uk.co.pridenia.replaycore.internal.legacy.TriggerTracker;
import uk.co.pridenia.replaycore.internal.legacy.CaptureConfig;
import uk.co.pridenia.replaycore.internal.legacy.CaptureConfigPoller;
import uk.co.pridenia.replaycore.internal.legacy.CaptureControls;
import uk.co.pridenia.replaycore.internal.legacy.StateCache;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.StaffRegistry;
import uk.co.pridenia.replaycore.internal.legacy.ReplayBrowser;
import uk.co.pridenia.replaycore.internal.legacy.UploadConfig;
import uk.co.pridenia.replaycore.internal.legacy.CloudReplayUploader;
import uk.co.pridenia.replaycore.internal.legacy.ScopeEventBatchUploader;
import uk.co.pridenia.replaycore.internal.legacy.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.LicenseGraceStore;
import uk.co.pridenia.replaycore.internal.legacy.PlanLimitException;
import uk.co.pridenia.replaycore.internal.legacy.LicenseVerifier;
import uk.co.pridenia.replaycore.internal.legacy.LicenseKey;
import uk.co.pridenia.replaycore.internal.legacy.ConfigIntegrityException;
import uk.co.pridenia.replaycore.internal.legacy.ApplyResult;
import uk.co.pridenia.replaycore.internal.legacy.ManagedConfig;
import uk.co.pridenia.replaycore.internal.legacy.ConfigCache;
import uk.co.pridenia.replaycore.internal.legacy.ManagedConfigSchema;
import uk.co.pridenia.replaycore.internal.legacy.ManagedConfigCoordinator;
import uk.co.pridenia.replaycore.internal.legacy.ConfigInventory;
import uk.co.pridenia.replaycore.internal.legacy.TimedTask;
import uk.co.pridenia.replaycore.internal.legacy.ManagedConfigMarker;
import uk.co.pridenia.replaycore.internal.legacy.ManagedMessageSchema;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox;
import uk.co.pridenia.replaycore.internal.legacy.ArchivePlayer;
import uk.co.pridenia.replaycore.internal.legacy.ServerBindingStore;
import uk.co.pridenia.replaycore.internal.modern.TransientCloudException;
import uk.co.pridenia.replaycore.internal.modern.PolicySnapshot;
import uk.co.pridenia.replaycore.internal.legacy.ReplayClient;
import uk.co.pridenia.replaycore.internal.legacy.ReplayCoreCloudClient;
import uk.co.pridenia.replaycore.internal.legacy.RetentionConfig;
import uk.co.pridenia.replaycore.internal.legacy.RecordingRetentionSweeper;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.legacy.ConfigCredentialException;
import uk.co.pridenia.replaycore.internal.legacy.IdentityException;
import uk.co.pridenia.replaycore.internal.modern.InstanceIdentity;
import uk.co.pridenia.replaycore.internal.legacy.SecureUrlException;
import uk.co.pridenia.replaycore.internal.legacy.JsonException;
import uk.co.pridenia.replaycore.internal.legacy.UploadSpool;
import uk.co.pridenia.replaycore.internal.legacy.BookmarkFilter;
import uk.co.pridenia.replaycore.internal.legacy.MarkerBuilder;
import uk.co.pridenia.replaycore.internal.legacy.ReplaySessionFlow;
import uk.co.pridenia.replaycore.internal.legacy.DeathCamSettings;
import uk.co.pridenia.replaycore.internal.legacy.DeathCamPoller;
import uk.co.pridenia.replaycore.internal.legacy.WatchLinkMinter;
import uk.co.pridenia.replaycore.internal.legacy.DeathCamFrameUploader;
import uk.co.pridenia.replaycore.internal.legacy.DeathCamSessionClient;
import uk.co.pridenia.replaycore.internal.legacy.ExternalSubjectRuntime;
import uk.co.pridenia.replaycore.internal.legacy.RotationConfig;
import uk.co.pridenia.replaycore.internal.legacy.ExpiryObserver;
import uk.co.pridenia.replaycore.internal.legacy.Finaliser;
import uk.co.pridenia.replaycore.internal.legacy.MatchScopeService;
import uk.co.pridenia.replaycore.internal.legacy.SegmentView;
import uk.co.pridenia.replaycore.internal.legacy.ChatComponentBuilder;
import uk.co.pridenia.replaycore.internal.legacy.UpdateChecker;
import uk.co.pridenia.replaycore.internal.legacy.WriteAheadLog;
import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.ArenaConfigFactory;
import uk.co.pridenia.replaycore.internal.legacy.CapturePolicyLimits;
import uk.co.pridenia.replaycore.internal.legacy.CaptureStrategy;
import uk.co.pridenia.replaycore.internal.legacy.CombatFidelityConfig;
import uk.co.pridenia.replaycore.internal.legacy.IntCallback;
import uk.co.pridenia.replaycore.internal.legacy.EntityRecord;
import uk.co.pridenia.replaycore.internal.legacy.IntGenerationSet;
import uk.co.pridenia.replaycore.internal.legacy.ParticleRecord;
import uk.co.pridenia.replaycore.internal.legacy.RecordOnlyGate;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeader;
import uk.co.pridenia.replaycore.internal.legacy.TriggerWindow;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeaderSource;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.RecordingSessionSnapshot;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.ChatFormat;
import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.legacy.deathcam.DeathCamConfigLoader;
import uk.co.pridenia.replaycore.recorder.legacy.deathcam.LegacyDeathCamListener;
import uk.co.pridenia.replaycore.recorder.legacy.integrations.KillReplay;
import uk.co.pridenia.replaycore.recorder.legacy.integrations.KillReplayApi;
import uk.co.pridenia.replaycore.recorder.legacy.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.legacy.integrations.LegacyIntegrationManager;
import uk.co.pridenia.replaycore.recorder.legacy.replays.LegacyReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.legacy.replays.ReplayBrowseService;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * 1.8.8 Spigot recorder runtime: wires the capture listeners, session rotation,
 * cloud upload, managed configuration and the per-tick capture task.
 */
public final class LegacyRecorderRuntime implements RecorderRuntime {

    /**
     * Upper bound in milliseconds handed to uploader.drainAndShutdown after a stop-time archive is
     * queued, so the stop-time finalise thread waits at most 18 s for the upload queue to drain
     * before it moves on to the WAL release.
     */
    static final long SCOPE_FINALISE_WAIT_MILLIS = 18L * 1000L;
    /**
     * How long shutdownFinaliseExecutor waits, 25 s, for queued rotation finalise jobs to finish
     * before it calls shutdownNow on the pool and logs that unfinished archives are left to the
     * startup rescan.
     */
    static final long FINALISE_POOL_BUDGET_MILLIS = 25L * 1000L;
    /**
     * Default and clamp range for recording.shutdown.finalise-timeout-seconds;
     * finaliseTimeoutSeconds returns 90 when the key is unset or unreadable and forces any
     * configured value into the range 5..600.
     */
    static final int DEFAULT_FINALISE_TIMEOUT_SECONDS = 90;
    static final int MIN_FINALISE_TIMEOUT_SECONDS = 5;
    static final int MAX_FINALISE_TIMEOUT_SECONDS = 600;
    static final int DEFAULT_SHUTDOWN_POLL_SECONDS = 10;
    /**
     * Policy name that loadPolicies and loadPolicyLimits add with built-in values whenever the
     * config does not define it, so both maps it feeds contain this key.
     */
    static final String POST_MATCH_POLICY = "post-match";
    /**
     * awaitFinalise joins the finalise thread in slices of this length, logging progress after
     * each slice while more than one full slice of the stop budget remains.
     */
    private static final long STOP_JOIN_SLICE_MILLIS = 5_000L;
    /**
     * initRetention waits up to this long, 15 s, for WAL crash recovery to finish before starting
     * the retention sweep and the stranded-upload rescan.
     */
    static final long CRASH_RECOVERY_WAIT_MILLIS = 15_000L;
    private final JavaPlugin plugin;
    /**
     * Created by the constructor when a data folder exists, otherwise lazily by marker(); volatile
     * so the unlocked first read in marker() sees a fully built instance published by another
     * thread.
     */
    private volatile ManagedConfigMarker managedMarker;
    /**
     * Receives the managed values of each applied revision, or null to clear them; it starts as a
     * no-op so applyStartupConfig and applyLiveConfig can call it without a null check.
     */
    private volatile Consumer<Map<String, Object>> managedListener = ignored -> {
    };
    /**
     * True once a host listener was registered; it is reported as the pluginMessages and menus
     * capabilities, and when false the live apply path returns before invoking the listener.
     */
    private volatile boolean managedListenerSet;
    /**
     * Immutable snapshots that the setters replace wholesale, so importLocalSettings reads a
     * consistent map without locking.
     */
    private volatile Map<String, Object> managedMessages = Collections.emptyMap();
    private volatile Map<String, Object> managedMenus = Collections.emptyMap();
    private volatile List<String> managedMenuNames = Collections.emptyList();
    /**
     * Inventory of locally customised settings built by importLocalSettings; it stays null when
     * authority was already claimed or the bundled defaults could not be read, and is passed to
     * the coordinator's importLocalConfiguration.
     */
    private ConfigInventory configImport;
    /**
     * Set at the very start of stop(); the uploader error listener and the server-id listener
     * check it and do nothing once shutdown has begun.
     */
    private volatile boolean stopping;
    /**
     * Opened by initWal and attached to every new session; stop() clears this field before
     * shutting the writer down, so later readers such as a still-running rotation finalise see
     * null and skip the WAL release.
     */
    private WriteAheadLog walService;
    /**
     * A System.nanoTime() deadline set once in stop(); stopBudgetMillis measures what is left of
     * it for every wait during shutdown.
     */
    private volatile long stopDeadline;
    private RecordSinkAdapter recorderSink;
    private ScopeRecorder scopeRecorder;
    private List<IntCallback> tickListeners;
    private ClipCommandCore clipCommands;
    private ClipJobQueue clipJobs;
    private ClipMarkerRegistry clipMarkers;
    private TickWallIndex tickWallIndex;
    private ClipCooldowns clipCooldowns;
    /**
     * Join time in epoch milliseconds per online player, filled by the clip join listener and
     * seeded for players already online when clips start; clipTarget reports -1 for a player
     * missing here.
     */
    private final ConcurrentHashMap<UUID, Long> joinTimes = new ConcurrentHashMap<>();
    // Requester id used for clip commands issued by a non-player sender.
    private static final UUID CONSOLE_ID = new UUID(0L, 0L);
    private StandardReplayCoreApi developerApi;
    private ExternalSubjectRuntime externalSubjects;
    /**
     * Set when integrations start; currentSession reports it as the session start time and falls
     * back to the current instant while it is still null.
     */
    private volatile Instant sessionStartedAt;
    private LegacyBlockChangeListener blockChangeListener;
    private final NearbyEntityTracker nearbyTracker = new NearbyEntityTracker();
    private ScoreboardPacketInjector scoreboardInjector;
    private ClientSettingsInjector clientSettingsInjector;
    private TitleActionBarPacketInjector titleInjector;
    private BossBarPacketInjector bossBarInjector;
    /**
     * Scheduler id of the repeating TickTask, or -1 when nothing is scheduled; teardownRecorder
     * cancels the task and resets the field to -1.
     */
    private int tickTaskId = -1;
    /**
     * Incremented at the start of every TickTask run, so the first tick seen is 1; it is the tick
     * source for the capture gate, trigger tracker, developer API, integration bridge and match
     * scopes.
     */
    private final AtomicLong tickCounter = new AtomicLong(0L);
    /**
     * Per-frame caps on players and entities and the radius of the death-cam frame feed, passed to
     * markerBuilder.buildFrame and ReplaySessionFlow.startFrameFeed.
     */
    private static final int MAX_FRAME_PLAYERS = 256;
    private static final int MAX_FEED_RADIUS = 256;
    private static final int MAX_FRAME_ENTITIES = 512;
    private CloudReplayUploader cloudUploader;
    private ReplayCoreCloudClient cloudClient;
    /**
     * Replaced from several paths (startup, server-id adoption, failure listeners); each close
     * path compares the field with the instance it closed before nulling it, so a newer
     * coordinator installed meanwhile is not cleared.
     */
    private volatile ManagedConfigCoordinator configCoordinator;
    /**
     * True once refreshManaged has started polling; ensureManagedConfig uses it to choose between
     * a full refresh and refreshAsync, and every failure path resets it to false.
     */
    private volatile boolean configPending;
    private String tenantId;
    private String serverIdentity;
    private ConfigCredentialStore credentials;
    private UploadConfig cloudSettings;
    private ServerBindingStore serverBindings;
    /**
     * Set when cloud registration reports the server active, or later when adoptServerIdentity
     * binds a server id; managed configuration is only synced and refreshed while it is true.
     */
    private volatile boolean identityConfirmed;
    /**
     * Whether the durable Dashboard authority marker exists; while true the capture-config and
     * death-cam pollers are skipped or closed, capture settings come from the plugin config, and
     * local settings are not inventoried at start.
     */
    private volatile boolean authorityClaimed;
    private UploadConfig activeCloudSettings;
    private MatchScopeService matchScopes;
    private OperationOutbox outbox;
    private AsyncReplayCatalog catalog;
    /**
     * Both maps are replaced by startNetworkIntegration with the parsed policies and limits; each
     * then contains at least the post-match policy.
     */
    private Map<String, PolicySnapshot> policies = Collections.emptyMap();
    private Map<String, CapturePolicyLimits> policyLimits = Collections.emptyMap();
    private UploadSpool uploadSpool;
    private RecordingRetentionSweeper retentionSweeper;
    /**
     * Rebuilt from config by connectCloud and applyCloudConfig; its delete-after-upload flag is
     * copied into the upload settings and the sweeper created in initRetention receives the value
     * current at that time.
     */
    private RetentionConfig retention = RetentionConfig.defaults();
    /**
     * Hex SHA-256 label of the arena world set in startRecorder; it is written into every archive
     * sidecar and upload as the world label.
     */
    private String serverLabel = "";

    /**
     * Single holder of capture state: pause and resume back the admin force commands, while stop()
     * is terminal and is checked by every managed-config path before it does any work.
     */
    private final CaptureControls captureControls = new CaptureControls();
    private CaptureConfigPoller configPoller;
    // Read by the combat listener and the tick task, swapped from the config poller thread.
    private final AtomicReference<TriggerWindow> captureGate =
            new AtomicReference<>(TriggerWindow.createDisabled());
    private final PlayerExemptions exemptions = new PlayerExemptions();
    private final StaffRegistry staffRegistry = new StaffRegistry();
    private LegacyExemptPlayerListener exemptListener;
    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();
    private TriggerTracker triggerTracker;
    private CategoryPoller categoryPoller;
    // Category refs queued per archive awaiting finalisation; the finalise path removes the entry.
    private final ConcurrentHashMap<UUID, List<CategoryKey>> pendingRules = new ConcurrentHashMap<>();
    /**
     * Cap on distinct archives held in pendingRules; once 64 are waiting, addCategory drops
     * metadata for a new archive id, while ids already present still merge further categories.
     */
    private static final int MAX_PENDING_ARCHIVES = 64;
    private ReplayBrowseService replayBrowse;
    private LegacyReplaysGuiHandler replaysGui;

    /**
     * Status fields shown by the admin status report; connectCloud sets them from the licence
     * decision and the resolved tenant and server id, and disconnectCloud clears cloudReady.
     */
    private boolean cloudReady;
    private String cloudStatus = "not yet evaluated";
    private String tenantLabel = "unknown";
    private String serverIdLabel = "unknown";
    /**
     * Volatile because TickTask reads it every tick while configureDeathCam replaces it from the
     * main thread and teardown clears it.
     */
    private volatile ReplaySessionFlow deathCamSession;
    private final MarkerBuilder markerBuilder = new MarkerBuilder();
    private LegacyDeathCamListener deathCamListener;
    private DeathCamPoller deathCamPoller;

    private CombatFidelityConfig combatFidelity = CombatFidelityConfig.defaults();
    private RotationConfig rotationConfig = RotationConfig.disabled();

    private Arena arena;
    private ArenaHolder arenaHolder;

    /**
     * Registered as the KillReplayApi service; the death-cam listener records kill replays into it
     * and the developer API reads the latest one that has a web URL.
     */
    private final KillReplayRegistry killReplays = new KillReplayRegistry();

    private IntGenerationSet hitEntities;
    private PlayerCooldowns playerCooldowns;
    private UuidTickCache uuidTickCache;

    // Read once at start; restart to change.
    private boolean excludeVanished;
    private boolean redactChat;
    /**
     * Set once at start from recording.record-only-when-players-online (default true); TickTask
     * asks it each tick whether the current online count means capture is skipped.
     */
    private volatile RecordOnlyGate recordOnly = RecordOnlyGate.disabled();
    // Current online count, sampled each tick; -1 until the first tick.
    private volatile int playerCount = -1;
    /**
     * Created only when rotation is enabled; while null, rotations finalise on a dedicated thread
     * and rotated sessions capture their terrain baseline inline.
     */
    private ExecutorService finaliseExecutor;

    public LegacyRecorderRuntime(final JavaPlugin plugin) {
        this.plugin = plugin;
        final File folder = plugin.getDataFolder();
        // With no data folder the marker stays null here, and marker() tries again later and
        // throws an IOException if the folder is still unavailable.
        if (folder != null) {
            managedMarker = new ManagedConfigMarker(folder.toPath());
        }
    }

    private ManagedConfigMarker marker() throws IOException {
        // Fast path without locking; the volatile read returns the marker published by the
        // constructor or by an earlier call.
        final ManagedConfigMarker cached = managedMarker;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            // Re-read under the lock so two racing callers end up sharing one marker instead of
            // each creating their own.
            final ManagedConfigMarker current = managedMarker;
            if (current != null) {
                return current;
            }
            final File folder = plugin.getDataFolder();
            if (folder == null) {
                throw new IOException("plugin data folder is unavailable");
            }
            final ManagedConfigMarker next = new ManagedConfigMarker(folder.toPath());
            managedMarker = next;
            return next;
        }
    }

    @Override
    public void setManagedConfigurationListener(final Consumer<Map<String, Object>> listener) {
        managedListener = Objects.requireNonNull(listener, "listener");
        // Recorded separately because the default listener is a no-op; capability reporting and
        // the live apply path rely on this flag rather than on the listener value.
        managedListenerSet = true;
    }

    @Override
    public void setManagedConfigurationImportMessages(final Map<String, Object> messages) {
        // Copies the caller's map into an insertion-ordered map, so later changes by the caller do
        // not show up here, and a null argument yields an empty map.
        final LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
        if (messages != null) {
            copy.putAll(messages);
        }
        managedMessages = Collections.unmodifiableMap(copy);
    }

    @Override
    public void setManagedConfigurationImportMenus(final Map<String, Object> menus, final Collection<String> names) {
        // Menus and names are copied the same way as messages; a null argument for either becomes
        // an empty collection.
        final LinkedHashMap<String, Object> copyMenus = new LinkedHashMap<>();
        if (menus != null) {
            copyMenus.putAll(menus);
        }
        final ArrayList<String> copyNames = new ArrayList<>();
        if (names != null) {
            copyNames.addAll(names);
        }
        managedMenus = Collections.unmodifiableMap(copyMenus);
        managedMenuNames = Collections.unmodifiableList(copyNames);
    }

    private Server server() {
        return plugin.getServer();
    }

    private FileConfiguration config() {
        return plugin.getConfig();
    }

    private Logger logger() {
        return plugin.getLogger();
    }

    private File dataFolder() {
        return plugin.getDataFolder();
    }

    private PluginDescriptionFile description() {
        return plugin.getDescription();
    }

    private PluginCommand command(final String name) {
        return plugin.getCommand(name);
    }

    private void saveDefaults() {
        plugin.saveDefaultConfig();
    }

    private void reloadConfigFile() {
        plugin.reloadConfig();
    }

    private boolean isPluginEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public boolean start() {
        try {
            // All boot work happens in startRecorder; a false return means recording stays
            // disabled and nothing further is scheduled.
            return startRecorder();
        } catch (final Throwable t) {
            // A Throwable here would otherwise propagate into onEnable; log when possible and fail closed.
            try {
                logger().log(Level.SEVERE,
                        "ReplayCore could not start the legacy recorder on this server (boot-time error); recording is DISABLED. [RC-LEGACY-BOOT-001]", t);
            } catch (final Throwable ignored) {
                // the logger itself may be unavailable
            }
            return false;
        }
    }

    private boolean startRecorder() {
        // Writes the bundled config.yml only when none exists, so the config reads below see a
        // complete file on a first run.
        saveDefaults();
        try {
            // Marker verification decides between local and Dashboard-managed mode; an I/O error
            // here disables recording before any cloud connection is attempted.
            authorityClaimed = marker().verifyMarker();
        } catch (final IOException e) {
            logger().log(Level.SEVERE,
                    "ReplayCore could not verify the Dashboard configuration authority marker. Recording is DISABLED. [RC-CONFIG-AUTHORITY]",
                    e);
            return false;
        }
        // Local settings are inventoried only while no Dashboard authority exists, so they can be
        // reported for review at the first managed sync.
        if (!authorityClaimed) importLocalSettings();

        // connectCloud returns false when the licence decision refuses, a cloud setting is
        // invalid, or registration fails; recording then never starts and no listeners are
        // registered.
        if (!connectCloud()) {
            return false;
        }
        // The WAL is opened before the first session is created, so createSession can attach it to
        // that session.
        initWal();

        // Arena, arena holder, combat fidelity and rotation settings are built before
        // createSession, which reads arenaHolder, combatFidelity and captureControls.
        arena = buildArena();
        arenaHolder = new ArenaHolder(arena,
                refined -> logger().info("ReplayCore arena region refined to live match bounds: " + refined + "."));
        combatFidelity = buildCombatFidelity();
        rotationConfig = buildRotation();
        if (combatFidelity.isEnabled()) {
            logger().fine("ReplayCore combat-HD capture tier enabled (" + combatFidelity + ").");
        }
        // Privacy switches read once at start; they are passed by value to the listeners and
        // captures below and are not re-read on reload.
        excludeVanished = RecordingRules.isExcludedMode(config().getString("recording.vanished-players", "exclude"));
        redactChat = redactChatFlag(config());
        recordOnly = RecordOnlyGate.fromFlag(
                config().getBoolean("recording.record-only-when-players-online", true));
        playerCooldowns = new PlayerCooldowns();
        uuidTickCache = new UuidTickCache();
        hitEntities = new IntGenerationSet();

        final World firstWorld = server().getWorld(arena.getWorldName());

        // The label is the hex SHA-256 of "worldName:worldUID" when the arena world is loaded,
        // else of the configured world name alone; either way it is 64 lowercase hex characters.
        final String serverHash = firstWorld != null
                ? sha256Hex(firstWorld.getName() + ":" + firstWorld.getUID())
                : sha256Hex(arena.getWorldName());

        this.serverLabel = serverHash;

        final RecordingSession session;
        try {
            // The first session is created with rotationLanding false, so its terrain baseline is
            // captured on this thread before start continues.
            session = createSession(false);
        } catch (final IOException e) {
            logger().severe("Failed to start recording session: " + e.getMessage());
            return false;
        }
        // The sink wraps the first session and is handed to every listener and capture created
        // below.
        recorderSink = new RecordSinkAdapter(session);
        // The finalise pool is created before configureScopes so rotated sessions can use it;
        // retention runs next because it waits for crash recovery and re-enqueues stranded uploads
        // through the uploader.
        createFinaliseExecutor();
        configureScopes(arena);
        initRetention();
        startUpdateCheck();
        startConfigPoller();
        // The category poller must exist before startDeathCam, startClips and later sessions call
        // tagArchive, since tagging is skipped while the trigger tracker is null.
        startCategoryPoller();
        attachUploaderHandlers();
        registerAdminCommand();
        startReplayBrowse();
        // Integrations run after the scopes exist, because initIntegrations returns early when
        // recorderSink or scopeRecorder is null.
        initIntegrations();
        startDeathCam();
        startClips();
        // Network integration runs after initIntegrations and startClips so it can attach match
        // scopes and external subjects to the developer API created there.
        startNetworkIntegration();
        registerListeners();
        registerCaptureGate();
        registerExemptListener();
        // The scoreboard recorder and snapshot share the sink; both are driven from TickTask
        // rather than from events.
        final ScoreboardRecorder scoreboardRecorder =
                new ScoreboardRecorder(recorderSink, excludeVanished, exemptions);
        final ScoreboardSnapshot scoreboardSnapshot = new ScoreboardSnapshot(recorderSink);
        // The border provider resolves the arena world per tick, so an unloaded world yields no border.
        final String arenaWorldName = arena.getWorldName();
        final WorldBorderCapture worldBorderCapture = new WorldBorderCapture(
                recorderSink,
                () -> {
                    final World w = server().getWorld(arenaWorldName);
                    return w == null ? null : w.getWorldBorder();
                });
        final ScoreboardPacketCapture scoreboardPacketCapture = new ScoreboardPacketCapture(
                recorderSink,
                excludeVanished,
                exemptions,
                this::hasActiveRecording);
        final ClientSettingsStore clientSettingsStore = new ClientSettingsStore();
        // Injector failures leave the capture inactive but never abort recording start.
        try {
            // Each injector is installed into every player already online, then a join listener
            // injects later arrivals; when the injector reports itself unavailable, neither step
            // happens.
            clientSettingsInjector = new ClientSettingsInjector(clientSettingsStore);
            if (clientSettingsInjector.isAvailable()) {
                for (final Player p : server().getOnlinePlayers()) {
                    clientSettingsInjector.inject(p);
                }
                server().getPluginManager()
                        .registerEvents(new LegacyClientSettingsInjectListener(clientSettingsInjector), plugin);
            }
        } catch (final Throwable t) {
            // On any failure the field is nulled so teardownRecorder skips ejecting it, and the
            // error is logged once for this call site.
            clientSettingsInjector = null;
            ReplayLog.logErrorOnce("LegacyRecorderRuntime#wireClientSettingsInjector", t);
        }
        try {
            // Scoreboard packets go to the packet capture, which also checks hasActiveRecording
            // before recording anything.
            scoreboardInjector = new ScoreboardPacketInjector(scoreboardPacketCapture);
            if (scoreboardInjector.isSupported()) {
                for (final Player p : server().getOnlinePlayers()) {
                    scoreboardInjector.inject(p);
                }
                server().getPluginManager()
                        .registerEvents(new LegacyScoreboardInjectListener(scoreboardInjector), plugin);
            }
        } catch (final Throwable t) {
            // Same failure handling as the client-settings injector: null the field and log once,
            // leaving recording start unaffected.
            scoreboardInjector = null;
            ReplayLog.logErrorOnce("LegacyRecorderRuntime#wireScoreboardInjector", t);
        }

        // Title and action-bar capture is created outside the try, so TickTask still flushes it
        // even when the injector cannot be installed.
        final TitleActionBarCapture titleActionBarCapture = new TitleActionBarCapture(
                recorderSink, excludeVanished, exemptions, this::hasActiveRecording);
        try {
            titleInjector = new TitleActionBarPacketInjector(titleActionBarCapture);
            if (titleInjector.isAvailable()) {
                for (final Player p : server().getOnlinePlayers()) titleInjector.inject(p);
                server().getPluginManager()
                        .registerEvents(new LegacyTitleActionBarInjectListener(titleInjector), plugin);
            }
        } catch (final Throwable t) {
            // A failed title injector is dropped; the capture object keeps existing and is flushed
            // every tick with nothing to send.
            titleInjector = null;
            ReplayLog.logErrorOnce("LegacyRecorderRuntime#wireTitleInjector", t);
        }

        // Boss-bar capture is built the same way: the capture object always exists, the injector
        // only when installation succeeds.
        final BossBarPacketCapture bossBarCapture = new BossBarPacketCapture(
                recorderSink, this::hasActiveRecording);
        try {
            bossBarInjector = new BossBarPacketInjector(bossBarCapture);
            if (bossBarInjector.isEnabled()) {
                for (final Player p : server().getOnlinePlayers()) bossBarInjector.inject(p);
                server().getPluginManager()
                        .registerEvents(new LegacyBossBarInjectListener(bossBarInjector), plugin);
            }
        } catch (final Throwable t) {
            // Dropped on failure so teardown does not try to eject it from players.
            bossBarInjector = null;
            ReplayLog.logErrorOnce("LegacyRecorderRuntime#wireBossBarInjector", t);
        }

        // These three captures also run as per-session tick listeners; Arrays.asList gives a
        // fixed-size list that every session shares.
        tickListeners = Arrays.asList(new IntCallback[]{
                worldBorderCapture,
                scoreboardPacketCapture,
                bossBarCapture});
        // The initial session was created before the tick listeners existed; rotated sessions get them in createSession.
        if (recorderSink != null && recorderSink.getSession() != null) {
            recorderSink.getSession().setTickListeners(tickListeners);
        }
        // The snapshotter shares the cooldowns, UUID cache, hit-entity set and client-settings
        // store with the listeners and TickTask, so all of them see the same per-tick state.
        final PlayerSnapshotter playerSnapshotter = new PlayerSnapshotter(
                null,
                arena, excludeVanished, playerCooldowns, exemptions, uuidTickCache, hitEntities, clientSettingsStore, subjectPrivacy
        );
        final EntityRecorder entityRecorder = new EntityRecorder(
                null,
                arena, hitEntities, nearbyTracker
        );
        // Gives the exempt listener a supplier of the snapshotter's position tracker for its quit
        // handling.
        if (exemptListener != null) {
            exemptListener.wireQuitTrackers(playerSnapshotter::getPositionTracker);
        }
        // The TPS sampler writes into the same sink and is advanced once per captured tick.
        final TpsSampler tpsSampler = new TpsSampler(recorderSink, server());

        // Runs on the main thread every tick, starting one tick from now; the id is kept so
        // teardownRecorder can cancel it.
        tickTaskId = server().getScheduler().runTaskTimer(
                plugin,
                new TickTask(
                        this,
                        playerSnapshotter,
                        entityRecorder,
                        hitEntities, playerCooldowns, uuidTickCache,
                        scoreboardRecorder, scoreboardSnapshot,
                        scoreboardPacketCapture, titleActionBarCapture,
                        bossBarCapture, worldBorderCapture, tpsSampler
                ),
                1L, 1L
        ).getTaskId();

        logger().info("ReplayCore legacy recorder started (arena=" + arena
                + (rotationConfig.isEnabled() ? ", rotation=" + rotationConfig : "") + ").");
        return true;
    }

    /** Whether chat content is redacted; a missing config redacts. */
    static boolean redactChatFlag(final FileConfiguration config) {
        // Redaction is on when the config is null or the key is absent; only an explicit false
        // turns it off.
        return config == null || config.getBoolean("privacy.redact-chat-content", true);
    }

    @Override
    public void stop() {
        // Set before anything else, so uploader failures raised while services close during
        // teardown do not schedule another plugin disable.
        stopping = true;
        // One global deadline for the whole stop; every awaiting site measures against it.
        stopDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(finaliseTimeoutSeconds());
        try {
            final ExternalSubjectRuntime subjects = externalSubjects;
            final ScopeRecorder recorder = this.scopeRecorder;
            final RecordingSession live = recorder == null ? null : recorder.getSession();
            // Publishes a shutdown record for external subjects at the live session's current
            // position; ACCEPTED and DUPLICATE both count as success and anything else is only
            // logged.
            if (subjects != null && live != null) {
                final ExternalSubjectPublishResult result =
                        subjects.publishShutdown(Math.max(0L, live.getSizeBytes()));
                if (result != ExternalSubjectPublishResult.ACCEPTED
                        && result != ExternalSubjectPublishResult.DUPLICATE) {
                    logger().warning("ReplayCore external-subject shutdown records were not accepted: " + result);
                }
            }
        } catch (final Throwable t) {
            ReplayLog.logErrorOnce("LegacyRecorderRuntime#stop:externalSubjects", t);
        }
        try {
            final LegacyDeathCamListener listener = this.deathCamListener;
            if (listener != null) {
                // The death-cam drain gets at most 5 s, or less when the stop budget is already
                // shorter.
                listener.drainPending(Math.min(stopBudgetMillis(), TimeUnit.SECONDS.toMillis(5L)));
            }
        } catch (final Throwable t) {
            ReplayLog.logErrorOnce("LegacyRecorderRuntime#stop:deathCamDrain", t);
        }
        final StandardReplayCoreApi api = developerApi;
        // Captured before teardown so fireRecordingStopped can report the session that was live
        // when stop began.
        final uk.co.pridenia.replaycore.api.plugin.RecordingSession session = api == null ? null : currentSession();
        try {
            teardownRecorder();
        } catch (final Throwable t) {
            ReplayLog.logErrorOnce("LegacyRecorderRuntime#stop", t);
        } finally {
            // Best-effort teardown: each block swallows its own failure so the WAL writer is always released.
            try {
                // Listeners receive the stopped event before the global provider is cleared;
                // nothing happens here when the developer API was never built.
                if (api != null) {
                    if (session != null) {
                        api.fireRecordingStopped(session);
                    }
                    ReplayCoreProvider.clear();
                    developerApi = null;
                }
            } catch (final Throwable t) {
                ReplayLog.logErrorOnce("LegacyRecorderRuntime#stop:devApi", t);
            }
            try {
                if (clipJobs != null) {
                    // The clip job queue gets a fixed 5 s to shut down, independent of the stop
                    // budget; afterwards all clip state and the join times are dropped.
                    clipJobs.shutdown(TimeUnit.SECONDS.toMillis(5L));
                    clipJobs = null;
                }
                clipCommands = null;
                if (tickWallIndex != null) {
                    // The tick-wall index is emptied but the object is kept, since sessions may
                    // still reference it.
                    tickWallIndex.clear();
                }
                clipMarkers = null;
                clipCooldowns = null;
                joinTimes.clear();
            } catch (final Throwable t) {
                ReplayLog.logErrorOnce("LegacyRecorderRuntime#stop:clipJobQueue.shutdown", t);
            }
            try {
                // Waits for rotation finalise jobs before the uploader is closed below, since
                // those jobs enqueue archives on the uploader they read.
                shutdownFinaliseExecutor();
            } catch (final Throwable t) {
                ReplayLog.logErrorOnce("LegacyRecorderRuntime#stop:shutdownFinaliseExecutor", t);
            }
            try {
                // Closed only after the finalise pool has drained or timed out, and nulled so no
                // later path reuses it.
                if (cloudUploader != null) {
                    cloudUploader.close();
                    cloudUploader = null;
                }
            } catch (final Throwable t) {
                ReplayLog.logErrorOnce("LegacyRecorderRuntime#stop:cloudUploader.close", t);
            }
            try {
                if (walService != null) {
                    // The field is cleared before shutdown so any rotation finalise still running
                    // reads null and leaves its WAL segment alone.
                    final WriteAheadLog wal = walService;
                    walService = null;
                    final boolean drainedCleanly =
                            wal.shutdown(
                                    Math.max(5000L, stopBudgetMillis()),
                                    elapsedMillis -> logger().info(
                                            "ReplayCore shutdown: WAL writer still draining after "
                                            + (elapsedMillis / 1000L) + "s..."));
                    // A clean drain means no crash recovery is needed on the next start; otherwise
                    // the unfinished segments are recovered at the next boot.
                    if (drainedCleanly) {
                        logger().info("ReplayCore shutdown complete: recordings finalised and the WAL is clean (no crash recovery needed on the next start).");
                    } else {
                        logger().warning("ReplayCore shutdown: the WAL writer did not finish its final drain within the shutdown budget; any unfinished recording is recovered on the next start (no data is lost).");
                    }
                }
            } catch (final Throwable cleanup) {
                ReplayLog.logErrorOnce("LegacyRecorderRuntime#stop:walService.close", cleanup);
            }
        }
    }

    /**
     * The operator's close timeout, in seconds, clamped to a floor and ceiling so a zero or
     * accidentally huge value cannot disable the bound or hang a stop.
     */
    private int finaliseTimeoutSeconds() {
        int configured;
        try {
            // Any RuntimeException from config access falls back to the 90 s default instead of
            // failing stop().
            configured = config().getInt(
                    "recording.shutdown.finalise-timeout-seconds", DEFAULT_FINALISE_TIMEOUT_SECONDS);
        } catch (final RuntimeException unavailableConfig) {
            configured = DEFAULT_FINALISE_TIMEOUT_SECONDS;
        }
        // Examples: 0 becomes 5 with a warning, 900 becomes 600 with a warning, and 120 is
        // returned as configured.
        if (configured < MIN_FINALISE_TIMEOUT_SECONDS) {
            logger().warning("recording.shutdown.finalise-timeout-seconds=" + configured
                    + " is below the minimum; using " + MIN_FINALISE_TIMEOUT_SECONDS + "s.");
            return MIN_FINALISE_TIMEOUT_SECONDS;
        }
        if (configured > MAX_FINALISE_TIMEOUT_SECONDS) {
            logger().warning("recording.shutdown.finalise-timeout-seconds=" + configured
                    + " is above the maximum; using " + MAX_FINALISE_TIMEOUT_SECONDS + "s.");
            return MAX_FINALISE_TIMEOUT_SECONDS;
        }
        return configured;
    }

    /** Remaining stop budget in milliseconds, never negative; all finalise waits draw on it. */
    private long stopBudgetMillis() {
        // Example: with 3,500 ms left this returns 3500; once the deadline has passed the negative
        // difference is clamped to 0.
        return Math.max(0L, TimeUnit.NANOSECONDS.toMillis(stopDeadline - System.nanoTime()));
    }

    private RecorderMessages recorderMessages() {
        final FileConfiguration source = config();
        // Builds the bundle over the config as it is now, so callers after a reload get fresh
        // text; unset list paths return null, letting the bundle tell an absent list from an empty
        // one.
        return RecorderMessages.fromSource(new RecorderMessages.Source() {
            @Override
            public String getString(final String path) {
                return source.getString(path);
            }

            @Override
            public boolean getBoolean(final String path, final boolean fallback) {
                return source.getBoolean(path, fallback);
            }

            @Override
            public List<String> getStringList(final String path) {
                return source.isSet(path) ? source.getStringList(path) : null;
            }
        });
    }

    private CommandMessages commandMessages() {
        final FileConfiguration source = config();
        // Same adapter as recorderMessages, producing the command message bundle used by the admin
        // and clip commands.
        return CommandMessages.fromSource(new RecorderMessages.Source() {
            @Override
            public String getString(final String path) {
                return source.getString(path);
            }

            @Override
            public boolean getBoolean(final String path, final boolean fallback) {
                return source.getBoolean(path, fallback);
            }

            @Override
            public List<String> getStringList(final String path) {
                return source.isSet(path) ? source.getStringList(path) : null;
            }
        });
    }

    /** Cancels the tick task, releases injectors and services, and finalises the live recording. */
    private void teardownRecorder() {
        // The tick task is cancelled first, so no capture runs while the injectors and services
        // below are released.
        if (tickTaskId != -1) {
            server().getScheduler().cancelTask(tickTaskId);
            tickTaskId = -1;
        }
        // Each packet injector is ejected from every online player and then nulled, so a second
        // teardown skips it.
        if (scoreboardInjector != null) {
            for (final Player p : server().getOnlinePlayers()) {
                scoreboardInjector.eject(p);
            }
            scoreboardInjector = null;
        }
        if (clientSettingsInjector != null) {
            for (final Player p : server().getOnlinePlayers()) {
                clientSettingsInjector.eject(p);
            }
            clientSettingsInjector = null;
        }
        if (titleInjector != null) {
            for (final Player p : server().getOnlinePlayers()) {
                titleInjector.eject(p);
            }
            titleInjector = null;
        }
        if (bossBarInjector != null) {
            for (final Player p : server().getOnlinePlayers()) {
                bossBarInjector.eject(p);
            }
            bossBarInjector = null;
        }
        // Background services close one by one and each field is nulled afterwards, so a repeated
        // teardown finds nothing to close.
        if (retentionSweeper != null) {
            retentionSweeper.close();
            retentionSweeper = null;
        }
        if (configCoordinator != null) {
            configCoordinator.close();
            configCoordinator = null;
        }
        if (matchScopes != null) {
            matchScopes.close();
            matchScopes = null;
        }
        if (outbox != null) {
            outbox.close();
            outbox = null;
        }
        if (catalog != null) {
            catalog.close();
            catalog = null;
        }
        if (configPoller != null) {
            configPoller.close();
            configPoller = null;
        }
        if (categoryPoller != null) {
            categoryPoller.close();
            categoryPoller = null;
        }
        if (deathCamPoller != null) {
            deathCamPoller.close();
            deathCamPoller = null;
        }
        if (deathCamListener != null) {
            // The death-cam listener is removed from the death event's handler list only; other
            // listeners of this plugin stay registered.
            PlayerDeathEvent.getHandlerList().unregister(deathCamListener);
            deathCamListener = null;
        }
        if (deathCamSession != null) {
            // The death-cam session is shut down and then cleared whether or not it existed.
            deathCamSession.shutdown();
        }
        deathCamSession = null;
        if (replaysGui != null) {
            try {
                // A failing GUI unregister is logged and does not stop the remaining teardown,
                // including finalising the live recording.
                replaysGui.unregister();
            } catch (final RuntimeException e) {
                logger().warning("Failed to unregister replays GUI handler: " + e.getMessage());
            }
            replaysGui = null;
        }
        // Only a running session is finalised; the scope recorder is resumed first, then the
        // finalise thread is started and joined within the stop budget.
        final RecordingSession active = recorderSink != null ? recorderSink.getSession() : null;
        if (active != null && active.isRunning()) {
            if (scopeRecorder != null) {
                scopeRecorder.resume();
            }
            awaitFinalise(startFinalise(active));
        }
    }

    /** Bounded join of the finalise thread against the shutdown budget; never blocks unbounded. */
    private void awaitFinalise(final Thread finalise) {
        // A null thread means nothing was started, so there is nothing to wait for.
        if (finalise == null) return;
        final long hangStart = System.nanoTime();
        // Example with 12 s left: join 5 s and log, join 5 s and log, then 2 s remain, which is at
        // most one slice, so a last join of 2 s runs and a warning is logged if the thread still
        // lives.
        while (finalise.isAlive()) {
            final long timeLeft = stopBudgetMillis();
            if (timeLeft <= STOP_JOIN_SLICE_MILLIS) {
                final String timedOut =
                        joinStatus(finalise, Math.max(1L, timeLeft));
                if (timedOut != null) {
                    logger().warning(timedOut);
                }
                return;
            }
            final String still = joinStatus(finalise, STOP_JOIN_SLICE_MILLIS);
            // joinStatus returns null once the thread has finished, so the wait ends without a
            // warning.
            if (still == null) return;
            // An interrupt observed after a slice ends the wait at once; joinStatus restored the
            // flag when the join was interrupted.
            if (Thread.currentThread().isInterrupted()) {
                logger().warning(still);
                return;
            }
            logger().info("ReplayCore shutdown: still finalising the recording after "
                    + TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - hangStart) + "s...");
        }
    }

    /**
     * Status of a bounded join of the background finalise/upload thread: {@code null} if
     * it has already finished, otherwise a warning describing that it did not finish
     * within the budget. An interrupt is reported as a status with the flag restored.
     */
    static String joinStatus(final Thread t, final long budgetMillis) {
        if (t == null) return null;
        try {
            // The message reports the budget in whole seconds: 4,999 ms prints as 4 s.
            t.join(budgetMillis);
            return t.isAlive() ? "ReplayCore: the cloud upload did not finish within " + (budgetMillis / 1000L)
                    + "s of server stop; the recording is saved locally and will upload automatically the next time the server starts (no data is lost)." : null;
        } catch (final InterruptedException ie) {
            // Restores the interrupt flag so awaitFinalise sees it and stops waiting.
            Thread.currentThread().interrupt();
            return "ReplayCore: interrupted while finishing the cloud upload on stop; the recording is saved locally and will upload automatically on the next server start.";
        }
    }

    /** Starts the finalise thread and returns it immediately (handle for bounded join). */
    private Thread startFinalise(final RecordingSession finishedSession) {
        // A failed mkdirs is only logged; the write below then fails and discards the session.
        final File recordingsDir = new File(dataFolder(), "recordings");
        if (!recordingsDir.exists() && !recordingsDir.mkdirs()) {
            logger().warning("Could not create recordings directory.");
        }
        final File binFile = new File(recordingsDir, finishedSession.getSessionId() + ".replaycore");
        // The duration is 50 ms per unit of getSizeBytes, floored at 0; for example 1,200 gives
        // 60,000 ms.
        final long durationMs = Math.max(0L, finishedSession.getSizeBytes() * 50L);
        // Peak player count is the larger of the session's segment count and the number of players
        // online now.
        final int peak = Math.max(finishedSession.getSegmentCount(), server().getOnlinePlayers().size());
        // The roster merges the session's recorded participants with everyone online now, with
        // recorded entries first.
        final List<ArchivePlayer> roster = normalizeParticipants(finishedSession.getEntries());
        // Uploader, session id and WAL are read into locals now; stop() clears the fields
        // afterwards, while the thread keeps using these references.
        final CloudReplayUploader uploader = cloudUploader;
        final UUID uploadSessionId = finishedSession.getSessionId();
        final WriteAheadLog log = walService;
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean written;
                try {
                    // writeFile returns whether the archive reached disk; an IOException or any
                    // other failure discards the session and returns without touching the WAL, so
                    // its segment is left for crash recovery.
                    written = StreamFiles.writeFile(binFile, finishedSession::writeTo);
                    logger().info("Recording written to " + binFile.getAbsolutePath());
                } catch (final IOException e) {
                    logger().severe("Failed to write recording: " + e.getMessage());
                    finishedSession.discard();
                    return;
                } catch (final RuntimeException | Error failure) {
                    logger().log(
                            Level.SEVERE,
                            "Failed to finalise recording " + binFile.getName()
                                    + "; releasing session and retaining WAL for recovery",
                            failure);
                    finishedSession.discard();
                    return;
                }
                boolean sidecarPersisted = false;
                if (uploader != null) {
                    // Categories are removed from pendingRules here, so each archive's category
                    // metadata is handed out once.
                    final List<CategoryKey> refs = uploadSessionId == null
                            ? null : pendingRules.remove(uploadSessionId);
                    if (uploadSpool != null) {
                        // The sidecar is written before enqueueing; whether it persisted decides
                        // below if the WAL segment may be released.
                        sidecarPersisted = uploadSpool.writeSidecarWithCategories(
                                binFile.toPath(), durationMs, peak, serverLabel,
                                roster, refs);
                    }
                    if (uploader.enqueueArchive(
                            binFile.toPath(), durationMs, peak, serverLabel, roster,
                            refs)) {
                        final String ruleNote = refs == null || refs.isEmpty()
                                ? "." : " (category '" + refs.get(0).getName() + "').";
                        logger().info("Recording queued for ReplayCore cloud upload" + ruleNote);
                        // After a successful enqueue the thread waits up to 18 s for the uploader
                        // to drain and shut down.
                        uploader.drainAndShutdown(Duration.ofMillis(SCOPE_FINALISE_WAIT_MILLIS));
                    }
                }
                // The WAL segment is released only once the archive is on disk and its upload sidecar persisted.
                final boolean uploadCustodyTransferred = uploader == null
                        || uploadSpool != null && sidecarPersisted;
                if (written && uploadCustodyTransferred) {
                    if (log != null) {
                        log.discard(uploadSessionId);
                        log.retainForRecovery(uploadSessionId);
                    }
                } else if (!written) {
                    logger().warning("Could not flush " + binFile.getName()
                            + " to disk before releasing its WAL segment; the segment is kept for crash recovery.");
                }
            }
        }, "replaycore-legacy-finalise");
        // Non-daemon, so the JVM does not exit while the archive is still being written.
        t.setDaemon(false);
        t.start();
        return t;
    }

    private void registerListeners() {
        // The block-change listener is kept in a field because the automatic death-scene capture
        // below is built with it.
        blockChangeListener = new LegacyBlockChangeListener(recorderSink, arena, plugin);
        server().getPluginManager().registerEvents(blockChangeListener, plugin);
        server().getPluginManager().registerEvents(
                new LegacyAutomaticDeathSceneCapture(
                        recorderSink,
                        blockChangeListener,
                        arena,
                        plugin,
                        nearbyTracker,
                        scopeRecorder),
                plugin);
        // The hurt listener shares hitEntities with the snapshotter, the entity recorder and
        // TickTask.
        server().getPluginManager().registerEvents(new LegacyEntityHurtListener(hitEntities), plugin);
        server().getPluginManager().registerEvents(
                new LegacyCombatListener(recorderSink, arena, excludeVanished, exemptions, redactChat), plugin);
        server().getPluginManager().registerEvents(
                new LegacyEntityEventListener(recorderSink, arena, excludeVanished, exemptions), plugin);
        server().getPluginManager().registerEvents(
                new LegacySoundListener(recorderSink, arena, excludeVanished, exemptions), plugin);
        server().getPluginManager().registerEvents(new LegacyGameModeListener(recorderSink, excludeVanished, exemptions), plugin);
        final LegacyParticleListener particleListener =
                new LegacyParticleListener(recorderSink, arena);
        // Registered as an ordinary listener first; the firework hook below is attached to the
        // same listener instance.
        server().getPluginManager().registerEvents(particleListener, plugin);
        // Firework explosion is registered only on server versions where the event exists.
        LegacyParticleListener.registerFireworkExplode(
                plugin, server().getPluginManager(), particleListener);
        server().getPluginManager().registerEvents(new LegacyAnvilListener(recorderSink, arena, excludeVanished, exemptions), plugin);
        // The animation and item-use listeners feed the cooldown and UUID caches that TickTask
        // advances every tick.
        server().getPluginManager().registerEvents(new LegacyPlayerAnimationListener(playerCooldowns), plugin);
        server().getPluginManager().registerEvents(new LegacyItemUseListener(uuidTickCache), plugin);
        // Area-effect-cloud capture registers itself through a static helper with the same sink,
        // arena and vanish/exemption rules.
        AreaEffectCloudRecorder.register(plugin, server().getPluginManager(), recorderSink, arena, excludeVanished, exemptions);
    }

    private void configureScopes(final Arena scopeArena) {
        final ScopeRecorder.SessionBuilder builder = new ScopeRecorder.SessionBuilder() {
            @Override
            public RecordingSession build() throws IOException {
                // Sessions built by the scope recorder are rotation landings, so their terrain
                // baseline may be converted on the finalise pool.
                return createSession(true);
            }
        };

        final Finaliser finaliser = new Finaliser() {
            @Override
            public boolean finalise(final uk.co.pridenia.replaycore.internal.legacy.RecordingSession outgoing, final Runnable activate) {
                // Rotation hand-off goes through handOffRotation, which finalises the outgoing
                // segment only after the next one has been activated.
                return handOffRotation(outgoing, activate);
            }
        };

        // The scope recorder starts on the sink's current session and reports its info and warning
        // lines through the plugin logger.
        scopeRecorder = new ScopeRecorder(
                recorderSink,
                recorderSink.getSession(),
                builder,
                finaliser,
                rotationConfig,
                new Consumer<String>() {
                    @Override
                    public void accept(final String msg) {
                        logger().info(msg);
                    }
                },
                new Consumer<String>() {
                    @Override
                    public void accept(final String msg) {
                        logger().warning(msg);
                    }
                }
        );
        scopeRecorder.setRunner(new Consumer<Runnable>() {
            @Override
            public void accept(final Runnable tick) {
                // Every scope tick runs through runWithSessionCheck, so a rotation that happens
                // inside the tick is linked in the match-scope service.
                runWithSessionCheck(tick);
            }
        });
        if (rotationConfig.isEnabled()) {
            logger().fine("ReplayCore session rotation enabled (" + rotationConfig + ").");
        }
    }

    /**
     * Runs the activation of the next segment and, once it succeeded, finalises the
     * outgoing segment on the finalise pool (or a dedicated thread when no pool exists).
     */
    private boolean handOffRotation(
            final uk.co.pridenia.replaycore.internal.legacy.RecordingSession finished,
            final Runnable activation
    ) {
        // The latch lets the finaliser start waiting before activation runs; completed tells it
        // whether activation returned normally.
        final CountDownLatch confirmation = new CountDownLatch(1);
        final AtomicBoolean completed = new AtomicBoolean(false);
        if (finaliseExecutor == null) {
            // Without a pool, a dedicated non-daemon thread waits on the latch and finalises the
            // outgoing segment once activation succeeded.
            final Thread fallback = new Thread(() -> {
                if (awaitLatch(confirmation) && completed.get()) {
                    finaliseRotated(finished);
                }
            }, "replaycore-legacy-rotate-finalise");
            fallback.setDaemon(false);
            fallback.start();
            try {
                activation.run();
                completed.set(true);
                // The flag is set before the latch opens, so the waiting finaliser reads true.
                confirmation.countDown();
                return true;
            } catch (final RuntimeException failure) {
                // If activation throws, the latch opens with completed false, the waiting thread
                // exits without finalising, and the exception reaches the caller.
                confirmation.countDown();
                throw failure;
            }
        }
        try {
            // The finalise job is submitted before activation; if the pool rejects it, activation
            // never runs.
            finaliseExecutor.execute(() -> {
                if (awaitLatch(confirmation) && completed.get()) {
                    finaliseRotated(finished);
                }
            });
            activation.run();
            completed.set(true);
            confirmation.countDown();
            return true;
        } catch (final RejectedExecutionException rejected) {
            // Returning false leaves the current segment recording and no job is waiting on the
            // latch.
            logger().warning("ReplayCore rotation: finalise executor rejected the rotated archive handoff; continuing the current recording.");
            return false;
        } catch (final RuntimeException failure) {
            // Same failure path as the fallback: open the latch with completed false and rethrow.
            confirmation.countDown();
            throw failure;
        }
    }

    private boolean awaitLatch(final CountDownLatch latch) {
        try {
            // Blocks until activation finishes or fails; an interrupt returns false with the flag
            // restored, so the caller skips finalisation.
            latch.await();
            return true;
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void finaliseRotated(final uk.co.pridenia.replaycore.internal.legacy.RecordingSession source) {
        final UUID recordingId = source.getRecordingId();
        // Without a recording id there is no file name, so the session is discarded and its WAL
        // segment kept.
        if (recordingId == null) {
            logger().warning("ReplayCore rotation: outgoing session had no replay id; retaining its WAL.");
            source.discard();
            return;
        }

        final File recordingsDir = new File(dataFolder(), "recordings");
        if (!recordingsDir.exists() && !recordingsDir.mkdirs()) {
            logger().warning("Could not create recordings directory.");
        }

        final File binFile = new File(recordingsDir, recordingId + ".replaycore");
        // Same derivation as at stop: 50 ms per unit of getSizeBytes, floored at 0.
        final long durationMs = Math.max(0L, source.getSizeBytes() * 50L);
        // Unlike stop-time finalise, the peak is the segment count alone and ignores who is
        // online.
        final int peak = source.getSegmentCount();
        final List<ArchivePlayer> roster = normalizeParticipants(source.getEntries());
        final boolean written;
        try {
            // A write failure of either kind discards the session and returns before any WAL
            // release.
            written = StreamFiles.writeFile(binFile, source::writeTo);
            logger().info("Rotated recording written to " + binFile.getAbsolutePath());
        } catch (final IOException e) {
            logger().severe("Failed to write rotated recording: " + e.getMessage());
            source.discard();
            return;
        } catch (final RuntimeException | Error failure) {
            logger().log(
                    Level.SEVERE,
                    "Failed to finalise rotated recording " + binFile.getName()
                            + "; releasing session and retaining WAL for recovery",
                    failure);
            source.discard();
            return;
        }

        boolean sidecarPersisted = false;
        // Read at finalise time, so a rotation finishing after applyCloudConfig swapped uploaders
        // uses the new one.
        final CloudReplayUploader uploader = cloudUploader;
        if (uploader != null) {
            // Consumes this archive's pending categories, as startFinalise does.
            final List<CategoryKey> refs = pendingRules.remove(recordingId);
            if (uploadSpool != null) {
                sidecarPersisted = uploadSpool.writeSidecarWithCategories(
                        binFile.toPath(), durationMs, peak, serverLabel, roster, refs);
            }
            // Unlike startFinalise, no drainAndShutdown follows, because the uploader keeps
            // serving the live recording.
            if (uploader.enqueueArchive(
                    binFile.toPath(), durationMs, peak, serverLabel,
                    roster, refs)) {
                final String ruleNote = refs == null || refs.isEmpty()
                        ? "." : " (category '" + refs.get(0).getName() + "').";
                logger().info("Rotated recording queued for ReplayCore cloud upload" + ruleNote);
            }
        }

        final WriteAheadLog log = walService;
        // Same custody rule as at stop: without an uploader the file alone suffices, with one the
        // sidecar must also have persisted.
        final boolean uploadCustodyTransferred = uploader == null
                || uploadSpool != null && sidecarPersisted;
        if (written && uploadCustodyTransferred) {
            if (log != null) {
                log.discard(recordingId);
                log.retainForRecovery(recordingId);
            }
        } else if (!written) {
            logger().warning("Could not flush " + binFile.getName()
                    + " to disk before releasing its WAL segment; the segment is kept for crash recovery.");
        }
    }

    private RecordingSession createSession(final boolean rotationLanding) throws IOException {
        // Uses the arena as refined by arenaHolder to live match bounds, falling back to the
        // startup arena before the holder exists.
        final Arena resolvedArena = arenaHolder != null ? arenaHolder.currentArena() : arena;
        // Every session gets a fresh random recording id; a blank arena.map-name falls back to the
        // arena world name, and the index carries the protocol id, e.g. "1.8.8" gives 47.
        final ReplayHeader header = new ReplayHeader(
                UUID.randomUUID(),
                serverUuid(),
                serverName(),
                configString("arena.game-mode", "legacy-pvp"),
                nonBlankOr(configString("arena.map-name", ""), resolvedArena.getWorldName()),
                System.currentTimeMillis(),
                description().getVersion(),
                null
        ).withIndex(protocolVersion(serverVersion()));

        final RecordingSession session = new RecordingSession();
        // The tick-wall index and WAL are attached only when they already exist; ensureTickIndex
        // attaches the index to the live session later.
        if (tickWallIndex != null) {
            session.setTickWallIndex(tickWallIndex);
        }
        if (walService != null) {
            session.setWal(walService);
        }

        // Combat HD is resolved per session from the capture controls and the startup
        // combat-fidelity switch.
        final boolean combatHdActive = captureControls.resolveCombatHd(
                combatFidelity.isEnabled());
        session.setTickGate(combatFidelity.createDetector(combatHdActive));

        final World world = server().getWorld(resolvedArena.getWorldName());
        if (world == null) {
            logger().warning("World '" + resolvedArena.getWorldName() + "' not found at session start; baseline snapshot will be empty.");
        }
        // arena.capture-byte-budget-mb (default 96) bounds terrain capture; the snapshot collector
        // and the extra-world filter get the same budget.
        final int baselineBudgetMb = config().getInt("arena.capture-byte-budget-mb", 96);
        final ChunkSnapshotCollector snapshotter =
                new ChunkSnapshotCollector(resolvedArena, logger(), baselineBudgetMb);
        session.setListener(snapshotter);
        session.setFilter(new ExtraWorldCapture(resolvedArena, logger(), baselineBudgetMb));

        // Rotated sessions receive the shared tick listeners here; the first session gets them in
        // startRecorder because the list does not exist yet.
        if (tickListeners != null) {
            session.setTickListeners(tickListeners);
        }

        // Whole-world arenas snapshot only the chunks already loaded and write an empty terrain
        // list into the header.
        if (resolvedArena.isWholeWorld()) {
            if (world != null) {
                snapshotter.captureLoadedChunks(world);
            }
            session.writeData(new ReplayHeaderSource(header, resolvedArena, Collections.emptyList()));
            tagArchive(session);
            return session;
        }

        // A rotated segment starts with an empty baseline and has its terrain serialised
        // on the finalise pool, then installed back on the main thread.
        if (rotationLanding && world != null && finaliseExecutor != null && !finaliseExecutor.isShutdown()) {
            // Raw chunk snapshots are collected on the calling thread; only their conversion to
            // chunk data moves to the pool.
            final List raws = ChunkCapture.collectSnapshots(world, resolvedArena, logger());
            session.writeData(new ReplayHeaderSource(header, resolvedArena, Collections.emptyList()));
            finaliseExecutor.execute(() -> {
                try {
                    // A failure in conversion or scheduling is only logged, and the new segment
                    // keeps the empty baseline written just above.
                    final List terrain = ChunkCapture.toChunkData(raws, logger());
                    // The converted terrain is installed through the scheduler, so refreshSnapshot
                    // and markSeen run on the main thread and not on the pool worker.
                    server().getScheduler().runTask(
                            plugin,
                            () -> {
                                session.refreshSnapshot(new ReplayHeaderSource(
                                        header, resolvedArena, terrain));
                                snapshotter.markSeen(terrain);
                            }
                    );
                } catch (final Throwable failure) {
                    logger().warning(
                            "ReplayCore: off-thread rotation baseline serialise failed; "
                                    + "the new segment keeps its empty baseline (the per-tick sweep refills terrain): "
                                    + failure.getClass().getName()
                                    + ": " + failure.getMessage());
                }
            });
            tagArchive(session);
            return session;
        }
        // Bounded arenas outside the pool path capture terrain inline; with the world missing, the
        // header gets an empty terrain list.
        final List terrain = world != null
                ? ChunkCapture.captureArena(world, resolvedArena, logger())
                : Collections.emptyList();
        // markSeen receives the same terrain that is written into the header.
        snapshotter.markSeen(terrain);
        session.writeData(new ReplayHeaderSource(header, resolvedArena, terrain));
        // Each path ends by tagging the session with the chat-trigger categories active at
        // creation.
        tagArchive(session);
        return session;
    }

    private void createFinaliseExecutor() {
        // The pool exists only with rotation enabled; otherwise the field stays null and the
        // fallback thread paths apply.
        if (!rotationConfig.isEnabled()) return;
        // Example: 8 processors give min(4, 4) = 4 threads, 2 give 1, and 1 gives 0, raised to 1.
        final int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
        finaliseExecutor = Executors.newFixedThreadPool(
                threads,
                new ThreadFactory() {
                    private int n = 0;

                    @Override
                    public synchronized Thread newThread(final Runnable r) {
                        // The factory method is synchronized so the counter hands each thread a
                        // distinct name suffix.
                        final Thread t = new Thread(r, "replaycore-legacy-finalise-" + (n++));
                        t.setDaemon(false);
                        return t;
                    }
                }
        );
    }

    private void shutdownFinaliseExecutor() {
        final ExecutorService ex = finaliseExecutor;
        if (ex == null) return;
        // No new jobs are accepted; queued ones may run for up to 25 s before shutdownNow
        // interrupts the rest.
        ex.shutdown();
        try {
            if (!ex.awaitTermination(
                    FINALISE_POOL_BUDGET_MILLIS, TimeUnit.MILLISECONDS)) {
                logger().warning("ReplayCore: finalise pool did not drain within the disable budget; "
                        + "unfinished archives are re-uploaded by the startup rescan.");
                ex.shutdownNow();
            }
        } catch (final InterruptedException ie) {
            // On interrupt the flag is restored and the pool is stopped at once.
            Thread.currentThread().interrupt();
            ex.shutdownNow();
        }
        // Nulled so later rotations use the fallback thread, and createSession sees no pool for
        // its deferred-baseline path.
        finaliseExecutor = null;
    }

    private List<ArchivePlayer> normalizeParticipants(final List<ArchivePlayer> playersPresent) {
        // A LinkedHashMap deduplicates by player id and keeps first-seen order. Example: recorded
        // [A, B] with [B, C] online gives A, B, C, keeping B's recorded name.
        final LinkedHashMap<UUID, String> participants = new LinkedHashMap<>();
        if (playersPresent != null) {
            for (int i = 0; i < playersPresent.size(); i++) {
                final ArchivePlayer entry = playersPresent.get(i);
                // Entries that are null or carry a null id are skipped; a null name becomes the
                // empty string.
                if (entry == null || entry.getId() == null) {
                    continue;
                }
                participants.put(entry.getId(), entry.getName() == null ? "" : entry.getName());
            }
        }
        for (final Player online : server().getOnlinePlayers()) {
            if (online == null || participants.containsKey(online.getUniqueId())) {
                continue;
            }
            final String name = online.getName();
            participants.put(online.getUniqueId(), name == null ? "" : name);
        }
        final List<ArchivePlayer> normalized = new ArrayList<>(participants.size());
        for (final Map.Entry<UUID, String> entry : participants.entrySet()) {
            // Each entry is marked with its current staff status from the staff registry.
            normalized.add(new ArchivePlayer(
                    entry.getKey(),
                    entry.getValue(),
                    staffRegistry.isStaff(entry.getKey())));
        }
        return normalized;
    }

    // --- Remote capture control ---------------------------------------------

    /** Creates the capture-config poller once the cloud client is wired (cloud mode only). */
    private void startConfigPoller() {
        // Skipped under Dashboard authority, where applyCaptureSettings drives capture from the
        // local config, and without a cloud client.
        if (authorityClaimed || cloudClient == null) return;
        final CloudReplayUploader uploader = cloudUploader;
        final ReplayCoreCloudClient client = cloudClient;
        // Server-scoped cache, so another server id does not reuse this server's last-known
        // capture config.
        final StateCache cache = cacheStore(true);
        configPoller = new CaptureConfigPoller(
                () -> {
                    // The server id is read on every fetch, because the uploader may learn it only
                    // after startup.
                    final String serverId = uploader == null ? null : uploader.getServerId();
                    return client.fetchCaptureConfig(serverId);
                },
                captureControls,
                this::applyCaptureConfig,
                response -> cache.put("capture-config", response),
                logger()::info,
                logger()::warning);
        // The last-known response is applied before the first fetch, so capture controls are in
        // place while the cloud copy is refreshed.
        final String lastKnown = cache.get("capture-config");
        if (lastKnown != null && configPoller.applyResponse(lastKnown)) {
            logger().info("ReplayCore applied the last-known capture controls while refreshing the cloud copy.");
        }
        configPoller.start();
    }

    /** The last-known-good mirror for one server scope. */
    private StateCache cacheStore(final boolean serverScoped) {
        // Example: server UUID U with serverIdLabel " srv-1 " gives "U:srv-1"; a null label gives
        // "U:unknown", and unscoped caches use "U" alone.
        final StringBuilder accountScope = new StringBuilder(serverUuid().toString());
        if (serverScoped) {
            accountScope.append(':').append(serverIdLabel == null ? "unknown" : serverIdLabel.trim());
        }
        return new StateCache(dataFolder().toPath().resolve("cache"),
                accountScope.toString(), logger()::warning);
    }

    private void applyCaptureConfig(final CaptureConfig config) {
        // Ignored once authority is claimed, so a late poller response cannot override the managed
        // capture settings.
        if (authorityClaimed) return;
        applyCaptureMode(config);
        applyExemptConfig(config);
    }

    /**
     * Installs the capture window from a response, touching the gate only on an
     * actual mode/window change so the gate stays stateful across an identical refresh.
     */
    private void applyCaptureMode(final CaptureConfig config) {
        final TriggerWindow prior = captureGate.get();
        // Seconds become ticks at 20 per second: 8 s gives 160 ticks.
        final int windowTicks = config.getEventTriggerWindowSeconds() * 20;
        // When event triggering is off in both the old gate and the response, a changed window
        // length alone counts as unchanged.
        final boolean unchanged = prior.getEventTriggered() == config.isEventTriggered()
                && (!config.isEventTriggered() || prior.getWindowTicks() == windowTicks);
        if (unchanged) return;
        // Swapped atomically, so the combat listener and TickTask see either the old gate or the
        // new one.
        captureGate.set(config.isEventTriggered()
                ? new TriggerWindow(true, windowTicks)
                : TriggerWindow.createDisabled());
        logger().info("ReplayCore capture mode is now " + config.getCaptureMode()
                + " (window " + config.getEventTriggerWindowSeconds() + "s).");
    }

    private void applyExemptConfig(final CaptureConfig config) {
        final boolean wasEnabled = exemptions.isEnabled();
        // The poller may call this off the main thread, so the player refresh below is scheduled
        // onto the main thread.
        exemptions.setEnabled(config.isExemptEnabled());
        if (exemptListener != null) {
            final LegacyExemptPlayerListener listener = exemptListener;
            server().getScheduler().runTask(plugin, () -> listener.refreshAll(server().getOnlinePlayers()));
        }
        // Logged only when the enabled state flips, with the current number of exempt players.
        if (config.isExemptEnabled() != wasEnabled) {
            logger().info("ReplayCore replay-exempt feature is now "
                    + (config.isExemptEnabled() ? "enabled" : "disabled")
                    + " (" + exemptions.exemptCount() + " player(s) exempt).");
        }
    }

    /** Registers the gate listener that drives combat-triggered segmentation. */
    private void registerCaptureGate() {
        // The suppliers read the current gate and tick on every event, so a gate swap takes effect
        // on the next combat event.
        server().getPluginManager().registerEvents(
                new LegacyCaptureGateCombatListener(
                        () -> captureGate.get(),
                        () -> tickCounter.get()),
                plugin);
    }

    private void registerExemptListener() {
        // Guarded so a second call does not register the listener twice.
        if (exemptListener != null) return;
        exemptListener = new LegacyExemptPlayerListener(exemptions, staffRegistry);
        server().getPluginManager().registerEvents(exemptListener, plugin);
        // Applies exemptions to players already online, since join events for them have already
        // passed.
        exemptListener.refreshAll(server().getOnlinePlayers());
    }

    /** Builds the chat-trigger tracker and its poller, and hooks the chat feed. Cloud mode only. */
    private void startCategoryPoller() {
        final ReplayCoreCloudClient client = cloudClient;
        final CloudReplayUploader uploader = cloudUploader;
        // Chat triggers need both the cloud client and the uploader; without either the tracker
        // stays null and tagArchive does nothing.
        if (client == null || uploader == null) return;
        triggerTracker = new TriggerTracker(
                () -> uploader.getServerId(),
                () -> tickCounter.get());
        // Not server-scoped: the categories cache is keyed by the server UUID alone.
        final StateCache cache = cacheStore(false);
        categoryPoller = new CategoryPoller(
                () -> client.fetchReplayCategories(),
                triggerTracker,
                response -> cache.put("replay-categories", response),
                logger()::info,
                logger()::warning);
        // The last-known rules are loaded before the first fetch, as with the capture config.
        final String lastKnown = cache.get("replay-categories");
        if (lastKnown != null && categoryPoller.applyResponse(lastKnown)) {
            logger().info("ReplayCore loaded the last-known recording rules while refreshing the cloud copy.");
        }
        categoryPoller.start();
        // Each transition from the chat listener is rescheduled onto the main thread before
        // onCategoryTransition touches the scope recorder.
        server().getPluginManager().registerEvents(
                new LegacyCategoryChatListener(triggerTracker,
                        result -> server().getScheduler().runTask(plugin, () -> onCategoryTransition(result))),
                plugin);
        logger().fine("ReplayCore chat-trigger categories enabled (refresh about every minute).");
    }

    private void attachUploaderHandlers() {
        final CloudReplayUploader uploader = cloudUploader;
        if (uploader == null) {
            return;
        }
        // The uploader's error and server-id listeners are attached only when cloud upload is
        // enabled.
        wireUploader(uploader);
    }

    private void wireUploader(final CloudReplayUploader uploader) {
        uploader.setErrorListener(failure -> {
            // Failures reported after stop began are ignored, so teardown does not schedule
            // another disable.
            if (stopping) {
                return;
            }
            final boolean planLimit = failure instanceof PlanLimitException;
            // Any uploader failure stops capture for good, closes the managed-config coordinator
            // and schedules a plugin disable; a plan limit changes only the log line and code.
            captureControls.stop();
            final ManagedConfigCoordinator coordinator = configCoordinator;
            if (coordinator != null) {
                coordinator.close();
                // The field is compared before nulling, so a coordinator installed meanwhile
                // survives.
                if (configCoordinator == coordinator) {
                    configCoordinator = null;
                }
            }
            configPending = false;
            if (planLimit) {
                logSevere("ReplayCore can no longer connect this server because the workspace server limit has been reached. Recording is being stopped; existing local archives remain untouched. [RC-LIMIT]");
                shutdownPlugin("RC-LIMIT-SHUTDOWN");
            } else {
                logSevere("ReplayCore lost the verified Dashboard server connection. Recording is being stopped to protect server identity. [RC-ID-TERMINAL]");
                shutdownPlugin("RC-ID-SHUTDOWN");
            }
        });
        // Attached only while identity is unconfirmed; after a successful adoption both pollers
        // refresh at once so they use the new server id.
        if (!identityConfirmed) {
            uploader.setServerIdListener(serverId -> {
                // The listener ignores ids for an uploader that has since been replaced by
                // applyCloudConfig.
                if (!stopping && cloudUploader == uploader
                        && adoptServerIdentity(uploader, serverId)) {
                    final CategoryPoller categories = categoryPoller;
                    final CaptureConfigPoller capture = configPoller;
                    if (categories != null) {
                        categories.refreshNow();
                    }
                    if (capture != null) {
                        capture.refreshNow();
                    }
                }
            });
        }
    }

    /** Binds a server identity resolved after startup and brings up managed configuration for it. */
    private boolean adoptServerIdentity(final CloudReplayUploader uploader, final String serverId) {
        // These three conditions are checked again after each slow step below, because stop or an
        // uploader swap can happen in between.
        if (!stopping && !captureControls.isStopped() && cloudUploader == uploader) {
            final ManagedConfigCoordinator before = configCoordinator;
            try {
                // The first adoption binds the id; an existing binding with a different id is
                // treated as an integrity failure.
                final ServerBindingStore.Binding binding = serverBindings.find(cloudSettings, credentials);
                if (binding == null) {
                    serverBindings.bind(cloudSettings, credentials, serverId);
                } else if (!binding.serverId().equals(serverId)) {
                    throw new IOException("registered server identity changed");
                }
                // Identity is confirmed only if nothing changed while the binding was written.
                if (stopping || captureControls.isStopped() || cloudUploader != uploader) {
                    return false;
                }
                identityConfirmed = true;
                // ensureManagedConfig with startup false creates the coordinator and syncs it now.
                if (!ensureManagedConfig(tenantId, serverId, false)) {
                    throw new IOException("managed configuration target changed");
                }
                if (!stopping && !captureControls.isStopped() && cloudUploader == uploader) {
                    return true;
                }
                // Stopped or replaced meanwhile: a coordinator created by this call is closed
                // again, while one that existed before is left alone.
                final ManagedConfigCoordinator after = configCoordinator;
                if (before == null && after != null) {
                    after.close();
                    if (configCoordinator == after) {
                        configCoordinator = null;
                    }
                }
                configPending = false;
                return false;
            } catch (final IOException e) {
                // A binding or managed-config failure stops capture and schedules a disable, which
                // the caller cannot undo.
                captureControls.stop();
                final ManagedConfigCoordinator current = configCoordinator;
                if (current != null) {
                    current.close();
                    if (configCoordinator == current) {
                        configCoordinator = null;
                    }
                }
                configPending = false;
                logSevere("ReplayCore received a different or invalid server connection while running. Recording is being stopped to protect replay identity. [RC-ID-INTEGRITY]");
                shutdownPlugin("RC-ID-INTEGRITY-SHUTDOWN");
                return false;
            }
        }
        return false;
    }

    private void logSevere(final String message) {
        try {
            // Any logging failure is swallowed, so the shutdown path that calls this keeps
            // running.
            logger().severe(message);
        } catch (final RuntimeException | LinkageError ignored) {
            // logging must never break the shutdown path
        }
    }

    private void shutdownPlugin(final String code) {
        try {
            // The disable is scheduled onto the main thread; if scheduling fails, capture is
            // already stopped and only a log line remains.
            server().getScheduler().runTask(plugin,
                    () -> plugin.getServer().getPluginManager().disablePlugin(plugin));
        } catch (final RuntimeException | LinkageError e) {
            logSevere("ReplayCore capture is stopped, but automatic plugin shutdown could not be scheduled. Disable ReplayCore before repairing the connection or restarting. ["
                    + code + "]");
        }
    }

    private void onCategoryTransition(final TriggerTracker.TriggerResult result) {
        // NONE phases and calls before the scope recorder exists are ignored.
        if (scopeRecorder == null || result == null
                || result.getPhase() == TriggerTracker.MatchPhase.NONE) {
            return;
        }
        final boolean starting = result.getPhase() == TriggerTracker.MatchPhase.START;
        final boolean matchRotation = rotationConfig.isEnabled()
                && rotationConfig.getMode() == RotationConfig.RotationMode.MATCH;
        boolean proceed = true;
        // Under match rotation, a START at index 1 proceeds only when the scope recorder reports
        // pending events.
        if (starting && result.getIndex() == 1 && matchRotation) {
            proceed = scopeRecorder.hasPendingEvents();
        }
        if (!proceed) {
            return;
        }
        // The category is keyed by the live session's id, so that session's archive upload carries
        // it.
        final UUID sessionId = scopeRecorder.getSession().getSessionId();
        if (sessionId != null) {
            addCategory(sessionId, new CategoryKey(result.getCategoryId(), result.getCategoryName()));
        }
        // A bookmark marks each start or end in the recording, named after the category.
        recorderSink.addBookmark(new IntegrationBookmark("replaycore-categories",
                starting ? "category_start" : "category_end",
                IntegrationBookmark.Severity.INFO, null, null, null, result.getCategoryName(), null));
        if (!starting && result.getIndex() == 0 && matchRotation) {
            scopeRecorder.hasPendingEvents();
        }
        logger().info("ReplayCore category '" + result.getCategoryName() + "' "
                + (starting ? "started recording." : "ended."));
    }

    private void runWithSessionCheck(final Runnable task) {
        // The session is captured before and after the task, so a rotation inside it can be
        // linked.
        final RecordingSession before = scopeRecorder.getSession();
        task.run();
        noteSessionRotation(before, scopeRecorder.getSession());
    }

    /** Links a rotated segment to its successor in the match-scope service and republishes external subjects. */
    private void noteSessionRotation(final RecordingSession before,
                                     final RecordingSession after) {
        final MatchScopeService scopes = matchScopes;
        // Nothing to link without match scopes, with a missing session, or when the session did
        // not change.
        if (scopes == null || before == null || after == null || before == after) {
            return;
        }
        final UUID previousId = before.getSessionId();
        final UUID nextId = after.getSessionId();
        if (previousId != null && nextId != null) {
            // The previous segment's last position is getSizeBytes minus 1, floored at 0: 600
            // gives 599.
            scopes.linkSegments(previousId.toString(), Math.max(0L, before.getSizeBytes() - 1L), nextId.toString());
            final ExternalSubjectRuntime subjects = externalSubjects;
            if (subjects != null) {
                // External subjects are republished on the new segment's publisher at its current
                // position; any result other than ACCEPTED is only logged.
                final ExternalSubjectPublishResult registration = subjects.deferPublish(
                        after.getPublisher(),
                        Math.max(0L, after.getSizeBytes()));
                if (registration != ExternalSubjectPublishResult.ACCEPTED) {
                    logger().warning(
                            "ReplayCore external-subject seam keyframe was not accepted: "
                                    + registration);
                }
            }
        }
    }

    /** Attaches the active chat-trigger categories to a session so its upload carries them. */
    private void tagArchive(final RecordingSession session) {
        final TriggerTracker tracker = triggerTracker;
        // Without a trigger tracker (no cloud) or session there are no categories to attach.
        if (tracker == null || session == null) {
            return;
        }
        // The categories active when the session is created are attached to it, so a segment
        // starting mid-category still carries that category.
        final List<CategoryKey> active = tracker.getActiveCategories();
        final UUID sessionId = session.getSessionId();
        if (sessionId != null) {
            addCategories(sessionId, active);
        }
    }

    private void addCategory(final UUID recordingId, final CategoryKey category) {
        if (recordingId == null || category == null) {
            return;
        }
        // Example: with 64 archives pending, a new archive id is dropped with a warning, while an
        // id already present can still gain categories.
        if (!pendingRules.containsKey(recordingId) && pendingRules.size() >= MAX_PENDING_ARCHIVES) {
            logger().warning("ReplayCore could not attach recording-rule metadata because 64 archives are still awaiting finalisation; capture continues.");
            return;
        }
        // compute is atomic per key; the list is copied and wrapped unmodifiable, and a category
        // whose id is already listed leaves the existing list in place.
        pendingRules.compute(recordingId, (key, existing) -> {
            final List<CategoryKey> updated = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
            for (final CategoryKey present : updated) {
                if (present.getId().equals(category.getId())) {
                    return existing;
                }
            }
            updated.add(category);
            return Collections.unmodifiableList(updated);
        });
    }

    private void addCategories(final UUID recordingId, final List<CategoryKey> categories) {
        if (categories == null) {
            return;
        }
        for (final CategoryKey category : categories) {
            addCategory(recordingId, category);
        }
    }

    private void initIntegrations() {
        // Integrations need the sink and scope recorder; without them no services are registered.
        if (recorderSink == null || scopeRecorder == null) {
            return;
        }
        // The KillReplayApi service is registered before the integration adapters are activated.
        server().getServicesManager().register(KillReplayApi.class, killReplays, plugin, ServicePriority.Normal);
        final ArenaEventSink bridge = new ArenaEventSink(recorderSink, scopeRecorder,
                () -> (int) Math.min(Integer.MAX_VALUE, tickCounter.get()));
        // A blank integrations.kill-replay-message falls back to "[Click to view replay]".
        final String killReplayMessage = nonBlankOr(configString("integrations.kill-replay-message", ""),
                "[Click to view replay]");
        new LegacyIntegrationManager(plugin, bridge, logger(), killReplays, killReplayMessage, arenaHolder).activateAll();
        sessionStartedAt = Instant.now();
        // The timeline accepts only non-null bookmarks that the bridge emits; kill replays are
        // mapped from the registry's latest entry with a web URL.
        developerApi = StandardReplayCoreApi.builder()
                .timeline(bookmark -> bookmark != null && bridge.emitBookmark(bookmark))
                .currentSession(this::currentSession)
                .currentTick(() -> tickCounter.get())
                .killReplay(playerId -> killReplays.latestKillReplayWithWebUrl(playerId)
                        .map(replay -> new uk.co.pridenia.replaycore.api.plugin.KillReplay(replay.replayId(),
                                replay.command(), replay.expiresAtMillis(), replay.webUrl())))
                .listenerErrorSink(e -> logger()
                        .log(Level.WARNING, "A ReplayCore developer-API listener threw; it was isolated.", e))
                .subjectPrivacy(subjectPrivacy)
                .build();
        // The timeline and the full API are registered as separate services; the kill-replay API
        // only when the built API exposes one.
        server().getServicesManager().register(ReplayCoreTimelineApi.class, developerApi.timeline(), plugin, ServicePriority.Normal);
        server().getServicesManager().register(ReplayCoreApi.class, developerApi, plugin, ServicePriority.Normal);
        developerApi.killReplay()
                .ifPresent(api -> server().getServicesManager()
                        .register(uk.co.pridenia.replaycore.api.plugin.KillReplayApi.class, api, plugin,
                                ServicePriority.Normal));
        // Published as the global provider; stop() clears it again.
        ReplayCoreProvider.set(developerApi);
        final uk.co.pridenia.replaycore.api.plugin.RecordingSession session = currentSession();
        if (session != null) {
            // Listeners learn about the session that was already live when the API was created.
            developerApi.fireRecordingStarted(session);
        }
        logger().info("ReplayCore integration adapters initialised.");
    }

    private uk.co.pridenia.replaycore.api.plugin.RecordingSession currentSession() {
        final ScopeRecorder recorder = this.scopeRecorder;
        final RecordingSession live = recorder == null ? null : recorder.getSession();
        final UUID sessionId = live == null ? null : live.getSessionId();
        // No live session or no session id means no snapshot.
        if (sessionId == null) {
            return null;
        }
        final Instant startedAt = sessionStartedAt;
        String serverId = this.serverIdLabel;
        // A blank server id is reported as "local".
        if (serverId == null || serverId.trim().isEmpty()) {
            serverId = "local";
        }
        return new RecordingSessionSnapshot(sessionId.toString(), serverId, null,
                startedAt == null ? Instant.now() : startedAt);
    }

    private void startDeathCam() {
        if (recorderSink == null || scopeRecorder == null) {
            return;
        }
        final DeathCamSettings settings = DeathCamConfigLoader.load(plugin);
        // Death-cam needs a shared secret (self-hosted host) or a cloud client; with neither it
        // stays dormant and warns only when enabled.
        if (settings.getSharedSecret().trim().isEmpty() && cloudClient == null) {
            if (settings.isEnabled()) {
                logger().warning("ReplayCore death-cam dormant: connect this server to the cloud (/rcsetup, licence key) so death links can be minted, or set deathcam.shared-secret for a self-hosted replay-host.");
            }
            return;
        }
        configureDeathCam(settings, false);
        // The settings poller runs only in cloud mode without authority; updates are applied on
        // the main thread and skipped if authority was claimed in between.
        if (cloudClient != null && !authorityClaimed) {
            final ReplayCoreCloudClient client = cloudClient;
            deathCamPoller = new DeathCamPoller(
                    () -> client.fetchDeathcamSettings(),
                    settings,
                    updated -> server().getScheduler().runTask(plugin, () -> {
                        if (!authorityClaimed) {
                            configureDeathCam(updated, true);
                        }
                    }),
                    logger()::info,
                    logger()::warning);
            deathCamPoller.start();
        }
    }

    /** Pushes one continuous death-cam frame for the given tick when the frame feed is active. */
    void pushDeathCamFrame(final long tick, final List<ParticleRecord> playerFrames,
                           final List<EntityRecord> entityFrames) {
        final ReplaySessionFlow flow = this.deathCamSession;
        // No frames are pushed unless a death-cam flow exists with an active feed.
        if (flow == null || !flow.isFeedActive()) {
            return;
        }
        final RecordingSession live = scopeRecorder == null ? null : scopeRecorder.getSession();
        final UUID sessionId = live == null ? null : live.getSessionId();
        if (sessionId == null) {
            return;
        }
        // The tick is masked to its low 24 bits: tick 16,777,217 is sent as 1.
        flow.pushFrame((int) (tick & 0xffffffL), System.currentTimeMillis(), sessionId.toString(),
                markerBuilder.buildFrame(playerFrames, entityFrames, MAX_FRAME_PLAYERS, MAX_FRAME_ENTITIES));
    }

    private void configureDeathCam(final DeathCamSettings settings, final boolean reconfigured) {
        // The old listener and flow are torn down first, so reconfiguring never leaves two death
        // listeners registered.
        if (deathCamListener != null) {
            PlayerDeathEvent.getHandlerList().unregister(deathCamListener);
            deathCamListener = null;
        }
        if (deathCamSession != null) {
            deathCamSession.shutdown();
        }
        deathCamSession = null;
        // A disabled configuration stops here after teardown; only a reconfiguration logs it.
        if (!settings.isEnabled()) {
            if (reconfigured) {
                logger().info("ReplayCore death-cam disabled from the panel.");
            }
            return;
        }
        if (cloudClient != null) {
            // Cloud mode needs the tick-wall index to turn death windows into ticks.
            ensureTickIndex();
        }
        final BookmarkFilter bookmarks = bookmark -> recorderSink.addBookmark(bookmark);
        // With a shared secret the flow gets a session client for the self-hosted host; without
        // one it runs in cloud mode.
        final boolean hostConfigured = !settings.getSharedSecret().trim().isEmpty();
        final ReplaySessionFlow flow = new ReplaySessionFlow(settings, bookmarks,
                hostConfigured ? new DeathCamSessionClient(settings) : null);
        deathCamSession = flow;
        if (!hostConfigured) {
            logger().info("ReplayCore death-cam running in cloud mode: death links play the uploaded recording (no replay-host configured).");
        }
        final Arena currentArena = this.arena;
        // The frame feed runs only with a shared secret. The centre is the floor of the midpoint:
        // x from -100 to 100 gives 0, and from -101 to 100 gives floorDiv(-1, 2) = -1.
        if (currentArena != null && !settings.getSharedSecret().trim().isEmpty()) {
            final boolean wholeWorld = currentArena.isWholeWorld();
            final int centreX = wholeWorld ? 0 : Math.floorDiv(currentArena.getMinX() + currentArena.getMaxX(), 2);
            final int centreZ = wholeWorld ? 0 : Math.floorDiv(currentArena.getMinZ() + currentArena.getMaxZ(), 2);
            flow.startFrameFeed(new DeathCamFrameUploader(settings), centreX, centreZ, "legacy", 20, MAX_FEED_RADIUS,
                    message -> logger().warning(message));
            logger().info("ReplayCore death-cam continuous frame feed active ("
                    + (wholeWorld ? "whole-world follow-death" : "bounded arena") + ", centre " + centreX + "," + centreZ + ").");
        }
        final ReplayCoreCloudClient client = cloudClient;
        // Without a cloud client there is no minter; the minter returns null on interrupt or
        // failure, and the log line names the relay as the fallback.
        final WatchLinkMinter minter = client == null ? null : new WatchLinkMinter() {
            @Override
            public WatchLinkMintResult mintLink(final UUID sessionId, final long startMs, final long anchorMs,
                                                final long endMs) {
                try {
                    return client.mintDeathcamLink(sessionId.toString(), startMs, anchorMs, endMs,
                            settings.getCameraStyle(), settings.isAutoRecord(), settings.isIncludeSpectator(),
                            settings.getChatMode());
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                } catch (final Exception e) {
                    logger().warning("ReplayCore could not mint a death-cam web link (" + e.getMessage()
                            + "); the in-game death prompt falls back to the relay.");
                    return null;
                }
            }

            @Override
            public boolean finaliseWindow(final UUID sessionId, final String linkId, final long startMs,
                                          final long anchorMs, final long endMs) {
                final TickWallIndex index = tickWallIndex;
                if (index == null) {
                    return false;
                }
                // Millisecond bounds are resolved to ticks through the tick-wall index; no index
                // or no window returns false without contacting the cloud.
                final TickWallIndex.Window window = index.resolveBoundedWindow(anchorMs, startMs, endMs, 1000L);
                if (window == null) {
                    return false;
                }
                try {
                    return client.verifyDeathcamWindow(sessionId.toString(), linkId,
                            window.startTick(), window.anchorTick(), window.endTick());
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                } catch (final Exception e) {
                    logger().warning("ReplayCore could not finalise a death-cam window (" + e.getMessage() + ").");
                    return false;
                }
            }
        };
        // Expediting flushes the scope recorder when one exists.
        final CloudClipJobProcessor.ExpediteHook expediter = () -> {
            final ScopeRecorder recorder = scopeRecorder;
            if (recorder != null) {
                recorder.flushIfEnabled();
            }
        };
        // Expiry notifications are forwarded to the scope recorder only while one exists.
        final ExpiryObserver expiryObserver = new ExpiryObserver() {
            @Override
            public void onAdded(final Object owner, final long untilMillis) {
                final ScopeRecorder recorder = scopeRecorder;
                if (recorder != null) {
                    recorder.recordAt(owner, untilMillis);
                }
            }

            @Override
            public void onReplaced(final Object owner, final long untilMillis) {
                final ScopeRecorder recorder = scopeRecorder;
                if (recorder != null) {
                    recorder.recordDelayed(owner, untilMillis);
                }
            }

            @Override
            public void onRemoved(final Object owner) {
                final ScopeRecorder recorder = scopeRecorder;
                if (recorder != null) {
                    recorder.recordEvent(owner);
                }
            }
        };
        // The link timeout is twice the configured request timeout: 5,000 ms gives 10,000 ms.
        final long linkTimeoutMillis = 2L * CloudConfigs.requestTimeoutMs(configLookup());
        deathCamListener = new LegacyDeathCamListener(plugin, settings, flow,
                () -> scopeRecorder == null ? null : scopeRecorder.getSession().getSessionId(),
                (final UUID victim, final KillReplay replay) -> killReplays.record(victim, replay),
                minter, expediter, expiryObserver, linkTimeoutMillis, recorderMessages());
        // Registered after the flow and minter are ready, so the first death already has them.
        server().getPluginManager().registerEvents(deathCamListener, plugin);
        logger().info("ReplayCore death-cam " + (reconfigured ? "reconfigured" : "enabled")
                + " for 1.8.8 PvP deaths (before=" + settings.getBeforeSeconds()
                + ", after=" + settings.getAfterSeconds() + ").");
    }

    private void startReplayBrowse() {
        // Blank channel settings fall back to the built-in channel names; the source server falls
        // back to serverName().
        final String requestChannel = nonBlankOr(configString("replays.request-channel", ""), "replaycore:rr");
        final String resultChannel = nonBlankOr(configString("replays.result-channel", ""), "replaycore:rs");
        final String sourceServer = nonBlankOr(configString("watch.source-server", ""), serverName());
        final String transport = configString("replays.source", "auto");
        final String webUrlTemplate = configString("replays.web-viewer-url", "https://replays.example/en/replays/{id}");
        final int pageSize = config().getInt("replays.page-size", 8);
        // Browse work runs through the Bukkit async scheduler.
        final Executor asyncExecutor = runnable -> server().getScheduler().runTaskAsynchronously(plugin, runnable);
        // Direct cloud browsing exists only with a cloud client; otherwise the service relies on
        // the plugin channels.
        final ReplayBrowser directCloud = cloudClient != null
                ? new ReplayBrowser(cloudClient::listReplays, asyncExecutor, pageSize)
                : null;
        replayBrowse = new ReplayBrowseService(plugin, asyncExecutor, requestChannel, resultChannel, sourceServer,
                directCloud, transport, webUrlTemplate, recorderMessages());
        replayBrowse.registerChannels();
        // The GUI is registered before it becomes the browse callback, so results have somewhere
        // to go.
        if (config().getBoolean("replays.gui.enabled", true)) {
            replaysGui = new LegacyReplaysGuiHandler(plugin);
            replaysGui.setWebUrlTemplate(webUrlTemplate);
            replaysGui.setMessages(recorderMessages());
            replaysGui.register();
            replayBrowse.setCallback(replaysGui);
        }
        // With replays.enabled false the top-level command and its aliases are freed; /replaycore
        // replays still routes to the browser.
        if (config().getBoolean("replays.enabled", true)) {
            final PluginCommand replays = command("replays");
            if (replays != null) {
                replays.setExecutor((sender, cmd, label, args) -> replayBrowse.handleCommand(sender, args));
            }
            registerReplaysAliases();
        } else {
            releaseReplaysCommand();
            logger().info("ReplayCore top-level /replays command is disabled by config (replays.enabled=false); /replaycore replays remains available.");
        }
        logger().info("ReplayCore source /replaycore replays command registered (transport=" + transport
                + ", direct-cloud=" + (directCloud != null) + ", gui=" + (replaysGui != null)
                + ") on plugin channels " + replayBrowse.getOutgoingChannel() + " / " + replayBrowse.getIncomingChannel() + ".");
    }

    /** Command-map alias that routes to the replay browser. */
    private final class ReplaysAliasCommand extends Command implements PluginIdentifiableCommand {
        ReplaysAliasCommand(final String name) {
            super(name);
        }

        @Override
        public boolean execute(final CommandSender sender, final String label, final String[] args) {
            // Arguments reach the browser unchanged, exactly as /replays would pass them.
            return replayBrowse.handleCommand(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            // Reporting the owning plugin lets unregisterOwnedCommand recognise this alias as one
            // of ours.
            return plugin;
        }
    }

    private void registerReplaysAliases() {
        final List<String> aliases = config().getStringList("replays.command-aliases");
        if (aliases == null || aliases.isEmpty()) {
            return;
        }
        final CommandMap map = resolveCommandMap();
        if (map == null) {
            logger().warning("ReplayCore: could not resolve the server command map; replays.command-aliases not registered (use /replaycore replays or /replays).");
            return;
        }
        for (final String alias : aliases) {
            if (alias == null) {
                continue;
            }
            final String name = alias.trim();
            // Only single-token names without ':' are registered. Example: " rp " becomes "rp",
            // while "my replays" and "rc:rp" are skipped.
            if (!name.isEmpty() && !name.contains(" ") && !name.contains(":")) {
                final Command aliasCommand = new ReplaysAliasCommand(name);
                aliasCommand.setDescription("Browse your ReplayCore replays.");
                aliasCommand.setUsage("/" + name + " [player] [page]");
                try {
                    // Registered under the "replaycore" fallback prefix; a registration failure
                    // only skips that alias.
                    map.register("replaycore", aliasCommand);
                } catch (final RuntimeException e) {
                    logger().warning("ReplayCore: could not register replays alias '" + name + "': " + e);
                }
            }
        }
    }

    /** Unregisters /replays and its aliases so other plugins can claim the labels. */
    private void releaseReplaysCommand() {
        final CommandMap map = resolveCommandMap();
        if (map == null) {
            logger().warning("ReplayCore: could not resolve the server command map; /replays could not be freed (use /replaycore replays instead).");
            return;
        }
        final PluginCommand replays = command("replays");
        if (replays != null) {
            // Frees the command's own name and its plugin.yml aliases, then the configured
            // aliases.
            unregisterOwnedCommand(map, replays.getName());
            for (final String alias : replays.getAliases()) {
                if (alias != null && !alias.isEmpty()) {
                    unregisterOwnedCommand(map, alias);
                }
            }
        }
        for (final String alias : config().getStringList("replays.command-aliases")) {
            if (alias == null) {
                continue;
            }
            final String name = alias.trim();
            if (name.isEmpty()) {
                continue;
            }
            unregisterOwnedCommand(map, name);
        }
    }

    private void unregisterOwnedCommand(final CommandMap map, final String label) {
        final Command registered = map.getCommand(label);
        // Only commands owned by this plugin are removed; labels held by other plugins stay.
        if (registered instanceof PluginIdentifiableCommand
                && ((PluginIdentifiableCommand) registered).getPlugin() == plugin) {
            registered.unregister(map);
            // unregister alone leaves the label in the known-command table, so it is removed there
            // as well.
            removeKnownCommand(map, label, registered);
        }
    }

    private CommandMap resolveCommandMap() {
        try {
            // Asks the server for its command map by reflection, then falls back to the plugin
            // manager's commandMap field; null when neither works.
            final Object map = server().getClass().getMethod("getCommandMap").invoke(server());
            if (map instanceof CommandMap) {
                return (CommandMap) map;
            }
        } catch (final Throwable ignored) {
            // fall back to the plugin manager field
        }
        try {
            final Field field = server().getPluginManager().getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            final Object map = field.get(server().getPluginManager());
            if (!(map instanceof CommandMap)) {
                return null;
            }
            return (CommandMap) map;
        } catch (final Throwable e) {
            return null;
        }
    }

    /** Removes the label from the map's known-command table when it still points at this command. */
    private static void removeKnownCommand(final CommandMap map, final String label, final Command registered) {
        if (map == null || label == null || registered == null) {
            return;
        }
        try {
            Class<?> type = map.getClass();
            Field field = null;
            // Walks up the class hierarchy until a class declares knownCommands; the table is left
            // alone if none does.
            while (type != null) {
                try {
                    field = type.getDeclaredField("knownCommands");
                } catch (final NoSuchFieldException e) {
                    type = type.getSuperclass();
                    continue;
                }
                break;
            }
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            final Object known = field.get(map);
            if (known instanceof Map) {
                final Map<?, ?> knownCommands = (Map<?, ?>) known;
                // Labels are stored lowercased; the entry is removed only while it still maps to
                // this exact command.
                final String key = label.toLowerCase(Locale.ENGLISH);
                if (knownCommands.get(key) == registered) {
                    knownCommands.remove(key);
                }
            }
        } catch (final Throwable ignored) {
            // best effort
        }
    }

    private void registerAdminCommand() {
        final AdminCommandCore core = new AdminCommandCore(
                () -> buildStatus(),
                () -> description().getVersion(),
                () -> reloadMessage(),
                new AdminCommandCore.StopState() {
                    // forcestop pauses capture, so forceresume can bring it back; stop() is kept
                    // for integrity failures and cannot be undone.
                    @Override
                    public boolean stop() {
                        return captureControls.pause();
                    }

                    @Override
                    public boolean resume() {
                        return captureControls.resume();
                    }
                },
                commandMessages());
        final PluginCommand admin = command("replaycore");
        if (admin == null) {
            logger().warning("ReplayCore: /replaycore command is not declared in plugin.yml; the admin command is unavailable.");
            return;
        }
        admin.setExecutor((sender, cmd, label, args) -> {
            // First argument lowercased, or "" when there is none.
            final String sub = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "";
            // Routing: "replays" or "list" go to the browser with the first argument dropped when
            // it exists; save, start and stop go to the clip handler; anything else goes to the
            // admin core. Example: "list 2" reaches the browser as ["2"].
            if ((!"replays".equals(sub) && !"list".equals(sub)) || replayBrowse == null) {
                if (!"save".equals(sub) && !"start".equals(sub) && !"stop".equals(sub)) {
                    if (sender.hasPermission("replaycore.admin")) {
                        // The force commands need a second permission in addition to
                        // replaycore.admin.
                        final boolean canForce = sender.hasPermission("replaycore.admin.forcestop");
                        return core.execute(args, new AdminCommandCore.CommandSink() {
                            @Override
                            public void send(final String line) {
                                sender.sendMessage(ChatColor.GRAY + line);
                            }

                            @Override
                            public void sendError(final String line) {
                                sender.sendMessage(ChatColor.YELLOW + line);
                            }
                        }, canForce);
                    }
                    // Senders without replaycore.admin only see the player usage lines.
                    for (final String line : core.playerUsageLines()) {
                        sender.sendMessage(ChatColor.GRAY + line);
                    }
                    return true;
                }
                return handleClipCommand(sender, sub, args);
            }
            final String[] rest = Arrays.copyOfRange(args, 1, args.length);
            return replayBrowse.handleCommand(sender, rest);
        });
        admin.setTabCompleter((sender, cmd, label, args) -> tabComplete(sender, args));
    }

    private List<String> tabComplete(final CommandSender sender, final String[] args) {
        // First-argument completion lists only subcommands the sender may use; clip verbs need
        // clips enabled plus the self or others permission.
        if (args.length <= 1) {
            final List<String> options = new ArrayList<>();
            if (clipCommands != null) {
                if (sender.hasPermission("replaycore.clip.save.self")
                        || sender.hasPermission("replaycore.clip.save.others")) {
                    options.add("save");
                }
                if (sender.hasPermission("replaycore.clip.start.self")
                        || sender.hasPermission("replaycore.clip.start.others")) {
                    options.add("start");
                }
                if (sender.hasPermission("replaycore.clip.stop.self")
                        || sender.hasPermission("replaycore.clip.stop.others")) {
                    options.add("stop");
                }
            }
            options.add("replays");
            if (sender.hasPermission("replaycore.admin")) {
                options.add("status");
                options.add("version");
                options.add("reload");
            }
            if (sender.hasPermission("replaycore.admin.forcestop")) {
                options.add("forcestop");
                options.add("forcestart");
            }
            return filterPrefix(options, args.length == 1 ? args[0] : "");
        }
        final String sub = args[0].toLowerCase(Locale.ROOT);
        // The duration slot of save offers fixed presets.
        if ("save".equals(sub) && args.length == 2) {
            return filterPrefix(Arrays.asList(new String[]{"15s", "30s", "1m", "5m"}), args[1]);
        }
        final boolean clipCommand = "save".equals(sub) || "start".equals(sub) || "stop".equals(sub);
        // Target position: save takes duration then player, so the name is the third argument;
        // start and stop take it second.
        final int targetPosition = "save".equals(sub) ? 3 : 2;
        if (clipCommand && args.length == targetPosition && sender.hasPermission("save".equals(sub)
                ? "replaycore.clip.save.others"
                : "start".equals(sub) ? "replaycore.clip.start.others" : "replaycore.clip.stop.others")) {
            final List<String> names = new ArrayList<>();
            for (final Player online : server().getOnlinePlayers()) {
                names.add(online.getName());
            }
            // Online names are offered only with the matching others permission, filtered by what
            // was typed.
            return filterPrefix(names, args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    private static List<String> filterPrefix(final List<String> options, final String prefix) {
        // Case-insensitive prefix match: "Re" matches "replays" and "reload"; a null prefix
        // matches everything.
        final String lowered = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        final List<String> matches = new ArrayList<>();
        for (final String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lowered)) {
                matches.add(option);
            }
        }
        return matches;
    }

    private boolean handleClipCommand(final CommandSender sender, final String sub, final String[] args) {
        // With clips disabled, the sender gets the unavailable message instead of a usage error.
        if (clipCommands == null) {
            sender.sendMessage(recorderMessages().clipUnavailable());
            return true;
        }
        final ClipCommandCore.Outbox out = new ClipCommandCore.Outbox() {
            @Override
            public void info(final String line) {
                sender.sendMessage(ChatColor.GRAY + line);
            }

            @Override
            public void error(final String line) {
                sender.sendMessage(ChatColor.YELLOW + line);
            }
        };
        final ClipCommandCore.TargetResolver resolver = new ClipCommandCore.TargetResolver() {
            @Override
            public ClipCommandCore.ClipTarget self() {
                // Only players have a self target; console self-targeting gets null.
                return sender instanceof Player ? clipTarget((Player) sender) : null;
            }

            @Override
            public ClipCommandCore.ClipTarget byName(final String name) {
                final Player target = server().getPlayerExact(name);
                return target == null ? null : clipTarget(target);
            }
        };
        // Console requests use the fixed console id.
        final UUID requester = sender instanceof Player ? ((Player) sender).getUniqueId() : CONSOLE_ID;
        final String requesterName = sender.getName();
        if ("save".equals(sub)) {
            final boolean others = sender.hasPermission("replaycore.clip.save.others");
            // Either the self or the others permission lets the command through; ClipCommandCore
            // gets the others flag to decide targeting.
            if (!sender.hasPermission("replaycore.clip.save.self") && !others) {
                out.error("You do not have permission to save clips.");
                return true;
            }
            // save takes an optional duration, then an optional target.
            final String duration = args.length >= 2 ? args[1] : null;
            final String target = args.length >= 3 ? args[2] : null;
            clipCommands.save(requester, requesterName, others, duration, target, resolver, out);
            return true;
        }
        if ("start".equals(sub)) {
            final boolean others = sender.hasPermission("replaycore.clip.start.others");
            if (!sender.hasPermission("replaycore.clip.start.self") && !others) {
                out.error("You do not have permission to start clips.");
                return true;
            }
            final String target = args.length >= 2 ? args[1] : null;
            clipCommands.clipStart(requester, requesterName, others, target, resolver, out);
            return true;
        }
        // Anything reaching here is "stop", since the caller dispatches only save, start and stop.
        final boolean others = sender.hasPermission("replaycore.clip.stop.others");
        if (!sender.hasPermission("replaycore.clip.stop.self") && !others) {
            out.error("You do not have permission to stop clips.");
            return true;
        }
        final String target = args.length >= 2 ? args[1] : null;
        clipCommands.clipStop(requester, requesterName, others, target, resolver, out);
        return true;
    }

    private ClipCommandCore.ClipTarget clipTarget(final Player player) {
        // A player without a recorded join time is reported with -1.
        final long joinedAt = joinTimes.containsKey(player.getUniqueId())
                ? joinTimes.get(player.getUniqueId()).longValue() : -1L;
        return new ClipCommandCore.ClipTarget(player.getUniqueId(), player.getName(), joinedAt);
    }

    private ClipCommandCore.ClipTarget clipTargetById(final UUID playerId) {
        // Offline or unknown players give a null target.
        final Player player = playerId == null ? null : server().getPlayer(playerId);
        return player == null ? null : clipTarget(player);
    }

    private String playerName(final UUID playerId) {
        final Player player = playerId == null ? null : server().getPlayer(playerId);
        // API calls from an actor who is not online are named "ReplayCore API".
        return player != null ? player.getName() : "ReplayCore API";
    }

    /** On-demand replay clips; needs cloud upload and is gated by {@code clip.enabled}. */
    private void startClips() {
        // Clips are on by default; clip.enabled false leaves all clip fields null.
        if (!config().getBoolean("clip.enabled", true)) {
            logger().info("ReplayCore on-demand clips are disabled in config (clip.enabled=false).");
            return;
        }
        final ReplayCoreCloudClient client = cloudClient;
        // Clip links are minted by the cloud client, so without one clips stay unavailable.
        if (client == null) {
            logger().info("ReplayCore on-demand clips need cloud upload; clips are unavailable on this server.");
            return;
        }
        // The tick-wall index must exist before ClipCommandCore is built, because it receives the
        // field's current value.
        ensureTickIndex();

        // Seconds to milliseconds with floors: a maximum of 0 becomes 1 s, i.e. 1,000 ms, and
        // negative minimums or cooldowns become 0.
        final long maxMillis = Math.max(1L, config().getLong("clip.max-duration-seconds", 120L)) * 1000L;
        final long minMillis = Math.max(0L, config().getLong("clip.min-duration-seconds", 3L)) * 1000L;
        final long saveCd = Math.max(0L, config().getLong("clip.cooldown.save-seconds", 15L)) * 1000L;
        final long startCd = Math.max(0L, config().getLong("clip.cooldown.start-seconds", 5L)) * 1000L;
        final long stopCd = Math.max(0L, config().getLong("clip.cooldown.stop-seconds", 15L)) * 1000L;
        // Only "target", in any case, selects per-target cooldowns; any other value is per
        // requester.
        final ClipCooldowns.Scope scope = "target".equalsIgnoreCase(config().getString("clip.cooldown.scope", "requester"))
                ? ClipCooldowns.Scope.TARGET : ClipCooldowns.Scope.REQUESTER;
        // Queue capacity and per-requester limit are at least 1.
        final int capacity = Math.max(1, config().getInt("clip.queue.capacity", 32));
        final int perRequester = Math.max(1, config().getInt("clip.queue.max-per-requester", 2));
        final boolean replaceOnDoubleStart = config().getBoolean("clip.replace-on-double-start", false);

        this.clipMarkers = new ClipMarkerRegistry(System::currentTimeMillis, replaceOnDoubleStart);
        this.clipCooldowns = new ClipCooldowns(System::currentTimeMillis, scope, saveCd, startCd, stopCd);

        // The minter returns null on interrupt or any failure, and the log line says the requester
        // is told to retry.
        final CloudClipJobProcessor.Minter minter = (sessionId, startMs, endMs, actor, target, rules) -> {
            try {
                return client.mintClipLink(sessionId, startMs, endMs, actor, target, rules);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } catch (final Exception e) {
                logger().warning("ReplayCore could not mint a clip web link (" + e.getMessage() + "); the requester is told to retry.");
                return null;
            }
        };
        // Delivery touches players, so it runs on the main thread.
        final RecorderMessages messages = recorderMessages();
        final CloudClipJobProcessor.Delivery delivery = new CloudClipJobProcessor.Delivery() {
            @Override
            public void deliverLink(final UUID requester, final String label, final String url) {
                // Delivery is scheduled onto the main thread; an offline requester only gets the
                // URL written to the log.
                server().getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        final Player player = server().getPlayer(requester);
                        if (player == null) {
                            logger().info("ReplayCore clip of " + label + " ready: " + url);
                            return;
                        }
                        // Clickable link via the bungee chat API, falling back to a plain message with the URL.
                        try {
                            final BaseComponent[] components = ChatComponentBuilder.toComponents(
                                    messages.clipSaved(label),
                                    new ClickEvent(ClickEvent.Action.OPEN_URL, url));
                            // A click-to-open link; if building or sending it throws, a plain gold
                            // line with the URL is sent instead.
                            player.spigot().sendMessage(components);
                        } catch (final Throwable t) {
                            player.sendMessage(ChatColor.GOLD + ChatFormat.plain(messages.clipSaved(label)) + ": " + url);
                        }
                    }
                });
            }

            @Override
            public void deliverFailure(final UUID requester, final String label) {
                server().getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        final Player player = server().getPlayer(requester);
                        if (player == null) {
                            logger().warning("ReplayCore could not create a watch link for the clip of "
                                    + label + "; retry required.");
                            return;
                        }
                        try {
                            // Failure notices fall back to a plain gray line in the same way.
                            player.spigot().sendMessage(ChatComponentBuilder.toComponents(
                                    messages.clipFailed(label), null));
                        } catch (final Throwable t) {
                            player.sendMessage(ChatColor.GRAY + ChatFormat.plain(messages.clipFailed(label)));
                        }
                    }
                });
            }
        };
        final CloudClipJobProcessor.ExpediteHook expediter = () -> {
            final ScopeRecorder recorder = scopeRecorder;
            if (recorder != null) recorder.flushIfEnabled();
        };
        // The same viewer template setting and default as the replay browser.
        final String playerViewerTemplate = configString("replays.web-viewer-url", "https://replays.example/en/replays/{id}");
        final CloudClipJobProcessor processor =
                new CloudClipJobProcessor(minter, delivery, playerViewerTemplate, expediter);
        this.clipJobs = new ClipJobQueue(capacity, perRequester, processor,
                reason -> logger().warning("ReplayCore clip job failed: " + reason));

        // Returns the live session id as a string at call time, or null when nothing is recording.
        final Supplier<String> activeSession = new Supplier<String>() {
            @Override
            public String get() {
                final ScopeRecorder recorder = scopeRecorder;
                final RecordingSession sess = recorder == null ? null : recorder.getSession();
                final UUID id = sess == null ? null : sess.getSessionId();
                return id == null ? null : id.toString();
            }
        };
        this.clipCommands = new ClipCommandCore(
                maxMillis, minMillis, System::currentTimeMillis,
                clipJobs, clipMarkers, clipCooldowns, activeSession, commandMessages(), tickWallIndex);
        final ClipCommandCore clipCore = clipCommands;
        // The developer clip API reuses the same core; a null window becomes 0 ms and negative
        // windows are clamped to 0.
        final ReplayCoreClipApi clipService = new ReplayCoreClipApi() {
            @Override
            public ReplayCoreClipApi.SaveResult saveClip(final UUID actorId, final UUID targetId,
                                                         final Duration window) {
                final long windowMillis = window == null ? 0L : Math.max(0L, window.toMillis());
                return ClipCommandCore.toApi(clipCore.saveDirect(
                        actorId, playerName(actorId), clipTargetById(targetId), windowMillis));
            }

            @Override
            public ReplayCoreClipApi.StartResult startClip(final UUID actorId, final UUID targetId) {
                return ClipCommandCore.toApi(clipCore.clipStartDirect(actorId, clipTargetById(targetId)));
            }

            @Override
            public ReplayCoreClipApi.StopResult stopClip(final UUID actorId, final UUID targetId) {
                return ClipCommandCore.toApi(clipCore.clipStopDirect(
                        actorId, playerName(actorId), clipTargetById(targetId)));
            }
        };
        // Registered as a service and attached to the developer API when that exists.
        server().getServicesManager().register(
                ReplayCoreClipApi.class, clipService, plugin, ServicePriority.Normal);
        if (developerApi != null) developerApi.attachClips(clipService);

        // Join times feed clip targets; quitting removes the player's join time, cooldowns and
        // markers.
        server().getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onJoin(final PlayerJoinEvent event) {
                joinTimes.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
            }

            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(final PlayerQuitEvent event) {
                final UUID id = event.getPlayer().getUniqueId();
                joinTimes.remove(id);
                final ClipCooldowns cd = clipCooldowns;
                final ClipMarkerRegistry markers = clipMarkers;
                if (cd != null) cd.evict(id);
                if (markers != null) markers.evictPlayer(id);
            }
        }, plugin);
        // Seed join times for players already online.
        final long now = System.currentTimeMillis();
        for (final Player online : server().getOnlinePlayers()) {
            // putIfAbsent keeps an earlier join time already recorded by the listener.
            joinTimes.putIfAbsent(online.getUniqueId(), now);
        }

        // Cooldowns are logged in whole seconds.
        logger().info("ReplayCore on-demand clips enabled (max " + (maxMillis / 1000L)
                + "s, cooldowns save/start/stop " + (saveCd / 1000L) + "/" + (startCd / 1000L) + "/" + (stopCd / 1000L) + "s).");
    }

    /** Wires the network-integration match scopes once cloud upload is live. */
    private void startNetworkIntegration() {
        // Network integration is on by default; it also needs live cloud upload.
        if (!config().getBoolean("network-integration.enabled", true)) return;
        final CloudReplayUploader uploaderRef = cloudUploader;
        final UploadConfig settings = activeCloudSettings;
        if (uploaderRef == null || settings == null) {
            logger().info("ReplayCore network-integration scopes need cloud upload; unavailable on this server.");
            return;
        }
        // Policies and limits are re-read from config each time this runs.
        policies = loadPolicies(config(), line -> logger().warning(line));
        policyLimits = loadPolicyLimits(config(), line -> logger().warning(line));
        // Every scope limit and worker count is at least 1.
        final int maxScopes = atLeastOne(config().getInt("network-integration.max-open-scopes", 256));
        final int maxParticipants = atLeastOne(config().getInt("network-integration.max-participants-per-scope", 512));
        final int maxTeams = atLeastOne(config().getInt("network-integration.max-teams-per-scope", 128));
        final int maxMetadata = atLeastOne(config().getInt("network-integration.max-metadata-entries-per-scope", 64));
        final int finaliseWorkers = atLeastOne(config().getInt("network-integration.finalise-workers", 4));
        final int finaliseQueue = atLeastOne(config().getInt("network-integration.finalise-queue-capacity", 256));
        final int scopeStartWorkers = atLeastOne(config().getInt("network-integration.scope-start-workers", 2));
        final int scopeStartQueue = atLeastOne(config().getInt("network-integration.scope-start-queue-capacity", 128));
        // The retry default comes from the service constant in seconds; negatives become 0 ms.
        final long retrySeconds = config().getInt("network-integration.retry-interval-seconds",
                (int) (MatchScopeService.DEFAULT_RETRY_INTERVAL_MILLIS / 1000L));
        final long retryMillis = Math.max(0L, retrySeconds) * 1000L;

        final Path outboxDir = new File(dataFolder(),
                "network-integration" + File.separator + "outbox").toPath();
        // The outbox under network-integration/outbox schedules pruning and is closed in teardown.
        final OperationOutbox resultOutbox = new OperationOutbox(outboxDir,
                message -> logger().warning(message));
        resultOutbox.schedulePrune();
        outbox = resultOutbox;

        final Consumer<String> warn = line -> logger().warning(
                "ReplayCore network-integration: " + line);
        // The match-scope transport uses its own ReplayCloudClient built from the active upload
        // settings.
        final ReplayCloudClient cloudClient = new ReplayCloudClient(settings);
        final CloudScopeRecorder scopeTransport =
                new CloudScopeRecorder(cloudClient, policies, uploaderRef::getServerId, warn);
        // Tick source: the start tick is the tick counter, the archive id the live session id (""
        // when none), the end tick getSizeBytes, the last tick getSizeBytes minus 1 (both floored
        // at 0), and the segment first tick the recorder's getDurationMillis.
        matchScopes = MatchScopeService.builder()
                .tickSource(new SegmentView() {
                    @Override public long getStartTick() {
                        return tickCounter.get();
                    }

                    @Override public String getArchiveId() {
                        final ScopeRecorder recorder = scopeRecorder;
                        final RecordingSession live = recorder == null ? null : recorder.getSession();
                        final UUID id = live == null ? null : live.getSessionId();
                        return id == null ? "" : id.toString();
                    }

                    @Override public long getEndTick() {
                        final ScopeRecorder recorder = scopeRecorder;
                        final RecordingSession live = recorder == null ? null : recorder.getSession();
                        return live == null ? 0L : Math.max(0L, live.getSizeBytes());
                    }

                    @Override public long getLastTick() {
                        final ScopeRecorder recorder = scopeRecorder;
                        final RecordingSession live = recorder == null ? null : recorder.getSession();
                        return live == null ? 0L : Math.max(0L, live.getSizeBytes() - 1L);
                    }

                    @Override public Long getSegmentFirstTick() {
                        final ScopeRecorder recorder = scopeRecorder;
                        return recorder == null ? null : Long.valueOf(recorder.getDurationMillis());
                    }
                })
                .withScopes(scopeTransport)
                .withBatchUploader(new ScopeEventBatchUploader(cloudClient))
                .withOutbox(resultOutbox)
                .onAssetReady(result -> {
                    // Asset results are forwarded to the developer API only while it exists.
                    final StandardReplayCoreApi api = developerApi;
                    if (api != null) {
                        api.fireAssetReady(result);
                    }
                })
                // Flushes the active recording so an accepted event's asset resolves to a real archive.
                .onScopeFlush(() -> {
                    final ScopeRecorder recorder = scopeRecorder;
                    if (recorder != null) recorder.flush();
                })
                .onAssetFailed(result -> {
                    final StandardReplayCoreApi api = developerApi;
                    if (api != null) {
                        api.fireAssetFailed(result);
                    }
                })
                .withWarningSink(warn)
                .withMaxOpenScopes(maxScopes)
                .withMaxParticipants(maxParticipants)
                .withMaxTeams(maxTeams)
                .withMaxMetadata(maxMetadata)
                .withFinaliseWorkers(finaliseWorkers)
                .withFinaliseQueue(finaliseQueue)
                .withScopeStartWorkers(scopeStartWorkers)
                .withScopeStartQueue(scopeStartQueue)
                .withRetryInterval(retryMillis)
                .build();
        // Registered as a service and attached to the developer API when that exists.
        server().getServicesManager().register(
                ReplayCoreMatchApi.class, matchScopes, plugin, ServicePriority.Normal);
        if (developerApi != null) developerApi.attachMatches(matchScopes);

        final ScopeRecorder currentRecorder = this.scopeRecorder;
        final RecordingSession boundSession = currentRecorder == null ? null : currentRecorder.getSession();
        // External subjects need the developer API and a bound session; their position is the live
        // session's getSizeBytes.
        if (developerApi != null && boundSession != null) {
            final ExternalSubjectRuntime runtime = new ExternalSubjectRuntime(
                    matchScopes,
                    boundSession.getPublisher(),
                    () -> {
                        final ScopeRecorder recorder = scopeRecorder;
                        final RecordingSession live = recorder == null ? null : recorder.getSession();
                        return live == null ? 0L : Math.max(0L, live.getSizeBytes());
                    },
                    cloudClient
            );
            externalSubjects = runtime;
            developerApi.attachExternalSubjects(runtime);
            server().getServicesManager().register(
                    ReplayCoreExternalSubjectApi.class, runtime, plugin, ServicePriority.Normal);
        }

        // The replay catalog has its own client and is closed in teardown.
        final AsyncReplayCatalog asyncCatalog = new AsyncReplayCatalog(new ReplayClient(settings));
        catalog = asyncCatalog;
        server().getServicesManager().register(
                ReplayCatalogApi.class, asyncCatalog, plugin, ServicePriority.Normal);
        logger().info("ReplayCore network-integration scopes enabled (" + policies.size()
                + " polic" + (policies.size() == 1 ? "y" : "ies")
                + " configured, max " + maxScopes + " concurrently open).");
    }

    /**
     * Parses the named policy table. Invalid entries are reported and omitted; the
     * post-match policy is always present.
     */
    static Map<String, PolicySnapshot> loadPolicies(final ConfigurationSection config,
                                                     final Consumer<String> warn) {
        final Map<String, PolicySnapshot> parsed = new LinkedHashMap<>();
        final ConfigurationSection section = config.getConfigurationSection("policies");
        if (section != null) {
            // Only the top-level names under policies are read.
            for (final String name : section.getKeys(false)) {
                final String base = "policies." + name + ".";
                try {
                    // Missing keys default to collection_end, public and no staff bypass.
                    final PolicySnapshot.ReleaseTrigger full =
                            parseReleaseTrigger(config.getString(base + "full-replay.release-trigger", "collection_end"));
                    final PolicySnapshot.ReleaseTrigger clip =
                            parseReleaseTrigger(config.getString(base + "event-clips.release-trigger", "collection_end"));
                    final ReplayVisibility visibility =
                            parseVisibility(config.getString(base + "visibility", "public"));
                    final boolean staffBypass = config.getBoolean(base + "staff-bypass", false);
                    parsed.put(name, new PolicySnapshot(full, clip, visibility, staffBypass));
                } catch (final IllegalArgumentException e) {
                    // An invalid policy is left out with a warning; the other policies still load.
                    warn.accept("ReplayCore policy 'policies." + name + "' is invalid ("
                            + e.getMessage() + "); it is unavailable until corrected.");
                }
            }
        }
        // post-match exists even when the config omits it.
        if (!parsed.containsKey(POST_MATCH_POLICY)) {
            parsed.put(POST_MATCH_POLICY, defaultPolicy());
        }
        return Collections.unmodifiableMap(parsed);
    }

    private static PolicySnapshot defaultPolicy() {
        return new PolicySnapshot(
                PolicySnapshot.ReleaseTrigger.COLLECTION_END,
                PolicySnapshot.ReleaseTrigger.COLLECTION_END,
                ReplayVisibility.PUBLIC,
                false);
    }

    private static PolicySnapshot.ReleaseTrigger parseReleaseTrigger(final String value) {
        // Normalised before lookup: " asset-ready " becomes "ASSET_READY"; null becomes "", which
        // fails with the listed values.
        final String normalised = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return PolicySnapshot.ReleaseTrigger.valueOf(normalised);
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "release-trigger must be one of collection_end, asset_ready, explicit (was '" + value + "')");
        }
    }

    private static ReplayVisibility parseVisibility(final String value) {
        // Same normalisation: "staff-only" becomes STAFF_ONLY.
        final String normalised = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return ReplayVisibility.valueOf(normalised);
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException("visibility must be one of "
                    + "public, unlisted, participants, staff_only, private (was '" + value + "')");
        }
    }

    /** Reads each {@code policies.<name>.limits} block; a missing block uses the built-in defaults. */
    static Map<String, CapturePolicyLimits> loadPolicyLimits(final ConfigurationSection config,
                                                              final Consumer<String> warn) {
        final Map<String, CapturePolicyLimits> parsed = new LinkedHashMap<>();
        final ConfigurationSection section = config.getConfigurationSection("policies");
        if (section != null) {
            for (final String name : section.getKeys(false)) {
                final String base = "policies." + name + ".limits.";
                // A policy without a limits section gets the built-in defaults.
                if (!config.isConfigurationSection("policies." + name + ".limits")) {
                    parsed.put(name, CapturePolicyLimits.defaults());
                    continue;
                }
                final String label = "ReplayCore policy 'policies." + name + ".limits': ";
                // Each missing key takes its default; warnings are prefixed with the policy path.
                parsed.put(name, CapturePolicyLimits.create(
                        config.getInt(base + "terrain-byte-budget-mb", 96),
                        config.getInt(base + "terrain-chunk-safety-net", 16_384),
                        config.getLong(base + "disk-bandwidth-bytes-per-second", 0L),
                        config.getInt(base + "memory-buffer-mb", 64),
                        config.getInt(base + "queue-capacity", 16),
                        config.getInt(base + "max-recording-size-mb", 10_240),
                        config.getInt(base + "local-spool-retention-days", 30),
                        config.getInt(base + "upload-concurrency", 2),
                        line -> warn.accept(label + line)));
            }
        }
        if (!parsed.containsKey(POST_MATCH_POLICY)) {
            parsed.put(POST_MATCH_POLICY, CapturePolicyLimits.defaults());
        }
        return Collections.unmodifiableMap(parsed);
    }

    private static int atLeastOne(final int value) {
        return Math.max(1, value);
    }

    // --- Status ---------------------------------------------------------------

    private StatusReport buildStatus() {
        // The upload queue is the number of stranded uploads in the spool; the archive size is the
        // size of the recordings folder.
        final int queuedUploads = uploadSpool != null ? uploadSpool.listStrandedUploads().size() : 0;
        final long archiveBytes = StatusReport.directorySize(
                new File(dataFolder(), "recordings").toPath());
        return StatusReport.builder()
                .setRecording(isPluginEnabled() && captureControls.isCapturing())
                .setCloudMode(cloudReady)
                .setLicence(cloudStatus)
                .setTenant(tenantLabel)
                .setServerId(serverIdLabel)
                .setUploadQueue(queuedUploads)
                .setArchiveSize(archiveBytes)
                .build();
    }

    private String reloadMessage() {
        try {
            // Reloads config.yml from disk; on failure the reason is formatted with
            // String.valueOf, so a null message prints as "null".
            reloadConfigFile();
            return commandMessages().line("messages.commands.admin.reload-success");
        } catch (final RuntimeException e) {
            logger().warning("ReplayCore config reload failed: " + e.getMessage());
            return commandMessages().line("messages.commands.admin.reload-failed",
                    Collections.singletonMap("reason", String.valueOf(e.getMessage())));
        }
    }

    /** Maps a verification outcome to a short status label. */
    private static String licenseStatus(final LicenseVerifier.Decision decision) {
        // A null decision code means verified.
        if (decision.getCode() == null) return "verified";
        return decision.getCode();
    }

    // --- Helpers --------------------------------------------------------------

    /** Process-environment variable lookup shared by credential and config resolution. */
    private Function<String, String> environmentLookup() {
        return new Function<String, String>() {
            @Override public String apply(final String name) {
                // Reads the process environment on every call.
                return System.getenv(name);
            }
        };
    }

    /** Base plugin configuration lookup shared by credential and config resolution. */
    private Function<String, String> configLookup() {
        return new Function<String, String>() {
            @Override public String apply(final String path) {
                // Reads config() on every call, so lookups see reloads and managed overrides.
                return config().getString(path);
            }
        };
    }

    private UUID serverUuid() {
        // The server UUID comes from the environment first, then config.
        return CloudConfigs.readServerUuid(environmentLookup(), configLookup());
    }

    /**
     * Synchronized so the startup call and a later identity adoption cannot build two coordinators
     * at once.
     */
    private synchronized boolean ensureManagedConfig(
            final String tenant,
            final String remoteServerId,
            final boolean startup
    ) {
        // Once capture is stopped, any coordinator is closed and nothing new is built.
        if (captureControls.isStopped()) {
            final ManagedConfigCoordinator current = configCoordinator;
            if (current != null) {
                current.close();
                if (configCoordinator == current) {
                    configCoordinator = null;
                }
            }
            configPending = false;
            return false;
        }
        // With a coordinator present: a recorded failure gives false, a matching server id
        // refreshes, and a different server id gives false, which callers treat as a target
        // change.
        if (configCoordinator != null) {
            if (configCoordinator.hasFailure()) return false;
            final ManagedConfig current = configCoordinator.getAppliedConfig();
            if (current != null && current.serverId().equals(remoteServerId)) {
                // Confirmed and not yet polling: full refresh, syncing first except at startup.
                if (identityConfirmed && !configPending) {
                    if (!refreshManaged(configCoordinator, !startup)) return false;
                } else if (identityConfirmed && configPending && !startup) {
                    try {
                        configCoordinator.refreshAsync();
                    } catch (final IllegalStateException reentrant) {
                        if (captureControls.isStopped()) {
                            configPending = false;
                            return false;
                        }
                        throw reentrant;
                    }
                }
                return true;
            }
            return false;
        }

        final ReplayCoreCloudClient client = cloudClient;
        // Building a coordinator needs a client, a tenant and a server id.
        if (client == null || tenant == null || tenant.trim().isEmpty()
                || remoteServerId == null || remoteServerId.trim().isEmpty()) {
            return false;
        }
        // Capabilities mirror importLocalSettings; plugin messages and menus are claimed only with
        // a host listener.
        final Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("lane", "legacy");
        capabilities.put("folia", false);
        capabilities.put("recorderMessages", true);
        capabilities.put("pluginMessages", managedListenerSet);
        capabilities.put("menus", managedListenerSet);
        capabilities.put("cloudAuthorityV1", true);
        final ManagedConfigCoordinator created = new ManagedConfigCoordinator(
                client,
                new ConfigCache(dataFolder().toPath(), credentials),
                tenant,
                remoteServerId,
                description().getVersion(),
                serverVersion(),
                capabilities,
                new ManagedConfigCoordinator.ConfigApplier() {
                    @Override public ApplyResult applyRevision(
                            final ManagedConfig next,
                            final ManagedConfig previous,
                            final ManagedConfig lastKnownGood,
                            final boolean initial
                    ) throws Exception {
                        return applyManaged(next, previous, lastKnownGood, initial);
                    }

                    @Override public void rollbackApply(
                            final ManagedConfig restoreTarget,
                            final ManagedConfig restoreApplied,
                            final ManagedConfig failed,
                            final boolean initial
                    ) throws Exception {
                        rollbackManaged(restoreTarget, restoreApplied, failed, initial);
                    }
                },
                message -> logger().warning(message));
        // The failure listener is attached before the coordinator is published, so no failure goes
        // unhandled.
        watchManagedFailures(created);
        configCoordinator = created;
        // A stop that happened while building closes the new coordinator at once.
        if (captureControls.isStopped()) {
            if (configCoordinator == created) {
                configCoordinator = null;
            }
            created.close();
            configPending = false;
            return false;
        }
        if (startup) {
            final ManagedConfig lastKnownGood;
            try {
                // At startup the cached last-known-good copy is restored first; a cache that fails
                // validation disables recording.
                lastKnownGood = created.restoreLastKnownGood();
            } catch (final IOException cacheFailure) {
                if (configCoordinator == created) {
                    configCoordinator = null;
                }
                created.close();
                logger().severe("ReplayCore could not validate its cached Dashboard configuration. "
                        + "Recording is DISABLED until the connection is repaired. [RC-CONFIG-CACHE]");
                return false;
            }
            // Local settings are reported only once identity is confirmed.
            if (identityConfirmed) {
                created.importLocalConfiguration(configImport);
            }
            // Confirmed but no startup sync and no last-known-good: recording is disabled.
            if (identityConfirmed && !created.syncAtStartup() && lastKnownGood == null) {
                if (configCoordinator == created) {
                    configCoordinator = null;
                }
                created.close();
                logger().severe("ReplayCore could not obtain a Dashboard configuration and has no "
                        + "validated last-known-good copy. Recording is DISABLED. [RC-CONFIG-STARTUP]");
                return false;
            }
            // During an outage (unconfirmed), startup is allowed only with a last-known-good copy.
            if (!identityConfirmed && lastKnownGood == null) {
                if (configCoordinator == created) {
                    configCoordinator = null;
                }
                created.close();
                logger().severe("ReplayCore cannot use an outage fallback without a validated "
                        + "last-known-good Dashboard configuration. [RC-CONFIG-LKG]");
                return false;
            }
        } else {
            // Outside startup, a coordinator is kept only for a confirmed identity, then synced
            // now.
            if (!identityConfirmed) {
                if (configCoordinator == created) {
                    configCoordinator = null;
                }
                created.close();
                return false;
            }
            created.sync();
        }
        // A final check, since stop, a replaced coordinator or a failed sync can all happen during
        // the steps above.
        if (captureControls.isStopped()
                || configCoordinator != created
                || created.hasFailure()) {
            if (configCoordinator == created) {
                configCoordinator = null;
            }
            created.close();
            configPending = false;
            return false;
        }
        // A confirmed identity must also refresh and start polling, or the coordinator is closed.
        if (identityConfirmed && !refreshManaged(created, false)) {
            if (configCoordinator == created) {
                configCoordinator = null;
            }
            created.close();
            return false;
        }
        return true;
    }

    private boolean refreshManaged(
            final ManagedConfigCoordinator coordinator,
            final boolean syncFirst
    ) {
        // Refresh is refused after stop or a coordinator failure.
        if (captureControls.isStopped() || coordinator.hasFailure()) return false;
        try {
            if (syncFirst) {
                // Sync first when asked, then check again, since the sync may fail or coincide
                // with stop.
                coordinator.sync();
                if (captureControls.isStopped() || coordinator.hasFailure()) return false;
            }
            // A failed local import only warns; it is retried before the next managed fetch.
            if (!coordinator.importLocalConfiguration(configImport)) {
                logger().warning("ReplayCore will retry reporting existing local configuration "
                        + "before its next managed fetch. [RC-CONFIG-IMPORT]");
            }
            // Marked pending before polling starts, so ensureManagedConfig switches to async
            // refreshes from now on.
            configPending = true;
            coordinator.startPolling(Duration.ofSeconds(60L));
            // Succeeds only if capture is still running and the coordinator has not failed.
            return !captureControls.isStopped() && !coordinator.hasFailure();
        } catch (final IllegalStateException reentrant) {
            // A reentrant call is tolerated only after stop or failure; otherwise it is rethrown.
            if (captureControls.isStopped() || coordinator.hasFailure()) {
                configPending = false;
                return false;
            }
            throw reentrant;
        }
    }

    private void watchManagedFailures(
            final ManagedConfigCoordinator coordinator
    ) {
        coordinator.setFailureListener(failure -> {
            // Every coordinator failure is terminal: capture stops, the coordinator closes and a
            // plugin disable is scheduled.
            captureControls.stop();
            coordinator.close();
            if (configCoordinator == coordinator) {
                configCoordinator = null;
            }
            configPending = false;
            // IDENTITY_UNAVAILABLE selects the identity message and codes; any other kind the
            // integrity ones.
            final boolean authoritative = failure.getKind()
                    == ManagedConfigCoordinator.CoordinatorFailureKind.IDENTITY_UNAVAILABLE;
            if (authoritative) {
                logSevere("ReplayCore lost the verified Dashboard configuration connection. "
                        + "Recording is being stopped to protect server identity. [RC-CONFIG-AUTH-TERMINAL]");
            } else {
                logSevere("ReplayCore could not restore the last verified Dashboard configuration. "
                        + "Recording is being stopped until a clean server restart. [RC-CONFIG-INTEGRITY-TERMINAL]");
            }
            shutdownPlugin(authoritative
                    ? "RC-CONFIG-AUTH-SHUTDOWN"
                    : "RC-CONFIG-INTEGRITY-SHUTDOWN");
        });
    }

    /** Applies a revision; live revisions are applied on the main thread with a bounded wait. */
    private ApplyResult applyManaged(
            final ManagedConfig config,
            final ManagedConfig live,
            final ManagedConfig lastGood,
            final boolean startup
    ) throws Exception {
        // Startup revisions are applied inline on the calling thread.
        if (startup) {
            return applyLiveConfig(config, live, lastGood, true);
        }
        // Live revisions run on the main thread, and this call waits up to 10 s for the result.
        final TimedTask<ApplyResult> apply = new TimedTask<ApplyResult>(
                () -> applyLiveConfig(config, live, lastGood, false));
        server().getScheduler().runTask(plugin, apply);
        return apply.awaitResult(10L, TimeUnit.SECONDS);
    }

    private void rollbackManaged(
            final ManagedConfig restoreTarget,
            final ManagedConfig restoreApplied,
            final ManagedConfig failed,
            final boolean startup
    ) throws Exception {
        // Authority counts as newly claimed when the failed revision is positive and the restore
        // target is missing or unversioned: failed 3 with no target is claimed, failed 3 restoring
        // 2 is not.
        final boolean claimedAuthority = failed.revision() > 0L
                && (restoreTarget == null || restoreTarget.revision() <= 0L);
        try {
            if (startup) {
                applyStartupConfig(restoreTarget, restoreApplied, failed.serverId());
            } else {
                // Live rollbacks run on the main thread with the same 10 s wait.
                final TimedTask<Void> rollback = new TimedTask<Void>(() -> {
                    applyStartupConfig(restoreTarget, restoreApplied, failed.serverId());
                    return null;
                });
                server().getScheduler().runTask(plugin, rollback);
                rollback.awaitResult(10L, TimeUnit.SECONDS);
            }
        } catch (final ConfigIntegrityException terminal) {
            // Integrity failures pass through unchanged; anything else is wrapped as an integrity
            // failure.
            throw terminal;
        } catch (final Exception | LinkageError rollbackFailure) {
            throw new ConfigIntegrityException(
                    "the previous managed configuration could not be restored",
                    rollbackFailure);
        } finally {
            // The finally block stops capture whenever authority was newly claimed, even after a
            // successful rollback.
            if (claimedAuthority) {
                captureControls.stop();
                logger().severe("ReplayCore could not persist its first Dashboard configuration. "
                        + "Recording is DISABLED until a validated configuration is available. "
                        + "[RC-CONFIG-FIRST-COMMIT]");
            }
        }
        // Even after a successful rollback, a newly claimed authority makes this throw.
        if (claimedAuthority) {
            // The authority marker is durable once written and has no safe rollback.
            throw new ConfigIntegrityException(
                    "the first managed configuration could not be persisted after authority was claimed",
                    new IOException("the durable managed configuration authority marker cannot be rolled back"));
        }
    }

    private ApplyResult applyLiveConfig(
            final ManagedConfig config,
            final ManagedConfig live,
            final ManagedConfig lastGood,
            final boolean startup
    ) throws IOException {
        // Keys that differ from the applied revision.
        final Set<String> changed = config.changedKeys(live);
        // Identical to last-known-good when revision, settings presence and digest all match.
        final boolean differsFromLastGood = !(lastGood != null
                && config.revision() == lastGood.revision()
                && config.hasSettings() == lastGood.hasSettings()
                && config.digest().equals(lastGood.digest()));
        // The live path does not rewrite config; it claims authority when needed, notifies the
        // listener and reports which keys changed.
        if (!startup) {
            final boolean authorityIntroduced = config.revision() > 0L && !authorityClaimed;
            if (!differsFromLastGood && !authorityIntroduced) {
                return ApplyResult.unchanged();
            }
            // Authority is claimed the first time a positive revision arrives.
            if (authorityIntroduced) claimAuthority();
            // Settings presence flipping from the applied revision counts as a change.
            final boolean settingsToggled = !(live != null && config.hasSettings() == live.hasSettings());
            final boolean recorderAffected = prefixChanged(config, live, "recorder.");
            // recorder. keys are compared with the applied revision, plugin. keys with
            // last-known-good.
            final boolean propagationChanged = prefixChanged(config, lastGood, "plugin.");
            final boolean callbackChanged = !(lastGood != null
                    && Objects.equals(config.version(), lastGood.version())
                    && config.hasSettings() == lastGood.hasSettings());
            if (propagationChanged || callbackChanged) {
                // Without a host listener, the changed keys are returned without a callback.
                if (!managedListenerSet) return ApplyResult.changed(changed);
                try {
                    // The listener receives the managed values, or null when the revision carries
                    // no settings.
                    managedListener.accept(config.hasSettings() ? config.managedValues() : null);
                } catch (final RuntimeException | LinkageError cause) {
                    try {
                        // If the callback throws, the last-known-good values are pushed back; if
                        // that also fails, both errors are combined into an integrity exception.
                        managedListener.accept(lastGood != null && lastGood.hasSettings()
                                ? lastGood.managedValues()
                                : null);
                    } catch (final RuntimeException | LinkageError rollbackCause) {
                        final ConfigIntegrityException combined =
                                new ConfigIntegrityException(
                                        "the previous live managed configuration could not be restored",
                                        rollbackCause);
                        combined.addSuppressed(cause);
                        throw combined;
                    }
                    throw cause;
                }
            }
            // State keys join the changed keys with changed recorder. keys.
            final Set<String> stateKeys = new LinkedHashSet<>(changed);
            stateKeys.addAll(config.changedKeysWithPrefix(live, "recorder."));
            // Unchanged only when no key, recorder value, authority or settings presence changed.
            return changed.isEmpty() && !recorderAffected && !authorityIntroduced && !settingsToggled
                    ? ApplyResult.unchanged()
                    : ApplyResult.changed(stateKeys);
        }

        try {
            // Startup path: claim authority for a positive revision before config is rewritten.
            if (config.revision() > 0L && !authorityClaimed) {
                claimAuthority();
            }
            // Reload from disk, then overlay the managed settings, so stale managed values are
            // dropped.
            reloadConfigFile();
            if (authorityClaimed) clearManagedMessages();
            if (config.hasSettings()) {
                for (final Map.Entry<String, Object> setting : config.settingValues().entrySet()) {
                    config().set(setting.getKey(), setting.getValue());
                }
                importMessages(config);
                managedListener.accept(config.managedValues());
            } else {
                managedListener.accept(null);
            }
            // Rebuilds the cloud uploader for the revision's server id.
            applyCloudConfig(config.serverId(), config.hasSettings());
            if (authorityClaimed) {
                // Under authority, capture settings come from the config just written, and the
                // remote pollers are closed.
                applyCaptureSettings();
                closeManagedPollers();
            }
            return ApplyResult.unchanged();
        } catch (final RuntimeException | LinkageError cause) {
            try {
                // On failure the prior live and last-known-good revisions are restored; if that
                // fails too, an integrity exception carries both.
                applyStartupConfig(live, lastGood, config.serverId());
            } catch (final RuntimeException | LinkageError restoreCause) {
                final ConfigIntegrityException combined =
                        new ConfigIntegrityException(
                                "the startup managed configuration could not be rolled back safely",
                                restoreCause);
                combined.addSuppressed(cause);
                throw combined;
            }
            throw cause;
        }
    }

    private void applyStartupConfig(
            final ManagedConfig config,
            final ManagedConfig managedApplied,
            final String propagationIdentity
    ) {
        // Reload from disk first, so keys from a failed revision are dropped before the restore
        // target is overlaid.
        reloadConfigFile();
        if (authorityClaimed) clearManagedMessages();
        if (config != null && config.hasSettings()) {
            for (final Map.Entry<String, Object> setting : config.settingValues().entrySet()) {
                config().set(setting.getKey(), setting.getValue());
            }
            importMessages(config);
        }
        // The listener receives managedApplied when present, else the restore target.
        final ManagedConfig callback = managedApplied != null ? managedApplied : config;
        managedListener.accept(callback != null && callback.hasSettings()
                ? callback.managedValues()
                : null);
        // The server id comes from the restore target, then the callback revision, then the failed
        // revision's id; a blank id skips the cloud rebuild.
        final ManagedConfig propagation = config != null ? config : callback;
        final String propagationServerId = propagation == null
                ? propagationIdentity
                : propagation.serverId();
        if (propagationServerId != null && !propagationServerId.trim().isEmpty()) {
            applyCloudConfig(propagationServerId, config != null && config.hasSettings());
        }
        if (authorityClaimed) {
            applyCaptureSettings();
            closeManagedPollers();
        }
    }

    private void claimAuthority() throws IOException {
        // The marker is written first; if that throws, authorityClaimed stays false.
        marker().ensureMarker();
        authorityClaimed = true;
        // Remote capture config is discarded and the remote pollers are closed, since local config
        // now governs.
        captureControls.consumeConfig();
        closeManagedPollers();
    }

    private void applyCaptureSettings() {
        // Defaults: recording on, combat HD off, mode "always", 8 s window, exemptions off.
        final CaptureConfig replacement = new CaptureConfig(
                config().getBoolean("recording.enabled", true),
                config().getBoolean("recording.combat-fidelity.enabled", false),
                config().getString("recording.capture-mode", "always"),
                config().getInt("recording.event-trigger-window-seconds", 8),
                config().getBoolean("recording.exempt-permission-enabled", false));
        // The override is installed, then the gate and exemptions are updated from it.
        captureControls.overrideConfig(replacement);
        applyCaptureMode(replacement);
        applyExemptConfig(replacement);
    }

    private void closeManagedPollers() {
        // Only the capture-config and death-cam pollers are closed; the category poller keeps
        // running.
        if (configPoller != null) {
            configPoller.close();
            configPoller = null;
        }
        if (deathCamPoller != null) {
            deathCamPoller.close();
            deathCamPoller = null;
        }
    }

    private void applyCloudConfig(final String remoteServerId, final boolean managedAuthority) {
        final UploadConfig current = cloudSettings;
        // Rebuilding needs the connection identity from connectCloud.
        if (current == null || credentials == null) {
            throw new IllegalStateException("cloud connection identity is unavailable");
        }
        final RetentionConfig nextRetention = retention();
        final Function<String, String> environment = environmentLookup();
        // Managed settings own the quality preset, so the environment override is ignored then.
        final Function<String, String> effectiveEnvironment = managedAuthority
                ? (Function<String, String>) key -> "REPLAYCORE_QUALITY".equals(key) ? null : environment.apply(key)
                : environment;
        // Credentials and server fingerprint are kept from the current settings; everything else
        // is rebuilt from environment and config.
        final UploadConfig upload = CloudConfigs.buildSettingsFull(
                effectiveEnvironment,
                configLookup(),
                current.getTenantId(),
                current.getKeyId(),
                current.getSigningSecret(),
                current.getServerFingerprint(),
                current.getServerLabel(),
                current.getMinecraftVersion(),
                nextRetention.isDeleteAfterUpload(),
                description().getVersion(),
                () -> playerCount);
        // The client is reconfigured and a fresh uploader built around it.
        final ReplayCoreCloudClient nextClient = cloudClient.reconfigure(upload);
        final CloudReplayUploader next = new CloudReplayUploader(
                nextClient,
                upload,
                upload.getServerLabel(),
                message -> logger().info(message),
                message -> logger().warning(message));
        // The server label is registered only with a confirmed identity.
        if (identityConfirmed) {
            next.registerServerLabel(remoteServerId);
        }
        // Fields are swapped first, the new uploader is wired, then the old one is stopped.
        final CloudReplayUploader previous = cloudUploader;
        retention = nextRetention;
        activeCloudSettings = upload;
        cloudSettings = upload;
        cloudClient = nextClient;
        cloudUploader = next;
        cloudReady = true;
        wireUploader(next);
        if (previous != null && previous != next) {
            previous.stop();
        }
    }

    /** Whether any key with the given prefix differs between the two configurations' sections. */
    private static boolean prefixChanged(
            final ManagedConfig next,
            final ManagedConfig previous,
            final String prefix
    ) {
        // A null previous revision counts as empty, so any key under the prefix in next counts as
        // changed.
        final Map<String, Object> previousSections = previous == null
                ? Collections.<String, Object>emptyMap()
                : previous.sectionValues();
        final Set<String> sectionNames = new LinkedHashSet<>();
        sectionNames.addAll(previousSections.keySet());
        sectionNames.addAll(next.sectionValues().keySet());
        for (final String section : sectionNames) {
            final Object previousSection = previousSections.get(section);
            final Object nextSection = next.sectionValues().get(section);
            final Map<?, ?> beforeMap = previousSection instanceof Map
                    ? (Map<?, ?>) previousSection : Collections.emptyMap();
            final Map<?, ?> afterMap = nextSection instanceof Map
                    ? (Map<?, ?>) nextSection : Collections.emptyMap();
            // Keys from both sides are checked, so an added or removed key counts. Example:
            // "recorder.x" 1 then 2 returns true.
            final Set<Object> rawKeys = new LinkedHashSet<Object>();
            rawKeys.addAll(beforeMap.keySet());
            rawKeys.addAll(afterMap.keySet());
            for (final Object rawKey : rawKeys) {
                // Non-string keys are ignored.
                if (!(rawKey instanceof String)) continue;
                final String key = (String) rawKey;
                if (key.startsWith(prefix) && !Objects.equals(beforeMap.get(key), afterMap.get(key))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void clearManagedMessages() {
        // Clears managed setting keys and recorder message overrides: "recorder.clip.saved" clears
        // "messages.clip.saved".
        for (final String path : ManagedConfigSchema.settingKeys()) {
            config().set(path, null);
        }
        for (final String key : ManagedMessageSchema.messageKeys()) {
            if (key.startsWith("recorder.")) {
                config().set("messages." + key.substring("recorder.".length()), null);
            }
        }
    }

    private void importLocalSettings() {
        // Same capabilities as the coordinator, reported with the local inventory.
        final Map<String, Object> capabilities = new LinkedHashMap<String, Object>();
        capabilities.put("lane", "legacy");
        capabilities.put("folia", false);
        capabilities.put("recorderMessages", true);
        capabilities.put("pluginMessages", managedListenerSet);
        capabilities.put("menus", managedListenerSet);
        capabilities.put("cloudAuthorityV1", true);
        try {
            final YamlConfiguration defaults = loadDefaults("/managed-config-defaults-legacy.yml");
            configImport = ConfigInventory.buildInventory(
                    new ConfigInventory.ConfigSource() {
                        @Override
                        public boolean hasKey(final String key) {
                            // A key counts as customised when set and either missing from the
                            // bundled defaults or different from them.
                            if (!config().isSet(key)) return false;
                            return !defaults.isSet(key)
                                    || ConfigInventory.valuesDiffer(
                                    config().get(key),
                                    defaults.get(key));
                        }

                        @Override
                        public Object getValue(final String key) {
                            return config().get(key);
                        }
                    },
                    managedMessages,
                    managedMenus,
                    managedMenuNames,
                    description().getVersion(),
                    serverVersion(),
                    capabilities);
        } catch (final IOException readFailure) {
            // A failure only drops the inventory; recording continues.
            configImport = null;
            logger().warning("ReplayCore could not prepare existing local settings for Dashboard review. "
                    + "Recording is unaffected. [RC-CONFIG-IMPORT-LOCAL]");
        }
    }

    private YamlConfiguration loadDefaults(final String resourcePath) throws IOException {
        // Loads the bundled defaults from the classpath; a missing resource is an IOException.
        final InputStream stream = LegacyRecorderRuntime.class.getResourceAsStream(resourcePath);
        if (stream == null) throw new IOException("missing managed configuration defaults");
        try {
            final InputStreamReader reader =
                    new InputStreamReader(stream, StandardCharsets.UTF_8);
            try {
                final YamlConfiguration defaults = new YamlConfiguration();
                defaults.load(reader);
                return defaults;
            } catch (final InvalidConfigurationException invalid) {
                throw new IOException("invalid managed configuration defaults", invalid);
            } finally {
                // The reader is closed before the stream; an invalid YAML file becomes an
                // IOException.
                reader.close();
            }
        } finally {
            stream.close();
        }
    }

    private void importMessages(final ManagedConfig config) {
        // Only the en_gb section is read.
        final Object en = config.sectionValues().get("en_gb");
        if (!(en instanceof Map)) return;
        for (final Map.Entry<?, ?> entry : ((Map<?, ?>) en).entrySet()) {
            // Only recorder.* entries whose value is a map are imported.
            if (!(entry.getKey() instanceof String)
                    || !((String) entry.getKey()).startsWith("recorder.")
                    || !(entry.getValue() instanceof Map)) {
                continue;
            }
            final Map<?, ?> source = (Map<?, ?>) entry.getValue();
            // A text value wins; otherwise the lines list is copied.
            final Object value = source.containsKey("text")
                    ? source.get("text")
                    : new ArrayList<Object>((List<?>) source.get("lines"));
            // "recorder.clip.saved" is written to "messages.clip.saved".
            config().set("messages." + ((String) entry.getKey()).substring("recorder.".length()), value);
        }
    }

    /** Reads credentials from env + config, verifies the licence, and on a pass wires cloud upload. */
    private boolean connectCloud() {
        // Reset on every connect; set again only by an active registration.
        identityConfirmed = false;
        final Function<String, String> env = environmentLookup();
        final Function<String, String> cfg = configLookup();
        // Retention is re-read, since its delete-after-upload flag goes into the upload settings.
        retention = retention();
        // A licence key carries tenant, key id and secret, so the separate settings are then ignored.
        final String licenseKey = CloudConfigs.readLicenseKey(env, cfg);
        final boolean keyConfigured = !licenseKey.trim().isEmpty();

        final String tenant;
        final String keyId;
        final byte[] secret;
        final LicenseKey key;
        if (keyConfigured) {
            // An invalid licence key leaves the tenant empty and the secret empty, so no client is
            // built and the verifier sees the invalid key.
            key = LicenseKey.parse(licenseKey);
            if (key.isValid()) {
                tenant = key.tenantId();
                keyId = key.keyId();
                secret = key.secret();
            } else {
                tenant = "";
                keyId = "default";
                secret = new byte[0];
            }
        } else {
            // Without a licence key, separate settings are read; a key object exists only with
            // both a tenant and a secret.
            tenant = CloudConfigs.readTenantId(env, cfg);
            final String signing = CloudConfigs.readSigningSecret(env, cfg);
            keyId = CloudConfigs.readSetting(env, "REPLAYCORE_KEY_ID", cfg.apply("cloud.key-id"), "default");
            secret = signing.isEmpty() ? new byte[0] : signing.getBytes(StandardCharsets.UTF_8);
            key = !tenant.isEmpty() && secret.length > 0 ? LicenseKey.of(tenant, keyId, secret) : null;
        }
        // Credentials count as present with a licence key or with separate cloud credentials.
        final boolean keyPresent = keyConfigured || CloudConfigs.hasCloudCredentials(env, cfg);

        final String planServer = serverName();
        final String cloudServerId = CloudConfigs.readServerId(env, cfg);
        final String fingerprint = CloudConfigs.readSetting(env, "REPLAYCORE_SERVER_FINGERPRINT",
                cfg.apply("cloud.server-fingerprint"), "");
        final String serverId;
        final boolean serverIdValid;
        // Server id precedence: the explicit cloud server id first, then an id derived from the
        // fingerprint and server name (also used when no licence key is set), and otherwise
        // InstanceIdentity.resolvePrefixedId for the data folder.
        if (!cloudServerId.trim().isEmpty()) {
            // An explicit server id is trimmed and validated.
            serverId = cloudServerId.trim();
            serverIdValid = LicenseVerifier.isValidServerId(serverId);
        } else if (!fingerprint.trim().isEmpty() || !keyConfigured) {
            serverId = InstanceIdentity.resolveInstanceId(fingerprint, planServer, dataFolder().toPath());
            serverIdValid = LicenseVerifier.isValidServerId(serverId);
        } else {
            serverId = InstanceIdentity.resolvePrefixedId("", dataFolder().toPath());
            serverIdValid = LicenseVerifier.isValidServerId(serverId);
        }

        final String apiBase = CloudConfigs.readApiBaseUrl(env, cfg);
        final long timeoutMs = CloudConfigs.requestTimeoutMs(cfg);

        ReplayCoreCloudClient client = null;
        // A client is built only for present, valid credentials with a valid server id, a secret
        // and a tenant.
        if (keyPresent && (!keyConfigured || key.isValid()) && serverIdValid && secret.length > 0
                && !tenant.isEmpty()) {
            try {
                final UploadConfig upload = CloudConfigs.buildSettingsFull(
                        env, cfg, tenant, keyId, secret, serverId, planServer,
                        serverVersion(),
                        retention.isDeleteAfterUpload(),
                        description().getVersion(),
                        () -> playerCount
                );
                // The configuration credential is loaded from the data folder or created there.
                final ConfigCredentialStore configCredential =
                        ConfigCredentialStore.loadOrCreate(dataFolder().toPath());
                client = new ReplayCoreCloudClient(upload, configCredential);
                cloudClient = client;
                activeCloudSettings = upload;
                tenantId = tenant;
                serverIdentity = serverId;
                credentials = configCredential;
                cloudSettings = upload;
                serverBindings = new ServerBindingStore(dataFolder().toPath());
                cloudUploader = new CloudReplayUploader(
                        client,
                        upload,
                        planServer,
                        message -> logger().info(message),
                        message -> logger().warning(message)
                );
            } catch (final IllegalArgumentException badConfig) {
                // An invalid setting disables recording; cloud fields are cleared.
                logger().severe("[ReplayCore] ReplayCore has an invalid cloud setting: "
                        + badConfig.getMessage() + " Recording is DISABLED until you correct config.yml. [RC-CFG-001]");
                cloudClient = null;
                activeCloudSettings = null;
                cloudUploader = null;
                return false;
            } catch (final UncheckedIOException credentialFailure) {
                // A credential I/O failure is reported the same way as an invalid setting.
                logger().severe("[ReplayCore] ReplayCore has an invalid cloud setting: "
                        + credentialFailure.getMessage() + " Recording is DISABLED until you correct config.yml. [RC-CFG-001]");
                cloudClient = null;
                activeCloudSettings = null;
                cloudUploader = null;
                return false;
            }
        }

        final ReplayCoreCloudClient finalClient = client;
        // The probe fails when no client was built.
        final LicenseVerifier.CloudProbe probe = () -> {
            if (finalClient == null) throw new IllegalStateException("cloud client unavailable");
            return finalClient.probeAuth();
        };

        final LicenseGraceStore graceStore = new LicenseGraceStore(dataFolder().toPath());

        // The licence decision combines the key, server id, cloud probe and grace store under the
        // request timeout.
        final LicenseVerifier.Decision decision = LicenseVerifier.evaluate(
                LicenseVerifier.Config.builder()
                        .setKeyConfigured(keyPresent)
                        .setStrictKeyCheck(keyConfigured)
                        .setKey(key)
                        .setServerName(serverId)
                        .setVerifyWithCloud(serverIdValid)
                        .setTenantName(tenant)
                        .setPlanName(planServer)
                        .setCloudName(apiBase)
                        .build(),
                probe, graceStore,
                Duration.ofMillis(timeoutMs),
                System::currentTimeMillis
        );

        // Labels are set even when the decision refuses, so status shows what was tried.
        tenantLabel = tenant;
        serverIdLabel = serverId;
        // Refused: the uploader is closed, cloud fields are cleared and start fails.
        if (!decision.isEnabled()) {
            if (decision.isReportable()) logger().severe("[ReplayCore] " + decision.getMessage());
            else logger().warning("[ReplayCore] " + decision.getMessage());
            cloudStatus = licenseStatus(decision);
            cloudReady = false;
            if (cloudUploader != null) cloudUploader.close();
            cloudClient = null;
            activeCloudSettings = null;
            cloudUploader = null;
            return false;
        }
        cloudStatus = licenseStatus(decision);
        // Cloud mode is reported only with an uploader.
        cloudReady = cloudUploader != null;
        if (cloudUploader != null) {
            try {
                // Registration returns the server id, which is bound before anything else.
                final ReplayCoreCloudClient.ServerRegistration registered =
                        cloudClient.register();
                final String startupServerId = registered.serverId();
                serverBindings.bind(cloudSettings, credentials, startupServerId);
                // An inactive registration awaits owner approval; with authority already claimed
                // that is a credential conflict.
                identityConfirmed = registered.isActive();
                if (!identityConfirmed) {
                    if (authorityClaimed) {
                        throw new ConfigCredentialException(
                                "managed authority already belongs to another configuration credential");
                    }
                    // Recording continues unconfirmed with preserved local config; the log shows
                    // the credential hash for approval.
                    cloudUploader.acceptServerIdentity(startupServerId, false);
                    logger().warning("ReplayCore is recording with preserved local configuration "
                            + "while this existing server connection awaits owner approval in the "
                            + "Dashboard (code " + credentials.sha256Hex()
                            + "). [RC-CONFIG-CLAIM]");
                } else if (!ensureManagedConfig(tenant, startupServerId, true)) {
                    logger().severe("ReplayCore could not establish a validated Dashboard "
                            + "configuration. Recording is DISABLED. [RC-CONFIG-STARTUP]");
                    disconnectCloud();
                    return false;
                }
            } catch (final PlanLimitException limited) {
                // Each registration failure below disconnects the cloud and fails start, with its
                // own code.
                logger().severe("ReplayCore cannot connect this server because the workspace "
                        + "server limit has been reached. Free a server slot or upgrade the plan. "
                        + "Recording is DISABLED. [RC-LIMIT]");
                disconnectCloud();
                return false;
            } catch (final IdentityException identityConflict) {
                logger().severe("ReplayCore found this installation identity active on "
                        + "another server. Stop the other copy or reconnect this server from "
                        + "the Dashboard. Recording is DISABLED. [RC-ID-409]");
                disconnectCloud();
                return false;
            } catch (final JsonException revoked) {
                logger().severe("This server was removed in the ReplayCore Dashboard. "
                        + "Reconnect it there before starting ReplayCore again. "
                        + "Recording is DISABLED. [RC-ID-403]");
                disconnectCloud();
                return false;
            } catch (final ConfigCredentialException configRevoked) {
                logger().severe("ReplayCore cannot use this server connection because its private "
                        + "configuration credential no longer matches. Reconnect this server in the "
                        + "Dashboard and confirm code "
                        + (credentials == null ? "UNAVAILABLE" : credentials.sha256Hex())
                        + ". Recording is DISABLED. [RC-CONFIG-AUTH]");
                disconnectCloud();
                return false;
            } catch (final SecureUrlException rejected) {
                logger().severe("ReplayCore cloud rejected this server connection. "
                        + "Check the Dashboard and plugin version before retrying. "
                        + "Recording is DISABLED. [RC-REGISTER]");
                disconnectCloud();
                return false;
            } catch (final InterruptedException interrupted) {
                // An interrupt restores the flag, disconnects and fails start.
                Thread.currentThread().interrupt();
                disconnectCloud();
                return false;
            } catch (final TransientCloudException unavailable) {
                // Cloud unavailable: startup continues only with a bound server id and a validated
                // last-known-good config, then identity resolution is retried.
                try {
                    final ServerBindingStore.Binding binding = serverBindings.find(cloudSettings, credentials);
                    if (binding == null || !ensureManagedConfig(
                            tenant, binding.serverId(), true)) {
                        throw new IOException("no validated registered-server binding and configuration");
                    }
                    logger().warning("ReplayCore is using its validated last-known-good Dashboard "
                            + "configuration while server registration retries. "
                            + "[RC-CLOUD-RETRY]");
                    cloudUploader.submitIdentityResolution();
                } catch (final IOException ignored) {
                    logger().severe("ReplayCore could not prove this server's Dashboard "
                            + "configuration during the outage. Recording is DISABLED. "
                            + "[RC-CONFIG-LKG]");
                    disconnectCloud();
                    return false;
                }
            } catch (final IOException cannotBind) {
                // Persisting or applying the binding failed.
                logger().severe("ReplayCore could not securely persist or apply this server "
                        + "connection. Recording is DISABLED. [RC-CONFIG-BINDING]");
                disconnectCloud();
                return false;
            }
            logger().info("ReplayCore cloud upload enabled for tenant " + tenant
                    + " as server '" + serverId + "'.");
        }
        // A non-null decision code logs as a warning even when enabled.
        if (decision.getCode() != null) logger().warning("[ReplayCore] " + decision.getMessage());
        else logger().info("[ReplayCore] " + decision.getMessage());
        return true;
    }

    private void disconnectCloud() {
        // Closes the coordinator and uploader and clears every cloud field, so status shows cloud
        // mode off.
        final ManagedConfigCoordinator coordinator = configCoordinator;
        if (coordinator != null) {
            coordinator.close();
            configCoordinator = null;
        }
        final CloudReplayUploader uploader = cloudUploader;
        if (uploader != null) uploader.close();
        cloudClient = null;
        activeCloudSettings = null;
        cloudSettings = null;
        cloudUploader = null;
        configPending = false;
        cloudReady = false;
    }

    private void startUpdateCheck() {
        try {
            // Update notices are on by default; auto-update only logs.
            final boolean notify = config().getBoolean("update-notify", true);
            if (config().getBoolean("auto-update", false)) {
                logger().info("ReplayCore auto-update is reserved and not yet implemented; the recorder will only notify when a newer plugin is published.");
            }
            if (!notify) {
                return;
            }
            final URI endpoint = URI.create(CloudConfigs.readApiBaseUrl(environmentLookup(), configLookup()));
            final String version = description().getVersion();
            // Timeout in seconds, clamped to 1..5: 10,000 ms gives 5, 800 ms gives 0, raised to 1.
            final int timeoutSeconds = (int) Math.max(1L, Math.min(5L, CloudConfigs.requestTimeoutMs(configLookup()) / 1000L));
            final UpdateChecker checker = new UpdateChecker(endpoint, timeoutSeconds, timeoutSeconds, true, version, logger());
            final Thread thread = new Thread(checker::checkForUpdate, "replaycore-update-check");
            // A daemon thread, so the check never delays shutdown.
            thread.setDaemon(true);
            thread.start();
        } catch (final Throwable t) {
            ReplayLog.logErrorOnce("LegacyRecorderRuntime#configureUpdateNotify", t);
        }
    }

    private void ensureTickIndex() {
        // Created once, then attached to the live session.
        if (tickWallIndex == null) {
            tickWallIndex = new TickWallIndex(36000);
        }
        final ScopeRecorder recorder = this.scopeRecorder;
        final RecordingSession live = recorder == null ? null : recorder.getSession();
        if (live != null) {
            live.setTickWallIndex(tickWallIndex);
        }
    }

    /** The Bukkit version up to its first dash, or 1.8.8 when unavailable. */
    private String serverVersion() {
        // "1.8.8-R0.1-SNAPSHOT" gives "1.8.8"; no dash or a leading dash keeps the trimmed whole
        // string, and blank or null gives "1.8.8".
        final String bukkitVersion = server().getBukkitVersion();
        if (bukkitVersion != null && !bukkitVersion.trim().isEmpty()) {
            final int dash = bukkitVersion.indexOf('-');
            final String version = dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion.trim();
            return version.isEmpty() ? "1.8.8" : version;
        }
        return "1.8.8";
    }

    /** Maps a server version to the protocol id written into the recording header; unknown versions map to 47. */
    static int protocolVersion(final String protocolSnapshot) {
        // Prefix match: "1.12.2" gives 335, "1.10.2" gives 210; unlisted versions get 47.
        if (protocolSnapshot == null) return 47;
        if (protocolSnapshot.startsWith("1.8")) return 47;
        if (protocolSnapshot.startsWith("1.9")) return 107;
        if (protocolSnapshot.startsWith("1.10")) return 210;
        if (protocolSnapshot.startsWith("1.11")) return 315;
        if (protocolSnapshot.startsWith("1.12")) return 335;
        return 47;
    }

    private static String sha256Hex(final String input) {
        try {
            // Two lowercase hex digits per byte, so the result is 64 characters.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            final StringBuilder out = new StringBuilder(digest.length * 2);
            for (final byte b : digest) {
                out.append(Character.forDigit((b >> 4) & 0xF, 16));
                out.append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** The capture bounds used by the recording adapters and snapshots. */
    private Arena buildArena() {
        // The default world is the first loaded world.
        final String defaultWorld = server().getWorlds().get(0).getName();
        final String worldName = nonBlankOr(configString("arena.world", ""), defaultWorld);
        final int minY = 0;
        final int maxY = 256;
        try {
            final boolean wholeWorld = config().getBoolean("arena.whole-world", false);
            final boolean bounded = config().isConfigurationSection("arena.min")
                    && config().isConfigurationSection("arena.max");
            // An explicit capture strategy wins; otherwise the whole-world flag and the presence
            // of min/max decide.
            final CaptureStrategy explicit =
                    CaptureStrategy.parse(configString("arena.capture-strategy", ""));
            final CaptureStrategy strategy = explicit != null
                    ? explicit
                    : CaptureStrategy.fromFlags(wholeWorld, bounded);
            // A configured region needs both min and max sections, else it falls through to the
            // unbounded region, as does the world allowlist.
            if (strategy == CaptureStrategy.CONFIGURED_REGION) {
                if (bounded) {
                    return ArenaConfigFactory.boundedRegion(
                            worldName,
                            config().getInt("arena.min.x", -100),
                            config().getInt("arena.min.y", minY),
                            config().getInt("arena.min.z", -100),
                            config().getInt("arena.max.x", 100),
                            config().getInt("arena.max.y", maxY),
                            config().getInt("arena.max.z", 100));
                }
            } else if (strategy != CaptureStrategy.WORLD_ALLOWLIST) {
                return ArenaConfigFactory.regionForStrategy(strategy, worldName, minY, maxY);
            }
        } catch (final IllegalArgumentException e) {
            // Invalid arena config logs and uses the unbounded region.
            logger().warning("ReplayCore arena config invalid (" + e.getMessage()
                    + "); using the default capture region.");
        }
        return ArenaConfigFactory.unboundedRegion(worldName, minY, maxY);
    }

    /**
     * The human-facing server name: env {@code REPLAYCORE_SERVER_NAME} (fallback key
     * {@code server-name}), else {@code arena.server-name}, else the Bukkit server name,
     * capped at 128 characters.
     */
    private String serverName() {
        // Example: with no env value and no server-name, arena.server-name is used; a
        // 200-character name is cut to 128.
        final String fromEnv = CloudConfigs.readSetting(environmentLookup(), "REPLAYCORE_SERVER_NAME",
                configString("server-name", ""), "");
        final String resolved = fromEnv.isEmpty() ? configString("arena.server-name", "") : fromEnv;
        if (!resolved.isEmpty()) {
            return resolved.length() > 128 ? resolved.substring(0, 128) : resolved;
        }
        // The Bukkit server name is trimmed; blank gives "unknown".
        final String fromServer = server().getServerName();
        if (fromServer != null && !fromServer.trim().isEmpty()) {
            final String trimmed = fromServer.trim();
            return trimmed.length() > 128 ? trimmed.substring(0, 128) : trimmed;
        }
        return "unknown";
    }

    /** Trimmed string config value, or {@code fallback} when absent. */
    private String configString(final String path, final String fallback) {
        final String value = config().getString(path);
        // An empty string stays empty, not the fallback.
        return value == null ? fallback : value.trim();
    }

    private CombatFidelityConfig buildCombatFidelity() {
        // An absent section keeps the defaults (HD off). Startup-fixed: restart to apply.
        if (!config().isConfigurationSection("recording.combat-fidelity")) {
            return CombatFidelityConfig.defaults();
        }
        return CombatFidelityConfig.fromValues(
                config().getBoolean("recording.combat-fidelity.enabled", false),
                config().getInt("recording.combat-fidelity.duration-seconds", 8),
                config().getInt("recording.combat-fidelity.combat-min-importance", 500),
                config().getInt("recording.combat-fidelity.idle-min-importance", 200),
                new Consumer<String>() {
                    @Override public void accept(final String warning) { logger().warning(warning); }
                });
    }

    private RotationConfig buildRotation() {
        // Rotation defaults: enabled, threshold mode, 30 minutes, 200 MB.
        return RotationConfig.fromSettings(
                config().getBoolean("recording.rotation.enabled", true),
                config().getString("recording.rotation.mode", "threshold"),
                config().getInt("recording.rotation.max-duration-minutes", 30),
                config().getInt("recording.rotation.max-size-mb", 200),
                new Consumer<String>() {
                    @Override public void accept(final String warning) { logger().warning(warning); }
                });
    }

    private RetentionConfig retention() {
        // Without the section, built-in retention defaults apply.
        if (!config().isConfigurationSection("recording.retention")) {
            return RetentionConfig.defaults();
        }
        return RetentionConfig.create(
                config().getBoolean("recording.retention.enabled", true),
                config().getInt("recording.retention.max-files", 0),
                config().getInt("recording.retention.max-gb", 10),
                config().getInt("recording.retention.max-age-days", 14),
                config().getBoolean("recording.retention.delete-after-upload", true),
                new Consumer<String>() {
                    @Override
                    public void accept(final String msg) {
                        logger().warning(msg);
                    }
                });
    }

    private void initWal() {
        final File dataDir = dataFolder();
        final Path walDir = new File(dataDir, "wal").toPath();
        // Recovered segments are quarantined under wal/recovered.
        final Path quarantineDir = new File(dataDir, "wal" + File.separator + "recovered").toPath();
        final Path recordingsDir = new File(dataDir, "recordings").toPath();
        // Created here so crash recovery can write sidecars before initRetention.
        uploadSpool = new UploadSpool(recordingsDir, new Consumer<String>() {
            @Override
            public void accept(final String message) {
                logger().warning(message);
            }
        });
        // Recovered sessions are rebuilt into uploadable archives in the recordings directory.
        final CrashRecoveryHandler crashRecoveryHandler =
                new CrashRecoveryHandler(recordingsDir, uploadSpool, logger());
        // Recovery skips recordings shorter than minimumRecoveryMillis.
        walService = WriteAheadLog.open(
                walDir,
                new CrashRecoveryListener(
                        logger(),
                        quarantineDir),
                crashRecoveryHandler,
                minimumRecoveryMillis()
        );
        logger().fine("ReplayCore WAL durable at " + walDir.toAbsolutePath()
                + " (crash recovery enabled; recovered recordings are rebuilt into uploadable archives).");
    }

    /**
     * The shortest WAL recording converted on startup recovery, in millis; a negative
     * setting disables the guard.
     */
    private long minimumRecoveryMillis() {
        // Example: 10 gives 10,000 ms; -1 warns and gives 0.
        final int seconds = config().getInt(
                "recording.recovery.minimum-duration-seconds",
                10);
        if (seconds < 0) {
            logger().warning("recording.recovery.minimum-duration-seconds=" + seconds
                    + " is negative; disabling the short-recovery guard.");
            return 0L;
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    private void initRetention() {
        final Path recordingsDir = new File(dataFolder(), "recordings").toPath();
        // Created here only if initWal did not.
        if (uploadSpool == null) {
            uploadSpool = new UploadSpool(recordingsDir, new Consumer<String>() {
                @Override
                public void accept(final String message) {
                    logger().warning(message);
                }
            });
        }
        // Let crash recovery finish before the retention sweep and the stranded-upload rescan.
        if (walService != null
                && !walService.awaitStartup(
                        CRASH_RECOVERY_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
            logger().warning("ReplayCore crash recovery did not finish within "
                    + (CRASH_RECOVERY_WAIT_MILLIS / 1000L) + "s; any recovered "
                    + "recording is uploaded on the next start by the rescan.");
        }
        final CloudReplayUploader uploader = cloudUploader;
        // Archives queued for upload are protected from the sweep.
        final RecordingRetentionSweeper.ProtectedFilter uploadQueueFilter = new RecordingRetentionSweeper.ProtectedFilter() {
            @Override
            public boolean isProtected(final Path archive) {
                return uploader != null && uploader.isArchiveQueued(archive);
            }
        };
        retentionSweeper = new RecordingRetentionSweeper(
                recordingsDir,
                retention,
                uploadQueueFilter, new Consumer<String>() {
            @Override
            public void accept(final String msg) {
                logger().info(msg);
            }
        }, new Consumer<String>() {
            @Override
            public void accept(final String msg) {
                logger().warning(msg);
            }
        });
        retentionSweeper.start();
        if (retention.isEnabled()) {
            logger().fine("ReplayCore recordings retention enabled (" + retention + ").");
        }
        // Re-enqueue recordings written to disk by a previous run but never uploaded.
        if (cloudUploader != null) {
            int queuedCount = 0;
            // Re-enqueues every stranded archive with its sidecar data; only accepted ones are
            // counted.
            for (final UploadSpool.SpoolEntry entry : uploadSpool.listStrandedUploads()) {
                if (cloudUploader.enqueueArchive(entry.getPath(),
                        entry.getDurationMillis(),
                        entry.getPlayerCount(),
                        entry.getWorldHash(),
                        entry.getParticipants(),
                        entry.getCategoryRefs())) {
                    queuedCount++;
                }
            }
            if (queuedCount > 0) {
                logger().info("ReplayCore re-enqueued " + queuedCount
                        + " stranded recording(s) for cloud upload from a previous run.");
            }
        }
    }

    /** Returns the trimmed {@code value} when it carries text, otherwise the trimmed {@code fallback}. */
    private static String nonBlankOr(final String value, final String fallback) {
        // Example: "  " with fallback " world " gives "world"; a null fallback gives "".
        return value == null || value.trim().isEmpty() ? (fallback == null ? "" : fallback.trim()) : value.trim();
    }

    long tickCount() {
        // Current tick for package callers.
        return tickCounter.get();
    }

    private boolean hasActiveRecording() {
        // True only while a running session exists.
        final RecordingSession session = recorderSink != null ? recorderSink.getSession() : null;
        return session != null && session.isRunning();
    }

    /** Per-tick capture task: gates capture, records the tick and flushes the tick-driven captures. */
    private static final class TickTask implements Runnable {
        private final LegacyRecorderRuntime runtime;
        private final PlayerSnapshotter playerSnapshotter;
        private final EntityRecorder entityRecorder;
        private final IntGenerationSet hitEntities;
        private final PlayerCooldowns playerCooldowns;
        private final UuidTickCache uuidTickCache;
        private final ScoreboardRecorder scoreboardRecorder;
        private final ScoreboardSnapshot scoreboardSnapshot;
        private final ScoreboardPacketCapture scoreboardCapture;
        private final TitleActionBarCapture titleCapture;
        private final BossBarPacketCapture bossBarCapture;
        private final WorldBorderCapture worldBorderCapture;
        private final TpsSampler tpsSampler;

        TickTask(final LegacyRecorderRuntime runtime, final PlayerSnapshotter playerSnapshotter,
                 final EntityRecorder entityRecorder, final IntGenerationSet hitEntities,
                 final PlayerCooldowns playerCooldowns, final UuidTickCache uuidTickCache,
                 final ScoreboardRecorder scoreboardRecorder, final ScoreboardSnapshot scoreboardSnapshot,
                 final ScoreboardPacketCapture scoreboardCapture, final TitleActionBarCapture titleCapture,
                 final BossBarPacketCapture bossBarCapture, final WorldBorderCapture worldBorderCapture,
                 final TpsSampler tpsSampler) {
            this.runtime = runtime;
            this.playerSnapshotter = playerSnapshotter;
            this.entityRecorder = entityRecorder;
            this.hitEntities = hitEntities;
            this.playerCooldowns = playerCooldowns;
            this.uuidTickCache = uuidTickCache;
            this.scoreboardRecorder = scoreboardRecorder;
            this.scoreboardSnapshot = scoreboardSnapshot;
            this.scoreboardCapture = scoreboardCapture;
            this.titleCapture = titleCapture;
            this.bossBarCapture = bossBarCapture;
            this.worldBorderCapture = worldBorderCapture;
            this.tpsSampler = tpsSampler;
        }

        @Override
        public void run() {
            // Incremented first, so all captures in this run share one tick value.
            final long tick = runtime.tickCounter.incrementAndGet();
            try {
                final ExternalSubjectRuntime subjects = runtime.externalSubjects;
                // External subjects tick even when capture is off.
                if (subjects != null) {
                    subjects.tick();
                }
                // Title and boss-bar flushes run every tick regardless of the gates.
                titleCapture.flush();
                bossBarCapture.flush();
                final int players = runtime.server().getOnlinePlayers().size();
                // Online count published for the upload settings.
                runtime.playerCount = players;
                final boolean capturing = runtime.captureControls.isCapturing();
                // Capture needs controls on, enough players and an open trigger window.
                final boolean populated = capturing && !runtime.recordOnly.shouldSkip(players);
                final boolean inWindow = populated && runtime.captureGate.get().isWithinWindow(tick);
                // The scoreboard flush receives the window state.
                scoreboardCapture.flush(inWindow);
                // When gated off, caches still advance so cooldowns and hits expire.
                if (!capturing || !populated || !inWindow) {
                    playerCooldowns.tickCooldowns();
                    uuidTickCache.tick();
                    hitEntities.clearLazily();
                    return;
                }
                final World world = runtime.arena == null
                        ? null : runtime.server().getWorld(runtime.arena.getWorldName());
                // World state is sampled before player and entity frames.
                runtime.scopeRecorder.captureEvent(WorldStateSampler.sample(world));
                final List playerFrames = playerSnapshotter.snapshotOnlinePlayers();
                final List entityFrames = entityRecorder.capture();
                // captureState may rotate the session, so the session from before the call is kept
                // for noteSessionRotation.
                final RecordingSession before = runtime.scopeRecorder.getSession();
                // captureState may rotate the session.
                runtime.scopeRecorder.captureState(playerFrames, entityFrames);
                runtime.noteSessionRotation(before, runtime.scopeRecorder.getSession());
                // Death-cam ticks and frames follow capture.
                final ReplaySessionFlow flow = runtime.deathCamSession;
                if (flow != null) {
                    flow.tick(System.currentTimeMillis());
                    runtime.pushDeathCamFrame(tick, playerFrames, entityFrames);
                }
                // Scoreboard, border and TPS samples run after the frames.
                scoreboardRecorder.pollScoreboard();
                scoreboardSnapshot.tick();
                worldBorderCapture.tick();
                tpsSampler.tick();
                playerCooldowns.tickCooldowns();
                uuidTickCache.tick();
                hitEntities.clearLazily();
            } catch (final Throwable t) {
                // Errors are logged once; the task stays scheduled.
                ReplayLog.logErrorOnce("LegacyRecorderRuntime$TickTask#run", t);
            }
        }
    }
}
