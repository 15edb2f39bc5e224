/*
 * Keeps a count of failures since the last success and refuses requests once that count reaches
 * the threshold, until a timed cool-off has passed. A caller asks allowRequest before each attempt
 * and then reports the outcome with recordSuccess or recordFailure. All three methods read and
 * change state, failureCount and openedAt under the instance lock. After the cool-off, the first
 * allowRequest moves to half-open and lets one trial through. Later calls are refused until a
 * result is recorded, and a failure in that state reopens at once.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.function.LongSupplier;

/**
 * Small lock-protected circuit breaker for repeated failures.
 *
 * <p>After {@link #DEFAULT_FAILURE_THRESHOLD} failures, requests are refused for
 * {@link #DEFAULT_OPEN_DURATION_MILLIS}; afterwards a single trial request is allowed.</p>
 */
final class CircuitBreaker {
    static final int DEFAULT_FAILURE_THRESHOLD = 5;
    static final long DEFAULT_OPEN_DURATION_MILLIS = 30_000L;

    enum State { CLOSED, OPEN, HALF_OPEN }

    private final int failureThreshold;
    private final long openDurationMillis;
    private final LongSupplier clock;

    private State state = State.CLOSED;
    private int failureCount;
    private long openedAt;

    CircuitBreaker() {
        this(DEFAULT_FAILURE_THRESHOLD, DEFAULT_OPEN_DURATION_MILLIS);
    }

    CircuitBreaker(int failureThreshold, long openDurationMillis) {
        this(failureThreshold, openDurationMillis, new SystemClock());
    }

    CircuitBreaker(int failureThreshold, long openDurationMillis, LongSupplier clock) {
        if (failureThreshold < 1) {
            throw new IllegalArgumentException("failureThreshold must be at least 1");
        }
        if (openDurationMillis < 0L) {
            throw new IllegalArgumentException("openDurationMillis must not be negative");
        }
        this.failureThreshold = failureThreshold;
        this.openDurationMillis = openDurationMillis;
        // A null clock falls back to the wall clock, so the constructor never keeps a null
        // supplier.
        this.clock = clock == null ? new SystemClock() : clock;
    }

    synchronized boolean allowRequest() {
        switch (state) {
            case CLOSED:
                return true;
            case OPEN:
                // Elapsed time is measured from openedAt. For example, opened at 1000 with a 30000
                // ms duration, a call at 31000 passes and turns half-open, while a call at 30999
                // is refused. A zero duration lets the very next call through.
                if (clock.getAsLong() - openedAt >= openDurationMillis) {
                    state = State.HALF_OPEN;
                    return true;
                }
                return false;
            // Half-open refuses every caller after the first trial until the trial reports back.
            case HALF_OPEN:
            default:
                return false;
        }
    }

    synchronized void recordSuccess() {
        state = State.CLOSED;
        failureCount = 0;
    }

    synchronized void recordFailure() {
        failureCount++;
        // In half-open a single failure reopens, whatever the count.
        if (state == State.HALF_OPEN || failureCount >= failureThreshold) {
            state = State.OPEN;
            openedAt = clock.getAsLong();
            // The count restarts at zero each time the breaker opens.
            failureCount = 0;
        }
    }

    synchronized State getState() {
        return state;
    }

    private static final class SystemClock implements LongSupplier {
        @Override
        public long getAsLong() {
            return System.currentTimeMillis();
        }
    }
}
