package uk.co.pridenia.replaycore.api.plugin;

/**
 * Kinds of event an integrator publishes for an external subject.
 */
public enum ExternalSubjectEventType {
    /**
     * SPAWN and RESPAWN carry a frame and apply only to a despawned subject; TELEPORT carries a
     * frame; EQUIPMENT_CHANGE carries an equipment change; EFFECT_ADD and EFFECT_REMOVE carry an
     * effect (only its key counts for removal).
     */
    SPAWN,
    DESPAWN,
    RESPAWN,
    TELEPORT,
    EQUIPMENT_CHANGE,
    EFFECT_ADD,
    EFFECT_REMOVE
}
