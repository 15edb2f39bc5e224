/*
 * Loads and serialises chunks on request by world name and chunk coordinates, with two dispatchers
 * that differ in threading: one runs capture and serialisation together through the platform
 * scheduler's region task, the other captures on the current thread and serialises on an executor.
 * Both report a SerialisedChunk, or null on any failure, through the dispatcher callback. The
 * class also wraps archive rotations of the coordinator's current scope, adding each closed
 * archive's final tick to a running base so cumulative ticks keep counting across archives, and
 * notifying the scope registry and external-subject seam. Smaller helpers resolve the server
 * version, map it to a number, read ticks, build a session snapshot and hash text.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.internal.modern.mcc.PlatformScheduler;
import uk.co.pridenia.replaycore.internal.modern.mcc.SerialisedChunk;
import uk.co.pridenia.replaycore.recorder.core.clip.RecordingSessionSnapshot;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    /**
     * Builds a dispatcher that loads the chunk asynchronously, then hands capture and
     * serialisation to platformScheduler.runOnRegion for that chunk's coordinates.
     */
    private ExtraWorldDispatcher foliaExtraWorldDispatcher() {
        // Copies host and platformScheduler into locals, so the returned lambda keeps the values
        // present when the dispatcher is built even if the fields change later.
        JavaPlugin host = this.host;
        PlatformScheduler platformScheduler = this.platformScheduler;
        // Every failure branch below (unknown world, failed request, null future, failed load,
        // failed scheduling) calls the callback with null instead of returning silently, so
        // callers always get an answer on those paths.
        return (worldName, chunkX, chunkZ, callback) -> {
            World world = getServer().getWorld(worldName);
            if (world == null) {
                callback.accept(worldName, chunkX, chunkZ, null);
                return;
            }
            CompletableFuture<Chunk> loaded;
            try {
                loaded = requestArenaChunkAsync(world, chunkX, chunkZ);
            } catch (Throwable t) {
                ErrorLog.report("ModernRecorderRuntime#foliaExtraWorldDispatcher(request)", t);
                callback.accept(worldName, chunkX, chunkZ, null);
                return;
            }
            if (loaded == null) {
                callback.accept(worldName, chunkX, chunkZ, null);
                return;
            }
            // Runs on whichever thread completes the future; an error and a null chunk are treated
            // alike, but only a real error is logged.
            loaded.whenComplete((chunk, err) -> {
                if (err != null || chunk == null) {
                    if (err != null) {
                        ErrorLog.report("ModernRecorderRuntime#foliaExtraWorldDispatcher(load)", err);
                    }
                    callback.accept(worldName, chunkX, chunkZ, null);
                    return;
                }
                try {
                    // Capture happens inside the region task, not in this completion callback; if
                    // scheduling throws, the catch below still answers with null.
                    platformScheduler.runOnRegion(host, world, chunkX, chunkZ, () -> {
                        SerialisedChunk result = null;
                        try {
                            // A failed serialisation leaves result as null, so the callback below
                            // runs either way with the chunk or null.
                            result = ChunkCapture.captureAndSerialise(chunk, chunkX, chunkZ, getLogger());
                        } catch (Throwable t) {
                            ErrorLog.report("ModernRecorderRuntime#foliaExtraWorldDispatcher(serialise)", t);
                        }
                        callback.accept(worldName, chunkX, chunkZ, result);
                    });
                } catch (Throwable t) {
                    ErrorLog.report("ModernRecorderRuntime#foliaExtraWorldDispatcher(region)", t);
                    callback.accept(worldName, chunkX, chunkZ, null);
                }
            });
        };
    }

    /**
     * Builds a dispatcher that captures on the current thread and serialises off it, reusing an
     * already loaded chunk instead of requesting a load.
     */
    private ExtraWorldDispatcher bukkitExtraWorldDispatcher() {
        // Reads the executor field once; snapshotBukkitChunkOffThread falls back to inline
        // serialisation when this is null or shut down.
        final java.util.concurrent.ExecutorService serialiseExecutor = extraWorldSerialiseExecutor;
        return (worldName, chunkX, chunkZ, callback) -> {
            World world = getServer().getWorld(worldName);
            if (world == null) {
                callback.accept(worldName, chunkX, chunkZ, null);
                return;
            }
            // Loaded chunks skip the async request entirely, so they are captured straight away on
            // this thread.
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                snapshotBukkitChunkOffThread(world.getChunkAt(chunkX, chunkZ), worldName, chunkX, chunkZ, serialiseExecutor, callback);
                return;
            }
            CompletableFuture<Chunk> loaded;
            try {
                loaded = requestArenaChunkAsync(world, chunkX, chunkZ);
            } catch (Throwable t) {
                ErrorLog.report("ModernRecorderRuntime#bukkitExtraWorldDispatcher(request)", t);
                callback.accept(worldName, chunkX, chunkZ, null);
                return;
            }
            if (loaded == null) {
                callback.accept(worldName, chunkX, chunkZ, null);
                return;
            }
            loaded.whenComplete((chunk, err) -> {
                if (err != null || chunk == null) {
                    if (err != null) {
                        ErrorLog.report("ModernRecorderRuntime#bukkitExtraWorldDispatcher(load)", err);
                    }
                    callback.accept(worldName, chunkX, chunkZ, null);
                    return;
                }
                // Unlike the other dispatcher, the capture runs directly on the thread that
                // completed the load future, with no region scheduling.
                snapshotBukkitChunkOffThread(chunk, worldName, chunkX, chunkZ, serialiseExecutor, callback);
            });
        };
    }

    /**
     * Splits the work in two steps: ChunkCapture.capture takes the raw data on the calling thread,
     * then serialisation runs on the executor when one is usable, otherwise inline.
     */
    private void snapshotBukkitChunkOffThread(Chunk chunk, String worldName, int chunkX, int chunkZ,
                                              java.util.concurrent.ExecutorService serialiseExecutor,
                                              ExtraWorldDispatcher.Callback callback) {
        ChunkCapture.RawChunk raw;
        try {
            raw = ChunkCapture.capture(chunk, chunkX, chunkZ, getLogger());
        } catch (Throwable t) {
            ErrorLog.report("ModernRecorderRuntime#bukkitExtraWorldDispatcher(capture)", t);
            callback.accept(worldName, chunkX, chunkZ, null);
            return;
        }
        if (raw == null) {
            callback.accept(worldName, chunkX, chunkZ, null);
            return;
        }
        // With no usable executor the raw chunk is serialised on the caller's thread, so the
        // callback still gets a result.
        if (serialiseExecutor == null || serialiseExecutor.isShutdown()) {
            callback.accept(worldName, chunkX, chunkZ, safeSerialiseRaw(raw));
            return;
        }
        try {
            // The callback is then invoked on the executor's thread, not the caller's.
            serialiseExecutor.execute(() -> callback.accept(worldName, chunkX, chunkZ, safeSerialiseRaw(raw)));
        } catch (RuntimeException shutdownRace) {
            callback.accept(worldName, chunkX, chunkZ, safeSerialiseRaw(raw));
        }
    }

    /**
     * Logs any serialisation failure and returns null, which callers pass on to the callback as a
     * failed capture.
     */
    private SerialisedChunk safeSerialiseRaw(ChunkCapture.RawChunk raw) {
        try {
            return ChunkCapture.serialise(raw, getLogger());
        } catch (Throwable t) {
            ErrorLog.report("ModernRecorderRuntime#bukkitExtraWorldDispatcher(serialise)", t);
            return null;
        }
    }

    private final JavaPlugin host;
    private java.util.concurrent.ExecutorService extraWorldSerialiseExecutor;

    private RecordingCoordinator coordinator;

    private uk.co.pridenia.replaycore.internal.modern.mcc.PlatformScheduler platformScheduler;
    /**
     * Volatile tick counter used by resolveCurrentTick as the fallback value when the server tick
     * cannot be read.
     */
    private volatile long captureTickCounter;

    private uk.co.pridenia.replaycore.internal.modern.mcc.ScopeRegistry scopeRegistry;

    private uk.co.pridenia.replaycore.internal.modern.mcc.ExternalSubjectSeam externalSubjects;
    /**
     * Sum of the final local ticks of every archive closed by a tracked rotation; adding the
     * current scope's local tick gives a tick that keeps rising across archives.
     */
    private final java.util.concurrent.atomic.AtomicLong scopeCumulativeTickBase =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Per-thread flag set while a rotation is being tracked, so a rotation started from inside
     * another on the same thread is run without being counted twice.
     */
    private final ThreadLocal<Boolean> trackingScopeRotation = new ThreadLocal<>();

    /**
     * When null, snapshotRecordingSession uses the current instant as the start time instead.
     */
    private volatile Instant recordingStartedAt;

    /**
     * Default "unknown" is not blank, so snapshotRecordingSession only substitutes "local" when
     * this is set to null or whitespace.
     */
    private String statusServerId = "unknown";

    /**
     * Prefers getMinecraftVersion, then getBukkitVersion; a blank string, null or exception at
     * each step moves on, ending at "unknown".
     */
    private String resolveMinecraftVersion() {
        try {
            String v = getServer().getMinecraftVersion();
            if (v != null && !v.trim().isEmpty()) {
                return v;
            }
        } catch (Throwable t) {
            ErrorLog.report("ModernRecorderRuntime#resolveMinecraftVersion(getMinecraftVersion)", t);
        }
        try {
            String v = getServer().getBukkitVersion();
            return (v == null || v.trim().isEmpty()) ? "unknown" : v;
        } catch (Throwable t) {
            ErrorLog.report("ModernRecorderRuntime#resolveMinecraftVersion(getBukkitVersion)", t);
            return "unknown";
        }
    }

    /**
     * Maps a version string to a number through an exact table, then a prefix table, returning 0
     * for null or anything unmatched.
     */
    static int modernProtocolFor(String minecraftVersion) {
        if (minecraftVersion == null) {
            return 0;
        }
        String v = minecraftVersion.trim();

        // Drops everything from the first dash, e.g. "1.20.1-R0.1-SNAPSHOT" becomes "1.20.1",
        // which maps to 763; a leading dash (index 0) is kept as is.
        int dash = v.indexOf('-');
        if (dash > 0) {
            v = v.substring(0, dash);
        }
        // Several versions share a value, e.g. "1.16.4" and "1.16.5" both give 754.
        switch (v) {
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
        // Unlisted versions fall back by prefix to the highest value of their line, e.g. "1.20.9"
        // gives 766; startsWith also matches "1.130" as "1.13", and order matters because "1.1"
        // prefixes are checked from 1.13 up.
        if (v.startsWith("1.13")) return 404;
        if (v.startsWith("1.14")) return 498;
        if (v.startsWith("1.15")) return 578;
        if (v.startsWith("1.16")) return 754;
        if (v.startsWith("1.17")) return 756;
        if (v.startsWith("1.18")) return 758;
        if (v.startsWith("1.19")) return 762;
        if (v.startsWith("1.20")) return 766;
        if (v.startsWith("1.21")) return 774;
        if (v.startsWith("26.1")) return 775;
        if (v.startsWith("26.2")) return 776;
        // Versions outside every listed line, such as "1.12.2", give 0.
        return 0;
    }

    /**
     * Falls back to captureTickCounter when getCurrentTick throws, logging the failure.
     */
    private long resolveCurrentTick() {
        try {
            return getServer().getCurrentTick();
        } catch (Throwable t) {
            ErrorLog.report("ModernRecorderRuntime#resolveCurrentTick", t);
            return captureTickCounter;
        }
    }

    /**
     * Runs archiveRotation and, when a registry and coordinator are both set, compares the scope's
     * archive before and after to account for a change.
     */
    private void trackScopeRotation(Runnable archiveRotation) {
        uk.co.pridenia.replaycore.internal.modern.mcc.ScopeRegistry registry = scopeRegistry;
        RecordingCoordinator currentCoordinator = coordinator;
        if (registry == null || currentCoordinator == null) {
            archiveRotation.run();
            return;
        }

        // Nested call: the outer call already tracks this rotation.
        if (Boolean.TRUE.equals(trackingScopeRotation.get())) {
            archiveRotation.run();
            return;
        }
        // The flag is removed in finally, so an exception from the rotation cannot leave this
        // thread marked and cause later rotations to go untracked.
        trackingScopeRotation.set(Boolean.TRUE);
        try {
            trackScopeRotationSpan(registry, currentCoordinator, archiveRotation);
        } finally {
            trackingScopeRotation.remove();
        }
    }

    /**
     * Does nothing beyond running the rotation unless both archive ids exist and differ, so a
     * rotation that keeps the same archive leaves the tick base unchanged.
     */
    private void trackScopeRotationSpan(uk.co.pridenia.replaycore.internal.modern.mcc.ScopeRegistry registry,
                                        RecordingCoordinator currentCoordinator,
                                        Runnable archiveRotation) {
        RecordingScope before = currentCoordinator.currentScope();
        java.util.UUID oldArchiveId = before == null ? null : before.archiveId();
        archiveRotation.run();
        RecordingScope after = currentCoordinator.currentScope();
        java.util.UUID newArchiveId = after == null ? null : after.archiveId();
        if (oldArchiveId == null || newArchiveId == null || oldArchiveId.equals(newArchiveId)) {
            return;
        }

        // Example: if the old scope ended at local tick 120, the registry is told its final
        // cumulative tick is 119 and the base grows by 120, so the new archive's tick 0 follows on
        // as cumulative 120 plus the earlier base.
        long oldFinalLocalTick = before.currentTick();
        // Math.max keeps the reported final tick at 0 when the old scope never advanced past tick
        // 0.
        long oldFinalCumulativeTick = Math.max(0L, oldFinalLocalTick - 1L);
        // The base is updated before notifying the seam and registry, so cumulative reads made
        // during those calls already include the closed archive.
        scopeCumulativeTickBase.addAndGet(oldFinalLocalTick);
        uk.co.pridenia.replaycore.internal.modern.mcc.ExternalSubjectSeam subjects = externalSubjects;
        if (subjects != null) {
            // Publishes a keyframe for the new scope at its current tick; any result other than
            // ACCEPTED is only logged and does not stop the registry notice.
            uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult result =
                    subjects.publishKeyframe(after.keyframeSubject(), after.currentTick());
            if (result != uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult.ACCEPTED) {
                getSLF4JLogger().warn("ReplayCore external-subject seam keyframe was not accepted: {}", result);
            }
        }
        // A registry failure is logged as a warning and not rethrown, so the rotation itself still
        // counts as done.
        try {
            registry.onRotation(oldArchiveId.toString(), oldFinalCumulativeTick, newArchiveId.toString());
        } catch (RuntimeException ex) {
            getSLF4JLogger().warn(
                    "ReplayCore could not notify open match scopes of an archive rotation ({}); an open scope's "
                            + "segment list may be incomplete for this boundary.",
                    ex.getMessage());
        }
    }

    /**
     * Does nothing when no external-subject seam is set.
     */
    private void retryExternalSubjectSegment() {
        uk.co.pridenia.replaycore.internal.modern.mcc.ExternalSubjectSeam sink = externalSubjects;
        if (sink != null) {
            sink.retry();
        }
    }

    /**
     * Example: a base of 120 with the current scope at local tick 30 gives 150; with no
     * coordinator or scope only the base is returned.
     */
    private long resolveScopeCumulativeTick() {
        RecordingCoordinator currentCoordinator = coordinator;
        RecordingScope scope = currentCoordinator == null ? null : currentCoordinator.currentScope();
        long local = scope == null ? 0L : scope.currentTick();
        return scopeCumulativeTickBase.get() + local;
    }

    private String resolveScopeArchiveId() {
        RecordingCoordinator currentCoordinator = coordinator;
        RecordingScope scope = currentCoordinator == null ? null : currentCoordinator.currentScope();
        java.util.UUID id = scope == null ? null : scope.archiveId();
        // Returns an empty string rather than null when there is no coordinator, scope or archive
        // id.
        return id == null ? "" : id.toString();
    }

    /**
     * Local tick within the current archive only, without the cumulative base; 0 when there is no
     * scope.
     */
    private long resolveScopeSegmentLocalTick() {
        RecordingCoordinator currentCoordinator = coordinator;
        RecordingScope scope = currentCoordinator == null ? null : currentCoordinator.currentScope();
        return scope == null ? 0L : scope.currentTick();
    }

    /**
     * Boxed so that null can mean no coordinator, distinct from a first tick of 0.
     */
    private Long resolveScopeSegmentFirstTick() {
        RecordingCoordinator currentCoordinator = coordinator;
        return currentCoordinator == null ? null : Long.valueOf(currentCoordinator.firstTick());
    }

    /**
     * Returns null when there is no current archive, otherwise a snapshot keyed by the archive id,
     * with "local" for a null or blank server id and the present instant when no start time was
     * recorded.
     */
    private RecordingSession snapshotRecordingSession() {
        RecordingCoordinator currentCoordinator = coordinator;
        RecordingScope scope = currentCoordinator == null ? null : currentCoordinator.currentScope();
        java.util.UUID archiveId = scope == null ? null : scope.archiveId();
        if (archiveId == null) {
            return null;
        }
        java.time.Instant startedAt = recordingStartedAt;
        String server = statusServerId;
        return new RecordingSessionSnapshot(
                archiveId.toString(),
                (server == null || server.trim().isEmpty()) ? "local" : server,
                null,
                startedAt == null ? java.time.Instant.now() : startedAt);
    }

    /**
     * Tries three ways to get the chunk in order, moving on when a call throws: the async call
     * with a false argument, the async call without it, then a synchronous load wrapped in a
     * completed future.
     */
    private static CompletableFuture<Chunk> requestArenaChunkAsync(World world, int chunkX, int chunkZ) {
        try {
            // A null return here is passed back to the caller, which treats it as a failure,
            // rather than trying the next call.
            return world.getChunkAtAsync(chunkX, chunkZ, false);
        } catch (Throwable t) {
            ErrorLog.report("ModernRecorderRuntime#requestArenaChunkAsync(boolean)", t);
        }
        try {
            return world.getChunkAtAsync(chunkX, chunkZ);
        } catch (Throwable t) {
            ErrorLog.report("ModernRecorderRuntime#requestArenaChunkAsync(async)", t);
        }
        try {
            return CompletableFuture.completedFuture(world.getChunkAt(chunkX, chunkZ));
        } catch (Throwable t) {
            ErrorLog.report("ModernRecorderRuntime#requestArenaChunkAsync(sync)", t);
            // When even the synchronous load throws, a future that failed with that exception is
            // returned instead of throwing, so callers handle it in their completion step.
            CompletableFuture<Chunk> failed = new CompletableFuture<>();
            failed.completeExceptionally(t);
            return failed;
        }
    }

    /**
     * Hashes the UTF-8 bytes of text with SHA-256 and returns 64 lowercase hex characters.
     */
    private static String sha256Hex(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The %02x format pads each byte to two digits, so a byte of 10 becomes "0a" and
                // the output length stays fixed.
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one for callers.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
