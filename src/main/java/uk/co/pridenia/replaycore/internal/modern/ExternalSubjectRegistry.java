/*
 * Keeps the subjects that integrations register into named replay scopes, gives each one a
 * generated archive id, and turns every registration, frame, event, presentation change and
 * removal into sequenced records offered to a sink. Handle-based operations hold the registry lock
 * and then the scope's lock, resolve the handle through lookup, check tick order and, where state
 * grows, the retained-byte budget, then pass a batch to offerBatch, which enforces the per-tick
 * rate limits. Sequence numbers and subject state are committed only when the sink returns
 * ACCEPTED. Within a scope, sequence numbers count up inside one tick and restart at 0 on a later
 * tick, while a registry-wide last tick refuses batches older than any already budgeted. resync
 * and closeRegistry build multi-scope snapshots that go through offerSnapshot instead, and up to
 * maxScopes recently closed scope ids are remembered so they cannot be registered into again.
 */
package uk.co.pridenia.replaycore.internal.modern;

import static uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult.ACCEPTED;
import static uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult.BACKPRESSURE;
import static uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult.CLOSED;
import static uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult.DUPLICATE;
import static uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult.INVALID;
import static uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult.OUT_OF_ORDER;
import static uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult.WRONG_SCOPE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectDescriptor;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEffect;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEquipment;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEvent;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEventType;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectFrame;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectHandle;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPresentation;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.RemovalReason;
import uk.co.pridenia.replaycore.api.plugin.ReplayScope;
import uk.co.pridenia.replaycore.api.plugin.SubjectEffects;
import uk.co.pridenia.replaycore.api.plugin.SubjectEquipment;
import uk.co.pridenia.replaycore.api.plugin.SubjectMetadata;
import uk.co.pridenia.replaycore.api.plugin.SubjectType;

/**
 * Thread-safe ownership and bounded capture state for integration-supplied subjects. The number of
 * scopes, the subjects per scope and the retained keyframe bytes are capped, and registrations past
 * those caps are rejected.
 */
public final class ExternalSubjectRegistry {
    /**
     * Per-scope subject cap used by the shorter constructors; register refuses a new subject once
     * a scope holds this many, counting despawned subjects that have not been unregistered.
     */
    public static final int DEFAULT_MAX_SUBJECTS_PER_SCOPE = 256;
    /**
     * Default for maxScopes, which bounds both the scopes holding subjects and the number of
     * closed scope ids remembered.
     */
    public static final int DEFAULT_MAX_SCOPES = 1024;
    /**
     * Default registry-wide cap on the summed keyframe byte estimates of all retained subjects;
     * the constructor refuses any cap below SubjectSizeBudget.DEFAULT_BUDGET_BYTES.
     */
    public static final long DEFAULT_MAX_KEYFRAME_BYTES = 3145728L;

    /**
     * Live scope states keyed by scope id. Entries are removed on scope close, on registry close,
     * and when a registration fails on a scope that has never published and holds no subjects.
     */
    private final ConcurrentHashMap<String, ScopeState> scopes = new ConcurrentHashMap<>();
    /**
     * Ids of closed scopes in insertion order, used as a bounded set: scopeFor refuses them and
     * closeScope reports DUPLICATE for them. Only touched from methods holding the registry lock.
     */
    private final LinkedHashMap<String, Boolean> closedScopes = new LinkedHashMap<>();
    /**
     * Supplies the current replay tick for register and close; the publish calls take their tick
     * from the frame, event or argument instead.
     */
    private final LongSupplier tickSupplier;
    private final int maxScopes;
    private final int maxSubjectsPerScope;
    private final long maxKeyframeBytes;
    /**
     * Per-tick record and byte limits, split into priority and ordinary classes, each applied per
     * scope and across the registry by hasBudget.
     */
    private final ExternalSubjectLimits rateLimits;
    /**
     * Produces the archive identity written into every record for a subject; register rejects a
     * null result or one equal to the subject id.
     */
    private final Supplier<UUID> archiveIdSupplier;
    /**
     * Sum of the byte estimates of every retained subject across all scopes; adjusted by
     * resizeSubjectBytes and releaseSubjectBytes, and reduced by a whole scope's total when that
     * scope closes.
     */
    private long totalKeyframeBytes;
    /**
     * Last tick any batch was budgeted at, across all scopes; -1 until the first batch. offerBatch
     * refuses older ticks, so ordinary batches move forward in tick registry-wide.
     */
    private long lastTick = -1L;
    /**
     * Registry-wide usage for lastTick. The event pair counts ordinary records; the keyframe pair
     * counts all priority records, which include presentation and lifecycle records as well.
     * beginTick zeroes them when the tick changes.
     */
    private int tickEventCount;
    private long tickEventBytes;
    private int tickKeyframeCount;
    private long tickKeyframeBytes;
    /**
     * Volatile so the current sink reference is visible across threads; replaced by setSink and
     * resync.
     */
    private volatile ExternalSubjectSink sink;
    /**
     * Set by an accepted closeRegistry; afterwards lookup returns CLOSED and register and setSink
     * throw.
     */
    private volatile boolean closed;
    /**
     * True while resync is building and offering its snapshot; offerBatch and closeRegistry return
     * BACKPRESSURE while it is set.
     */
    private boolean publishing;

    /** Creates a registry with the default limits. */
    public ExternalSubjectRegistry(ExternalSubjectSink sink, LongSupplier tickSupplier) {
        this(sink, tickSupplier, DEFAULT_MAX_SCOPES, DEFAULT_MAX_SUBJECTS_PER_SCOPE,
                DEFAULT_MAX_KEYFRAME_BYTES, ExternalSubjectLimits.DEFAULT, UUID::randomUUID);
    }

    /**
     * Uses the default keyframe byte cap and rate limits, with random archive ids.
     */
    public ExternalSubjectRegistry(ExternalSubjectSink sink, LongSupplier tickSupplier, int maxScopes, int maxSubjectsPerScope) {
        this(sink, tickSupplier, maxScopes, maxSubjectsPerScope, DEFAULT_MAX_KEYFRAME_BYTES,
                ExternalSubjectLimits.DEFAULT, UUID::randomUUID);
    }

    public ExternalSubjectRegistry(ExternalSubjectSink sink, LongSupplier tickSupplier,
            int maxScopes, int maxSubjectsPerScope, long maxKeyframeBytes) {
        this(sink, tickSupplier, maxScopes, maxSubjectsPerScope, maxKeyframeBytes,
                ExternalSubjectLimits.DEFAULT, UUID::randomUUID);
    }

    public ExternalSubjectRegistry(ExternalSubjectSink sink, LongSupplier tickSupplier,
            int maxScopes, int maxSubjectsPerScope, long maxKeyframeBytes, ExternalSubjectLimits rateLimits) {
        this(sink, tickSupplier, maxScopes, maxSubjectsPerScope, maxKeyframeBytes,
                rateLimits, UUID::randomUUID);
    }

