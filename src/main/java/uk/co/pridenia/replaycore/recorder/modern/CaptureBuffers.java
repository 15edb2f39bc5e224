/*
 * Decouples capture tasks from the coordinator. Producers on any thread push event, packet,
 * bookmark and flag records into four bounded queues, and overwrite per-subject snapshots in two
 * concurrent maps. On the owner thread, flush drains the queues in that order and forwards each
 * record to the coordinator. It then caps the snapshot maps into reusable player and entity
 * batches and hands them over, after an optional server-state sample. Losses go into atomic
 * counters, and each kind of overload warns once per instance. Snapshots stay in the maps across
 * flushes, so a tracked subject keeps being delivered until a task untracks it.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.internal.modern.BinaryRecord;
import uk.co.pridenia.replaycore.internal.modern.BoundedQueue;
import uk.co.pridenia.replaycore.internal.modern.CandidateCapper;
import uk.co.pridenia.replaycore.internal.modern.EntityDefinition;
import uk.co.pridenia.replaycore.internal.modern.ReplayMetadata;
import uk.co.pridenia.replaycore.internal.modern.WorldState;
import uk.co.pridenia.replaycore.recorder.modern.integrations.AnticheatFlag;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark;

/**
 * Thread-safe staging area between capture tasks and the {@link CaptureCoordinator}.
 * Capture tasks call {@link #addListener} / {@link #writeFrame} (and the
 * player/entity re-records) from their own threads; the owner thread drains
 * them via {@link #flush()}. Event and packet records sit in bounded queues,
 * packets with importance-aware overload shedding. A full queue drops the
 * current record and counts it; the overload warning is logged once.
 */
final class CaptureBuffers implements ModernEventSink {

    /** Default per-channel queue bounds. */
    static final int DEFAULT_EVENT_QUEUE_SIZE = 65_536;
    static final int DEFAULT_PACKET_QUEUE_SIZE = 8_192;
    static final int DEFAULT_BOOKMARK_QUEUE_SIZE = 128;

    /** Packet records at or below this importance never evict queued records to fit. */
    private static final int IMPORTANCE_THRESHOLD = 10;

    /**
     * The flush target; trySend, isRecordingActive and currentTick are also answered by it
     * directly, so those calls bypass the queues and run on the caller's thread.
     */
    private final CaptureCoordinator coordinator;
    /**
     * Receives the one-shot warnings; the constructor rejects null.
     */
    private final Consumer<String> warnings;
    /**
     * Optional; when null, flush never calls setServerState.
     */
    private final Supplier<WorldState> serverState;
    /**
     * Clamped sizes, also used as the per-flush drain limits, so one flush forwards at most one
     * queue's worth of records from each channel.
     */
    private final int eventQueueSize;
    private final int packetQueueSize;
    /**
     * Per-flush caps on the player and entity batches; candidates beyond them are counted in
     * trimmedPlayers and trimmedEntities.
     */
    private final int maxPlayersPerTick;
    private final int maxEntitiesPerTick;
    private final BoundedQueue<BinaryRecord> eventQueue;
    private final BoundedQueue<PacketRecord> packetQueue;
    /**
     * Bookmarks and flags share the fixed 128 bound, which is also their drain limit in flush.
     */
    private final BoundedQueue<IntegrationBookmark> bookmarkQueue = new BoundedQueue<>(DEFAULT_BOOKMARK_QUEUE_SIZE);
    private final BoundedQueue<AnticheatFlag> flagQueue = new BoundedQueue<>(DEFAULT_BOOKMARK_QUEUE_SIZE);
    /**
     * One snapshot per UUID or entity id; a re-record replaces the earlier one.
     */
    private final ConcurrentHashMap<UUID, ReplayMetadata> playersByUuid = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, EntityDefinition> entitiesById = new ConcurrentHashMap<>();
    /**
     * These counters only grow; getTotalDropped sums them with the two trim counters.
     */
    private final AtomicLong droppedEvents = new AtomicLong();
    private final AtomicLong droppedPackets = new AtomicLong();
    private final AtomicLong droppedBookmarks = new AtomicLong();
    private final AtomicLong droppedFlags = new AtomicLong();
    private final AtomicLong trimmedPlayers = new AtomicLong();
    private final AtomicLong trimmedEntities = new AtomicLong();
    /**
     * One-shot latches for the three warnings; overloadWarned is shared by all four queues, so
     * only the first overload of any channel is reported.
     */
    private final AtomicBoolean overloadWarned = new AtomicBoolean();
    private final AtomicBoolean playerCeilingWarned = new AtomicBoolean();
    private final AtomicBoolean entityCeilingWarned = new AtomicBoolean();

