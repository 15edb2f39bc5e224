package uk.co.pridenia.replaycore.api.plugin;

/**
 * Equipment slots used by external-subject updates.
 */
public enum ExternalSubjectEquipmentSlot {
    /**
     * The two hand slots come first, then the four body slots from head to feet.
     */
    MAIN_HAND,
    OFF_HAND,
    HEAD,
    CHEST,
    LEGS,
    FEET
}
