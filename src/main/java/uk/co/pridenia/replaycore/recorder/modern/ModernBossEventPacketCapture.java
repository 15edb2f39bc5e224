/*
 * Records boss-bar activity as replay frames. Packet handlers call enqueue, and flushPending
 * drains the queue, folds each event into a per-bar BarState and merges the resulting actions per
 * bar, writing at most one frame per bar per flush. accept writes the full state of every tracked
 * bar again when called back with a tick. Bars whose ids the registry supplier returns are tracked
 * but never written. The queue and its counter are concurrent types, while trackedBars, payload
 * and scratch are plain fields shared by flushPending, accept and the emit methods.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import uk.co.pridenia.replaycore.internal.modern.IndexCallback;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;

final class ModernBossEventPacketCapture implements IndexCallback {

    static final int ACTION_ADD = 0;

    static final int ACTION_UPDATE_HEALTH = 1;

    static final int ACTION_UPDATE_TITLE = 2;

    static final int ACTION_UPDATE_STYLE = 3;

    static final int ACTION_UPDATE_FLAGS = 4;

    static final int ACTION_REMOVE = 5;

    /**
     * Cap on events waiting between flushes; enqueue drops and logs any event past it.
     */
    static final int MAX_QUEUED_EVENTS = 512;

    static final int MAX_TITLE_CHARS = 256;

    /**
     * Cap on distinct bars in trackedBars; an event for a new bar past it is dropped, while events
     * for bars already tracked still apply.
     */
    private static final int MAX_TRACKED_BARS = 256;

    /**
     * Size given to the single payload writer reused for every frame this class writes.
     */
    private static final int PAYLOAD_BYTES = 1024;

    private final RecordSink sink;

    /**
     * Ids of bars left out of the output; a null result from the supplier is treated as an empty
     * set.
     */
    private final Supplier<Set<UUID>> registryBarIds;

    private final ConcurrentLinkedQueue<BarEvent> queue = new ConcurrentLinkedQueue<BarEvent>();

    /**
     * Counts queued events so the cap check needs no walk of the queue; raised after each offer
     * and lowered for each event polled in flushPending or clearQueue.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    private final Map<UUID, BarState> trackedBars = new LinkedHashMap<UUID, BarState>();

    private final LegacyEventWriter payload = new LegacyEventWriter(PAYLOAD_BYTES);

    /**
     * Reused by BarState.toSnapshot so no new builder is made per event.
     */
    private final StringBuilder scratch = new StringBuilder(64);

    ModernBossEventPacketCapture(RecordSink sink) {
        this(sink, RegistryBossBarIds.supplier());
    }

    ModernBossEventPacketCapture(RecordSink sink, Supplier<Set<UUID>> registryBarIds) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (registryBarIds == null) {
            throw new IllegalArgumentException("registryBarIds must not be null");
        }
        this.sink = sink;
        this.registryBarIds = registryBarIds;
    }

    /**
     * A null uuid or a full queue drops the event, and the full-queue case is logged once for this
     * site; fields the action does not use are carried as given and ignored by applyEvent.
     */
    void enqueue(UUID uuid, int action, String title, double health, String color,
                String overlay, boolean darken, boolean music, boolean fog) {
        if (uuid == null) {
            return;
        }
        if (pendingCount.get() >= MAX_QUEUED_EVENTS) {
            CaptureErrorLog.logError("ModernBossEventPacketCapture#overflow",
                new IllegalStateException("boss-event queue full"));
            return;
        }
        queue.offer(new BarEvent(uuid, action, title, health, color, overlay, darken, music, fog));
        pendingCount.incrementAndGet();
    }

    void flushPending() {
        if (!sink.isRecordingActive()) {

            clearQueue();
            // Drop tracked bars so each one is reported as newly added on its next event.
            if (!trackedBars.isEmpty()) {
                trackedBars.clear();
            }
            return;
        }
        BarEvent event = queue.poll();
        if (event == null) {

            return;
        }

        // Keeps first-seen order, so frames go out in the order each bar's first event of this
        // flush arrived.
        Map<UUID, Integer> tickActions = new LinkedHashMap<UUID, Integer>();
        do {
            pendingCount.decrementAndGet();
            // -1 means nothing to write for this event: unchanged state, an unknown action,
            // removal of an untracked bar, bar overflow or a caught error.
            int emitAction = applyEvent(event);
            if (emitAction != -1) {
                tickActions.put(event.uuid, mergeAction(tickActions.get(event.uuid), emitAction));
            }
            event = queue.poll();
        } while (event != null);

        if (tickActions.isEmpty()) {
            return;
        }
        // The registry is read once per flush, after all events are applied, so skipped bars still
        // have their state kept current.
        final Set<UUID> registry = registryBarIds.get();
        final Set<UUID> skip = registry != null ? registry : Collections.<UUID>emptySet();
        for (Map.Entry<UUID, Integer> entry : tickActions.entrySet()) {
            UUID uuid = entry.getKey();
            if (skip.contains(uuid)) {
                continue;
            }
            int action = entry.getValue().intValue();
            // 76: bar removed
            if (action == 76) {
                emitHide(uuid);
            } else {
                // Writes the bar's final state after all of this flush's events rather than one
                // frame per event; a merged 73 still goes out as a 73 frame with the latest
                // values.
                BarState state = trackedBars.get(uuid);
                if (state != null) {
                    emitUpdate(action, uuid, state);
                }
            }
        }
    }

    /**
     * Lowers the counter once per polled event so pendingCount matches the now-empty queue.
     */
    private void clearQueue() {
        while (queue.poll() != null) {
            pendingCount.decrementAndGet();
        }
    }

    /**
     * Returns 73 when this event starts tracking the bar, 75 when a tracked bar's snapshot
     * changed, 76 when a tracked bar is removed, otherwise -1. Any action, not only ADD, starts
     * tracking an unknown bar from BarState defaults, so an UPDATE_HEALTH of 0.4 for an unseen bar
     * leaves title "", WHITE, SOLID, progress 0.4 and returns 73.
     */
    private int applyEvent(BarEvent event) {
        try {
            if (event.action == ACTION_REMOVE) {
                return trackedBars.remove(event.uuid) != null
                    ? 76
                    : -1;
            }
            BarState state = trackedBars.get(event.uuid);
            boolean added = false;
            if (state == null) {
                if (trackedBars.size() >= MAX_TRACKED_BARS) {
                    CaptureErrorLog.logError("ModernBossEventPacketCapture#barOverflow",
                        new IllegalStateException("too many tracked boss bars"));
                    return -1;
                }
                state = new BarState();
                trackedBars.put(event.uuid, state);
                added = true;
            }
            switch (event.action) {
                case ACTION_ADD:
                    state.title = orEmpty(event.title);
                    state.progress = clampProgress(event.health);
                    state.colour = orEmpty(event.color);
                    state.style = orEmpty(event.overlay);
                    state.darkenSky = event.darkenSky;
                    state.playMusic = event.playMusic;
                    state.worldFog = event.createFog;
                    break;
                case ACTION_UPDATE_HEALTH:
                    state.progress = clampProgress(event.health);
                    break;
                case ACTION_UPDATE_TITLE:
                    state.title = orEmpty(event.title);
                    break;
                case ACTION_UPDATE_STYLE:
                    state.colour = orEmpty(event.color);
                    state.style = orEmpty(event.overlay);
                    break;
                case ACTION_UPDATE_FLAGS:
                    state.darkenSky = event.darkenSky;
                    state.playMusic = event.playMusic;
                    state.worldFog = event.createFog;
                    break;
                default:

                    return -1;
            }
            // Comparing the rendered snapshot drops repeats; progress is kept to thousandths, so
            // 0.5000 and then 0.5004 both give 500 and the second event returns -1.
            String snapshot = state.toSnapshot(scratch);
            if (!added && snapshot.equals(state.lastSnapshot)) {

                return -1;
            }
            state.lastSnapshot = snapshot;
            // 73: newly tracked bar, 75: changed bar
            return added ? 73 : 75;
        } catch (Throwable error) {
            CaptureErrorLog.logError("ModernBossEventPacketCapture#apply", error);
            return -1;
        }
    }

    /**
     * Folds one bar's actions within a flush: a removal wins over what came before it, an action
     * after a removal replaces the removal, and a newly tracked bar stays 73 through later
     * changes. For example, 73 then 75 gives 73, 73 then 76 gives 76, and 76 then 73 gives 73.
     */
    private static int mergeAction(Integer existing, int incoming) {
        if (existing == null) {
            return incoming;
        }

        if (incoming == 76) {
            return 76;
        }

        if (existing.intValue() == 76) {
            return incoming;
        }
        if (existing.intValue() == 73) {
            return 73;
        }
        return incoming;
    }

    @Override
    public void accept(int tick) {
        if (!sink.isRecordingActive() || trackedBars.isEmpty()) {
            return;
        }
        final Set<UUID> registry = registryBarIds.get();
        final Set<UUID> skip = registry != null ? registry : Collections.<UUID>emptySet();
        for (Map.Entry<UUID, BarState> entry : trackedBars.entrySet()) {
            UUID uuid = entry.getKey();
            if (skip.contains(uuid)) {
                continue;
            }
            emitUpdate(73, uuid, entry.getValue());
        }
    }

    /**
     * Flag keys are written only when set, so a missing key means false; visible is always 1 and
     * the title is cut to MAX_TITLE_CHARS. On failure the frame is skipped and the error is logged
     * once per error class.
     */
    private void emitUpdate(int packetId, UUID uuid, BarState state) {
        try {
            // reset clears the shared writer, so each frame's payload starts empty.
            payload.reset()
                .putString("id", uuid.toString())
                .putTruncated("title", state.title, MAX_TITLE_CHARS)
                .putDouble("progress", state.progress)
                .putString("colour", state.colour)
                .putString("style", state.style)
                .putInt("visible", 1);
            if (state.darkenSky) {
                payload.putInt("darken_sky", 1);
            }
            if (state.playMusic) {
                payload.putInt("boss_music", 1);
            }
            if (state.worldFog) {
                payload.putInt("world_fog", 1);
            }
            sink.writeFrame(packetId, -1,
                payload.getBuffer(), payload.getPosition());
        } catch (Throwable throwable) {
            CaptureErrorLog.logError("ModernBossEventPacketCapture#emit", throwable);
        }
    }

    /**
     * The removal frame carries only the bar id.
     */
    private void emitHide(UUID uuid) {
        try {
            payload.reset().putString("id", uuid.toString());
            sink.writeFrame(76, -1,
                payload.getBuffer(), payload.getPosition());
        } catch (Throwable throwable) {
            CaptureErrorLog.logError("ModernBossEventPacketCapture#emitHide", throwable);
        }
    }

    /**
     * Turns an Adventure colour into the name stored in frames; null becomes "" and any constant
     * not listed falls back to its enum name.
     */
    static String colorName(BossBar.Color color) {
        if (color == null) {
            return "";
        }
        switch (color) {
            case PINK: return "PINK";
            case BLUE: return "BLUE";
            case RED: return "RED";
            case GREEN: return "GREEN";
            case YELLOW: return "YELLOW";
            case PURPLE: return "PURPLE";
            case WHITE: return "WHITE";
            default: return color.name();
        }
    }

    /**
     * Maps Adventure overlays to stored style names, e.g. PROGRESS to SOLID and NOTCHED_6 to
     * SEGMENTED_6, matching the SOLID default in BarState; null gives "" and unlisted constants
     * use their enum name.
     */
    static String overlayName(BossBar.Overlay overlay) {
        if (overlay == null) {
            return "";
        }
        switch (overlay) {
            case PROGRESS: return "SOLID";
            case NOTCHED_6: return "SEGMENTED_6";
            case NOTCHED_10: return "SEGMENTED_10";
            case NOTCHED_12: return "SEGMENTED_12";
            case NOTCHED_20: return "SEGMENTED_20";
            default: return overlay.name();
        }
    }

    /**
     * Serialises with section-sign legacy codes first, then as plain text if that throws, then
     * returns "" if both fail; each failure is logged once per site and error class.
     */
    static String legacyText(Component message) {
        if (message == null) {
            return "";
        }
        try {
            return LegacyComponentSerializer.legacySection().serialize(message);
        } catch (Throwable error) {
            CaptureErrorLog.logError("ModernBossEventPacketCapture#legacySerialize", error);
        }
        try {
            return PlainTextComponentSerializer.plainText().serialize(message);
        } catch (Throwable error) {
            CaptureErrorLog.logError("ModernBossEventPacketCapture#plainSerialize", error);
        }
        return "";
    }

    /**
     * Keeps progress within 0 to 1: NaN and negatives give 0.0, 1.5 gives 1.0, and 0.25 stays
     * 0.25. The NaN test is needed because NaN fails both comparisons and would otherwise be
     * returned as is.
     */
    private static double clampProgress(double value) {
        if (value < 0.0 || Double.isNaN(value)) {

            return 0.0;
        }
        if (value > 1.0) {
            return 1.0;
        }
        return value;
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Immutable carrier for one packet's data between enqueue and flushPending; fields the action
     * does not use hold null, 0.0 or false.
     */
    private static final class BarEvent {

        final UUID uuid;
        final int action;
        final String title;
        final double health;
        final String color;
        final String overlay;
        final boolean darkenSky;
        final boolean playMusic;
        final boolean createFog;

        BarEvent(UUID uuid, int action, String title, double health, String color,
                 String overlay, boolean darkenSky, boolean playMusic, boolean createFog) {
            this.uuid = uuid;
            this.action = action;
            this.title = title;
            this.health = health;
            this.color = color;
            this.overlay = overlay;
            this.darkenSky = darkenSky;
            this.playMusic = playMusic;
            this.createFog = createFog;
        }
    }

    /**
     * Latest known state of one tracked bar; the defaults stay in place when the first event seen
     * for a bar is not an ADD.
     */
    private static final class BarState {

        String title = "";
        double progress = 0.0;
        String colour = "WHITE";
        String style = "SOLID";
        boolean darkenSky;
        boolean playMusic;
        boolean worldFog;
        /**
         * Snapshot from the last event that produced output; null until the bar's first applied
         * event.
         */
        String lastSnapshot;

        /**
         * Renders the fields into one comparable string, e.g. "Boss 500 RED SOLID 100" for title
         * Boss, progress 0.5 and only darkenSky set; the three flags are packed as adjacent
         * digits.
         */
        String toSnapshot(StringBuilder sb) {
            sb.setLength(0);
            sb.append(title).append(' ')
                .append(Math.round(progress * 1000.0)).append(' ')
                .append(colour).append(' ')
                .append(style).append(' ')
                .append(darkenSky ? '1' : '0')
                .append(playMusic ? '1' : '0')
                .append(worldFog ? '1' : '0');
            return sb.toString();
        }
    }
}
