/*
 * Keeps per-scope state for externally driven player-shaped subjects and turns each registration,
 * frame, event, presentation revision, lifecycle change, flush and close into a batch of records
 * offered to an ExternalSubjectPublisher. Each mutator resolves the handle to a ScopeState and
 * SubjectRecord, asks the scope for the next sequence number at the requested tick and checks the
 * keyframe byte reservation. It then calls submit or submitBatch, which enforce same-tick batches
 * and per-tick rate budgets before sink.offer. Local state changes only after ACCEPTED. Public
 * methods lock the registry and then the scope, and resync's flushing flag stalls ordinary
 * submissions until it succeeds.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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
import uk.co.pridenia.replaycore.internal.modern.TrackedEntityEvent;

/**
 * Registry for replay-compatible external subjects.
 *
 * <p>The registry assigns a separate archive identity to each registered subject, checks
 * lifecycle, ordering and keyframe-budget rules before records are handed to the publisher, and
 * emits tick-scoped batches under per-tick rate limits. Public entrypoints synchronize on the
 * registry. Keyframe sizes are quota estimates, not heap accounting.
 */
public final class ExternalSubjectRegistry {
  /** Default cap on active replay scopes. */
  public static final int DEFAULT_MAX_SCOPES = 1024;

  /** Default safety cap on live subjects in one replay scope. */
  public static final int DEFAULT_MAX_SUBJECTS_PER_SCOPE = 256;

  /** Default keyframe reservation across all active scopes. */
  public static final long DEFAULT_MAX_KEYFRAME_BYTES = 3L * 1024 * 1024;

  /**
   * Open scopes keyed by scope id; a scope is removed when it closes or when a failed first
   * registration leaves it empty and never ticked.
   */
  private final ConcurrentHashMap<String, ScopeState> scopes = new ConcurrentHashMap<>();
  /**
   * Recently closed scope ids in insertion order, trimmed to maxScopes by rememberClosedScope;
   * only the keys matter, and they let closeScope answer DUPLICATE and scopeFor refuse reuse.
   */
  private final LinkedHashMap<String, Boolean> closedScopes = new LinkedHashMap<>();
  private final LongSupplier tickSupplier;
  private final int maxScopes;
  private final int maxSubjectsPerScope;
  private final long maxKeyframeBytes;
  private final ExternalSubjectLimits rateLimits;
  private final Supplier<UUID> archiveIdSupplier;
  /**
   * Sum of every open scope's keyframeBytes, compared against maxKeyframeBytes by
   * canReserveKeyframe.
   */
  private long totalKeyframeBytes;
  /**
   * Registry-wide tick of the last budget window; submit rejects any batch whose tick is below it,
   * so ticks must be non-decreasing across all scopes, and resync sets it back to -1.
   */
  private long lastTick = -1;
  /**
   * Registry-wide ordinary counters for the tick in lastTick, checked against the global ordinary
   * limits in hasBudget despite the scope-like names.
   */
  private int tickScopeRecords;
  private long tickScopeBytes;
  /**
   * Registry-wide priority counters for the current tick, shared by keyframe, presentation and
   * lifecycle batches and by submitBatch.
   */
  private int tickGlobalRecords;
  private long tickGlobalBytes;
  private volatile ExternalSubjectPublisher sink;
  private volatile boolean closed;
  /**
   * Set by resync while it republishes; submit returns BACKPRESSURE and closeRegistry refuses
   * while it is true.
   */
  private boolean flushing;

  /**
   * Uses every default bound, the default rate limits and random archive ids.
   */
  public ExternalSubjectRegistry(ExternalSubjectPublisher sink, LongSupplier currentTick) {
    this(
        sink,
        currentTick,
        DEFAULT_MAX_SCOPES,
        DEFAULT_MAX_SUBJECTS_PER_SCOPE,
        DEFAULT_MAX_KEYFRAME_BYTES,
        ExternalSubjectLimits.DEFAULT,
        UUID::randomUUID);
  }

  /** Creates a registry with an explicit safety cap on live subjects per replay scope. */
  public ExternalSubjectRegistry(
      ExternalSubjectPublisher sink,
      LongSupplier currentTick,
      int maxScopes,
      int maxSubjectsPerScope) {
    this(
        sink,
        currentTick,
        maxScopes,
        maxSubjectsPerScope,
        DEFAULT_MAX_KEYFRAME_BYTES,
        ExternalSubjectLimits.DEFAULT,
        UUID::randomUUID);
  }

  /** Creates a registry with an explicit active-keyframe byte bound. */
  public ExternalSubjectRegistry(
      ExternalSubjectPublisher sink,
      LongSupplier currentTick,
      int maxScopes,
      int maxSubjectsPerScope,
      long maxActiveKeyframeBytes) {
    this(
        sink,
        currentTick,
        maxScopes,
        maxSubjectsPerScope,
        maxActiveKeyframeBytes,
        ExternalSubjectLimits.DEFAULT,
        UUID::randomUUID);
  }

  /** Creates a registry with explicit bounds and finite per-tick publisher rate limits. */
  public ExternalSubjectRegistry(
      ExternalSubjectPublisher sink,
      LongSupplier currentTick,
      int maxScopes,
      int maxSubjectsPerScope,
      long maxActiveKeyframeBytes,
      ExternalSubjectLimits rateLimits) {
    this(
        sink,
        currentTick,
        maxScopes,
        maxSubjectsPerScope,
        maxActiveKeyframeBytes,
        rateLimits,
        UUID::randomUUID);
  }

  /** Creates a registry with an explicit archive identity supplier. */
  ExternalSubjectRegistry(
      ExternalSubjectPublisher sink,
      LongSupplier currentTick,
      int maxScopes,
      int maxSubjectsPerScope,
      long maxActiveKeyframeBytes,
      ExternalSubjectLimits rateLimits,
      Supplier<UUID> archiveIdSupplier) {
    // Checks run in declaration order, so a null sink fails before any bound is validated.
    this.sink = Objects.requireNonNull(sink, "sink must not be null");
    this.tickSupplier = Objects.requireNonNull(currentTick, "currentTick must not be null");
    if (maxScopes < 1) {
      throw new IllegalArgumentException("maxScopes must be at least 1");
    }
    if (maxSubjectsPerScope < 1) {
      throw new IllegalArgumentException("maxSubjectsPerScope must be at least 1");
    }
    // The active keyframe bound may only be raised above DEFAULT_MAX_KEYFRAME_BYTES, never
    // lowered; for example 1 MiB is rejected while 4 MiB is accepted.
    if (maxActiveKeyframeBytes < DEFAULT_MAX_KEYFRAME_BYTES) {
      throw new IllegalArgumentException(
          "maxActiveKeyframeBytes must be at least the scope budget");
    }
    this.maxScopes = maxScopes;
    this.maxSubjectsPerScope = maxSubjectsPerScope;
    this.maxKeyframeBytes = maxActiveKeyframeBytes;
    this.rateLimits = Objects.requireNonNull(rateLimits, "rateLimits must not be null");
    this.archiveIdSupplier = Objects.requireNonNull(archiveIdSupplier, "archiveIdSupplier must not be null");
  }

  /** Replaces the publisher used for future batches while retaining this registry's archive state. */
  public synchronized void setSink(ExternalSubjectPublisher sink) {
    // Only the sink is swapped; subjects, sequences and tick budgets are kept, so the new
    // publisher receives only later batches.
    if (closed) {
      throw new IllegalStateException("external-subject registry is closed");
    }
    this.sink = Objects.requireNonNull(sink, "sink must not be null");
  }

