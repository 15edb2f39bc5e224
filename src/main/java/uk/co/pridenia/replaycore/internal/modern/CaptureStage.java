/*
 * Checks each event before it enters the pipeline: it needs an id, a tick of zero or more, a
 * positive timestamp and a kind. A failed check adds one to the rejected count and throws a
 * StageException, so process never returns false. An event that passes every check adds one to the
 * accepted count and returns true.
 */
package uk.co.pridenia.replaycore.internal.modern;

public final class CaptureStage implements Stage {

    private static final String STAGE_NAME = "CaptureStage";

    private long accepted = 0;
    private long rejected = 0;

    public CaptureStage() {
    }

    @Override
    public boolean process(PipelineEvent event) throws StageException {
        if (event == null) {
            rejected++;
            throw new StageException(STAGE_NAME, null, "event must not be null");
        }
        if (!event.hasId()) {
            rejected++;
            throw new StageException(STAGE_NAME, event, "eventId must not be null");
        }
        if (event.getTick() < 0) {
            rejected++;
            throw new StageException(STAGE_NAME, event, "negative tick "
                    + event.getTick());
        }
        // A timestamp of 0 is rejected along with negative values, and 0 is the value recycle()
        // leaves on a pooled event.
        if (event.getTimestampMs() <= 0L) {
            rejected++;
            throw new StageException(STAGE_NAME, event, "invalid timestampMs "
                    + event.getTimestampMs());
        }
        if (event.getKind() == null) {
            rejected++;
            throw new StageException(STAGE_NAME, event, "event kind must not be null");
        }
        accepted++;
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public String getName() {
        return STAGE_NAME;
    }

    /**
     * The counters are plain fields with no locking.
     */
    public long getAccepted() {
        return accepted;
    }

    public long getRejected() {
        return rejected;
    }
}