    /**
     * Every public constructor delegates here; this is the only one that lets the archive id
     * supplier be replaced. Null arguments throw NullPointerException, and scope or subject caps
     * below 1 or a byte cap below the scope budget throw IllegalArgumentException.
     */
    ExternalSubjectRegistry(ExternalSubjectSink sink, LongSupplier tickSupplier, int maxScopes,
            int maxSubjectsPerScope, long maxKeyframeBytes, ExternalSubjectLimits rateLimits,
            Supplier<UUID> archiveIdSupplier) {
        this.sink = Objects.requireNonNull(sink, "sink must not be null");
        this.tickSupplier = Objects.requireNonNull(tickSupplier, "currentTick must not be null");
        if (maxScopes < 1) throw new IllegalArgumentException("maxScopes must be at least 1");
        if (maxSubjectsPerScope < 1) throw new IllegalArgumentException("maxSubjectsPerScope must be at least 1");
        if (maxKeyframeBytes < SubjectSizeBudget.DEFAULT_BUDGET_BYTES) {
            throw new IllegalArgumentException("maxActiveKeyframeBytes must be at least the scope budget");
        }
        this.maxScopes = maxScopes;
        this.maxSubjectsPerScope = maxSubjectsPerScope;
        this.maxKeyframeBytes = maxKeyframeBytes;
        this.rateLimits = Objects.requireNonNull(rateLimits, "rateLimits must not be null");
        this.archiveIdSupplier = Objects.requireNonNull(archiveIdSupplier, "archiveIdSupplier must not be null");
    }

    /** Replaces the downstream sink. */
    public synchronized void setSink(ExternalSubjectSink sink) {
        if (closed) throw new IllegalStateException("external-subject registry is closed");
        this.sink = Objects.requireNonNull(sink, "sink must not be null");
    }

    /**
     * Replaces the downstream sink and emits one keyframe for every registered subject. Each
     * scope's sequence numbering restarts from zero, while archive identities and committed
     * state remain unchanged.
     */
    public synchronized ExternalSubjectPublishResult resync(ExternalSubjectSink sink, long tick) {
        if (closed) return CLOSED;
        if (tick < 0L) return INVALID;
        // Raised before anything else changes so that offerBatch returns BACKPRESSURE until the
        // snapshot is accepted.
        publishing = true;
        this.sink = Objects.requireNonNull(sink, "sink must not be null");
        // Clearing the registry-wide tick and counters lets the snapshot tick be lower than the
        // last budgeted tick; offerSnapshot then starts fresh counters at that tick.
        lastTick = -1L;
        tickEventCount = 0;
        tickEventBytes = 0L;
        tickKeyframeCount = 0;
        tickKeyframeBytes = 0L;
        List<ScopeState> scopeStates = new ArrayList<>(scopes.values());
        // Scopes are taken in id order, and allSubjects orders subjects by archive id, so the
        // snapshot has a deterministic record order.
        scopeStates.sort(Comparator.comparing(ScopeState::scopeIdOf));
        for (ScopeState scope : scopeStates) {
            // Resetting lastTick to -1 makes the scope's next sequence start from 0 at any tick,
            // and resetting lastBudgetTick forces fresh per-scope counters in beginTick.
            scope.lastTick = -1L; scope.tickSequence = 0L;
            scope.lastBudgetTick = -1L;
        }
        List<ExternalSubjectRecord> records = new ArrayList<>();
        // Every scope is entered, empty ones included, so each gets its budget checked and its
        // sequence committed.
        Map<ScopeState, Integer> countsByScope = new LinkedHashMap<>();
        for (ScopeState scope : scopeStates) {
            List<SubjectRecord> subjects = scope.allSubjects();
            countsByScope.put(scope, subjects.size());
            // Sequence restarts at 0 per scope; a scope with three subjects emits keyframes 0, 1
            // and 2 at the tick and then commits 3 as its next sequence.
            long sequence = 0L;
            for (SubjectRecord record : subjects) {
                // The keyframe is rebuilt at the resync tick from the last committed transform
                // plus the committed metadata, equipment and effects, and carries the active flag
                // so despawned subjects are keyframed as inactive.
                ExternalSubjectFrame frame = ExternalSubjectFrame.builder(tick, record.frame.transform())
                        .metadata(record.metadata).equipment(record.equipment).effects(record.effects).build();
                records.add(ExternalSubjectRecord.ofKeyframe(ScopeState.scopeIdOf(scope),
                        record.owner.archiveId, tick, sequence++, frame,
                        copyAtTick(record.presentation, tick), record.active));
            }
        }
        // With no subjects anywhere the new sink receives nothing, but each scope still gets
        // setTick(tick, 0) below.
        if (!records.isEmpty()) {
            ExternalSubjectPublishResult result = offerSnapshot(records, countsByScope, tick);
            if (result != ACCEPTED) return result;
        }
        // Commits each scope's tick and next sequence only after acceptance, using its subject
        // count as the next sequence.
        for (Map.Entry<ScopeState, Integer> e : countsByScope.entrySet()) {
            e.getKey().setTick(tick, e.getValue());
        }
        publishing = false;
        return ACCEPTED;
    }

    /**
     * Adds a subject to a scope and publishes its SPAWN, presentation and first frame as one batch
     * at the current tick. Every refusal throws IllegalStateException (closed registry or scope,
     * duplicate id, capacity, byte budget, negative tick, bad archive id, or a sink result other
     * than ACCEPTED), except a type other than PLAYER_SHAPED, which throws
     * IllegalArgumentException. The subject is stored and its bytes counted only after the batch
     * is accepted.
     */
    public synchronized ExternalSubjectHandle register(ReplayScope scope, ExternalSubjectDescriptor descriptor) {
        Objects.requireNonNull(scope, "scope must not be null");
        Objects.requireNonNull(descriptor, "descriptor must not be null");
        if (closed) throw new IllegalStateException("external-subject registry is closed");
        if (descriptor.type() != SubjectType.PLAYER_SHAPED) {
            throw new IllegalArgumentException("only PLAYER_SHAPED external subjects are supported");
        }
        // scopeFor may create and insert the scope state before the checks below pass; the failure
        // paths further down remove it again when it holds no subjects and has never published.
        ScopeState scopeState = scopeFor(scope.scopeId());
        synchronized (scopeState) {
            if (scopeState.closed) throw new IllegalStateException("scope is closed: " + scope.scopeId());
            if (scopeState.subjects.containsKey(descriptor.subjectId())) {
                throw new IllegalStateException("subject already registered in this scope: " + descriptor.subjectId());
            }
            if (scopeState.subjects.size() >= maxSubjectsPerScope) {
                throw new IllegalStateException("external-subject capacity reached for scope: " + scope.scopeId());
            }
            // Taking the maximum with the registry-wide lastTick keeps offerBatch from refusing
            // the batch as OUT_OF_ORDER when the supplier lags another scope; a supplier at 40
            // with lastTick 42 registers at tick 42.
            long tick = Math.max(tickSupplier.getAsLong(), lastTick);
            if (tick < 0L) throw new IllegalStateException("current replay tick is negative");
            // sequenceFor throws instead of returning -1 on an older tick. With the scope at
            // lastTick 42 and tickSequence 5 it gives 5, so the startup records take 5, 6 and 7
            // and setTick stores 8.
            long sequence = scopeState.sequenceFor(tick);
            UUID archiveId = archiveIdSupplier.get();
            if (archiveId == null || archiveId.equals(descriptor.subjectId())) {
                throw new IllegalStateException("archive subject identity generation failed");
            }
            RegisteredHandle handle = new RegisteredHandle(this, scope.scopeId(), descriptor.subjectId(), archiveId);
            // The initial presentation starts at profile version 1, so updatePresentation needs
            // version 2 or higher to publish a change.
            ExternalSubjectPresentation presentation = ExternalSubjectPresentation.builder(tick, 1L, descriptor.profileName())
                    .skin(descriptor.skin()).build();
            ExternalSubjectFrame frame = ExternalSubjectFrame.builder(tick, descriptor.initialTransform())
                    .metadata(descriptor.initialMetadata()).equipment(descriptor.initialEquipment()).build();
            // The estimate covers the initial metadata, equipment, empty effects and presentation,
            // and canReserveBytes tests it against both the scope total and the registry total.
            long subjectBytes = SubjectSizeBudget.estimateSubjectBytes(descriptor.initialMetadata(),
                    descriptor.initialEquipment(), SubjectEffects.empty(), presentation);
            if (!canReserveBytes(scopeState, 0L, subjectBytes)) {
                // remove(key, value) drops the entry only if it still maps to this state, and only
                // a scope that never published and has no subjects is dropped, so a scope with
                // sequence history keeps it.
                if (scopeState.subjects.isEmpty() && scopeState.lastTick < 0L) scopes.remove(scope.scopeId(), scopeState);
                throw new IllegalStateException("external-subject keyframe byte budget reached for scope: " + scope.scopeId());
            }
            // The three records must share the scope and the replay tick, or offerBatch returns
            // INVALID.
            ArrayList<ExternalSubjectRecord> startup = new ArrayList<>(3);
            startup.add(ExternalSubjectRecord.ofLifecycle(scope.scopeId(), handle.archiveId, tick, sequence,
                    TrackedEntityEvent.SPAWN, null));
            startup.add(ExternalSubjectRecord.ofPresentation(scope.scopeId(), handle.archiveId, sequence + 1L, presentation));
            startup.add(ExternalSubjectRecord.ofFrame(scope.scopeId(), handle.archiveId, sequence + 2L, frame));
            ExternalSubjectPublishResult result = offerBatch(startup);
            if (result != ACCEPTED) {
                if (scopeState.subjects.isEmpty() && scopeState.lastTick < 0L) {
                    scopes.remove(scope.scopeId(), scopeState);
                }
                throw new IllegalStateException("registration was not accepted: " + result);
            }
            // The next sequence is advanced past the three startup records.
            scopeState.setTick(tick, sequence + startup.size());
            scopeState.subjects.put(descriptor.subjectId(), new SubjectRecord(handle, descriptor, frame,
                    presentation, descriptor.initialMetadata(), descriptor.initialEquipment(), SubjectEffects.empty(),
                    subjectBytes));
            scopeState.totalBytes += subjectBytes;
            totalKeyframeBytes += subjectBytes;
            return handle;
        }
    }

