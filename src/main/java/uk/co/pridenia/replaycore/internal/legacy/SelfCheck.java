/*
 * Checks the cloud credential once and turns the probe result into exactly one message, sent to
 * either the info sink or the error sink. runSelfCheck hands checkConnection to a new
 * single-thread executor on a daemon thread, so the caller does not wait for the network. It shuts
 * the executor down right after handing over the task. checkConnection can also be called
 * directly, in which case it blocks on the calling thread and returns whether the status was 200.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

/**
 * Cloud connection self-check that reports its outcome to caller-supplied message sinks.
 */
public final class SelfCheck {

    private final ReplayCoreCloudClient client;
    private final String tenantId;
    private final String serverName;
    private final Consumer<String> infoSink;
    private final Consumer<String> errorSink;

    public SelfCheck(ReplayCoreCloudClient client,
                     String tenantId,
                     String serverName,
                     Consumer<String> infoSink,
                     Consumer<String> errorSink) {
        this.client = Objects.requireNonNull(client, "client");
        // tenantId and serverName appear only in messages. A blank or null server name becomes
        // "unknown" after trimming, but tenantId is replaced only when it is null.
        this.tenantId = tenantId == null ? "unknown" : tenantId;
        String trimmed = serverName == null ? "" : serverName.trim();
        this.serverName = trimmed.isEmpty() ? "unknown" : trimmed;
        // A null sink becomes a no-op, so checkConnection can report without null checks.
        this.infoSink = infoSink == null ? new NoOpConsumer() : infoSink;
        this.errorSink = errorSink == null ? new NoOpConsumer() : errorSink;
    }

    /** Runs the cloud auth probe on a disposable daemon-thread executor. */
    public void runSelfCheck() {
        ExecutorService executor = Executors.newSingleThreadExecutor(new SelfCheckThreadFactory());
        try {
            executor.execute(new CheckRunnable());
        } finally {
            // shutdown does not cancel the task already handed over. It stops the executor from
            // taking more tasks and lets the thread end once the check finishes, and the daemon
            // flag keeps that thread from holding the JVM open.
            executor.shutdown();
        }
    }

    /**
     * Performs the auth probe and reports a single outcome. Returns {@code true} if the
     * cloud accepted the credential ({@code 200}), {@code false} otherwise.
     */
    boolean checkConnection() {
        final int status;
        try {
            status = client.probeAuth();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // the thread can still see it.
            Thread.currentThread().interrupt();
            errorSink.accept("ReplayCore cloud connection self-check was interrupted; uploads will still "
                    + "be attempted and local archives are kept.");
            return false;
        } catch (Exception e) {
            // Any other failure, including one with a null message, is reported in this single
            // error line, and the method returns false instead of throwing.
            errorSink.accept("ReplayCore could not reach the cloud for the connection self-check ("
                    + e.getMessage() + "); recordings are kept on local disk and uploads will retry.");
            return false;
        }

        if (status == 200) {
            infoSink.accept("ReplayCore cloud connection verified for tenant " + tenantId
                    + " (server '" + serverName + "').");
            return true;
        }

        // 401 and 403 are singled out as a rejected key. Every other status except 200 falls
        // through to the generic message below.
        if (status == 401 || status == 403) {
            errorSink.accept("ReplayCore cloud rejected the recording key (" + status + "): generate or "
                    + "rotate it in the panel under Settings -> Connect a server. Recordings are kept on "
                    + "local disk until a valid key is set.");
            return false;
        }

        errorSink.accept("ReplayCore cloud connection self-check returned HTTP " + status
                + "; recordings are kept on local disk and uploads will retry.");
        return false;
    }

    private static final class NoOpConsumer implements Consumer<String> {
        @Override public void accept(String message) {
            // Discards the message.
        }
    }

    private static final class SelfCheckThreadFactory implements ThreadFactory {
        @Override public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "replaycore-cloud-selfcheck");
            thread.setDaemon(true);
            return thread;
        }
    }

    private final class CheckRunnable implements Runnable {
        @Override public void run() {
            checkConnection();
        }
    }
}
