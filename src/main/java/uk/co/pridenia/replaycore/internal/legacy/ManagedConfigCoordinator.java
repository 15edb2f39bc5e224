/*
 * Keeps a server's managed configuration in step with a cloud service: it fetches a revision
 * conditionally by ETag, validates it against the declared runtime capabilities, hands it to a
 * ConfigApplier, persists it through a ConfigCache transaction and acknowledges the outcome back
 * to the cloud. The startup restore, refreshes, local imports and close all synchronise on one
 * lock, so the applied, last-good, pending-acknowledgement and pending-import state change in a
 * single order. A pending acknowledgement or local import must succeed before a new revision is
 * fetched. A credential error, or a rollback that itself fails, puts the coordinator into a
 * permanent failed state that closes it and notifies a failure listener.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/**
 * Fetches, validates, applies and acknowledges managed configuration
 * revisions, keeping the last good configuration when a revision fails.
 */
public final class ManagedConfigCoordinator implements AutoCloseable {

    /**
     * Callback that projects a revision onto the running server. Its result decides whether the
     * coordinator commits. rollbackApply is called to undo an apply that threw, a startup apply
     * that was not fully applied, or an accepted apply whose cache commit failed.
     */
    public interface ConfigApplier {
        /**
         * Applies a validated revision. {@code referenceGood} is the last
         * fully applied revision and {@code liveAfterFailedAttempt} the
         * currently applied one; both are null when the cached revision is
         * restored at startup.
         */
        ApplyResult applyRevision(
                ManagedConfig candidate,
                ManagedConfig referenceGood,
                ManagedConfig liveAfterFailedAttempt,
                boolean startup) throws Exception;

        /**
         * Restores the runtime to the previously applied projection after a
         * candidate could not be applied or committed.
         */
        void rollbackApply(
                ManagedConfig referenceGood,
                ManagedConfig liveAfterFailedAttempt,
                ManagedConfig candidate,
                boolean startup) throws Exception;
    }

    /**
     * Why the coordinator stopped: IDENTITY_UNAVAILABLE when a ConfigCredentialException ends a
     * refresh, import or acknowledgement, and APPLY_INTEGRITY when a rollback after a failed apply
     * or commit itself throws.
     */
    public enum CoordinatorFailureKind {
        IDENTITY_UNAVAILABLE,
        APPLY_INTEGRITY
    }

    /**
     * Immutable record of the terminal failure. The constructor rejects a null kind or cause, and
     * markFailed creates at most one per coordinator because it returns early once one exists.
     */
    public static final class CoordinatorFailure {
        private final CoordinatorFailureKind kind;
        private final IOException cause;

        CoordinatorFailure(CoordinatorFailureKind kind, IOException cause) {
            this.kind = Objects.requireNonNull(kind, "kind");
            this.cause = Objects.requireNonNull(cause, "cause");
        }

        public CoordinatorFailureKind getKind() {
            return kind;
        }

        public IOException getCause() {
            return cause;
        }
    }

    private final ReplayCoreCloudClient apiClient;
    /**
     * Parses and checks fetched bodies against tenant, server, plugin version and the current
     * clock time; it is also handed to the cache when the last-known-good copy is loaded.
     */
    private final ManagedConfigValidator configParser = new ManagedConfigValidator();
    private final ConfigCache configCache;
    private final String tenantId;
    private final String serverId;
    private final String pluginVersion;
    private final String minecraftVersion;
    /**
     * Frozen, validated copy built by normalizeCapabilities. It is sent in every status report and
     * read by validateAuthoritativeConfig for the lane and the optional message and menu flags.
     */
    private final Map<String, Object> capabilities;
    private final ConfigApplier applier;
    private final java.util.function.Consumer<String> messageSink;
    /**
     * Millisecond time source passed to validation and cache loading; the package-private
     * constructor accepts a substitute.
     */
    private final LongSupplier clock;
    /**
     * One daemon thread runs both refreshAsync tasks and the polling loop, so background refreshes
     * never overlap one another; close and markFailed stop it with shutdownNow.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Set by close or markFailed. refresh and importLocalConfiguration check it under the lock, so
     * a task that was already queued turns into a no-op.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Ensures startPolling schedules at most one fixed-delay loop for the coordinator's lifetime.
     */
    private final AtomicBoolean pollingStarted = new AtomicBoolean();

