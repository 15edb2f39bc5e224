package uk.co.pridenia.replaycore.recorder.legacy;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.internal.legacy.ArchivePlayer;
import uk.co.pridenia.replaycore.internal.legacy.AuditLogger;
import uk.co.pridenia.replaycore.internal.legacy.BlockChange;
import uk.co.pridenia.replaycore.internal.legacy.BlockChangeSet;
import uk.co.pridenia.replaycore.internal.legacy.CombatStateDetector;
import uk.co.pridenia.replaycore.internal.legacy.EntityRecord;
import uk.co.pridenia.replaycore.internal.legacy.ExternalSubjectPublisher;
import uk.co.pridenia.replaycore.internal.legacy.IntCallback;
import uk.co.pridenia.replaycore.internal.legacy.Keyframe;
import uk.co.pridenia.replaycore.internal.legacy.ParticleRecord;
import uk.co.pridenia.replaycore.internal.legacy.Recorder;
import uk.co.pridenia.replaycore.internal.legacy.RecorderStatistics;
import uk.co.pridenia.replaycore.internal.legacy.RecordingBuffer;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeader;
import uk.co.pridenia.replaycore.internal.legacy.TickFrame;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeaderSource;
import uk.co.pridenia.replaycore.internal.legacy.WorldState;
import uk.co.pridenia.replaycore.internal.legacy.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;

/**
 * The active session state for one recording: the write-ahead-log writer, a bounded pool of
 * deduplicated payload slots, the per-tick block-change drain, the bookmark queue and the periodic
 * keyframe capture. Block changes arrive through {@link #recordEvent(BlockChange)} and are written
 * with the next captured tick.
 *
 * <p>Every tick, event and payload is appended through the session's {@link RecordingBuffer}.
 * Finalisation hands the (possibly enriched) snapshot to the writer, which writes the archive.
 */
