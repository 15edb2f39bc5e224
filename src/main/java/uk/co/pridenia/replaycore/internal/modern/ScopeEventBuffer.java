package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Undelivered events of one scope plus a {@link ScopeSnapshot} that is swapped atomically.
 * queuedCount tracks entries waiting in the queue; inFlightCount tracks entries handed out until
 * {@link #releaseDelivery()} is called for each.
 */
final class ScopeEventBuffer {
    /**
     * Bound on the remembered archive end ticks; the one recorded earliest is dropped first.
     */
    static final int MAX_TRACKED_ARCHIVES = 8;

    private final String scopeId;
    private final AtomicReference<ScopeSnapshot> snapshotState;
    private final Queue<ScopeEventEntry> queue = new ConcurrentLinkedQueue<ScopeEventEntry>();
    private final AtomicInteger queuedCount = new AtomicInteger();
    private final AtomicInteger inFlightCount = new AtomicInteger();
    private final int capacity;

    /**
     * Immutable; every change returns a new snapshot so the buffer can swap it by
     * compare-and-set.
     */
    static final class ScopeSnapshot {
        private final String collectionId;
        private final String cloudCollectionId;
        private final String archiveId;
        private final int segmentIndex;
        private final long startTick;
        private final boolean ended;
        private final Map<String, Long> endTicks;

        /**
         * @param collectionId the scope's local collection id
         * @param archiveId    the archive the scope is recorded into
         * @param segmentIndex index of the scope's current segment, 0 for the opening one
         * @param startTick    where the scope entered that archive, in its local ticks
         * @param ended        whether the scope has ended
         * @param endTicks     known end ticks of earlier archives, by archive id
         */
        ScopeSnapshot(String collectionId, String archiveId, int segmentIndex, long startTick,
                boolean ended, Map<String, Long> endTicks) {
            this(collectionId, null, archiveId, segmentIndex, startTick, ended, endTicks);
        }

        private ScopeSnapshot(String collectionId, String cloudCollectionId, String archiveId,
                int segmentIndex, long startTick, boolean ended, Map<String, Long> endTicks) {
            this.collectionId = collectionId;
            this.cloudCollectionId = cloudCollectionId;
            this.archiveId = archiveId;
            this.segmentIndex = segmentIndex;
            this.startTick = startTick;
            this.ended = ended;
            this.endTicks = endTicks;
        }

        String getCollectionId() {
            return collectionId;
        }

        /** The collection id the cloud assigned, or null until one arrives. */
        String getCloudCollectionId() {
            return cloudCollectionId;
        }

        String getArchiveId() {
            return archiveId;
        }

        int getSegmentIndex() {
            return segmentIndex;
        }

        long getStartTick() {
            return startTick;
        }

        boolean isEnded() {
            return ended;
        }

        /** The known end tick of the archive, or null when none is held. */
        Long endTickFor(String archive) {
            return endTicks.get(archive);
        }

        /**
         * The scope continues in the new archive from tick 0; the closed archive's end tick is
         * remembered.
         */
        ScopeSnapshot rotated(String newArchiveId, int newSegmentIndex, long previousEndTick) {
            return new ScopeSnapshot(collectionId, cloudCollectionId, newArchiveId, newSegmentIndex, 0L,
                    ended, withEndTick(archiveId, previousEndTick));
        }

        /**
         * Records the current archive's end tick like rotated, but keeps the archive and marks the
         * scope ended.
         */
        ScopeSnapshot ended(long endTick) {
            return new ScopeSnapshot(collectionId, cloudCollectionId, archiveId, segmentIndex, startTick,
                    true, withEndTick(archiveId, endTick));
        }

        ScopeSnapshot withCloudCollectionId(String id) {
            return new ScopeSnapshot(collectionId, id, archiveId, segmentIndex, startTick, ended, endTicks);
        }

        private Map<String, Long> withEndTick(String archive, long endTick) {
            LinkedHashMap<String, Long> updated = new LinkedHashMap<String, Long>(endTicks);
            // Removing before putting moves the key to the end of insertion order, so a re-closed
            // archive counts as newest. With 8 end ticks held, adding a ninth drops the first.
            updated.remove(archive);
            updated.put(archive, endTick);
            while (updated.size() > MAX_TRACKED_ARCHIVES) {
                updated.remove(updated.keySet().iterator().next());
            }
            return Collections.unmodifiableMap(updated);
        }
    }

    ScopeEventBuffer(String scopeId, ScopeSnapshot initial, int capacity) {
        this.scopeId = scopeId;
        this.snapshotState = new AtomicReference<ScopeSnapshot>(initial);
        this.capacity = capacity;
    }

    String getScopeId() {
        return scopeId;
    }

    ScopeSnapshot snapshot() {
        return snapshotState.get();
    }

    void updateSnapshot(ScopeSnapshot snapshot) {
        snapshotState.set(snapshot);
    }

    /**
     * Retries with a freshly read snapshot if another thread swapped it in between.
     */
    void archiveRotated(String newArchiveId, int newSegmentIndex, long previousEndTick) {
        ScopeSnapshot current;
        do {
            current = snapshotState.get();
        } while (!snapshotState.compareAndSet(current,
                current.rotated(newArchiveId, newSegmentIndex, previousEndTick)));
    }

    /**
     * Marks the scope ended, with {@code endTick} as the window ceiling of its current archive.
     */
    void endTickFor(long endTick) {
        ScopeSnapshot current;
        do {
            current = snapshotState.get();
        } while (!snapshotState.compareAndSet(current, current.ended(endTick)));
    }

    /**
     * The cloud id is bound at most once; returns false if one is already bound.
     */
    boolean bindCollectionId(String cloudCollectionId) {
        while (true) {
            ScopeSnapshot current = snapshotState.get();
            if (current.getCloudCollectionId() != null) {
                return false;
            }
            if (snapshotState.compareAndSet(current, current.withCloudCollectionId(cloudCollectionId))) {
                return true;
            }
        }
    }

    /**
     * A slot is reserved by compare-and-set before adding, so offers never push queuedCount past
     * capacity. requeue skips this check.
     */
    boolean offer(ScopeEventEntry entry) {
        while (true) {
            int current = queuedCount.get();
            if (current >= capacity) {
                return false;
            }
            if (queuedCount.compareAndSet(current, current + 1)) {
                break;
            }
        }
        queue.add(entry);
        return true;
    }

    boolean isIdle() {
        return queuedCount.get() == 0 && inFlightCount.get() == 0;
    }

    void releaseDelivery() {
        inFlightCount.decrementAndGet();
    }

    void requeue(ScopeEventEntry entry) {
        queuedCount.incrementAndGet();
        queue.add(entry);
    }

    /**
     * Returns the entries due for delivery at local tick {@code now}, stamped with the cloud
     * collection id; nothing is due before that id is bound. An entry of the scope's current,
     * still-open archive is due once {@link ScopeEventEntry#isVisibleAt} holds. An entry of an
     * archive with a known end tick (an earlier archive, or the current one once the scope ended)
     * has its window clamped to that tick and is due at once; {@code expired} counts the windows
     * the clamp cut short. Entries of an archive whose end tick is no longer held go to
     * {@code dropped} and leave the buffer. The caller owes one {@link #releaseDelivery()} per
     * returned entry.
     */
    List<ScopeEventEntry> drainExpired(long now, List<ScopeEventEntry> dropped, AtomicInteger expired) {
        // One snapshot read is used for the whole drain.
        ScopeSnapshot snapshot = snapshotState.get();
        String cloudId = snapshot.getCloudCollectionId();
        List<ScopeEventEntry> due = new ArrayList<ScopeEventEntry>();
        List<ScopeEventEntry> carryOver = new ArrayList<ScopeEventEntry>();
        while (true) {
            ScopeEventEntry entry = queue.poll();
            if (entry == null) {
                break;
            }
            queuedCount.decrementAndGet();
            boolean openArchive = !snapshot.isEnded() && snapshot.getArchiveId().equals(entry.getArchiveId());
            if (openArchive) {
                if (cloudId == null || !entry.isVisibleAt(now)) {
                    carryOver.add(entry);
                } else {
                    due.add(entry.withCollectionId(cloudId));
                }
                continue;
            }
            Long endTick = snapshot.endTickFor(entry.getArchiveId());
            if (endTick == null) {
                dropped.add(entry);
                continue;
            }
            ScopeEventEntry clamped = entry.withWindowEnd(endTick.longValue());
            if (clamped != entry) {
                expired.incrementAndGet();
            }
            if (cloudId == null) {
                carryOver.add(clamped);
            } else {
                due.add(clamped.withCollectionId(cloudId));
            }
        }
        // Requeued after polling ends, so this loop does not see them again.
        for (ScopeEventEntry entry : carryOver) {
            requeue(entry);
        }
        inFlightCount.addAndGet(due.size());
        return due;
    }

    /**
     * Ignores the snapshot: every queued entry is handed out and counted as in flight.
     */
    List<ScopeEventEntry> pendingEvents() {
        List<ScopeEventEntry> drained = new ArrayList<ScopeEventEntry>();
        while (true) {
            ScopeEventEntry entry = queue.poll();
            if (entry == null) {
                break;
            }
            queuedCount.decrementAndGet();
            drained.add(entry);
        }
        inFlightCount.addAndGet(drained.size());
        return drained;
    }
}
