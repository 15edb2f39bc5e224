/*
 * Immutable value for one external-subject record. It is built only through per-kind static
 * factories, which set the RecordKind and fill just the parts that kind uses, leaving the rest
 * null. Getters wrap the nullable parts in Optional, so readers such as WalPayloadSizer test for
 * presence instead of switching on the kind. The replay tick is read from the frame, event or
 * presentation for those kinds, and passed in explicitly for keyframes and lifecycle records.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Optional;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEvent;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectFrame;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPresentation;
import uk.co.pridenia.replaycore.api.plugin.RemovalReason;

/**
 * One external-subject record of a given {@link RecordKind}, holding only the
 * parts that kind carries.
 */
public final class ExternalSubjectRecord {

    /**
     * Determines which optional parts are set; only the factories can pair a kind with its parts,
     * because the constructor is private.
     */
    private final RecordKind kind;

    private final String subjectKey;

    private final UUID subjectId;

    private final long replayTick;

    /**
     * Kept separate from replayTick; the factories accept it as given, with no check against the
     * tick.
     */
    private final long timestamp;

    private final ExternalSubjectFrame frame;

    private final ExternalSubjectEvent event;

    private final ExternalSubjectPresentation presentation;

    /**
     * Set only for LIFECYCLE records, together with removalReason, which holds whatever the caller
     * passed, null included.
     */
    private final TrackedEntityEvent lifecycleState;

    private final RemovalReason removalReason;

    /**
     * True for every kind except a keyframe built through the seven-argument ofKeyframe with
     * false.
     */
    private final boolean persistent;

    /**
     * Stores the references unchecked; any nullness handling lives in the factories.
     */
    private ExternalSubjectRecord(RecordKind kind, String subjectKey, UUID subjectId,
            long replayTick, long timestamp, ExternalSubjectFrame frame,
            ExternalSubjectEvent event, ExternalSubjectPresentation presentation,
            TrackedEntityEvent lifecycleState, RemovalReason removalReason, boolean persistent) {
        this.kind = kind;
        this.subjectKey = subjectKey;
        this.subjectId = subjectId;
        this.replayTick = replayTick;
        this.timestamp = timestamp;
        this.frame = frame;
        this.event = event;
        this.presentation = presentation;
        this.lifecycleState = lifecycleState;
        this.removalReason = removalReason;
        this.persistent = persistent;
    }

    /**
     * Reads the tick from the frame, so a null frame fails with NullPointerException. The frame is
     * the only part set, and the record is persistent.
     */
    public static ExternalSubjectRecord ofFrame(String subjectKey, UUID subjectId,
            long timestamp, ExternalSubjectFrame frame) {
        return new ExternalSubjectRecord(RecordKind.FRAME, subjectKey, subjectId,
            frame.replayTick(), timestamp, frame, null, null, null, null, true);
    }

    /**
     * Convenience overload that delegates with persistent set to true.
     */
    public static ExternalSubjectRecord ofKeyframe(String subjectKey, UUID subjectId,
            long replayTick, long timestamp, ExternalSubjectFrame frame,
            ExternalSubjectPresentation presentation) {
        return ofKeyframe(subjectKey, subjectId, replayTick, timestamp, frame, presentation, true);
    }

    /**
     * Unlike ofFrame, the tick is a separate argument, and frame and presentation are stored
     * without being dereferenced, so either may be null here.
     */
    public static ExternalSubjectRecord ofKeyframe(String subjectKey, UUID subjectId,
            long replayTick, long timestamp, ExternalSubjectFrame frame,
            ExternalSubjectPresentation presentation, boolean persistent) {
        return new ExternalSubjectRecord(RecordKind.KEYFRAME, subjectKey, subjectId,
            replayTick, timestamp, frame, null, presentation, null, null, persistent);
    }

    /**
     * Takes the tick from event.replayTick(), so the event must be non-null; the event is the only
     * part set.
     */
    public static ExternalSubjectRecord ofEvent(String subjectKey, UUID subjectId,
            long timestamp, ExternalSubjectEvent event) {
        return new ExternalSubjectRecord(RecordKind.EVENT, subjectKey, subjectId,
            event.replayTick(), timestamp, null, event, null, null, null, true);
    }

    /**
     * Takes the tick from the presentation, which must therefore be non-null; the presentation is
     * the only part set.
     */
    public static ExternalSubjectRecord ofPresentation(String subjectKey, UUID subjectId,
            long timestamp, ExternalSubjectPresentation presentation) {
        return new ExternalSubjectRecord(RecordKind.PRESENTATION, subjectKey, subjectId,
            presentation.replayTick(), timestamp, null, null, presentation, null, null, true);
    }

    /**
     * The tick is explicit because neither lifecycleState nor removalReason supplies one; both are
     * stored as given.
     */
    public static ExternalSubjectRecord ofLifecycle(String subjectKey, UUID subjectId,
            long replayTick, long timestamp, TrackedEntityEvent lifecycleState,
            RemovalReason removalReason) {
        return new ExternalSubjectRecord(RecordKind.LIFECYCLE, subjectKey, subjectId,
            replayTick, timestamp, null, null, null, lifecycleState, removalReason, true);
    }

    public RecordKind getKind() {
        return kind;
    }

    public String getSubjectKey() {
        return subjectKey;
    }

    public UUID getSubjectId() {
        return subjectId;
    }

    public long getReplayTick() {
        return replayTick;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Empty for EVENT, PRESENTATION and LIFECYCLE records, and for a keyframe built with a null
     * frame.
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

    public Optional<TrackedEntityEvent> getLifecycleState() {
        return Optional.ofNullable(lifecycleState);
    }

    public Optional<RemovalReason> getRemovalReason() {
        return Optional.ofNullable(removalReason);
    }

    public boolean isPersistent() {
        return persistent;
    }
}
