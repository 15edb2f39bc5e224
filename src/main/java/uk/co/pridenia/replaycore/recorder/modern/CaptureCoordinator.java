package uk.co.pridenia.replaycore.recorder.modern;

import java.util.List;

import uk.co.pridenia.replaycore.internal.modern.EntityDefinition;
import uk.co.pridenia.replaycore.internal.modern.ReplayMetadata;
import uk.co.pridenia.replaycore.internal.modern.WorldState;

/**
 * The target a {@link CaptureBuffers} flush drains into.
 */
interface CaptureCoordinator extends ModernEventSink {

    /**
     * Called once per flush with the tick's player and entity batches. The
     * lists are reused by the next flush.
     */
    void deliverBatches(List<ReplayMetadata> players, List<EntityDefinition> entities);

    /** Server-state sample delivered on each flush before the batches; no-op by default. */
    default void setServerState(WorldState serverState) {
    }
}
