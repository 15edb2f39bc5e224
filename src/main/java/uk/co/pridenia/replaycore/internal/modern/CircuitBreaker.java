package uk.co.pridenia.replaycore.internal.modern;

import java.util.function.LongSupplier;

/**
 * A small thread-safe circuit breaker.
 *
 * <p>States follow the classic three-state model:
 *
 * <ul>
 *   <li>{@link BreakerState#CLOSED} - calls are allowed; failures are counted and reaching
 *       {@link #failureThreshold} opens the breaker.
 *   <li>{@link BreakerState#OPEN} - calls short-circuit until {@link #openDurationMillis} has
 *       elapsed, then move to {@link BreakerState#HALF_OPEN}.
 *   <li>{@link BreakerState#HALF_OPEN} - a single probe is allowed; success closes the breaker,
 *       failure re-opens it for another {@link #openDurationMillis}.
 * </ul>
 */
final class CircuitBreaker {

  static final int DEFAULT_FAILURE_THRESHOLD = 5;
  static final long DEFAULT_OPEN_DURATION_MS = 30_000L;

  enum BreakerState {
    CLOSED,
    OPEN,
    HALF_OPEN
  }

  private final int failureThreshold;
  private final long openDurationMillis;
  private final LongSupplier clock;

  private BreakerState state = BreakerState.CLOSED;
  private int failureCount;
  private long openedAt;

  CircuitBreaker() {
    this(DEFAULT_FAILURE_THRESHOLD, DEFAULT_OPEN_DURATION_MS);
  }

  CircuitBreaker(int failureThreshold, long openDurationMillis) {
    this(failureThreshold, openDurationMillis, new SystemClock());
  }

  CircuitBreaker(int failureThreshold, long openDurationMillis, LongSupplier clock) {
    // The threshold must be at least 1 and the open duration at least 0. A duration of 0 makes the
    // first check after opening go straight to HALF_OPEN.
    if (failureThreshold < 1) {
      throw new IllegalArgumentException("failureThreshold must be at least 1");
    }
    if (openDurationMillis < 0L) {
      throw new IllegalArgumentException("openDurationMillis must not be negative");
    }
    this.failureThreshold = failureThreshold;
    this.openDurationMillis = openDurationMillis;
    this.clock = clock == null ? new SystemClock() : clock;
  }

  /** Returns {@code true} if a call should be attempted now. */
  synchronized boolean allowRequest() {
    switch (state) {
      case CLOSED:
        return true;
      case OPEN:
        // Time is measured from when the breaker opened. With the 30 000 ms default, a breaker
        // opened at t=1 000 lets a probe through from t=31 000.
        if (clock.getAsLong() - openedAt >= openDurationMillis) {
          // The call that makes this transition is the single probe. Later calls get false until
          // recordSuccess or recordFailure settles it.
          state = BreakerState.HALF_OPEN;
          return true;
        }
        return false;
      case HALF_OPEN:
        // a probe is already in flight; do not let more traffic through until it resolves
        return false;
      default:
        return false;
    }
  }

  /** Records a successful call, closing the breaker. */
  synchronized void recordSuccess() {
    // Success from any state closes the breaker and clears the failure count.
    state = BreakerState.CLOSED;
    failureCount = 0;
  }

  /** Records a failed call, opening the breaker once the threshold is reached. */
  synchronized void recordFailure() {
    failureCount++;
    // In HALF_OPEN a single failure reopens the breaker. Failures recorded while OPEN still count,
    // and reaching the threshold again restarts the open period.
    if (state == BreakerState.HALF_OPEN || failureCount >= failureThreshold) {
      state = BreakerState.OPEN;
      openedAt = clock.getAsLong();
      // The count restarts so that the next opening again needs a full threshold of failures.
      failureCount = 0;
    }
  }

  synchronized BreakerState getState() {
    return state;
  }

  private static final class SystemClock implements LongSupplier {
    @Override
    public long getAsLong() {
      return System.currentTimeMillis();
    }
  }
}
