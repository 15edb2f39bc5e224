/*
 * Wraps a Callable so that one thread runs it while another waits for its result with a timeout.
 * One atomic state settles the race: run starts the task only by moving PENDING to RUNNING, and a
 * waiter that times out or is interrupted can abandon the task only while it is still PENDING.
 * Once the task has started, the waiter blocks until it finishes. The latch is counted down on
 * every exit path, so a waiter cannot hang on an abandoned task.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class TimedTask<T> implements Runnable
{
	private static final int STATE_PENDING = 0;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_ABANDONED = 2;
	private static final int STATE_FINISHED = 3;

	private final Callable<T> task;
	private final AtomicInteger state = new AtomicInteger(STATE_PENDING);
	private final CountDownLatch finished = new CountDownLatch(1);
	private volatile T result;
	private volatile Throwable failure;

	public TimedTask(Callable<T> action)
	{
		if (action == null)
		{
			throw new IllegalArgumentException("action must not be null");
		}
		this.task = action;
	}

	@Override
	public void run()
	{
		// The task was abandoned or already started, so this call skips it.
		if (!this.state.compareAndSet(STATE_PENDING, STATE_RUNNING))
		{
			this.finished.countDown();
			return;
		}
		try
		{
			this.result = this.task.call();
		}
		catch (Throwable thrown)
		{
			this.failure = thrown;
		}
		finally
		{
			this.state.set(STATE_FINISHED);
			this.finished.countDown();
		}
	}

	public T awaitResult(long timeout, TimeUnit unit) throws Exception
	{
		boolean interrupted = false;
		try
		{
			// The timeout abandons the task only if it has not started yet; a running task is
			// waited for to the end.
			if (!this.finished.await(timeout, unit))
			{
				if (this.state.compareAndSet(STATE_PENDING, STATE_ABANDONED))
				{
					this.finished.countDown();
					throw new TimeoutException(
							"timed out waiting for the server scheduler");
				}
				// Records any interrupt received during the wait so it can be restored in the
				// finally block.
				interrupted |= this.awaitUninterruptibly();
			}
		}
		catch (InterruptedException exception)
		{
			// An interrupt before the task starts abandons it, restores the interrupt flag and
			// rethrows; a task already running is waited for instead.
			if (this.state.compareAndSet(STATE_PENDING, STATE_ABANDONED))
			{
				this.finished.countDown();
				Thread.currentThread().interrupt();
				throw exception;
			}
			interrupted = true;
			interrupted |= this.awaitUninterruptibly();
		}
		finally
		{
			if (interrupted)
			{
				Thread.currentThread().interrupt();
			}
		}
		return this.getResult();
	}

	private boolean awaitUninterruptibly()
	{
		boolean interrupted = false;
		for (;;)
		{
			try
			{
				this.finished.await();
				return interrupted;
			}
			catch (InterruptedException ignored)
			{
				interrupted = true;
			}
		}
	}

	/**
	 * Rethrows the task's own Exception or Error unchanged, and wraps any other Throwable in a
	 * RuntimeException.
	 */
	private T getResult() throws Exception
	{
		Throwable thrown = this.failure;
		if (thrown instanceof Exception)
		{
			throw (Exception) thrown;
		}
		if (thrown instanceof Error)
		{
			throw (Error) thrown;
		}
		if (thrown != null)
		{
			throw new RuntimeException(thrown);
		}
		return this.result;
	}

	boolean isAbandoned()
	{
		return this.state.get() == STATE_ABANDONED;
	}
}
