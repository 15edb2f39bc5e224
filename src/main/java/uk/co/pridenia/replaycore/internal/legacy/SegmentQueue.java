/*
 * Holds scope event entries for one archive until they can be sent under a parent archive. An
 * atomically replaced SegmentTag records which segment is open and where earlier segments ended.
 * offer admits entries up to the capacity, and drainReady sorts them by the tag: it forwards ready
 * entries, clamps those from earlier segments to their boundary and carries the rest. drainAll
 * hands over everything. Returned entries count as in flight until releaseInFlight, and isIdle is
 * true only when nothing is queued or in flight.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

final class SegmentQueue {
  /**
   * Boundary ticks are remembered for at most this many segment keys; older keys are forgotten,
   * and their entries then count as unsegmented.
   */
  static final int MAX_TRACKED_SEGMENTS = 8;

  private final String archiveId;
  private final AtomicReference<SegmentTag> tagState;
  private final Queue<ScopeEventEntry> pendingQueue = new ConcurrentLinkedQueue<>();
  /**
   * Counts reservations rather than queue size: offer raises it before adding, so it can briefly
   * exceed the queue's contents.
   */
  private final AtomicInteger queuedCount = new AtomicInteger();
  private final AtomicInteger inFlightCount = new AtomicInteger();
  private final int capacity;

  /**
   * Immutable; each change builds a new tag so SegmentQueue can swap it with compareAndSet.
   */
  static final class SegmentTag {
    private final String archiveId;
    private final String parentArchiveId;
    private final String segmentKey;
    private final int segmentIndex;
    private final long segmentStartTick;
    private final boolean sealed;
    /**
     * Maps a segment key to the tick where that segment ended, in order of last update, oldest
     * first.
     */
    private final Map<String, Long> lastTicks;

    SegmentTag(
        String archiveId,
        String segmentKey,
        int segmentIndex,
        long segmentStartTick,
        boolean sealed,
        Map<String, Long> lastTicks) {
      this(archiveId, null, segmentKey, segmentIndex, segmentStartTick, sealed, lastTicks);
    }

    private SegmentTag(
        String archiveId,
        String parentArchiveId,
        String segmentKey,
        int segmentIndex,
        long segmentStartTick,
        boolean sealed,
        Map<String, Long> lastTicks) {
      this.archiveId = archiveId;
      this.parentArchiveId = parentArchiveId;
      this.segmentKey = segmentKey;
      this.segmentIndex = segmentIndex;
      this.segmentStartTick = segmentStartTick;
      this.sealed = sealed;
      this.lastTicks = lastTicks;
    }

    String getArchiveId() {
      return archiveId;
    }

    String getParentArchiveId() {
      return parentArchiveId;
    }

    String getSegmentKey() {
      return segmentKey;
    }

    int getSegmentIndex() {
      return segmentIndex;
    }

    long getSegmentStartTick() {
      return segmentStartTick;
    }

    boolean isSealed() {
      return sealed;
    }

    Long lastTickOf(String archive) {
      return lastTicks.get(archive);
    }

    /**
     * Records boundary for the segment being left, moving its key to the newest slot, then opens
     * nextSegmentKey at start tick 0, keeping parent and sealed. Example: with eight keys tracked
     * and a new one recorded, the size reaches nine and the oldest key is dropped.
     */
    SegmentTag advance(String nextSegmentKey, int nextIndex, long boundary) {
      LinkedHashMap<String, Long> updated = new LinkedHashMap<>(lastTicks);
      updated.remove(segmentKey);
      updated.put(segmentKey, boundary);
      while (updated.size() > MAX_TRACKED_SEGMENTS) updated.remove(updated.keySet().iterator().next());
      return new SegmentTag(
          archiveId,
          parentArchiveId,
          nextSegmentKey,
          nextIndex,
          0L,
          sealed,
          Collections.unmodifiableMap(updated));
    }

    SegmentTag withParentArchiveId(String parentArchiveId) {
      return new SegmentTag(
          archiveId, parentArchiveId, segmentKey, segmentIndex, segmentStartTick, sealed, lastTicks);
    }

    /**
     * Same boundary bookkeeping as advance, but keeps the current segment and marks it sealed, so
     * drainReady then treats its entries like those of earlier segments and clamps them to this
     * boundary.
     */
    SegmentTag seal(long boundary) {
      LinkedHashMap<String, Long> updated = new LinkedHashMap<>(lastTicks);
      updated.remove(segmentKey);
      updated.put(segmentKey, boundary);
      while (updated.size() > MAX_TRACKED_SEGMENTS) updated.remove(updated.keySet().iterator().next());
      return new SegmentTag(
          archiveId,
          parentArchiveId,
          segmentKey,
          segmentIndex,
          segmentStartTick,
          true,
          Collections.unmodifiableMap(updated));
    }
  }

  SegmentQueue(String archiveId, SegmentTag initial, int capacity) {
    this.archiveId = archiveId;
    this.tagState = new AtomicReference<>(initial);
    this.capacity = capacity;
  }

  String getArchiveId() {
    return archiveId;
  }

  SegmentTag getTag() {
    return tagState.get();
  }

  void setTag(SegmentTag tag) {
    tagState.set(tag);
  }

  /**
   * Retries until no other thread replaced the tag in between, so concurrent advances and seals
   * are never lost.
   */
  void advanceTag(String nextSegmentKey, int nextIndex, long boundary) {
    SegmentTag current;
    do {
      current = tagState.get();
    } while (
        !tagState.compareAndSet(
            current, current.advance(nextSegmentKey, nextIndex, boundary)));
  }

  void sealTag(long tick) {
    SegmentTag current;
    do {
      current = tagState.get();
    } while (!tagState.compareAndSet(current, current.seal(tick)));
  }

  /**
   * Sets the parent only once; returns false if any parent is already set, even the same one.
   */
  boolean tryAssignParent(String parentArchiveId) {
    while (true) {
      SegmentTag current = tagState.get();
      if (current.getParentArchiveId() != null) return false;
      if (tagState.compareAndSet(current, current.withParentArchiveId(parentArchiveId))) {
        return true;
      }
    }
  }

  /**
   * Reserves a slot with compareAndSet before adding, so concurrent offers never pass capacity.
   * Example: with capacity 2 and two entries queued, a third offer returns false.
   */
  boolean offer(ScopeEventEntry entry) {
    while (true) {
      int current = queuedCount.get();
      if (current >= capacity) return false;
      if (queuedCount.compareAndSet(current, current + 1)) break;
    }
    pendingQueue.add(entry);
    return true;
  }

  int getQueuedCount() {
    return queuedCount.get();
  }

  int getInFlightCount() {
    return inFlightCount.get();
  }

  boolean isIdle() {
    return queuedCount.get() == 0 && inFlightCount.get() == 0;
  }

  void releaseInFlight() {
    inFlightCount.decrementAndGet();
  }

  /**
   * Uses one tag snapshot for the whole pass. Entries of the open, unsealed segment go out,
   * relabelled with the parent archive, only when a parent is set and the entry is ready at tick.
   * Entries of remembered earlier segments are clamped to that segment's boundary and go out only
   * if a parent is set. Entries with unknown keys are appended to unsegmented, and everything held
   * back is requeued.
   */
  List<ScopeEventEntry> drainReady(long tick, List<ScopeEventEntry> unsegmented, AtomicInteger rebaseCount) {
    SegmentTag segmentTag = tagState.get();
    String parentArchive = segmentTag.getParentArchiveId();
    boolean hasParent = parentArchive != null;
    List<ScopeEventEntry> readyForSegment = new ArrayList<>();
    List<ScopeEventEntry> carryOver = new ArrayList<>();
    while (true) {
      ScopeEventEntry entry = pendingQueue.poll();
      if (entry == null) break;
      queuedCount.decrementAndGet();
      boolean belongsToSegment = !segmentTag.isSealed() && segmentTag.getSegmentKey().equals(entry.getArchiveId());
      if (belongsToSegment) {
        if (!hasParent || !entry.isReadyAt(tick)) {
          carryOver.add(entry);
        } else {
          readyForSegment.add(entry.withCollectionId(parentArchive));
        }
        continue;
      }
      Long boundaryTick = segmentTag.lastTickOf(entry.getArchiveId());
      if (boundaryTick == null) {
        unsegmented.add(entry);
        continue;
      }
      ScopeEventEntry rebased = entry.clampWindowEnd(boundaryTick.longValue());
      // Counts entries the clamp changed, judged by identity.
      if (rebased != entry) rebaseCount.incrementAndGet();
      if (!hasParent) {
        carryOver.add(rebased);
      } else {
        readyForSegment.add(rebased.withCollectionId(parentArchive));
      }
    }
    // Requeued only after polling stops, so this pass never sees them again.
    for (ScopeEventEntry e : carryOver) requeue(e);
    // Each returned entry needs a later releaseInFlight before isIdle can become true.
    inFlightCount.addAndGet(readyForSegment.size());
    return readyForSegment;
  }

  /**
   * Skips the capacity check, so an entry already taken from the queue is never refused.
   */
  void requeue(ScopeEventEntry entry) {
    queuedCount.incrementAndGet();
    pendingQueue.add(entry);
  }

  /**
   * Empties the queue regardless of the tag and counts every entry as in flight.
   */
  List<ScopeEventEntry> drainAll() {
    List<ScopeEventEntry> drained = new ArrayList<>();
    while (true) {
      ScopeEventEntry entry = pendingQueue.poll();
      if (entry == null) break;
      queuedCount.decrementAndGet();
      drained.add(entry);
    }
    inFlightCount.addAndGet(drained.size());
    return drained;
  }
}
