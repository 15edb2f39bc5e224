package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Generic UUID tick cache with an age cap and delayed eviction.
 */
final class UuidTickCache {
    static final int MAX_ENTRIES = 32;
    static final int MIN_TTL = 20;
    static final int GRACE_TICKS = 40;

    private static final class Entry {
        final int value;
        final int limit;
        int ticks;
        Entry(int value, int limit) { this.value = value; this.limit = limit; this.ticks = 0; }
    }

    private final Map<UUID, Entry> entries = new HashMap<>();

    void put(UUID uuid, int value, int limit) {
        if (uuid == null) return;
        // A zero value or a non-positive limit drops any existing entry instead of storing it,
        // which is why getValue can use 0 to mean absent.
        if (value == 0 || limit <= 0) { entries.remove(uuid); return; }
        entries.put(uuid, new Entry(value, limit));
    }

    void remove(UUID uuid) {
        if (uuid == null) return;
        entries.remove(uuid);
    }

    boolean contains(UUID uuid) { return entries.containsKey(uuid); }
    /**
     * Age stops at the limit, so during the grace period it reads as the limit rather than the raw
     * tick count.
     */
    int getAge(UUID uuid) { final Entry e = entries.get(uuid); return e == null ? -1 : (e.ticks < e.limit ? e.ticks : e.limit); }
    int getLimit(UUID uuid) { final Entry e = entries.get(uuid); return e == null ? -1 : e.limit; }
    int getValue(UUID uuid) { final Entry e = entries.get(uuid); return e == null ? 0 : e.value; }

    void tick() {
        if (entries.isEmpty()) return;
        final Iterator<Map.Entry<UUID, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            final Entry e = it.next().getValue();
            e.ticks++;
            // Entries outlive their limit by GRACE_TICKS. For example, limit 20 is evicted on the
            // 61st tick call.
            if (e.ticks > e.limit + GRACE_TICKS) it.remove();
        }
    }

    void clear() { entries.clear(); }
}
