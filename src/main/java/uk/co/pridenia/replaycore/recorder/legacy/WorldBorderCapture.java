/*
 * Samples a world border from a supplier and writes its size, centre, warning and damage values to
 * a ChunkSink as one payload. tick() counts calls and samples on every tenth. A sample is written
 * only when its rounded key differs from the one last written, and the values are then stored in
 * fields. invoke() rewrites those stored values on demand and does nothing until the first capture
 * succeeds. The payload writer and scratch builder are reused by every write.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.WorldBorder;

import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.legacy.IntCallback;

final class WorldBorderCapture implements IntCallback {

    static final int TICK_INTERVAL = 10;

    private final ChunkSink sink;
    private final Supplier<WorldBorder> borderSupplier;
    private final EventPayloadWriter payloadWriter = new EventPayloadWriter(256);
    private final StringBuilder scratch = new StringBuilder(96);

    /**
     * Starts as null, so the first successful sample always differs from it and is written.
     */
    private String lastKey = null;

    private int tickCounter = 0;

    private boolean hasState = false;
    private double size;
    private double centreX;
    private double centreZ;
    private int warningDistance;
    private int warningTime;
    private double damageAmount;
    private double damageBuffer;

    WorldBorderCapture(ChunkSink sink, Supplier<WorldBorder> borderSupplier) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (borderSupplier == null) {
            throw new IllegalArgumentException("border must not be null");
        }
        this.sink = sink;
        this.borderSupplier = borderSupplier;
    }

    void tick() {
        tickCounter++;
        // Calls one to nine return at once; the tenth resets the counter before capturing, so a
        // failed capture is next retried ten calls later.
        if (tickCounter < TICK_INTERVAL) {
            return;
        }
        tickCounter = 0;
        capture();
    }

    private void capture() {
        WorldBorder border;
        try {
            border = borderSupplier.get();
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyWorldBorderCapture#source", t);
            return;
        }
        // A null border skips this sample without changing lastKey or the stored state.
        if (border == null) {
            return;
        }

        double newSize;
        double newCentreX;
        double newCentreZ;
        int newWarningDistance;
        int newWarningTime;
        double newDamageAmount;
        double newDamageBuffer;
        try {
            newSize = border.getSize();
            Location centre = border.getCenter();
            // A missing centre is treated as the origin.
            newCentreX = centre != null ? centre.getX() : 0d;
            newCentreZ = centre != null ? centre.getZ() : 0d;
            newWarningDistance = border.getWarningDistance();
            newWarningTime = border.getWarningTime();
            newDamageAmount = border.getDamageAmount();
            newDamageBuffer = border.getDamageBuffer();
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyWorldBorderCapture#read", t);
            return;
        }

        // Change detection key built from values rounded to thousandths.
        scratch.setLength(0);
        // Doubles are rounded to thousandths, so a size of 1000.0004 and one of 1000.0 both give
        // 1000000 and no write, while a change of 0.001 changes the key and is written.
        scratch.append(toThousandths(newSize)).append(' ')
               .append(toThousandths(newCentreX)).append(' ')
               .append(toThousandths(newCentreZ)).append(' ')
               .append(newWarningDistance).append(' ')
               .append(newWarningTime).append(' ')
               .append(toThousandths(newDamageAmount)).append(' ')
               .append(toThousandths(newDamageBuffer));
        String key = scratch.toString();
        if (key.equals(lastKey)) {
            return;
        }
        lastKey = key;

        // Stored only when a change was detected, so invoke always repeats the last values
        // actually written.
        size = newSize;
        centreX = newCentreX;
        centreZ = newCentreZ;
        warningDistance = newWarningDistance;
        warningTime = newWarningTime;
        damageAmount = newDamageAmount;
        damageBuffer = newDamageBuffer;
        hasState = true;
        writeState(size, centreX, centreZ, warningDistance, warningTime, damageAmount, damageBuffer);
    }

    @Override
    public void invoke(int tick) {
        if (!hasState) {
            return;
        }
        writeState(size, centreX, centreZ, warningDistance, warningTime, damageAmount, damageBuffer);
    }

    private void writeState(double size, double centreX, double centreZ, int warningDistance,
            int warningTime, double damageAmount, double damageBuffer) {
        // reset() clears the reused writer, so each payload holds only this state's fields.
        payloadWriter.reset()
                .putDouble("size", size)
                .putDouble("centre_x", centreX)
                .putDouble("centre_z", centreZ)
                .putInt("warning_distance", warningDistance)
                .putInt("warning_time", warningTime)
                .putDouble("damage_amount", damageAmount)
                .putDouble("damage_buffer", damageBuffer);
        // Only the first getLength() bytes of the reused buffer belong to this payload.
        sink.accept(77, -1,
                payloadWriter.getBuffer(), payloadWriter.getLength());
    }

    private static long toThousandths(double value) {
        // NaN and infinite values map to 0, so an invalid reading still builds a key without
        // throwing.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0L;
        }
        return Math.round(value * 1000d);
    }
}