    /**
     * Publishes a frame for an active subject; a despawned subject gets CLOSED and must come back
     * through respawn or a SPAWN or RESPAWN event. Sequence, committed state and byte totals
     * change only on ACCEPTED.
     */
    public synchronized ExternalSubjectPublishResult publishFrame(ExternalSubjectHandle handle, ExternalSubjectFrame frame) {
        if (frame == null) return INVALID;
        HandleLookup lookup = lookup(handle);
        if (lookup.failure != null) return lookup.failure;
        synchronized (lookup.scope) {
            SubjectRecord subject = activeSubject(lookup);
            if (subject == null) return failureResult(lookup);
            if (!subject.active) return CLOSED;
            long tick = frame.replayTick();
            // peekSequence only reads; a frame tick below the scope's last tick yields -1, and
            // nothing is claimed until the sink accepts.
            long sequence = lookup.scope.peekSequence(tick);
            if (sequence < 0L) return OUT_OF_ORDER;
            // A change of world id against the last committed frame is announced with a
            // WORLD_CHANGE lifecycle record placed just before the frame in the same batch, using
            // one extra sequence number.
            boolean worldChanged = !subject.frame.worldId().equals(frame.worldId());
            // The estimate takes each optional part from the new frame when present and the
            // committed part otherwise; a frame that would exceed the scope or registry budget is
            // refused as INVALID.
            long frameBytes = subject.estimateFrameBytes(frame);
            if (!canReserveBytes(lookup.scope, subject.bytes, frameBytes)) return INVALID;
            ArrayList<ExternalSubjectRecord> frameRecords = new ArrayList<>(worldChanged ? 2 : 1);
            if (worldChanged) {
                frameRecords.add(ExternalSubjectRecord.ofLifecycle(subject.owner.scopeId,
                        subject.owner.archiveId, tick, sequence++, TrackedEntityEvent.WORLD_CHANGE, null));
            }
            frameRecords.add(ExternalSubjectRecord.ofFrame(
                    subject.owner.scopeId, subject.owner.archiveId, sequence, frame));
            ExternalSubjectPublishResult result = offerBatch(frameRecords);
            if (result == ACCEPTED) {
                // sequence was already advanced for a WORLD_CHANGE record, so sequence + 1 is past
                // the last record either way: starting at 4 with a world change the records use 4
                // and 5 and 6 is stored.
                lookup.scope.setTick(tick, sequence + 1L);
                subject.applyFrame(frame);
                resizeSubjectBytes(lookup.scope, subject, frameBytes);
            }
            return result;
        }
    }

    /**
     * Publishes an ordinary event for an active subject, or forwards SPAWN, RESPAWN and DESPAWN to
     * the lifecycle helpers, which expect the subject to be inactive or active respectively.
     */
    public synchronized ExternalSubjectPublishResult publishEvent(ExternalSubjectHandle handle, ExternalSubjectEvent event) {
        if (event == null) return INVALID;
        // Lifecycle events are routed through the lifecycle operations before the common lookup
        // so they share the same handle and sequencing rules.
        switch (event.type()) {
            case SPAWN:
                // The payload frame is read with Optional.get, so a SPAWN or RESPAWN event without
                // a frame throws NoSuchElementException.
                return publishFrameOfKind(handle, event.payload().frame().get(), TrackedEntityEvent.SPAWN);
            case RESPAWN:
                return publishFrameOfKind(handle, event.payload().frame().get(), TrackedEntityEvent.RESPAWN);
            case DESPAWN:
                return despawnSubject(handle, event.replayTick());
            default:
                break;
        }
        HandleLookup lookup = lookup(handle);
        if (lookup.failure != null) return lookup.failure;
        synchronized (lookup.scope) {
            SubjectRecord subject = activeSubject(lookup);
            if (subject == null) return failureResult(lookup);
            if (!subject.active) return CLOSED;
            // Only EFFECT_ADD is checked: a new effect key on a subject already holding 64 effects
            // is INVALID, while replacing an existing key is allowed.
            if (!subject.canApplyEvent(event)) return INVALID;
            // The size is estimated from the state the event would produce, so the budget check
            // sees the subject as it would be afterwards.
            long newBytes = subject.estimateEventBytes(event);
            if (!canReserveBytes(lookup.scope, subject.bytes, newBytes)) return INVALID;
            long replayTick = event.replayTick();
            long sequence = lookup.scope.peekSequence(replayTick);
            if (sequence < 0L) return OUT_OF_ORDER;
            ExternalSubjectPublishResult result = offerBatch(Collections.singletonList(
                    ExternalSubjectRecord.ofEvent(subject.owner.scopeId, subject.owner.archiveId, sequence, event)));
            // After acceptance the event is folded into the committed state that later keyframes
            // are rebuilt from.
            if (result == ACCEPTED) { lookup.scope.setTick(replayTick, sequence + 1L); subject.applyEvent(event); resizeSubjectBytes(lookup.scope, subject, newBytes); }
            return result;
        }
    }

