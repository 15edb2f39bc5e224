package uk.co.pridenia.replaycore.internal.legacy;

import java.util.UUID;

/**
 * One participant of an archived recording: the player's UUID, last seen name and whether they
 * counted as staff when the archive was finalised. The upload sidecar and the cloud's recording
 * request carry these.
 */
public final class ArchivePlayer {

    private final UUID uuid;
    private final String name;
    private final boolean staff;

    /** A participant that is not staff. */
    public ArchivePlayer(UUID uuid, String name) {
        this(uuid, name, false);
    }

    public ArchivePlayer(UUID uuid, String name, boolean staff) {
        this.uuid = uuid;
        this.name = name;
        this.staff = staff;
    }

    public UUID getUuid() {
        return uuid;
    }

    /** Same as {@link #getUuid()}. */
    public UUID getId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean isStaff() {
        return staff;
    }
}
