/*
 * Supports a modern-server recorder runtime: it resolves the server's game version and maps it to
 * a protocol number, reads the current tick, and keeps a running tick base so that scope ticks
 * keep counting up when the coordinator's current archive session changes. Archive operations
 * passed through trackScopeRotation are checked by session id before and after they run. A change
 * of id adds the old session's tick to the base, publishes an external-subject keyframe and
 * notifies the scope registry. Extra-world chunk capture goes through one of two dispatchers that
 * load, snapshot and serialise a chunk, and answer the callback with null when the world, chunk or
 * snapshot is unavailable.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.internal.modern.mcb.fo;
import uk.co.pridenia.replaycore.internal.modern.mcb.gn;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.recorder.core.clip.RecordingSessionSnapshot;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

	private final JavaPlugin host;
	/**
	 * Used only by the Bukkit dispatcher; when it is null or shut down, serialisation runs inline
	 * on the calling thread.
	 */
	private ExecutorService extraWorldSerialiseExecutor;
	private ar coordinator;
	private ia platformScheduler;
	/**
	 * Used only as the fallback value when reading the server's current tick throws.
	 */
	private volatile long captureTickCounter;

	private gn scopeRegistry;
	private fo externalSubjects;

	/**
	 * Sum of the final local ticks of every session rotated away so far; adding the live session's
	 * tick gives a tick that keeps counting up across archives, e.g. 1200 + 50 = 1250.
	 */
	private final AtomicLong scopeCumulativeTickBase = new AtomicLong();

	/**
	 * Set only while an outermost trackScopeRotation runs on this thread, so nested archive
	 * operations are not measured twice.
	 */
	private final ThreadLocal<Boolean> trackingScopeRotation = new ThreadLocal<>();

	private volatile Instant recordingStartedAt;
	private String statusServerId = "unknown";

	/**
	 * Prefers getMinecraftVersion, falls through to getBukkitVersion when the first is blank or
	 * throws, and returns "unknown" when the second is also blank or throws.
	 */
	private String resolveMinecraftVersion() {
		try {
			String minecraftVersion = getServer().getMinecraftVersion();
			if (minecraftVersion != null && !minecraftVersion.trim().isEmpty()) {
				return minecraftVersion;
			}

		} catch (Throwable resolutionFailure) {
			ac.a("ModernRecorderRuntime#resolveMinecraftVersion(getMinecraftVersion)",
					resolutionFailure);
		}
		try {
			String bukkitVersion = getServer().getBukkitVersion();
			if (bukkitVersion == null || bukkitVersion.trim().isEmpty()) {
				return "unknown";
			}

			return bukkitVersion;
		} catch (Throwable resolutionFailure) {
			ac.a("ModernRecorderRuntime#resolveMinecraftVersion(getBukkitVersion)", resolutionFailure);
			return "unknown";
		}
	}

	/**
	 * Maps a version string to a protocol number: for example, "1.20.4-R0.1-SNAPSHOT" is cut at
	 * the dash to "1.20.4" and returns 765, while an unlisted "1.21.12" misses the switch and
	 * takes the 1.21 prefix value 774.
	 */
	static int modernProtocolFor(String version) {
		if (version == null)
			return 0;
		String trimmed = version.trim();
		int dashIndex = trimmed.indexOf('-');
		// A dash at position 0 is not treated as a suffix separator, so such a string is matched
		// whole.
		if (dashIndex > 0) {
			trimmed = trimmed.substring(0, dashIndex);
		}

		switch (trimmed) {
			case "1.13":
				return 393;
			case "1.13.1":
				return 401;
			case "1.13.2":
				return 404;
			case "1.14":
				return 477;
			case "1.14.1":
				return 480;
			case "1.14.2":
				return 485;
			case "1.14.3":
				return 490;
			case "1.14.4":
				return 498;
			case "1.15":
				return 573;
			case "1.15.1":
				return 575;
			case "1.15.2":
				return 578;
			case "1.16":
				return 735;
			case "1.16.1":
				return 736;
			case "1.16.2":
				return 751;
			case "1.16.3":
				return 753;
			case "1.16.4":
				return 754;
			case "1.16.5":
				return 754;
			case "1.17":
				return 755;
			case "1.17.1":
				return 756;
			case "1.18":
				return 757;
			case "1.18.1":
				return 757;
			case "1.18.2":
				return 758;
			case "1.19":
				return 759;
			case "1.19.1":
				return 760;
			case "1.19.2":
				return 760;
			case "1.19.3":
				return 761;
			case "1.19.4":
				return 762;
			case "1.20":
				return 763;
			case "1.20.1":
				return 763;
			case "1.20.2":
				return 764;
			case "1.20.3":
				return 765;
			case "1.20.4":
				return 765;
			case "1.20.5":
				return 766;
			case "1.20.6":
				return 766;
			case "1.21":
				return 767;
			case "1.21.1":
				return 767;
			case "1.21.2":
				return 768;
			case "1.21.3":
				return 768;
			case "1.21.4":
				return 769;
			case "1.21.5":
				return 770;
			case "1.21.6":
				return 771;
			case "1.21.7":
				return 772;
			case "1.21.8":
				return 772;
			case "1.21.9":
				return 773;
			case "1.21.10":
				return 773;
			case "1.21.11":
				return 774;
			case "26.1":
				return 775;
			case "26.1.1":
				return 775;
			case "26.1.2":
				return 775;
			case "26.2":
				return 776;
			default:
				break;
		}

		// Unknown patch releases fall back to the newest known protocol of their line.
		if (trimmed.startsWith("1.13")) {
			return 404;
		}
		if (trimmed.startsWith("1.14")) {
			return 498;
		}
		if (trimmed.startsWith("1.15")) {
			return 578;
		}
		if (trimmed.startsWith("1.16")) {
			return 754;
		}
		if (trimmed.startsWith("1.17")) {
			return 756;
		}
		if (trimmed.startsWith("1.18")) {
			return 758;
		}
		if (trimmed.startsWith("1.19")) {
			return 762;
		}
		if (trimmed.startsWith("1.20")) {
			return 766;
		}
		if (trimmed.startsWith("1.21")) {
			return 774;
		}
		if (trimmed.startsWith("26.1")) {
			return 775;
		}
		if (trimmed.startsWith("26.2")) {
			return 776;
		}
		// Null, "unknown", older lines such as "1.12.2" and any other unmatched text all yield 0.
		return 0;
	}

	private long resolveCurrentTick() {
		try {
			return getServer().getCurrentTick();
		} catch (Throwable tickFailure) {
			ac.a("ModernRecorderRuntime#resolveCurrentTick", tickFailure);
			return captureTickCounter;
		}
	}

	/**
	 * Runs archiveOp directly, without tracking, when either the registry or the coordinator has
	 * not been set.
	 */
	private void trackScopeRotation(Runnable archiveOp) {
		gn registry = scopeRegistry;
		ar coord = coordinator;
		if (registry == null || coord == null) {
			archiveOp.run();
			return;
		}
		// Nested calls run directly; only the outermost call tracks the rotation.
		if (Boolean.TRUE.equals(trackingScopeRotation.get())) {
			archiveOp.run();
			return;
		}
		// The flag is removed in finally, so an exception from archiveOp does not leave this
		// thread marked and skip tracking on later calls.
		trackingScopeRotation.set(Boolean.TRUE);
		try {
			trackScopeRotationSpan(registry, coord, archiveOp);
		} finally {
			trackingScopeRotation.remove();
		}
	}

	private void trackScopeRotationSpan(gn registry, ar coord,
			Runnable archiveOp) {
		ap before = coord.a();
		UUID prevArchiveId = before == null ? null : before.o();
		archiveOp.run();
		ap after = coord.a();
		UUID newArchiveId = after == null ? null : after.o();
		// A rotation counts only when both ids exist and differ; starting from no session, or
		// staying on the same one, changes nothing.
		if (prevArchiveId == null || newArchiveId == null
				|| prevArchiveId.equals(newArchiveId)) {
			return;
		}

		long prevFinalLocalTick = before.currentTick();
		// The last global tick of the old session is one below its final local tick, floored at
		// zero: 1200 gives 1199, and 0 gives 0.
		long prevFinalGlobalTick = Math.max(0L, prevFinalLocalTick - 1L);

		// The base grows by the full local tick, not by the value minus one, so the new session's
		// tick 0 follows on directly from the old count.
		scopeCumulativeTickBase.addAndGet(prevFinalLocalTick);

		fo external = externalSubjects;
		if (external != null) {
			ExternalSubjectPublishResult rotationResult = external.a(
					after.c(), after.currentTick());
			if (rotationResult != ExternalSubjectPublishResult.ACCEPTED) {
				getSLF4JLogger().warn(
						"ReplayCore external-subject seam keyframe was not accepted: {}",
						rotationResult);
			}
		}
		try {
			registry.a(prevArchiveId.toString(), prevFinalGlobalTick,
					newArchiveId.toString());
		} catch (RuntimeException notifyFailure) {
			getSLF4JLogger()
					.warn("ReplayCore could not notify open match scopes of an archive rotation ({}); an open scope's segment list may be incomplete for this boundary.",
							notifyFailure.getMessage());
		}

	}

	private void retryExternalSubjectSegment() {
		fo external = externalSubjects;
		if (external != null) {
			external.a();
		}
	}

	/**
	 * Returns the rotated-away base plus the live session's tick, and returns the base alone when
	 * there is no coordinator or session.
	 */
	private long resolveScopeCumulativeTick() {
		ar coord = coordinator;
		ap session = coord == null ? null : coord.a();
		long localTick = session == null ? 0L : session.currentTick();
		return scopeCumulativeTickBase.get() + localTick;
	}

	private String resolveScopeArchiveId() {
		ar coord = coordinator;
		ap session = coord == null ? null : coord.a();
		UUID id = session == null ? null : session.o();
		// An empty string stands for "no current session".
		return id == null ? "" : id.toString();
	}

	private long resolveScopeSegmentLocalTick() {
		ar coord = coordinator;
		ap session = coord == null ? null : coord.a();
		return session == null ? 0L : session.currentTick();
	}

	private Long resolveScopeSegmentFirstTick() {
		ar coord = coordinator;
		// Returns null when no coordinator is set; otherwise it returns whatever the coordinator
		// reports.
		return coord == null ? null : coord.f();
	}

	/**
	 * Returns null while no session id exists. A missing start time becomes the current instant,
	 * and a blank server id becomes "local".
	 */
	private RecordingSession snapshotRecordingSession() {
		ar coord = coordinator;
		ap session = coord == null ? null : coord.a();
		UUID sessionId = session == null ? null : session.o();
		if (sessionId == null) {
			return null;
		}
		Instant startedAt = recordingStartedAt;
		String serverId = statusServerId;
		if (serverId == null || serverId.trim().isEmpty()) {
			serverId = "local";
		}

		return new RecordingSessionSnapshot(sessionId.toString(), serverId,
				null, startedAt == null ? Instant.now() : startedAt);
	}

	/**
	 * Tries three loads in turn: async without generation, the plain async overload, then a
	 * synchronous load wrapped in a completed future. Catching Throwable lets errors as well as
	 * exceptions fall through to the next attempt. If all three fail, the last failure is returned
	 * in an exceptionally completed future.
	 */
	private static CompletableFuture<Chunk> requestArenaChunkAsync(World world, int chunkX,
			int chunkZ) {
		try {
			return world.getChunkAtAsync(chunkX, chunkZ, false);
		} catch (Throwable noGenerateFailure) {
			ac.a("ModernRecorderRuntime#requestArenaChunkAsync(boolean)",
					noGenerateFailure);
		}
		try {
			return world.getChunkAtAsync(chunkX, chunkZ);
		} catch (Throwable requestFailure) {
			ac.a("ModernRecorderRuntime#requestArenaChunkAsync(async)",
					requestFailure);
		}
		try {
			return CompletableFuture.completedFuture(world.getChunkAt(chunkX, chunkZ));
		} catch (Throwable syncLoadFailure) {
			ac.a("ModernRecorderRuntime#requestArenaChunkAsync(sync)", syncLoadFailure);
			CompletableFuture<Chunk> failed = new CompletableFuture<>();
			failed.completeExceptionally(syncLoadFailure);
			return failed;
		}
	}

	private bj.a foliaExtraWorldDispatcher() {
		// Host and scheduler are copied into locals when the dispatcher is built, so later field
		// changes are not seen by it.
		final JavaPlugin host = this.host;
		final ia platformScheduler = this.platformScheduler;
		return (worldName, chunkX, chunkZ, callback) -> {
			World world = getServer().getWorld(worldName);
			if (world == null) {
				callback.accept(worldName, chunkX, chunkZ, null);
				return;
			}
			CompletableFuture<Chunk> asyncRequest;
			try {
				asyncRequest = requestArenaChunkAsync(world, chunkX, chunkZ);
			} catch (Throwable requestFailure) {
				ac.a("ModernRecorderRuntime#foliaExtraWorldDispatcher(request)", requestFailure);
				callback.accept(worldName, chunkX, chunkZ, null);
				return;
			}
			if (asyncRequest == null) {
				callback.accept(worldName, chunkX, chunkZ, null);
				return;
			}
			asyncRequest.whenComplete((chunk, err) -> {
				if (err != null || chunk == null) {
					if (err != null) {
						ac.a("ModernRecorderRuntime#foliaExtraWorldDispatcher(load)", err);
					}
					callback.accept(worldName, chunkX, chunkZ, null);
					return;
				}
				try {
					// Snapshot and serialisation happen inside the task handed to
					// platformScheduler.a for this world and chunk position; a failure there still
					// calls back, but with null.
					platformScheduler.a(host, world, chunkX, chunkZ, () -> {
						uk.co.pridenia.replaycore.internal.modern.mcb.y.a captured = null;
						try {
							captured = ae.a(chunk, chunkX, chunkZ, getLogger());
						} catch (Throwable snapshotFailure) {
							ac.a("ModernRecorderRuntime#foliaExtraWorldDispatcher(serialise)",
									snapshotFailure);
						}
						callback.accept(worldName, chunkX, chunkZ, captured);
					});
				} catch (Throwable placementFailure) {
					ac.a("ModernRecorderRuntime#foliaExtraWorldDispatcher(region)", placementFailure);
					callback.accept(worldName, chunkX, chunkZ, null);
				}
			});
		};
	}

	/**
	 * The executor is captured when the dispatcher is built. An already-loaded chunk is captured
	 * immediately on the calling thread; otherwise capture waits for the async load to complete.
	 */
	private bj.a bukkitExtraWorldDispatcher() {
		final ExecutorService extraWorldSerialiseExecutor = this.extraWorldSerialiseExecutor;
		return (worldName, chunkX, chunkZ, callback) -> {
			World world = getServer().getWorld(worldName);
			if (world == null) {
				callback.accept(worldName, chunkX, chunkZ, null);
				return;
			}
			if (world.isChunkLoaded(chunkX, chunkZ)) {
				snapshotBukkitChunkOffThread(world.getChunkAt(chunkX, chunkZ),
						worldName, chunkX, chunkZ, extraWorldSerialiseExecutor, callback);
				return;
			}
			CompletableFuture<Chunk> asyncRequest;
			try {
				asyncRequest = requestArenaChunkAsync(world, chunkX, chunkZ);
			} catch (Throwable requestFailure) {
				ac.a("ModernRecorderRuntime#bukkitExtraWorldDispatcher(request)", requestFailure);
				callback.accept(worldName, chunkX, chunkZ, null);
				return;
			}
			if (asyncRequest == null) {
				callback.accept(worldName, chunkX, chunkZ, null);
				return;
			}
			asyncRequest.whenComplete((chunk, err) -> {
				if (err != null || chunk == null) {
					if (err != null) {
						ac.a("ModernRecorderRuntime#bukkitExtraWorldDispatcher(load)", err);
					}
					callback.accept(worldName, chunkX, chunkZ, null);
					return;
				}
				snapshotBukkitChunkOffThread(chunk, worldName, chunkX, chunkZ,
						extraWorldSerialiseExecutor, callback);
			});
		};
	}

	/**
	 * Capture via ae.b happens on the calling thread, and only the serialisation of the captured
	 * snapshot is moved to the executor.
	 */
	private void snapshotBukkitChunkOffThread(Chunk chunk, String worldName, int chunkX,
			int chunkZ, ExecutorService executor, bj.a.a_2 callback) {
		ae.a snapshot;
		try {
			snapshot = ae.b(chunk, chunkX, chunkZ, getLogger());
		} catch (Throwable captureFailure) {
			ac.a("ModernRecorderRuntime#bukkitExtraWorldDispatcher(capture)", captureFailure);
			callback.accept(worldName, chunkX, chunkZ, null);
			return;
		}
		if (snapshot == null) {
			callback.accept(worldName, chunkX, chunkZ, null);
			return;
		}
		// Serialisation runs on the executor when available, otherwise inline.
		if (executor != null && !executor.isShutdown()) {
			try {
				executor.execute(() -> callback.accept(worldName, chunkX, chunkZ,
						safeSerialiseRaw(snapshot)));
				return;
			} catch (RuntimeException executorShutDown) {
				callback.accept(worldName, chunkX, chunkZ,
						safeSerialiseRaw(snapshot));

			}
		} else {
			callback.accept(worldName, chunkX, chunkZ, safeSerialiseRaw(snapshot));
		}
	}

	/**
	 * Turns any serialisation failure into a null result, so callers always receive a value or
	 * null rather than an exception.
	 */
	private uk.co.pridenia.replaycore.internal.modern.mcb.y.a safeSerialiseRaw(
			ae.a snapshot) {
		try {
			return ae.a(snapshot, getLogger());
		} catch (Throwable serialiseFailure) {
			ac.a("ModernRecorderRuntime#bukkitExtraWorldDispatcher(serialise)",
					serialiseFailure);
			return null;
		}
	}

	/**
	 * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters; "%02x" keeps the
	 * leading zero of small bytes (5 becomes "05") and formats a negative byte like -1 as "ff".
	 */
	private static String sha256Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256")
					.digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(d.length * 2);
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is an algorithm every Java platform is required to provide, so this is
			// reached only on a broken runtime.
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}

}