    /**
     * Replaces a subject's presentation, ordered by profile version; the active flag is not
     * checked, so a despawned subject can still be updated. With current version 3, version 2
     * gives OUT_OF_ORDER, an identical version 3 gives DUPLICATE, a differing version 3 gives
     * INVALID, and version 4 is published.
     */
    public synchronized ExternalSubjectPublishResult updatePresentation(
            ExternalSubjectHandle handle, ExternalSubjectPresentation presentation) {
        if (presentation == null) return INVALID;
        HandleLookup lookup = lookup(handle);
        if (lookup.failure != null) return lookup.failure;
        synchronized (lookup.scope) {
            SubjectRecord subject = activeSubject(lookup);
            if (subject == null) return failureResult(lookup);
            if (presentation.profileVersion() < subject.presentation.profileVersion()) return OUT_OF_ORDER;
            if (presentation.profileVersion() == subject.presentation.profileVersion()) {
                // An identical presentation at the current version is treated as a retry.
                return presentation.equals(subject.presentation) ? DUPLICATE : INVALID;
            }
            // Estimated from the committed metadata, equipment and effects with the new
            // presentation.
            long newBytes = subject.estimatePresentationBytes(presentation);
            if (!canReserveBytes(lookup.scope, subject.bytes, newBytes)) return INVALID;
            long replayTick = presentation.replayTick();
            long sequence = lookup.scope.peekSequence(replayTick);
            if (sequence < 0L) return OUT_OF_ORDER;
            ExternalSubjectPublishResult result = offerBatch(Collections.singletonList(
                    ExternalSubjectRecord.ofPresentation(subject.owner.scopeId, subject.owner.archiveId,
                            sequence, presentation)));
            if (result == ACCEPTED) {
                lookup.scope.setTick(replayTick, sequence + 1L);
                subject.presentation = presentation;
                resizeSubjectBytes(lookup.scope, subject, newBytes);
            }
            return result;
        }
    }

    /**
     * The subject stays registered and keeps its byte reservation; it is only marked inactive.
     */
    public synchronized ExternalSubjectPublishResult despawn(ExternalSubjectHandle handle, long tick) {
        return despawnSubject(handle, tick);
    }

    /**
     * Reactivates a despawned subject with a RESPAWN lifecycle record followed by the frame; an
     * already active subject gives DUPLICATE.
     */
    public synchronized ExternalSubjectPublishResult respawn(
            ExternalSubjectHandle handle, ExternalSubjectFrame frame) {
        if (frame == null) return INVALID;
        return publishFrameOfKind(handle, frame, TrackedEntityEvent.RESPAWN);
    }

    /**
     * Permanently removes a subject, active or despawned, with an UNREGISTER record carrying the
     * reason. On acceptance the handle is marked removed, so later calls with it get CLOSED from
     * lookup, and the subject's bytes leave both totals.
     */
    public synchronized ExternalSubjectPublishResult unregister(
            ExternalSubjectHandle handle, RemovalReason reason, long tick) {
        if (reason == null) return INVALID;
        HandleLookup lookup = lookup(handle);
        if (lookup.failure != null) return lookup.failure;
        synchronized (lookup.scope) {
            SubjectRecord subject = activeSubject(lookup);
            if (subject == null) return failureResult(lookup);
            long sequence = lookup.scope.peekSequence(tick);
            if (sequence < 0L) return OUT_OF_ORDER;
            ExternalSubjectPublishResult result = offerBatch(Collections.singletonList(
                    ExternalSubjectRecord.ofLifecycle(subject.owner.scopeId, subject.owner.archiveId,
                            tick, sequence, TrackedEntityEvent.UNREGISTER, reason)));
            if (result == ACCEPTED) {
                lookup.scope.setTick(tick, sequence + 1L);
                subject.owner.removed = true; subject.active = false;
                // Removing the record frees its slot toward maxSubjectsPerScope and lets the same
                // subject id be registered again in this scope, with a new handle and archive id.
                lookup.scope.subjects.remove(subject.owner.subjectId);
                releaseSubjectBytes(lookup.scope, subject);
            }
            return result;
        }
    }

    /**
     * Emits a keyframe for every subject of one scope, despawned ones included, continuing the
     * scope's sequence within the tick instead of restarting it as resync does. It goes through
     * offerBatch, so it gets BACKPRESSURE during a resync; an empty scope returns ACCEPTED without
     * calling the sink, and a missing or closed scope gives CLOSED.
     */
    public synchronized ExternalSubjectPublishResult resyncScope(String scopeId, long tick) {
        ScopeState scope = scopes.get(scopeId);
        if (scope == null || scope.closed) return CLOSED;
        synchronized (scope) {
            long sequence = scope.peekSequence(tick);
            if (sequence < 0L) return OUT_OF_ORDER;
            List<SubjectRecord> subjects = scope.allSubjects();
            if (subjects.isEmpty()) return ACCEPTED;
            ArrayList<ExternalSubjectRecord> records = new ArrayList<>(subjects.size());
            for (SubjectRecord subject : subjects) {
                ExternalSubjectFrame frame = ExternalSubjectFrame.builder(tick, subject.frame.transform())
                        .metadata(subject.metadata).equipment(subject.equipment).effects(subject.effects).build();
                records.add(ExternalSubjectRecord.ofKeyframe(scopeId, subject.owner.archiveId, tick,
                        sequence++, frame, copyAtTick(subject.presentation, tick), subject.active));
            }
            ExternalSubjectPublishResult result = offerBatch(records);
            if (result == ACCEPTED) {
                scope.setTick(tick, sequence);
            }
            return result;
        }
    }

    /**
     * Unregisters every subject of one scope with the given reason, then retires the scope.
     * Closing again returns DUPLICATE while the id is remembered; an unknown id gives CLOSED.
     */
    public synchronized ExternalSubjectPublishResult closeScope(String scopeId, RemovalReason reason, long tick) {
        if (reason == null) return INVALID;
        ScopeState scope = scopes.get(scopeId);
        // closedScopes is bounded by maxScopes, so an evicted id reports CLOSED here and is
        // accepted again by scopeFor; with maxScopes 2, closing a, b and then c evicts a.
        if (scope == null) return closedScopes.containsKey(scopeId) ? DUPLICATE : CLOSED;
        synchronized (scope) {
            if (scope.closed) return DUPLICATE;
            long sequence = scope.peekSequence(tick);
            if (sequence < 0L) return OUT_OF_ORDER;
            List<SubjectRecord> subjects = scope.allSubjects();
            ArrayList<ExternalSubjectRecord> records = new ArrayList<>(subjects.size());
            for (SubjectRecord subject : subjects) {
                records.add(ExternalSubjectRecord.ofLifecycle(scopeId, subject.owner.archiveId,
                        tick, sequence++, TrackedEntityEvent.UNREGISTER, reason));
            }
            // An empty scope closes without a sink call.
            ExternalSubjectPublishResult result = records.isEmpty() ? ACCEPTED : offerBatch(records);
            if (result == ACCEPTED) {
                scope.setTick(tick, sequence);
                scope.closed = true;
                for (SubjectRecord subject : subjects) {
                    // Marking each handle removed makes every later call through it fail with
                    // CLOSED in lookup.
                    subject.owner.removed = true; subject.active = false;
                }
                // The scope's whole byte total leaves the registry total at once; the dropped
                // records' own byte fields are left as they were.
                scope.subjects.clear(); totalKeyframeBytes -= scope.totalBytes; scope.totalBytes = 0L;
                rememberClosedScope(scopeId);
                scopes.remove(scopeId, scope);
            }
            return result;
        }
    }

