/*
 * Runs the modern recorder lane inside a Bukkit host plugin. It feeds category rule transitions
 * into per-session tags and bookmarks on the shared coordinator, and builds and rebuilds the
 * death-cam flow, its event listener and its cloud collaborators from configuration. It also
 * creates the managed (Dashboard) configuration coordinator under a lock. State shared between
 * these paths lives in fields such as coordinator, cloudClient, categoryTags and the volatile
 * managed-configuration flags. Callbacks read the coordinator and the tick-wall index from fields
 * each time they run, so they see whatever the runtime holds when they fire.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.mcc.cs;
import uk.co.pridenia.replaycore.internal.modern.mcc.df;
import uk.co.pridenia.replaycore.internal.modern.mcc.dg;
import uk.co.pridenia.replaycore.internal.modern.mcc.dh;
import uk.co.pridenia.replaycore.internal.modern.mcc.dk;
import uk.co.pridenia.replaycore.internal.modern.mcc.dl;
import uk.co.pridenia.replaycore.internal.modern.mcc.eb;
import uk.co.pridenia.replaycore.internal.modern.mcc.ee;
import uk.co.pridenia.replaycore.internal.modern.mcc.er;
import uk.co.pridenia.replaycore.internal.modern.mcc.fc;
import uk.co.pridenia.replaycore.internal.modern.mcc.fd;
import uk.co.pridenia.replaycore.internal.modern.mcc.ft;
import uk.co.pridenia.replaycore.internal.modern.mcc.hq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hr;
import uk.co.pridenia.replaycore.internal.modern.mcc.hu;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {
    /**
     * Cap passed as the last argument of TickWallIndex.resolveBoundedWindow when a death window is
     * finalised; with 1000 ms the resolved window is bounded by one second of wall time.
     */
    private static final long DEATH_CAM_TICK_WALL_MAX_WINDOW_MS = 1000L;

    private final JavaPlugin host;
    /**
     * Reported to the managed configuration service as both the "pluginMessages" and "menus"
     * capabilities.
     */
    private volatile boolean managedConfigurationListenerInstalled;
    private dl localConfigImportSnapshot;
    private ar coordinator;
    private eb cloudClient;
    /**
     * Several threads can read this field, so every close path clears it only when it still holds
     * the instance being closed, never a newer one.
     */
    private volatile dk managedConfigCoordinator;
    private volatile boolean managedConfigurationOnline;
    private ee managedConfigCredential;
    /**
     * Together with managedConfigurationOnline, this decides whether configureManagedConfiguration
     * activates, refreshes or rejects a coordinator.
     */
    private volatile boolean managedRegistrationVerified;
    private uk.co.pridenia.replaycore.internal.modern.mcc.bp categoryEngine;
    /**
     * applyCategoryTransition treats rotation as match-bound only when b() is true and c() is
     * MATCH.
     */
    private hr rotationConfig = hr.a();
    private final uk.co.pridenia.replaycore.internal.modern.mcc.bw captureControls = new uk.co.pridenia.replaycore.internal.modern.mcc.bw();
    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();
    private uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.b deathCamFlow;
    private final er deathCamMapper = new er();
    private DeathCamBukkitListener deathCamListener;
    private uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.h deathCamPoller;
    private volatile uk.co.pridenia.replaycore.internal.modern.mcc.c captureArena;
    private ia platformScheduler;
    /**
     * Only the low 24 bits reach the death-cam flow; see feedDeathCamFrame.
     */
    private volatile long captureTickCounter;
    private TickWallIndex clipTickWallIndex;
    /**
     * Session id to an unmodifiable tag list; at most 64 sessions can hold entries, and tags are
     * unique per session by a().
     */
    private final ConcurrentHashMap<UUID, List<uk.co.pridenia.replaycore.internal.modern.mcc.bo>> categoryTags = new ConcurrentHashMap<>();
    /**
     * Sent to the managed configuration service as the "folia" capability.
     */
    private boolean folia;
    private ad captureTarget;

    /**
     * A NONE transition, a null transition or a missing coordinator does nothing. With match
     * rotation, a START whose d() is 1 first calls coordinator.b(); if that returns false, the
     * whole transition is dropped: no tag, no bookmark, no log line.
     */
    private void applyCategoryTransition(uk.co.pridenia.replaycore.internal.modern.mcc.bp.f transition) {
        if (this.coordinator == null || transition == null || transition.a() == uk.co.pridenia.replaycore.internal.modern.mcc.bp.b.NONE) {
            return;
        }
        final boolean starting = transition.a() == uk.co.pridenia.replaycore.internal.modern.mcc.bp.b.START;
        final boolean matchRotation = this.rotationConfig.b() && this.rotationConfig.c() == hr.a.MATCH;
        boolean proceed = true;
        if (starting && transition.d() == 1 && matchRotation) {
            proceed = this.coordinator.b();
        }
        if (!proceed) {
            return;
        }
        // Tagging is skipped when there is no live session id, but the bookmark below is still
        // emitted.
        final UUID sessionId = this.coordinator.a().o();
        if (sessionId != null) {
            putCategoryTag(sessionId, new uk.co.pridenia.replaycore.internal.modern.mcc.bo(transition.b(), transition.c()));
        }
        this.coordinator.emitBookmark(new uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.IntegrationBookmark("replaycore-categories",
                starting ? "category_start" : "category_end",
                uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.IntegrationBookmark.Severity.INFO,
                null, null, null, transition.c(), null));
        // With match rotation, an END whose d() is 0 calls coordinator.b() after the end bookmark,
        // so the bookmark is recorded first; the return value is ignored here.
        if (!starting && transition.d() == 0 && matchRotation) {
            this.coordinator.b();
        }
        getSLF4JLogger().info("ReplayCore category '{}' {}.", transition.c(), starting ? "started recording" : "ended");
    }

    /**
     * Copies every tag the category engine reports as active (engine.d()) onto a newly started
     * session, so a session that begins mid-category still carries that category.
     */
    private void tagStartedSessionForActiveCategory(ap session) {
        final uk.co.pridenia.replaycore.internal.modern.mcc.bp engine = this.categoryEngine;
        if (engine == null || session == null) {
            return;
        }
        final List<uk.co.pridenia.replaycore.internal.modern.mcc.bo> activeTags = engine.d();
        final UUID sessionId = session.o();
        if (sessionId != null) {
            putCategoryTags(sessionId, activeTags);
        }
    }

    /**
     * Adds one tag atomically per session through compute. A tag whose a() equals an existing
     * tag's a() leaves the stored list untouched, so the first tag with a given key wins.
     */
    private void putCategoryTag(UUID sessionId, uk.co.pridenia.replaycore.internal.modern.mcc.bo tag) {
        if (sessionId == null || tag == null) {
            return;
        }
        // Bounded number of sessions holding tags until their archives are finalised.
        if (!this.categoryTags.containsKey(sessionId) && this.categoryTags.size() >= 64) {
            getSLF4JLogger().warn("ReplayCore could not attach recording-rule metadata because {} archives are still awaiting finalisation; capture continues.", 64);
            return;
        }
        this.categoryTags.compute(sessionId, (key, existing) -> {
            // The stored lists are unmodifiable, so each addition builds a fresh copy and swaps it
            // in.
            final List<uk.co.pridenia.replaycore.internal.modern.mcc.bo> updated = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
            for (uk.co.pridenia.replaycore.internal.modern.mcc.bo present : updated) {
                if (present.a().equals(tag.a())) {
                    return existing;
                }
            }
            updated.add(tag);
            return Collections.unmodifiableList(updated);
        });
    }

    /**
     * A null list is ignored. Each tag goes through putCategoryTag, so the 64-session cap and
     * de-duplication apply to every element.
     */
    private void putCategoryTags(UUID sessionId, List<uk.co.pridenia.replaycore.internal.modern.mcc.bo> tags) {
        if (tags == null) {
            return;
        }
        for (uk.co.pridenia.replaycore.internal.modern.mcc.bo tag : tags) {
            putCategoryTag(sessionId, tag);
        }
    }

    /**
     * Builds death-cam settings from the host plugin. With no replay-host (q() blank) and no cloud
     * client, the death-cam stays off and only warns when f() says it is enabled. Otherwise the
     * settings are applied once. When a cloud client exists, a poller started with b() fetches
     * updates through cloudClient::g.
     */
    private void configureDeathCam() {
        uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.f cfg = uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.f.a(this.host);
        if (cfg.q().trim().isEmpty() && this.cloudClient == null) {
            if (cfg.f()) {
                getSLF4JLogger().warn("ReplayCore death-cam dormant: connect this server to the cloud (/rcsetup, licence key) so death links can be minted, or set deathcam.shared-secret for a self-hosted replay-host.");
            }
            return;
        }
        applyDeathCamSettings(cfg, false);
        if (this.cloudClient != null) {
            // Each update from the poller is handed to platformScheduler.a for the host rather
            // than applied inline, and is applied with fromPanel=true so the log says
            // "reconfigured" or "disabled from the panel".
            uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.h poller = new uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.h(this.cloudClient::g, cfg, latest -> this.platformScheduler.a(this.host, () -> applyDeathCamSettings(latest, true)), message -> getSLF4JLogger().info(message), message -> getSLF4JLogger().warn(message));
            this.deathCamPoller = poller;
            poller.b();
        }
    }

    /**
     * Feeds the current capture tick to the death-cam flow while it is active and a session is recording.
     */
    private void feedDeathCamFrame(List<uk.co.pridenia.replaycore.internal.modern.mcc.ao> players, List<uk.co.pridenia.replaycore.internal.modern.mcc.q> entities) {
        final uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.b flow = this.deathCamFlow;
        if (flow == null || !flow.b()) {
            return;
        }
        final ap live = this.coordinator == null ? null : this.coordinator.a();
        final UUID sessionId = live == null ? null : live.o();
        if (sessionId == null) {
            return;
        }
        // Masks the counter to 24 bits; a counter of 0x1000005 is sent as tick 5.
        final int tick = (int) (this.captureTickCounter & 0xFFFFFFL);
        final byte[] sample = this.deathCamMapper.b(players, entities, 256, 512);
        flow.a(tick, System.currentTimeMillis(), sessionId.toString(), sample);
    }

    /**
     * Tears down before rebuilding: the old listener is unregistered from PlayerDeathEvent and the
     * old flow closed with a(). A re-apply therefore never leaves two listeners, and disabling
     * (f() false) ends here with nothing running.
     */
    private void applyDeathCamSettings(uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.f cfg, boolean fromPanel) {
        if (this.deathCamListener != null) {
            org.bukkit.event.entity.PlayerDeathEvent.getHandlerList().unregister(this.deathCamListener);
            this.deathCamListener = null;
        }
        if (this.deathCamFlow != null) {
            this.deathCamFlow.a();
            this.deathCamFlow = null;
        }
        if (!cfg.f()) {
            if (fromPanel) {
                getSLF4JLogger().info("ReplayCore death-cam disabled from the panel.");
            }
            return;
        }
        // The tick-wall index is needed only by the cloud finalise callback below.
        if (this.cloudClient != null) {
            this.ensureClipTickWallIndex();
        }
        // A configured replay-host gets a frame encoder; without one the death link plays the uploaded recording.
        final boolean hostless = cfg.q().trim().isEmpty();
        this.deathCamFlow = new uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.b(cfg, this.captureTarget, hostless ? null : new uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.i(cfg));
        if (hostless) {
            getSLF4JLogger().info("ReplayCore death-cam running in cloud mode: death links play the uploaded recording (no replay-host configured).");
        }
        final uk.co.pridenia.replaycore.internal.modern.mcc.c arena = this.captureArena;
        if (arena != null && !cfg.q().trim().isEmpty()) {
            // Centre on the arena bounds, or on the origin for a whole-world follow-death capture.
            final boolean followDeath = arena.h();
            // floorDiv rounds toward negative infinity, so bounds with b()=-11 and e()=0 centre on
            // -6, where plain division would give -5; with b()=-10 and e()=31 the centre is 10.
            final int cx = followDeath ? 0 : Math.floorDiv(arena.b() + arena.e(), 2);
            final int cz = followDeath ? 0 : Math.floorDiv(arena.d() + arena.g(), 2);
            this.deathCamFlow.a(new fd(cfg.p(),
                    cfg.q()),
                    cx, cz, "modern", 20,
                    256, message -> getSLF4JLogger().warn(message));
            getSLF4JLogger().info("ReplayCore death-cam continuous frame feed active ({}, centre {},{}).", followDeath ? "whole-world follow-death" : "bounded arena", cx, cz);
        }
        // Cloud-mode collaborators; null when the server is not linked to the cloud.
        final eb client = this.cloudClient;
        // Both methods turn failures into null or false instead of throwing, and an
        // InterruptedException restores the thread's interrupt flag before returning.
        final fc watchCloud = client == null ? null : new fc() {
            @Override
            public WatchLinkMintResult a(java.util.UUID deathId, long beforeMs, long afterMs, long timeoutMs) {
                try {
                    return client.a(deathId.toString(), beforeMs, afterMs, timeoutMs, cfg.i(), cfg.k(), cfg.l(), cfg.m());
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return null;
                } catch (Exception e) {
                    getSLF4JLogger().warn("ReplayCore could not mint a death-cam web link ({}); the in-game death prompt falls back to the relay.", e.getMessage());
                    return null;
                }
            }

            @Override
            public boolean a(java.util.UUID deathId, String replayKey, long beforeMs, long anchorMs, long afterMs) {
                // Read from the outer field on every call, so the index built by
                // ensureClipTickWallIndex is used even if it appears after this object was
                // created.
                final TickWallIndex index = ModernRecorderRuntime.this.clipTickWallIndex;
                if (index == null) {
                    return false;
                }
                // Converts the wall-clock window around anchorMs into ticks; a null index or an
                // unresolvable window skips the cloud call and reports false.
                final TickWallIndex.Window window = index.resolveBoundedWindow(anchorMs, beforeMs, afterMs, DEATH_CAM_TICK_WALL_MAX_WINDOW_MS);
                if (window == null) {
                    return false;
                }
                try {
                    return client.a(deathId.toString(), replayKey, window.startTick(), window.anchorTick(), window.endTick());
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                } catch (Exception e) {
                    getSLF4JLogger().warn("ReplayCore could not finalise a death-cam window ({}).", e.getMessage());
                    return false;
                }
            }
        };
        // Reads the coordinator when invoked, so it reaches the current coordinator or does
        // nothing if none exists.
        final CloudClipJobProcessor.ExpediteHook expedite = () -> {
            final ar runningCoordinator = this.coordinator;
            if (runningCoordinator != null) {
                runningCoordinator.c();
            }
        };
        // Every method forwards to whichever coordinator is current at call time and silently
        // drops the request when there is none.
        ft sessionTasks = new ft() {
            @Override
            public void a(Object owner, long delayMs) {
                final ar active = ModernRecorderRuntime.this.coordinator;
                if (active != null) {
                    active.a(owner, delayMs);
                }
            }

            @Override
            public void b(Object owner, long delayMs) {
                final ar active = ModernRecorderRuntime.this.coordinator;
                if (active != null) {
                    active.b(owner, delayMs);
                }
            }

            @Override
            public void a(Object owner) {
                final ar active = ModernRecorderRuntime.this.coordinator;
                if (active != null) {
                    active.a(owner);
                }
            }
        };
        // Twice the configured cloud request timeout.
        final long requestTimeoutMs = 2L * longWithLegacyFallback(
                "cloud-advanced.request-timeout-ms",
                "cloud.request-timeout-ms",
                cs.d.toMillis());
        // The session-id supplier is evaluated lazily, so each death sees the session live at that
        // moment, or null without a coordinator.
        this.deathCamListener = new uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.DeathCamBukkitListener(this.host, this.platformScheduler, cfg,
                this.deathCamFlow, () -> this.coordinator == null ? null : this.coordinator.a().o(), this.killReplayRegistry::record, watchCloud, expedite, sessionTasks,
                requestTimeoutMs, this.recorderMessages());
        getServer().getPluginManager().registerEvents(this.deathCamListener, this.host);
        getSLF4JLogger().info("ReplayCore death-cam {} for KitPvP/Practice deaths (before={}, after={}).",
                fromPanel ? "reconfigured" : "enabled", cfg.g(), cfg.h());
    }

    /**
     * Captures the FileConfiguration current at call time and exposes it as a
     * RecorderMessages.Source; a later config reload is not seen through this object.
     */
    private RecorderMessages recorderMessages() {
        final FileConfiguration config = getConfig();
        return RecorderMessages.fromSource(new RecorderMessages.Source() {
            @Override
            public String getString(String path) {
                return config.getString(path);
            }

            @Override
            public boolean getBoolean(String path, boolean fallback) {
                return config.getBoolean(path, fallback);
            }
        });
    }

    /**
     * Synchronized so only one caller creates, activates or closes a managed coordinator at a
     * time. Returns true only when a coordinator for configurationId is in place and, if
     * registration is verified, active.
     */
    private synchronized boolean configureManagedConfiguration(String registrationId, String configurationId, boolean startup) {
        // While captureControls.h() is set, any coordinator is closed, the runtime is marked
        // offline and nothing new is created.
        if (this.captureControls.h()) {
            final dk existing = this.managedConfigCoordinator;
            if (existing != null) {
                existing.close();
                if (this.managedConfigCoordinator == existing) {
                    this.managedConfigCoordinator = null;
                }
            }
            this.managedConfigurationOnline = false;
            return false;
        }
        if (this.managedConfigCoordinator != null) {
            // An existing coordinator is never replaced here. If its h() is set, or it serves a
            // different configuration id, the call returns false.
            if (this.managedConfigCoordinator.h()) {
                return false;
            }
            final dg current = this.managedConfigCoordinator.e();
            if (current != null && current.c().equals(configurationId)) {
                // Verified but offline: the existing coordinator is activated, and a non-startup
                // call passes true to activateManagedConfiguration.
                if (this.managedRegistrationVerified && !this.managedConfigurationOnline) {
                    if (!activateManagedConfiguration(this.managedConfigCoordinator, !startup)) {
                        return false;
                    }
                } else if (this.managedRegistrationVerified && this.managedConfigurationOnline && !startup) {
                    // Verified and online outside startup: refreshes through d(). An
                    // IllegalStateException is absorbed only when capture controls turned on
                    // meanwhile; otherwise it propagates.
                    try {
                        this.managedConfigCoordinator.d();
                    } catch (IllegalStateException e) {
                        if (this.captureControls.h()) {
                            this.managedConfigurationOnline = false;
                            return false;
                        }
                        throw e;
                    }
                }
                return true;
            }
            return false;
        }
        // A new coordinator needs a cloud client and both ids non-blank.
        if (this.cloudClient == null || registrationId == null || registrationId.trim().isEmpty()
                || configurationId == null || configurationId.trim().isEmpty()) {
            return false;
        }
        // LinkedHashMap keeps the capabilities in insertion order when sent.
        final Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("lane", "modern");
        capabilities.put("folia", this.folia);
        capabilities.put("recorderMessages", true);
        capabilities.put("pluginMessages", this.managedConfigurationListenerInstalled);
        capabilities.put("menus", this.managedConfigurationListenerInstalled);
        capabilities.put("cloudAuthorityV1", true);
        // Bundle application and rollback are routed back to applyManagedBundle and
        // rollbackManagedBundle on this runtime.
        final dk created = new dk(this.cloudClient, new dh(getDataFolder().toPath(), this.managedConfigCredential), registrationId, configurationId,
                resolvePluginVersion(), safeIdentifier(resolveMinecraftVersion(), "unknown"), capabilities, new dk.a() {
            @Override
            public df a(dg next, dg active, dg fallback, boolean initial) throws Exception {
                return ModernRecorderRuntime.this.applyManagedBundle(next, active, fallback, initial);
            }

            @Override
            public void b(dg next, dg active, dg fallback, boolean initial) throws Exception {
                ModernRecorderRuntime.this.rollbackManagedBundle(next, active, fallback, initial);
            }
        }, message -> getSLF4JLogger().warn(message));
        // The guard is attached before the coordinator is published to the field.
        attachManagedConfigurationTerminalGuard(created);
        this.managedConfigCoordinator = created;
        // Capture controls are checked again after publishing, since they can change while the
        // coordinator is being built.
        if (this.captureControls.h()) {
            if (this.managedConfigCoordinator == created) {
                this.managedConfigCoordinator = null;
            }
            created.close();
            this.managedConfigurationOnline = false;
            return false;
        }
        if (startup) {
            final dg cached;
            try {
                // Loads the cached last-known-good bundle; a read failure disables recording and
                // closes the new coordinator.
                cached = created.a();
            } catch (IOException e) {
                if (this.managedConfigCoordinator == created) {
                    this.managedConfigCoordinator = null;
                }
                created.close();
                getSLF4JLogger().error("ReplayCore could not validate its cached Dashboard configuration. Recording is DISABLED until the connection is repaired. [RC-CONFIG-CACHE]");
                return false;
            }
            // Only a verified registration imports the local configuration snapshot.
            if (this.managedRegistrationVerified) {
                created.a(this.localConfigImportSnapshot);
            }
            // Verified startup fails when b() is false and there is no cached bundle. Unverified
            // startup fails only without a cache, so it may continue on the cached bundle.
            if (this.managedRegistrationVerified && !created.b() && cached == null) {
                if (this.managedConfigCoordinator == created) {
                    this.managedConfigCoordinator = null;
                }
                created.close();
                getSLF4JLogger().error("ReplayCore could not obtain a Dashboard configuration and has no validated last-known-good copy. Recording is DISABLED. [RC-CONFIG-STARTUP]");
                return false;
            }
            if (!this.managedRegistrationVerified && cached == null) {
                if (this.managedConfigCoordinator == created) {
                    this.managedConfigCoordinator = null;
                }
                created.close();
                getSLF4JLogger().error("ReplayCore cannot use an outage fallback without a validated last-known-good Dashboard configuration. [RC-CONFIG-LKG]");
                return false;
            }
        } else {
            // Outside startup an unverified registration is refused outright; a verified one calls
            // c().
            if (!this.managedRegistrationVerified) {
                if (this.managedConfigCoordinator == created) {
                    this.managedConfigCoordinator = null;
                }
                created.close();
                return false;
            }
            created.c();
        }
        // Final gate: controls still off, the field still holds this coordinator and its h() is
        // not set. Activation runs only when verified, and a failed activation closes the
        // coordinator.
        if (!this.captureControls.h() && this.managedConfigCoordinator == created && !created.h()) {
            if (this.managedRegistrationVerified && !activateManagedConfiguration(created, false)) {
                if (this.managedConfigCoordinator == created) {
                    this.managedConfigCoordinator = null;
                }
                created.close();
                return false;
            }
            return true;
        }
        // Every other outcome closes the new coordinator and marks the runtime offline.
        if (this.managedConfigCoordinator == created) {
            this.managedConfigCoordinator = null;
        }
        created.close();
        this.managedConfigurationOnline = false;
        return false;
    }

    /** Writes and uploads an archive request without forcing it. */
    private final class ArchiveWriterHook implements hu {
        @Override
        public boolean a(hq request, Runnable onAdmitted) {
            // Passes false as the force flag and forwards onAdmitted, returning
            // writeAndUploadArchive's result unchanged.
            return ModernRecorderRuntime.this.writeAndUploadArchive(request, false, onAdmitted);
        }
    }

    /**
     * Starts at most one Folia rotation baseline at a time. a() reports whether
     * foliaRotationBaselineCapture is set. a(Consumer) returns false while one is in progress;
     * otherwise it begins a baseline for the arena given at construction and returns true.
     */
    private final class FoliaBaselineHook implements ar.a {
        private final uk.co.pridenia.replaycore.internal.modern.mcc.c arena;

        FoliaBaselineHook(uk.co.pridenia.replaycore.internal.modern.mcc.c arena) {
            this.arena = arena;
        }

        @Override
        public boolean a() {
            return ModernRecorderRuntime.this.foliaRotationBaselineCapture != null;
        }

        @Override
        public boolean a(Consumer<ar.e> onCaptured) {
            if (ModernRecorderRuntime.this.foliaRotationBaselineCapture != null) return false;
            ModernRecorderRuntime.this.beginFoliaRotationBaseline(this.arena, onCaptured);
            return true;
        }
    }

    /** The replays command, delegating to the source replays command handler. */
    private final class ReplaysCommand extends Command implements PluginIdentifiableCommand {
        ReplaysCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] arguments) {
            // The handler's boolean is returned as the command result.
            return ModernRecorderRuntime.this.sourceReplaysCommand.a(sender, arguments);
        }

        @Override
        public Plugin getPlugin() {
            // Reports the host plugin as the command's owner through Bukkit's
            // PluginIdentifiableCommand.
            return ModernRecorderRuntime.this.host;
        }
    }

}
