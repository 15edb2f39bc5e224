package uk.co.pridenia.replaycore.internal.legacy;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import uk.co.pridenia.replaycore.internal.modern.LicenseGraceStore;

/**
 * Decides whether the legacy recorder may record. The checks run in a fixed order and the first
 * failing one refuses: no key, a malformed key, an unusable server id, then the cloud probe. Only
 * a cloud answer of 200, or a grace stamp that such an answer left for the same key less than 72 h
 * ago, lets recording start. Every refusal is reportable.
 */
public final class LicenseVerifier {

    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);

    /** 1 to 256 letters, digits, '.', '_' or '-'. */
    private static final Pattern SERVER_ID_PATTERN = Pattern.compile("^[A-Za-z0-9._-]{1,256}$");

    private LicenseVerifier() {
    }

    /** Asks the cloud once whether the key is accepted and returns the HTTP status. */
    public interface CloudProbe {
        int probe() throws Exception;
    }

    public static boolean isValidServerId(String serverId) {
        return serverId != null && SERVER_ID_PATTERN.matcher(serverId).matches();
    }

    /**
     * The probe runs only after every local check passes, on its own daemon thread, waited on for
     * the timeout held to 1–15,000 ms. A 200 refreshes the grace stamp; a 401 or 403 deletes it;
     * any other status, error or timeout falls back to the grace window.
     */
    public static Decision evaluate(Config config, CloudProbe probe, LicenseGraceStore grace,
                                    Duration timeout, LongSupplier nowMillis) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(probe, "probe");
        Objects.requireNonNull(grace, "grace");
        Objects.requireNonNull(timeout, "timeout");
        Objects.requireNonNull(nowMillis, "nowMillis");

        if (!config.keyConfigured) {
            return refuse("RC-KEY-000", "No licence key configured, so recording is DISABLED. Every ReplayCore"
                    + " server needs a recording key. Add the license-key from the Dashboard (Settings ->"
                    + " Connect a server) to plugins/ReplayCore/config.yml. [RC-KEY-000]");
        }
        if (config.strictKeyCheck && (config.key == null || !config.key.isValid())) {
            final String code = config.key == null || config.key.getError() == null
                    ? "RC-KEY-002" : config.key.getError();
            return refuse(code, "The configured licence key is not valid (it looks corrupted or was only"
                    + " partly copied), so recording is DISABLED. Re-copy the whole license-key, starting"
                    + " with \"" + LicenseKey.PREFIX + "\", onto one line of plugins/ReplayCore/config.yml."
                    + " [" + code + "]");
        }
        if (!config.verifyWithCloud || !isValidServerId(config.serverName)) {
            return refuse("RC-KEY-005", "ReplayCore could not load this server's identity, so recording is"
                    + " DISABLED. Check that plugins/ReplayCore is writable and that an explicit server-id"
                    + " holds only letters, digits, '.', '_' or '-'. [RC-KEY-005]");
        }

        final String fingerprint = config.key == null ? "" : config.key.getSecretFingerprint();
        // -1 stands for "no HTTP status", with the failure text as the reason.
        int status = -1;
        String failure = null;
        try {
            status = probeWithTimeout(probe, timeout);
        } catch (final Exception error) {
            failure = error.getMessage() == null || error.getMessage().trim().isEmpty()
                    ? error.getClass().getSimpleName() : error.getMessage();
        }

        if (status == 200) {
            grace.write(nowMillis.getAsLong(), fingerprint, null);
            return new Decision(true, null, "Recording key verified for tenant " + config.tenantName
                    + " as server '" + config.serverName + "' (" + config.planName + "). Recording is ENABLED.", false);
        }
        if (status == 401 || status == 403) {
            // A rejected key must not be kept alive by an earlier stamp.
            grace.delete();
            return refuse("RC-KEY-401", "The cloud REJECTED this recording key (HTTP " + status + "): it is"
                    + " invalid or has been revoked. Recording is DISABLED. Generate a new key in the"
                    + " Dashboard and update the license-key in plugins/ReplayCore/config.yml. [RC-KEY-401]");
        }

        final String reason = failure != null ? failure : "the cloud returned HTTP " + status;
        final LicenseGraceStore.GraceStamp stamp = grace.read();
        final long now = nowMillis.getAsLong();
        // The stamp counts only for the same key and strictly under the grace period.
        if (stamp != null && !fingerprint.isEmpty() && fingerprint.equals(stamp.getFingerprint())
                && now - stamp.getLastOkMillis() < LicenseGraceStore.GRACE_PERIOD_MILLIS) {
            final String deadline = TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(
                    stamp.getLastOkMillis() + LicenseGraceStore.GRACE_PERIOD_MILLIS));
            return new Decision(true, "RC-GRACE-ACTIVE", "Could not reach the cloud to verify the"
                    + " recording key (" + reason + "). Recording stays ENABLED in the grace window until "
                    + deadline + "; replays upload when " + config.cloudName + " is reachable.", false);
        }
        return refuse("RC-GRACE", "Could not reach the cloud to verify the recording key (" + reason
                + ") and there is no recent successful check, so recording is DISABLED. Restore this"
                + " server's connection to " + config.cloudName + " and restart. [RC-GRACE]");
    }

    private static int probeWithTimeout(final CloudProbe probe, final Duration timeout) throws Exception {
        final FutureTask<Integer> task = new FutureTask<Integer>(() -> probe.probe());
        final Thread thread = new Thread(task, "replaycore-license-probe");
        // A hung probe must not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        final long waitMs = Math.max(1L, Math.min(timeout.toMillis(), 15_000L));
        try {
            return task.get(waitMs, TimeUnit.MILLISECONDS);
        } catch (final TimeoutException timedOut) {
            task.cancel(true);
            throw new Exception("the cloud did not respond within " + waitMs + " ms");
        } catch (final InterruptedException interrupted) {
            task.cancel(true);
            Thread.currentThread().interrupt();
            throw new Exception("the verification was interrupted");
        } catch (final ExecutionException failed) {
            final Throwable cause = failed.getCause() == null ? failed : failed.getCause();
            throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
        }
    }

    private static Decision refuse(String code, String message) {
        return new Decision(false, code, message, true);
    }

    /** What the verifier is told about this installation. */
    public static final class Config {
        private final boolean keyConfigured;
        private final boolean strictKeyCheck;
        private final LicenseKey key;
        private final String serverName;
        private final boolean verifyWithCloud;
        private final String tenantName;
        private final String planName;
        private final String cloudName;

        private Config(Builder builder) {
            this.keyConfigured = builder.keyConfigured;
            this.strictKeyCheck = builder.strictKeyCheck;
            this.key = builder.key;
            this.serverName = builder.serverName;
            this.verifyWithCloud = builder.verifyWithCloud;
            this.tenantName = builder.tenantName;
            this.planName = builder.planName;
            this.cloudName = builder.cloudName;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private boolean keyConfigured;
            private boolean strictKeyCheck;
            private LicenseKey key;
            /** The empty default fails the server id check, so an unset name refuses. */
            private String serverName = "";
            private boolean verifyWithCloud;
            private String tenantName = "unknown";
            private String planName = "unknown";
            private String cloudName = "the cloud";

            private Builder() {
            }

            /** Whether any credential (key or tenant and secret) is configured. */
            public Builder setKeyConfigured(boolean keyConfigured) {
                this.keyConfigured = keyConfigured;
                return this;
            }

            /** Whether a licence key was given, so its format is checked here. */
            public Builder setStrictKeyCheck(boolean strictKeyCheck) {
                this.strictKeyCheck = strictKeyCheck;
                return this;
            }

            public Builder setKey(LicenseKey key) {
                this.key = key;
                return this;
            }

            public Builder setServerName(String serverName) {
                this.serverName = serverName == null ? "" : serverName;
                return this;
            }

            /** False when the server id is unusable, which refuses before any probe. */
            public Builder setVerifyWithCloud(boolean verifyWithCloud) {
                this.verifyWithCloud = verifyWithCloud;
                return this;
            }

            public Builder setTenantName(String tenantName) {
                this.tenantName = orDefault(tenantName, "unknown");
                return this;
            }

            public Builder setPlanName(String planName) {
                this.planName = orDefault(planName, "unknown");
                return this;
            }

            public Builder setCloudName(String cloudName) {
                this.cloudName = orDefault(cloudName, "the cloud");
                return this;
            }

            public Config build() {
                return new Config(this);
            }

            private static String orDefault(String value, String fallback) {
                return value == null || value.trim().isEmpty() ? fallback : value.trim();
            }
        }
    }

    /** The verdict; a code is set on every refusal and on a pass within the grace window. */
    public static final class Decision {
        private final boolean enabled;
        private final String code;
        private final String message;
        private final boolean reportable;

        Decision(boolean enabled, String code, String message, boolean reportable) {
            this.enabled = enabled;
            this.code = code;
            this.message = message;
            this.reportable = reportable;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /** True for refusals, which are logged as severe. */
        public boolean isReportable() {
            return reportable;
        }
    }
}
