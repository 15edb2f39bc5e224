/*
 * Immutable description of one status effect on an external subject. Only the effect key must be
 * non-null; the amplifier, the duration and the three display flags are stored as given, with no
 * range checks.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;

/**
 * A status effect active on an external subject. Effects are keyed by effectKey.
 */
public final class ExternalSubjectEffect {
    private final String effectKey;
    private final int amplifier;
    private final int durationTicks;
    /**
     * The three display flags are independent, and the constructor applies no rule about how they
     * combine.
     */
    private final boolean ambient;
    private final boolean showParticles;
    private final boolean showIcon;

    /**
     * @param effectKey namespaced effect key, e.g. "minecraft:speed", non-null
     */
    public ExternalSubjectEffect(final String effectKey, final int amplifier, final int durationTicks,
            final boolean ambient, final boolean showParticles, final boolean showIcon) {
        this.effectKey = Objects.requireNonNull(effectKey, "effectKey must not be null");
        // amplifier and durationTicks accept any int, zero or negative included, since nothing
        // here validates them.
        this.amplifier = amplifier;
        this.durationTicks = durationTicks;
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
    }

    public String effectKey() {
        return effectKey;
    }

    public int amplifier() {
        return amplifier;
    }

    public int durationTicks() {
        return durationTicks;
    }

    public boolean ambient() {
        return ambient;
    }

    public boolean showParticles() {
        return showParticles;
    }

    public boolean showIcon() {
        return showIcon;
    }
}
