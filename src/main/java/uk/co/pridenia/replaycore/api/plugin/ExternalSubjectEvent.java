package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;

/**
 * One event of an external subject at a replay tick.
 */
public final class ExternalSubjectEvent {
    private final ExternalSubjectEventType type;
    private final long replayTick;
    private final ExternalSubjectEventPayload payload;

    /**
     * @param type event kind, non-null
     * @param replayTick replay tick of the event
     * @param payload event data, non-null; see {@link ExternalSubjectEventType} for what each kind needs
     */
    public ExternalSubjectEvent(final ExternalSubjectEventType type, final long replayTick,
            final ExternalSubjectEventPayload payload) {
        this.type = Objects.requireNonNull(type, "type must not be null");
        this.replayTick = replayTick;
        this.payload = Objects.requireNonNull(payload, "payload must not be null");
    }

    public ExternalSubjectEventType type() {
        return type;
    }

    public long replayTick() {
        return replayTick;
    }

    public ExternalSubjectEventPayload payload() {
        return payload;
    }
}
