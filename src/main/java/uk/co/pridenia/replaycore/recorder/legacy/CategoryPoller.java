package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import uk.co.pridenia.replaycore.internal.legacy.ReplayCategoryParser;
import uk.co.pridenia.replaycore.internal.legacy.TriggerTracker;

/**
 * Keeps the server's {@link TriggerTracker} in step with remote category edits.
 *
 * <p>Every minute (plus up to 15 seconds of jitter, after a one-shot 0&ndash;5 second
 * startup stagger so a fleet of servers does not fetch in lockstep) the poller asks its
 * {@link Fetcher} for the category document and, when it parses, replaces the
 * engine's category table. Invalid documents and fetch failures leave the last good
 * configuration in place; only the first successful load is reported as a status
 * message, and parse warnings fire at most once per distinct body so an unchanged
 * document cannot re-nag once a minute.
 */
public final class CategoryPoller implements java.lang.AutoCloseable {

	/** Poll interval, extra random poll jitter and startup stagger, in milliseconds. */
	static final long POLL_INTERVAL_MS = 60_000L;
	static final long POLL_JITTER_MS = 15_000L;
	static final long START_JITTER_MS = 5_000L;

	private final Fetcher fetcher;
	private final TriggerTracker engine;
	private final java.util.function.Consumer<String> categoryCacheSink;
	private final java.util.function.Consumer<String> statusSink;
	private final java.util.function.Consumer<String> warningSink;
	private final ScheduledExecutorService scheduler;
	private volatile boolean closed;
	private volatile boolean loggedLoaded;
	/**
	 * Holds the last body that parsed and applied. It is compared against new bodies so that parse
	 * warnings for an unchanged document stay quiet.
	 */
	private String lastResponse;

	public CategoryPoller(Fetcher fetcher, TriggerTracker engine,
	                      java.util.function.Consumer<String> statusSink,
	                      java.util.function.Consumer<String> warningSink) {
		this(fetcher, engine, null, statusSink, warningSink);
	}

