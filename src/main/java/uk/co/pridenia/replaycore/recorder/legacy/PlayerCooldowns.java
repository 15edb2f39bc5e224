/*
 * Keeps a per-player countdown in ticks. startCooldown arms or re-arms a player at COOLDOWN_TICKS,
 * tickCooldowns lowers every entry by one per call and drops expired ones, and the query methods
 * read what remains. The map is a plain HashMap with no locking.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

final class PlayerCooldowns {
    static final int COOLDOWN_TICKS = 6;

    private final Map<UUID, Integer> cooldowns = new HashMap<UUID, Integer>();

    void startCooldown(UUID id) {
        if (id != null) {
            cooldowns.put(id, COOLDOWN_TICKS);
        }
    }

    boolean isOnCooldown(UUID id) {
        Integer remaining = cooldowns.get(id);
        return remaining != null && remaining > 0;
    }

    int getElapsedTicks(UUID id) {
        Integer remaining = cooldowns.get(id);
        if (remaining != null && remaining > 0) {
            // Counts up from 1 on the first tick. A remaining value of 6 gives 1, and a remaining
            // value of 1 gives 6. The result is -1 when no cooldown is active.
            return COOLDOWN_TICKS - remaining + 1;
        }
        return -1;
    }

    void tickCooldowns() {
        if (cooldowns.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Integer>> iterator = cooldowns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            // An entry started at 6 passes through 5, 4, 3, 2 and 1, and is removed on the sixth
            // call.
            int next = entry.getValue() - 1;
            if (next <= 0) {
                iterator.remove();
            } else {
                entry.setValue(next);
            }
        }
    }

    void clearCooldowns() {
        cooldowns.clear();
    }

}