  /** Atomically replaces the future sink and republishes the current archive state. */
  public synchronized ExternalSubjectPublishResult resync(
      ExternalSubjectPublisher sink,
      long resyncTick) {
    // A closed registry reports CLOSED instead of throwing, unlike setSink.
    if (closed) {
      return ExternalSubjectPublishResult.CLOSED;
    }
    if (resyncTick < 0) {
      return ExternalSubjectPublishResult.INVALID;
    }
    // Block ordinary submissions until the republication is accepted.
    flushing = true;
    // Every registry-wide tick counter and lastTick are cleared, so the republication at
    // resyncTick is accepted even if earlier traffic used a later tick.
    this.sink = Objects.requireNonNull(sink, "sink must not be null");
    this.lastTick = -1;
    this.tickScopeRecords = 0;
    this.tickScopeBytes = 0;
    this.tickGlobalRecords = 0;
    this.tickGlobalBytes = 0;

    // Scopes are sorted by id and subjects by archive id, so the republished batch has the same
    // order on every resync regardless of hash-map iteration.
    var active = new ArrayList<>(scopes.values());
    active.sort(Comparator.comparing(ScopeState::scopeIdOf));
    // Republished keyframes restart each scope's tick ordering and rate window.
    for (var scope : active) {
      scope.lastTick = -1;
      scope.nextSequence = 0;
      scope.lastFlushTick = -1;
    }
    var records = new ArrayList<ExternalSubjectRecord>();
    // Records per scope, inactive subjects included, later used by submitBatch for per-scope
    // budgets and by recordTick as each scope's next sequence.
    var counts = new LinkedHashMap<ScopeState, Integer>();
    for (var scope : active) {
      var subjects = scope.allSubjects();
      counts.put(scope, subjects.size());
      // Sequence numbers restart at 0 in each scope; with three subjects in scope A and two in
      // scope B, A gets 0 to 2 and B gets 0 to 1.
      long sequence = 0;
      for (var subject : subjects) {
        // Only the transform is taken from the stored frame; metadata, equipment and effects come
        // from the subject's effective state, since a stored frame may omit them.
        var frame = ExternalSubjectFrame.builder(resyncTick, subject.frame.transform())
            .metadata(subject.metadata)
            .equipment(subject.equipment)
            .effects(subject.effects)
            .build();
        records.add(ExternalSubjectRecord.keyframeRecord(
            ScopeState.scopeIdOf(scope),
            subject.handle.archiveId,
            resyncTick,
            sequence++,
            frame,
            withTick(subject.presentation, resyncTick),
            subject.active));
      }
    }
    // With no subjects anywhere nothing is offered, yet each scope still records resyncTick and
    // the resync counts as accepted.
    if (!records.isEmpty()) {
      var result = submitBatch(records, counts, resyncTick);
      if (result != ExternalSubjectPublishResult.ACCEPTED) {
        // Returning here leaves flushing set, so ordinary submissions and closeRegistry keep
        // getting BACKPRESSURE until a later resync is accepted.
        return result;
      }
    }
    // Each scope's next sequence equals its subject count because the keyframes above used 0 to
    // count minus 1 at resyncTick.
    for (var entry : counts.entrySet()) entry.getKey().recordTick(resyncTick, entry.getValue());
    flushing = false;
    return ExternalSubjectPublishResult.ACCEPTED;
  }

  /**
   * Rebuilds a presentation with a new tick while copying version, name, display name, visibility
   * flags, optional profile UUID and skin, so republished keyframes carry the snapshot tick
   * instead of the tick of the last revision.
   */
  private static ExternalSubjectPresentation withTick(
      ExternalSubjectPresentation presentation,
      long tick) {
    var builder = ExternalSubjectPresentation.builder(
            tick,
            presentation.profileVersion(),
            presentation.profileName())
        .displayName(presentation.displayName())
        .visible(presentation.visible())
        .nameVisible(presentation.nameVisible());
    if (presentation.profileUuid().isPresent()) {
      builder.profileUuid(presentation.profileUuid().get());
    }
    if (presentation.skin().isPresent()) builder.skin(presentation.skin().get());
    builder.skinVisible(presentation.skinVisible());
    return builder.build();
  }

  /** Registers a player-shaped subject and emits its spawn, presentation and initial frame. */
  public synchronized ExternalSubjectHandle registerSubject(
      ReplayScope scope,
      ExternalSubjectDescriptor descriptor) {
    Objects.requireNonNull(scope, "scope must not be null");
    Objects.requireNonNull(descriptor, "descriptor must not be null");
    if (closed) {
      throw new IllegalStateException("external-subject registry is closed");
    }
    // Registration supports only PLAYER_SHAPED; every other type throws before any scope is
    // created.
    if (descriptor.type() != SubjectType.PLAYER_SHAPED) {
      throw new IllegalArgumentException("only PLAYER_SHAPED external subjects are supported");
    }
    // scopeFor may create and insert an empty ScopeState; the failure paths below remove it again
    // if it gained nothing.
    ScopeState scopeState = scopeFor(scope.scopeId());
    synchronized (scopeState) {
      if (scopeState.closed) {
        throw new IllegalStateException("scope is closed: " + scope.scopeId());
      }
      if (scopeState.subjects.containsKey(descriptor.subjectId())) {
        throw new IllegalStateException("subject already registered in this scope: " + descriptor.subjectId());
      }
      // The cap counts every registered subject, despawned ones included, because only
      // unregistration or scope close removes map entries.
      if (scopeState.subjects.size() >= maxSubjectsPerScope) {
        throw new IllegalStateException("external-subject capacity reached for scope: " + scope.scopeId());
      }
      // Taking the maximum with the registry-wide lastTick keeps registration from being rejected
      // as out of order by submit; with a supplier tick of 5 and lastTick 8 the subject registers
      // at tick 8.
      long registrationTick = Math.max(tickSupplier.getAsLong(), lastTick);
      if (registrationTick < 0) {
        throw new IllegalStateException("current replay tick is negative");
      }
      // Throws if the scope has already recorded a later tick, which can happen when another scope
      // advanced lastTick less than this scope's own tick.
      long nextSequence = scopeState.sequenceFor(registrationTick);
      // Archive identity is minted separately from the descriptor's subject ID; a missing ID or
      // one equal to the subject ID is rejected.
      UUID archiveId = archiveIdSupplier.get();
      if (archiveId == null || archiveId.equals(descriptor.subjectId())) {
        throw new IllegalStateException("archive subject identity generation failed");
      }
      var handle = new ArchiveSubjectHandle(this, scope.scopeId(), descriptor.subjectId(), archiveId);
      // Every registration starts at profile version 1, so updatePresentation must supply version
      // 2 or higher to publish a change.
      var presentation = ExternalSubjectPresentation.builder(
              registrationTick,
              1,
              descriptor.profileName())
          .skin(descriptor.skin())
          .build();
      var frame = ExternalSubjectFrame.builder(registrationTick, descriptor.initialTransform())
          .metadata(descriptor.initialMetadata())
          .equipment(descriptor.initialEquipment())
          .build();

      // The initial reservation assumes no effects, matching the empty SubjectEffects stored on
      // the record below.
      long keyframeBytes =
          ExternalSubjectBudget.estimateSize(
              descriptor.initialMetadata(),
              descriptor.initialEquipment(),
              SubjectEffects.empty(),
              presentation);
      // A registration reserves from zero old bytes; a fresh scope that cannot fit is removed so
      // an empty scope does not count against later capacity checks.
      if (!canReserveKeyframe(scopeState, 0, keyframeBytes)) {
        if (scopeState.subjects.isEmpty() && scopeState.lastTick < 0) {
          // Two-argument remove drops the entry only if it still maps to this exact ScopeState.
          scopes.remove(scope.scopeId(), scopeState);
        }
        throw new IllegalStateException(
            "external-subject keyframe byte budget reached for scope: " + scope.scopeId());
      }

      // Spawn, presentation and frame records are emitted in this order at one tick.
      var records = new ArrayList<ExternalSubjectRecord>(3);
      // The three records use consecutive sequences; a scope last at tick 8 with next sequence 4
      // gives spawn 4, presentation 5 and frame 6, then stores 7 as the next sequence.
      records.add(
          ExternalSubjectRecord.lifecycleRecord(
              scope.scopeId(),
              handle.archiveId,
              registrationTick,
              nextSequence,
              TrackedEntityEvent.SPAWN,
              null));
      // The presentation and frame records take their tick from objects built with
      // registrationTick, so all three records satisfy submit's same-tick rule.
      records.add(
          ExternalSubjectRecord.presentationRecord(
              scope.scopeId(),
              handle.archiveId,
              nextSequence + 1,
              presentation));
      records.add(
          ExternalSubjectRecord.frameRecord(
              scope.scopeId(),
              handle.archiveId,
              nextSequence + 2,
              frame));
      var result = submit(records);
      if (result != ExternalSubjectPublishResult.ACCEPTED) {
        // Same cleanup as the budget failure: a scope that never accepted a record and holds no
        // subject is dropped before the exception.
        if (scopeState.subjects.isEmpty() && scopeState.lastTick < 0) {
          scopes.remove(scope.scopeId(), scopeState);
        }
        throw new IllegalStateException("registration was not accepted: " + result);
      }
      // Sequence, subject entry and byte reservation are updated only after the sink accepts, so a
      // rejected registration leaves no trace beyond the already-drawn archive id.
      scopeState.recordTick(registrationTick, nextSequence + records.size());
      scopeState.subjects.put(
          descriptor.subjectId(),
          new SubjectRecord(
              handle,
              descriptor,
              frame,
              presentation,
              descriptor.initialMetadata(),
              descriptor.initialEquipment(),
              SubjectEffects.empty(),
              keyframeBytes));
      scopeState.keyframeBytes += keyframeBytes;
      totalKeyframeBytes += keyframeBytes;
      return handle;
    }
  }