	public CategoryPoller(Fetcher fetcher, TriggerTracker engine,
	                      java.util.function.Consumer<String> categoryCacheSink,
	                      java.util.function.Consumer<String> statusSink,
	                      java.util.function.Consumer<String> warningSink) {
		this(fetcher, engine, categoryCacheSink, statusSink, warningSink,
				java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
					final Thread thread = new Thread(runnable, "replaycore-legacy-category-poller");
					thread.setDaemon(true);
					return thread;
				}));
	}

	CategoryPoller(Fetcher fetcher, TriggerTracker engine,
	               java.util.function.Consumer<String> categoryCacheSink,
	               java.util.function.Consumer<String> statusSink,
	               java.util.function.Consumer<String> warningSink,
	               ScheduledExecutorService scheduler) {
		if (fetcher == null) throw new IllegalArgumentException("fetcher must not be null");
		if (engine == null) throw new IllegalArgumentException("engine must not be null");
		this.fetcher = fetcher;
		this.engine = engine;
		this.categoryCacheSink = categoryCacheSink == null
				? NO_OP_CONSUMER
				: categoryCacheSink;
		// Null sinks become the no-op consumer, so later code calls every sink without a null
		// check.
		this.statusSink = statusSink != null ? statusSink : NO_OP_CONSUMER;
		this.warningSink = warningSink != null ? warningSink : NO_OP_CONSUMER;
		if (scheduler == null) throw new IllegalArgumentException("scheduler must not be null");
		this.scheduler = scheduler;
	}

	/** Default callback when the host supplies none; does nothing. */
	private static final java.util.function.Consumer<String> NO_OP_CONSUMER = name -> {};

	/** Starts the one-shot startup stagger followed by the recurring poll chain. */
	public void start() {
		// The bound is exclusive, so adding one makes the startup stagger range 0 to 5000 ms
		// inclusive.
		schedulePoll(ThreadLocalRandom.current().nextLong(START_JITTER_MS + 1));
	}

	/**
	 * Queues one immediate category refresh on the poller's single-thread
	 * scheduler.
	 */
	public void refreshNow() {
		// Checked here to skip queueing after close, and again inside the task because close() can
		// land between submission and execution.
		if (closed) return;
		try {
			scheduler.execute(() -> {
				if (closed) return;
				try {
					refresh();
				} catch (Throwable unexpected) {
					warningSink.accept("ReplayCore immediate chat-trigger category refresh failed"
							+ " unexpectedly (" + unexpected + "); keeping the last good configuration.");
				}
			});
		} catch (java.util.concurrent.RejectedExecutionException ignored) {
			// close() won the race after the closed check; a refresh is moot.
		}
	}

	/** Schedules the next category poll and surrounds its fallible cycle with a defensive containment boundary. */
	private void schedulePoll(final long delayMs) {
		if (closed) return;
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				// Everything is caught here so that the finally block always queues the next
				// cycle. One task schedules only its successor, so polls never overlap.
				try {
					refresh();
				} catch (Throwable unexpected) {
					warningSink.accept("ReplayCore chat-trigger category poll failed unexpectedly ("
							+ unexpected + "); keeping the last good configuration and retrying next cycle.");
				} finally {
					// The next delay is 60000 to 75000 ms inclusive. For example, a jitter draw of
					// 4200 gives 64200 ms.
					schedulePoll(POLL_INTERVAL_MS + ThreadLocalRandom.current().nextLong(POLL_JITTER_MS + 1));
				}
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	/** Performs one fetch + parse + apply cycle. */
	boolean refresh() {
		final String response;
		try {
			response = fetcher.fetch();
		} catch (final InterruptedException interrupted) {
			// shutdownNow() from close() interrupts a blocked fetch. The interrupt flag is
			// restored and no warning is emitted for it.
			Thread.currentThread().interrupt();
			return false;
		} catch (final Exception failure) {
			// Fetch failure: keep the last good configuration.
			warningSink.accept("ReplayCore could not refresh chat-trigger categories ("
					+ failure.getMessage() + "); keeping the last good configuration.");
			return false;
		}
		// Only fetched bodies are cached. Bodies passed to applyResponse apply live but are not
		// cached.
		return applyCategories(response, true);
	}

	/**
	 * Applies a category response to the trigger table without caching it. On
	 * success, records the body and reports the first successful load once; a
	 * malformed body leaves the engine untouched, and parse warnings fire at most
	 * once per distinct body.
	 */
	public boolean applyResponse(final String response) {
		return applyCategories(response, false);
	}

	private boolean applyCategories(final String response, final boolean cache) {
		final ReplayCategoryParser.ParseResult parsed;
		try {
			parsed = ReplayCategoryParser.parse(response);
		} catch (final IllegalArgumentException invalid) {
			warningSink.accept("ReplayCore chat-trigger category response was malformed ("
					+ invalid.getMessage() + "); keeping the last good configuration.");
			return false;
		}
		try {
			// The engine is updated before lastResponse is set, so a body that fails to apply is
			// not remembered.
			engine.setCategories(parsed.getCategories());
		} catch (final Throwable applyFailure) {
			warningSink.accept("ReplayCore could not apply refreshed chat-trigger categories ("
					+ applyFailure + "); keeping the last good configuration.");
			return false;
		}

		// lastResponse starts null, so the first body with warnings always reports them. A
		// byte-identical body reports them only once.
		if (!parsed.getWarnings().isEmpty() && !response.equals(lastResponse)) {
			for (final String parseWarning : parsed.getWarnings()) {
				warningSink.accept(parseWarning);
			}
		}
		// Recorded even when there are no warnings, so a later repeat of this body stays quiet.
		lastResponse = response;
		if (cache) {
			try {
				// A cache failure is only warned about. The live table stays applied and the
				// result is still true.
				categoryCacheSink.accept(response);
			} catch (final Throwable exception) {
				warningSink.accept("ReplayCore could not cache refreshed chat-trigger categories ("
						+ exception + "); the live configuration is still active.");
			}
		}

		if (!loggedLoaded) {
			loggedLoaded = true;
			// Pluralisation example: 1 gives "1 enabled category.", while 0 or 3 give "0 enabled
			// categories." or "3 enabled categories.".
			statusSink.accept("ReplayCore chat-trigger categories loaded: "
					+ parsed.getCategories().size() + " enabled categor"
					+ (parsed.getCategories().size() == 1 ? "y" : "ies") + ".");
		}
		return true;
	}

	/** Stops future refreshes and interrupts any in-flight fetch. */
	@Override
	public void close() {
		// The flag is set before shutdownNow(), so a running poll's finally block sees it and
		// stops rescheduling.
		closed = true;
		scheduler.shutdownNow();
	}

	/** Retrieves the category document body. */
	public interface Fetcher {

		/**
		 * Fetches the category document body.
		 *
		 * @return response body
		 * @throws Exception any fetch failure; the poller keeps its last good configuration
		 */
		String fetch() throws Exception;
	}
}
