package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;
import java.util.Optional;

/**
 * A change of one equipment slot; an absent item clears the slot.
 */
public final class ExternalSubjectEquipment {
    private final ExternalSubjectEquipmentSlot slot;
    private final ExternalSubjectItem item;

    /**
     * @param slot the slot that changes, non-null
     * @param item the new item, or null to clear the slot
     */
    public ExternalSubjectEquipment(final ExternalSubjectEquipmentSlot slot, final ExternalSubjectItem item) {
        this.slot = Objects.requireNonNull(slot, "slot must not be null");
        this.item = item;
    }

    public ExternalSubjectEquipmentSlot slot() {
        return slot;
    }

    public Optional<ExternalSubjectItem> item() {
        return Optional.ofNullable(item);
    }
}
