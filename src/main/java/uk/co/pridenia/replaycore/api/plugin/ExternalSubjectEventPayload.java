package uk.co.pridenia.replaycore.api.plugin;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * Data of an external-subject event. Every part is optional.
 */
public final class ExternalSubjectEventPayload {
    private final ExternalSubjectHand hand;
    private final Integer heldSlot;
    private final ExternalSubjectEquipment equipment;
    private final ExternalSubjectEffect effect;
    private final ExternalSubjectFrame frame;
    private final boolean vectorPresent;
    private final double vectorX;
    private final double vectorY;
    private final double vectorZ;

    /**
     * A payload without a vector.
     *
     * @param hand hand involved; may be null
     * @param heldSlot selected hotbar slot; may be null
     * @param equipment equipment change; may be null
     * @param effect effect added or removed; may be null
     * @param frame frame for SPAWN, RESPAWN and TELEPORT; may be null
     */
    public ExternalSubjectEventPayload(final ExternalSubjectHand hand, final Integer heldSlot,
            final ExternalSubjectEquipment equipment, final ExternalSubjectEffect effect,
            final ExternalSubjectFrame frame) {
        this(hand, heldSlot, equipment, effect, frame, false, 0.0D, 0.0D, 0.0D);
    }

    /**
     * A payload with a vector (x, y, z), e.g. a knockback or look direction.
     */
    public ExternalSubjectEventPayload(final ExternalSubjectHand hand, final Integer heldSlot,
            final ExternalSubjectEquipment equipment, final ExternalSubjectEffect effect,
            final ExternalSubjectFrame frame, final double vectorX, final double vectorY,
            final double vectorZ) {
        this(hand, heldSlot, equipment, effect, frame, true, vectorX, vectorY, vectorZ);
    }

    private ExternalSubjectEventPayload(final ExternalSubjectHand hand, final Integer heldSlot,
            final ExternalSubjectEquipment equipment, final ExternalSubjectEffect effect,
            final ExternalSubjectFrame frame, final boolean vectorPresent, final double vectorX,
            final double vectorY, final double vectorZ) {
        this.hand = hand;
        this.heldSlot = heldSlot;
        this.equipment = equipment;
        this.effect = effect;
        this.frame = frame;
        this.vectorPresent = vectorPresent;
        this.vectorX = vectorX;
        this.vectorY = vectorY;
        this.vectorZ = vectorZ;
    }

    public Optional<ExternalSubjectHand> hand() {
        return Optional.ofNullable(hand);
    }

    public OptionalInt heldSlot() {
        return heldSlot == null ? OptionalInt.empty() : OptionalInt.of(heldSlot);
    }

    public Optional<ExternalSubjectEquipment> equipment() {
        return Optional.ofNullable(equipment);
    }

    public Optional<ExternalSubjectEffect> effect() {
        return Optional.ofNullable(effect);
    }

    public Optional<ExternalSubjectFrame> frame() {
        return Optional.ofNullable(frame);
    }

    /** @return whether vectorX, vectorY and vectorZ carry a vector */
    public boolean vectorPresent() {
        return vectorPresent;
    }

    public double vectorX() {
        return vectorX;
    }

    public double vectorY() {
        return vectorY;
    }

    public double vectorZ() {
        return vectorZ;
    }
}
