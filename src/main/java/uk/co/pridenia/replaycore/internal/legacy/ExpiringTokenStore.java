/*
 * Keeps a concurrent map from each key to an absolute expiry in clock milliseconds, where tracking
 * inserts or replaces an entry and purgeExpired drops entries whose expiry has been reached. A
 * volatile enabled flag controls whether new keys may be added. While it is cleared, tracking only
 * replaces keys already present and counts each refused attempt. The clock can be injected, and a
 * null clock falls back to system time.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks keys together with an absolute expiry. Expired entries are removed by
 * {@link #purgeExpired()}. While disabled, only keys that are already tracked can be refreshed.
 */
public final class ExpiringTokenStore {
    public interface MillisClock {
        long currentMillis();
    }

    private static final class Entry {
        final boolean permanent;
        final long expiresAtMillis;

        Entry(boolean permanent, long expiresAtMillis) {
            this.permanent = permanent;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    private final ConcurrentMap<Object, Entry> expiries = new ConcurrentHashMap<Object, Entry>();
    private final MillisClock clock;
    private volatile boolean enabled = true;
    private final AtomicInteger rejectedCount = new AtomicInteger();

    private static final MillisClock SYSTEM_CLOCK = new MillisClock() {
        @Override
        public long currentMillis() {
            return System.currentTimeMillis();
        }
    };

    public ExpiringTokenStore() {
        this(SYSTEM_CLOCK);
    }

    public ExpiringTokenStore(MillisClock clock) {
        // A null clock is replaced by system time, so currentMillis never needs a null check
        // later.
        this.clock = clock == null ? SYSTEM_CLOCK : clock;
    }

    /** Starts or refreshes a token that will eventually expire. */
    public boolean trackExpiring(Object key, long expiresAtMillis) {
        return track(key, new Entry(false, expiresAtMillis));
    }

    /** Starts or refreshes a token with the sticky flag set. */
    public boolean trackSticky(Object key, long expiryCandidateMillis) {
        return track(key, new Entry(true, expiryCandidateMillis));
    }

    /**
     * Both track methods end here; a null key returns false without counting as a rejection.
     */
    private boolean track(Object key, Entry entry) {
        if (key == null) {
            return false;
        }
        if (enabled) {
            expiries.put(key, entry);
            return true;
        }
        // replace succeeds only for a key already present, so a disabled store never gains keys,
        // only refreshes them.
        if (expiries.replace(key, entry) != null) {
            return true;
        }
        rejectedCount.incrementAndGet();
        return false;
    }

    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getRejectedCount() {
        return rejectedCount.get();
    }

    /** Stops tracking the key. */
    public void untrack(Object key) {
        if (key == null) {
            return;
        }
        expiries.remove(key);
    }

    /** Removes expired entries and returns whether any entries remain. */
    public boolean purgeExpired() {
        // An empty map returns false without reading the clock.
        if (expiries.isEmpty()) {
            return false;
        }
        long now = clock.currentMillis();
        for (Map.Entry<Object, Entry> entry : expiries.entrySet()) {
            Entry value = entry.getValue();
            // The comparison is inclusive: an entry expiring at 1000 is removed when now is 1000.
            if (value == null || value.expiresAtMillis <= now) {
                // Two-argument remove deletes only if the value is still the one read, so an entry
                // refreshed during the scan survives.
                expiries.remove(entry.getKey(), value);
            }
        }
        return !expiries.isEmpty();
    }

    public int getTrackedCount() {
        return expiries.size();
    }
}
