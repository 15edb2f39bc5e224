package uk.co.pridenia.replaycore.internal.modern;

import java.util.UUID;

/**
 * One participant of a recorded session: the player's UUID, the name they had and whether they
 * were staff. Sessions report these, the sidecar stores them and the cloud receives them with
 * the recording.
 */
public final class ArchivePlayer {
    private final UUID uuid;
    private final String name;
    private final boolean staff;

    /** A participant who is not staff. */
    public ArchivePlayer(UUID uuid, String name) {
        this(uuid, name, false);
    }

    public ArchivePlayer(UUID uuid, String name, boolean staff) {
        this.uuid = uuid;
        this.name = name;
        this.staff = staff;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public boolean isStaff() {
        return staff;
    }
}
