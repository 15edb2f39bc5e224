/*
 * Captures one replay session into a write-ahead session buffer and then writes the finished
 * recording to a stream. writeHeader opens the buffer and resets all per-session state. flushTick
 * runs once per tick on the recording thread: it drains records queued from other threads, applies
 * the optional metadata delta, entity remapping and payload dedup, and enqueues the tick together
 * with buffered bookmarks, anticheat flags and gameplay frames. On keyframe ticks it also enqueues
 * a full keyframe and resets the remap and dedup state. writeRecording stops capture, flushes what
 * is left and writes the chunks, merged with any extra-world capture; finish discards the buffer
 * and close retains it.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.internal.modern.ArchivePlayer;
import uk.co.pridenia.replaycore.internal.modern.ExternalSubjectSink;
import uk.co.pridenia.replaycore.internal.modern.ChangeHashSet;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.internal.modern.SessionBuffer;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.modern.integrations.AnticheatFlag;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationEventSink;

/**
 * Records one replay session: writeHeader starts it, flushTick is called once per tick on the
 * recording thread, and writeRecording, finish or close ends it. Bookmarks, anticheat flags and gameplay
 * frames are held in fixed buffers and written out under the tick being flushed.
 */
final class SessionRecorder
        implements uk.co.pridenia.replaycore.internal.modern.RecordingWriter, RecordingSession, RecordSink,
        IntegrationEventSink {

    /**
     * Number of reusable gameplay-frame slots. The slots are allocated once, in the first
     * writeHeader, and kept for later sessions, which totals 512 × 1024 = 524,288 payload bytes.
     */
    private static final int BUFFER_COUNT = 512;
    /**
     * Per-slot payload size in bytes; EventBuffer.store truncates longer frames to this length and
     * counts the truncation.
     */
    private static final int bufferCapacity = 1024;
    /**
     * At most this many anticheat flags are held between flushes; emitAnticheatFlag refuses any
     * further ones and counts them as dropped.
     */
    private static final int FLAG_CAPACITY = 128;
    /**
     * A tick is a keyframe when tick % 600 == 0, so ticks 0, 600, 1200 and so on produce full
     * keyframes.
     */
    private static final int keyframeInterval = 600;
    /**
     * Caps how many distinct player IDs playerNames records; players first seen after the cap is
     * reached are left out of getEntries.
     */
    private static final int maxPlayers = 512;
    /**
     * Block-change records above this count in one tick are cut off by trimPendingEvents, keeping
     * the first 65,536.
     */
    private static final int maxPendingEvents = 65536;
    /**
     * Bookmark buffer size; a 33rd bookmark before the next flush is refused and counted.
     */
    private static final int maxBookmarksPerTick = 32;
    /**
     * 240 × 1024 × 1024 = 251,658,240 bytes; pending records are dropped only once the sink holds
     * at least this much and its percentage check also passes.
     */
    private static final long DEFAULT_MIN_FREE_BYTES = 240L * 1024L * 1024L;
    /**
     * Size of the shared bookmark scratch array and the initial capacity of the payload builder.
     */
    private static final int payloadBufferSize = 8192;

    private ExtraWorldChunkCapture listener;
    private WriteAheadLog walService;
    /**
     * Volatile because replaceSnapshot, endSession and the segment methods can swap it while other
     * threads call sessionUuid.
     */
    private volatile uk.co.pridenia.replaycore.internal.modern.ReplayWorld snapshot;
    private ChangeHashSet eventWriter;
    private final ArrayList<uk.co.pridenia.replaycore.internal.modern.BinaryRecord> pendingEvents =
            new ArrayList<uk.co.pridenia.replaycore.internal.modern.BinaryRecord>(1024);
    /**
     * Holds records produced off the recording thread until drainQueuedEvents moves them into
     * eventWriter at the start of the next flush.
     */
    private final Queue<uk.co.pridenia.replaycore.internal.modern.BinaryRecord> queuedEvents =
            new ConcurrentLinkedQueue<uk.co.pridenia.replaycore.internal.modern.BinaryRecord>();
    /**
     * Set on every flushTick. Until the first flush it is null, so recordEvent queues every
     * record.
     */
    private volatile Thread recordingThread;
    private final StringBuilder payloadBuilder = new StringBuilder(payloadBufferSize);
    private final byte[] scratchBytes = new byte[payloadBufferSize];
    private IntegrationBookmark[] bookmarkBuffer;
    private int bookmarkCount;
    private AnticheatFlag[] flagBuffer;
    private int flagCount;
    private EventBuffer[] eventBuffers;
    private int eventBufferCount;
    /**
     * Volatile so that currentTick and getDurationTicks, called from other threads, read the value
     * flushTick last advanced.
     */
    private volatile int tick = 0;
    private SessionBuffer sink;
    private TickWallIndex tickWallIndex;
    private long segmentOffset;
    private int peakPlayerCount = 0;
    /**
     * Set when records are dropped for space or when onError is called; writeRecording then marks
     * the written metadata as ended.
     */
    private volatile boolean overflowed = false;
    private long minFreeBytes = DEFAULT_MIN_FREE_BYTES;
    /**
     * Insertion order is kept, so getEntries lists players in the order they were first seen.
     */
    private final Map<UUID, String> playerNames = new LinkedHashMap<UUID, String>();
    private long startTimeMillis = 0;
    private volatile boolean active = false;
    private uk.co.pridenia.replaycore.internal.modern.ReplayAuditLogger auditLogger =
            uk.co.pridenia.replaycore.internal.modern.ReplayAuditLogger.NOOP_LOGGER;
    private final uk.co.pridenia.replaycore.internal.modern.CaptureStats errorReporter =
            new uk.co.pridenia.replaycore.internal.modern.CaptureStats();
    private uk.co.pridenia.replaycore.internal.modern.CombatStateDetector eventFilter;
    private uk.co.pridenia.replaycore.internal.modern.WorldState currentMetadata =
            uk.co.pridenia.replaycore.internal.modern.WorldState.EMPTY;
    private uk.co.pridenia.replaycore.internal.modern.WorldState pendingMetadata;
    private final uk.co.pridenia.replaycore.internal.modern.ReplayStateCache tagTracker =
            new uk.co.pridenia.replaycore.internal.modern.ReplayStateCache();
    private final ArrayList<uk.co.pridenia.replaycore.internal.modern.ReplayMetadata> filteredEntities =
            new ArrayList<uk.co.pridenia.replaycore.internal.modern.ReplayMetadata>(64);
    private boolean entityRemapEnabled = false;
    private final uk.co.pridenia.replaycore.internal.modern.EntitySnapshotTracker dedupFilter =
            new uk.co.pridenia.replaycore.internal.modern.EntitySnapshotTracker();
    private final ArrayList<uk.co.pridenia.replaycore.internal.modern.EntityDefinition> filteredPayloads =
            new ArrayList<uk.co.pridenia.replaycore.internal.modern.EntityDefinition>(128);
    private boolean dedupEnabled = false;
    /**
     * Never null: setTickListeners replaces null with an empty list, so notifyTickListeners can
     * iterate without a check.
     */
    private List<uk.co.pridenia.replaycore.internal.modern.IndexCallback> tickListeners =
            Collections.emptyList();

    @Override
    public void attachAuditLogger(uk.co.pridenia.replaycore.internal.modern.ReplayAuditLogger logger) {
        // Rejecting null keeps the NOOP default or a real logger in place, so the audit calls in
        // this class need no null checks.
        if (logger == null) {
            throw new IllegalArgumentException("auditLogger must not be null");
        }
        auditLogger = logger;
    }

    void setListener(ExtraWorldChunkCapture listener) {
        this.listener = listener;
    }

    void setTickListeners(List<uk.co.pridenia.replaycore.internal.modern.IndexCallback> listeners) {
        // A null argument resets to an empty list rather than storing null.
        this.tickListeners = listeners == null ? Collections.<uk.co.pridenia.replaycore.internal.modern.IndexCallback>emptyList() : listeners;
    }

    void setWalService(WriteAheadLog walService) {
        // writeHeader falls back to WriteAheadLog.getDefault only while this field has never been
        // set; once set, it cannot be cleared.
        if (walService == null) {
            throw new IllegalArgumentException("walService must not be null");
        }
        this.walService = walService;
    }

    uk.co.pridenia.replaycore.internal.modern.CaptureStats getErrorReporter() {
        return errorReporter;
    }

    void setMinFreeBytes(long minFreeBytes) {
        this.minFreeBytes = minFreeBytes;
    }

    boolean isOverflowed() {
        return overflowed;
    }

    synchronized void setEventFilter(uk.co.pridenia.replaycore.internal.modern.CombatStateDetector filter) {
        this.eventFilter = filter;
    }

    uk.co.pridenia.replaycore.internal.modern.CombatStateDetector getEventFilter() {
        return eventFilter;
    }

    void setPendingMetadata(uk.co.pridenia.replaycore.internal.modern.WorldState metadata) {
        this.pendingMetadata = metadata;
    }

    uk.co.pridenia.replaycore.internal.modern.WorldState getCurrentMetadata() {
        return currentMetadata;
    }

    void setEntityRemapEnabled(boolean enabled) {
        this.entityRemapEnabled = enabled;
    }

    boolean isEntityRemapEnabled() {
        return entityRemapEnabled;
    }

    uk.co.pridenia.replaycore.internal.modern.ReplayStateCache getTagTracker() {
        return tagTracker;
    }

    void setDedupEnabled(boolean enabled) {
        this.dedupEnabled = enabled;
    }

    boolean isDedupEnabled() {
        return dedupEnabled;
    }

    uk.co.pridenia.replaycore.internal.modern.EntitySnapshotTracker getDedupFilter() {
        return dedupFilter;
    }

    public void replaceSnapshot(uk.co.pridenia.replaycore.internal.modern.ReplayWorld newSnapshot) {
        // Ignored outside an active session, so a snapshot arriving after writeRecording or
        // endSession cannot reinstate state.
        if (newSnapshot == null || !active) {
            return;
        }
        snapshot = newSnapshot;
    }

    @Override
    public void writeHeader(uk.co.pridenia.replaycore.internal.modern.ReplayWorld chunks) throws IOException {
        // A second writeHeader without an end in between is refused; endSession and writeRecording
        // both clear active.
        if (active) {
            throw new IllegalStateException("session already started");
        }
        this.snapshot = chunks;

        WriteAheadLog wal = walService != null ? walService : WriteAheadLog.getDefault();
        // The session buffer is keyed by the replay ID from the header metadata, and errorReporter
        // receives its failures.
        sink = wal.beginSession(chunks.getMetadata().getReplayId(), errorReporter);

        eventWriter = new ChangeHashSet();
        pendingEvents.clear();
        bookmarkBuffer = new IntegrationBookmark[maxBookmarksPerTick];
        bookmarkCount = 0;
        flagBuffer = new AnticheatFlag[FLAG_CAPACITY];
        flagCount = 0;
        // Frame slots survive between sessions; only the count is reset, so stale slot contents
        // beyond eventBufferCount are never read.
        if (eventBuffers == null) {
            eventBuffers = new EventBuffer[BUFFER_COUNT];
            for (int i = 0; i < BUFFER_COUNT; i++) {
                eventBuffers[i] = new EventBuffer(bufferCapacity);
            }
        }
        eventBufferCount = 0;
        tick = 0;
        peakPlayerCount = 0;
        overflowed = false;
        if (eventFilter != null) {
            eventFilter.reset();
        }
        currentMetadata = uk.co.pridenia.replaycore.internal.modern.WorldState.EMPTY;
        pendingMetadata = null;
        tagTracker.clear();
        filteredEntities.clear();
        dedupFilter.reset();
        filteredPayloads.clear();
        playerNames.clear();
        // Everything above resets per-session state before active becomes true, so no emit or
        // flush call can see the previous session's leftovers.
        startTimeMillis = System.currentTimeMillis();

        uk.co.pridenia.replaycore.internal.modern.ReplayHeader m = chunks.getMetadata();
        uk.co.pridenia.replaycore.internal.modern.ReplayAuditLogger.warnIfUnconfigured(auditLogger, m.getReplayId());
        // The initial world snapshot is enqueued before active is set, so if this or beginSession
        // throws, the session stays inactive and every later call is ignored.
        sink.enqueueSnapshot(chunks);

        active = true;

        auditLogger.recordEvent(m.getReplayId(), m.getTenantId(), m.getServerName(), System.currentTimeMillis());
    }

    void recordEvent(uk.co.pridenia.replaycore.internal.modern.BinaryRecord event) {
        if (!active) {
            return;
        }
        // Events from other threads are queued and drained on the recording thread
        if (Thread.currentThread() == recordingThread) {
            eventWriter.put(event);
        } else {
            queuedEvents.add(event);
        }
    }

    private void drainQueuedEvents() {
        uk.co.pridenia.replaycore.internal.modern.BinaryRecord queued;
        while ((queued = queuedEvents.poll()) != null) {
            eventWriter.put(queued);
        }
    }

    /**
     * Per-tick driver. The steps run in a fixed order: track player names, notify the chunk
     * listener, collect records, enqueue the tick, then bookmarks and flags, keyframe listeners,
     * gameplay frames, and finally the keyframe marker. Any failure inside is recorded rather than
     * thrown, and tick still advances.
     */
    void flushTick(List<uk.co.pridenia.replaycore.internal.modern.ReplayMetadata> players,
            List<uk.co.pridenia.replaycore.internal.modern.EntityDefinition> hangers) {
        if (!active) {
            return;
        }
        // Recorded here so that recordEvent calls made later on this same thread skip the queue.
        recordingThread = Thread.currentThread();
        if (players == null) players = Collections.emptyList();
        if (hangers == null) hangers = Collections.emptyList();

        if (players.size() > peakPlayerCount) {
            peakPlayerCount = players.size();
        }
        for (int i = 0, n = players.size(); i < n; i++) {
            uk.co.pridenia.replaycore.internal.modern.ReplayMetadata p = players.get(i);
            UUID id = p.getUuid();
            String name = p.getName();
            String prev = playerNames.get(id);
            // A new ID is stored only while fewer than 512 are known; a known ID whose name
            // changed is always updated, whatever the count.
            if (prev == null) {
                if (playerNames.size() < maxPlayers) {
                    playerNames.put(id, name);
                }
            } else if (!prev.equals(name)) {
                playerNames.put(id, name);
            }
        }

        try {
            if (listener != null) {
                listener.tick(players);
            }

            long timestampMs = System.currentTimeMillis();
            // Queued records go in first so that a single drainInto collects both sources for this
            // tick.
            drainQueuedEvents();
            pendingEvents.clear();
            eventWriter.drainInto(pendingEvents);
            // The drop covers the whole tick's records at once. For example, 500 pending records
            // with the sink at 260,000,000 buffered bytes and the percentage check true are all
            // discarded, counted as 500 dropped, and overflowed is set.
            if (!pendingEvents.isEmpty()
                    && sink.bufferedBytes() >= minFreeBytes
                    && sink.isOverPercent(40)) {
                errorReporter.addDroppedBlockChanges(sessionUuid(), pendingEvents.size());
                overflowed = true;
                pendingEvents.clear();
            }
            // The delta is computed from pendingMetadata, which is not cleared here; once merged,
            // the same pending state produces no delta on later ticks.
            uk.co.pridenia.replaycore.internal.modern.WorldState metaDelta = resolveMetadataDelta(pendingMetadata);
            trimPendingEvents();
            List<uk.co.pridenia.replaycore.internal.modern.ReplayMetadata> outPlayers =
                    entityRemapEnabled ? remapEntities(players) : players;
            List<uk.co.pridenia.replaycore.internal.modern.EntityDefinition> outHangers =
                    dedupEnabled ? filterPayloads(hangers) : hangers;
            // The remapped and dedup-filtered lists are the shared fields filteredEntities and
            // filteredPayloads, refilled on the next tick.
            sink.enqueueEventsWith(tick, timestampMs, outPlayers, outHangers, pendingEvents, metaDelta);

            if (tickWallIndex != null) {
                // segmentOffset shifts the index into the segment's timeline: with a segment
                // starting at tick 1200, local tick 5 is recorded as 1205.
                tickWallIndex.record(segmentOffset + tick, timestampMs);
            }

            // Bookmarks and flags are written under the tick just enqueued, before gameplay frames
            // for the same tick.
            flushBookmarks(tick);
            boolean isKeyframe = tick % keyframeInterval == 0;
            if (isKeyframe) {
                notifyTickListeners(tick);
            }
            flushEventBuffers(tick);

            if (isKeyframe) {
                uk.co.pridenia.replaycore.internal.modern.WorldState keyframeMetadata = consumePendingMetadata();
                // The keyframe uses copies of the raw player and entity lists, not the remapped or
                // deduplicated ones, so it holds complete state.
                sink.enqueueMarker(new uk.co.pridenia.replaycore.internal.modern.Keyframe(tick, timestampMs,
                        new ArrayList<uk.co.pridenia.replaycore.internal.modern.ReplayMetadata>(players),
                        new ArrayList<uk.co.pridenia.replaycore.internal.modern.EntityDefinition>(hangers),
                        keyframeMetadata));
                // Remap and dedup history is cleared after each keyframe, so the next ticks are
                // compared against the keyframe rather than against older state.
                if (entityRemapEnabled) {
                    tagTracker.clear();
                }
                if (dedupEnabled) {
                    dedupFilter.clearEntries();
                }
            }
        } catch (Throwable t) {
            errorReporter.recordTickFailure(sessionUuid(), t);
        }

        // Runs even after a failure, so tick numbers stay consecutive with the calls to flushTick.
        tick++;
    }

    private void notifyTickListeners(int tick) {
        List<uk.co.pridenia.replaycore.internal.modern.IndexCallback> listeners = tickListeners;
        for (int i = 0, n = listeners.size(); i < n; i++) {
            // Each listener runs in its own try block, so one throwing listener does not keep the
            // others from being told about the keyframe.
            try {
                listeners.get(i).accept(tick);
            } catch (Throwable t) {
                errorReporter.recordTickFailure(sessionUuid(), t);
            }
        }
    }

    /**
     * Players without state pass through unchanged. For players with state, tagTracker.store
     * decides: when it returns false, a copy of the player is added, otherwise the original
     * object.
     */
    private List<uk.co.pridenia.replaycore.internal.modern.ReplayMetadata> remapEntities(
            List<uk.co.pridenia.replaycore.internal.modern.ReplayMetadata> players) {
        filteredEntities.clear();
        for (int i = 0, n = players.size(); i < n; i++) {
            uk.co.pridenia.replaycore.internal.modern.ReplayMetadata p = players.get(i);
            if (!p.hasState()) {
                filteredEntities.add(p);
                continue;
            }
            if (!tagTracker.store(p.getUuid(), p.getState())) {
                filteredEntities.add(p.copy());
            } else {
                filteredEntities.add(p);
            }
        }
        return filteredEntities;
    }

    private List<uk.co.pridenia.replaycore.internal.modern.EntityDefinition> filterPayloads(
            List<uk.co.pridenia.replaycore.internal.modern.EntityDefinition> entities) {
        filteredPayloads.clear();
        // The generation is advanced before the entities are checked, and removeStale runs after,
        // with the kept list and 20_000 as arguments.
        dedupFilter.advanceGeneration();
        for (int i = 0, n = entities.size(); i < n; i++) {
            uk.co.pridenia.replaycore.internal.modern.EntityDefinition h = entities.get(i);
            if (dedupFilter.update(h)) {
                filteredPayloads.add(h);
            }
        }
        dedupFilter.removeStale(filteredPayloads, 20_000);
        return filteredPayloads;
    }

    @Override
    public void writeTick(uk.co.pridenia.replaycore.internal.modern.TickSnapshot tickSnapshot) {
        if (!active) {
            return;
        }
        try {
            sink.enqueueDelta(tickSnapshot);
            flushBookmarks(tickSnapshot.getTickIndex());
            flushEventBuffers(tickSnapshot.getTickIndex());
        } catch (IOException e) {
            throw new AssertionError("Unexpected IOException writing to in-memory stream", e);
        }
    }

    @Override
    public void writeFooter(uk.co.pridenia.replaycore.internal.modern.Keyframe keyframe) {
        if (!active) {
            return;
        }
        sink.enqueueMarker(keyframe);
    }

    @Override
    public void writeRecording(OutputStream out) throws IOException {
        if (!active) {
            throw new IllegalStateException("session is not active");
        }
        active = false;

        // The last flushed tick: after 10 flushTick calls tick is 10 and finalTick is 9; with no
        // flushes it stays 0 instead of -1.
        int finalTick = Math.max(0, tick - 1);

        drainQueuedEvents();
        pendingEvents.clear();
        eventWriter.drainInto(pendingEvents);
        // Same space check as in flushTick, applied to records that arrived after the last tick.
        if (!pendingEvents.isEmpty()
                && sink.bufferedBytes() >= minFreeBytes
                && sink.isOverPercent(40)) {
            errorReporter.addDroppedBlockChanges(sessionUuid(), pendingEvents.size());
            overflowed = true;
            pendingEvents.clear();
        }
        trimPendingEvents();
        // Leftover records go out as one delta with empty player and entity lists, stamped with
        // the current time.
        if (!pendingEvents.isEmpty()) {
            uk.co.pridenia.replaycore.internal.modern.TickSnapshot lastDelta = new uk.co.pridenia.replaycore.internal.modern.TickSnapshot(
                    finalTick, System.currentTimeMillis(),
                    Collections.<uk.co.pridenia.replaycore.internal.modern.ReplayMetadata>emptyList(),
                    Collections.<uk.co.pridenia.replaycore.internal.modern.EntityDefinition>emptyList(),
                    pendingEvents);
            try {
                sink.enqueueDelta(lastDelta);
                flushBookmarks(finalTick);
                flushEventBuffers(finalTick);
            } catch (IOException e) {
                throw new AssertionError("Unexpected IOException writing to in-memory stream", e);
            }
        }
        // When no records remain, bookmarks, flags and frames are still flushed under finalTick,
        // so they are not lost.
        if (pendingEvents.isEmpty()) {
            flushBookmarks(finalTick);
            flushEventBuffers(finalTick);
        }

        // Metadata is read before the listener merge so the audit calls below use the session's
        // own replay and tenant IDs.
        uk.co.pridenia.replaycore.internal.modern.ReplayHeader m = snapshot.getMetadata();
        uk.co.pridenia.replaycore.internal.modern.ReplayWorld writeChunks = snapshot;
        if (listener != null) {
            listener.finalise();
            // Chunks from the snapshot come first and win on duplicate coordinates; chunks the
            // listener captured are added only at new coordinates.
            List<uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData> merged =
                    mergeUniqueEntries(snapshot.getChunks(), listener.mainWorldChunks());
            writeChunks = writeChunks.withChunks(merged)
                    .withExtraWorlds(listener.collectExtraWorlds());
        }
        // An overflowed session is marked as ended in the written metadata, so readers can tell
        // that data was dropped.
        if (overflowed) {
            writeChunks = writeChunks.withMetadata(writeChunks.getMetadata().withEnded(true));
        }
        sink.writeTo(out, writeChunks);

        errorReporter.logSummary(auditLogger, m.getReplayId(), m.getTenantId());
        auditLogger.recordDuration(m.getReplayId(), m.getTenantId(), System.currentTimeMillis());
    }

    @Override
    public synchronized boolean emitBookmark(IntegrationBookmark bookmark) {
        if (!active || bookmark == null) {
            return false;
        }
        if (bookmarkBuffer == null) {
            bookmarkBuffer = new IntegrationBookmark[maxBookmarksPerTick];
        }
        if (bookmarkCount >= bookmarkBuffer.length) {
            errorReporter.countDroppedIntegrationBookmark();
            return false;
        }
        bookmarkBuffer[bookmarkCount++] = bookmark;
        return true;
    }

    @Override
    public synchronized boolean emitAnticheatFlag(AnticheatFlag flag) {
        if (!active || flag == null) {
            return false;
        }
        if (flagBuffer == null) {
            flagBuffer = new AnticheatFlag[FLAG_CAPACITY];
        }
        if (flagCount >= flagBuffer.length) {
            errorReporter.countDroppedAnticheatFlag();
            return false;
        }
        flagBuffer[flagCount++] = flag;
        return true;
    }

    @Override
    public boolean isRecordingActive() {
        return active;
    }

    @Override
    public int currentTick() {
        return tick;
    }

    /**
     * Drains every held bookmark under one tick, then always drains anticheat flags as well, even
     * when no bookmarks were held.
     */
    private synchronized void flushBookmarks(int tickIndex) throws IOException {
        if (bookmarkBuffer != null && bookmarkCount > 0) {
            for (int i = 0; i < bookmarkCount; i++) {
                IntegrationBookmark b = bookmarkBuffer[i];
                // Clearing each slot as it is read releases the bookmark objects, so the fixed
                // array holds no references between ticks.
                bookmarkBuffer[i] = null;
                payloadBuilder.setLength(0);
                b.appendPayloadTo(payloadBuilder);
                // The builder and scratch array are shared and reused for every bookmark that fits;
                // a larger payload gets its own array. The sink receives the encoded length along
                // with the array.
                byte[] out = payloadBuilder.length() * 3 > scratchBytes.length
                        ? new byte[payloadBuilder.length() * 3] : scratchBytes;
                int len = encodeUtf8(payloadBuilder, out);
                sink.enqueueLegacyEvent(tickIndex,
                        63, -1,
                        out, len);
            }
            bookmarkCount = 0;
        }
        flushAnticheatFlags(tickIndex);
    }

    private synchronized void flushAnticheatFlags(int tickIndex) {
        if (flagBuffer == null || flagCount == 0) {
            return;
        }
        for (int i = 0; i < flagCount; i++) {
            AnticheatFlag f = flagBuffer[i];
            flagBuffer[i] = null;
            byte[] src = f.srcUtf8();
            byte[] chk = f.chkUtf8();
            // Flag strings are passed as UTF-8 arrays with their full lengths; no shared buffer is
            // involved.
            sink.enqueueAnticheatFlag(tickIndex, f.playerEntityId(),
                    src, src.length, chk, chk.length,
                    f.violationLevel(), f.severity());
        }
        flagCount = 0;
    }

    @Override
    public void finish() {
        // finish ends the session with finalised set, which discards the write-ahead buffer.
        endSession(true);
    }

    @Override
    public void close() {
        // close ends the session with finalised clear, which retains the write-ahead buffer.
        endSession(false);
    }

    /**
     * Shared end path. Buffered records, bookmarks, flags and frames are dropped, not written. The
     * summary and audit note are logged only when a snapshot was still held; a second call, or a
     * call after only partial setup, just clears buffers and closes the sink again.
     */
    private void endSession(boolean finalised) {
        active = false;
        if (snapshot != null) {
            uk.co.pridenia.replaycore.internal.modern.ReplayHeader m = snapshot.getMetadata();
            snapshot = null;
            if (eventWriter != null) {
                eventWriter.clear();
            }
            closeWal(finalised);
            clearBookmarks();
            clearEventBuffers();
            errorReporter.logSummary(auditLogger, m.getReplayId(), m.getTenantId());
            auditLogger.recordNote(m.getReplayId(), m.getTenantId(),
                    finalised ? "abort called"
                              : "finalisation failed; WAL retained for recovery",
                    System.currentTimeMillis());
        } else {
            if (eventWriter != null) {
                eventWriter.clear();
            }
            closeWal(finalised);
            clearBookmarks();
            clearEventBuffers();
        }
    }

    private void closeWal(boolean finalised) {
        if (sink == null) {
            return;
        }
        // discard when finalised, retain otherwise; with no sink, because writeHeader never got
        // that far, nothing happens.
        if (finalised) {
            sink.discard();
        } else {
            sink.retain();
        }
    }

    @Override
    public boolean isOpen() {
        return active;
    }

    long gameTimeMillis() {
        // 50 ms per tick: tick 20 gives 1,000 ms.
        return Math.max(0L, tick * 50L);
    }

    @Override
    public synchronized boolean writeFrame(int eventType, int entityId, byte[] payload, int length) {
        if (!active || payload == null) {
            return false;
        }
        if (eventBuffers == null) {
            return false;
        }
        int eventImportance = ModernEventKinds.importance(eventType);
        if (eventFilter != null) {
            // Every frame is reported to the filter before the capacity check, including frames
            // that end up dropped.
            eventFilter.observe(eventImportance, tick);
        }
        if (eventBufferCount >= eventBuffers.length) {
            // Buffers are full: drop this event unless it outranks the least important buffered one
            if (eventFilter != null
                    && !eventFilter.matchesCombat(eventImportance, tick)
                    && eventImportance < eventFilter.importanceFloor(tick)) {
                errorReporter.countDroppedGameplayEvent();
                return false;
            }
            int lowestImportanceSlot = findLowestImportanceSlot();
            // -1 means every held frame is combat-related by the filter, so none can be evicted.
            if (lowestImportanceSlot < 0) {
                errorReporter.countDroppedGameplayEvent();
                return false;
            }
            // Replacement needs strictly higher importance: incoming 5 against lowest 3 overwrites
            // that slot, returns true and counts the evicted frame; incoming 3 against lowest 3 is
            // refused.
            if (eventImportance > ModernEventKinds.importance(eventBuffers[lowestImportanceSlot].eventType)) {
                eventBuffers[lowestImportanceSlot].store(eventType, entityId, payload, length, errorReporter);
                errorReporter.countDroppedGameplayEvent();
                return true;
            }
            errorReporter.countDroppedGameplayEvent();
            return false;
        }
        eventBuffers[eventBufferCount++].store(eventType, entityId, payload, length, errorReporter);
        return true;
    }

    @Override
    public synchronized boolean shouldSkipCapture(uk.co.pridenia.replaycore.internal.modern.MapPatch snap) {
        if (!active || snap == null || sink == null) {
            return false;
        }
        // Map content is enqueued under the tick field as it stands, which is the number of the
        // next tick flushTick will write.
        sink.enqueueMapContent(tick, snap);
        return true;
    }

    @Override
    public synchronized void onError(String message, Throwable cause) {
        if (!active) {
            return;
        }
        // Any error reported during an active session marks the recording as ended when written.
        overflowed = true;
    }

    /**
     * Scans held slots for the least important frame that the filter does not treat as combat. On
     * ties the earliest slot wins, because only a strictly lower importance replaces the current
     * pick.
     */
    private int findLowestImportanceSlot() {
        if (eventBufferCount == 0) {
            return -1;
        }
        int minimumImportanceSlot = -1;
        int minimumImportance = Integer.MAX_VALUE;
        for (int i = 0; i < eventBufferCount; i++) {
            int imp = ModernEventKinds.importance(eventBuffers[i].eventType);
            if (eventFilter != null && eventFilter.matchesCombat(imp, tick)) {
                continue;
            }
            if (minimumImportanceSlot < 0 || imp < minimumImportance) {
                minimumImportance = imp;
                minimumImportanceSlot = i;
            }
        }
        return minimumImportanceSlot;
    }

    private synchronized void flushEventBuffers(int tickIndex) {
        if (eventBuffers == null || eventBufferCount == 0) {
            return;
        }
        for (int i = 0; i < eventBufferCount; i++) {
            EventBuffer e = eventBuffers[i];
            // Each slot passes its array and stored length; reset clears only type, entity and
            // length, so the bytes stay until overwritten.
            sink.enqueueLegacyEvent(tickIndex, e.eventType, e.entityId, e.payload, e.length);
            e.reset();
        }
        eventBufferCount = 0;
    }

    /**
     * Only used slots are reset; the arrays themselves stay allocated for reuse.
     */
    private synchronized void clearEventBuffers() {
        if (eventBuffers == null) {
            return;
        }
        for (int i = 0; i < eventBufferCount; i++) {
            eventBuffers[i].reset();
        }
        eventBufferCount = 0;
    }

    private synchronized void clearBookmarks() {
        if (bookmarkBuffer != null) {
            for (int i = 0; i < bookmarkCount; i++) {
                bookmarkBuffer[i] = null;
            }
            bookmarkCount = 0;
        }
        clearFlags();
    }

    private synchronized void clearFlags() {
        if (flagBuffer == null) {
            return;
        }
        for (int i = 0; i < flagCount; i++) {
            flagBuffer[i] = null;
        }
        flagCount = 0;
    }

    /**
     * Returns only the fields that changed: -1 or null marks a field as unchanged. With previous
     * time 1000 and weather 0, pending time 1000 and weather 2 gives (-1, 2, null).
     * currentMetadata is updated even when the result is null.
     */
    private uk.co.pridenia.replaycore.internal.modern.WorldState resolveMetadataDelta(
            uk.co.pridenia.replaycore.internal.modern.WorldState pending) {
        if (pending == null || !pending.hasAnyState()) {
            return null;
        }
        uk.co.pridenia.replaycore.internal.modern.WorldState prev = currentMetadata;
        int outTime = pending.hasTime() && pending.getTimeOfDay() != prev.getTimeOfDay()
                ? pending.getTimeOfDay() : -1;
        int outWeather = pending.hasWeather() && pending.getWeather() != prev.getWeather()
                ? pending.getWeather() : -1;
        String outLabel = pending.hasLabel() && !pending.getLabel().equals(prev.getLabel())
                ? pending.getLabel() : null;

        uk.co.pridenia.replaycore.internal.modern.WorldState merged = mergeMetadata(prev, pending);
        currentMetadata = merged;
        if (outTime == -1 && outWeather == -1 && outLabel == null) {
            return null;
        }
        return new uk.co.pridenia.replaycore.internal.modern.WorldState(outTime, outWeather, outLabel);
    }

    /**
     * Unlike resolveMetadataDelta, this returns the complete merged state, so a keyframe carries
     * every field rather than a delta.
     */
    private uk.co.pridenia.replaycore.internal.modern.WorldState consumePendingMetadata() {
        uk.co.pridenia.replaycore.internal.modern.WorldState pending = pendingMetadata;
        if (pending == null || !pending.hasAnyState()) {
            return null;
        }
        uk.co.pridenia.replaycore.internal.modern.WorldState merged = mergeMetadata(currentMetadata, pending);
        currentMetadata = merged;
        return merged;
    }

    /**
     * Each field comes from pending when pending has it, otherwise from prev.
     */
    private static uk.co.pridenia.replaycore.internal.modern.WorldState mergeMetadata(
            uk.co.pridenia.replaycore.internal.modern.WorldState prev,
            uk.co.pridenia.replaycore.internal.modern.WorldState pending) {
        int t = pending.hasTime() ? pending.getTimeOfDay() : prev.getTimeOfDay();
        int w = pending.hasWeather() ? pending.getWeather() : prev.getWeather();
        String l = pending.hasLabel() ? pending.getLabel() : prev.getLabel();
        return new uk.co.pridenia.replaycore.internal.modern.WorldState(t, w, l);
    }

    /**
     * One fixed-size frame slot; store copies into the slot's own array, so the caller's array can
     * be reused after writeFrame returns.
     */
    private static final class EventBuffer {
        final byte[] payload;
        int eventType;
        int entityId;
        int length;

        EventBuffer(int capacity) {
            payload = new byte[capacity];
        }

        void store(int type, int entity, byte[] src, int end,
                   uk.co.pridenia.replaycore.internal.modern.CaptureStats errorReporter) {
            if (src == null) {
                throw new IllegalArgumentException("payload must not be null");
            }
            // Length is clamped three ways: negative becomes 0, then it is capped at the source
            // length, then at capacity. For example, end 1,500 with a 2,000-byte source becomes
            // 1,024, and the truncation is counted.
            int safeLen = end < 0 ? 0 : end;
            if (safeLen > src.length) {
                safeLen = src.length;
            }
            if (safeLen > payload.length) {
                safeLen = payload.length;
                if (errorReporter != null) {
                    errorReporter.countTruncatedEventPayload();
                }
            }
            eventType = type;
            entityId = entity;
            length = safeLen;
            System.arraycopy(src, 0, payload, 0, safeLen);
        }

        void reset() {
            eventType = 0;
            entityId = 0;
            length = 0;
        }
    }

    /**
     * Encodes to UTF-8 with no bounds checks; out must hold 3 bytes per char. A char below 0x80
     * takes one byte, below 0x800 two (é becomes C3 A9), a surrogate pair four, and any other
     * char, including a lone surrogate, three.
     */
    private static int encodeUtf8(CharSequence s, byte[] out) {
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                out[len++] = (byte) c;
            } else if (c < 0x800) {
                out[len++] = (byte) (0xC0 | (c >>> 6));
                out[len++] = (byte) (0x80 | (c & 0x3F));
            } else if (Character.isHighSurrogate(c)
                    && i + 1 < s.length()
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                // The pre-increment consumes the low surrogate, so the loop moves past both chars
                // of the pair.
                int cp = Character.toCodePoint(c, s.charAt(++i));
                out[len++] = (byte) (0xF0 | (cp >>> 18));
                out[len++] = (byte) (0x80 | ((cp >>> 12) & 0x3F));
                out[len++] = (byte) (0x80 | ((cp >>> 6) & 0x3F));
                out[len++] = (byte) (0x80 | (cp & 0x3F));
            } else {
                out[len++] = (byte) (0xE0 | (c >>> 12));
                out[len++] = (byte) (0x80 | ((c >>> 6) & 0x3F));
                out[len++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return len;
    }

    private void trimPendingEvents() {
        int total = pendingEvents.size();
        if (total <= maxPendingEvents) {
            return;
        }
        int excess = total - maxPendingEvents;
        // Keeps the first 65,536 records: 70,000 pending removes 4,464, and that number is
        // reported as truncated.
        pendingEvents.subList(maxPendingEvents, total).clear();
        errorReporter.addTruncatedBlockChanges(sessionUuid(), excess);
    }

    /**
     * Returns base itself when extra is null or empty. Otherwise it builds a new list, so the
     * caller's lists are not changed.
     */
    static List<uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData> mergeUniqueEntries(
            List<uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData> base,
            List<uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData> extra) {
        if (extra == null || extra.isEmpty()) {
            return base;
        }
        // Chunks are keyed by their packed (x, z) coordinates; entries from base win
        Set<Long> seen = new HashSet<Long>();
        List<uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData> out =
                new ArrayList<uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData>(
                        base.size() + extra.size());
        for (int i = 0; i < base.size(); i++) {
            uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData c = base.get(i);
            // The X coordinate fills the high 32 bits and Z, masked to unsigned, the low 32, so
            // each (x, z) pair gets its own key: x=1, z=-1 gives 0x00000001FFFFFFFF.
            seen.add(((long) c.getChunkX()) << 32 ^ (c.getChunkZ() & 0xFFFFFFFFL));
            out.add(c);
        }
        for (int i = 0; i < extra.size(); i++) {
            uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData c = extra.get(i);
            long key = ((long) c.getChunkX()) << 32 ^ (c.getChunkZ() & 0xFFFFFFFFL);
            if (seen.add(key)) {
                out.add(c);
            }
        }
        return out;
    }

    int getPeakPlayerCount() {
        return peakPlayerCount;
    }

    UUID sessionUuid() {
        // Null before writeHeader and after endSession, so drop and failure counts recorded then
        // carry no session ID.
        return snapshot != null ? snapshot.getMetadata().getReplayId() : null;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        // Delegates to writeRecording, so it has the same precondition: the session must be
        // active.
        writeRecording(stream);
    }

    @Override
    public long getDurationTicks() {
        return tick;
    }

    @Override
    public void addListener(uk.co.pridenia.replaycore.internal.modern.ReplayHeader.SessionSegment segment) {
        if (segment == null) {
            throw new IllegalArgumentException("segment must not be null");
        }
        if (snapshot == null) {
            throw new IllegalStateException("cannot tag a session with no snapshot");
        }
        uk.co.pridenia.replaycore.internal.modern.ReplayHeader updated = snapshot.getMetadata().withSegment(segment);
        snapshot = snapshot.withMetadata(updated);
        segmentOffset = segment.getFirstTick();
    }

    @Override
    public void removeListener(uk.co.pridenia.replaycore.internal.modern.ReplayHeader.SessionSegment segment) {
        if (snapshot == null) {
            throw new IllegalStateException("cannot restore a session with no snapshot");
        }
        // A non-null segment replaces the current one; null removes the segment and resets the
        // offset to 0.
        uk.co.pridenia.replaycore.internal.modern.ReplayHeader restored = segment != null
                ? snapshot.getMetadata().withSegment(segment)
                : snapshot.getMetadata().withoutSegment();
        snapshot = snapshot.withMetadata(restored);
        segmentOffset = segment != null ? segment.getFirstTick() : 0L;
    }

    void setTickWallIndex(TickWallIndex tickWallIndex) {
        this.tickWallIndex = tickWallIndex;
    }

    @Override
    public long getStartMillis() {
        // Returns game time derived from the tick count, not wall-clock time.
        return gameTimeMillis();
    }

    @Override
    public long getEndMillis() {
        // Returns the sink's buffered byte count, or 0 before a session has a sink.
        return sink != null ? sink.bufferedBytes() : 0L;
    }

    @Override
    public UUID getSessionId() {
        return sessionUuid();
    }

    @Override
    public int getSegmentCount() {
        // Returns peakPlayerCount, the largest player list size seen by flushTick.
        return peakPlayerCount;
    }

    /**
     * Builds a new list on each call from the recorded IDs and latest names, in first-seen order.
     */
    @Override
    public List<ArchivePlayer> getEntries() {
        if (playerNames.isEmpty()) {
            return Collections.emptyList();
        }
        List<ArchivePlayer> out = new ArrayList<ArchivePlayer>(playerNames.size());
        for (Map.Entry<UUID, String> e : playerNames.entrySet()) {
            out.add(new ArchivePlayer(e.getKey(), e.getValue()));
        }
        return out;
    }

    public ExternalSubjectSink createPublisher() {
        // The sink field is read on every publish, not when the publisher is created, so a
        // publisher made before writeHeader works once a sink exists; until then it reports
        // CLOSED.
        return (changes) -> {
            SessionBuffer s = sink;
            return s == null ? ExternalSubjectPublishResult.CLOSED : s.publishSubjects(changes);
        };
    }
}