    public synchronized ExternalSubjectPublishResult closeRegistry(RemovalReason reason, long tick) {
        // Retires every registered subject in one batch. After an accepted close, old handles
        // can only return CLOSED.
        if (reason == null || tick < 0L) return INVALID;
        if (closed) return DUPLICATE;
        if (publishing) return BACKPRESSURE; // a resync has not completed yet
        // Scopes are handled in id order and every check runs before anything is committed, so one
        // scope whose last tick is after the close tick makes the whole call return OUT_OF_ORDER
        // with no state changed.
        List<ScopeState> scopeStates = new ArrayList<>(scopes.values());
        scopeStates.sort(Comparator.comparing(ScopeState::scopeIdOf));
        ArrayList<ScopeClosure> closures = new ArrayList<>(scopeStates.size());
        ArrayList<ExternalSubjectRecord> records = new ArrayList<>();
        Map<ScopeState, Integer> countsByScope = new LinkedHashMap<>();
        for (ScopeState scope : scopeStates) {
            long sequence = scope.peekSequence(tick);
            if (sequence < 0L) return OUT_OF_ORDER;
            List<SubjectRecord> subjects = scope.allSubjects();
            countsByScope.put(scope, subjects.size());
            for (SubjectRecord subject : subjects) {
                records.add(ExternalSubjectRecord.ofLifecycle(ScopeState.scopeIdOf(scope),
                        subject.owner.archiveId, tick, sequence++, TrackedEntityEvent.UNREGISTER, reason));
            }
            // The last argument is the scope's next sequence after its UNREGISTER records, later
            // passed to setTick.
            closures.add(new ScopeClosure(scope, subjects, sequence));
        }
        // With no subjects in any scope the sink is not called, yet every scope is still closed
        // and remembered below.
        if (!records.isEmpty()) {
            // All scopes' records go as one snapshot, checked against the registry-wide priority
            // limits and each scope's priority limits together.
            ExternalSubjectPublishResult result = offerSnapshot(records, countsByScope, tick);
            if (result != ACCEPTED) return result;
        }
        for (ScopeClosure closure : closures) {
            closure.scope.setTick(tick, closure.tick);
            closure.scope.closed = true;
            for (SubjectRecord subject : closure.subjects) {
                subject.owner.removed = true; subject.active = false;
            }
            closure.scope.subjects.clear(); closure.scope.totalBytes = 0L;
            rememberClosedScope(ScopeState.scopeIdOf(closure.scope));
        }
        // From here lookup fails every handle of this registry with CLOSED, and register and
        // setSink throw.
        totalKeyframeBytes = 0L; scopes.clear(); closed = true;
        return ACCEPTED;
    }

    /**
     * Closes the registry with INTEGRATION_SHUTDOWN at the latest of the supplied tick and every
     * scope's last tick, which keeps peekSequence from refusing that tick. A repeated close passes
     * as DUPLICATE; any other result but ACCEPTED, such as BACKPRESSURE during a resync or INVALID
     * when the chosen tick is negative, throws IllegalStateException.
     */
    public synchronized void close() {
        long tick = tickSupplier.getAsLong();
        for (ScopeState scope : scopes.values()) tick = Math.max(tick, scope.lastTick);
        ExternalSubjectPublishResult result =
                closeRegistry(RemovalReason.INTEGRATION_SHUTDOWN, tick);
        if (result != ACCEPTED && result != DUPLICATE) {
            throw new IllegalStateException("external-subject close was not accepted: " + result);
        }
    }

    /**
     * Counts only active subjects, leaving out despawned ones still registered; an unknown or
     * closed scope yields 0.
     */
    public synchronized int subjectCount(String scopeId) {
        ScopeState state = scopes.get(scopeId);
        if (state == null) return 0;
        synchronized (state) { return state.activeSubjects().size(); }
    }

    /** Finds or creates the state of a scope, enforcing the scope quota. */
    private synchronized ScopeState scopeFor(String scopeId) {
        if (closedScopes.containsKey(scopeId)) throw new IllegalStateException("scope is closed: " + scopeId);
        ScopeState existing = scopes.get(scopeId);
        if (existing != null) {
            // An existing but empty scope does not count in activeScopeCount, so adding its first
            // subject is treated like creating a scope and is refused at capacity; with maxScopes
            // 1 and scope a holding a subject, an empty leftover scope b is refused.
            if (existing.subjects.isEmpty() && activeScopeCount() >= maxScopes) {
                throw new IllegalStateException("external-subject scope capacity reached");
            }
            return existing;
        }
        // Only scopes with live subjects consume registry capacity.
        if (activeScopeCount() >= maxScopes) throw new IllegalStateException("external-subject scope capacity reached");
        ScopeState created = new ScopeState(scopeId);
        scopes.put(scopeId, created);
        return created;
    }

    /**
     * Counts scopes that are open and hold at least one subject, active or despawned; empty states
     * left behind by unregister cost nothing.
     */
    private int activeScopeCount() {
        int active = 0;
        for (ScopeState state : scopes.values()) {
            if (!state.closed && !state.subjects.isEmpty()) active++;
        }
        return active;
    }

    /**
     * LinkedHashMap keeps insertion order, so the first key is the oldest close and is evicted
     * while more than maxScopes ids are held. Putting an id already present keeps its original
     * position.
     */
    private void rememberClosedScope(String scopeId) {
        closedScopes.put(scopeId, Boolean.TRUE);
        while (closedScopes.size() > maxScopes) {
            String oldest = closedScopes.keySet().iterator().next();
            closedScopes.remove(oldest);
        }
    }

    /**
     * Marks an active subject inactive once its DESPAWN record is accepted; the subject keeps its
     * handle, state and byte reservation so it can respawn. An already despawned subject gives
     * DUPLICATE.
     */
    private ExternalSubjectPublishResult despawnSubject(ExternalSubjectHandle handle, long tick) {
        HandleLookup lookup = lookup(handle);
        if (lookup.failure != null) return lookup.failure;
        synchronized (lookup.scope) {
            SubjectRecord subject = activeSubject(lookup);
            if (subject == null) return failureResult(lookup);
            if (!subject.active) return DUPLICATE;
            long sequence = lookup.scope.peekSequence(tick);
            if (sequence < 0L) return OUT_OF_ORDER;
            ExternalSubjectPublishResult result = offerBatch(Collections.singletonList(
                    ExternalSubjectRecord.ofLifecycle(subject.owner.scopeId, subject.owner.archiveId, tick, sequence,
                            TrackedEntityEvent.DESPAWN, null)));
            if (result == ACCEPTED) { lookup.scope.setTick(tick, sequence + 1L); subject.active = false; }
            return result;
        }
    }

    /**
     * Shared by respawn and the SPAWN and RESPAWN events: sends a lifecycle record of the given
     * kind at the frame's tick followed by the frame, on two consecutive sequence numbers, and
     * reactivates the subject on acceptance.
     */
    private ExternalSubjectPublishResult publishFrameOfKind(
            ExternalSubjectHandle handle, ExternalSubjectFrame frame, TrackedEntityEvent kind) {
        HandleLookup lookup = lookup(handle);
        if (lookup.failure != null) return lookup.failure;
        synchronized (lookup.scope) {
            SubjectRecord subject = activeSubject(lookup);
            if (subject == null) return failureResult(lookup);
            if (subject.active) return DUPLICATE;
            long sequence = lookup.scope.peekSequence(frame.replayTick());
            if (sequence < 0L) return OUT_OF_ORDER;
            long frameBytes = subject.estimateFrameBytes(frame);
            if (!canReserveBytes(lookup.scope, subject.bytes, frameBytes)) return INVALID;
            ArrayList<ExternalSubjectRecord> records = new ArrayList<>(2);
            records.add(ExternalSubjectRecord.ofLifecycle(subject.owner.scopeId, subject.owner.archiveId,
                    frame.replayTick(), sequence, kind, null));
            records.add(ExternalSubjectRecord.ofFrame(subject.owner.scopeId, subject.owner.archiveId,
                    sequence + 1L, frame));
            ExternalSubjectPublishResult result = offerBatch(records);
            if (result == ACCEPTED) {
                // Starting at sequence 3 the lifecycle record uses 3, the frame 4, and 5 is
                // stored.
                lookup.scope.setTick(frame.replayTick(), sequence + 2L);
                subject.active = true; subject.applyFrame(frame); resizeSubjectBytes(lookup.scope, subject, frameBytes);
            }
            return result;
        }
    }

