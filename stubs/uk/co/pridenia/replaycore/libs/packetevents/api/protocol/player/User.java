// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player;

import java.util.UUID;

/** The connection a packet belongs to. */
public final class User {

    private final UUID uuid;

    /** @param uuid the profile id, or {@code null} before login has set it */
    public User(final UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
