package uk.co.pridenia.replaycore.internal.modern;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds cut epochs, each with an absolute deadline, until they are released or swept after
 * their deadline. While disabled, only already-held epochs can be updated; new ones are
 * refused and counted.
 */
public final class CutGuard {

    /** Millisecond clock; the system clock is used when none is given. */
    public interface Clock {
        long nowMillis();
    }

    /**
     * sweep() reads only deadlineMillis, so a pinned entry is evicted past its deadline just like
     * an unpinned one.
     */
    private static final class Entry {
        final boolean permanent;
        final long deadlineMillis;

        Entry(boolean permanent, long deadlineMillis) {
            this.permanent = permanent;
            this.deadlineMillis = deadlineMillis;
        }
    }

    private final ConcurrentMap<Object, Entry> entries = new ConcurrentHashMap<>();
    private final Clock clock;
    private volatile boolean enabled = true;
    // Number of new epochs refused while disabled.
    private final AtomicInteger rejections = new AtomicInteger();

    public CutGuard() {
        this(SYSTEM_CLOCK);
    }

    public CutGuard(Clock clock) {
        this.clock = clock == null ? SYSTEM_CLOCK : clock;
    }

    /**
     * Holds {@code epoch} until {@code deadlineMillis} (an absolute clock time) unless released first.
     * Returns whether the entry was stored.
     */
    public boolean guard(Object epoch, long deadlineMillis) {
        return store(epoch, new Entry(false, deadlineMillis));
    }

    /** Like {@link #guard(Object, long)}, with the entry flagged as pinned. */
    public boolean guardPinned(Object epoch, long deadlineMillis) {
        return store(epoch, new Entry(true, deadlineMillis));
    }

    private boolean store(Object epoch, Entry entry) {
        // A null epoch is refused without counting as a rejection.
        if (epoch == null) {
            return false;
        }
        if (enabled) {
            entries.put(epoch, entry);
            return true;
        }
        // While disabled, an already-held epoch may still be updated, but a new one is refused.
        if (entries.replace(epoch, entry) != null) {
            return true;
        }
        rejections.incrementAndGet();
        return false;
    }

    /** Refuses new epochs until {@link #enable()}; held ones can still be updated. */
    public void disable() {
        enabled = false;
    }

    /** Accepts new epochs again after {@link #disable()}. */
    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The number of new epochs refused while disabled since this guard was created. */
    public int rejectionCount() {
        return rejections.get();
    }

    /** Drops the entry held for {@code epoch}, if any. */
    public void release(Object epoch) {
        if (epoch == null) {
            return;
        }
        entries.remove(epoch);
    }

    /**
     * Evicts any entry past its deadline. Returns whether any entry is still held.
     */
    public boolean sweep() {
        // An empty guard returns false without reading the clock.
        if (entries.isEmpty()) {
            return false;
        }
        long now = clock.nowMillis();
        for (Map.Entry<Object, Entry> candidate : entries.entrySet()) {
            Entry entry = candidate.getValue();
            // A deadline equal to now counts as expired. The two-argument remove only evicts if
            // the entry is unchanged, so a concurrent guard() that stored a fresh deadline is not
            // lost.
            if (entry == null || entry.deadlineMillis <= now) {
                entries.remove(candidate.getKey(), entry);
            }
        }
        return !entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /**
     * With the default clock, deadlines passed to guard() must be wall-clock milliseconds in
     * System.currentTimeMillis terms.
     */
    private static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long nowMillis() {
            return System.currentTimeMillis();
        }
    };
}
