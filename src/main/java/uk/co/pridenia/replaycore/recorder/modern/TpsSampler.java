/*
 * Every twentieth call to sample, while recording is active, writes a frame of type 54 with the
 * first TPS figure capped to 0..20, the average tick time floored at 0 and, when available, the
 * slowest recent tick in milliseconds. The counter resets on each twentieth call whether or not a
 * frame is written, so samples keep a steady cadence.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Server;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;

/**
 * Samples the server's TPS and tick times and writes them to the sink.
 */
final class TpsSampler {
    static final int SAMPLE_INTERVAL_TICKS = 20;
    static final double MAX_TPS = 20.0;

    private static final double NANOS_PER_MILLI = 1_000_000.0;
    /**
     * A 60,000 ms cap for the peak tick time.
     */
    private static final double MAX_MSPT = MAX_TPS * 3_000.0;
    private static final int BUFFER_SIZE = 96;

    private final RecordSink sink;
    private final Server server;
    /**
     * Reused for every sample, so sample must not run concurrently.
     */
    private final LegacyEventWriter packetBuffer = new LegacyEventWriter(BUFFER_SIZE);
    private int tickCounter;

    TpsSampler(RecordSink sink, Server server) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        if (server == null) throw new IllegalArgumentException("server must not be null");
        this.sink = sink;
        this.server = server;
    }

    /** Called once per server tick; writes a sample every SAMPLE_INTERVAL_TICKS ticks. */
    void sample() {
        if (++tickCounter < SAMPLE_INTERVAL_TICKS) return;
        tickCounter = 0;
        if (!sink.isRecordingActive()) return;

        double tps = clampTps(currentTps());
        double mspt = Math.max(0.0, server.getAverageTickTime());
        double peakMspt = peakMspt();
        packetBuffer.reset()
                    .putDouble("tps", tps)
                    .putDouble("mspt", mspt);
        if (peakMspt >= 0.0) packetBuffer.putDouble("peak_mspt", peakMspt);
        sink.writeFrame(54, -1,
                packetBuffer.getBuffer(), packetBuffer.getPosition());
    }

    /**
     * Returns -1 when there is no usable peak, and sample then leaves out the peak_mspt key.
     * Example: a largest tick time of 55,000,000 ns gives 55.0 ms, and anything above 60,000 ms is
     * capped.
     */
    private double peakMspt() {
        try {
            long[] ticks = server.getTickTimes();
            if (ticks == null || ticks.length == 0) return -1.0;
            long max = 0;
            for (long nanos : ticks) if (nanos > max) max = nanos;
            // No positive tick time means there is no usable peak.
            return max <= 0 ? -1.0 : Math.min(max / NANOS_PER_MILLI, MAX_MSPT);
        } catch (Throwable t) {
            return -1.0;
        }
    }

    private double currentTps() {
        // The first element is the one-minute average.
        double[] tps = server.getTPS();
        // A missing or empty array is reported as a full 20 TPS.
        return tps != null && tps.length != 0 ? tps[0] : MAX_TPS;
    }

    private static double clampTps(double tps) {
        // NaN and negative values become 0 and anything above 20 is capped, e.g. 20.4 becomes
        // 20.0.
        if (Double.isNaN(tps) || tps < 0.0) return 0.0;
        return Math.min(tps, MAX_TPS);
    }
}
