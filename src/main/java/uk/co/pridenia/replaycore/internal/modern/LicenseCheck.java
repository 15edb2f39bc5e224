/*
 * Decides at startup whether recording is enabled. check first runs local checks: that a key is
 * present, that its format is valid (only when asked), and that the cloud-probe flag is set and
 * the server name matches the id pattern. It then runs the probe on a daemon thread with a capped
 * timeout and maps the result: HTTP 200 enables recording and refreshes the grace stamp, an
 * instance-limit rejection disables it, and 401 or 403 disables it and deletes the stamp. Any
 * other outcome falls back to the grace window kept by LicenseGraceStore. Every disabled decision
 * is built by disabled(), which sets notifyAdmin.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

public final class LicenseCheck {

    /**
     * Formats the grace deadline in UTC; for example, epoch millisecond 0 prints as
     * 1970-01-01T00:00:00Z.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);

    /**
     * One to 256 characters drawn from letters, digits, dot, underscore and hyphen; whitespace or
     * an empty string fails.
     */
    private static final Pattern SERVER_ID_PATTERN = Pattern.compile("^[A-Za-z0-9._-]{1,256}$");

    private LicenseCheck() {
    }

    public enum RecordingMode {
        ENABLE,
        DISABLE
    }

    /**
     * Returns an HTTP status code. Throwing InstanceLimitException is treated as a plan-limit
     * rejection, and any other exception as an unreachable cloud.
     */
    public interface LicenseProbe {
        int probe() throws Exception;
    }

    /**
     * check reads these fields directly; the builder defaults keep the text fields non-null.
     */
    public static final class LicenseInputs {

        private final boolean hasLicenceKey;
        private final boolean keyFormatChecked;
        private final ReplayKey licenceKey;
        private final String serverName;
        private final boolean cloudProbe;
        private final String tenantName;
        private final String planName;
        private final String cloudLabel;

        private LicenseInputs(LicenseInputsBuilder builder) {
            this.hasLicenceKey = builder.hasLicenceKey;
            this.keyFormatChecked = builder.keyFormatChecked;
            this.licenceKey = builder.licenceKey;
            this.serverName = builder.serverName;
            this.cloudProbe = builder.cloudProbe;
            this.tenantName = builder.tenantName;
            this.planName = builder.planName;
            this.cloudLabel = builder.cloudLabel;
        }

        public static LicenseInputsBuilder builder() {
            return new LicenseInputsBuilder();
        }

        public static final class LicenseInputsBuilder {

            private boolean hasLicenceKey;
            private boolean keyFormatChecked;
            private ReplayKey licenceKey;
            /**
             * The empty default fails SERVER_ID_PATTERN, so check disables recording with
             * RC-KEY-005 unless a valid name is set.
             */
            private String serverName = "";
            private boolean cloudProbe;
            private String tenantName = "unknown";
            private String planName = "unknown";
            private String cloudLabel = "the cloud";

            public LicenseInputsBuilder withHasLicenceKey(boolean hasLicenceKey) {
                this.hasLicenceKey = hasLicenceKey;
                return this;
            }

            public LicenseInputsBuilder withKeyFormatChecked(boolean keyFormatChecked) {
                this.keyFormatChecked = keyFormatChecked;
                return this;
            }

            public LicenseInputsBuilder withLicenceKey(ReplayKey licenceKey) {
                this.licenceKey = licenceKey;
                return this;
            }

            public LicenseInputsBuilder withServerName(String serverName) {
                // Null becomes "", which also fails the server-id check.
                this.serverName = serverName == null ? "" : serverName;
                return this;
            }

            public LicenseInputsBuilder withCloudProbe(boolean cloudProbe) {
                this.cloudProbe = cloudProbe;
                return this;
            }

            public LicenseInputsBuilder withTenantName(String tenantName) {
                this.tenantName = orDefault(tenantName, "unknown");
                return this;
            }

            public LicenseInputsBuilder withPlanName(String planName) {
                this.planName = orDefault(planName, "unknown");
                return this;
            }

            public LicenseInputsBuilder withCloudLabel(String cloudLabel) {
                this.cloudLabel = orDefault(cloudLabel, "the cloud");
                return this;
            }

            public LicenseInputs build() {
                return new LicenseInputs(this);
            }

            /**
             * Stores the trimmed value, so " gold " becomes "gold"; blank or null gives the
             * fallback.
             */
            private static String orDefault(String value, String fallback) {
                return value == null || value.trim().isEmpty() ? fallback : value.trim();
            }
        }
    }

    /**
     * The code is null only for the verified-enable decision; the grace-enable decision carries
     * RC-GRACE-ACTIVE.
     */
    public static final class LicenseDecision {

        private final RecordingMode mode;
        private final String code;
        private final String message;
        private final boolean notifyAdmin;

        LicenseDecision(RecordingMode mode, String code, String message, boolean notifyAdmin) {
            this.mode = mode;
            this.code = code;
            this.message = message;
            this.notifyAdmin = notifyAdmin;
        }

        public RecordingMode getMode() {
            return mode;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public boolean getNotifyAdmin() {
            return notifyAdmin;
        }

        public boolean isEnabled() {
            return mode == RecordingMode.ENABLE;
        }
    }

    /**
     * All arguments must be non-null. Local checks run before the probe, so a missing key or a bad
     * server name makes no network call. Only the 200 branch, the grace check and the 401/403
     * branch touch the grace store.
     */
    public static LicenseDecision check(LicenseInputs inputs, LicenseProbe probe,
            LicenseGraceStore grace, Duration probeTimeout, LongSupplier nowMillisSupplier) {
        Objects.requireNonNull(inputs, "inputs");
        Objects.requireNonNull(probe, "probe");
        Objects.requireNonNull(grace, "grace");
        Objects.requireNonNull(probeTimeout, "probeTimeout");
        Objects.requireNonNull(nowMillisSupplier, "now");

        if (!inputs.hasLicenceKey) {
            return disabled(
                    "RC-KEY-000",
                    "No licence key configured, so recording is DISABLED. Every ReplayCore server needs a"
                            + " recording key, and the free tier is no exception. Get yours free at"
                            + " https://panel.example -> Settings -> Connect a server, then copy the"
                            + " license-key and add a server-name at the top of plugins/ReplayCore/config.yml."
                            + " [RC-KEY-000]");
        }

        // When format checking is off, a null or invalid key goes on to the probe unchecked.
        if (inputs.keyFormatChecked) {
            if (inputs.licenceKey == null || !inputs.licenceKey.isValid()) {
                // A null key gets RC-KEY-002; otherwise the key supplies its own error code.
                String code = inputs.licenceKey == null ? "RC-KEY-002" : inputs.licenceKey.getErrorCode();
                return disabled(
                        code,
                        "The configured licence key is not valid (it looks corrupted or was only partly"
                                + " copied), so recording is DISABLED. Re-copy the WHOLE license-key from the"
                                + " panel (https://panel.example -> Settings -> Connect a server) into"
                                + " plugins/ReplayCore/config.yml. It must start with \"rck_v1_\" and be on"
                                + " one line. [" + code + "]");
            }
        }

        // A cleared probe flag and a bad server name produce the same RC-KEY-005 decision.
        if (!inputs.cloudProbe || !matchesServerId(inputs.serverName)) {
            return disabled(
                    "RC-KEY-005",
                    "ReplayCore could not load this server's internal identity, so recording is DISABLED."
                            + " Check that plugins/ReplayCore is writable. If this is an upgraded server"
                            + " with an explicit server-id, remove invalid whitespace or characters."
                            + " [RC-KEY-005]");
        }

        // Blocks the caller for at most the clamped timeout, never more than 15 seconds.
        ProbeOutcome outcome = probeWithTimeout(probe, probeTimeout);

        if (outcome.statusCode == 200) {
            // A null key gives an empty fingerprint, which grace.write ignores, so no stamp is
            // stored.
            String fingerprint = inputs.licenceKey == null ? "" : inputs.licenceKey.getFingerprint();
            // No warnings consumer is passed, so a failure to save the stamp is silent here.
            grace.write(nowMillisSupplier.getAsLong(), fingerprint, null);
            return new LicenseDecision(
                    RecordingMode.ENABLE,
                    null,
                    "Recording key verified for tenant " + inputs.tenantName + " as server '"
                            + inputs.serverName + "'. Recording is ENABLED and replays will upload to the"
                            + " cloud. (cloud connection verified)",
                    false);
        }

        // Only fromRejection sets retryable, so this branch is reached only through
        // InstanceLimitException. A probe that itself returns 429 is not retryable and ends in the
        // grace fallback.
        if (outcome.retryable) {
            String plannedLimit = outcome.reason == null || outcome.reason.isEmpty()
                    ? "plan server limit reached"
                    : outcome.reason;
            return disabled(
                    "RC-LIMIT",
                    "ReplayCore cannot connect this server because the workspace server limit has been reached ("
                            + plannedLimit
                            + "). Recording is DISABLED. Free a server slot or upgrade the plan,"
                            + " then restart. Existing local archives and private plugin state remain untouched. [RC-LIMIT]");
        }

        if (outcome.statusCode == 401 || outcome.statusCode == 403) {
            // Deleting the stamp means a rejected key cannot later be kept enabled through the
            // grace window.
            grace.delete();
            return disabled(
                    "RC-KEY-401",
                    "The cloud REJECTED this recording key (HTTP " + outcome.statusCode + "): it is invalid"
                            + " or has been revoked. Recording is DISABLED. Generate a new key at"
                            + " https://panel.example (Settings -> Connect a server) and update the"
                            + " license-key in plugins/ReplayCore/config.yml. [RC-KEY-401]");
        }

        // Covers timeouts, thrown errors and every other status; for example, a 500 is reported as
        // "the cloud returned HTTP 500".
        return graceOrFail(inputs, grace, nowMillisSupplier, outcome.describe());
    }

    /**
     * Enables recording only when a stored stamp exists, the current key's fingerprint is
     * non-empty and equals the stored one, and less than 72 h has passed since the stored success.
     * For example, a stamp 71 h old stays enabled, while one exactly 72 h old is disabled because
     * the comparison is strict.
     */
    private static LicenseDecision graceOrFail(LicenseInputs inputs, LicenseGraceStore grace,
            LongSupplier nowMillisSupplier, String reason) {
        String fingerprint = inputs.licenceKey == null ? "" : inputs.licenceKey.getFingerprint();
        LicenseGraceStore.GraceStamp stamp = grace.read();
        long now = nowMillisSupplier.getAsLong();

        if (stamp != null && !fingerprint.isEmpty() && fingerprint.equals(stamp.getFingerprint())
                && (now - stamp.getLastOkMillis()) < LicenseGraceStore.GRACE_PERIOD_MILLIS) {
            // The deadline is the last success plus 72 h, so it does not move forward while the
            // cloud remains unreachable.
            long deadline = stamp.getLastOkMillis() + LicenseGraceStore.GRACE_PERIOD_MILLIS;
            String deadlineStr = TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(deadline));
            StringBuilder message = new StringBuilder();
            message.append("Could not reach the cloud to verify the recording key (")
                    .append(reason)
                    .append("). Using the cached grace window: recording stays ENABLED until ")
                    .append(deadlineStr)
                    .append(". Replays are saved locally and upload when the cloud is reachable.");
            return new LicenseDecision(
                    RecordingMode.ENABLE,
                    "RC-GRACE-ACTIVE",
                    message.toString(),
                    false);
        }

        return disabled(
                "RC-GRACE",
                "Could not reach the cloud to verify the recording key and the 72h grace window has expired"
                        + " (or there is no recent successful check), so recording is DISABLED to fail safe."
                        + " Restore this server's connection to " + inputs.cloudLabel
                        + " and restart. [RC-GRACE]");
    }

    /**
     * Creates a fresh single-thread executor on each call. The thread is a daemon, so a hung probe
     * cannot keep the JVM alive, and shutdownNow in finally interrupts any probe still running.
     */
    private static ProbeOutcome probeWithTimeout(LicenseProbe probe, Duration timeout) {
        final LicenseProbe finalProbe = probe;
        ExecutorService executor = Executors.newSingleThreadExecutor(
                new ThreadFactory() {

                    @Override
                    public Thread newThread(Runnable task) {
                        Thread thread = new Thread(task, "replaycore-license-probe");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        try {
            Callable<ProbeOutcome> callable = () -> {
                // Exceptions are turned into outcomes inside the task, so the ExecutionException
                // branch below only sees throwables that are not Exceptions.
                try {
                    return ProbeOutcome.fromStatus(finalProbe.probe());
                }
                catch (InstanceLimitException limit) {
                    return ProbeOutcome.fromRejection(limit.getReason());
                }
                catch (InterruptedException ex) {
                    // Restores the probe thread's interrupt flag before returning normally.
                    Thread.currentThread().interrupt();
                    return ProbeOutcome.fromError("the verification was interrupted");
                }
                catch (Exception ex) {
                    return ProbeOutcome.fromError(describeError(ex));
                }
            };
            Future<ProbeOutcome> future = executor.submit(callable);
            // Clamps the wait to between 1 ms and 15000 ms: a zero or negative timeout waits 1 ms,
            // and 30 s waits 15000 ms.
            long waitMs = Math.max(1L, Math.min(timeout.toMillis(), 15_000L));
            try {
                return future.get(waitMs, TimeUnit.MILLISECONDS);
            }
            catch (TimeoutException timed) {
                // Interrupts the probe thread so a blocking call can stop; the executor shutdown
                // in finally does the same.
                future.cancel(true);
                return ProbeOutcome.fromError("the cloud did not respond within " + waitMs + " ms");
            }
            catch (InterruptedException ex) {
                future.cancel(true);
                // Restores the caller's interrupt flag, which future.get cleared when it threw.
                Thread.currentThread().interrupt();
                return ProbeOutcome.fromError("the verification was interrupted");
            }
            catch (ExecutionException ex) {
                Throwable cause = ex.getCause();
                if (cause instanceof InstanceLimitException) {
                    return ProbeOutcome.fromRejection(((InstanceLimitException) cause).getReason());
                }
                return ProbeOutcome.fromError(describeError(cause == null ? ex : cause));
            }
        }
        finally {
            executor.shutdownNow();
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank; for
     * example, a message-less SocketTimeoutException gives "SocketTimeoutException".
     */
    private static String describeError(Throwable error) {
        if (error == null) {
            return "an unknown error";
        }
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName()
                : message;
    }

    private static boolean matchesServerId(String serverId) {
        return serverId != null && SERVER_ID_PATTERN.matcher(serverId).matches();
    }

    /**
     * Every disabled decision asks for the admin to be notified.
     */
    private static LicenseDecision disabled(String code, String message) {
        return new LicenseDecision(RecordingMode.DISABLE, code, message, true);
    }

    public static boolean isValidServerId(String serverId) {
        return matchesServerId(serverId);
    }

    /**
     * statusCode holds the HTTP status for a completed probe, 429 for a limit rejection and -1 for
     * an error or timeout; error is set only in that last case.
     */
    private static final class ProbeOutcome {

        final int statusCode;
        final boolean retryable;
        final String reason;
        final String error;

        private ProbeOutcome(int statusCode, boolean retryable, String reason, String error) {
            this.statusCode = statusCode;
            this.retryable = retryable;
            this.reason = reason;
            this.error = error;
        }

        static ProbeOutcome fromStatus(int statusCode) {
            return new ProbeOutcome(statusCode, false, null, null);
        }

        static ProbeOutcome fromRejection(String reason) {
            return new ProbeOutcome(429, true, reason, null);
        }

        static ProbeOutcome fromError(String message) {
            return new ProbeOutcome(-1, false, null, message);
        }

        /**
         * Prefers the error text, and otherwise reports the status code.
         */
        String describe() {
            if (error != null) {
                return error;
            }
            return "the cloud returned HTTP " + statusCode;
        }
    }
}
