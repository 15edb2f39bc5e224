package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * State of an external subject at one replay tick. The transform is always present; metadata,
 * equipment and effects are present only when they are part of this frame, and an absent part
 * keeps the subject's current value.
 */
public final class ExternalSubjectFrame {
    private final long replayTick;
    private final SubjectTransform transform;
    private final SubjectMetadata metadata;
    private final SubjectEquipment equipment;
    private final SubjectEffects effects;

    private ExternalSubjectFrame(final Builder builder) {
        this.replayTick = builder.replayTick;
        this.transform = builder.transform;
        this.metadata = builder.metadata;
        this.equipment = builder.equipment;
        this.effects = builder.effects;
    }

    /**
     * @param replayTick replay tick of the frame
     * @param transform subject transform, non-null
     */
    public static Builder builder(final long replayTick, final SubjectTransform transform) {
        return new Builder(replayTick, transform);
    }

    public long replayTick() {
        return replayTick;
    }

    public SubjectTransform transform() {
        return transform;
    }

    /** @return the world of the transform */
    public UUID worldId() {
        return transform.worldId();
    }

    public Optional<SubjectMetadata> metadata() {
        return Optional.ofNullable(metadata);
    }

    public Optional<SubjectEquipment> equipment() {
        return Optional.ofNullable(equipment);
    }

    public Optional<SubjectEffects> effects() {
        return Optional.ofNullable(effects);
    }

    /** Builder of {@link ExternalSubjectFrame}. */
    public static final class Builder {
        private final long replayTick;
        private final SubjectTransform transform;
        private SubjectMetadata metadata;
        private SubjectEquipment equipment;
        private SubjectEffects effects;

        private Builder(final long replayTick, final SubjectTransform transform) {
            this.replayTick = replayTick;
            this.transform = Objects.requireNonNull(transform, "transform must not be null");
        }

        public Builder metadata(final SubjectMetadata value) {
            this.metadata = value;
            return this;
        }

        public Builder equipment(final SubjectEquipment value) {
            this.equipment = value;
            return this;
        }

        public Builder effects(final SubjectEffects value) {
            this.effects = value;
            return this;
        }

        public ExternalSubjectFrame build() {
            return new ExternalSubjectFrame(this);
        }
    }
}
