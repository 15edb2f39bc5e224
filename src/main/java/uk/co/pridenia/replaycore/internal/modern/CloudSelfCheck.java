package uk.co.pridenia.replaycore.internal.modern;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

/**
 * One-shot, best-effort check that the replay cloud is reachable and the recording key is
 * accepted. It runs on a background daemon thread, so it never blocks the caller.
 *
 * <p>It is non-fatal: a failed probe or an interrupt is only logged, through two message sinks
 * supplied by the caller.
 */
public final class CloudSelfCheck {

  private final ReplayCloudClient client;
  private final String tenant;
  private final String serverName;
  private final Consumer<String> infoLog;
  private final Consumer<String> errorLog;

  /**
   * @param client the cloud client whose {@code probeAuth} is the check
   * @param tenant the tenant id, logged on success
   * @param serverName the configured server name, logged on success (blank =&gt; "unknown")
   * @param infoLog sink for the success line
   * @param errorLog sink for the warning/error lines
   */
  public CloudSelfCheck(
      ReplayCloudClient client,
      String tenant,
      String serverName,
      Consumer<String> infoLog,
      Consumer<String> errorLog) {
    this.client = Objects.requireNonNull(client, "client");
    // A null tenant becomes "unknown", but a blank tenant is kept as given, unlike serverName.
    this.tenant = tenant == null ? "unknown" : tenant;
    String name = serverName == null ? "" : serverName.trim();
    this.serverName = name.isEmpty() ? "unknown" : name;
    // Null sinks are replaced with no-ops, so performCheck can log without null checks.
    this.infoLog = infoLog == null ? new Consumer<String>() {
      @Override public void accept(String line) { /* no-op */ } } : infoLog;
    this.errorLog = errorLog == null ? new Consumer<String>() {
      @Override public void accept(String line) { /* no-op */ } } : errorLog;
  }

  /** Starts the check on a background daemon thread; never blocks the caller. */
  public void runSelfCheck() {
    // Each call creates its own single-thread executor. The daemon thread does not keep the JVM
    // alive if the check is still running at shutdown.
    ExecutorService executor =
        Executors.newSingleThreadExecutor(
            new ThreadFactory() {
              @Override
              public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "replaycore-cloud-selfcheck");
                thread.setDaemon(true);
                return thread;
              }
            });
    try {
      executor.execute(
          new Runnable() {
            @Override
            public void run() {
              performCheck();
            }
          });
    } finally {
      // shutdown() still lets the queued check run. The executor's thread then ends once the check
      // finishes.
      executor.shutdown();
    }
  }

  /**
   * The check itself, runnable synchronously. A failure of the probe is turned into a log line
   * and reported as {@code false}.
   */
  boolean performCheck() {
    int status;
    try {
      status = client.probeAuth();
    } catch (InterruptedException exception) {
      // Restore the interrupt flag.
      Thread.currentThread().interrupt();
      errorLog.accept(
          "ReplayCore cloud connection self-check was interrupted; uploads will still be "
              + "attempted and local archives are kept.");
      return false;
    } catch (Exception exception) {
      errorLog.accept(
          "ReplayCore could not reach the cloud for the connection self-check ("
              + exception.getMessage()
              + "); recordings are kept on local disk and uploads will retry.");
      return false;
    }
    if (status == 200) {
      infoLog.accept(
          "ReplayCore cloud connection verified for tenant "
              + tenant
              + " (server '"
              + serverName
              + "').");
      return true;
    }
    // 401 and 403 are treated as a rejected key. Every other status, including other 2xx codes, is
    // reported as a retryable failure.
    if (status != 401 && status != 403) {
      errorLog.accept(
          "ReplayCore cloud connection self-check returned HTTP "
              + status
              + "; recordings are kept on local disk and uploads will retry.");
      return false;
    }
    errorLog.accept(
        "ReplayCore cloud rejected the recording key ("
            + status
            + "): generate or rotate it in the panel under Settings -> Connect a server. "
            + "Recordings are kept on local disk until a valid key is set.");
    return false;
  }

}