    // Serialises refreshes, imports and close.
    private final Object lock = new Object();

    /**
     * Revision currently projected onto the runtime, including one that was accepted but only
     * partly applied; its ETag drives the conditional fetch.
     */
    private volatile ManagedConfig appliedConfig;
    /**
     * Latest revision whose status was exactly applied; it is passed to the applier as the
     * reference to fall back to.
     */
    private volatile ManagedConfig lastGoodConfig;
    private volatile ApplyResult lastResult;
    /**
     * Status JSON still to be sent to the cloud. While it is non-null, refresh retries the send
     * and fetches nothing new until the send succeeds.
     */
    private volatile String pendingAck;
    /**
     * Local inventory whose import the cloud has not yet confirmed; each refresh retries it before
     * fetching.
     */
    private volatile ConfigInventory pendingImport;
    /**
     * Last status JSON the cloud accepted; recordPendingAck skips queueing a status identical to
     * it.
     */
    private volatile String ackedStatus = "";
    /**
     * Code of the last message passed to messageSink. A repeat of the same code is suppressed
     * until a successful step resets this to empty.
     */
    private volatile String lastReportedError = "";
    private volatile CoordinatorFailure failure;
    private volatile java.util.function.Consumer<CoordinatorFailure> failureListener;

    public ManagedConfigCoordinator(
            ReplayCoreCloudClient client,
            ConfigCache cache,
            String tenantId,
            String serverId,
            String pluginVersion,
            String minecraftVersion,
            Map<String, Object> capabilities,
            ConfigApplier applier,
            java.util.function.Consumer<String> messageSink) {
        // Production constructor: validation time comes from the wall clock in milliseconds.
        this(client, cache, tenantId, serverId, pluginVersion, minecraftVersion,
                capabilities, applier, messageSink, System::currentTimeMillis);
    }