    /**
     * The single-scope publish path: checks the batch shape, sizes it, enforces registry-wide tick
     * order and the rate budget, offers it, and charges usage only on ACCEPTED. Sink results pass
     * through unchanged except null, which becomes INVALID.
     */
    private ExternalSubjectPublishResult offerBatch(List<ExternalSubjectRecord> records) {
        if (publishing) return BACKPRESSURE;
        // get(0) needs a non-empty list; each caller builds at least one record or skips the call
        // when it has none.
        ExternalSubjectRecord first = records.get(0);
        ScopeState scope = scopes.get(first.getSubjectKey());
        if (scope == null) return CLOSED;
        long tick = first.getReplayTick();
        // The batch counts as priority when any record is a keyframe, presentation or lifecycle
        // record, so a mixed batch is charged wholly to the priority limits.
        boolean priority = false;
        for (ExternalSubjectRecord record : records) {
            if (!first.getSubjectKey().equals(record.getSubjectKey()) || record.getReplayTick() != tick) {
                return INVALID;
            }
            priority |= record.getKind() == RecordKind.KEYFRAME
                    || record.getKind() == RecordKind.PRESENTATION
                    || record.getKind() == RecordKind.LIFECYCLE;
        }
        int bytes;
        // An IllegalArgumentException from sizing is reported as INVALID instead of propagating.
        try { bytes = WalPayloadSizer.estimateBatchSize(records); }
        catch (IllegalArgumentException e) { return INVALID; }
        // Ticks older than the last budgeted tick are rejected before any budget state changes.
        if (lastTick > tick) return OUT_OF_ORDER;
        // beginTick may move the registry-wide tick forward and zero counters even when the batch
        // is then refused for budget.
        beginTick(scope, tick);
        // Budget is checked before the sink is called and charged only after ACCEPTED, so refused
        // or failed offers use none.
        if (!hasBudget(scope, records.size(), bytes, priority)) return BACKPRESSURE;
        ExternalSubjectPublishResult result =
                sink.offer(Collections.unmodifiableList(new ArrayList<>(records)));
        if (result == ACCEPTED) recordUsage(scope, records.size(), bytes, priority);
        return result == null ? INVALID : result;
    }

    /**
     * Budget path for the multi-scope snapshots of resync and closeRegistry: every record counts
     * as priority, the whole batch is checked against the registry-wide priority limits, then each
     * scope's share against that scope's limits, and usage is charged per scope only after the
     * sink accepts. Unlike offerBatch it does not compare the tick with the registry-wide last
     * tick.
     */
    private ExternalSubjectPublishResult offerSnapshot(List<ExternalSubjectRecord> records,
            Map<ScopeState, Integer> countsByScope, long tick) {
        int bytes;
        try { bytes = WalPayloadSizer.estimateBatchSize(records); }
        catch (IllegalArgumentException e) { return INVALID; }
        if (countsByScope.isEmpty()) return INVALID;
        // Calling beginTick with the first scope resets the registry-wide counters when the tick
        // differs; the other scopes are reset in the loop below.
        beginTick(countsByScope.keySet().iterator().next(), tick);
        // Refuses when used plus new would exceed the limit; with a record limit of 100 and 90
        // used, a batch of 11 is refused.
        if (tickKeyframeBytes > rateLimits.globalPriorityBytes - bytes
                || tickKeyframeCount > rateLimits.globalPriorityRecords - records.size()) {
            return BACKPRESSURE;
        }
        Map<ScopeState, Long> bytesByScope = new LinkedHashMap<>();
        for (ExternalSubjectRecord record : records) {
            ScopeState scope = scopes.get(record.getSubjectKey());
            if (scope == null) return CLOSED;
            Long current = bytesByScope.get(scope);
            bytesByScope.put(scope, (current == null ? 0L : current)
                    + WalPayloadSizer.estimateRecordSize(record) + 4L);
        }
        for (Map.Entry<ScopeState, Integer> entry : countsByScope.entrySet()) {
            ScopeState scope = entry.getKey();
            beginTick(scope, tick);
            // Scopes without subjects have no entry here and are checked with zero records and
            // zero bytes.
            long scopeBytes = bytesByScope.containsKey(scope) ? bytesByScope.get(scope) : 0L;
            if (!hasBudget(scope, entry.getValue(), scopeBytes, true)) return BACKPRESSURE;
        }
        ExternalSubjectPublishResult result =
                sink.offer(Collections.unmodifiableList(new ArrayList<>(records)));
        if (result == ACCEPTED) {
            for (Map.Entry<ScopeState, Integer> entry : countsByScope.entrySet()) {
                long scopeBytes = bytesByScope.containsKey(entry.getKey())
                        ? bytesByScope.get(entry.getKey()) : 0L;
                recordUsage(entry.getKey(), entry.getValue(), scopeBytes, true);
            }
        }
        return result == null ? INVALID : result;
    }

    /**
     * Starts budget windows on demand: the registry-wide counters reset when the tick differs from
     * lastTick, and a scope's counters reset when it differs from its lastBudgetTick, so usage
     * never carries from one tick to another.
     */
    private void beginTick(ScopeState scope, long tick) {
        if (lastTick != tick) {
            lastTick = tick; tickEventCount = 0; tickEventBytes = 0L;
            tickKeyframeCount = 0; tickKeyframeBytes = 0L;
        }
        if (scope.lastBudgetTick != tick) {
            scope.lastBudgetTick = tick; scope.scopeEventCount = 0; scope.scopeEventBytes = 0L;
            scope.scopeKeyframeCount = 0; scope.scopeKeyframeBytes = 0L;
        }
    }

    /**
     * Each test is the rearranged form of used plus new not exceeding the limit, and all four must
     * hold for the chosen class: scope records, scope bytes, registry records and registry bytes.
     * With scopePriorityRecords 8 and 6 used, a batch of 2 passes and a batch of 3 is refused.
     */
    private boolean hasBudget(ScopeState scope, int records, long bytes, boolean priority) {
        if (priority) {
            return scope.scopeKeyframeCount <= rateLimits.scopePriorityRecords - records
                    && scope.scopeKeyframeBytes <= rateLimits.scopePriorityBytes - bytes
                    && tickKeyframeCount <= rateLimits.globalPriorityRecords - records
                    && tickKeyframeBytes <= rateLimits.globalPriorityBytes - bytes;
        }
        return scope.scopeEventCount <= rateLimits.scopeOrdinaryRecords - records
                && scope.scopeEventBytes <= rateLimits.scopeOrdinaryBytes - bytes
                && tickEventCount <= rateLimits.globalOrdinaryRecords - records
                && tickEventBytes <= rateLimits.globalOrdinaryBytes - bytes;
    }

