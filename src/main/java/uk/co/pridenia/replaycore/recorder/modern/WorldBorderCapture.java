package uk.co.pridenia.replaycore.recorder.modern;

import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

import uk.co.pridenia.replaycore.internal.modern.IndexCallback;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;

/**
 * Reads the Bukkit {@link WorldBorder} every {@link #TICK_INTERVAL} ticks while recording and emits a
 * world-border frame only when the border state has changed.
 *
 * <p>Only a change produces a packet, so a border that is never adjusted mid-match costs essentially
 * nothing.</p>
 */
final class WorldBorderCapture implements IndexCallback {

    /** Poll interval in server ticks. */
    static final int TICK_INTERVAL = 10;

    /** Destination for emitted frames. */
    private final RecordSink sink;

    /** Border source; may return {@code null} to skip a poll. */
    private final Supplier<WorldBorder> borderSupplier;

    /** Reused encoder buffer for snapshot frames. */
    private final LegacyEventWriter buffer = new LegacyEventWriter(256);

    /** Scratch builder used to compose the snapshot fingerprint. */
    private final StringBuilder line = new StringBuilder(96);

    /** Last fingerprint emitted; {@code null} before the first emit. */
    private String lastLine = null;

    /** Per-capture tick counter so {@link #onTick()} can gate the poll body. */
    private int tickCounter = 0;

    /**
     * Border values from the latest poll where the fingerprint changed, re-emitted by
     * {@link #accept(int)} without reading the live border. {@code hasSnapshot} stays {@code false}
     * until the first such poll.
     */
    private boolean hasSnapshot = false;
    private double lastSize;
    private double lastCenterX;
    private double lastCenterZ;
    private int lastWarningDistance;
    private int lastWarningTime;
    private double lastDamageAmount;
    private double lastDamageBuffer;

