/*
 * Presents a RecordingSession as a ChunkSink and forwards chunk payloads and the other recording
 * calls to it. The session can be swapped at runtime and is never null, which both the constructor
 * and setSession check.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.List;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.internal.legacy.BlockChange;
import uk.co.pridenia.replaycore.internal.legacy.EntityRecord;
import uk.co.pridenia.replaycore.internal.legacy.ParticleRecord;
import uk.co.pridenia.replaycore.internal.legacy.WorldState;

final class RecordSinkAdapter implements ChunkSink {
    /**
     * Volatile so that a session set by setSession is seen by later calls on any thread. Each
     * forwarding method reads it once per call.
     */
    private volatile RecordingSession session;

    RecordSinkAdapter(RecordingSession initial) {
        if (initial == null) {
            throw new IllegalArgumentException("initial session must not be null");
        }
        this.session = initial;
    }

    RecordingSession getSession() {
        return this.session;
    }

    void setSession(RecordingSession next) {
        if (next == null) {
            throw new IllegalArgumentException("session must not be null");
        }
        this.session = next;
    }

    @Override
    public void accept(int wx, int wz, byte[] buf, int length) {
        session.accept(wx, wz, buf, length);
    }

    void recordEvent(BlockChange change) {
        session.recordEvent(change);
    }

    /**
     * Answers through the session's matchesFilter with the same key and chunk coordinates.
     */
    boolean hasEntry(String key, int chunkX, int chunkZ) {
        return session.matchesFilter(key, chunkX, chunkZ);
    }

    void recordSnapshots(List<ParticleRecord> particles, List<EntityRecord> entities) {
        session.recordTick(particles, entities);
    }

    void recordMetadata(WorldState state) {
        session.setPendingState(state);
    }

    boolean addBookmark(IntegrationBookmark bookmark) {
        return session.addBookmark(bookmark);
    }
}