    /**
     * Charges an accepted batch to the same class of scope and registry counters that hasBudget
     * checked.
     */
    private void recordUsage(ScopeState scope, int records, long bytes, boolean priority) {
        if (priority) {
            scope.scopeKeyframeCount += records; scope.scopeKeyframeBytes += bytes;
            tickKeyframeCount += records; tickKeyframeBytes += bytes;
        } else {
            scope.scopeEventCount += records; scope.scopeEventBytes += bytes;
            tickEventCount += records; tickEventBytes += bytes;
        }
    }

    /**
     * Tests replacing oldBytes with newBytes for one subject against the scope total and against
     * the registry total capped by maxKeyframeBytes; both must pass. register passes 0 as
     * oldBytes.
     */
    private boolean canReserveBytes(ScopeState scope, long oldBytes, long newBytes) {
        return SubjectSizeBudget.fitsBudget(scope.totalBytes, oldBytes, newBytes)
                && SubjectSizeBudget.fitsBudget(totalKeyframeBytes, oldBytes, newBytes, maxKeyframeBytes);
    }

    /**
     * Rebuilds a presentation at the given replay tick while keeping version, names, visibility,
     * optional profile uuid and skin, so keyframes carry the snapshot tick instead of the tick of
     * the last presentation update.
     */
    private static ExternalSubjectPresentation copyAtTick(
            ExternalSubjectPresentation presentation, long tick) {
        ExternalSubjectPresentation.Builder builder = ExternalSubjectPresentation.builder(
                tick, presentation.profileVersion(), presentation.profileName())
                .displayName(presentation.displayName()).visible(presentation.visible())
                .nameVisible(presentation.nameVisible());
        if (presentation.profileUuid().isPresent()) builder.profileUuid(presentation.profileUuid().get());
        if (presentation.skin().isPresent()) builder.skin(presentation.skin().get());
        builder.skinVisible(presentation.skinVisible());
        return builder.build();
    }

    /**
     * Moves both totals by the difference between the new and the stored estimate; a subject at
     * 500 bytes resized to 620 adds 120 to the scope and registry totals.
     */
    private void resizeSubjectBytes(ScopeState scope, SubjectRecord subject, long newBytes) {
        long difference = newBytes - subject.bytes;
        scope.totalBytes += difference; totalKeyframeBytes += difference; subject.bytes = newBytes;
    }

    /**
     * Zeroing the subject's bytes makes a second release subtract nothing.
     */
    private void releaseSubjectBytes(ScopeState scope, SubjectRecord subject) {
        scope.totalBytes -= subject.bytes; totalKeyframeBytes -= subject.bytes; subject.bytes = 0L;
    }

    /**
     * Resolves a handle without locking the scope: a null handle, another handle type or a handle
     * of another registry gives WRONG_SCOPE, while a closed registry, a removed handle or a
     * vanished scope gives CLOSED.
     */
    private HandleLookup lookup(ExternalSubjectHandle handle) {
        if (!(handle instanceof RegisteredHandle)) return HandleLookup.failed(WRONG_SCOPE);
        RegisteredHandle registered = (RegisteredHandle) handle;
        if (registered.registry != this) return HandleLookup.failed(WRONG_SCOPE);
        if (closed || registered.removed) return HandleLookup.failed(CLOSED);
        ScopeState scope = scopes.get(registered.scopeId);
        if (scope == null) return HandleLookup.failed(CLOSED);
        return new HandleLookup(scope, registered, null);
    }

    /**
     * Returns the record whatever its active flag, provided the scope's record for the subject id
     * belongs to this exact handle and the handle is not removed; callers test the active flag
     * themselves.
     */
    private SubjectRecord activeSubject(HandleLookup lookup) {
        SubjectRecord subject = lookup.scope.subjects.get(lookup.handle.subjectId);
        return subject != null && subject.owner == lookup.handle && !lookup.handle.removed ? subject : null;
    }

    /**
     * Chooses the result once activeSubject found nothing: CLOSED for a removed handle or a record
     * still owned by it, WRONG_SCOPE when the id has no record or belongs to another handle.
     */
    private ExternalSubjectPublishResult failureResult(HandleLookup lookup) {
        if (lookup.handle.removed) return CLOSED;
        SubjectRecord subject = lookup.scope.subjects.get(lookup.handle.subjectId);
        return subject != null && subject.owner == lookup.handle ? CLOSED : WRONG_SCOPE;
    }

    /**
     * Per-scope state guarded by its own monitor, always taken after the registry lock: subjects
     * by subject id, sequence numbering within the current tick, per-tick budget counters, the
     * retained byte total and the closed flag.
     */
    private static final class ScopeState {
        private final String scopeId;
        private final Map<UUID, SubjectRecord> subjects = new HashMap<>();
        /**
         * Together with tickSequence gives the next sequence: tickSequence applies while a tick
         * equals lastTick, and any later tick starts at 0.
         */
        private long lastTick = -1L;
        private long tickSequence;
        private long totalBytes;
        private long lastBudgetTick = -1L;
        private int scopeEventCount;
        private long scopeEventBytes;
        private int scopeKeyframeCount;
        private long scopeKeyframeBytes;
        private boolean closed;

        private ScopeState(String scopeId) {
            this.scopeId = scopeId;
        }

        /**
         * Used only by register; throws on an older tick where peekSequence would return -1, and
         * leaves negative ticks to register's own check.
         */
        private long sequenceFor(long tick) {
            if (tick < lastTick) throw new IllegalStateException("registration tick is out of order");
            return tick == lastTick ? tickSequence : 0L;
        }

        /**
         * Reads the next sequence without claiming it. With lastTick 10 and tickSequence 4, tick
         * 10 gives 4, tick 11 gives 0, and tick 9 or -1 gives -1.
         */
        private long peekSequence(long tick) {
            if (tick < 0L || tick < lastTick) return -1L;
            return tick == lastTick ? tickSequence : 0L;
        }

        /**
         * Commits after an accepted batch; callers pass the sequence just past their last record.
         */
        private void setTick(long tick, long nextSequence) {
            lastTick = tick; tickSequence = nextSequence;
        }

        private List<SubjectRecord> activeSubjects() { return subjectList(true); }
        private List<SubjectRecord> allSubjects() { return subjectList(false); }
        /**
         * Sorted by archive id so keyframe and unregister batches list subjects in a stable order,
         * independent of HashMap iteration. Returns a new list, which the closing paths keep using
         * after subjects is cleared.
         */
        private List<SubjectRecord> subjectList(boolean activeOnly) {
            ArrayList<SubjectRecord> result = new ArrayList<>();
            for (SubjectRecord subject : subjects.values()) if (!activeOnly || subject.active) result.add(subject);
            result.sort(Comparator.comparing(subject -> subject.owner.archiveId));
            return result;
        }

        /**
         * Static accessor used as the sort key for scopes and to name the scope when building
         * records.
         */
        static String scopeIdOf(ScopeState scope) { return scope.scopeId; }
    }

    /**
     * Committed state of one registered subject: last frame, presentation, and the metadata,
     * equipment and effects that keyframes are rebuilt from, plus its byte estimate and active
     * flag. It changes only after an accepted batch.
     */
    private static final class SubjectRecord {
        private final RegisteredHandle owner;
        private final ExternalSubjectDescriptor descriptor;
        /**
         * The last accepted frame; publishFrame compares its world id and keyframes reuse its
         * transform.
         */
        private ExternalSubjectFrame frame;
        private ExternalSubjectPresentation presentation;
        private SubjectMetadata metadata;
        private SubjectEquipment equipment;
        private SubjectEffects effects;
        /**
         * Current estimate, included in both the scope and the registry totals.
         */
        private long bytes;
        /**
         * False between despawn and respawn; inactive subjects stay registered, keep their bytes
         * and are keyframed with the inactive flag.
         */
        private boolean active = true;

