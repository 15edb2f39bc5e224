package uk.co.pridenia.replaycore.internal.legacy;

/**
 * One participant of a listed replay, as the cloud listing reports it. Every field may be null.
 */
public final class ListedParticipant {
    private final String uuid;
    private final String name;
    private final String role;

    public ListedParticipant(final String uuid, final String name, final String role) {
        this.uuid = uuid;
        this.name = name;
        this.role = role;
    }

    public String uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    /** For example "staff"; null for an ordinary player. */
    public String role() {
        return role;
    }
}
