package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;
import java.util.UUID;

/**
 * Everything needed to register an external subject: identity, rig, profile and initial state.
 */
public final class ExternalSubjectDescriptor {
    private final UUID subjectId;
    private final SubjectType type;
    private final String profileName;
    private final SignedTexture skin;
    private final SubjectTransform initialTransform;
    private final SubjectMetadata initialMetadata;
    private final SubjectEquipment initialEquipment;

    /**
     * @param subjectId the integrator's id of the subject, unique within a scope, non-null
     * @param type capture rig, non-null
     * @param profileName profile name shown for the subject, non-null
     * @param skin skin texture; may be null
     * @param initialTransform transform at registration, non-null
     * @param initialMetadata metadata at registration; null is treated as empty
     * @param initialEquipment equipment at registration; null is treated as empty
     */
    public ExternalSubjectDescriptor(final UUID subjectId, final SubjectType type, final String profileName,
            final SignedTexture skin, final SubjectTransform initialTransform,
            final SubjectMetadata initialMetadata, final SubjectEquipment initialEquipment) {
        this.subjectId = Objects.requireNonNull(subjectId, "subjectId must not be null");
        this.type = Objects.requireNonNull(type, "type must not be null");
        this.profileName = Objects.requireNonNull(profileName, "profileName must not be null");
        this.skin = skin;
        this.initialTransform = Objects.requireNonNull(initialTransform, "initialTransform must not be null");
        this.initialMetadata = initialMetadata == null ? new SubjectMetadata(null) : initialMetadata;
        this.initialEquipment = initialEquipment == null ? new SubjectEquipment(null) : initialEquipment;
    }

    public UUID subjectId() {
        return subjectId;
    }

    public SubjectType type() {
        return type;
    }

    public String profileName() {
        return profileName;
    }

    /** @return the skin texture, or null for none */
    public SignedTexture skin() {
        return skin;
    }

    public SubjectTransform initialTransform() {
        return initialTransform;
    }

    public SubjectMetadata initialMetadata() {
        return initialMetadata;
    }

    public SubjectEquipment initialEquipment() {
        return initialEquipment;
    }
}
