/*
 * Adapts a host plugin into a recorder runtime that holds the plugin plus many collaborators, most
 * of them null until assigned outside the constructor. The managed configuration authority is
 * built from the host's data folder, either in the constructor or lazily under a lock. The setters
 * publish listeners, messages and menus through volatile fields, so other threads read whole
 * values. start() wraps startInternal() so that a throwable becomes a logged SEVERE message and a
 * false result. Settings are read through configAccessor(), which wraps the host's
 * FileConfiguration; the tenant and credential helpers hand it to bp together with envConfig.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import uk.co.pridenia.replaycore.internal.modern.mcb.cs;
import uk.co.pridenia.replaycore.internal.modern.mcb.ct;
import uk.co.pridenia.replaycore.internal.modern.mcb.dd;
import uk.co.pridenia.replaycore.internal.modern.mcb.dk;
import uk.co.pridenia.replaycore.internal.modern.mcb.dl;
import uk.co.pridenia.replaycore.internal.modern.mcb.dn;
import uk.co.pridenia.replaycore.internal.modern.mcb.dp;
import uk.co.pridenia.replaycore.internal.modern.mcb.du;
import uk.co.pridenia.replaycore.internal.modern.mcb.eb;
import uk.co.pridenia.replaycore.internal.modern.mcb.ec;
import uk.co.pridenia.replaycore.internal.modern.mcb.ed;
import uk.co.pridenia.replaycore.internal.modern.mcb.ee;
import uk.co.pridenia.replaycore.internal.modern.mcb.en;
import uk.co.pridenia.replaycore.internal.modern.mcb.er;
import uk.co.pridenia.replaycore.internal.modern.mcb.fo;
import uk.co.pridenia.replaycore.internal.modern.mcb.gn;
import uk.co.pridenia.replaycore.internal.modern.mcb.hc;
import uk.co.pridenia.replaycore.internal.modern.mcb.hq;
import uk.co.pridenia.replaycore.internal.modern.mcb.hr;
import uk.co.pridenia.replaycore.internal.modern.mcb.hu;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.internal.modern.mcb.ic;
import uk.co.pridenia.replaycore.internal.modern.mcb.ij;
import uk.co.pridenia.replaycore.internal.modern.mcb.im;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.modern.mcb.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * Fields with no initialiser stay null until assigned outside the constructor; only host, the
 * final collaborators and the fields with initialisers have values right after construction.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    /** Forwards archive hand-offs to {@link #writeAndUploadArchive}. */
    private final class ArchiveUploader implements hu {
        /**
         * Returns whatever writeAndUploadArchive returns for this archive, always passing false as
         * its second argument and forwarding onComplete unchanged.
         */
        @Override
        public boolean a(hq archive, Runnable onComplete) {
            return ModernRecorderRuntime.this.writeAndUploadArchive(archive, false, onComplete);
        }
    }

    /** Command owned by the host plugin that dispatches to the source replays handler. */
    private final class SourceReplaysCommand extends Command implements PluginIdentifiableCommand {
        SourceReplaysCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // Reads sourceReplaysCommand on every call, so the field must be assigned before the
            // server dispatches this command, or the call throws NullPointerException.
            return ModernRecorderRuntime.this.sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            // Returning the host rather than anything of this runtime makes the command map treat
            // the command as belonging to the host plugin.
            return ModernRecorderRuntime.this.host;
        }
    }

    /**
     * Every server, config, logger, data-folder and command lookup in this class goes through this
     * plugin.
     */
    private final JavaPlugin host;

    /**
     * Volatile so the unlocked first read in managedConfigurationAuthority() sees a fully
     * published instance; it stays null when the host had no data folder at construction.
     */
    private volatile dn managedConfigurationAuthority;

    /**
     * A no-op default lets callers invoke the listener without a null check until
     * setManagedConfigurationListener replaces it.
     */
    private volatile java.util.function.Consumer<Map<String, Object>> managedConfigurationListener = changes -> {
    };
    /**
     * Set only by setManagedConfigurationListener, so it tells an installed listener apart from
     * the no-op default.
     */
    private volatile boolean managedConfigurationListenerInstalled;

    /**
     * These import fields start empty and are only ever replaced as whole references by their
     * setters, never changed in place.
     */
    private volatile Map<String, Object> managedConfigurationImportMessages = java.util.Collections.emptyMap();
    private volatile java.util.Map<String, Object> managedConfigurationImportMenus = java.util.Collections.emptyMap();
    private volatile java.util.List<String> managedConfigurationImportMenuOmissions = java.util.Collections
            .emptyList();
    private dl localConfigImportSnapshot;
    private volatile boolean stopping;

    public ModernRecorderRuntime(JavaPlugin host) {
        this.host = host;
        File dataFolder = host.getDataFolder();
        // A null data folder leaves the authority unset here, and the lazy accessor then retries
        // or throws.
        if (dataFolder != null) {
            this.managedConfigurationAuthority = new dn(dataFolder.toPath());
        }
    }

    /**
     * Double-checked locking: the unlocked volatile read serves the common case, and the second
     * read inside the lock stops two racing threads from each building their own instance.
     */
    private dn managedConfigurationAuthority() throws IOException {
        dn authority = managedConfigurationAuthority;
        if (authority != null) {
            return authority;
        }
        synchronized (this) {
            authority = managedConfigurationAuthority;
            if (authority != null) {
                return authority;
            }
            File dataFolder = host.getDataFolder();
            if (dataFolder == null) {
                // Failing with IOException rather than returning null forces every caller to
                // handle the missing folder.
                throw new IOException("plugin data folder is unavailable");
            }
            authority = new dn(dataFolder.toPath());
            managedConfigurationAuthority = authority;
            return authority;
        }
    }

    @Override
    public void setManagedConfigurationListener(
            java.util.function.Consumer<Map<String, Object>> listener) {
        // The listener is written before the flag; both are volatile, so a thread that reads the
        // flag as true also sees the new listener.
        this.managedConfigurationListener = Objects.requireNonNull(listener, "listener");
        managedConfigurationListenerInstalled = true;
    }

    @Override
    public void setManagedConfigurationImportMessages(Map<String, Object> messages) {
        // A LinkedHashMap keeps the caller's key order, and the copy is detached from later
        // changes to the caller's map; the values themselves are shared, not copied, and null
        // input becomes an empty map.
        java.util.Map<String, Object> copy = new java.util.LinkedHashMap<>();
        if (messages != null) {
            copy.putAll(messages);
        }
        managedConfigurationImportMessages = java.util.Collections
                .unmodifiableMap(copy);
    }

    @Override
    public void setManagedConfigurationImportMenus(Map<String, Object> menus,
            java.util.Collection<String> omittedKeys) {
        // Same copying as for messages: null menus or null omittedKeys become empty, and duplicate
        // omitted keys are kept as given.
        var copy = new java.util.LinkedHashMap<String, Object>();
        if (menus != null) {
            copy.putAll(menus);
        }
        var omissions = new java.util.ArrayList<String>();
        if (omittedKeys != null) {
            omissions.addAll(omittedKeys);
        }
        // Menus and omissions are published by two separate volatile writes, not as one unit.
        managedConfigurationImportMenus = java.util.Collections.unmodifiableMap(copy);
        managedConfigurationImportMenuOmissions = java.util.Collections
                .unmodifiableList(omissions);
    }

    /** The server the host plugin runs on. */
    private Server getServer() {
        return host.getServer();
    }

    private FileConfiguration getConfig() {
        // Read on every call instead of being cached, because reloadConfig() swaps in a new
        // configuration object.
        return host.getConfig();
    }

    private Logger getSLF4JLogger() {
        return host.getSLF4JLogger();
    }

    private java.util.logging.Logger getLogger() {
        return host.getLogger();
    }

    private File getDataFolder() {
        return host.getDataFolder();
    }

    private PluginMeta getPluginMeta() {
        return host.getPluginMeta();
    }

    private PluginCommand getCommand(String name) {
        return host.getCommand(name);
    }

    private void saveDefaultConfig() {
        host.saveDefaultConfig();
    }

    private void reloadConfig() {
        host.reloadConfig();
    }

    private boolean isEnabled() {
        return host.isEnabled();
    }

    /**
     * {@link RecorderRuntime#start()} on this modern runtime: enable the
     * recorder or fail it closed. Any throw from {@link #startInternal()} is
     * logged (not rethrown) and reported as {@code false}.
     */
    @Override
    public boolean start() {
        // Catching Throwable also turns Errors raised during startup into a false result.
        try {
            return startInternal();
        } catch (Throwable t) {
            try {
                getLogger().log(java.util.logging.Level.SEVERE,
                        "ReplayCore could not start the modern recorder on this server "
                                + "(boot-time error); recording is DISABLED. [RC-MODERN-BOOT-001]",
                        t);
            } catch (Throwable ignored) {
                // logging itself must never escape the boot path either
            }
            // Reached after any throw from startInternal(), whether or not the log call itself
            // succeeded.
            return false;
        }
    }

    /**
     * Passed to the bp helpers together with configAccessor() whenever credentials, the signing
     * secret or the tenant id are resolved.
     */
    private final h envConfig = new h();

    private im walService;

    private volatile long shutdownDeadlineNanos;

    private ExecutorService finaliseExecutor;

    private ExecutorService extraWorldSerialiseExecutor;

    /**
     * Package-private, so other classes in this package can read this budget.
     */
    static final int ROTATION_SNAPSHOT_PER_TICK_BUDGET = 32;

    private RotationBaseline pendingRotationBaseline;

    private ar coordinator;

    private java.util.List<uk.co.pridenia.replaycore.internal.modern.mcb.v> hudKeyframeSources;

    private ModernBlockChangeListener blockListener;

    /**
     * Builds a new adapter on each call; every lookup goes through getConfig(), so values follow
     * reloads. The typed overloads return the given default when the path is unset or of the wrong
     * type, e.g. a("x", 5) gives 5 if "x" is missing.
     */
    private bp.a configAccessor() {
        return new bp.a() {
            @Override
            public String a(String path) {
                return getConfig().getString(path);
            }

            @Override
            public int a(String path, int defaultValue) {
                return getConfig().getInt(path, defaultValue);
            }

            @Override
            public long a(String path, long defaultValue) {
                return getConfig().getLong(path, defaultValue);
            }

            @Override
            public boolean a(String path, boolean defaultValue) {
                return getConfig().getBoolean(path, defaultValue);
            }

            @Override
            public boolean b(String path) {
                // Only reports whether the path is set, without reading its value.
                return getConfig().isSet(path);
            }

            @Override
            public boolean c(String path) {
                return getConfig().isConfigurationSection(path);
            }
        };
    }

    private final e deathSceneInterest = new e();

    private ct cloudUploader;

    private eb cloudClient;

    private volatile dk managedConfigCoordinator;

    private volatile boolean managedConfigurationOnline;

    private String managedConfigTenantId;

    private String managedConfigFingerprint;

    private ee managedConfigCredential;

    private cs managedCloudConfig;

    private du managedBindingStore;
    private volatile boolean managedRegistrationVerified;

    private volatile boolean unifiedManagedConfiguration;

    private cs cloudRecorderConfig;

    private en uploadSpool;

    private ed retentionSweeper;

    /**
     * These config holders start from their static a() factories rather than null, so code that
     * reads them early does not hit a null.
     */
    private ec retentionConfig = ec.a();

    private hc categoryPoller;

    private uk.co.pridenia.replaycore.internal.modern.mcb.bp categoryEngine;

    private hr rotationConfig = hr.a();

    private final uk.co.pridenia.replaycore.internal.modern.mcb.bw captureControls = new uk.co.pridenia.replaycore.internal.modern.mcb.bw();

    private final uk.co.pridenia.replaycore.internal.modern.mcb.by exemptPlayers = new uk.co.pridenia.replaycore.internal.modern.mcb.by();

    private final uk.co.pridenia.replaycore.internal.modern.mcb.bz staffPlayers = new uk.co.pridenia.replaycore.internal.modern.mcb.bz();

    private ExemptPlayerListener exemptListener;

    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();

    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();

    private uk.co.pridenia.replaycore.internal.modern.mcb.bv captureConfigPoller;

    /**
     * An AtomicReference lets the gate be replaced atomically while other threads read it.
     */
    private final AtomicReference<uk.co.pridenia.replaycore.internal.modern.mcb.u> captureGate = new AtomicReference<>(
            uk.co.pridenia.replaycore.internal.modern.mcb.u.a());

    private ReplayCoreIntegrationManager integrationManager;

    private uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.b deathCamFlow;
    private final er deathCamMapper = new er();
    private uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.DeathCamBukkitListener deathCamListener;
    private uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.h deathCamPoller;

    private volatile uk.co.pridenia.replaycore.internal.modern.mcb.c captureArena;

    private static final int DEATH_CAM_FEED_QUEUE = 256;

    private static final int DEATH_CAM_FEED_RADIUS = 256;

    private static final int DEATH_CAM_FEED_MAX_ENTITIES = 512;

    private ij worldEditHook;

    private String cloudWorldHash = "0";

    private ia platformScheduler;

    private ic tickTask;

    /**
     * Both are volatile so threads other than the writer see current values; a count of -1 cannot
     * be a real player count.
     */
    private volatile long captureTickCounter;
    private volatile int cachedOnlinePlayerCount = -1;

    private FoliaCaptureLifecycle foliaLifecycle;

    private i foliaBaselineCapture;

    private i foliaRotationBaselineCapture;

    private uk.co.pridenia.replaycore.recorder.modern.mcb.replays.a sourceReplaysCommand;
    private ModernReplaysGuiHandler replaysGuiHandler;

    private ClipCommandCore clipCommandCore;

    private ClipJobQueue clipJobQueue;

    private ClipMarkerRegistry clipMarkers;

    private TickWallIndex clipTickWallIndex;

    private ClipCooldowns clipCooldowns;

    /**
     * A concurrent map lets several threads record and read join times without an outside lock.
     */
    private final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Long> clipJoinTimes =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** System UUID attributed to console-issued /clip commands. */
    private static final java.util.UUID CONSOLE_CLIP_REQUESTER =
            new java.util.UUID(0L, 0L);

    private gn scopeRegistry;
    private fo externalSubjects;

    private dp scopeOutbox;

    private uk.co.pridenia.replaycore.internal.modern.mcb.bl catalogApi;

    /**
     * Starts at zero and is updated atomically across threads.
     */
    private final AtomicLong scopeCumulativeTickBase = new AtomicLong();

    /**
     * With no initial value, get() returns null on any thread that has not set it, so readers must
     * treat null as unset.
     */
    private final ThreadLocal<Boolean> trackingScopeRotation = new ThreadLocal<>();

    /**
     * Volatile so a strategy change made on one thread becomes visible to the capture code on
     * other threads.
     */
    private volatile uk.co.pridenia.replaycore.internal.modern.mcb.i captureStrategy =
            uk.co.pridenia.replaycore.internal.modern.mcb.i.PLAYER_CENTRIC;

    private StandardReplayCoreApi devApi;

    private volatile java.time.Instant recordingStartedAt;

    private boolean cloudUploadActive;

    /**
     * Placeholder status text, shown until later code replaces it.
     */
    private String licenceState = "not yet evaluated";

    private String statusTenantId = "unknown";

    private String statusServerId = "unknown";

    /**
     * A concurrent map keyed by player UUID, so tag lists can be read and written from several
     * threads.
     */
    private final ConcurrentHashMap<java.util.UUID, java.util.List<uk.co.pridenia.replaycore.internal.modern.mcb.bo>> categoryTags =
            new ConcurrentHashMap<>();

    private static final int MAX_CATEGORY_TAGS = 64;

    private static final long FOLIA_DISABLE_FENCE_MILLIS = 2_000L;

    private boolean folia;

    private boolean packetEventsReady = false;
    private boolean packetEventsProbed;

    private static String boundedServerName(String serverName) {
        // Passes the name to bp.b and returns its result unchanged.
        return bp.b(serverName);
    }

    /**
     * Tenant id taken from the configured credential or, failing that, from the
     * cloud settings; the nil UUID when none is set or it does not parse.
     */
    private UUID configuredTenantId() {
        UUID nilTenant = new UUID(0L, 0L);
        // A credential is tried first; only when it is empty or whitespace does the method fall
        // back to the cloud settings below.
        String credential = bp.a(envConfig, configAccessor());
        if (!credential.trim().isEmpty()) {
            dd parsed = dd.a(credential);
            // When the credential does not parse, or its tenant part is not a valid UUID, the
            // method returns without logging, unlike the settings path.
            if (parsed.a()) {
                try {
                    return UUID.fromString(parsed.c());
                } catch (IllegalArgumentException invalid) {
                    return nilTenant;
                }
            }
            return nilTenant;
        }
        // Without cloud credentials the tenant id in the settings is not consulted at all.
        if (!cloudCredentialsPresent()) {
            return nilTenant;
        }
        String tenantId = resolvedTenantId();
        // Trimming means a tenant id of only spaces counts as unset.
        if (tenantId.trim().isEmpty()) {
            return nilTenant;
        }
        try {
            return UUID.fromString(tenantId);
        } catch (IllegalArgumentException invalid) {
            // For example a tenant id of "abc" makes UUID.fromString throw; the method logs this
            // warning and then returns the nil tenant.
            getSLF4JLogger()
                    .warn("ReplayCore cloud tenant-id '{}' is not a valid UUID; recording metadata will carry the nil tenant and the cloud will reject the upload.",
                            tenantId);
            return nilTenant;
        }
    }

    private boolean cloudCredentialsPresent() {
        // Each of these helpers builds a new configAccessor() and delegates to bp, so every result
        // reflects the configuration at the time of the call.
        return bp.e(envConfig, configAccessor());
    }

    private String resolvedSigningSecret() {
        return bp.d(envConfig, configAccessor());
    }

    private String resolvedTenantId() {
        return bp.c(envConfig, configAccessor());
    }

    private uk.co.pridenia.replaycore.internal.modern.mcb.k combatFidelityConfig = uk.co.pridenia.replaycore.internal.modern.mcb.k.a();
    private ad captureTarget;
}
