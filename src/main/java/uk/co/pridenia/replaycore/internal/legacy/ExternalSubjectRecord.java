/*
 * Carries one external-subject record of a single ExternalSubjectRecordType, built only through
 * static factories that fill the parts their type uses and pass null for the rest. The frame,
 * event and presentation factories take the replay tick from the attached object, while the
 * keyframe and lifecycle factories take it as an argument. Getters wrap the nullable parts in
 * Optional, so a consumer such as the size estimator can test each part for presence instead of
 * switching on the type.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Optional;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEvent;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectFrame;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPresentation;
import uk.co.pridenia.replaycore.api.plugin.RemovalReason;
import uk.co.pridenia.replaycore.internal.modern.TrackedEntityEvent;

// Immutable envelope for one external-subject record; which optional parts are set depends on the type.
public final class ExternalSubjectRecord {

    /**
     * Set by each factory to match the parts it fills.
     */
    private final ExternalSubjectRecordType type;

    private final String subjectId;

    private final UUID subjectUuid;

    /**
     * For FRAME, EVENT and PRESENTATION records this copies the tick of the attached object, so
     * the two cannot disagree. KEYFRAME and LIFECYCLE records accept any value from the caller.
     */
    private final long replayTick;

    private final long timestamp;

    private final ExternalSubjectFrame frame;

    private final ExternalSubjectEvent event;

    private final ExternalSubjectPresentation presentation;

    private final TrackedEntityEvent lifecycle;

    private final RemovalReason removalReason;

    /**
     * False only when the seven-argument keyframeRecord is called with false; every other factory
     * passes true.
     */
    private final boolean fullSnapshot;

    /**
     * Performs no validation; whether each part is null depends on the factory used.
     */
    private ExternalSubjectRecord(ExternalSubjectRecordType type,
                                  String subjectId,
                                  UUID subjectUuid,
                                  long replayTick,
                                  long timestamp,
                                  ExternalSubjectFrame frame,
                                  ExternalSubjectEvent event,
                                  ExternalSubjectPresentation presentation,
                                  TrackedEntityEvent lifecycle,
                                  RemovalReason removalReason,
                                  boolean fullSnapshot) {
        this.type = type;
        this.subjectId = subjectId;
        this.subjectUuid = subjectUuid;
        this.replayTick = replayTick;
        this.timestamp = timestamp;
        this.frame = frame;
        this.event = event;
        this.presentation = presentation;
        this.lifecycle = lifecycle;
        this.removalReason = removalReason;
        this.fullSnapshot = fullSnapshot;
    }

    public static ExternalSubjectRecord frameRecord(String subjectId,
                                                    UUID subjectUuid,
                                                    long timestamp,
                                                    ExternalSubjectFrame frame) {
        // Reading frame.replayTick() means a null frame throws NullPointerException here rather
        // than producing a record.
        return new ExternalSubjectRecord(ExternalSubjectRecordType.FRAME, subjectId, subjectUuid,
                frame.replayTick(), timestamp, frame, null, null, null, null, true);
    }

    public static ExternalSubjectRecord keyframeRecord(String subjectId,
                                                       UUID subjectUuid,
                                                       long replayTick,
                                                       long timestamp,
                                                       ExternalSubjectFrame frame,
                                                       ExternalSubjectPresentation presentation) {
        // Delegates with fullSnapshot set to true.
        return keyframeRecord(subjectId, subjectUuid, replayTick, timestamp, frame, presentation, true);
    }

    public static ExternalSubjectRecord keyframeRecord(String subjectId,
                                                       UUID subjectUuid,
                                                       long replayTick,
                                                       long timestamp,
                                                       ExternalSubjectFrame frame,
                                                       ExternalSubjectPresentation presentation,
                                                       boolean fullSnapshot) {
        // Neither frame nor presentation is dereferenced here, so either may be null and then
        // appears as an empty Optional from its getter.
        return new ExternalSubjectRecord(ExternalSubjectRecordType.KEYFRAME, subjectId, subjectUuid,
                replayTick, timestamp, frame, null, presentation, null, null, fullSnapshot);
    }

    public static ExternalSubjectRecord eventRecord(String subjectId,
                                                    UUID subjectUuid,
                                                    long timestamp,
                                                    ExternalSubjectEvent event) {
        // A null event throws NullPointerException on event.replayTick().
        return new ExternalSubjectRecord(ExternalSubjectRecordType.EVENT, subjectId, subjectUuid,
                event.replayTick(), timestamp, null, event, null, null, null, true);
    }

    public static ExternalSubjectRecord presentationRecord(String subjectId,
                                                           UUID subjectUuid,
                                                           long timestamp,
                                                           ExternalSubjectPresentation presentation) {
        // A null presentation throws NullPointerException on presentation.replayTick().
        return new ExternalSubjectRecord(ExternalSubjectRecordType.PRESENTATION, subjectId, subjectUuid,
                presentation.replayTick(), timestamp, null, null, presentation, null, null, true);
    }

    public static ExternalSubjectRecord lifecycleRecord(String subjectId,
                                                        UUID subjectUuid,
                                                        long replayTick,
                                                        long timestamp,
                                                        TrackedEntityEvent lifecycle,
                                                        RemovalReason reason) {
        // The only factory that sets lifecycle and removalReason. Both are stored as given and may
        // be null.
        return new ExternalSubjectRecord(ExternalSubjectRecordType.LIFECYCLE, subjectId, subjectUuid,
                replayTick, timestamp, null, null, null, lifecycle, reason, true);
    }

    public ExternalSubjectRecordType getType() {
        return type;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public UUID getSubjectUuid() {
        return subjectUuid;
    }

    public long getReplayTick() {
        return replayTick;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Optional.ofNullable turns the null left by factories of other types into an empty Optional.
     */
    public Optional<ExternalSubjectFrame> getFrame() {
        return Optional.ofNullable(frame);
    }

    public Optional<ExternalSubjectEvent> getEvent() {
        return Optional.ofNullable(event);
    }

    public Optional<ExternalSubjectPresentation> getPresentation() {
        return Optional.ofNullable(presentation);
    }

    public Optional<TrackedEntityEvent> getLifecycle() {
        return Optional.ofNullable(lifecycle);
    }

    public Optional<RemovalReason> getRemovalReason() {
        return Optional.ofNullable(removalReason);
    }

    public boolean isFullSnapshot() {
        return fullSnapshot;
    }
}
