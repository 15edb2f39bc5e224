/*
 * Hosts a modern recorder inside a Paper plugin, forwarding every server, configuration, logger
 * and data-folder call to the host JavaPlugin. Configuration values reach the bp helpers through a
 * fresh accessor that reads the host config on each lookup, so tenant-id and credential checks
 * follow the current config. Imported messages, menus and menu omissions are kept as unmodifiable
 * copies that each setter replaces whole, and the configuration authority is built in the
 * constructor or lazily under a lock. start() wraps startInternal so any Throwable is logged and
 * reported as false rather than escaping.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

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
import uk.co.pridenia.replaycore.internal.modern.mcc.bz;
import uk.co.pridenia.replaycore.internal.modern.mcc.cs;
import uk.co.pridenia.replaycore.internal.modern.mcc.ct;
import uk.co.pridenia.replaycore.internal.modern.mcc.dd;
import uk.co.pridenia.replaycore.internal.modern.mcc.dk;
import uk.co.pridenia.replaycore.internal.modern.mcc.dl;
import uk.co.pridenia.replaycore.internal.modern.mcc.dn;
import uk.co.pridenia.replaycore.internal.modern.mcc.dp;
import uk.co.pridenia.replaycore.internal.modern.mcc.du;
import uk.co.pridenia.replaycore.internal.modern.mcc.eb;
import uk.co.pridenia.replaycore.internal.modern.mcc.ec;
import uk.co.pridenia.replaycore.internal.modern.mcc.ed;
import uk.co.pridenia.replaycore.internal.modern.mcc.ee;
import uk.co.pridenia.replaycore.internal.modern.mcc.en;
import uk.co.pridenia.replaycore.internal.modern.mcc.er;
import uk.co.pridenia.replaycore.internal.modern.mcc.fo;
import uk.co.pridenia.replaycore.internal.modern.mcc.gn;
import uk.co.pridenia.replaycore.internal.modern.mcc.hc;
import uk.co.pridenia.replaycore.internal.modern.mcc.hq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hr;
import uk.co.pridenia.replaycore.internal.modern.mcc.hu;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.ic;
import uk.co.pridenia.replaycore.internal.modern.mcc.ij;
import uk.co.pridenia.replaycore.internal.modern.mcc.im;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.modern.mcc.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    /**
     * Adapts hu to this runtime: a(snapshot, hook) passes the snapshot and pre-write hook to
     * writeAndUploadArchive with false as the second argument and returns that call's result
     * unchanged.
     */
    private final class b implements hu {
        @Override
        public boolean a(hq snapshot, Runnable preWriteHook) {
            return writeAndUploadArchive(snapshot, false, preWriteHook);
        }
    }

    /**
     * A Bukkit command that routes execution to sourceReplaysCommand and reports the host as its
     * owning plugin through PluginIdentifiableCommand.
     */
    private final class c extends Command implements PluginIdentifiableCommand {
        c(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // The label is ignored; only sender and args are passed on. sourceReplaysCommand is
            // read when the command runs, not when it is built, so it must be non-null by the time
            // a player invokes the command.
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return host;
        }
    }
    /**
     * Every server, config, logger and command lookup in this class goes through this plugin.
     */
    private final JavaPlugin host;
    /**
     * Volatile so the unlocked first read in managedConfigurationAuthority() sees an instance
     * published by another thread; stays null when the host had no data folder at construction.
     */
    private volatile dn managedConfigurationAuthority;
    /**
     * Starts as a no-op so callers can invoke it without a null check; the flag below records
     * whether a real listener replaced it.
     */
    private volatile Consumer<Map<String, Object>> managedConfigurationListener = map -> {};
    private volatile boolean managedConfigurationListenerInstalled;
    /**
     * These three hold unmodifiable snapshots; a setter swaps the whole reference, and volatile
     * makes the new snapshot visible to other threads.
     */
    private volatile Map<String, Object> managedConfigurationImportMessages = Collections.emptyMap();
    private volatile Map<String, Object> managedConfigurationImportMenus = Collections.emptyMap();
    private volatile List<String> managedConfigurationImportMenuOmissions = Collections.emptyList();
    private dl localConfigImportSnapshot;
    private volatile boolean stopping;

    /**
     * The authority is created eagerly only when a data folder exists; otherwise creation is
     * deferred to managedConfigurationAuthority(), which can retry once the folder is available.
     */
    public ModernRecorderRuntime(JavaPlugin host) {
        this.host = host;
        File data = host.getDataFolder();
        if (data != null) {
            this.managedConfigurationAuthority = new dn(data.toPath());
        }
    }

    /**
     * Double-checked locking: the volatile fast path returns an existing instance without locking,
     * and the recheck inside synchronized(this) stops two threads that both saw null from each
     * building one. If the data folder is still null, an IOException is thrown and the field stays
     * null, so a later call tries again.
     */
    private dn managedConfigurationAuthority() throws IOException {
        dn existing = this.managedConfigurationAuthority;
        if (existing != null) {
            return existing;
        }
        synchronized (this) {
            dn raced = this.managedConfigurationAuthority;
            if (raced != null) {
                return raced;
            }
            File data = host.getDataFolder();
            if (data == null) {
                throw new IOException("plugin data folder is unavailable");
            }
            dn created = new dn(data.toPath());
            this.managedConfigurationAuthority = created;
            return created;
        }
    }

    @Override
    public void setManagedConfigurationListener(Consumer<Map<String, Object>> listener) {
        // requireNonNull throws NullPointerException with the message "listener" on null, before
        // either field changes, so a rejected call leaves the previous listener and flag in place.
        this.managedConfigurationListener = Objects.requireNonNull(listener, "listener");
        this.managedConfigurationListenerInstalled = true;
    }

    @Override
    public void setManagedConfigurationImportMessages(Map<String, Object> messages) {
        // A null map yields an empty snapshot. Copying into a LinkedHashMap keeps the caller's
        // iteration order, and later changes to the caller's map do not show through; the copy is
        // shallow, so nested values are shared.
        LinkedHashMap<String, Object> preserved = new LinkedHashMap<>();
        if (messages != null) {
            preserved.putAll(messages);
        }
        this.managedConfigurationImportMessages = Collections.unmodifiableMap(preserved);
    }

    @Override
    public void setManagedConfigurationImportMenus(
            Map<String, Object> menus,
            Collection<String> omittedPaths) {
        // Null menus or null omitted paths each become empty; omissions keep the caller's
        // iteration order and duplicates, since they are copied into a list.
        LinkedHashMap<String, Object> preserved = new LinkedHashMap<>();
        if (menus != null) {
            preserved.putAll(menus);
        }
        ArrayList<String> omitted = new ArrayList<>();
        if (omittedPaths != null) {
            omitted.addAll(omittedPaths);
        }
        this.managedConfigurationImportMenus = Collections.unmodifiableMap(preserved);
        this.managedConfigurationImportMenuOmissions = Collections.unmodifiableList(omitted);
    }

    /**
     * These private helpers forward straight to the host, so getConfig returns whatever the host
     * last loaded or reloaded.
     */
    private Server getServer() {
        return host.getServer();
    }

    private FileConfiguration getConfig() {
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

    private final h envConfig = new h();
    private im walService;
    private volatile long shutdownDeadlineNanos;
    private ExecutorService finaliseExecutor;
    private ExecutorService extraWorldSerialiseExecutor;
    static final int ROTATION_SNAPSHOT_PER_TICK_BUDGET = 32;
    private a pendingRotationBaseline;
    private ar coordinator;
    private List<uk.co.pridenia.replaycore.internal.modern.mcc.v> hudKeyframeSources;
    private ModernBlockChangeListener blockListener;

    /**
     * Live bp.a view over the plugin configuration. Built fresh on every call,
     * so a {@link #reloadConfig} is reflected.
     */
    private bp.a configAccessor() {
        // Each method calls getConfig() at lookup time rather than capturing the config, so even a
        // kept instance reads reloaded values. The overload follows the fallback's type: a("x", 5)
        // with x unset returns 5 via getInt, a("x", 5L) uses getLong, a(path, false) uses
        // getBoolean; b tests isSet and c tests isConfigurationSection.
        return new bp.a() {
            @Override public String a(String path) {
                return getConfig().getString(path);
            }

            @Override public int a(String path, int fallback) {
                return getConfig().getInt(path, fallback);
            }

            @Override public long a(String path, long fallback) {
                return getConfig().getLong(path, fallback);
            }

            @Override public boolean a(String path, boolean fallback) {
                return getConfig().getBoolean(path, fallback);
            }

            @Override public boolean b(String path) {
                return getConfig().isSet(path);
            }

            @Override public boolean c(String path) {
                return getConfig().isConfigurationSection(path);
            }
        };
    }

    private final e deathSceneInterest =
            new e();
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
    private ec retentionConfig = ec.a();
    private hc categoryPoller;
    private uk.co.pridenia.replaycore.internal.modern.mcc.bp categoryEngine;
    private hr rotationConfig = hr.a();
    private final uk.co.pridenia.replaycore.internal.modern.mcc.bw captureControls =
            new uk.co.pridenia.replaycore.internal.modern.mcc.bw();
    private final uk.co.pridenia.replaycore.internal.modern.mcc.by exemptPlayers =
            new uk.co.pridenia.replaycore.internal.modern.mcc.by();
    private final bz staffPlayers =
            new bz();
    private ExemptPlayerListener exemptListener;
    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();
    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();
    private uk.co.pridenia.replaycore.internal.modern.mcc.bv captureConfigPoller;
    private final AtomicReference<uk.co.pridenia.replaycore.internal.modern.mcc.u> captureGate =
            new AtomicReference<>(uk.co.pridenia.replaycore.internal.modern.mcc.u.a());
    private ReplayCoreIntegrationManager integrationManager;
    private uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.b deathCamFlow;
    private final er deathCamMapper = new er();
    private DeathCamBukkitListener deathCamListener;
    private uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.h deathCamPoller;
    private volatile uk.co.pridenia.replaycore.internal.modern.mcc.c captureArena;
    private static final int DEATH_CAM_FEED_QUEUE = 256;
    private static final int DEATH_CAM_FEED_RADIUS = 256;
    private static final int DEATH_CAM_FEED_MAX_ENTITIES = 512;
    private ij worldEditHook;

    private String cloudWorldHash = "0";
    private ia platformScheduler;
    private ic tickTask;
    private volatile long captureTickCounter;
    private volatile int cachedOnlinePlayerCount = -1;
    private FoliaCaptureLifecycle foliaLifecycle;
    private i foliaBaselineCapture;
    private i foliaRotationBaselineCapture;

    private uk.co.pridenia.replaycore.recorder.modern.mcc.replays.a sourceReplaysCommand;
    private ModernReplaysGuiHandler replaysGuiHandler;
    private ClipCommandCore clipCommandCore;
    private ClipJobQueue clipJobQueue;
    private ClipMarkerRegistry clipMarkers;
    private TickWallIndex clipTickWallIndex;
    private ClipCooldowns clipCooldowns;
    private final ConcurrentHashMap<UUID, Long> clipJoinTimes =
            new ConcurrentHashMap<>();
    /** Requester id used for clips requested from outside a player (the nil UUID). */
    private static final UUID CONSOLE_CLIP_REQUESTER = new UUID(0L, 0L);

    private gn scopeRegistry;
    private fo externalSubjects;
    private dp scopeOutbox;
    private uk.co.pridenia.replaycore.internal.modern.mcc.bl catalogApi;
    private final AtomicLong scopeCumulativeTickBase =
            new AtomicLong();
    private final ThreadLocal<Boolean> trackingScopeRotation = new ThreadLocal<>();
    private volatile uk.co.pridenia.replaycore.internal.modern.mcc.i captureStrategy =
            uk.co.pridenia.replaycore.internal.modern.mcc.i.PLAYER_CENTRIC;

    private StandardReplayCoreApi devApi;

    private volatile Instant recordingStartedAt;
    private boolean cloudUploadActive;
    private String licenceState = "not yet evaluated";
    private String statusTenantId = "unknown";
    private String statusServerId = "unknown";
    private final ConcurrentHashMap<UUID,
            List<uk.co.pridenia.replaycore.internal.modern.mcc.bo>> categoryTags =
            new ConcurrentHashMap<>();
    private static final int MAX_CATEGORY_TAGS = 64;

    private static final long FOLIA_DISABLE_FENCE_MILLIS = 2_000L;
    private boolean folia;
    private boolean packetEventsReady;
    private boolean packetEventsProbed;

    private static String boundedServerName(String name) {
        return bp.b(name);
    }

    /**
     * The tenant id this worker binds to. A configured value is checked through
     * {@code dd}; otherwise the resolved cloud tenant id is used when cloud
     * credentials are present.
     *
     * @return the parsed tenant id, or the nil UUID when unset or unparseable
     */
    private UUID configuredTenantId() {
        // Two sources, checked in order. A configured value that is non-blank after trimming goes
        // through dd: only when its a() is true is c() parsed as a UUID, and a false a() or a
        // parse failure returns nil silently. A blank or whitespace-only value falls through to
        // the cloud path.
        UUID nil = new UUID(0L, 0L);
        String configured = bp.a(envConfig, configAccessor());
        if (!configured.trim().isEmpty()) {
            dd parsed = dd.a(configured);
            if (parsed.a()) {
                try {
                    return UUID.fromString(parsed.c());
                } catch (IllegalArgumentException ex) {
                    return nil;
                }
            }
            return nil;
        }
        // Without cloud credentials the resolved tenant id is never consulted, so nil is returned
        // even if a tenant id is set.
        if (!cloudCredentialsPresent()) {
            return nil;
        }
        String tenantId = resolvedTenantId();
        // A tenant id that is blank after trimming returns nil without a warning; only a non-blank
        // value that UUID.fromString rejects is logged below.
        if (tenantId.trim().isEmpty()) {
            return nil;
        }
        try {
            return UUID.fromString(tenantId);
        } catch (IllegalArgumentException ex) {
            getSLF4JLogger()
                    .warn("ReplayCore cloud tenant-id '{}' is not a valid UUID; recording metadata will carry the nil tenant and the cloud will reject the upload.",
                    tenantId);
            return nil;
        }
    }

    /**
     * This helper and the two below pass envConfig with a fresh configAccessor, so each call sees
     * the current plugin config.
     */
    private boolean cloudCredentialsPresent() {
        return bp.e(envConfig, configAccessor());
    }

    private String resolvedSigningSecret() {
        return bp.d(envConfig, configAccessor());
    }

    private String resolvedTenantId() {
        return bp.c(envConfig, configAccessor());
    }

    private uk.co.pridenia.replaycore.internal.modern.mcc.k combatFidelityConfig =
            uk.co.pridenia.replaycore.internal.modern.mcc.k.a();

    private ad captureTarget;

    @Override
    public boolean start() {
        try {
            return startInternal();
        } catch (Throwable t) {
            // A boot failure never propagates; recording stays disabled instead.
            try {
                // The logging call sits in its own try so an exception thrown while logging cannot
                // replace the false return value.
                getLogger().log(Level.SEVERE,
                        "ReplayCore could not start the modern recorder on this server (boot-time error); recording is DISABLED. [RC-MODERN-BOOT-001]",
                        t);
            } catch (Throwable ignored) {
                // The logger itself may fail on a degraded server.
            }
            return false;
        }
    }
}
