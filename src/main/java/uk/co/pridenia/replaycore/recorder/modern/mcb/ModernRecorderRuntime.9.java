/*
 * Runs a recorder for a Bukkit plugin. It turns category transitions into bookmarks and
 * per-session tag lists, and it builds the death-cam flow, the death listener and the cloud link
 * callbacks from the current settings. It also creates, checks and activates the
 * managed-configuration coordinator. Many callbacks built here, such as the expedite hook, the job
 * listener, the session-id supplier and the window finaliser, read the coordinator or
 * clipTickWallIndex fields only when they run, so they always use the current instance. The cloud
 * paths in the death-cam and managed-configuration setup turn on only when cloudClient is already
 * set when they run.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;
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
import uk.co.pridenia.replaycore.internal.modern.mcb.ao;
import uk.co.pridenia.replaycore.internal.modern.mcb.cs;
import uk.co.pridenia.replaycore.internal.modern.mcb.df;
import uk.co.pridenia.replaycore.internal.modern.mcb.dg;
import uk.co.pridenia.replaycore.internal.modern.mcb.dh;
import uk.co.pridenia.replaycore.internal.modern.mcb.dk;
import uk.co.pridenia.replaycore.internal.modern.mcb.dl;
import uk.co.pridenia.replaycore.internal.modern.mcb.eb;
import uk.co.pridenia.replaycore.internal.modern.mcb.ee;
import uk.co.pridenia.replaycore.internal.modern.mcb.er;
import uk.co.pridenia.replaycore.internal.modern.mcb.fc;
import uk.co.pridenia.replaycore.internal.modern.mcb.fd;
import uk.co.pridenia.replaycore.internal.modern.mcb.ft;
import uk.co.pridenia.replaycore.internal.modern.mcb.hq;
import uk.co.pridenia.replaycore.internal.modern.mcb.hr;
import uk.co.pridenia.replaycore.internal.modern.mcb.hu;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.IntegrationBookmark;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {
	private final JavaPlugin host;
	private dl localConfigImportSnapshot;
	private volatile boolean managedConfigurationListenerInstalled;
	private ar coordinator;
	private eb cloudClient;
	private volatile dk managedConfigCoordinator;
	private volatile boolean managedConfigurationOnline;
	private ee managedConfigCredential;
	private volatile boolean managedRegistrationVerified;
	private uk.co.pridenia.replaycore.internal.modern.mcb.bp categoryEngine;
	private hr rotationConfig = hr.a();
	private final uk.co.pridenia.replaycore.internal.modern.mcb.bw captureControls =
		new uk.co.pridenia.replaycore.internal.modern.mcb.bw();
	private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();
	private uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.b deathCamFlow;
	private final er deathCamMapper = new er();
	private DeathCamBukkitListener deathCamListener;
	private uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.h deathCamPoller;
	private boolean folia;
	private ia platformScheduler;

	/**
	 * Volatile so that the death-cam setup reads one published arena into a local and computes its
	 * centre from that single snapshot.
	 */
	private volatile uk.co.pridenia.replaycore.internal.modern.mcb.c captureArena;

	/**
	 * Only its low 24 bits reach the death-cam frame feed; see feedDeathCamFrame.
	 */
	private volatile long captureTickCounter;
	private TickWallIndex clipTickWallIndex;
	/**
	 * Maps a session UUID to an unmodifiable tag list that is replaced on each change;
	 * putCategoryTag caps it at 64 distinct sessions.
	 */
	private final ConcurrentHashMap<UUID, List<uk.co.pridenia.replaycore.internal.modern.mcb.bo>>
		categoryTags = new ConcurrentHashMap<>();
	private ad captureTarget;

	private final class RotationBaselineHook implements ar.a {
		private final uk.co.pridenia.replaycore.internal.modern.mcb.c arena;

		RotationBaselineHook(uk.co.pridenia.replaycore.internal.modern.mcb.c arena) {
			this.arena = arena;
		}

		@Override
		public boolean a() {
			// Reports true for as long as foliaRotationBaselineCapture is set.
			return foliaRotationBaselineCapture != null;
		}

		@Override
		public boolean a(Consumer<ar.e> retry) {
			// Declines (returns false) while a baseline capture is already set, so only one
			// capture starts at a time; otherwise it starts one for this hook's arena and passes
			// the retry consumer through.
			if (foliaRotationBaselineCapture != null) {
				return false;
			}
			beginFoliaRotationBaseline(arena, retry);
			return true;
		}
	}

	private final class ArchiveWriter implements hu {
		@Override
		public boolean a(hq pending, Runnable postWriteCleanup) {
			// Forwards to writeAndUploadArchive with the flag set to false and hands the cleanup
			// runnable through unchanged.
			return writeAndUploadArchive(pending, false, postWriteCleanup);
		}
	}

	/** Command that forwards to the source-replays command handler. */
	private final class SourceReplaysCommandAdapter
		extends Command
		implements PluginIdentifiableCommand {
		SourceReplaysCommandAdapter(String label) {
			super(label);
		}

		@Override
		public boolean execute(CommandSender sender, String aliasUsed, String[] args) {
			return sourceReplaysCommand.a(sender, args);
		}

		@Override
		public Plugin getPlugin() {
			// Reports the host plugin as the command's owner, as PluginIdentifiableCommand
			// requires.
			return host;
		}
	}

	private void applyCategoryTransition(
		uk.co.pridenia.replaycore.internal.modern.mcb.bp.f transition
	) {
		if (coordinator == null || transition == null) {
			return;
		}
		// NONE transitions produce no tag, bookmark or log.
		if (transition.a() == uk.co.pridenia.replaycore.internal.modern.mcb.bp.b.NONE) {
			return;
		}
		boolean start =
			transition.a() == uk.co.pridenia.replaycore.internal.modern.mcb.bp.b.START;
		boolean matchDriven = rotationConfig.b()
			&& rotationConfig.c() == hr.a.MATCH;
		// Short-circuit order matters: coordinator.b() is called here only for a match-driven
		// START whose d() is 1, and in that case the tagging and bookmark run only if it returns
		// true. Every other transition goes straight into the block.
		if (!start || transition.d() != 1 || !matchDriven || coordinator.b()) {
			java.util.UUID associated = coordinator.a().o();
			if (associated != null) {
				// The tag goes to the session id the coordinator reports right now; when that is
				// null, the bookmark is still emitted but nothing is tagged.
				putCategoryTag(associated,
					new uk.co.pridenia.replaycore.internal.modern.mcb.bo(
						transition.b(), transition.c()));
			}
			coordinator.emitBookmark(new IntegrationBookmark(
				"replaycore-categories",
				start ? "category_start" : "category_end",
				IntegrationBookmark.Severity.INFO,
				null,
				null,
				null,
				transition.c(),
				null
			));
			// For a match-driven END whose d() has dropped to 0, coordinator.b() is called once
			// more after the bookmark.
			if (!start && transition.d() == 0 && matchDriven) {
				coordinator.b();
			}
			getSLF4JLogger().info(
				"ReplayCore category '{}' {}.",
				transition.c(),
				start ? "started recording" : "ended"
			);
		}
	}

	private void tagStartedSessionForActiveCategory(ap session) {
		// Reads the field once into a local so that the null check and the d() call both use the
		// same engine.
		uk.co.pridenia.replaycore.internal.modern.mcb.bp engine = categoryEngine;
		if (engine == null || session == null) {
			return;
		}
		List<uk.co.pridenia.replaycore.internal.modern.mcb.bo> active = engine.d();
		UUID associated = session.o();
		if (associated != null) {
			putCategoryTags(associated, active);
		}
	}

	private void putCategoryTag(
		UUID sessionId,
		uk.co.pridenia.replaycore.internal.modern.mcb.bo tag
	) {
		if (sessionId == null || tag == null) {
			return;
		}
		// New session ids are refused once 64 sessions hold tags; sessions already in the map can
		// still gain tags past that point.
		if (!categoryTags.containsKey(sessionId)
			&& categoryTags.size() >= 64) {
			getSLF4JLogger().warn(
				"ReplayCore could not attach recording-rule metadata because {} archives are still awaiting finalisation; capture continues.",
				64
			);
			return;
		}
		// The list is copied rather than changed in place, so a reader holding the old list never
		// sees it change; a tag whose a() matches an existing entry returns the old list
		// unchanged, which makes repeated puts idempotent.
		categoryTags.compute(sessionId, (ignored, existing) -> {
			List<uk.co.pridenia.replaycore.internal.modern.mcb.bo> next =
				existing == null ? new ArrayList<>() : new ArrayList<>(existing);
			for (uk.co.pridenia.replaycore.internal.modern.mcb.bo current : next) {
				if (current.a().equals(tag.a())) {
					return existing;
				}
			}
			next.add(tag);
			return Collections.unmodifiableList(next);
		});
	}

	private void putCategoryTags(
		UUID sessionId,
		List<uk.co.pridenia.replaycore.internal.modern.mcb.bo> tags
	) {
		// A null list is ignored, and each element goes through putCategoryTag, so its null,
		// duplicate and capacity rules apply per tag.
		if (tags == null) {
			return;
		}
		for (uk.co.pridenia.replaycore.internal.modern.mcb.bo tag : tags) {
			putCategoryTag(sessionId, tag);
		}
	}

	/** Builds the death-cam flow and, when connected to the cloud, starts the settings poller.
	 * Stays dormant when there is neither a cloud client nor a shared secret. */
	private void configureDeathCam() {
		uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.f dcConfig =
			uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.f.a(host);
		// Dormant only when both sources are missing: a blank shared secret and no cloud client.
		// The warning is logged only when f() reports the death-cam as enabled.
		if (dcConfig.q().trim().isEmpty() && cloudClient == null) {
			if (dcConfig.f()) {
				getSLF4JLogger().warn(
					"ReplayCore death-cam dormant: connect this server to the cloud "
						+ "(/rcsetup, licence key) so death links can be minted, or set deathcam.shared-secret for a self-hosted replay-host."
				);
			}
			return;
		}
		applyDeathCamSettings(dcConfig, false);
		if (cloudClient != null) {
			// Fresh settings from the poller are handed to platformScheduler.a with the host
			// instead of being applied on the poller's callback, and they are applied with
			// reconfigure set to true.
			deathCamPoller = new uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.h(
				cloudClient::g,
				dcConfig,
				(uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.f fresh) ->
					platformScheduler.a(host, () -> applyDeathCamSettings(fresh, true)),
				message -> getSLF4JLogger().info(message),
				message -> getSLF4JLogger().warn(message)
			);
			deathCamPoller.b();
		}
	}

	private void feedDeathCamFrame(
		java.util.List<ao> blocks,
		java.util.List<uk.co.pridenia.replaycore.internal.modern.mcb.q> players
	) {
		// Local copy, so that a concurrent applyDeathCamSettings that swaps the flow cannot null
		// it between the check and the call.
		uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.b flow = deathCamFlow;
		if (flow == null || !flow.b()) {
			return;
		}
		// Frames are keyed by the current session id; skip while no session is active.
		ap session = coordinator == null ? null : coordinator.a();
		java.util.UUID sessionId = session == null ? null : session.o();
		if (sessionId == null) {
			return;
		}
		flow.a(
			(int) (captureTickCounter & 0xFFFFFFL),
			System.currentTimeMillis(),
			sessionId.toString(),
			deathCamMapper.b(blocks, players, 256, 512)
		);
	}

	/** Applies death-cam settings: rebuilds the flow, replaces the death listener and, with a
	 * replay-host configured, starts the frame feed. reconfigure marks a re-apply of changed settings. */
	private void applyDeathCamSettings(
		uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.f cfg, boolean reconfigure) {
		// Drop the previous listener + flow cleanly so a re-apply never double-fires.
		if (deathCamListener != null) {
			PlayerDeathEvent.getHandlerList().unregister(deathCamListener);
			deathCamListener = null;
		}
		if (deathCamFlow != null) {
			deathCamFlow.a();
		}
		deathCamFlow = null;
		// When the new settings are disabled, the old listener and flow are already gone by this
		// point, so nothing stays registered.
		if (!cfg.f()) {
			if (reconfigure) {
				getSLF4JLogger().info("ReplayCore death-cam disabled from the panel.");
			}
			return;
		}
		// Cloud mode resolves death-cam windows through the clip tick/wall index, so build it up front.
		if (cloudClient != null) {
			ensureClipTickWallIndex();
		}
		// A non-blank q() value selects relay mode, which also decides whether the flow gets a
		// deathcam.i and whether the frame feed below starts.
		boolean relayMode = !cfg.q().trim().isEmpty();
		deathCamFlow = new uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.b(
			cfg, captureTarget, relayMode
					? new uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.i(cfg) : null);
		// Without a replay-host, death links play the uploaded recording.
		if (!relayMode) {
			getSLF4JLogger().info(
				"ReplayCore death-cam running in cloud mode: death links play the uploaded recording (no replay-host configured)."
			);
		}
		// Whole-world arenas follow the death; bounded arenas feed from their midpoint.
		uk.co.pridenia.replaycore.internal.modern.mcb.c ca = captureArena;
		if (ca != null && !cfg.q().trim().isEmpty()) {
			boolean followDeath = ca.h();
			// floorDiv rounds toward negative infinity: with b()=-100 and e()=51 the sum -49 gives
			// -25, whereas plain division would give -24. A follow-death arena uses 0,0 instead.
			int centreX = followDeath ? 0 : Math.floorDiv(ca.b() + ca.e(), 2);
			int centreZ = followDeath ? 0 : Math.floorDiv(ca.d() + ca.g(), 2);
			deathCamFlow.a(
				new fd(cfg.p(), cfg.q()),
				centreX,
				centreZ,
				"modern",
				20,
				256,
				message -> getSLF4JLogger().warn(message)
			);
			getSLF4JLogger().info(
				"ReplayCore death-cam continuous frame feed active ({}, centre {},{}).",
				followDeath ? "whole-world follow-death" : "bounded arena",
				centreX,
				centreZ
			);
		}
		// Captured as a final local for the anonymous minter; with no cloud client the minter is
		// null.
		final eb relay = cloudClient;
		fc minter = relay == null ? null : new fc() {
			@Override
			public WatchLinkMintResult a(
				java.util.UUID victimSessionId,
				long beforeMs,
				long afterMs,
				long deathStartedAtMs
			) {
				try {
					// Any exception yields null rather than propagating into the death handling;
					// an interrupt also restores the thread's interrupt flag before returning.
					return relay.a(victimSessionId.toString(), beforeMs, afterMs, deathStartedAtMs,
						cfg.i(), cfg.k(), cfg.l(), cfg.m());
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					return null; // unwired link — the death prompt falls back to the relay
				} catch (Exception e) {
					getSLF4JLogger().warn(
						"ReplayCore could not mint a death-cam web link ({}); the in-game death prompt falls back to the relay.",
						e.getMessage()
					);
					return null;
				}
			}

			@Override
			public boolean a(
				java.util.UUID sessionId,
				String captureSessionId,
				long beforeMs,
				long deathAtMs,
				long afterMs
			) {
				// Returns false, without a cloud call, when the tick/wall index was never built or
				// cannot resolve a window around deathAtMs.
				TickWallIndex index = clipTickWallIndex;
				if (index == null) {
					return false;
				}
				TickWallIndex.Window window = index.resolveBoundedWindow(deathAtMs, beforeMs, afterMs, 1000L);
				if (window == null) {
					return false;
				}
				try {
					// Sends the resolved start, anchor and end ticks, not the millisecond offsets
					// it received.
					return relay.a(sessionId.toString(), captureSessionId,
						window.startTick(), window.anchorTick(), window.endTick());
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					return false;
				} catch (Exception e) {
					getSLF4JLogger().warn(
						"ReplayCore could not finalise a death-cam window ({}).",
						e.getMessage()
					);
					return false;
				}
			}
		};
		// Expedite requests go to the current coordinator.
		CloudClipJobProcessor.ExpediteHook expediteHook =
			() -> { ar c = coordinator; if (c != null) c.c(); };
		// Clip job events are forwarded to the current coordinator.
		ft jobListener = new ft() {
			@Override
			public void a(Object handle, long sessionId) {
				ar c = coordinator;
				if (c != null) c.a(handle, sessionId);
			}
			@Override
			public void b(Object handle, long sessionId) {
				ar c = coordinator;
				if (c != null) c.b(handle, sessionId);
			}
			@Override
			public void a(Object handle) {
				ar c = coordinator;
				if (c != null) c.a(handle);
			}
		};
		// Doubles the value read for the request-timeout keys, where cs.d in milliseconds is the
		// default; for example 5000 gives 10000 ms for clip HTTP calls.
		long clipHttpTimeoutMs = 2L * longWithLegacyFallback(
			"cloud-advanced.request-timeout-ms",
			"cloud.request-timeout-ms",
			cs.d.toMillis()
		);
		deathCamListener = new DeathCamBukkitListener(host, platformScheduler, cfg, deathCamFlow,
			() -> coordinator == null ? null : coordinator.a().o(), killReplayRegistry::record,
			minter, expediteHook, jobListener, clipHttpTimeoutMs, recorderMessages());
		// Registered only after the old listener was unregistered above, so exactly one
		// DeathCamBukkitListener from this method is live at a time.
		getServer().getPluginManager().registerEvents(deathCamListener, host);
		getSLF4JLogger().info(
			"ReplayCore death-cam {} for KitPvP/Practice deaths (before={}, after={}).",
			reconfigure ? "reconfigured" : "enabled",
			cfg.g(),
			cfg.h()
		);
	}

	private RecorderMessages recorderMessages() {
		// The adapter reads through the FileConfiguration fetched here each time a message path is
		// requested.
		FileConfiguration config = getConfig();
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

	private synchronized boolean configureManagedConfiguration(
		String serverId,
		String environment,
		boolean startup
	) {
		// When captureControls.h() is true, any published coordinator is closed and marked
		// offline. The field is cleared only if it still holds that same instance.
		if (captureControls.h()) {
			dk rejected = managedConfigCoordinator;
			if (rejected != null) {
				rejected.close();
				if (managedConfigCoordinator == rejected) {
					managedConfigCoordinator = null;
				}
			}
			managedConfigurationOnline = false;
			return false;
		}
		if (managedConfigCoordinator != null) {
			// A coordinator that is already published is reused and never replaced here; an
			// environment mismatch or h() being true returns false without building a new one.
			if (managedConfigCoordinator.h()) {
				return false;
			}
			dg active = managedConfigCoordinator.e();
			if (active == null
				|| !active.c().equals(environment)) {
				return false;
			}
			if (managedRegistrationVerified && !managedConfigurationOnline) {
				// A verified coordinator that is offline is activated, with reconfigure true
				// except during startup.
				if (!activateManagedConfiguration(managedConfigCoordinator, !startup)) {
					return false;
				}
			} else if (managedRegistrationVerified
				&& managedConfigurationOnline && !startup) {
				try {
					managedConfigCoordinator.d();
				} catch (IllegalStateException revoked) {
					// An IllegalStateException from d() is swallowed only if captureControls.h()
					// has become true meanwhile; otherwise it is rethrown to the caller.
					if (captureControls.h()) {
						managedConfigurationOnline = false;
						return false;
					}
					throw revoked;
				}
			}
			return true;
		}
		if (cloudClient == null || serverId == null || serverId.trim().isEmpty()
			|| environment == null || environment.trim().isEmpty()) {
			return false;
		}
		// LinkedHashMap keeps the capabilities in insertion order when dk receives them.
		Map<String, Object> capabilities = new LinkedHashMap<>();
		capabilities.put("lane", "modern");
		capabilities.put("folia", folia);
		capabilities.put("recorderMessages", true);
		capabilities.put(
			"pluginMessages",
			managedConfigurationListenerInstalled
		);
		capabilities.put(
			"menus",
			managedConfigurationListenerInstalled
		);
		capabilities.put("cloudAuthorityV1", true);
		dk created = new dk(
			cloudClient,
			new dh(getDataFolder().toPath(), managedConfigCredential),
			serverId,
			environment,
			resolvePluginVersion(),
			safeIdentifier(resolveMinecraftVersion(), "unknown"),
			capabilities,
			new dk.a() {
				@Override
				public df a(
					dg active,
					dg candidate,
					dg rollback,
					boolean reconfigure
				) throws Exception {
					return applyManagedBundle(active, candidate, rollback, reconfigure);
				}

				@Override
				public void b(
					dg active,
					dg candidate,
					dg rollback,
					boolean reconfigure
				) throws Exception {
					rollbackManagedBundle(active, candidate, rollback, reconfigure);
				}
			},
			message -> getSLF4JLogger().warn(message)
		);
		// The guard is attached before publishing, so it is in place from the moment other code
		// can see the coordinator.
		attachManagedConfigurationTerminalGuard(created);
		managedConfigCoordinator = created;
		// Checked again after publishing, because h() may have turned true while the coordinator
		// was being built.
		if (captureControls.h()) {
			if (managedConfigCoordinator == created) {
				managedConfigCoordinator = null;
			}
			created.close();
			managedConfigurationOnline = false;
			return false;
		}
		dg cached = null;
		if (startup) {
			try {
				// A cached copy that cannot be read (IOException) aborts startup; a null result
				// only means there is no cached copy and is judged below.
				cached = created.a();
			} catch (IOException unusable) {
				if (managedConfigCoordinator == created) {
					managedConfigCoordinator = null;
				}
				created.close();
				getSLF4JLogger().error(
					"ReplayCore could not validate its cached Dashboard configuration. Recording is DISABLED until the connection is repaired. [RC-CONFIG-CACHE]"
				);
				return false;
			}
			// The local import snapshot is offered only to a verified registration, before b() is
			// consulted.
			if (managedRegistrationVerified) {
				created.a(localConfigImportSnapshot);
			}
			// Verified registrations need either b() to be true or a cached copy; unverified ones
			// always need a cached copy, whatever b() returns.
			if (managedRegistrationVerified && !created.b() && cached == null) {
				if (managedConfigCoordinator == created) {
					managedConfigCoordinator = null;
				}
				created.close();
				getSLF4JLogger().error(
					"ReplayCore could not obtain a Dashboard configuration and has no validated last-known-good copy. Recording is DISABLED. [RC-CONFIG-STARTUP]"
				);
				return false;
			}
			if (!managedRegistrationVerified && cached == null) {
				if (managedConfigCoordinator == created) {
					managedConfigCoordinator = null;
				}
				created.close();
				getSLF4JLogger().error(
					"ReplayCore cannot use an outage fallback without a validated last-known-good Dashboard configuration. [RC-CONFIG-LKG]"
				);
				return false;
			}
		} else {
			// Outside startup an unverified registration is never kept; a verified one goes on to
			// c() instead of reading the cache.
			if (!managedRegistrationVerified) {
				if (managedConfigCoordinator == created) {
					managedConfigCoordinator = null;
				}
				created.close();
				return false;
			}
			created.c();
		}
		// Close and unpublish the coordinator if shutdown began, it was replaced or it
		// already terminated meanwhile.
		if (captureControls.h() || managedConfigCoordinator != created
			|| created.h()) {
			if (managedConfigCoordinator == created) {
				managedConfigCoordinator = null;
			}
			created.close();
			managedConfigurationOnline = false;
			return false;
		}
		// Only a verified registration is activated, and a failed activation unpublishes it; an
		// unverified one that passed the startup checks stays published and returns true without
		// being activated.
		if (managedRegistrationVerified
			&& !activateManagedConfiguration(created, false)) {
			if (managedConfigCoordinator == created) {
				managedConfigCoordinator = null;
			}
			created.close();
			return false;
		}
		return true;
	}

}
