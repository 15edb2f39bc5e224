/*
 * Records boss bar changes as replay events in two phases. The queue methods turn raw add,
 * progress, name, style and remove calls into normalised BarOp records on a concurrent queue, and
 * flush later drains that queue and applies each op to a map of tracked bars. Only ops that change
 * a tracked bar's state produce output, written by a shared EventPayloadWriter and passed to the
 * ChunkSink with event type 73 for a newly tracked bar, 75 for a change and 76 for a removal. The
 * queue and its counter use concurrent types, while trackedBars and the writer, touched by flush
 * and invoke, have no locking.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.legacy.IntCallback;

final class BossBarPacketCapture implements IntCallback {

    static final int OP_ADD = 0;
    static final int OP_PROGRESS = 1;
    static final int OP_NAME = 2;
    static final int OP_STYLE = 3;
    static final int OP_REMOVE = 4;

    /**
     * Character limit passed to putTruncated for the title in emitState.
     */
    static final int MAX_TITLE_LENGTH = 256;
    /**
     * Upper bound on pendingCount. Once it is reached, enqueue drops further ops and logs the
     * overflow once.
     */
    static final int MAX_QUEUED_OPS = 1024;

    /**
     * Once this many bars are tracked, ADD ops for new UUIDs are dropped.
     */
    static final int MAX_TRACKED_BARS = 256;

    private final ChunkSink sink;
    private final BooleanSupplier recordingActive;

    private final ConcurrentLinkedQueue<BarOp> pendingOps = new ConcurrentLinkedQueue<>();
    /**
     * Mirrors the queue size so enqueue can check the cap without walking the
     * ConcurrentLinkedQueue. Every poll decrements it.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    private final Map<UUID, BarState> trackedBars = new HashMap<>();
    private final EventPayloadWriter payloadWriter = new EventPayloadWriter(1024);

    BossBarPacketCapture(ChunkSink sink, BooleanSupplier recordingActive) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (recordingActive == null) {
            throw new IllegalArgumentException("recordingActive must not be null");
        }
        this.sink = sink;
        this.recordingActive = recordingActive;
    }

    /**
     * Text fields are normalised to empty strings and progress is clamped to 0..1000 here, so
     * BarState fields are never null and applyOp can call equals on them directly. Ops that do not
     * carry a value use null text or -1 progress, and applyOp never reads those for that op type.
     */
    void queueAdd(UUID uuid, String title, int progressThousandths, String colour, String style) {
        enqueue(new BarOp(OP_ADD, uuid, nullToEmpty(title),
                clampProgress(progressThousandths), nullToEmpty(colour), nullToEmpty(style)));
    }

    void queueProgress(UUID uuid, int progressThousandths) {
        enqueue(new BarOp(OP_PROGRESS, uuid, null, clampProgress(progressThousandths), null, null));
    }

    void queueName(UUID uuid, String title) {
        enqueue(new BarOp(OP_NAME, uuid, nullToEmpty(title), -1, null, null));
    }

    void queueStyle(UUID uuid, String colour, String style) {
        enqueue(new BarOp(OP_STYLE, uuid, null, -1, nullToEmpty(colour), nullToEmpty(style)));
    }

    void queueRemove(UUID uuid) {
        enqueue(new BarOp(OP_REMOVE, uuid, null, -1, null, null));
    }

    /**
     * A null UUID is dropped silently, since every op is keyed by it.
     */
    private void enqueue(BarOp op) {
        if (op.uuid == null) {
            return;
        }
        if (pendingCount.get() >= MAX_QUEUED_OPS) {
            ReplayLog.logErrorOnce("LegacyBossBarPacketCapture#overflow",
                    new IllegalStateException("boss-bar op queue full"));
            return;
        }
        pendingOps.offer(op);
        pendingCount.incrementAndGet();
    }

    /**
     * When recording is off, pending ops are drained and tracked bars are forgotten, so bars are
     * tracked again only from fresh ADD ops. Otherwise each polled op is applied in queue order,
     * and the counter is kept in step.
     */
    void flush() {
        if (!recordingActive.getAsBoolean()) {
            discardPending();
            if (!trackedBars.isEmpty()) {
                trackedBars.clear();
            }
            return;
        }
        BarOp op;
        while ((op = pendingOps.poll()) != null) {
            pendingCount.decrementAndGet();
            applyOp(op);
        }
    }

    private void discardPending() {
        while (pendingOps.poll() != null) {
            pendingCount.decrementAndGet();
        }
    }

    private void applyOp(BarOp op) {
        try {
            switch (op.type) {
                case OP_ADD:
                    // A repeated ADD for a tracked bar updates it in place and emits 75 only if
                    // some field differs. An identical one emits nothing.
                    BarState existing = trackedBars.get(op.uuid);
                    if (existing == null) {
                        if (trackedBars.size() >= MAX_TRACKED_BARS) {
                            ReplayLog.logErrorOnce("LegacyBossBarPacketCapture#barOverflow",
                                    new IllegalStateException("too many tracked boss bars"));
                            return;
                        }
                        BarState fresh = new BarState(op.title, op.progress, op.colour, op.style);
                        trackedBars.put(op.uuid, fresh);
                        emitState(73, op.uuid, fresh);
                    } else if (existing.differsFrom(op.title, op.progress, op.colour, op.style)) {
                        existing.update(op.title, op.progress, op.colour, op.style);
                        emitState(75, op.uuid, existing);
                    }
                    break;
                // Progress, name and style ops for untracked UUIDs are ignored, as are ones
                // matching the current value, for example progress 500 on a bar already at 500.
                case OP_PROGRESS: {
                    BarState bar = trackedBars.get(op.uuid);
                    if (bar != null && bar.progress != op.progress) {
                        bar.progress = op.progress;
                        emitState(75, op.uuid, bar);
                    }
                    break;
                }
                case OP_NAME: {
                    BarState bar = trackedBars.get(op.uuid);
                    if (bar != null && !bar.title.equals(op.title)) {
                        bar.title = op.title;
                        emitState(75, op.uuid, bar);
                    }
                    break;
                }
                case OP_STYLE: {
                    BarState bar = trackedBars.get(op.uuid);
                    if (bar != null && (!bar.colour.equals(op.colour) || !bar.style.equals(op.style))) {
                        bar.colour = op.colour;
                        bar.style = op.style;
                        emitState(75, op.uuid, bar);
                    }
                    break;
                }
                case OP_REMOVE:
                    // The hide event is emitted only for a bar that was tracked, so a duplicate
                    // remove emits nothing.
                    if (trackedBars.remove(op.uuid) != null) {
                        emitHide(op.uuid);
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            ReplayLog.logErrorOnce("LegacyBossBarPacketCapture#apply", e);
        }
    }

    /**
     * Re-emits every tracked bar's full state under event type 73, the same type used for a newly
     * added bar. The int argument is unused, and nothing is sent while recording is inactive.
     */
    @Override
    public void invoke(int ignored) {
        if (!recordingActive.getAsBoolean() || trackedBars.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, BarState> entry : trackedBars.entrySet()) {
            emitState(73, entry.getKey(), entry.getValue());
        }
    }

    /**
     * The writer is reset and reused for every event, and the sink receives its buffer with the
     * written length and -1 as its second argument. Progress is turned back into a fraction, so
     * 457 becomes 0.457, and visible is always 1.
     */
    private void emitState(int eventType, UUID uuid, BarState bar) {
        try {
            payloadWriter.reset()
                    .putString("id", uuid.toString())
                    .putTruncated("title", bar.title, MAX_TITLE_LENGTH)
                    .putDouble("progress", bar.progress / 1000.0)
                    .putString("colour", bar.colour)
                    .putString("style", bar.style)
                    .putInt("visible", 1);
            sink.accept(eventType, -1, payloadWriter.getBuffer(), payloadWriter.getLength());
        } catch (Throwable e) {
            ReplayLog.logErrorOnce("LegacyBossBarPacketCapture#emitState", e);
        }
    }

    private void emitHide(UUID uuid) {
        try {
            payloadWriter.reset().putString("id", uuid.toString());
            sink.accept(76, -1, payloadWriter.getBuffer(), payloadWriter.getLength());
        } catch (Throwable e) {
            ReplayLog.logErrorOnce("LegacyBossBarPacketCapture#emitHide", e);
        }
    }

    /**
     * Keeps progress within 0..1000 thousandths, so 1500 becomes 1000 and -3 becomes 0.
     */
    private static int clampProgress(int progressThousandths) {
        if (progressThousandths < 0) {
            return 0;
        }
        if (progressThousandths > 1000) {
            return 1000;
        }
        return progressThousandths;
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Immutable queued request. Fields its op type does not use hold null or -1.
     */
    private static final class BarOp {
        final int type;
        final UUID uuid;
        final String title;
        final int progress;
        final String colour;
        final String style;

        BarOp(int type, UUID uuid, String title, int progress, String colour, String style) {
            this.type = type;
            this.uuid = uuid;
            this.title = title;
            this.progress = progress;
            this.colour = colour;
            this.style = style;
        }
    }

    /**
     * Last emitted state of one bar, changed in place by applyOp. Its strings are non-null because
     * they come only from normalised ops.
     */
    private static final class BarState {
        String title;
        int progress;
        String colour;
        String style;

        BarState(String title, int progress, String colour, String style) {
            this.title = title;
            this.progress = progress;
            this.colour = colour;
            this.style = style;
        }

        void update(String title, int progress, String colour, String style) {
            this.title = title;
            this.progress = progress;
            this.colour = colour;
            this.style = style;
        }

        boolean differsFrom(String title, int progress, String colour, String style) {
            return this.progress != progress
                    || !this.title.equals(title)
                    || !this.colour.equals(colour)
                    || !this.style.equals(style);
        }
    }
}
