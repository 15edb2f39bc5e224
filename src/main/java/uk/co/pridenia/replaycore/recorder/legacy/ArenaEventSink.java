/*
 * Forwards integration bookmarks into the arena recording and reports recording state and tick
 * from live sources. emitBookmark drops null, passes everything else to the capture target and
 * returns its answer, consulting the coordinator around that call for certain bookmark types.
 * isRecordingActive and currentTick read the capture target's session and the supplied tick
 * source, so the sink keeps no state beyond its three references.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntSupplier;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.recorder.legacy.integrations.IntegrationEventSink;

/**
 * {@link IntegrationEventSink} for the arena recording session. Forwards integration
 * bookmarks to the capture target.
 */
final class ArenaEventSink implements IntegrationEventSink {

    /**
     * Matched by exact, case-sensitive comparison with bookmark.type(); both sets are
     * unmodifiable.
     */
    private static final Set<String> startBookmarks = setOf("arena_start", "duel_start");
    private static final Set<String> endBookmarks = setOf("arena_end", "duel_end");

    private final RecordSinkAdapter captureTarget;
    private final ScopeRecorder coordinator;
    private final IntSupplier tickSupplier;

    ArenaEventSink(RecordSinkAdapter captureTarget,
                          ScopeRecorder coordinator,
                          IntSupplier currentTick) {
        if (captureTarget == null) {
            throw new IllegalArgumentException("captureTarget must not be null");
        }
        if (coordinator == null) {
            throw new IllegalArgumentException("coordinator must not be null");
        }
        if (currentTick == null) {
            throw new IllegalArgumentException("currentTick must not be null");
        }
        this.captureTarget = captureTarget;
        this.coordinator = coordinator;
        this.tickSupplier = currentTick;
    }

    @Override
    public boolean emitBookmark(IntegrationBookmark bookmark) {
        if (bookmark == null) {
            return false;
        }
        String type = bookmark.type();
        // For start types the coordinator is called before the bookmark is added, and for end
        // types after it; other types, or any type while chat capture is off, reach the capture
        // target with no coordinator call.
        if (coordinator.isChatCapture() && startBookmarks.contains(type)) {
            coordinator.hasPendingEvents();
        }
        boolean accepted = captureTarget.addBookmark(bookmark);
        if (coordinator.isChatCapture() && endBookmarks.contains(type)) {
            coordinator.hasPendingEvents();
        }
        return accepted;
    }

    @Override
    public boolean isRecordingActive() {
        RecordingSession session = captureTarget.getSession();
        return session != null && session.isRunning();
    }

    @Override
    public int currentTick() {
        // Negative supplier values are clamped, so -5 is reported as tick 0.
        return Math.max(0, tickSupplier.getAsInt());
    }

    private static Set<String> setOf(String... names) {
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(names)));
    }
}