  /** Publishes a monotonic frame; optional fields inherit the previous effective state. */
  public synchronized ExternalSubjectPublishResult updateFrame(
      ExternalSubjectHandle handle,
      ExternalSubjectFrame frame) {
    // Checks run as null frame, handle resolution, subject identity, active flag, tick order,
    // reservation, then publication; a despawned subject answers CLOSED here.
    if (frame == null) return ExternalSubjectPublishResult.INVALID;
    var lookup = resolve(handle);
    if (lookup.failure != null) {
      return lookup.failure;
    }
    synchronized (lookup.scope) {
      var subject = activeSubject(lookup);
      if (subject == null) return closedOrWrongScope(lookup);
      if (!subject.active) return ExternalSubjectPublishResult.CLOSED;
      long tick = frame.replayTick();
      // Sequence -1 means the frame tick is negative or earlier than the scope's last recorded
      // tick.
      long sequence = lookup.scope.sequenceAt(tick);
      if (sequence < 0) {
        return ExternalSubjectPublishResult.OUT_OF_ORDER;
      }
      // A world id differing from the stored frame's adds a WORLD_CHANGE lifecycle record first,
      // which also moves the batch into the priority budget in submit.
      boolean worldChange = !subject.frame.worldId().equals(frame.worldId());
      // Cost of the state this frame would leave: fields absent from the frame fall back to the
      // subject's current metadata, equipment and effects.
      long nextBytes = subject.frameCost(frame);
      if (!canReserveKeyframe(lookup.scope, subject.keyframeBytes, nextBytes)) {
        return ExternalSubjectPublishResult.INVALID;
      }
      var records = new ArrayList<ExternalSubjectRecord>(worldChange ? 2 : 1);
      if (worldChange) {
        records.add(
            ExternalSubjectRecord.lifecycleRecord(
                subject.handle.scopeId,
                subject.handle.archiveId,
                tick,
                sequence++,
                TrackedEntityEvent.WORLD_CHANGE,
                null));
      }
      records.add(
          ExternalSubjectRecord.frameRecord(
              subject.handle.scopeId,
              subject.handle.archiveId,
              sequence,
              frame));
      var result = submit(records);
      if (result == ExternalSubjectPublishResult.ACCEPTED) {
        // The next sequence follows the last record; with a world change at sequence 3, the frame
        // uses 4 and 5 is stored.
        lookup.scope.recordTick(tick, sequence + 1);
        subject.applyFrame(frame);
        adjustKeyframeBytes(lookup.scope, subject, nextBytes);
      }
      return result;
    }
  }

  /** Publishes an ordered lifecycle or dependent state change. */
  public synchronized ExternalSubjectPublishResult applyEvent(
      ExternalSubjectHandle handle,
      ExternalSubjectEvent event) {
    if (event == null) return ExternalSubjectPublishResult.INVALID;
    // Lifecycle events are routed to the dedicated spawn and despawn paths.
    if (event.type() == ExternalSubjectEventType.SPAWN) {
      return spawnSubject(
          handle, event.payload().frame().orElseThrow(), TrackedEntityEvent.SPAWN);
    }
    if (event.type() == ExternalSubjectEventType.RESPAWN) {
      return spawnSubject(
          handle, event.payload().frame().orElseThrow(), TrackedEntityEvent.RESPAWN);
    }
    if (event.type() == ExternalSubjectEventType.DESPAWN) {
      return despawnSubject(handle, event.replayTick());
    }
    var lookup = resolve(handle);
    if (lookup.failure != null) {
      return lookup.failure;
    }
    synchronized (lookup.scope) {
      var subject = activeSubject(lookup);
      if (subject == null) return closedOrWrongScope(lookup);
      if (!subject.active) return ExternalSubjectPublishResult.CLOSED;
      // Only EFFECT_ADD can be refused here, when it would add a 65th distinct effect key.
      if (!subject.canApplyEvent(event)) return ExternalSubjectPublishResult.INVALID;
      long nextBytes = subject.eventCost(event);
      if (!canReserveKeyframe(lookup.scope, subject.keyframeBytes, nextBytes)) {
        return ExternalSubjectPublishResult.INVALID;
      }
      // Unlike updateFrame, the reservation is checked before tick order, so an event that is both
      // too large and too early reports INVALID.
      long sequence = lookup.scope.sequenceAt(event.replayTick());
      if (sequence < 0) {
        return ExternalSubjectPublishResult.OUT_OF_ORDER;
      }
      var result = submit(
          Collections.singletonList(
              ExternalSubjectRecord.eventRecord(
                  subject.handle.scopeId,
                  subject.handle.archiveId,
                  sequence,
                  event)));
      if (result == ExternalSubjectPublishResult.ACCEPTED) {
        lookup.scope.recordTick(event.replayTick(), sequence + 1);
        // The record is published first and the subject's effective state is updated only on
        // acceptance, so a BACKPRESSURE result can be retried with the same event.
        subject.applyEvent(event);
        adjustKeyframeBytes(lookup.scope, subject, nextBytes);
      }
      return result;
    }
  }