    /**
     * Constructs a capture bound to the supplied sink and Bukkit world supplier. The supplier resolves
     * the {@code WorldBorder} via the live world handle on each poll rather than pinning the original
     * instance.
     *
     * @param sink        the sink; must not be {@code null}
     * @param worldSupplier supplier that resolves the world to source the border from; must not be
     *                    {@code null} and may return {@code null} when the world is not loaded (which
     *                    the capture treats as "no border to capture; skip this poll")
     * @throws IllegalArgumentException when {@code sink} or {@code worldSupplier} is {@code null}
     */
    WorldBorderCapture(RecordSink sink, Supplier<World> worldSupplier) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.sink = sink;
        // Bridge Supplier<World> -> Supplier<WorldBorder> so the poll body is uniform; convert null
        // borders to "skip this poll" rather than throwing.
        this.borderSupplier = worldBorderSupplier(worldSupplier);
    }

    /** Constructs with a direct border supplier; the flag is not used. */
    WorldBorderCapture(RecordSink sink, Supplier<WorldBorder> borderSupplier, boolean borderOnly) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (borderSupplier == null) {
            throw new IllegalArgumentException("border must not be null");
        }
        this.sink = sink;
        this.borderSupplier = borderSupplier;
    }

    /** Wraps a Bukkit-world supplier as a lazily-resolving border supplier, treating null / throw as null. */
    private static Supplier<WorldBorder> worldBorderSupplier(final Supplier<World> worldSupplier) {
        if (worldSupplier == null) {
            throw new IllegalArgumentException("arenaWorld must not be null");
        }
        return new java.util.function.Supplier<WorldBorder>() {
            @Override
            public WorldBorder get() {
                try {
                    World world = worldSupplier.get();
                    // A null world, or a supplier that throws, yields a null border, and sample()
                    // skips that poll.
                    return world == null ? null : world.getWorldBorder();
                } catch (Throwable t) {
                    CaptureErrorLog.logError(
                            "ModernWorldBorderCapture#getWorldBorder", t);
                    return null;
                }
            }
        };
    }

    /**
     * Advances the tick counter while recording; on a {@code TICK_INTERVAL} boundary, polls the border
     * and emits a frame if any of its state has changed since the last emit.
     */
    void onTick() {
        // The counter is not reset while inactive. A counter left at 7 polls after only 3 more
        // active ticks.
        if (!sink.isRecordingActive()) {
            // No polling while the recording is inactive; the counter keeps its value.
            return;
        }
        tickCounter++;
        // Polls on every TICK_INTERVAL-th active tick: the counter runs 1..10, sample() runs at
        // 10, and the counter resets to 0.
        if (tickCounter < TICK_INTERVAL) {
            return;
        }
        tickCounter = 0;
        sample();
    }

    /** Performs one poll, comparing to {@link #lastLine} and emitting a frame on change. */
    private void sample() {
        WorldBorder border;
        try {
            border = borderSupplier.get();
        } catch (Throwable t) {
            CaptureErrorLog.logError(
                    "ModernWorldBorderCapture#source", t);
            return;
        }
        if (border == null) {
            // No border available; the next poll will try again.
            return;
        }
        double size;
        double centreX;
        double centreZ;
        int warningDistance;
        int warningTime;
        double damageAmount;
        double damageBuffer;
        try {
            // All seven values are read before any state changes, so a throw part-way leaves the
            // previous snapshot and fingerprint intact.
            size = border.getSize();
            Location centre = border.getCenter();
            // A null centre is recorded as (0, 0).
            centreX = centre != null ? centre.getX() : 0.0D;
            centreZ = centre != null ? centre.getZ() : 0.0D;
            warningDistance = border.getWarningDistance();
            warningTime = border.getWarningTime();
            damageAmount = border.getDamageAmount();
            damageBuffer = border.getDamageBuffer();
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernWorldBorderCapture#read", t);
            return;
        }

        // The fingerprint compares the doubles at thousandth precision. A size change from 100.0
        // to 100.0004 rounds to the same 100000 and emits nothing.
        line.setLength(0);
        line.append(toMilliUnits(size)).append(' ')
                .append(toMilliUnits(centreX)).append(' ')
                .append(toMilliUnits(centreZ)).append(' ')
                .append(warningDistance).append(' ')
                .append(warningTime).append(' ')
                .append(toMilliUnits(damageAmount)).append(' ')
                .append(toMilliUnits(damageBuffer));
        String next = line.toString();
        // lastLine starts null, so the first successful poll always emits.
        if (next.equals(lastLine)) {
            return;
        }
        lastLine = next;

        // Cache the just-emitted snapshot so accept(int) can re-emit without re-reading Bukkit.
        lastSize = size;
        lastCenterX = centreX;
        lastCenterZ = centreZ;
        lastWarningDistance = warningDistance;
        lastWarningTime = warningTime;
        lastDamageAmount = damageAmount;
        lastDamageBuffer = damageBuffer;
        hasSnapshot = true;

        emitSnapshot(
                size,
                centreX,
                centreZ,
                warningDistance,
                warningTime,
                damageAmount,
                damageBuffer);
    }

    /**
     * Re-emits the cached values whatever frameIndex is, even when nothing has changed. The values
     * reflect the most recent poll that saw a change, not a live read.
     */
    @Override
    public void accept(int frameIndex) {
        // Re-emit the last sampled border snapshot while recording; nothing is emitted
        // before the first sample.
        if (!sink.isRecordingActive()) {
            return;
        }
        if (!hasSnapshot) {
            return;
        }
        emitSnapshot(
                lastSize,
                lastCenterX,
                lastCenterZ,
                lastWarningDistance,
                lastWarningTime,
                lastDamageAmount,
                lastDamageBuffer);
    }

    /** Composes and enqueues a border snapshot frame from the supplied numeric values. */
    private void emitSnapshot(
            double size,
            double centreX,
            double centreZ,
            int warningDistance,
            int warningTime,
            double damageAmount,
            double damageBuffer) {
        // sample() and accept(int) both encode into this one reused buffer, and getPosition()
        // bounds the bytes handed to the sink.
        buffer.reset()
                .putDouble("size", size)
                .putDouble("centre_x", centreX)
                .putDouble("centre_z", centreZ)
                .putInt("warning_distance", warningDistance)
                .putInt("warning_time", warningTime)
                .putDouble("damage_amount", damageAmount)
                .putDouble("damage_buffer", damageBuffer);
        // Frame kind 77 (world border); -1 for no associated track.
        sink.writeFrame(77, -1,
                buffer.getBuffer(), buffer.getPosition());
    }

    /**
     * Scales {@code value} by 1000 and rounds to the nearest whole number, for the change fingerprint.
     *
     * <p>{@code NaN} and infinities map to 0.</p>
     */
    private static long toMilliUnits(double value) {
        // NaN and infinities fingerprint the same as a real 0.0, so switching between them emits
        // no frame.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0L;
        }
        // For example, 12.3456 becomes 12345.6, which rounds to 12346.
        return Math.round(value * 1000.0D);
    }
}