final class RecordingSession implements Recorder,
        uk.co.pridenia.replaycore.internal.legacy.RecordingSession, ChunkSink {

    /** Ticks between keyframes (600 ticks = 30 seconds at 50 ms per tick). */
    private static final int TICKS_PER_CHECKPOINT = 600;

    /** Number of pooled payload slots. */
    private static final int INITIAL_SLOTS = 2048;

    /** Byte capacity of each pooled slot buffer; longer payloads are truncated to it. */
    private static final int INITIAL_SLOT_BYTES = 1024;

    /** Capacity of the per-tick bookmark queue; bookmarks beyond it are rejected. */
    private static final int INITIAL_BOOKMARK_SLOTS = 32;

    /** The immutable world snapshot being recorded. */
    private volatile ReplayHeaderSource snapshot;

    /** Write-ahead log that opens the session's writer; the default instance is used when unset. */
    private WriteAheadLog wal;

    /** Writer for this session, opened when the session starts. */
    private RecordingBuffer writer;

    /** Optional chunk collector fed with each tick's objects; its chunks are merged in at finalisation. */
    private ChunkSnapshotCollector listener;

    public ExternalSubjectPublisher getPublisher() {
        return items -> {
            // The writer is read once, so the null check and the publish call use the same
            // reference. Before the first writeData the result is CLOSED.
            RecordingBuffer current = writer;
            return current == null ? ExternalSubjectPublishResult.CLOSED : current.publishExternal(items);
        };
    }

    /** Observers invoked on every keyframe tick. */
    private List<IntCallback> tickListeners = Collections.emptyList();

    /** Optional capture of additional worlds (null when not configured). */
    private ExtraWorldCapture filter;

    /** Collector that block changes are added to from any thread until the next tick drains them. */
    private volatile BlockChangeSet eventCollector;

    /**
     * The block changes drained from {@link #eventCollector} each tick, cleared and refilled by a
     * single {@link BlockChangeSet#drainTo} call and then written to the WAL; the list is reused.
     */
    private final ArrayList<BlockChange> pendingEvents = new ArrayList<BlockChange>(1024);

    /** Pooled dedup slots for listener payloads. */
    private PayloadSlot[] payloadSlots;

    /** Number of slots currently holding a payload for the flush tick. */
    private int slotCount;

    /**
     * Per-type-id weight multiplier (indexed by the low byte of the type id). Starts at {@code 1}; a
     * payload that cannot get a slot has its weight decayed, and a payload that lands resets it to 1.
     */
    private final int[] slotWeights = new int[256];

    /** Whole ticks captured so far; also drives the keyframe cadence. */
    private int tickCount = 0;

    /** Optional writer of the tick-to-wall-clock index; records one entry per tick. */
    private TickWallIndex tickWallIndex;

    /** Offset added to local ticks when recording them into {@link #tickWallIndex}. */
    private long tickOffset;

    /** Whether the recording pipeline is actively processing ticks. */
    private volatile boolean active = false;

    /** Sink for lifecycle audit records. */
    private AuditLogger auditLogger = AuditLogger.NOOP;

    /** Counter for tick failures and shed block changes. */
    private final RecorderStatistics auditSink = new RecorderStatistics();

    /**
     * Bookmark queue. {@link #addBookmark} appends and {@link #flushBookmarks} drains it onto the
     * next captured tick; both run under this session's monitor. When full, {@code addBookmark}
     * rejects the bookmark.
     */
    private IntegrationBookmark[] bookmarks;

    /** Number of bookmarks currently queued. */
    private int bookmarkCount;

    /** Reused buffer for one bookmark payload. */
    private final StringBuilder bookmarkPayload = new StringBuilder(192);

    /** Grown per-bookmark UTF-8 payload scratch buffer handed to the WAL as one whole record. */
    private byte[] payloadBytes = new byte[INITIAL_SLOT_BYTES];

    /** Epoch-millis when this session started capturing. */
    private long startTimeMillis;

    /** Peak number of captured objects seen in a single tick. */
    private int maxPlayerCount;

    /** Display names keyed by UUID of every captured object (insertion-ordered). */
    private final LinkedHashMap<UUID, String> playerNames = new LinkedHashMap<UUID, String>();

    /** Optional combat activity gate consulted when the slot pool is full. */
    private CombatStateDetector tickGate;

    /**
     * Latest world-environment reading, set via {@link #setPendingState} and read by each tick and
     * keyframe. {@code null} until the first reading arrives.
     */
    private WorldState pendingState;

    /**
     * Last environment state recorded, used to compute per-tick deltas. Reset to
     * {@link WorldState#ABSENT} when a session starts.
     */
    private WorldState lastState = WorldState.ABSENT;

    /**
     * Attaches the shared audit logger for this recording.
     *
     * @param auditLogger the logger to record audit events against
     * @throws IllegalArgumentException if {@code auditLogger} is {@code null}
     */
    @Override
    public void attachAuditLogger(AuditLogger auditLogger) {
        if (auditLogger == null) {
            throw new IllegalArgumentException("auditLogger must not be null");
        }
        this.auditLogger = auditLogger;
    }

    /** Installs the combat activity gate used for capture decisions. */
    synchronized void setTickGate(CombatStateDetector tickGate) {
        this.tickGate = tickGate;
    }

    /** Installs the chunk collector. */
    void setListener(final ChunkSnapshotCollector listener) {
        this.listener = listener;
    }

    /** Installs the optional additional-world capture. */
    void setFilter(final ExtraWorldCapture filter) {
        this.filter = filter;
    }

    /** Installs the per-keyframe observers. */
    void setTickListeners(final List<IntCallback> listeners) {
        // A null list becomes the empty list, so notification needs no null check. The given list
        // is kept by reference, not copied.
        this.tickListeners = listeners == null ? Collections.<IntCallback>emptyList() : listeners;
    }

    /** Whether {@code chunkX}/{@code chunkZ} lies inside the optional capture region of {@code worldName}. */
    boolean matchesFilter(final String worldName, final int chunkX, final int chunkZ) {
        return filter != null && filter.isWithinCapture(worldName, chunkX, chunkZ);
    }

    /** Attaches the write-ahead log before the session starts. */
    void setWal(final WriteAheadLog wal) {
        if (wal == null) {
            throw new IllegalArgumentException("walService must not be null");
        }
        this.wal = wal;
    }

    /** The active combat gate, or {@code null} when combat gating is disabled. */
    synchronized CombatStateDetector getTickGate() {
        return tickGate;
    }

    /** Stores the latest environment reading for the next tick to carry. */
    void setPendingState(final WorldState state) {
        this.pendingState = state;
    }

    /** The cumulative last-recorded environment state used by delta decisions. */
    WorldState getLastState() {
        return lastState;
    }

    /**
     * Begins the session: opens the writer, resets all per-session state, appends the snapshot and
     * emits a start audit record.
     *
     * @param data the immutable world snapshot to record
     * @throws IOException              if the write-ahead log cannot be created or written
     * @throws IllegalStateException    if this session is already recording
     */
    @Override
    public void writeData(final ReplayHeaderSource data) throws IOException {
        if (active) {
            throw new IllegalStateException("session already started");
        }
        snapshot = data;
        // The writer is opened before any other state is reset. If beginSession throws, the
        // session stays inactive and only snapshot has been replaced.
        writer = (wal != null ? wal : WriteAheadLog.defaultInstance()).beginSession(data.getMetadata().getReplayId());
        eventCollector = new BlockChangeSet();
        pendingEvents.clear();
        // The slot pool and bookmark queue are allocated once and reused by later sessions on this
        // instance; only their counts are reset.
        if (payloadSlots == null) {
            payloadSlots = allocateSlots(INITIAL_SLOTS, INITIAL_SLOT_BYTES);
        }
        slotCount = 0;
        if (bookmarks == null) {
            bookmarks = new IntegrationBookmark[INITIAL_BOOKMARK_SLOTS];
        }
        bookmarkCount = 0;
        startTimeMillis = System.currentTimeMillis();
        maxPlayerCount = 0;
        playerNames.clear();
        // Multipliers restart at 1 for every session, so decay from an earlier recording does not
        // carry over.
        for (int i = 0; i < slotWeights.length; i++) {
            slotWeights[i] = 1;
        }
        if (tickGate != null) {
            tickGate.reset();
        }
        lastState = WorldState.ABSENT;
        pendingState = null;
        tickCount = 0;
        final ReplayHeader header = data.getMetadata();
        AuditLogger.warnIfUnconfigured(auditLogger, header.getReplayId());
        // The snapshot is the first record appended. active is set only after the append succeeds,
        // so an append failure leaves the session inactive.
        writer.append(data);
        active = true;
        auditLogger.recordEvent(header.getReplayId(), header.getTenantId(), header.getServerName(),
                System.currentTimeMillis());
    }

    /** Replaces the current snapshot while the session is active; ignored otherwise or for {@code null}. */
    public void refreshSnapshot(final ReplayHeaderSource metadataSnapshot) {
        if (metadataSnapshot == null || !active) {
            return;
        }
        snapshot = metadataSnapshot;
    }

    /**
     * Collects a block change to be stored in the next captured tick frame. Ignored when the
     * session is not active.
     *
     * @param event the block state change
     */
    void recordEvent(final BlockChange event) {
        // This check also guards eventCollector, which is null until the first writeData.
        if (!active) {
            return;
        }
        final BlockChangeSet collector = eventCollector;
        if (collector == null) {
            return;
        }
        collector.add(event);
    }

    /**
     * Collects one payload into the pooled slot buffer for the current tick. When the pool is full
     * the payload either replaces the lowest-weighted evictable slot or is dropped, in which case its
     * type's weight is decayed. Synchronized together with {@link #flushSlots} so slots are never
     * filled while they are being written.
     *
     * @param typeId  the payload's type identifier
     * @param kind    the payload kind stored alongside it
     * @param payload the payload bytes
     * @param length  the number of bytes of {@code payload} to keep
     */
    @Override
    public synchronized void accept(final int typeId, final int kind, final byte[] payload, final int length) {
        if (!active || payload == null || payloadSlots == null) {
            return;
        }
        // The weight is taken before the multiplier is reset below, so the stamp stored with the
        // payload reflects any decay its type has built up so far.
        final int weight = scaledWeight(typeId);

        final int interval = CaptureIntervals.intervalForType(typeId);

        if (tickGate != null) {
            // The gate sees every offered payload, including ones dropped later, so its view of
            // activity does not depend on whether slots are free.
            tickGate.recordEvent(interval, tickCount);
        }

        if (slotCount >= payloadSlots.length) {
            // Gating applies only when the pool is full and a gate is installed. A non-combat
            // payload whose interval is below the gate's importance floor is dropped without
            // trying to evict anything.
            final boolean gated = tickGate != null
                    && !tickGate.isCombatTrigger(interval, tickCount)
                    && interval < tickGate.importanceFloor(tickCount);
            if (gated) {
                decayWeight(typeId);
                return;
            }
            final int evict = findEvictableSlot();
            // A slot is replaced only when its stamp is strictly below the incoming weight. On a
            // tie the payload already held wins, and the newcomer's type is decayed instead. A
            // result of -1 means every occupied slot belongs to a type that is a combat trigger at
            // this tick.
            if (evict < 0 || payloadSlots[evict].stamp >= weight) {
                decayWeight(typeId);
                return;
            }
            // The evicted slot's tick field holds its type id, so it is that type's multiplier
            // that decays.
            decayWeight(payloadSlots[evict].tick);
            payloadSlots[evict].fill(typeId, kind, payload, length, weight);
            slotWeights[typeId & 0xFF] = 1; // the sampled-in payload keeps full local resolution
            return;
        }
        payloadSlots[slotCount++].fill(typeId, kind, payload, length, weight);
        slotWeights[typeId & 0xFF] = 1; // a landed payload keeps full local resolution
    }

    /**
     * Queues an integration bookmark; it is written onto the next captured tick.
     *
     * @param bookmark the bookmark to queue
     * @return {@code false} if the session is inactive, the bookmark is {@code null} or the queue is full
     */
    synchronized boolean addBookmark(final IntegrationBookmark bookmark) {
        if (!active || bookmark == null || bookmarks == null) {
            return false;
        }
        // At most 32 bookmarks are held between flushes; extras are refused, not queued.
        if (bookmarkCount >= bookmarks.length) {
            return false;
        }
        bookmarks[bookmarkCount++] = bookmark;
        return true;
    }

    /**
     * Writes one tick. A failure while writing is counted rather than propagated, and the tick
     * counter advances either way.
     */
    void recordTick(final List<ParticleRecord> objects, final List<EntityRecord> entities) {
        if (!active) {
            return;
        }
        try {
            writeTick(objects, entities);
        } catch (final Throwable e) {
            // Any Throwable, Errors included, is counted against the session id and swallowed, so
            // one bad tick does not stop capture.
            auditSink.recordTickFailure(getSessionId(), e);
        }
        // Advancing even after a failure keeps tick numbers and keyframe cadence tied to elapsed
        // ticks. A failed tick number may be missing or only partly written.
        tickCount++;
    }

    /** Builds and stores the tick frame, dispatches the periodic listeners, and writes any keyframe. */
    private void writeTick(final List<ParticleRecord> objects, final List<EntityRecord> entities) {
        if (listener != null) {
            listener.captureNearEntities(objects);
        }

        if (filter != null) {
            filter.scanPlayers(objects);
        }

        pendingEvents.clear();
        // Changes added by other threads after this drain wait for the next tick.
        eventCollector.drainTo(pendingEvents);
        // Shed the tick's block changes when the writer is backed up.
        if (!pendingEvents.isEmpty() && writer.pendingBytes() >= 134217728L
                && writer.hasPressure(40)) {
            // Both conditions must hold: the writer has at least 134217728 bytes (128 MiB)
            // pending, and hasPressure(40) is true. The dropped changes are only counted, never
            // written.
            auditSink.recordBlockCapShed(getSessionId(), pendingEvents.size());
            pendingEvents.clear();
        }
        // One timestamp is shared by the tick frame, the wall-clock index entry and any keyframe
        // of this tick.
        final long tickTimestamp = System.currentTimeMillis();
        // pendingState is not cleared after use. The same reading is offered every tick and
        // produces a null delta until it changes.
        final WorldState envelope = computeDelta(pendingState);
        // The tick frame is appended before the payload and bookmark frames stamped with the same
        // tick, and before that tick's keyframe.
        writer.append(tickCount, tickTimestamp, objects, entities, pendingEvents, envelope);
        if (tickWallIndex != null) {
            tickWallIndex.record(tickOffset + tickCount, tickTimestamp);
        }
        rememberPlayers(objects);
        // tickCount starts at 0 and only advances after this method returns. The very first tick
        // is therefore a keyframe, followed by ticks 600, 1200 and so on.
        final boolean checkpoint = tickCount % TICKS_PER_CHECKPOINT == 0;
        if (checkpoint) {
            // Keyframe observers run before the slots are flushed and before the keyframe is
            // written.
            notifyTickListeners(tickCount);
        }
        flushSlots(tickCount);
        flushBookmarks(tickCount);
        if (checkpoint) {
            // The keyframe carries the full merged environment state, or null when no reading exists.
            final WorldState frame = takeCheckpoint();
            // The object and entity lists are copied, so the keyframe does not share the caller's
            // lists.
            final Keyframe keyframe = new Keyframe(tickCount, tickTimestamp,
                    new ArrayList<ParticleRecord>(objects), new ArrayList<EntityRecord>(entities), frame);
            writer.append(keyframe);
        }
    }

    /**
     * Dispatches the keyframe observers. A failing observer must not block capture, so each call is
     * contained; failures are counted rather than logged.
     *
     * @param tickIndex the current tick
     */
    private void notifyTickListeners(final int tickIndex) {
        // The field is read once, so a concurrent setTickListeners does not swap the list
        // mid-loop.
        final List<IntCallback> current = tickListeners;
        for (int i = 0, n = current.size(); i < n; i++) {
            try {
                current.get(i).invoke(tickIndex);
            } catch (Throwable failure) {
                auditSink.recordTickFailure(getSessionId(), failure);
            }
        }
    }

    /**
     * Computes the environment delta for the current tick: only fields that are present and differ
     * from {@link #lastState} are carried; {@code null} when nothing changed. Merges the reading into
     * {@link #lastState}.
     */
    private WorldState computeDelta(final WorldState state) {
        if (state == null || !state.isPresent()) {
            return null;
        }
        final WorldState last = lastState;
        // In the delta, -1 marks an absent int field and null marks absent text. A present field
        // equal to the baseline is left out too. Example: a baseline of time 6000 and weather 0,
        // with a reading of time 6000 and weather 1, gives a delta of (-1, 1, null).
        final int timeOfDay = state.hasTimeOfDay() && state.getTimeOfDay() != last.getTimeOfDay()
                ? state.getTimeOfDay() : -1;
        final int weather = state.hasWeather() && state.getWeather() != last.getWeather()
                ? state.getWeather() : -1;
        final String text = state.hasText() && !state.getText().equals(last.getText())
                ? state.getText() : null;
        // The baseline advances even when the returned delta is null.
        lastState = mergeState(last, state);
        return (timeOfDay == -1 && weather == -1 && text == null)
                ? null : new WorldState(timeOfDay, weather, text);
    }

    /**
     * Returns the full merged state for the upcoming keyframe and stores it as the delta baseline.
     * The checkpoint is null when no present reading is pending.
     */
    private WorldState takeCheckpoint() {
        final WorldState pending = pendingState;
        if (pending == null || !pending.isPresent()) {
            return null;
        }
        final WorldState baseline = lastState;
        // computeDelta already merged this same reading into lastState earlier in the tick, so
        // merging again yields the same fields. The keyframe therefore carries the full
        // accumulated state rather than a delta.
        final WorldState merged = mergeState(baseline, pending);
        lastState = merged;
        return merged;
    }

    /**
     * Overlays the present fields of {@code current} onto {@code real}, keeping the value from
     * {@code real} for any field {@code current} does not carry.
     */
    private static WorldState mergeState(final WorldState real, final WorldState current) {
        final int timeOfDay = current.hasTimeOfDay() ? current.getTimeOfDay() : real.getTimeOfDay();
        final int weather = current.hasWeather() ? current.getWeather() : real.getWeather();
        final String text = current.hasText() ? current.getText() : real.getText();
        return new WorldState(timeOfDay, weather, text);
    }

    /** Writes a tick frame through the writer while the session is active. */
    @Override
    public void applyMetadata(final TickFrame frame) {
        if (!active) {
            return;
        }
        writer.append(frame);
    }

    /** Writes a keyframe through the writer while the session is active. */
    @Override
    public void applyIndex(final Keyframe keyframe) {
        if (!active) {
            return;
        }
        writer.append(keyframe);
    }

    /**
     * Stops the session and finalises it into {@code sink}: flushes any remaining block changes as
     * one more tick frame, flushes queued payloads and bookmarks, merges in collected chunks and
     * extra worlds, and has the writer write the archive. Emits the summary and end audit records.
     *
     * @param sink the stream to write the binary {@code .replaycore} archive to
     * @throws IOException           if the archive cannot be assembled or written to {@code sink}
     * @throws IllegalStateException if the session is not currently recording
     */
    @Override
    public void writeTo(final OutputStream sink) throws IOException {
        if (!active) {
            throw new IllegalStateException("session is not active");
        }
        // Clearing active first makes recordEvent, accept and addBookmark ignore further input
        // while the remaining data is flushed.
        active = false;
        // tickCount already points past the last written tick, so this is the last tick's number.
        // For example, it is 2 after ticks 0, 1 and 2, and 0 when no tick was captured.
        final int finalTickNumber = Math.max(0, tickCount - 1);

        // Flush the final sub-boundary tick's block changes (if any) into one more tick frame.
        pendingEvents.clear();
        eventCollector.drainTo(pendingEvents);
        if (!pendingEvents.isEmpty() && writer.pendingBytes() >= 134217728L
                && writer.hasPressure(40)) {
            auditSink.recordBlockCapShed(getSessionId(), pendingEvents.size());
            pendingEvents.clear();
        }
        // Leftover block changes get their own frame with empty object and entity lists. It reuses
        // the last tick's number, so that number can appear in two frames.
        if (!pendingEvents.isEmpty()) {
            final TickFrame finalTick = new TickFrame(finalTickNumber, System.currentTimeMillis(),
                    Collections.<ParticleRecord>emptyList(), Collections.<EntityRecord>emptyList(),
                    new ArrayList<BlockChange>(pendingEvents));
            writer.append(finalTick);
        }
        flushSlots(finalTickNumber);
        flushBookmarks(finalTickNumber);

        final ReplayHeader metadata = snapshot.getMetadata();
        ReplayHeaderSource finalSnapshot = snapshot;
        if (listener != null) {
            // Chunks already in the snapshot win over collected chunks with the same coordinates.
            finalSnapshot = finalSnapshot.withChunks(
                    mergeDistinct(finalSnapshot.getChunks(), listener.finish()));
        }
        if (filter != null) {
            finalSnapshot = finalSnapshot.withExtraWorlds(filter.finish());
        }
        // The archive is written from finalSnapshot; the snapshot field itself is not replaced.
        writer.writeTo(sink, finalSnapshot);
        auditSink.reportSummary(auditLogger, metadata.getReplayId(), metadata.getTenantId());
        auditLogger.recordTime(metadata.getReplayId(), metadata.getTenantId(),
                System.currentTimeMillis());
    }

    @Override
    public void start() {
        // Passes true, so the writer is discarded and the marker reads "abort called".
        close(true);
    }

    @Override
    public void discard() {
        // Passes false, so the writer is retained for recovery.
        close(false);
    }

    /**
     * Stops capture and releases every session-owned resource. When a snapshot is present, an audit
     * marker records whether the session was aborted ({@code normalStop}) or failed to finalise.
     */
    private void close(final boolean normalStop) {
        active = false;
        if (listener != null) {
            listener.abort();
        }
        if (filter != null) {
            filter.cancel();
        }
        if (snapshot != null) {
            final ReplayHeader metadata = snapshot.getMetadata();
            // Clearing the snapshot means the marker is written only on the first close after
            // writeData. A repeated close takes the else branch and writes none, and getSessionId
            // returns null from here on.
            snapshot = null;
            if (eventCollector != null) {
                eventCollector.clear();
            }
            pendingEvents.clear();
            discardSlots();
            discardBookmarks();
            closeWal(normalStop);
            auditLogger.recordMarker(metadata.getReplayId(), metadata.getTenantId(),
                    normalStop ? "abort called" : "finalisation failed; WAL retained for recovery",
                    System.currentTimeMillis());
        } else {
            if (eventCollector != null) {
                eventCollector.clear();
            }
            pendingEvents.clear();
            discardSlots();
            discardBookmarks();
            closeWal(normalStop);
        }
    }

    /**
     * Hands the writer back: {@link RecordingBuffer#discard()} when {@code normalStop} (an abort),
     * otherwise {@link RecordingBuffer#retainForRecovery()}, so a recording whose finalisation
     * failed stays in the WAL for crash recovery. Does nothing when no writer was opened.
     */
    private void closeWal(final boolean normalStop) {
        if (writer == null) {
            return;
        }
        if (normalStop) {
            writer.discard();
        } else {
            writer.retainForRecovery();
        }
    }

    @Override
    public boolean isRunning() {
        return active;
    }

    /** The replay id this session belongs to, or {@code null} when there is no snapshot. */
    UUID getSessionId() {
        return snapshot != null ? snapshot.getMetadata().getReplayId() : null;
    }

    /**
     * The weight of a payload: its type's interval scaled by the type's current weight multiplier.
     * Higher-weighted payloads win a full slot pool.
     */
    private int scaledWeight(final int typeId) {
        final int interval = CaptureIntervals.intervalForType(typeId);
        // Only the low byte indexes the multiplier. Type ids that differ only above bit 7 share
        // one multiplier, so 0x101 and 0x001 both use index 1. A negative id still lands in
        // 0..255.
        final int weight = slotWeights[typeId & 0xFF];
        // A multiplier of zero or below counts as 1, so a non-positive multiplier yields the bare
        // interval.
        return interval * (weight > 0 ? weight : 1);
    }

    /** Number of occupied slots whose type id equals {@code tick}. */
    synchronized int countPayloadsFor(final int tick) {
        if (payloadSlots == null) {
            return 0;
        }
        int used = 0;
        for (int i = 0; i < slotCount; i++) {
            // The tick parameter is compared against each slot's type id.
            if (payloadSlots[i].tick == tick) {
                used++;
            }
        }
        return used;
    }

    /** Reduces the weight multiplier of a type whose payload was dropped or evicted. */
    private void decayWeight(final int typeId) {
        final int slot = typeId & 0xFF;
        // The value returned by scaledRadius becomes the new multiplier. It stays until a payload
        // of this type lands and resets it to 1, or until the next session starts.
        slotWeights[slot] = CaptureIntervals.scaledRadius(slotWeights[slot]);
    }

    /** The lowest-weighted slot not protected by the combat gate, or -1 if there is none. */
    private int findEvictableSlot() {
        if (slotCount == 0) {
            return -1;
        }
        int victim = -1;
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < slotCount; i++) {
            // Slots whose type is a combat trigger at the current tick are never evicted.
            if (tickGate != null && tickGate.isCombatTrigger(CaptureIntervals.intervalForType(payloadSlots[i].tick), tickCount)) {
                continue;
            }
            // The first eligible slot is always taken. The strict comparison keeps the earliest
            // slot among equal stamps.
            if (victim < 0 || payloadSlots[i].stamp < lowest) {
                lowest = payloadSlots[i].stamp;
                victim = i;
            }
        }
        return victim;
    }

    /** Writes every occupied slot as a payload frame and resets the slots. */
    private synchronized void flushSlots(final int tick) {
        if (payloadSlots == null) {
            return;
        }
        for (int i = 0; i < slotCount; i++) {
            final PayloadSlot slot = payloadSlots[i];
            // slot.tick is the payload's type id. The frame itself is stamped with the flush tick.
            writer.append(tick, slot.tick, slot.kind, slot.buffer, slot.length);
            slot.clear();
        }
        slotCount = 0;
    }

    /** Resets every occupied slot without writing it. */
    private synchronized void discardSlots() {
        if (payloadSlots == null) {
            return;
        }
        for (int i = 0; i < slotCount; i++) {
            payloadSlots[i].clear();
        }
        slotCount = 0;
    }

    /**
     * Drains every queued bookmark, writing each as its own payload frame stamped with {@code tick}.
     * Each payload is UTF-8 encoded into a reused buffer that grows when needed.
     *
     * @param tick the tick the bookmarks are written with
     */
    private synchronized void flushBookmarks(final int tick) {
        if (bookmarks == null || bookmarkCount == 0) {
            return;
        }
        for (int i = 0; i < bookmarkCount; i++) {
            final IntegrationBookmark bookmark = bookmarks[i];
            // Each entry is nulled as it is taken, so the array does not keep written bookmarks
            // reachable.
            bookmarks[i] = null;
            if (bookmark != null) {
                bookmarkPayload.setLength(0);
                bookmark.appendPayloadTo(bookmarkPayload);
                // utf8Length must match encodeUtf8 exactly, because the buffer is sized from it
                // and encodeUtf8 does no bounds checks of its own.
                final int length = utf8Length(bookmarkPayload);
                if (length > payloadBytes.length) {
                    // The buffer grows to the exact length needed and never shrinks. It is
                    // replaced rather than copied, since none of its old contents are reused.
                    payloadBytes = new byte[length];
                }
                final int encoded = encodeUtf8(bookmarkPayload, payloadBytes);
                // Every bookmark is written with type id 63 and kind -1, each as its own frame.
                writer.append(tick, 63, -1, payloadBytes, encoded);
            }
        }
        bookmarkCount = 0;
    }

    /** Clears queued bookmarks without writing them. */
    private synchronized void discardBookmarks() {
        if (bookmarks == null) {
            return;
        }
        for (int i = 0; i < bookmarkCount; i++) {
            bookmarks[i] = null;
        }
        bookmarkCount = 0;
    }

    /**
     * Records the peak per-tick object count and each object's last seen name keyed by UUID, so
     * repeats across ticks collapse to one entry.
     */
    private void rememberPlayers(final List<ParticleRecord> objects) {
        if (objects == null) {
            return;
        }
        final int size = objects.size();
        // The peak uses the list size, which includes null entries skipped below.
        if (size > maxPlayerCount) {
            maxPlayerCount = size;
        }
        for (int i = 0; i < size; i++) {
            final ParticleRecord p = objects.get(i);
            if (p == null) {
                continue;
            }
            final UUID uuid = p.getUuid();
            if (uuid == null) {
                continue;
            }
            final String name = p.getName();
            // A null name is stored as "". A later tick overwrites the name but keeps the UUID's
            // original position in the map.
            playerNames.put(uuid, name == null ? "" : name);
        }
    }

    // ---------- Accessors ----------

    /** Elapsed recording time in milliseconds (50 ms per captured tick). */
    @Override
    public long getFirstTick() {
        // Example: 600 ticks gives 30000 ms.
        return Math.max(0L, tickCount * 50L);
    }

    /** The writer's pending byte count, or 0 when no writer has been opened. */
    @Override
    public long getLastTick() {
        return writer != null ? writer.pendingBytes() : 0L;
    }

    @Override
    public UUID getRecordingId() {
        return getSessionId();
    }

    /** Peak number of captured objects in one tick. */
    @Override
    public int getSegmentCount() {
        return maxPlayerCount;
    }

    @Override
    public List<ArchivePlayer> getEntries() {
        if (playerNames.isEmpty()) {
            return Collections.emptyList();
        }
        final List<ArchivePlayer> out = new ArrayList<ArchivePlayer>(playerNames.size());
        for (final Map.Entry<UUID, String> e : playerNames.entrySet()) {
            out.add(new ArchivePlayer(e.getKey(), e.getValue()));
        }
        return out;
    }

    /** Number of ticks captured so far. */
    @Override
    public long getSizeBytes() {
        return tickCount;
    }

    synchronized int getBookmarkCount() {
        return bookmarkCount;
    }

    @Override
    public void addListener(final ReplayHeader.ReplaySegment segment) {
        if (segment == null) {
            throw new IllegalArgumentException("segment must not be null");
        }
        if (snapshot == null) {
            throw new IllegalStateException("cannot tag a session with no snapshot");
        }
        final ReplayHeader header = snapshot.getMetadata().withSegment(segment);
        snapshot = snapshot.withMetadata(header);
        // Later wall-clock index entries use the segment's first tick plus the local tick, e.g.
        // 1200 + 5 = 1205.
        tickOffset = segment.getFirstTick();
    }

    @Override
    public void removeListener(final ReplayHeader.ReplaySegment segment) {
        if (snapshot == null) {
            throw new IllegalStateException("cannot restore a session with no snapshot");
        }
        final ReplayHeader header = segment != null
                ? snapshot.getMetadata().withSegment(segment)
                : snapshot.getMetadata().clearSegment();
        snapshot = snapshot.withMetadata(header);
        // A null segment clears the tag and resets the offset to 0.
        tickOffset = segment != null ? segment.getFirstTick() : 0L;
    }

    /** Attaches the tick/wall-time index writer. */
    void setTickWallIndex(final TickWallIndex index) {
        this.tickWallIndex = index;
    }

    /** Returns the exact UTF-8 byte length of {@code text} without allocating. */
    private static int utf8Length(final CharSequence text) {
        int bytes = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c < 0x80) {
                bytes++;
            } else if (c < 0x800) {
                bytes += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(i + 1))) {
                // A valid surrogate pair is one supplementary code point and takes 4 bytes. For
                // example, U+1F600 counts 4, 'é' counts 2 and '€' counts 3.
                bytes += 4;
                i++;
            } else {
                // An unpaired surrogate is counted, and encoded, as 3 bytes like any other char
                // from 0x800 up.
                bytes += 3;
            }
        }
        return bytes;
    }

    /** Encodes {@code text} into the caller's buffer and returns the bytes written. */
    private static int encodeUtf8(final CharSequence text, final byte[] target) {
        int out = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c < 0x80) {
                target[out++] = (byte) c;
            } else if (c < 0x800) {
                // Example: 'é' (0xE9) becomes 0xC3 0xA9.
                target[out++] = (byte) (0xC0 | (c >>> 6));
                target[out++] = (byte) (0x80 | (c & 0x3F));
            } else if (Character.isHighSurrogate(c) && i + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(i + 1))) {
                final char low = text.charAt(++i);
                final int point = Character.toCodePoint(c, low);
                // Example: U+1F600 becomes 0xF0 0x9F 0x98 0x80.
                target[out++] = (byte) (0xF0 | (point >>> 18));
                target[out++] = (byte) (0x80 | ((point >>> 12) & 0x3F));
                target[out++] = (byte) (0x80 | ((point >>> 6) & 0x3F));
                target[out++] = (byte) (0x80 | (point & 0x3F));
            } else {
                target[out++] = (byte) (0xE0 | (c >>> 12));
                target[out++] = (byte) (0x80 | ((c >>> 6) & 0x3F));
                target[out++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return out;
    }

    /** The anchored chunks followed by every chunk of {@code chunks} whose coordinates are not yet present. */
    private static List<ReplayHeaderSource.ChunkPayload> mergeDistinct(final List<ReplayHeaderSource.ChunkPayload> anchored,
                                                                  final List<ReplayHeaderSource.ChunkPayload> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            // With nothing to add, the anchored list itself is returned, not a copy.
            return anchored;
        }
        final HashSet<Long> seen = new HashSet<Long>();
        final List<ReplayHeaderSource.ChunkPayload> out = new ArrayList<ReplayHeaderSource.ChunkPayload>(anchored.size() + chunks.size());
        for (int i = 0; i < anchored.size(); i++) {
            final ReplayHeaderSource.ChunkPayload chunk = anchored.get(i);
            // X fills the high 32 bits and z the low 32. Masking z stops a negative z from
            // sign-extending over x, so (1, -1) packs to 0x00000001FFFFFFFF. All anchored chunks
            // are kept, even ones that share coordinates.
            seen.add(((long) chunk.getChunkX() << 32) ^ (chunk.getChunkZ() & 0xFFFFFFFFL));
            out.add(chunk);
        }
        for (int i = 0; i < chunks.size(); i++) {
            final ReplayHeaderSource.ChunkPayload chunk = chunks.get(i);
            // Only the first collected chunk for each coordinate pair is kept, and never one that
            // an anchored chunk already covers.
            if (seen.add(((long) chunk.getChunkX() << 32) ^ (chunk.getChunkZ() & 0xFFFFFFFFL))) {
                out.add(chunk);
            }
        }
        return out;
    }

    /** Allocates {@code count} empty slots with byte buffers of {@code bytes}. */
    private static PayloadSlot[] allocateSlots(final int count, final int bytes) {
        final PayloadSlot[] slots = new PayloadSlot[count];
        for (int i = 0; i < count; i++) {
            slots[i] = new PayloadSlot(bytes);
        }
        return slots;
    }

    /**
     * One pooled payload slot. {@code tick} holds the payload's type id and {@code stamp} its weight;
     * the lowest-stamped slot is the first to be replaced when the pool is full.
     */
    private static final class PayloadSlot {
        int tick;
        int kind;
        int length;
        int stamp;
        final byte[] buffer;

        PayloadSlot(final int capacity) {
            this.buffer = new byte[capacity];
        }

        void fill(final int tick, final int kind, final byte[] payload, final int length, final int stamp) {
            if (payload == null) {
                throw new IllegalArgumentException("payloadUtf8 must not be null");
            }
            // Clamp to the source length and the slot capacity.
            int safeLength = length;
            // Example: a length of 1500 with a 2000-byte payload keeps 1024 bytes at the default
            // capacity. A negative length keeps none.
            if (safeLength < 0) {
                safeLength = 0;
            }
            if (safeLength > payload.length) {
                safeLength = payload.length;
            }
            if (safeLength > this.buffer.length) {
                safeLength = this.buffer.length;
            }
            this.tick = tick;
            this.kind = kind;
            this.length = safeLength;
            this.stamp = stamp;
            System.arraycopy(payload, 0, this.buffer, 0, safeLength);
        }

        /**
         * The buffer is not zeroed; setting length to 0 is what keeps stale bytes from being
         * written.
         */
        void clear() {
            this.tick = 0;
            this.kind = 0;
            this.length = 0;
            this.stamp = 0;
        }
    }
}
