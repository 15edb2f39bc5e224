package uk.co.pridenia.replaycore.api.plugin;

/**
 * Hands used by external-subject inputs.
 */
public enum ExternalSubjectHand {
    /**
     * Hand-only subset that reuses the constant names of ExternalSubjectEquipmentSlot.
     */
    MAIN_HAND,
    OFF_HAND
}
