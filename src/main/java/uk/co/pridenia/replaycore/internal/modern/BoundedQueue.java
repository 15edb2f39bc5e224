package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Predicate;

/**
 * ReplayCore: bounded, non-blocking queue.
 *
 * <p>{@link #offer(Object)} never blocks; on a full queue it returns false and
 * the caller may remove a resident record with {@link #evict(Predicate)}, which
 * scans the queue in order for the first record satisfying the predicate.
 */
public final class BoundedQueue<T> {

    private final ArrayBlockingQueue<T> queue;
    private final int capacity;

    /**
     * Capacity is fixed for the queue's lifetime; offers beyond it return false and never block.
     */
    public BoundedQueue(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        this.capacity = capacity;
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * Non-blocking offer. Returns false when the queue is full.
     */
    public boolean offer(T record) {
        if (record == null) {
            throw new IllegalArgumentException("item must not be null");
        }
        return queue.offer(record);
    }

    /**
     * Removes and returns the first record matched by {@code predicate}, or null
     * when no record matches.
     */
    public T evict(Predicate<? super T> predicate) {
        if (predicate == null) {
            throw new IllegalArgumentException("evictable must not be null");
        }
        // The scan runs in queue order. If remove fails because the candidate was taken
        // concurrently, the scan continues with the next match.
        for (T candidate : queue) {
            if (predicate.test(candidate) && queue.remove(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /** Drains up to {@code max} records into {@code out}; returns count. */
    public int drainTo(List<T> out, int max) {
        if (out == null) {
            throw new IllegalArgumentException("destination must not be null");
        }
        if (max <= 0) {
            return 0;
        }
        return queue.drainTo(out, max);
    }

    /** Drains every record. */
    List<T> drainAll() {
        List<T> all = new ArrayList<>(queue.size());
        queue.drainTo(all);
        return all;
    }

    /** Point-in-time snapshot in queue order. */
    public List<T> snapshot() {
        // This is a copy, so changes made to it never affect the queue.
        return new ArrayList<>(queue);
    }

    public int size() {
        return queue.size();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public int getCapacity() {
        return capacity;
    }
}
