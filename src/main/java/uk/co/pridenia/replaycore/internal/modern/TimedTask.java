package uk.co.pridenia.replaycore.internal.modern;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs an action at most once and lets a caller wait for its result with a timeout. */
public final class TimedTask<T> implements Runnable {

    private static final int STATE_NEW = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_TIMED_OUT = 2;
    private static final int STATE_DONE = 3;

    private final Callable<T> action;
    private final AtomicInteger state = new AtomicInteger(STATE_NEW);
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T result;
    private volatile Throwable failure;

    /**
     * Create a timed task.
     *
     * @param action the work to run
     */
    public TimedTask(Callable<T> action) {
        if (action == null) {
            throw new IllegalArgumentException("action must not be null");
        }
        this.action = action;
    }

    @Override
    public void run() {
        // The action is skipped when await has already timed out or run was called before;
        // counting down is harmless because the latch only opens once.
        if (!state.compareAndSet(STATE_NEW, STATE_RUNNING)) {
            latch.countDown();
            return;
        }
        try {
            result = action.call();
        } catch (Throwable t) {
            failure = t;
        } finally {
            // The state is set to done before the latch opens, so a waiter never sees a running
            // state after it is released.
            state.set(STATE_DONE);
            latch.countDown();
        }
    }

    /**
     * Wait for the task and return its result within the allotted duration.
     *
     * @param timeout the maximum amount of time to wait
     * @param unit    the timeout unit
     * @return the task result
     * @throws Exception when the task throws or times out before it starts
     */
    public T await(long timeout, TimeUnit unit) throws Exception {
        boolean interruptedWhileWaiting = false;
        try {
            if (!latch.await(timeout, unit)) {
                // A timeout is reported only if the action has not started; once it is running,
                // await waits for it to finish whatever the timeout.
                if (state.compareAndSet(STATE_NEW, STATE_TIMED_OUT)) {
                    latch.countDown();
                    throw new TimeoutException("timed out waiting for the server scheduler");
                }
                // The caller's interrupt flag is restored once the action finishes.
                interruptedWhileWaiting |= awaitUninterruptibly();
            }
        } catch (InterruptedException interrupted) {
            if (state.compareAndSet(STATE_NEW, STATE_TIMED_OUT)) {
                latch.countDown();
                Thread.currentThread().interrupt();
                throw interrupted;
            }
            interruptedWhileWaiting = true;
            interruptedWhileWaiting |= awaitUninterruptibly();
        } finally {
            if (interruptedWhileWaiting) {
                Thread.currentThread().interrupt();
            }
        }
        return result();
    }

    private boolean awaitUninterruptibly() {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                return interrupted;
            } catch (InterruptedException retry) {
                interrupted = true;
            }
        }
    }

    private T result() throws Exception {
        Throwable thrown = failure;
        // An Error from the action is rethrown as it is, and any other non-Exception Throwable is
        // wrapped in a RuntimeException.
        if (thrown instanceof Exception) {
            throw (Exception) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown != null) {
            throw new RuntimeException(thrown);
        }
        return result;
    }

    boolean isTimedOut() {
        return state.get() == STATE_TIMED_OUT;
    }
}
