package uk.co.pridenia.replaycore.internal.modern;

/**
 * Lifecycle state carried by an external-subject LIFECYCLE record. The constant's name is what
 * the record encoder writes, so renaming a constant changes the encoded value.
 */
public enum TrackedEntityEvent {
    /** The subject appeared for the first time. */
    SPAWN,
    /** The subject left view but stays registered. */
    DESPAWN,
    /** A despawned subject appeared again. */
    RESPAWN,
    /** The subject moved to another world. */
    WORLD_CHANGE,
    /** The subject was removed from the registry for good. */
    UNREGISTER
}