        private SubjectRecord(RegisteredHandle owner, ExternalSubjectDescriptor descriptor,
                ExternalSubjectFrame frame, ExternalSubjectPresentation presentation,
                SubjectMetadata metadata, SubjectEquipment equipment, SubjectEffects effects,
                long bytes) {
            this.owner = owner; this.descriptor = descriptor; this.frame = frame;
            this.presentation = presentation; this.metadata = metadata; this.equipment = equipment;
            this.effects = effects; this.bytes = bytes;
        }

        /**
         * Parts present in the replacement frame override the committed ones and absent parts keep
         * them, as applyFrame does.
         */
        private long estimateFrameBytes(ExternalSubjectFrame replacement) {
            return SubjectSizeBudget.estimateSubjectBytes(
                    replacement.metadata().isPresent() ? replacement.metadata().get() : metadata,
                    replacement.equipment().isPresent() ? replacement.equipment().get() : equipment,
                    replacement.effects().isPresent() ? replacement.effects().get() : effects,
                    presentation);
        }

        private long estimatePresentationBytes(ExternalSubjectPresentation replacement) {
            return SubjectSizeBudget.estimateSubjectBytes(metadata, equipment, effects, replacement);
        }

        /**
         * Computes the resulting state per event type without changing the record; types other
         * than TELEPORT, EQUIPMENT_CHANGE, EFFECT_ADD and EFFECT_REMOVE are estimated at the
         * current state.
         */
        private long estimateEventBytes(ExternalSubjectEvent event) {
            if (event.type() == ExternalSubjectEventType.TELEPORT) {
                return estimateFrameBytes(event.payload().frame().get());
            }
            SubjectEquipment nextEquipment = equipment;
            SubjectEffects nextEffects = effects;
            if (event.type() == ExternalSubjectEventType.EQUIPMENT_CHANGE) {
                nextEquipment = withEquipment(event.payload().equipment().get());
            } else if (event.type() == ExternalSubjectEventType.EFFECT_ADD) {
                nextEffects = withEffect(event.payload().effect().get());
            } else if (event.type() == ExternalSubjectEventType.EFFECT_REMOVE) {
                nextEffects = withoutEffect(event.payload().effect().get().effectKey());
            }
            return SubjectSizeBudget.estimateSubjectBytes(metadata, nextEquipment, nextEffects, presentation);
        }

        private void applyFrame(ExternalSubjectFrame nextFrame) {
            frame = nextFrame;
            if (nextFrame.metadata().isPresent()) metadata = nextFrame.metadata().get();
            if (nextFrame.equipment().isPresent()) equipment = nextFrame.equipment().get();
            if (nextFrame.effects().isPresent()) effects = nextFrame.effects().get();
        }

        private boolean canApplyEvent(ExternalSubjectEvent event) {
            if (event.type() != ExternalSubjectEventType.EFFECT_ADD) return true;
            ExternalSubjectEffect added = event.payload().effect().get();
            for (ExternalSubjectEffect existing : effects.values()) {
                if (existing.effectKey().equals(added.effectKey())) return true;
            }
            return effects.values().size() < 64;
        }

        /**
         * Applies the same transitions the estimate assumed; other event types leave the committed
         * state unchanged.
         */
        private void applyEvent(ExternalSubjectEvent event) {
            if (event.type() == ExternalSubjectEventType.EQUIPMENT_CHANGE
                    && event.payload().equipment().isPresent()) {
                equipment = withEquipment(event.payload().equipment().get());
            } else if (event.type() == ExternalSubjectEventType.TELEPORT) {
                applyFrame(event.payload().frame().get());
            } else if (event.type() == ExternalSubjectEventType.EFFECT_ADD) {
                addEffect(event.payload().effect().get());
            } else if (event.type() == ExternalSubjectEventType.EFFECT_REMOVE) {
                removeEffect(event.payload().effect().get().effectKey());
            }
        }

        private void addEffect(ExternalSubjectEffect effect) {
            effects = withEffect(effect);
        }

        /**
         * Works on a copy of the slots: an item present in the change sets the slot, an absent
         * item clears it.
         */
        private SubjectEquipment withEquipment(ExternalSubjectEquipment change) {
            Map slots = new HashMap<>(equipment.slots());
            if (change.item().isPresent()) slots.put(change.slot(), change.item().get());
            else slots.remove(change.slot());
            return new SubjectEquipment(slots);
        }

        /**
         * Replaces the first effect with the same key in place, keeping its position, or appends a
         * new one; the committed effects are left untouched.
         */
        private SubjectEffects withEffect(ExternalSubjectEffect effect) {
            List<ExternalSubjectEffect> values = new ArrayList<>(effects.values());
            for (int index = 0; index < values.size(); index++) {
                if (values.get(index).effectKey().equals(effect.effectKey())) {
                    values.set(index, effect); return new SubjectEffects(values);
                }
            }
            values.add(effect); return new SubjectEffects(values);
        }

        private void removeEffect(String effectKey) {
            effects = withoutEffect(effectKey);
        }

        /**
         * Removes every effect with the key, walking from the end so removals do not shift entries
         * still to be checked; a key that is not present yields an equal copy.
         */
        private SubjectEffects withoutEffect(String effectKey) {
            List<ExternalSubjectEffect> values = new ArrayList<>(effects.values());
            for (int index = values.size() - 1; index >= 0; index--) {
                if (values.get(index).effectKey().equals(effectKey)) values.remove(index);
            }
            return new SubjectEffects(values);
        }
    }

    /**
     * The only handle type lookup accepts; it ties a subject to its registry, scope and archive
     * id. removed is volatile and, once set, makes every later lookup return CLOSED.
     */
    private static final class RegisteredHandle implements ExternalSubjectHandle {
        private final ExternalSubjectRegistry registry;
        private final String scopeId;
        private final UUID subjectId;
        private final UUID archiveId;
        private volatile boolean removed;
        private RegisteredHandle(ExternalSubjectRegistry registry, String scopeId,
                UUID subjectId, UUID archiveId) {
            this.registry = registry; this.scopeId = scopeId; this.subjectId = subjectId;
            this.archiveId = archiveId;
        }
    }

    /**
     * Result of lookup: either a failure with no scope or handle, or a scope and handle with a
     * null failure, which callers test first.
     */
    private static final class HandleLookup {
        private final ScopeState scope;
        private final RegisteredHandle handle;
        private final ExternalSubjectPublishResult failure;

        private HandleLookup(ScopeState scope, RegisteredHandle handle,
                ExternalSubjectPublishResult failure) {
            this.scope = scope; this.handle = handle; this.failure = failure;
        }

        private static HandleLookup failed(ExternalSubjectPublishResult result) {
            return new HandleLookup(null, null, result);
        }
    }

    /**
     * Holds what closeRegistry commits per scope after its snapshot is accepted: the subject list
     * captured before the offer and the next sequence to store.
     */
    private static final class ScopeClosure {
        private final ScopeState scope;
        private final List<SubjectRecord> subjects;
        private final long tick;

        private ScopeClosure(ScopeState scope, List<SubjectRecord> subjects, long tick) {
            this.scope = scope; this.subjects = subjects; this.tick = tick;
        }
    }
}
