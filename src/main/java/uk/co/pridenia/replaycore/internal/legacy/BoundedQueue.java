package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Predicate;

/**
 * Thread-safe bounded queue supporting oldest matching eviction and non-blocking drain.
 *
 * @param <T> queued value type
 */
public final class BoundedQueue<T> {
	private final ArrayBlockingQueue<T> queue;
	private final int capacity;

	/**
	 * Creates one bounded queue.
	 *
	 * @param capacity positive queue capacity
	 */
	public BoundedQueue(int capacity) {
		if (capacity <= 0) {
			throw new IllegalArgumentException("capacity must be > 0");
		}
		this.capacity = capacity;
		this.queue = new ArrayBlockingQueue<>(capacity);
	}

	/**
	 * Offers one value without blocking.
	 *
	 * @param value value
	 * @return {@code true} when accepted
	 */
	public boolean offer(T value) {
		if (value == null) {
			throw new IllegalArgumentException("item must not be null");
		}
		return queue.offer(value);
	}

	/**
	 * Removes the oldest queued value matching the predicate.
	 *
	 * @param evictable predicate selecting removable values
	 * @return removed value, or null when none matched
	 */
	public T removeFirstMatch(Predicate<? super T> evictable) {
		if (evictable == null) {
			throw new IllegalArgumentException("evictable must not be null");
		}
		// The iteration runs oldest first. If remove fails because another thread already took the
		// value, the scan goes on to the next match.
		for (T value : queue) {
			if (evictable.test(value) && queue.remove(value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Drains up to {@code maxElements} values into {@code destination}.
	 *
	 * @param destination destination list
	 * @param maxElements maximum number of values to drain
	 * @return number of drained values
	 */
	public int drainTo(List<T> destination, int maxElements) {
		if (destination == null) {
			throw new IllegalArgumentException("destination must not be null");
		}
		if (maxElements <= 0) {
			return 0;
		}
		return queue.drainTo(destination, maxElements);
	}

	/**
	 * This drains every value without a limit. Values offered during the drain may or may not be
	 * included.
	 */
	List<T> drainAll() {
		List<T> values = new ArrayList<>(queue.size());
		queue.drainTo(values);
		return values;
	}

	/**
	 * Returns a copy, so changes to the returned list do not affect the queue.
	 */
	public List<T> snapshot() {
		return new ArrayList<>(queue);
	}

	public int size() {
		return queue.size();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public int capacity() {
		return capacity;
	}
}
