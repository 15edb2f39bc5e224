package uk.co.pridenia.replaycore.api.plugin;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Items an external subject holds and wears, by slot.
 */
public final class SubjectEquipment {
    private final Map<ExternalSubjectEquipmentSlot, ExternalSubjectItem> slots;

    /**
     * @param slots items by slot; null is treated as empty. A slot not in the map is empty.
     */
    public SubjectEquipment(final Map<ExternalSubjectEquipmentSlot, ExternalSubjectItem> slots) {
        final EnumMap<ExternalSubjectEquipmentSlot, ExternalSubjectItem> copy =
                new EnumMap<>(ExternalSubjectEquipmentSlot.class);
        if (slots != null) {
            copy.putAll(slots);
        }
        this.slots = Collections.unmodifiableMap(copy);
    }

    /** @return immutable items by slot, in slot order */
    public Map<ExternalSubjectEquipmentSlot, ExternalSubjectItem> slots() {
        return slots;
    }
}