  /** Publishes a presentation revision without mutating the subject's live descriptor. */
  public synchronized ExternalSubjectPublishResult updatePresentation(
      ExternalSubjectHandle handle,
      ExternalSubjectPresentation presentation) {
    if (presentation == null) return ExternalSubjectPublishResult.INVALID;
    var lookup = resolve(handle);
    if (lookup.failure != null) {
      return lookup.failure;
    }
    synchronized (lookup.scope) {
      var subject = activeSubject(lookup);
      if (subject == null) return closedOrWrongScope(lookup);
      // Profile versions must rise strictly; an equal version is DUPLICATE only when the whole
      // presentation is equal, otherwise INVALID.
      if (presentation.profileVersion() < subject.presentation.profileVersion()) {
        return ExternalSubjectPublishResult.OUT_OF_ORDER;
      }
      if (presentation.profileVersion() == subject.presentation.profileVersion()) {
        return presentation.equals(subject.presentation)
            ? ExternalSubjectPublishResult.DUPLICATE
            : ExternalSubjectPublishResult.INVALID;
      }
      long nextBytes = subject.presentationCost(presentation);
      if (!canReserveKeyframe(lookup.scope, subject.keyframeBytes, nextBytes)) {
        return ExternalSubjectPublishResult.INVALID;
      }
      // The tick comes from the presentation itself, so a new version at an older tick is still
      // OUT_OF_ORDER.
      long sequence = lookup.scope.sequenceAt(presentation.replayTick());
      if (sequence < 0) return ExternalSubjectPublishResult.OUT_OF_ORDER;
      var result = submit(Collections.singletonList(
          ExternalSubjectRecord.presentationRecord(
              subject.handle.scopeId,
              subject.handle.archiveId,
              sequence,
              presentation)));
      if (result == ExternalSubjectPublishResult.ACCEPTED) {
        lookup.scope.recordTick(presentation.replayTick(), sequence + 1);
        subject.presentation = presentation;
        adjustKeyframeBytes(lookup.scope, subject, nextBytes);
      }
      return result;
    }
  }

  /** Marks the archive actor departed and retains ended facts for future inactive resyncs. */
  public synchronized ExternalSubjectPublishResult despawn(ExternalSubjectHandle handle, long tick) {
    // Delegates to despawnSubject; the subject stays registered with its reservation, so flushes
    // and resyncs keep emitting it as an inactive keyframe.
    return despawnSubject(handle, tick);
  }

  /** Marks the archive actor active. The frame's replay tick is the respawn time. */
  public synchronized ExternalSubjectPublishResult respawn(
      ExternalSubjectHandle handle,
      ExternalSubjectFrame frame) {
    if (frame == null) return ExternalSubjectPublishResult.INVALID;
    // A frame is required because respawn publishes a position together with the lifecycle record.
    return spawnSubject(handle, frame, TrackedEntityEvent.RESPAWN);
  }

  /** Removes a subject and prevents later calls from targeting its old handle. */
  public synchronized ExternalSubjectPublishResult unregisterSubject(
      ExternalSubjectHandle handle,
      RemovalReason reason,
      long tick) {
    if (reason == null) return ExternalSubjectPublishResult.INVALID;
    var lookup = resolve(handle);
    if (lookup.failure != null) {
      return lookup.failure;
    }
    synchronized (lookup.scope) {
      // Unregistration has no active check, so despawned subjects can be removed as well.
      var subject = activeSubject(lookup);
      if (subject == null) return closedOrWrongScope(lookup);
      long sequence = lookup.scope.sequenceAt(tick);
      if (sequence < 0) return ExternalSubjectPublishResult.OUT_OF_ORDER;
      var result = submit(
          Collections.singletonList(
              ExternalSubjectRecord.lifecycleRecord(
                  subject.handle.scopeId,
                  subject.handle.archiveId,
                  tick,
                  sequence,
                  TrackedEntityEvent.UNREGISTER,
                  reason)));
      if (result == ExternalSubjectPublishResult.ACCEPTED) {
        lookup.scope.recordTick(tick, sequence + 1);
        // Closing the handle makes resolve answer CLOSED for it from now on; the subject id can
        // then be registered again with a fresh handle and archive id.
        subject.handle.closed = true;
        subject.active = false;
        lookup.scope.subjects.remove(subject.handle.subjectId);
        // Runs after the map removal; the subject's reservation is subtracted from both totals and
        // zeroed.
        releaseKeyframeBytes(lookup.scope, subject);
      }
      return result;
    }
  }

  /** Publishes a keyframe snapshot of every subject in one scope at the given tick. */
  public synchronized ExternalSubjectPublishResult flushScope(String scopeId, long tick) {
    var scope = scopes.get(scopeId);
    // Lookup alone also rejects scopes of a closed registry, because closeRegistry clears the
    // scope map.
    if (scope == null || scope.closed) return ExternalSubjectPublishResult.CLOSED;
    synchronized (scope) {
      long sequence = scope.sequenceAt(tick);
      if (sequence < 0) return ExternalSubjectPublishResult.OUT_OF_ORDER;
      var subjects = scope.allSubjects();
      // An empty scope accepts with nothing published and records no tick, so its ordering is
      // unchanged.
      if (subjects.isEmpty()) return ExternalSubjectPublishResult.ACCEPTED;
      var records = new ArrayList<ExternalSubjectRecord>(subjects.size());
      // Every registered subject, despawned ones included, gets a keyframe carrying its active
      // flag.
      for (var subject : subjects) {
        // Each keyframe carries the subject's full effective state at this tick.
        var keyframeFrame =
            ExternalSubjectFrame.builder(tick, subject.frame.transform())
                .metadata(subject.metadata)
                .equipment(subject.equipment)
                .effects(subject.effects)
                .build();
        records.add(
            ExternalSubjectRecord.keyframeRecord(
                scopeId,
                subject.handle.archiveId,
                tick,
                sequence++,
                keyframeFrame,
                withTick(subject.presentation, tick),
                subject.active));
      }
      var result = submit(records);
      if (result == ExternalSubjectPublishResult.ACCEPTED) {
        // sequence has already been advanced past the last keyframe, so it is stored directly as
        // the next sequence.
        scope.recordTick(tick, sequence);
      }
      return result;
    }
  }

  /** Removes every current archive actor from one closed scope. */
  public synchronized ExternalSubjectPublishResult closeScope(
      String scopeId,
      RemovalReason reason,
      long tick) {
    if (reason == null) return ExternalSubjectPublishResult.INVALID;
    var scope = scopes.get(scopeId);
    // A missing scope is DUPLICATE only while its id is still remembered in closedScopes; once
    // evicted, or if never opened, the answer is CLOSED.
    if (scope == null) {
      return closedScopes.containsKey(scopeId)
          ? ExternalSubjectPublishResult.DUPLICATE
          : ExternalSubjectPublishResult.CLOSED;
    }
    synchronized (scope) {
      if (scope.closed) return ExternalSubjectPublishResult.DUPLICATE;
      long sequence = scope.sequenceAt(tick);
      if (sequence < 0) return ExternalSubjectPublishResult.OUT_OF_ORDER;
      var subjects = scope.allSubjects();
      var records = new ArrayList<ExternalSubjectRecord>(subjects.size());
      for (var subject : subjects) {
        records.add(
            ExternalSubjectRecord.lifecycleRecord(
                scopeId,
                subject.handle.archiveId,
                tick,
                sequence++,
                TrackedEntityEvent.UNREGISTER,
                reason));
      }
      // A scope with no subjects closes without offering anything to the sink.
      var result = records.isEmpty()
          ? ExternalSubjectPublishResult.ACCEPTED
          : submit(records);
      if (result == ExternalSubjectPublishResult.ACCEPTED) {
        scope.recordTick(tick, sequence);
        scope.closed = true;
        for (var subject : subjects) {
          subject.handle.closed = true;
          subject.active = false;
        }
        scope.subjects.clear();
        // Release the scope's keyframe reservation from the registry-wide total.
        totalKeyframeBytes -= scope.keyframeBytes;
        scope.keyframeBytes = 0;
        rememberClosedScope(scopeId);
        scopes.remove(scopeId, scope);
      }
      return result;
    }
  }

