package uk.co.pridenia.replaycore.internal.modern;

/**
 * Writes {@link ParticleAggregator.ParticleSummary} values as flat event
 * fields: {@code pt} (name), {@code x, y, z}, {@code n} (count),
 * {@code ox, oy, oz} (offsets) and, only when a colour is present,
 * {@code c}.
 */
public final class ParticleWriter {

    private ParticleWriter() {}

    /**
     * Resets {@code writer} and writes a single particle event.
     *
     * @param writer output writer for the current event
     * @param name particle name
     * @param x X
     * @param y Y
     * @param z Z
     * @param offsetX offset X
     * @param offsetY offset Y
     * @param offsetZ offset Z
     * @param count number of particles represented
     * @param colour colour value, or {@link ParticleAggregator#NO_COLOUR} for "no colour"
     */
    public static void writeParticle(
            final LegacyEventWriter writer,
            final String name,
            final double x,
            final double y,
            final double z,
            final float offsetX,
            final float offsetY,
            final float offsetZ,
            final long count,
            final int colour) {
        // Every call starts from reset, so each call writes exactly one particle event. Float
        // offsets are widened exactly to double; for example, 0.1f is written as
        // 0.10000000149011612.
        writer.reset()
                .putString("pt", name)
                .putDouble("x", x)
                .putDouble("y", y)
                .putDouble("z", z)
                .putLong("n", count)
                .putDouble("ox", offsetX)
                .putDouble("oy", offsetY)
                .putDouble("oz", offsetZ);
        // The colour field is omitted when there is no colour.
        if (colour != ParticleAggregator.NO_COLOUR) {
            writer.putInt("c", colour);
        }
    }

    /** Convenience overload taking a particle summary. */
    public static void writeSummary(
            final LegacyEventWriter writer,
            final ParticleAggregator.ParticleSummary summary) {
        // The count is passed as the long sum from the aggregator, with no narrowing.
        writeParticle(
                writer,
                summary.name,
                summary.x,
                summary.y,
                summary.z,
                summary.offsetX,
                summary.offsetY,
                summary.offsetZ,
                summary.count,
                summary.colour);
    }
}
