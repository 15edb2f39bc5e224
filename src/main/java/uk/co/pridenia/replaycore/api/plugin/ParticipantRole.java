package uk.co.pridenia.replaycore.api.plugin;

/**
 * Role assigned to a participant in a context bundle.
 */
public enum ParticipantRole {
    /** Default gameplay participant role. */
    PARTICIPANT,

    /** Spectator role. */
    SPECTATOR,

    /** Staff/observer role. */
    STAFF_OBSERVER,

    /** Coach or analyst role. */
    COACH,

    /** Broadcaster role. */
    BROADCASTER,

    /** Host-defined role. */
    CUSTOM
}