  /**
   * Enqueues closure records for every current actor in every scope. The close is exclusive:
   * flushes and future mutations are rejected after the records are accepted. A result other
   * than {@link ExternalSubjectPublishResult#ACCEPTED} or
   * {@link ExternalSubjectPublishResult#DUPLICATE} leaves the registry open for retry.
   */
  public synchronized ExternalSubjectPublishResult closeRegistry(RemovalReason reason, long tick) {
    // Checks run as invalid input, already closed, then an in-progress resync, so a closed
    // registry never reports BACKPRESSURE.
    if (reason == null || tick < 0) return ExternalSubjectPublishResult.INVALID;
    if (closed) return ExternalSubjectPublishResult.DUPLICATE;
    if (flushing) return ExternalSubjectPublishResult.BACKPRESSURE;

    var activeScopes = new ArrayList<>(scopes.values());
    activeScopes.sort(Comparator.comparing(ScopeState::scopeIdOf));
    var pending = new ArrayList<PendingScopeClose>(activeScopes.size());
    var records = new ArrayList<ExternalSubjectRecord>();
    var counts = new LinkedHashMap<ScopeState, Integer>();
    // Plan the complete shutdown before publishing, so a single out-of-order scope leaves no
    // earlier records queued.
    for (var scope : activeScopes) {
      // Any scope already past this tick aborts the close before a single record is offered.
      long sequence = scope.sequenceAt(tick);
      if (sequence < 0) return ExternalSubjectPublishResult.OUT_OF_ORDER;
      var subjects = scope.allSubjects();
      // Scopes without subjects are still listed, with count 0, so they are charged nothing but
      // still get closed below.
      counts.put(scope, subjects.size());
      for (var subject : subjects) {
        records.add(
            ExternalSubjectRecord.lifecycleRecord(
                ScopeState.scopeIdOf(scope),
                subject.handle.archiveId,
                tick,
                sequence++,
                TrackedEntityEvent.UNREGISTER,
                reason));
      }
      // The subjects list is a separate sorted copy, so it remains usable after subjects.clear()
      // below.
      pending.add(new PendingScopeClose(scope, subjects, sequence));
    }

    if (!records.isEmpty()) {
      var result = submitBatch(records, counts, tick);
      // Any non-accepted result leaves every scope, subject and handle as it was, so the call can
      // be retried.
      if (result != ExternalSubjectPublishResult.ACCEPTED) return result;
    }
    for (var close : pending) {
      close.scope.recordTick(tick, close.nextSequence);
      close.scope.closed = true;
      for (var subject : close.subjects) {
        subject.handle.closed = true;
        subject.active = false;
      }
      // The registry is closed after this, so no scope can be reopened.
      close.scope.subjects.clear();
      close.scope.keyframeBytes = 0;
      rememberClosedScope(ScopeState.scopeIdOf(close.scope));
    }
    // Setting the total to zero directly matches zeroing every scope's keyframeBytes above, since
    // all open scopes are closed.
    totalKeyframeBytes = 0;
    // From this point every mutator, including flushScope(), rejects by scope lookup or the
    // closed flag.
    scopes.clear();
    closed = true;
    return ExternalSubjectPublishResult.ACCEPTED;
  }

  /**
   * Plugin-shutdown adapter using the maximum observed tick/current tick as a monotonic cutoff.
   *
   * @throws IllegalStateException if the closure is not accepted
   */
  public synchronized void close() {
    // The tick is raised to the highest scope tick so no scope reports OUT_OF_ORDER; a negative
    // supplier tick with no ticked scope stays negative and makes closeRegistry answer INVALID,
    // which throws.
    var tick = tickSupplier.getAsLong();
    for (var scope : scopes.values()) {
      tick = Math.max(tick, scope.lastTick);
    }
    var result = closeRegistry(RemovalReason.INTEGRATION_SHUTDOWN, tick);
    // DUPLICATE is tolerated, so calling close twice does not throw.
    if (result != ExternalSubjectPublishResult.ACCEPTED
        && result != ExternalSubjectPublishResult.DUPLICATE) {
      throw new IllegalStateException(
          "external-subject close was not accepted: " + result);
    }
  }

  /** Returns the number of active subjects in a replay scope. */
  public synchronized int subjectCount(String scopeId) {
    var scope = scopes.get(scopeId);
    if (scope == null) return 0;
    synchronized (scope) {
      // Despawned subjects are excluded from the count, unlike the per-scope capacity check in
      // registerSubject.
      return scope.activeSubjects().size();
    }
  }

  /**
   * Capacity counts only open scopes holding subjects; an existing empty scope is refused when the
   * cap is reached because adding a subject would make it count. With maxScopes 1 and scope A
   * holding a subject, registering into empty scope B throws while A keeps accepting.
   */
  private synchronized ScopeState scopeFor(String scopeId) {
    // Recently closed ids cannot be reopened, but once rememberClosedScope evicts an id a new
    // scope with that id can be created.
    if (closedScopes.containsKey(scopeId)) {
      throw new IllegalStateException("scope is closed: " + scopeId);
    }
    var scope = scopes.get(scopeId);
    if (scope != null) {
      if (scope.subjects.isEmpty() && activeScopeCount() >= maxScopes) {
        throw new IllegalStateException("external-subject scope capacity reached");
      }
      return scope;
    }
    if (activeScopeCount() >= maxScopes) {
      throw new IllegalStateException("external-subject scope capacity reached");
    }
    var created = new ScopeState(scopeId);
    scopes.put(scopeId, created);
    return created;
  }

  /** Returns the number of open scopes currently retaining subjects. */
  private int activeScopeCount() {
    int active = 0;
    for (var scope : scopes.values()) {
      if (!scope.closed && !scope.subjects.isEmpty()) active++;
    }
    return active;
  }

  /**
   * Insertion order makes the first key the eldest; with maxScopes 2, closing A, B and C leaves B
   * and C remembered.
   */
  private void rememberClosedScope(String scopeId) {
    closedScopes.put(scopeId, Boolean.TRUE);
    while (closedScopes.size() > maxScopes) {
      var eldest = closedScopes.keySet().iterator().next();
      closedScopes.remove(eldest);
    }
  }

  private ExternalSubjectPublishResult despawnSubject(ExternalSubjectHandle handle, long tick) {
    var lookup = resolve(handle);
    if (lookup.failure != null) return lookup.failure;
    synchronized (lookup.scope) {
      var subject = activeSubject(lookup);
      if (subject == null) return closedOrWrongScope(lookup);
      // A despawned subject answers DUPLICATE, so repeated despawns are harmless.
      if (!subject.active) return ExternalSubjectPublishResult.DUPLICATE;
      long sequence = lookup.scope.sequenceAt(tick);
      if (sequence < 0) return ExternalSubjectPublishResult.OUT_OF_ORDER;
      var result = submit(Collections.singletonList(ExternalSubjectRecord.lifecycleRecord(
          subject.handle.scopeId,
          subject.handle.archiveId,
          tick,
          sequence,
          TrackedEntityEvent.DESPAWN,
          null)));
      if (result == ExternalSubjectPublishResult.ACCEPTED) {
        lookup.scope.recordTick(tick, sequence + 1);
        subject.active = false;
      }
      return result;
    }
  }

