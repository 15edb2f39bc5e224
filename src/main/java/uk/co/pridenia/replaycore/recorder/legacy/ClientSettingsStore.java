/*
 * Keeps the latest client settings per player in a concurrent map, written from Netty channel
 * threads and removed by forget.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class ClientSettingsStore {

    static final class ClientSettings {
        final int leftHanded;
        final int viewDistance;

        ClientSettings(int leftHanded, int viewDistance) {
            this.leftHanded = leftHanded;
            this.viewDistance = viewDistance;
        }
    }

    private final ConcurrentMap<UUID, ClientSettings> settingsByPlayer =
            new ConcurrentHashMap<UUID, ClientSettings>();

    void store(UUID playerId, int mainHandOrdinal, int rawViewDistance) {
        if (playerId == null) {
            return;
        }
        // Only exactly 1 marks left-handed; any other value counts as right-handed.
        int leftHanded = mainHandOrdinal == 1 ? 1 : 0;
        // Clamped to 0..127, so -5 is stored as 0 and 200 as 127.
        int viewDistance = Math.max(0, Math.min(127, rawViewDistance));
        settingsByPlayer.put(playerId, new ClientSettings(leftHanded, viewDistance));
    }

    ClientSettings find(UUID playerId) {
        return playerId == null ? null : settingsByPlayer.get(playerId);
    }

    void forget(UUID playerId) {
        if (playerId != null) {
            settingsByPlayer.remove(playerId);
        }
    }
}
