package uk.co.pridenia.replaycore.api.plugin;

/**
 * Player relationship that caused a catalogue entry to match a query.
 */
public enum AssetRelationship {
    /** The queried player killed in the event. */
    KILL,

    /** The queried player died in the event. */
    DEATH,

    /** The queried player participated without being the killer or victim. */
    PARTICIPANT
}