  private ExternalSubjectPublishResult spawnSubject(
      ExternalSubjectHandle handle,
      ExternalSubjectFrame frame,
      TrackedEntityEvent lifecycle) {
    var lookup = resolve(handle);
    if (lookup.failure != null) return lookup.failure;
    synchronized (lookup.scope) {
      var subject = activeSubject(lookup);
      if (subject == null) return closedOrWrongScope(lookup);
      // A registered subject starts active, so a spawn or respawn before any despawn answers
      // DUPLICATE.
      if (subject.active) return ExternalSubjectPublishResult.DUPLICATE;
      long sequence = lookup.scope.sequenceAt(frame.replayTick());
      if (sequence < 0) return ExternalSubjectPublishResult.OUT_OF_ORDER;
      long nextBytes = subject.frameCost(frame);
      if (!canReserveKeyframe(lookup.scope, subject.keyframeBytes, nextBytes)) {
        return ExternalSubjectPublishResult.INVALID;
      }
      // Lifecycle then frame share frame.replayTick(); the lifecycle record makes the pair a
      // priority batch.
      var result = submit(List.of(
          ExternalSubjectRecord.lifecycleRecord(
              subject.handle.scopeId,
              subject.handle.archiveId,
              frame.replayTick(),
              sequence,
              lifecycle,
              null),
          ExternalSubjectRecord.frameRecord(
              subject.handle.scopeId,
              subject.handle.archiveId,
              sequence + 1,
              frame)));
      if (result == ExternalSubjectPublishResult.ACCEPTED) {
        lookup.scope.recordTick(frame.replayTick(), sequence + 2);
        subject.active = true;
        subject.applyFrame(frame);
        adjustKeyframeBytes(lookup.scope, subject, nextBytes);
      }
      return result;
    }
  }

  /**
   * The first record fixes the scope and tick; every record must match both, otherwise the batch
   * is INVALID before any budget is touched.
   */
  private ExternalSubjectPublishResult submit(List<ExternalSubjectRecord> records) {
    if (flushing) return ExternalSubjectPublishResult.BACKPRESSURE;
    var first = records.get(0);
    // The scope is looked up by the first record's getSubjectId() value, so a removed scope makes
    // the batch CLOSED.
    var scope = scopes.get(first.getSubjectId());
    if (scope == null) return ExternalSubjectPublishResult.CLOSED;
    long tick = first.getReplayTick();
    boolean keyframe = false;
    for (var record : records) {
      if (!first.getSubjectId().equals(record.getSubjectId()) || record.getReplayTick() != tick) {
        return ExternalSubjectPublishResult.INVALID;
      }
      // One keyframe, presentation or lifecycle record moves the whole batch into the priority
      // budget; a batch with none of these uses the ordinary budget.
      keyframe |= record.getType() == ExternalSubjectRecordType.KEYFRAME
          || record.getType() == ExternalSubjectRecordType.PRESENTATION
          || record.getType() == ExternalSubjectRecordType.LIFECYCLE;
    }
    int bytes;
    try {
      // The size estimator's IllegalArgumentException on a malformed record becomes INVALID
      // instead of propagating.
      bytes = ExternalSubjectSizeEstimator.estimateBatchSize(records);
    } catch (IllegalArgumentException malformed) {
      return ExternalSubjectPublishResult.INVALID;
    }
    // Registry-wide ordering is checked before the budget windows are reset, so an older tick
    // cannot wipe the current window's counters.
    if (lastTick > tick) return ExternalSubjectPublishResult.OUT_OF_ORDER;
    resetTickBudgets(scope, tick);
    if (!hasBudget(scope, records.size(), bytes, keyframe)) {
      return ExternalSubjectPublishResult.BACKPRESSURE;
    }
    // The sink receives an unmodifiable copy, so later changes to the caller's list do not reach
    // it.
    var result = sink.offer(Collections.unmodifiableList(new ArrayList<>(records)));
    if (result == ExternalSubjectPublishResult.ACCEPTED) {
      // Budgets are charged only for accepted batches; a rejected or backpressured offer consumes
      // nothing.
      chargeBudget(scope, records.size(), bytes, keyframe);
    }
    // A null answer from the sink is reported as INVALID.
    return result == null ? ExternalSubjectPublishResult.INVALID : result;
  }

  /**
   * Publishes one multi-scope batch for resync and closeRegistry without the flushing check in
   * submit, so resync can run while flushing is set; all records are assumed to be at tick.
   */
  private ExternalSubjectPublishResult submitBatch(
      List<ExternalSubjectRecord> records,
      Map<ScopeState, Integer> countsByScope,
      long tick) {
    int bytes;
    try {
      bytes = ExternalSubjectSizeEstimator.estimateBatchSize(records);
    } catch (IllegalArgumentException malformed) {
      return ExternalSubjectPublishResult.INVALID;
    }
    if (countsByScope.isEmpty()) return ExternalSubjectPublishResult.INVALID;
    // The first scope's reset also opens the registry-wide window for this tick; the loop below
    // resets each scope's own window.
    resetTickBudgets(countsByScope.keySet().iterator().next(), tick);
    // The whole batch must fit the global priority limits; with a byte limit of 1000, 700 already
    // used and a 400-byte batch, 700 > 600 gives BACKPRESSURE.
    if (tickGlobalBytes > rateLimits.globalPriorityBytes - bytes
        || tickGlobalRecords > rateLimits.globalPriorityRecords - records.size()) {
      return ExternalSubjectPublishResult.BACKPRESSURE;
    }
    var bytesByScope = new LinkedHashMap<ScopeState, Long>();
    for (var record : records) {
      var scope = scopes.get(record.getSubjectId());
      if (scope == null) return ExternalSubjectPublishResult.CLOSED;
      // Per-scope bytes are each record's estimate plus 4; two records estimated at 40 and 60
      // charge their scope 108.
      bytesByScope.put(
          scope,
          bytesByScope.getOrDefault(scope, 0L)
              + ExternalSubjectSizeEstimator.estimateRecordSize(record)
              + 4);
    }
    for (var entry : countsByScope.entrySet()) {
      var scope = entry.getKey();
      resetTickBudgets(scope, tick);
      long scopeBytes = bytesByScope.getOrDefault(scope, 0L);
      // Every scope is checked before anything is offered, so one over-budget scope blocks the
      // whole batch.
      if (!hasBudget(scope, entry.getValue(), scopeBytes, true)) {
        return ExternalSubjectPublishResult.BACKPRESSURE;
      }
    }
    var result = sink.offer(Collections.unmodifiableList(new ArrayList<>(records)));
    if (result == ExternalSubjectPublishResult.ACCEPTED) {
      for (var entry : countsByScope.entrySet()) {
        // Charging per scope with keyframe set adds each scope's share to the global priority
        // counters too.
        chargeBudget(
            entry.getKey(),
            entry.getValue(),
            bytesByScope.getOrDefault(entry.getKey(), 0L),
            true);
      }
    }
    return result == null ? ExternalSubjectPublishResult.INVALID : result;
  }

  /**
   * Registry-wide and per-scope windows roll over independently: the registry resets when the tick
   * differs from lastTick, each scope when it differs from its lastFlushTick.
   */
  private void resetTickBudgets(ScopeState scope, long tick) {
    if (lastTick != tick) {
      lastTick = tick;
      tickScopeRecords = 0;
      tickScopeBytes = 0;
      tickGlobalRecords = 0;
      tickGlobalBytes = 0;
    }
    if (scope.lastFlushTick != tick) {
      scope.lastFlushTick = tick;
      scope.tickRecords = 0;
      scope.tickRecordBytes = 0;
      scope.tickKeyframes = 0;
      scope.tickKeyframeBytes = 0;
    }
  }