    /**
     * Owner-thread scratch lists reused by every flush; they are plain ArrayLists, so only the
     * owner thread may touch them.
     */
    private final ArrayList<ReplayMetadata> playerBatch = new ArrayList<>();
    private final ArrayList<EntityDefinition> entityBatch = new ArrayList<>();
    private final ArrayList<BinaryRecord> eventBatch = new ArrayList<>(256);
    private final ArrayList<PacketRecord> packetBatch = new ArrayList<>(256);
    private final ArrayList<IntegrationBookmark> bookmarkBatch = new ArrayList<>(32);
    private final ArrayList<AnticheatFlag> flagBatch = new ArrayList<>(32);

    /**
     * No server-state supplier, so flush skips setServerState.
     */
    CaptureBuffers(CaptureCoordinator coordinator, Consumer<String> warnings) {
        this(coordinator, warnings, null);
    }

    CaptureBuffers(CaptureCoordinator coordinator, Consumer<String> warnings, Supplier<WorldState> serverState) {
        // 1024 and 20000 are the upper clamp bounds for the player and entity ceilings.
        this(coordinator, warnings, serverState, DEFAULT_EVENT_QUEUE_SIZE, DEFAULT_PACKET_QUEUE_SIZE,
                1_024, 20_000);
    }

    CaptureBuffers(
            CaptureCoordinator coordinator,
            Consumer<String> warnings,
            Supplier<WorldState> serverState,
            int requestedEventQueueSize,
            int requestedPacketQueueSize,
            int requestedMaxPlayersPerTick,
            int requestedMaxEntitiesPerTick
    ) {
        if (coordinator == null) {
            throw new IllegalArgumentException("coordinator must not be null");
        }
        if (warnings == null) {
            throw new IllegalArgumentException("warn must not be null");
        }
        this.coordinator = coordinator;
        this.warnings = warnings;
        this.serverState = serverState;
        // Out-of-range sizes are clamped, not rejected: a requested event queue of 500 becomes
        // 1024, and one of 100000 becomes 65536.
        this.eventQueueSize = clamp(requestedEventQueueSize, 1_024, 65_536);
        this.packetQueueSize = clamp(requestedPacketQueueSize, 256, 262_144);
        this.maxPlayersPerTick = clamp(requestedMaxPlayersPerTick, 1, 1_024);
        this.maxEntitiesPerTick = clamp(requestedMaxEntitiesPerTick, 1, 20_000);
        this.eventQueue = new BoundedQueue<>(this.eventQueueSize);
        this.packetQueue = new BoundedQueue<>(this.packetQueueSize);
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    // ---- Producer side: any capture thread may call ----

    @Override
    public void addListener(BinaryRecord record) {
        // Null records are ignored and not counted as drops.
        if (record == null) {
            return;
        }
        // A full queue loses the new record, never a queued one; events have no importance-based
        // eviction.
        if (!eventQueue.offer(record)) {
            droppedEvents.incrementAndGet();
            warnOverloaded();
        }
    }

    @Override
    public boolean trySend(String rawLine, int tick, int seq) {
        return coordinator.trySend(rawLine, tick, seq);
    }

    @Override
    public boolean writeFrame(int kind, int subjectId, byte[] payload, int length) {
        if (payload == null) {
            return false;
        }
        // Length is clamped into [0, payload.length]: length 100 on a 64-byte array copies 64
        // bytes, and a negative length copies none. Because of the copy, later writes to the
        // caller's array do not reach the queued record.
        int safeLength = Math.max(0, Math.min(length, payload.length));
        byte[] copy = new byte[safeLength];
        System.arraycopy(payload, 0, copy, 0, safeLength);
        PacketRecord record = new PacketRecord(kind, subjectId, copy);
        if (packetQueue.offer(record)) {
            return true;
        }
        // On a full queue, only kinds above importance 10 may evict, and only a queued record of
        // strictly lower importance. For example, an importance-20 frame can replace an
        // importance-5 one, counting one drop and returning true. An importance-10 frame is simply
        // dropped.
        int importance = ModernEventKinds.importance(kind);
        if (importance > IMPORTANCE_THRESHOLD && packetQueue.evict(
                queued -> ModernEventKinds.importance(queued.kind) < importance) != null) {
            // A lower-importance record was evicted to make room; it counts as a drop.
            if (packetQueue.offer(record)) {
                droppedPackets.incrementAndGet();
                warnOverloaded();
                return true;
            }
        }
        // Reached when nothing was evicted or the retry failed; false tells the caller the frame
        // was not queued.
        droppedPackets.incrementAndGet();
        warnOverloaded();
        return false;
    }

    @Override
    public boolean emitBookmark(IntegrationBookmark bookmark) {
        if (bookmark == null) {
            return false;
        }
        // Bookmarks and flags are only ever dropped when full; nothing is evicted for them.
        if (!bookmarkQueue.offer(bookmark)) {
            droppedBookmarks.incrementAndGet();
            warnOverloaded();
            return false;
        }
        return true;
    }

    @Override
    public boolean emitAnticheatFlag(AnticheatFlag flag) {
        if (flag == null) {
            return false;
        }
        if (!flagQueue.offer(flag)) {
            droppedFlags.incrementAndGet();
            warnOverloaded();
            return false;
        }
        return true;
    }

    @Override
    public boolean isRecordingActive() {
        return coordinator.isRecordingActive();
    }

    @Override
    public int currentTick() {
        return coordinator.currentTick();
    }

    // ---- Producer side: capture tasks (re-)record their latest observation ----

    void trackPlayer(ReplayMetadata snapshot) {
        if (snapshot != null) {
            // Replaces any earlier snapshot for the same UUID. The entry then stays among every
            // flush's candidates until untrackPlayer removes it.
            playersByUuid.put(snapshot.getUuid(), snapshot);
        }
    }

    void untrackPlayer(UUID uuid) {
        if (uuid != null) {
            playersByUuid.remove(uuid);
        }
    }

    void trackEntity(int entityId, EntityDefinition snapshot) {
        if (snapshot != null) {
            // Keyed by entity id, with the same last-write-wins rule as players.
            entitiesById.put(entityId, snapshot);
        }
    }

    void untrackEntity(int entityId) {
        entitiesById.remove(entityId);
    }

    // ---- Owner thread side ----

    /**
     * Drain all staged records into the coordinator and (re)build the tick's
     * player/entity batches. Call from the owner thread.
     */
    void flush() {
        // Cleared first so that records left by an earlier flush that threw midway are not
        // forwarded twice.
        eventBatch.clear();
        // Takes at most eventQueueSize records; records offered during the drain may wait for the
        // next flush.
        eventQueue.drainTo(eventBatch, eventQueueSize);
        for (int i = 0, count = eventBatch.size(); i < count; i++) {
            coordinator.addListener(eventBatch.get(i));
        }
        eventBatch.clear();

        packetBatch.clear();
        packetQueue.drainTo(packetBatch, packetQueueSize);
        for (int i = 0, count = packetBatch.size(); i < count; i++) {
            PacketRecord record = packetBatch.get(i);
            // The length is that of the stored copy, already clamped in writeFrame.
            coordinator.writeFrame(record.kind, record.subjectId, record.payload, record.payload.length);
        }
        packetBatch.clear();

        bookmarkBatch.clear();
        bookmarkQueue.drainTo(bookmarkBatch, DEFAULT_BOOKMARK_QUEUE_SIZE);
        for (int i = 0, count = bookmarkBatch.size(); i < count; i++) {
            coordinator.emitBookmark(bookmarkBatch.get(i));
        }
        bookmarkBatch.clear();

        flagBatch.clear();
        flagQueue.drainTo(flagBatch, DEFAULT_BOOKMARK_QUEUE_SIZE);
        for (int i = 0, count = flagBatch.size(); i < count; i++) {
            coordinator.emitAnticheatFlag(flagBatch.get(i));
        }
        flagBatch.clear();

        playerBatch.clear();
        // Selection iterates a live view of the concurrent map, so snapshots tracked during flush
        // may or may not be included. Trims add up per flush: a player cut in three flushes counts
        // three.
        int trimmed = CandidateCapper.selectTopCandidates(playersByUuid.values(), playerBatch, maxPlayersPerTick);
        if (trimmed > 0) {
            trimmedPlayers.addAndGet(trimmed);
            warnPlayerCeiling();
        }
        entityBatch.clear();
        int trimmedEntityCount = CandidateCapper.selectTopSlots(entitiesById.values(), entityBatch, maxEntitiesPerTick);
        if (trimmedEntityCount > 0) {
            trimmedEntities.addAndGet(trimmedEntityCount);
            warnEntityCeiling();
        }
        // The server state reaches the coordinator before deliverBatches, the order
        // CaptureCoordinator documents.
        if (serverState != null) {
            coordinator.setServerState(serverState.get());
        }
        // The coordinator receives the live batch lists, which the next flush clears and refills.
        coordinator.deliverBatches(playerBatch, entityBatch);
    }

    /** The batches delivered by the most recent {@link #flush()}. */
    List<ReplayMetadata> getPlayerBatch() {
        // Returns the live list, not a copy; it changes on the next flush.
        return playerBatch;
    }

    List<EntityDefinition> getEntityBatch() {
        return entityBatch;
    }

    /** Total records lost to overload or per-tick candidate ceilings. */
    long getTotalDropped() {
        // A subject trimmed in many flushes adds to this total each time.
        return droppedEvents.get() + droppedPackets.get() + droppedBookmarks.get() + droppedFlags.get()
                + trimmedPlayers.get() + trimmedEntities.get();
    }

    long getDroppedPackets() {
        return droppedPackets.get();
    }

    long getDroppedEvents() {
        return droppedEvents.get();
    }

    long getTrimmedPlayers() {
        return trimmedPlayers.get();
    }

    long getTrimmedEntities() {
        return trimmedEntities.get();
    }

    private void warnOverloaded() {
        // One summary warning per instance; individual drops are only counted.
        if (overloadWarned.compareAndSet(false, true)) {
            warnings.accept("ReplayCore Folia capture queues overloaded; shedding records "
                    + "(drop counts are reported at session finalisation diagnostics).");
        }
    }

    /**
     * Warns once per instance, however many flushes exceed the ceiling; later trims are only
     * counted.
     */
    private void warnPlayerCeiling() {
        if (playerCeilingWarned.compareAndSet(false, true)) {
            warnings.accept("ReplayCore Folia capture exceeded the per-tick player ceiling (" + maxPlayersPerTick
                    + "); trimming the roster deterministically by UUID and counting the excess "
                    + "(drop counts are reported at session finalisation diagnostics).");
        }
    }

    private void warnEntityCeiling() {
        if (entityCeilingWarned.compareAndSet(false, true)) {
            warnings.accept("ReplayCore Folia capture exceeded the per-tick entity ceiling (" + maxEntitiesPerTick
                    + "); trimming deterministically by entity id and counting the excess "
                    + "(drop counts are reported at session finalisation diagnostics).");
        }
    }

    /**
     * Holder for one queued frame; payload is the private copy made in writeFrame.
     */
    private static final class PacketRecord {
        final int kind;
        final int subjectId;
        final byte[] payload;

        PacketRecord(int kind, int subjectId, byte[] payload) {
            this.kind = kind;
            this.subjectId = subjectId;
            this.payload = payload;
        }
    }
}