    ManagedConfigCoordinator(
            ReplayCoreCloudClient client,
            ConfigCache cache,
            String tenantId,
            String serverId,
            String pluginVersion,
            String minecraftVersion,
            Map<String, Object> capabilities,
            ConfigApplier applier,
            java.util.function.Consumer<String> messageSink,
            LongSupplier clock) {
        this.apiClient = Objects.requireNonNull(client, "client");
        this.configCache = Objects.requireNonNull(cache, "cache");
        this.tenantId = requireText(tenantId, "tenantId");
        this.serverId = requireText(serverId, "serverId");
        this.pluginVersion = requireText(pluginVersion, "pluginVersion");
        this.minecraftVersion = requireText(minecraftVersion, "minecraftVersion");
        // Throws IllegalArgumentException for unknown keys, wrongly typed values or a missing
        // lane, so a misconfigured runtime fails at construction.
        this.capabilities = normalizeCapabilities(capabilities);
        this.applier = Objects.requireNonNull(applier, "applier");
        // A null sink becomes a no-op, so reportError can always call it.
        this.messageSink = messageSink == null ? ignored -> { } : messageSink;
        this.clock = Objects.requireNonNull(clock, "clock");
        // Daemon thread, so a waiting poll cannot keep the JVM from exiting.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "replaycore-managed-configuration");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Applies the locally cached last-known-good configuration, or returns
     * null when none is cached.
     */
    public ManagedConfig restoreLastKnownGood() throws IOException {
        synchronized (lock) {
            ensureOpen();
            // A null result means nothing is cached, and the method returns without touching any
            // state.
            ManagedConfig cached = configCache.loadLastKnownGood(configParser, tenantId, serverId, pluginVersion, clock.getAsLong());
            if (cached == null) {
                return null;
            }
            // Checked against this runtime's capabilities before any apply, so an IOException here
            // leaves the runtime untouched.
            validateAuthoritativeConfig(cached);
            ApplyResult result;
            try {
                // Both reference arguments are null, matching the startup-restore contract
                // described on ConfigApplier.
                result = applier.applyRevision(cached, null, null, true);
            } catch (Exception | LinkageError error) {
                // If this rollback itself throws, ConfigIntegrityException marks the coordinator
                // failed and propagates in place of the IOException below.
                rollbackFailedApply(null, null, cached, true, error);
                // Startup projection is all-or-nothing.
                throw new IOException("ReplayCore could not apply its last-known-good configuration", error);
            }
            // A null result or any status other than applied fails the restore. The rollback runs
            // only for a result that the applier reported as accepted.
            if (result == null || !"applied".equals(result.getStatus())) {
                IOException partial = new IOException("ReplayCore could not fully apply its last-known-good configuration at startup");
                if (result != null && result.isAccepted()) {
                    rollbackFailedApply(null, null, cached, true, partial);
                }
                throw partial;
            }
            // State is recorded only after a fully applied result, so a failed restore leaves the
            // applied and last-good fields as they were.
            appliedConfig = cached;
            lastGoodConfig = cached;
            lastResult = result;
            // Queues the status report; the next refresh sends it before fetching anything.
            recordPendingAck(cached, result);
            return cached;
        }
    }

    /** Performs the startup refresh synchronously. */
    public boolean syncAtStartup() {
        // Passes startup=true, which makes refresh undo and reject any accepted result that is not
        // fully applied.
        return refresh(true);
    }

    /** Performs a synchronous conditional fetch on the caller's thread. */
    public boolean sync() {
        return refresh(false);
    }

    /** Schedules a refresh on the coordinator's background thread. */
    public void refreshAsync() {
        ensureOpen();
        // Runs on the scheduler thread and discards the boolean result. ensureOpen makes this
        // throw once the coordinator is closed or failed.
        scheduler.execute(() -> refresh(false));
    }

    /** Starts a single fixed-delay cloud-fetch loop for this coordinator. */
    public void startPolling(Duration interval) {
        ensureOpen();
        if (interval == null || interval.isZero() || interval.isNegative()) {
            throw new IllegalArgumentException("poll interval must be positive");
        }
        if (!pollingStarted.compareAndSet(false, true)) {
            throw new IllegalStateException("managed configuration polling has already started");
        }
        // toMillis truncates, so for example an interval of 500 microseconds becomes 0 and is
        // raised to 1 ms.
        long milliseconds = Math.max(1L, interval.toMillis());
        // Fixed delay means each refresh starts one interval after the previous one finished, and
        // the first runs one interval after this call.
        scheduler.scheduleWithFixedDelay(() -> refresh(false), milliseconds, milliseconds, TimeUnit.MILLISECONDS);
    }

    public ManagedConfig getAppliedConfig() {
        return appliedConfig;
    }

    public ManagedConfig getLastGoodConfig() {
        return lastGoodConfig;
    }

    public ApplyResult getLastResult() {
        return lastResult;
    }

    public boolean hasFailure() {
        return failure != null;
    }

    public CoordinatorFailure getFailure() {
        return failure;
    }

    /**
     * A listener registered after a failure is told about it at once, so late registration still
     * sees the terminal state.
     */
    public void setFailureListener(java.util.function.Consumer<CoordinatorFailure> listener) {
        failureListener = listener;
        CoordinatorFailure current = failure;
        if (listener != null && current != null) {
            listener.accept(current);
        }
    }

    /**
     * Reports the local configuration to the cloud unless that import has
     * already been recorded.
     */
    public boolean importLocalConfiguration(ConfigInventory inventory) {
        synchronized (lock) {
            // Returns false without doing any work once closed or failed, whereas
            // restoreLastKnownGood, refreshAsync and startPolling throw instead.
            if (closed.get() || failure != null) {
                return false;
            }
            // Nothing to report counts as success and drops any older pending import.
            if (inventory == null || !inventory.hasData()) {
                pendingImport = null;
                return true;
            }
            try {
                // An inventory whose hash the cache has already recorded is not sent again.
                if (configCache.hasRecordedImport(tenantId, serverId, inventory.getHash())) {
                    pendingImport = null;
                    return true;
                }
                // Stored before the send, so if the send fails the next refresh retries it.
                pendingImport = inventory;
                return importPendingConfiguration();
            } catch (ConfigCredentialException exception) {
                markFailed(CoordinatorFailureKind.IDENTITY_UNAVAILABLE, exception,
                        "ReplayCore cannot report its local configuration import because this server connection was reset. [RC-CONFIG-AUTH]");
                return false;
            } catch (InterruptedException exception) {
                // Restores the interrupt flag for the caller; the import stays pending.
                Thread.currentThread().interrupt();
                return false;
            } catch (IOException exception) {
                // pendingImport stays set. The message appears once, until a successful step
                // clears lastReportedError.
                reportError("IMPORT_RETRY",
                        "ReplayCore could not report its existing local configuration; it will retry without discarding it. [RC-CONFIG-IMPORT]");
                return false;
            }
        }
    }

    /**
     * Single refresh cycle shared by sync, startup, async and polling. It flushes any pending
     * acknowledgement and import, fetches with the applied ETag, then either confirms a 304,
     * refreshes the cache for identical content, or applies, commits and acknowledges a new
     * revision. It returns true only when the cycle ended with nothing left unreported.
     */
    private boolean refresh(boolean startup) {
        synchronized (lock) {
            if (closed.get() || failure != null) {
                return false;
            }
            try {
                // A pending result is acknowledged before another revision is fetched.
                if (!acknowledgePending()) {
                    return false;
                }
                // A failed import ends the cycle before any fetch.
                if (pendingImport != null && !importPendingConfiguration()) {
                    return false;
                }
                ManagedConfig previousApplied = appliedConfig;
                ManagedConfig previousGood = lastGoodConfig;
                // With no applied revision no ETag is sent, so the fetch is unconditional.
                String etag = previousApplied == null ? null : previousApplied.getEtag();
                ReplayCoreCloudClient.ConfigFetchResult response = apiClient.fetchConfig(serverId, etag);
                // A 304 counts only when it echoes the applied ETag. A 304 with no applied
                // revision or with a different ETag becomes an IOException, which the catch-all
                // below reports.
                if (response.status() == 304) {
                    if (previousApplied == null || response.etag() == null ||
                            !previousApplied.getEtag().equals(response.etag())) {
                        throw new IOException("ReplayCore cloud returned a mismatched not-modified response");
                    }
                    // A successful cycle resets error suppression, so the next failure is reported
                    // again.
                    clearLastError();
                    return true;
                }

                ManagedConfig candidate = configParser.validate(
                        response.body(), tenantId, serverId, pluginVersion, clock.getAsLong());
                // The response ETag must equal the one inside the validated body, so the next
                // conditional fetch sends a value tied to the content actually applied.
                if (response.etag() == null || !candidate.getEtag().equals(response.etag())) {
                    throw new IOException("ReplayCore cloud returned a mismatched configuration ETag");
                }
                validateAuthoritativeConfig(candidate);
                checkRevisionOrder(previousApplied, candidate);
                // checkRevisionOrder has already rejected a reused revision with different
                // content, so matching revision, hash and authority here means there is nothing
                // new to apply.
                if (previousApplied != null && previousApplied.getRevision() == candidate.getRevision() &&
                        previousApplied.getHash().equals(candidate.getHash()) &&
                        previousApplied.isAuthoritative() == candidate.isAuthoritative()) {
                    // Same revision and content: only the cached copy is refreshed.
                    try (ConfigCache.CacheTransaction transaction = configCache.beginWrite(candidate)) {
                        transaction.commit();
                    }
                    appliedConfig = candidate;
                    // Re-reports the previous result, or an empty result when no result has been
                    // recorded yet.
                    recordPendingAck(candidate, lastResult == null ? ApplyResult.empty() : lastResult);
                    clearLastError();
                    return acknowledgePending();
                }

                // The cache write is opened before the apply, but commit is called only after the
                // applier accepted the revision.
                try (ConfigCache.CacheTransaction transaction = configCache.beginWrite(candidate)) {
                    ApplyResult result;
                    try {
                        result = applier.applyRevision(candidate, previousGood, previousApplied, startup);
                    } catch (Exception | LinkageError applyError) {
                        // A throwing applier is rolled back and then treated as a rejected result;
                        // only a rollback that itself throws leaves this block, as
                        // ConfigIntegrityException.
                        rollbackFailedApply(previousGood, previousApplied, candidate, startup, applyError);
                        result = ApplyResult.failed("APPLY_FAILED");
                    }
                    if (result == null) {
                        result = ApplyResult.failed("APPLY_FAILED");
                    }
                    // A rejected result is sent to the cloud at once rather than queued, and
                    // appliedConfig and lastGoodConfig keep their values.
                    if (!result.isAccepted()) {
                        reportStatus(candidate, result);
                        reportError("APPLY_FAILED",
                                "ReplayCore retained its last good configuration because the new revision could not be applied. [RC-CONFIG-APPLY]");
                        return false;
                    }
                    // At startup an accepted but partial result is undone through
                    // restorePreviousProjection, and nothing is committed.
                    if (startup && !"applied".equals(result.getStatus())) {
                        // At startup only a fully applied revision is accepted.
                        restorePreviousProjection(
                                previousGood,
                                previousApplied,
                                candidate,
                                true,
                                new IOException("startup configuration was not fully applied"));
                        return false;
                    }
                    try {
                        // Persist the candidate; on failure the previous
                        // projection is restored.
                        transaction.commit();
                    } catch (Exception | LinkageError persistenceError) {
                        // The applier has already changed the runtime, so a failed commit must
                        // undo that projection to keep runtime and cache consistent.
                        restorePreviousProjection(previousGood, previousApplied, candidate, startup, persistenceError);
                        return false;
                    }
                    // An accepted but partial result still becomes the applied revision, while
                    // lastGoodConfig advances only for status applied. For example, a partial
                    // revision 7 over good revision 6 leaves 7 applied and 6 as the reference for
                    // the next apply.
                    appliedConfig = candidate;
                    lastResult = result;
                    if ("applied".equals(result.getStatus())) {
                        lastGoodConfig = candidate;
                    }
                    recordPendingAck(candidate, result);
                    clearLastError();
                    // Sends the new status at once; if the send fails it stays pending and blocks
                    // the next fetch until it succeeds.
                    return acknowledgePending();
                }
            } catch (ConfigCredentialException exception) {
                // Credential errors are terminal: the coordinator closes, and no later refresh or
                // import runs.
                markFailed(CoordinatorFailureKind.IDENTITY_UNAVAILABLE, exception,
                        "ReplayCore cannot refresh managed configuration because this server connection was reset. [RC-CONFIG-AUTH]");
                return false;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception | LinkageError exception) {
                // The exception's simple class name serves as the suppression code, so the same
                // kind of failure on every poll is reported only once.
                reportError(exception.getClass().getSimpleName(),
                        "ReplayCore could not refresh managed configuration; the last good configuration remains active. [RC-CONFIG-LKG]");
                return false;
            }
        }
    }

    /**
     * Allows any higher revision and an identical repeat. For example, with revision 5 applied,
     * revision 4, or revision 5 with a different hash or authority flag, is rejected; nothing is
     * checked before the first applied revision.
     */
    private void checkRevisionOrder(ManagedConfig applied, ManagedConfig candidate) throws IOException {
        if (applied == null) {
            return;
        }
        if (candidate.getRevision() < applied.getRevision()) {
            throw new IOException("ReplayCore cloud returned an older configuration revision");
        }
        if (candidate.getRevision() == applied.getRevision() &&
                (!candidate.getHash().equals(applied.getHash()) || candidate.isAuthoritative() != applied.isAuthoritative())) {
            // Equal revisions must carry identical content.
            throw new IOException("ReplayCore cloud reused a configuration revision for different content");
        }
    }

    @SuppressWarnings("unchecked")
    void validateAuthoritativeConfig(ManagedConfig candidate) throws IOException {
        if (candidate.isAuthoritative()) {
            Object lane = capabilities.get("lane");
            // normalizeCapabilities guarantees that lane is present and is either legacy or
            // modern.
            Set<String> laneSpecificKeys = ManagedConfigSchema.keysForLane(lane instanceof String ? (String) lane : "");
            // Set equality means both a missing key and an extra key fail validation.
            if (!candidate.getSettings().keySet().equals(laneSpecificKeys) ||
                    !candidate.getSettingRules().keySet().equals(laneSpecificKeys)) {
                throw new IOException("ReplayCore cloud returned an incomplete authoritative configuration");
            }
            Object english = candidate.getMessages().get("en_gb");
            // en_gb must be a map whose keys equal the schema's message key set exactly.
            if (!(english instanceof Map) || !((Map<?, ?>) english).keySet()
                    .equals(ManagedMessageSchema.messageKeys())) {
                throw new IOException("ReplayCore cloud returned an incomplete authoritative message catalogue");
            }
        }

        // Message keys in optional domains require the matching capability.
        boolean pluginMessages = Boolean.TRUE.equals(capabilities.get("pluginMessages"));
        boolean recorderMessages = Boolean.TRUE.equals(capabilities.get("recorderMessages"));
        for (Object value : candidate.getMessages().values()) {
            // Every locale's keys are scanned, so a plugin. or recorder. key in any language needs
            // the matching capability.
            for (String key : ((Map<String, ?>) value).keySet()) {
                if (key.startsWith("plugin.") && !pluginMessages) {
                    throw new IOException("this runtime cannot apply Dashboard plugin messages");
                }
                if (key.startsWith("recorder.") && !recorderMessages) {
                    throw new IOException("this runtime cannot apply Dashboard recorder messages");
                }
            }
        }
        // Any menu in the revision requires the menus capability, even if the revision is not
        // authoritative.
        if (!candidate.getMenus().isEmpty() && !Boolean.TRUE.equals(capabilities.get("menus"))) {
            throw new IOException("this runtime cannot apply Dashboard menus");
        }
    }

    /**
     * Undoes an accepted apply that cannot stand: a startup result that is not fully applied, or a
     * failed commit. On a successful rollback it reports PERSISTENCE_FAILED. If the rollback
     * throws, it marks the coordinator failed with APPLY_INTEGRITY and throws.
     */
    private void restorePreviousProjection(
            ManagedConfig lastGood,
            ManagedConfig liveAfterFailedAttempt,
            ManagedConfig candidate,
            boolean startup,
            Throwable cause) throws ConfigIntegrityException {
        try {
            applier.rollbackApply(lastGood, liveAfterFailedAttempt, candidate, startup);
        } catch (Exception | LinkageError rollbackError) {
            ConfigIntegrityException terminal = new ConfigIntegrityException(
                    "managed configuration failed and the previous runtime projection could not be restored",
                    rollbackError);
            // The original failure is kept as suppressed, while the rollback error is the cause.
            terminal.addSuppressed(cause);
            markFailed(CoordinatorFailureKind.APPLY_INTEGRITY, terminal,
                    "ReplayCore stopped managed configuration because the previous runtime projection could not be restored safely. [RC-CONFIG-INTEGRITY-TERMINAL]");
            throw terminal;
        }
        reportError("PERSISTENCE_FAILED",
                "ReplayCore restored its previous configuration because the new last-known-good state could not be committed. [RC-CONFIG-PERSIST]");
    }

    /**
     * Used when applyRevision threw, or when the startup restore was not fully applied. Unlike
     * restorePreviousProjection it reports nothing on
     * success, because the caller then reports the failed result.
     */
    private void rollbackFailedApply(
            ManagedConfig lastGood,
            ManagedConfig liveAfterFailedAttempt,
            ManagedConfig candidate,
            boolean startup,
            Throwable cause) throws ConfigIntegrityException {
        try {
            applier.rollbackApply(lastGood, liveAfterFailedAttempt, candidate, startup);
        } catch (Exception | LinkageError rollbackError) {
            ConfigIntegrityException terminal = new ConfigIntegrityException(
                    "managed configuration application failed and the previous runtime projection could not be restored",
                    rollbackError);
            terminal.addSuppressed(cause);
            // Terminal: unlike the ordinary rejected-result path, the runtime state is now
            // unknown, so the coordinator stops polling and accepts no further refreshes.
            markFailed(CoordinatorFailureKind.APPLY_INTEGRITY, terminal,
                    "ReplayCore stopped managed configuration because a failed apply could not be rolled back safely. [RC-CONFIG-INTEGRITY-TERMINAL]");
            throw terminal;
        }
    }

    /**
     * Sends a rejected result immediately, without touching pendingAck or ackedStatus.
     */
    private void reportStatus(ManagedConfig candidate, ApplyResult result)
            throws IOException, InterruptedException {
        String status = buildStatusJson(candidate, result);
        apiClient.acknowledgeConfig(serverId, status.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The hash the cloud returns must match the local inventory's hash before the cache records
     * it; on a mismatch the import stays pending and is retried.
     */
    private boolean importPendingConfiguration() throws IOException, InterruptedException {
        ConfigInventory pending = pendingImport;
        if (pending == null) {
            return true;
        }
        ReplayCoreCloudClient.ConfigImportResult imported =
                apiClient.importConfig(serverId, pending.getBytes());
        if (!pending.getHash().equals(imported.hash())) {
            throw new IOException("ReplayCore cloud stored an unexpected configuration import");
        }
        // Recording the hash lets importLocalConfiguration skip this inventory next time.
        configCache.recordImport(tenantId, serverId, imported.hash());
        pendingImport = null;
        return true;
    }

    /**
     * Revisions at or below zero are never acknowledged. A status identical to the last
     * acknowledged one clears any pending acknowledgement instead of queueing a resend.
     */
    private void recordPendingAck(ManagedConfig candidate, ApplyResult result) throws IOException {
        if (candidate.getRevision() <= 0L) {
            return;
        }
        String status = buildStatusJson(candidate, result);
        if (status.equals(ackedStatus)) {
            pendingAck = null;
            return;
        }
        pendingAck = status;
    }

    /**
     * Returns true when nothing is pending or the send succeeds. Credential errors propagate so
     * the caller marks the coordinator failed, while other I/O errors leave the acknowledgement
     * pending.
     */
    private boolean acknowledgePending() throws ConfigCredentialException {
        String status = pendingAck;
        if (status == null) {
            return true;
        }
        try {
            apiClient.acknowledgeConfig(serverId, status.getBytes(StandardCharsets.UTF_8));
            ackedStatus = status;
            pendingAck = null;
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ConfigCredentialException exception) {
            throw exception;
        } catch (IOException exception) {
            reportError("ACK_RETRY",
                    "ReplayCore applied managed configuration safely but could not report the result. It will retry before fetching another revision. [RC-CONFIG-ACK]");
            return false;
        }
    }

    private String buildStatusJson(ManagedConfig candidate, ApplyResult result) throws IOException {
        // A LinkedHashMap keeps the field order fixed for the string comparison against
        // ackedStatus in recordPendingAck.
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("revision", candidate.getRevision());
        status.put("hash", candidate.getHash());
        status.put("status", result.getStatus());
        // Copied into a plain list before encoding.
        status.put("restartPaths", new ArrayList<>(result.getRestartPaths()));
        status.put("errorCode", result.getErrorCode());
        status.put("pluginVersion", pluginVersion);
        status.put("minecraftVersion", minecraftVersion);
        status.put("capabilities", capabilities);
        return JsonCodec.stringify(status);
    }

    /**
     * The first failure wins and later calls return at once. It sets closed and shuts down the
     * scheduler before reporting, so queued refreshes are cancelled or become no-ops.
     */
    private void markFailed(CoordinatorFailureKind kind, IOException cause, String message) {
        if (failure != null) {
            return;
        }
        failure = new CoordinatorFailure(kind, cause);
        closed.set(true);
        scheduler.shutdownNow();
        reportError(kind.name(), message);
        java.util.function.Consumer<CoordinatorFailure> listener = failureListener;
        if (listener != null) {
            try {
                // The listener runs on the thread that hit the failure, while that thread may
                // still hold the lock.
                listener.accept(failure);
            } catch (RuntimeException ignored) {
                // Listener failures must not mask the original failure.
            }
        }
    }

    /**
     * Suppresses consecutive reports with the same code. For example, two ACK_RETRY failures in a
     * row produce one message, while ACK_RETRY, IMPORT_RETRY, ACK_RETRY produce three. A null code
     * is treated as UNKNOWN.
     */
    private void reportError(String code, String message) {
        String normalizedCode = code == null ? "UNKNOWN" : code;
        if (normalizedCode.equals(lastReportedError)) {
            return;
        }
        lastReportedError = normalizedCode;
        try {
            messageSink.accept(message);
        } catch (RuntimeException ignored) {
            // Diagnostics must not make configuration recovery fail.
        }
    }

    private void clearLastError() {
        lastReportedError = "";
    }

    private static String requireText(String value, String name) {
        // Trims and rejects null or blank values; the trimmed value is what gets stored.
        String result = value == null ? "" : value.trim();
        if (result.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return result;
    }

    /**
     * Accepts only the listed keys with their expected types and requires lane to be legacy or
     * modern. It then sets cloudAuthorityV1, managedConfig and schemaVersion to fixed values,
     * overriding any supplied ones, and returns an unmodifiable map.
     */
    private static Map<String, Object> normalizeCapabilities(Map<String, Object> supplied) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (supplied != null) {
            for (Map.Entry<String, Object> entry : supplied.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if ("lane".equals(key)) {
                    if (!(value instanceof String) || (!"legacy".equals(value) && !"modern".equals(value))) {
                        throw new IllegalArgumentException("capability lane is invalid");
                    }
                } else if ("folia".equals(key) || "recorderMessages".equals(key) ||
                        "pluginMessages".equals(key) || "menus".equals(key) ||
                        "cloudAuthorityV1".equals(key) || "managedConfig".equals(key)) {
                    if (!(value instanceof Boolean)) {
                        throw new IllegalArgumentException("capability " + key + " must be boolean");
                    }
                } else if ("schemaVersion".equals(key)) {
                    // This is a type check only; the value is overwritten below.
                    if (!(value instanceof Long) && !(value instanceof Integer)) {
                        throw new IllegalArgumentException("capability schemaVersion must be an integer");
                    }
                } else {
                    throw new IllegalArgumentException("capabilities contain an unsupported key");
                }
                result.put(key, freezeCapabilityValue(value));
            }
        }
        if (!result.containsKey("lane")) {
            throw new IllegalArgumentException("capability lane is required");
        }
        result.put("cloudAuthorityV1", true);
        result.put("managedConfig", true);
        // 1L rather than 1, so the stored value is a Long.
        result.put("schemaVersion", 1L);
        try {
            // A trial serialisation rejects, at construction, a map that buildStatusJson could not
            // encode later.
            JsonCodec.stringify(result);
        } catch (IOException exception) {
            throw new IllegalArgumentException("capabilities are invalid", exception);
        }
        return Collections.unmodifiableMap(result);
    }

    @SuppressWarnings("unchecked")
    private static Object freezeCapabilityValue(Object value) {
        if (value instanceof Map<?, ?>) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("capability keys must be text");
                }
                result.put((String) entry.getKey(), freezeCapabilityValue(entry.getValue()));
            }
            return Collections.unmodifiableMap(result);
        }
        if (value instanceof List<?>) {
            List<Object> result = new ArrayList<>();
            for (Object element : (List<?>) value) {
                result.add(freezeCapabilityValue(element));
            }
            return Collections.unmodifiableList(result);
        }
        return value;
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("managed configuration coordinator is closed");
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            // A refresh that is already queued sees the closed flag and does nothing.
        }
        scheduler.shutdownNow();
    }
}
