/*
 * Immutable snapshot of how an external subject is presented from one replay tick, built through
 * the nested Builder. builder() requires the tick, the profile version and a non-null profile
 * name. Setters add an optional profile UUID, display name and skin and switch the visibility
 * flags, and build() resolves the display name. Equality and hashing cover all nine fields, so two
 * presentations that differ only in version or in one visibility flag are distinct.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * How an external subject is shown: profile, display name, skin and visibility. Each revision
 * carries a profile version that must increase.
 */
public final class ExternalSubjectPresentation {
    private final long replayTick;
    private final long profileVersion;
    private final String profileName;
    private final UUID profileUuid;
    private final String displayName;
    private final SignedTexture skin;
    private final boolean visible;
    private final boolean nameVisible;
    private final boolean skinVisible;

    /**
     * Called only from Builder.build().
     */
    private ExternalSubjectPresentation(final Builder builder) {
        this.replayTick = builder.replayTick;
        this.profileVersion = builder.profileVersion;
        this.profileName = builder.profileName;
        this.profileUuid = builder.profileUuid;
        // Falls back to the profile name when no display name was set, so displayName() never
        // returns null. Example: builder(100, 3, "Steve").build() has display name "Steve", while
        // adding displayName("Red Steve") keeps "Red Steve".
        this.displayName = builder.displayName == null ? builder.profileName : builder.displayName;
        this.skin = builder.skin;
        this.visible = builder.visible;
        this.nameVisible = builder.nameVisible;
        this.skinVisible = builder.skinVisible;
    }

    /**
     * @param replayTick replay tick the presentation is stamped with
     * @param profileVersion revision number of the presentation
     * @param profileName profile name, non-null; also the display name unless one is set
     */
    public static Builder builder(final long replayTick, final long profileVersion, final String profileName) {
        return new Builder(replayTick, profileVersion, profileName);
    }

    public long replayTick() {
        return replayTick;
    }

    /** @return the tick from which this presentation applies, the tick it is stamped with */
    public long effectiveTick() {
        // Returns the same field as replayTick(), so the two accessors cannot differ.
        return replayTick;
    }

    public long profileVersion() {
        return profileVersion;
    }

    public String profileName() {
        return profileName;
    }

    public Optional<UUID> profileUuid() {
        return Optional.ofNullable(profileUuid);
    }

    public String displayName() {
        return displayName;
    }

    public Optional<SignedTexture> skin() {
        return Optional.ofNullable(skin);
    }

    public boolean visible() {
        return visible;
    }

    public boolean nameVisible() {
        return nameVisible;
    }

    public boolean skinVisible() {
        return skinVisible;
    }

    /**
     * Compares primitives first, then profileName and displayName with equals because both are
     * non-null by construction, and the nullable UUID and skin with Objects.equals, which falls
     * back to SignedTexture's own equals.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExternalSubjectPresentation)) {
            return false;
        }
        final ExternalSubjectPresentation that = (ExternalSubjectPresentation) other;
        return replayTick == that.replayTick
                && profileVersion == that.profileVersion
                && visible == that.visible
                && nameVisible == that.nameVisible
                && skinVisible == that.skinVisible
                && profileName.equals(that.profileName)
                && Objects.equals(profileUuid, that.profileUuid)
                && displayName.equals(that.displayName)
                && Objects.equals(skin, that.skin);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal presentations get equal hash
        // codes.
        return Objects.hash(replayTick, profileVersion, profileName, profileUuid, displayName, skin,
                visible, nameVisible, skinVisible);
    }

    /** Builder of {@link ExternalSubjectPresentation}; visibility flags default to true. */
    public static final class Builder {
        private final long replayTick;
        private final long profileVersion;
        private final String profileName;
        private UUID profileUuid;
        private String displayName;
        private SignedTexture skin;
        /**
         * The flags default to true, so a presentation is fully visible unless a setter turns a
         * flag off.
         */
        private boolean visible = true;
        private boolean nameVisible = true;
        private boolean skinVisible = true;

        private Builder(final long replayTick, final long profileVersion, final String profileName) {
            this.replayTick = replayTick;
            this.profileVersion = profileVersion;
            // Rejected here so that the constructor can rely on profileName for the display-name
            // fallback and for equals.
            this.profileName = Objects.requireNonNull(profileName, "profileName must not be null");
        }

        public Builder profileUuid(final UUID value) {
            this.profileUuid = value;
            return this;
        }

        /**
         * Passing null brings back the fallback to the profile name at build time.
         */
        public Builder displayName(final String value) {
            this.displayName = value;
            return this;
        }

        /** @param value skin texture, or null for none */
        public Builder skin(final SignedTexture value) {
            this.skin = value;
            return this;
        }

        public Builder visible(final boolean value) {
            this.visible = value;
            return this;
        }

        public Builder nameVisible(final boolean value) {
            this.nameVisible = value;
            return this;
        }

        public Builder skinVisible(final boolean value) {
            this.skinVisible = value;
            return this;
        }

        /**
         * Each call yields a separate instance that is equal to the others while the builder is
         * unchanged.
         */
        public ExternalSubjectPresentation build() {
            return new ExternalSubjectPresentation(this);
        }
    }
}