  /**
   * Limits are compared as used <= limit - request; with a limit of 100 records and 90 used, a
   * 10-record batch passes and an 11-record batch fails.
   */
  private boolean hasBudget(ScopeState scope, int records, long bytes, boolean keyframe) {
    if (keyframe) {
      return scope.tickKeyframes <= rateLimits.scopePriorityRecords - records
          && scope.tickKeyframeBytes <= rateLimits.scopePriorityBytes - bytes
          && tickGlobalRecords <= rateLimits.globalPriorityRecords - records
          && tickGlobalBytes <= rateLimits.globalPriorityBytes - bytes;
    }
    return scope.tickRecords <= rateLimits.scopeOrdinaryRecords - records
        && scope.tickRecordBytes <= rateLimits.scopeOrdinaryBytes - bytes
        && tickScopeRecords <= rateLimits.globalOrdinaryRecords - records
        && tickScopeBytes <= rateLimits.globalOrdinaryBytes - bytes;
  }

  private void chargeBudget(ScopeState scope, int records, long bytes, boolean keyframe) {
    if (keyframe) {
      scope.tickKeyframes += records;
      scope.tickKeyframeBytes += bytes;
      tickGlobalRecords += records;
      tickGlobalBytes += bytes;
    } else {
      scope.tickRecords += records;
      scope.tickRecordBytes += bytes;
      tickScopeRecords += records;
      tickScopeBytes += bytes;
    }
  }

  /**
   * Holds one scope's planned closure so state changes can be applied after the shared batch is
   * accepted.
   */
  private static final class PendingScopeClose {
    private final ScopeState scope;
    private final List<SubjectRecord> subjects;
    private final long nextSequence;

    private PendingScopeClose(ScopeState scope, List<SubjectRecord> subjects, long nextSequence) {
      this.scope = scope;
      this.subjects = subjects;
      this.nextSequence = nextSequence;
    }
  }

  /**
   * Both the scope reservation and the registry total are checked with the subject's old cost and
   * its proposed cost; only the registry check is given maxKeyframeBytes as its bound.
   */
  private boolean canReserveKeyframe(ScopeState scope, long oldBytes, long newBytes) {
    return ExternalSubjectBudget.fitsWithin(scope.keyframeBytes, oldBytes, newBytes)
        && ExternalSubjectBudget.fitsWithin(totalKeyframeBytes, oldBytes, newBytes, maxKeyframeBytes);
  }

  private void adjustKeyframeBytes(ScopeState scope, SubjectRecord subject, long newBytes) {
    // The delta is taken from the old subject.keyframeBytes for both totals before it is
    // overwritten; a subject moving from 200 to 260 bytes adds 60 to each.
    scope.keyframeBytes += newBytes - subject.keyframeBytes;
    totalKeyframeBytes += newBytes - subject.keyframeBytes;
    subject.keyframeBytes = newBytes;
  }

  private void releaseKeyframeBytes(ScopeState scope, SubjectRecord subject) {
    scope.keyframeBytes -= subject.keyframeBytes;
    totalKeyframeBytes -= subject.keyframeBytes;
    // Zeroing the subject's reservation keeps a later release or adjustment from subtracting it
    // twice.
    subject.keyframeBytes = 0;
  }

  private HandleLookup resolve(ExternalSubjectHandle handle) {
    // A null handle, a foreign handle type or a handle from another registry all answer
    // WRONG_SCOPE.
    if (!(handle instanceof ArchiveSubjectHandle archive) || archive.registry != this) {
      return HandleLookup.failed(ExternalSubjectPublishResult.WRONG_SCOPE);
    }
    // A closed registry or closed handle answers CLOSED before the scope lookup.
    if (closed || archive.closed) {
      return HandleLookup.failed(ExternalSubjectPublishResult.CLOSED);
    }
    var scope = scopes.get(archive.scopeId);
    if (scope == null) {
      return HandleLookup.failed(ExternalSubjectPublishResult.CLOSED);
    }
    return new HandleLookup(scope, archive, null);
  }

  /**
   * Returns the record only if the map entry holds this very handle and the handle is open; the
   * subject's active flag is not checked, so callers test it themselves.
   */
  private SubjectRecord activeSubject(HandleLookup lookup) {
    var subject = lookup.scope.subjects.get(lookup.handle.subjectId);
    return subject == null || subject.handle != lookup.handle || lookup.handle.closed
        ? null
        : subject;
  }

  /**
   * A closed handle, or one still mapped to its own record, answers CLOSED; a handle whose subject
   * id is absent or now maps to another handle answers WRONG_SCOPE.
   */
  private ExternalSubjectPublishResult closedOrWrongScope(HandleLookup lookup) {
    if (lookup.handle.closed) return ExternalSubjectPublishResult.CLOSED;
    var subject = lookup.scope.subjects.get(lookup.handle.subjectId);
    if (subject != null && subject.handle == lookup.handle) {
      return ExternalSubjectPublishResult.CLOSED;
    }
    return ExternalSubjectPublishResult.WRONG_SCOPE;
  }

  /**
   * Carries the owning registry for identity checks in resolve, the scope and caller subject id
   * used as map keys, and the separate archive id written into records.
   */
  private static final class ArchiveSubjectHandle implements ExternalSubjectHandle {
    private final ExternalSubjectRegistry registry;
    private final String scopeId;
    private final UUID subjectId;
    private final UUID archiveId;
    private volatile boolean closed;

    private ArchiveSubjectHandle(
        ExternalSubjectRegistry registry,
        String scopeId,
        UUID subjectId,
        UUID archiveId) {
      this.registry = registry;
      this.scopeId = scopeId;
      this.subjectId = subjectId;
      this.archiveId = archiveId;
    }
  }

  /**
   * Either a failure with null scope and handle, or a resolved scope and handle with a null
   * failure; callers test failure first.
   */
  private static final class HandleLookup {
    private final ScopeState scope;
    private final ArchiveSubjectHandle handle;
    private final ExternalSubjectPublishResult failure;

    private HandleLookup(
        ScopeState scope,
        ArchiveSubjectHandle handle,
        ExternalSubjectPublishResult failure) {
      this.scope = scope;
      this.handle = handle;
      this.failure = failure;
    }

    private static HandleLookup failed(ExternalSubjectPublishResult failure) {
      return new HandleLookup(null, null, failure);
    }
  }

  /**
   * Per-scope ordering, subjects, keyframe reservation and rate windows, guarded by the registry
   * lock and its own monitor.
   */
  private static final class ScopeState {
    private final String scopeId;
    private final Map<UUID, SubjectRecord> subjects = new HashMap<>();
    /**
     * lastTick and nextSequence together give the next sequence number; both are written only by
     * recordTick after an accepted batch.
     */
    private long lastTick = -1;
    private long nextSequence;
    private long keyframeBytes;
    /**
     * Tick of this scope's current rate window, independent of the registry-wide lastTick.
     */
    private long lastFlushTick = -1;
    private int tickRecords;
    private long tickRecordBytes;
    private int tickKeyframes;
    private long tickKeyframeBytes;
    private boolean closed;

    private ScopeState(String scopeId) {
      this.scopeId = scopeId;
    }

    /**
     * Like sequenceAt but throws on an older tick and does not reject negative ticks, which
     * registerSubject checks itself.
     */
    private long sequenceFor(long tick) {
      if (tick < lastTick) {
        throw new IllegalStateException("registration tick is out of order");
      }
      return tick == lastTick ? nextSequence : 0;
    }

