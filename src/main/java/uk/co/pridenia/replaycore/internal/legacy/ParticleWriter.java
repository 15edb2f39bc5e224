/*
 * Writes one particle as keyed fields after calling writer.reset(): pt for the name, x, y and z
 * for the position, n for the count, and ox, oy and oz for the offsets. It then adds c for the
 * packed value when one is given.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public final class ParticleWriter {
    private ParticleWriter() {}

    public static void writeParticle(
            EventPayloadWriter writer,
            String name,
            double x,
            double y,
            double z,
            float offsetX,
            float offsetY,
            float offsetZ,
            long count,
            int packedValue
    ) {
        writer.reset()
                .putString("pt", name)
                .putDouble("x", x)
                .putDouble("y", y)
                .putDouble("z", z)
                .putLong("n", count)
                .putDouble("ox", offsetX)
                .putDouble("oy", offsetY)
                .putDouble("oz", offsetZ);
        // Integer.MIN_VALUE marks no value, so c is left out; 0 and negative values are still
        // written.
        if (packedValue != Integer.MIN_VALUE) {
            writer.putInt("c", packedValue);
        }
    }

    /**
     * The entry's yaw, pitch and roll are passed as offsetX, offsetY and offsetZ.
     */
    public static void writeParticle(EventPayloadWriter writer, SampleAggregator.AggregatedEntry particle) {
        writeParticle(
                writer,
                particle.name,
                particle.x,
                particle.y,
                particle.z,
                particle.yaw,
                particle.pitch,
                particle.roll,
                particle.count,
                particle.value
        );
    }
}
