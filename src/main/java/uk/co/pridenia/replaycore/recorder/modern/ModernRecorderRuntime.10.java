package uk.co.pridenia.replaycore.recorder.modern;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.internal.modern.EntityStore;
import uk.co.pridenia.replaycore.internal.modern.ExternalSubjectRuntime;
import uk.co.pridenia.replaycore.internal.modern.ReplayWorld;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession2;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.RecordingSessionSnapshot;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.modern.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.modern.replays.ReplaysCommandHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * The {@link RecorderRuntime} for modern (1.13 and later) servers.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    /**
     * Labels longer than this are replaced by the fallback rather than shortened.
     */
    private static final int MAX_LABEL_LENGTH = 128;

    private final JavaPlugin plugin;
    private volatile boolean active;

    private volatile Map<String, Object> configSnapshot = Collections.emptyMap();

    private ExecutorService executor;
    private RotatingCaptureCoordinator clipJobQueue;
    private ModernBlockChangeListener blockChangeListener;
    /** Region scheduler used by the Folia extra-world dispatcher. */
    private TaskScheduler foliaScheduler;
    /** Fallback tick returned when the server tick cannot be read. */
    private volatile long lastSnapshotTime;

    /**
     * {@link SessionRunner} adapter that forwards to {@code finaliseSession} with the flag
     * set to {@code false}.
     */
    private final class ActivityGateRequest implements SessionRunner {
        @Override
        public boolean submit(RecordingSession2 session, Runnable cleanup) {
            return finaliseSession(session, false, cleanup);
        }
    }

    private ReplaysCommandHandler replaysService;
    private ModernReplaysGuiHandler replaysGui;

    private ClipCommandCore clipCommand;
    private ClipJobQueue clipJobs;
    private ClipMarkerRegistry clipMarkers;
    private TickWallIndex tickWallIndex;
    private ClipCooldowns clipCooldowns;

    private final ConcurrentHashMap<UUID, Long> joinTimes =
            new ConcurrentHashMap<>();

    /** Notified of archive rotations in {@link #runCheckingRotation}. */
    private EntityStore archiveFinaliser;

    private ExternalSubjectRuntime eventSink;

    /**
     * Sum of the tick spans of all rotated-out segments. Added to the live recorder's own
     * tick so the sequence clock stays monotonic across rotations.
     */
    private final AtomicLong sequenceCounter = new AtomicLong();

    /** Re-entrancy guard so the rotation check in {@link #runGuarded} does not recurse. */
    private final ThreadLocal<Boolean> reentrancyFlag = new ThreadLocal<>();

    private volatile Instant startedAt;
    private String cacheLabel = "unknown";

    private static String sanitiseIdentifier(String value, String fallback) {
        if (value == null) return fallback;
        String clean = value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        // Disallowed characters become underscores, and the result is not truncated. "my server!"
        // becomes "my_server_", while a blank value or one longer than 128 characters returns the
        // fallback.
        return (clean.isEmpty() || clean.length() > MAX_LABEL_LENGTH) ? fallback : clean;
    }

    private String resolvePluginVersion() {
        try {
            // Throwable is caught, not only Exception, so linkage errors from this accessor also
            // fall through to the plugin description.
            String version = getPluginMeta().getVersion();
            if (version != null && !version.trim().isEmpty()) return version;
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#resolvePluginVersion(getPluginMeta)", t);
        }
        try {
            String version = plugin.getDescription().getVersion();
            // A null or blank version becomes "unknown", so this method never returns null.
            return version == null || version.trim().isEmpty() ? "unknown" : version;
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#resolvePluginVersion(getDescription)", t);
            return "unknown";
        }
    }

    private String resolveMinecraftVersion() {
        try {
            String version = getServer().getMinecraftVersion();
            if (version != null && !version.trim().isEmpty()) return version;
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#resolveMinecraftVersion(getMinecraftVersion)", t);
        }
        try {
            // The Bukkit version string may carry a build suffix, which protocolVersionOf strips.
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
        int dash = v.indexOf('-');
        // Only a dash after the first character cuts the string. "1.20.4-R0.1-SNAPSHOT" becomes
        // "1.20.4" and maps to 765.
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
            // The prefixes are checked in order, and each maps to the highest listed patch of that
            // minor version, so "1.21.10" gives 772. Versions that match no prefix return 0.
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
            return getServer().getCurrentTick();
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#resolveCurrentTick", t);
            // If the server tick cannot be read, the stored fallback is returned instead of
            // throwing.
            return lastSnapshotTime;
        }
    }

    /**
     * Runs {@code body}; when a recorder rotation happens during it, the segment boundary is
     * recorded (see {@link #runCheckingRotation}). Nested calls run the body directly.
     */
    private void runGuarded(Runnable body) {
        // The fields are read once into locals, so the null check and the rotation check use the
        // same objects. If either is missing, the body runs with no rotation tracking.
        EntityStore archive = archiveFinaliser;
        RotatingCaptureCoordinator recorderHost = clipJobQueue;
        if (archive == null || recorderHost == null) { body.run(); return; }
        // The flag is per thread, so a nested call on the same thread runs its body directly. The
        // outer call does the before/after comparison, so one rotation is counted once.
        if (Boolean.TRUE.equals(reentrancyFlag.get())) { body.run(); return; }
        reentrancyFlag.set(Boolean.TRUE);
        try {
            runCheckingRotation(archive, recorderHost, body);
        } finally {
            // The flag is removed, not set to false, so no value lingers on pooled threads. This
            // also runs when the body throws.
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
        // A rotation is counted only when a session existed both before and after the body and the
        // two UUIDs differ. Starting from no session, or stopping to no session, is not treated as
        // a segment boundary.
        if (beforeId == null || afterId == null || beforeId.equals(afterId)) return;

        // The old recorder is still readable after the swap, so its tick is the span of the
        // segment that just closed. If it stopped at tick 600, the counter grows by 600 and 599 is
        // reported as the last tick of that segment. The subtraction is clamped so an empty
        // segment reports 0, not -1.
        long finalTick = before.currentTick();
        long maxFact = Math.max(0L, finalTick - 1L);
        sequenceCounter.addAndGet(finalTick);
        ExternalSubjectRuntime keyframe = eventSink;
        if (keyframe != null) {
            // The keyframe goes to the new recorder at its own current tick, so the new segment
            // starts with the external subject's state. A rejected keyframe is only logged and
            // does not undo the rotation.
            ExternalSubjectPublishResult keyframeResult = keyframe.resyncSink(
                    afterRecorder.createPublisher(), afterRecorder.currentTick());
            if (keyframeResult != ExternalSubjectPublishResult.ACCEPTED) {
                getSlf4jLogger().warn(
                        "ReplayCore external-subject seam keyframe was not accepted: {}",
                        keyframeResult);
            }
        }
        // Only RuntimeException is caught here. A failed scope notification is logged while the
        // recording keeps going on the new segment.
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
        ExternalSubjectRuntime seam = eventSink;
        if (seam != null) seam.flushPendingResync();
    }

    private long sequenceTicks() {
        RotatingCaptureCoordinator host = clipJobQueue;
        SessionRecorder live = host == null ? null : host.getSession();
        long current = live == null ? 0L : live.currentTick();
        // The total is the sum of rotated-out spans plus the live tick. With segments of 600 and
        // 400 ticks rotated out and the live recorder at 50, this returns 1050.
        return sequenceCounter.get() + current;
    }

    private String currentSessionUuidText() {
        RotatingCaptureCoordinator host = clipJobQueue;
        SessionRecorder live = host == null ? null : host.getSession();
        UUID id = live == null ? null : live.sessionUuid();
        // With no live session this returns an empty string, not null.
        return id == null ? "" : id.toString();
    }

    private long currentTickOrZero() {
        RotatingCaptureCoordinator host = clipJobQueue;
        SessionRecorder live = host == null ? null : host.getSession();
        // This is the live segment's tick only, without the rotated-out spans that sequenceTicks
        // adds.
        return live == null ? 0L : live.currentTick();
    }

    private Long elapsedTime() {
        RotatingCaptureCoordinator host = clipJobQueue;
        // This returns null when there is no host, which callers can tell apart from an elapsed
        // time of 0.
        return host == null ? null : Long.valueOf(host.getElapsedTime());
    }

    /** Snapshot of the live recording session, or {@code null} when none is active. */
    private RecordingSession recordingSessionSnapshot() {
        RotatingCaptureCoordinator host = clipJobQueue;
        SessionRecorder live = (host == null) ? null : host.getSession();
        UUID sessionId = (live == null) ? null : live.sessionUuid();
        if (sessionId == null) return null;
        // The volatile field is copied once, so the null check and the value used match. A missing
        // start time becomes the current instant.
        Instant startedAt = this.startedAt;
        // A null or blank label is reported as "local".
        String serverName = (cacheLabel == null || cacheLabel.trim().isEmpty()) ? "local" : cacheLabel;
        return new RecordingSessionSnapshot(
                sessionId.toString(), serverName, null, startedAt == null ? Instant.now() : startedAt);
    }

    private static CompletableFuture<Chunk> requestArenaChunkAsync(
            World arenaWorld, int chunkX, int chunkZ) {
        // The three-argument overload is tried first, with chunk generation disabled. If that call
        // throws, the two-argument async call is tried next, then a synchronous getChunkAt. A
        // failure of the synchronous call comes back as an exceptionally completed future instead
        // of being thrown.
        try {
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
        // The plugin and scheduler are captured when the dispatcher is built, so later field
        // changes do not reach it. A null scheduler makes runForRegion throw, which the catch
        // below reports as a null chunk.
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
            // A null future is handled like a failed load: the callback gets null.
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
                    // Capture runs on the region that owns the chunk, not on the thread that
                    // completed the load future.
                    sched.runForRegion(pinPlugin, world, chunkX, chunkZ, () -> {
                        ReplayWorld.ChunkData snapshot = null;
                        try {
                            snapshot = ModernChunkCapture.captureReplayChunk(chunk, chunkX, chunkZ, getJavaLogger());
                        } catch (Throwable captureFailure) {
                            CaptureErrorLog.logError("ModernRecorderRuntime#foliaExtraWorldDispatcher(serialise)", captureFailure);
                        }
                        // The callback runs even when capture threw, with a null snapshot.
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
        final ExecutorService serialiser = executor;
        return (worldName, chunkX, chunkZ, callback) -> {
            Server server = getServer();
            World world = server.getWorld(worldName);
            if (world == null) { callback.accept(worldName, chunkX, chunkZ, null); return; }
            // An already loaded chunk is captured straight away without going through an async
            // load request.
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
            // Only the serialisation step may move to the executor; the snapshot itself is always
            // taken on the calling thread.
            captured = ModernChunkCapture.snapshotChunk(chunk, chunkX, chunkZ, getJavaLogger());
        } catch (Throwable captureFailure) {
            CaptureErrorLog.logError("ModernRecorderRuntime#bukkitExtraWorldDispatcher(capture)", captureFailure);
            callback.accept(worldName, chunkX, chunkZ, null);
            return;
        }
        if (captured == null) { callback.accept(worldName, chunkX, chunkZ, null); return; }
        // A null or shut-down executor means serialisation runs inline on the current thread. The
        // shutdown check can race with a shutdown, so a rejected submit below also falls back to
        // inline serialisation.
        if (serialiser != null && !serialiser.isShutdown()) {
            try {
                serialiser.execute(() ->
                        callback.accept(worldName, chunkX, chunkZ, serialiseCaptured(captured)));
            } catch (RuntimeException rejected) {
                callback.accept(worldName, chunkX, chunkZ, serialiseCaptured(captured));
            }
        } else {
            callback.accept(worldName, chunkX, chunkZ, serialiseCaptured(captured));
        }
    }

    private ReplayWorld.ChunkData serialiseCaptured(ModernChunkCapture.CapturedChunk captured) {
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
            // Formatting a byte with %02x gives two lowercase digits even for negative bytes; -1
            // becomes "ff". The result is always 64 characters.
            for (byte b : hash) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException sha256Unavailable) {
            // Every Java platform must provide SHA-256, so this branch only guards the checked
            // exception.
            throw new IllegalStateException("SHA-256 unavailable", sha256Unavailable);
        }
    }

}