    /**
     * Returns -1 for a negative or older tick, the stored next sequence for the same tick, and 0
     * for a later tick; with lastTick 10 and nextSequence 3, ticks 9, 10 and 11 give -1, 3 and 0.
     */
    private long sequenceAt(long tick) {
      if (tick < 0 || tick < lastTick) return -1;
      return tick == lastTick ? nextSequence : 0;
    }

    private void recordTick(long tick, long nextSequence) {
      this.lastTick = tick;
      this.nextSequence = nextSequence;
    }

    private List<SubjectRecord> activeSubjects() {
      return subjectsSorted(true);
    }

    private List<SubjectRecord> allSubjects() {
      return subjectsSorted(false);
    }

    /**
     * Builds a fresh list sorted by archive id, giving a stable record order, and lets callers
     * keep iterating after the subjects map is cleared.
     */
    private List<SubjectRecord> subjectsSorted(boolean activeOnly) {
      var list = new ArrayList<SubjectRecord>();
      for (var subject : subjects.values()) {
        if (!activeOnly || subject.active) list.add(subject);
      }
      list.sort(Comparator.comparing(subject -> subject.handle.archiveId));
      return list;
    }

    /**
     * Static accessor used as a Comparator key when scopes are sorted.
     */
    private static String scopeIdOf(ScopeState scope) {
      return scope.scopeId;
    }
  }

  private static final class SubjectRecord {
    private final ArchiveSubjectHandle handle;
    private final ExternalSubjectDescriptor descriptor;
    /**
     * Last accepted frame as given, possibly without metadata, equipment or effects; the three
     * fields below hold the effective values.
     */
    private ExternalSubjectFrame frame;
    private ExternalSubjectPresentation presentation;
    private SubjectMetadata metadata;
    private SubjectEquipment equipment;
    private SubjectEffects effects;
    /**
     * This subject's current share of the scope and registry keyframe reservations.
     */
    private long keyframeBytes;
    private boolean active = true;

    private SubjectRecord(
        ArchiveSubjectHandle handle,
        ExternalSubjectDescriptor descriptor,
        ExternalSubjectFrame frame,
        ExternalSubjectPresentation presentation,
        SubjectMetadata metadata,
        SubjectEquipment equipment,
        SubjectEffects effects,
        long keyframeBytes) {
      this.handle = handle;
      this.descriptor = descriptor;
      this.frame = frame;
      this.presentation = presentation;
      this.metadata = metadata;
      this.equipment = equipment;
      this.effects = effects;
      this.keyframeBytes = keyframeBytes;
    }

    /**
     * Estimated keyframe size after the frame: each optional field falls back to the current
     * effective value, and the current presentation is kept.
     */
    private long frameCost(ExternalSubjectFrame nextFrame) {
      return ExternalSubjectBudget.estimateSize(
          nextFrame.metadata().orElse(metadata),
          nextFrame.equipment().orElse(equipment),
          nextFrame.effects().orElse(effects),
          presentation);
    }

    private long presentationCost(ExternalSubjectPresentation nextPresentation) {
      return ExternalSubjectBudget.estimateSize(
          metadata,
          equipment,
          effects,
          nextPresentation);
    }

    /**
     * TELEPORT is costed as its frame; equipment and effect events cost the state they would
     * produce, and every other type costs the current state.
     */
    private long eventCost(ExternalSubjectEvent event) {
      if (event.type() == ExternalSubjectEventType.TELEPORT) {
        return frameCost(event.payload().frame().orElseThrow());
      }
      var nextMetadata = metadata;
      var nextEquipment = equipment;
      var nextEffects = effects;
      if (event.type() == ExternalSubjectEventType.EQUIPMENT_CHANGE) {
        nextEquipment = withEquipment(event.payload().equipment().orElseThrow());
      } else if (event.type() == ExternalSubjectEventType.EFFECT_ADD) {
        nextEffects = withEffect(event.payload().effect().orElseThrow());
      } else if (event.type() == ExternalSubjectEventType.EFFECT_REMOVE) {
        nextEffects = withoutEffect(event.payload().effect().orElseThrow().effectKey());
      }
      return ExternalSubjectBudget.estimateSize(
          nextMetadata,
          nextEquipment,
          nextEffects,
          presentation);
    }

    private void applyFrame(ExternalSubjectFrame nextFrame) {
      this.frame = nextFrame;
      if (nextFrame.metadata().isPresent()) metadata = nextFrame.metadata().get();
      if (nextFrame.equipment().isPresent()) equipment = nextFrame.equipment().get();
      if (nextFrame.effects().isPresent()) effects = nextFrame.effects().get();
    }

    /**
     * Replacing an existing effect key is always allowed; a new key is allowed only while fewer
     * than 64 effects are held, so the 65th distinct key is refused.
     */
    private boolean canApplyEvent(ExternalSubjectEvent event) {
      if (event.type() != ExternalSubjectEventType.EFFECT_ADD) return true;
      var effect = event.payload().effect().orElseThrow();
      for (var existing : effects.values()) {
        if (existing.effectKey().equals(effect.effectKey())) return true;
      }
      return effects.values().size() < 64;
    }

    /**
     * Equipment changes without an equipment payload and every unlisted event type leave the state
     * unchanged.
     */
    private void applyEvent(ExternalSubjectEvent event) {
      if (event.type() == ExternalSubjectEventType.EQUIPMENT_CHANGE
          && event.payload().equipment().isPresent()) {
        equipment = withEquipment(event.payload().equipment().get());
      } else if (event.type() == ExternalSubjectEventType.TELEPORT) {
        applyFrame(event.payload().frame().orElseThrow());
      } else if (event.type() == ExternalSubjectEventType.EFFECT_ADD) {
        addEffect(event.payload().effect().orElseThrow());
      } else if (event.type() == ExternalSubjectEventType.EFFECT_REMOVE) {
        removeEffect(event.payload().effect().orElseThrow().effectKey());
      }
    }

    private void addEffect(ExternalSubjectEffect effect) {
      effects = withEffect(effect);
    }

    /**
     * Works on a copy of the slots; an empty item removes the slot instead of storing an empty
     * value.
     */
    private SubjectEquipment withEquipment(ExternalSubjectEquipment change) {
      var slots = new HashMap<>(equipment.slots());
      if (change.item().isPresent()) {
        slots.put(change.slot(), change.item().get());
      } else {
        slots.remove(change.slot());
      }
      return new SubjectEquipment(slots);
    }

    /**
     * A matching key is replaced in place, keeping the list order; otherwise the effect is
     * appended at the end.
     */
    private SubjectEffects withEffect(ExternalSubjectEffect effect) {
      var values = new ArrayList<>(effects.values());
      for (int i = 0; i < values.size(); i++) {
        if (values.get(i).effectKey().equals(effect.effectKey())) {
          values.set(i, effect);
          return new SubjectEffects(values);
        }
      }
      values.add(effect);
      return new SubjectEffects(values);
    }

    private void removeEffect(String effectKey) {
      effects = withoutEffect(effectKey);
    }

    private SubjectEffects withoutEffect(String effectKey) {
      var values = new ArrayList<>(effects.values());
      // Iterates backward so removing an entry does not shift entries not yet visited, and removes
      // every entry with the key.
      for (int i = values.size() - 1; i >= 0; i--) {
        if (values.get(i).effectKey().equals(effectKey)) {
          values.remove(i);
        }
      }
      return new SubjectEffects(values);
    }
  }
}
