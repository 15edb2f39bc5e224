/*
 * Every SAMPLE_INTERVAL_TICKS calls, tick reads tick rate and tick duration through optional
 * server methods looked up by name. It writes whichever values are available as one payload to the
 * sink. A sampler returns -1.0 when its method is missing, returns an unexpected type, or throws,
 * and tick then leaves that key out. When all three are missing, nothing is sent. The methods are
 * resolved once in the constructor.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.lang.reflect.Method;

import org.bukkit.Server;

import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;

final class TpsSampler {
    static final int SAMPLE_INTERVAL_TICKS = 20;
    static final double MAX_TPS = 20.0;

    private static final double NANOS_PER_MILLI = 1_000_000.0;
    private static final double MAX_MSPT = 60_000.0;
    private static final int BUFFER_CAPACITY = 96;

    private final ChunkSink sink;
    private final Server server;
    private final EventPayloadWriter buffer = new EventPayloadWriter(BUFFER_CAPACITY);
    private final Method getTpsMethod;
    private final Method getAverageTickTimeMethod;
    private final Method getTickTimesMethod;
    private int ticksSinceSample;

    TpsSampler(ChunkSink sink, Server server) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (server == null) {
            throw new IllegalArgumentException("server must not be null");
        }
        this.sink = sink;
        this.server = server;
        // getMethod finds only public methods, inherited ones included. A method that cannot be
        // found leaves its field null instead of failing construction.
        this.getTpsMethod = findMethod(server, "getTPS");
        this.getAverageTickTimeMethod = findMethod(server, "getAverageTickTime");
        this.getTickTimesMethod = findMethod(server, "getTickTimes");
    }

    private static Method findMethod(Server server, String name) {
        try {
            Method method = server.getClass().getMethod(name);
            method.setAccessible(true);
            return method;
        } catch (Throwable ignored) {
            return null;
        }
    }

    void tick() {
        if (++ticksSinceSample < SAMPLE_INTERVAL_TICKS) {
            return;
        }
        ticksSinceSample = 0;

        double tps = sampleTps();
        double mspt = sampleMspt();
        double peakMspt = samplePeakMspt();
        if (tps < 0.0 && mspt < 0.0 && peakMspt < 0.0) {
            return;
        }

        buffer.reset();
        if (tps >= 0.0) {
            buffer.putDouble("tps", tps);
        }
        if (mspt >= 0.0) {
            buffer.putDouble("mspt", mspt);
        }
        if (peakMspt >= 0.0) {
            buffer.putDouble("peak_mspt", peakMspt);
        }

        sink.accept(54, -1, buffer.getBuffer(), buffer.getLength());
    }

    private double sampleTps() {
        if (getTpsMethod == null) {
            return -1.0;
        }
        try {
            Object result = getTpsMethod.invoke(server);
            if (!(result instanceof double[])) {
                return -1.0;
            }
            double[] values = (double[]) result;
            if (values.length == 0) {
                return -1.0;
            }
            // Only the first array element is used. It is clamped to 0..20, with NaN and negative
            // values becoming 0.
            return clampTps(values[0]);
        } catch (Throwable ignored) {
            return -1.0;
        }
    }

    private double sampleMspt() {
        if (getAverageTickTimeMethod == null) {
            return -1.0;
        }
        try {
            Object result = getAverageTickTimeMethod.invoke(server);
            if (!(result instanceof Double)) {
                return -1.0;
            }
            // A negative average is raised to 0, so a value that is present never reads as the
            // -1.0 marker for a missing one.
            return Math.max(0.0, (Double) result);
        } catch (Throwable ignored) {
            return -1.0;
        }
    }

    private double samplePeakMspt() {
        if (getTickTimesMethod == null) {
            return -1.0;
        }
        try {
            Object result = getTickTimesMethod.invoke(server);
            if (!(result instanceof long[])) {
                return -1.0;
            }
            long[] values = (long[]) result;
            if (values.length == 0) {
                return -1.0;
            }
            // Because max starts at 0, an array of only zero or negative values gives 0 and is
            // reported as missing.
            long max = 0L;
            for (long value : values) {
                if (value > max) {
                    max = value;
                }
            }
            if (max <= 0L) {
                return -1.0;
            }
            // The values are treated as nanoseconds, converted to milliseconds and capped at
            // 60000. For example, a peak of 75_000_000 gives 75.0.
            return Math.min(max / NANOS_PER_MILLI, MAX_MSPT);
        } catch (Throwable ignored) {
            return -1.0;
        }
    }

    private static double clampTps(double value) {
        if (Double.isNaN(value) || value < 0.0) {
            return 0.0;
        }
        return Math.min(value, MAX_TPS);
    }

}
