/*
 * Pulls managed configuration revisions from the cloud client, checks them against the runtime's
 * declared capabilities, applies them through a pluggable applier, commits them to the local cache
 * and reports the resulting state back as an acknowledgement. Every refresh, whether synchronous,
 * async or polled, runs under one lock. Async and polled refreshes run on a single daemon thread.
 * The refreshes share the current snapshot, the last fully applied snapshot, a staged
 * acknowledgement payload and a pending local import. loadLastKnownGood seeds the current snapshot
 * from the cache so that the first fetch can send its ETag. A credential or rollback failure
 * records a terminal Failure that closes the coordinator and stops the scheduler.
 */
package uk.co.pridenia.replaycore.internal.modern;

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
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Coordinates revision fetch, apply, cache commit and acknowledgement. */
public final class ManagedConfigCoordinator implements AutoCloseable {
    /** Applies a validated snapshot to live runtime state and restores the previous state on failure. */
    public interface ConfigurationApplier {
        /**
         * lastApplied is the newest snapshot that applied fully and current is the newest
         * committed one; either may be null. The returned result is treated as rejected when
         * isAccepted() is false, and as partial when it is accepted with a status other than
         * "applied".
         */
        ConfigApplyResult apply(
                ConfigSnapshot candidate,
                ConfigSnapshot lastApplied,
                ConfigSnapshot current,
                boolean startup) throws Exception;

        /**
         * Receives the snapshot that was being applied as rejected; if this throws, the
         * coordinator enters a terminal APPLY_INTEGRITY failure.
         */
        void rollback(
                ConfigSnapshot lastApplied,
                ConfigSnapshot current,
                ConfigSnapshot rejected,
                boolean startup) throws Exception;
    }

    private final ReplayCloudClient client;
    private final ConfigurationCache cache;
    /**
     * The same parser reads both cached snapshots and fetched bodies, each stamped with the
     * clock's current time.
     */
    private final ManagedConfigParser stateStore = new ManagedConfigParser();
    private final String tenantId;
    private final String serverId;
    private final String pluginVersion;
    private final String minecraftVersion;
    /**
     * Normalised, read-only capabilities; they are checked against incoming snapshots and echoed
     * in every state payload.
     */
    private final Map<String, Object> capabilities;
    private final ConfigurationApplier applier;
    private final Consumer<String> statusReporter;
    private final LongSupplier clock;
    private final ScheduledExecutorService scheduler;
    /**
     * Set by close() or by a terminal failure; once set, every refresh and import returns false.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean pollingStarted = new AtomicBoolean();
    /**
     * Serialises loading, refreshing, importing and closing so that the volatile fields below
     * change as one unit.
     */
    private final Object lock = new Object();

    /**
     * Newest committed snapshot, possibly only partially applied; its ETag drives conditional
     * fetches.
     */
    private volatile ConfigSnapshot currentConfig;
    /**
     * Advanced only when an apply reports "applied", so after a partial apply it still points at
     * the older fully applied snapshot.
     */
    private volatile ConfigSnapshot lastAppliedConfig;
    private volatile ConfigApplyResult lastApplyResult;
    /**
     * Serialised state payload still waiting to be sent; non-null blocks fetching a new revision.
     */
    private volatile String pendingAcknowledgement;
    private volatile LocalConfigImport pendingImport;
    /**
     * Holds the exact payload text of the last successful acknowledgement, so an identical staged
     * payload can be dropped.
     */
    private volatile String acknowledgedHash = "";
    /**
     * Key of the last status message sent, used to suppress consecutive repeats.
     */
    private volatile String lastReportedStatus = "";
    private volatile Failure failure;
    private volatile Consumer<Failure> failureListener;

    public ManagedConfigCoordinator(
            ReplayCloudClient client,
            ConfigurationCache cache,
            String tenantId,
            String serverId,
            String pluginVersion,
            String minecraftVersion,
            Map<String, Object> capabilities,
            ConfigurationApplier applier,
            Consumer<String> statusReporter) {
        // Uses wall-clock milliseconds for snapshot timestamps.
        this(client, cache, tenantId, serverId, pluginVersion, minecraftVersion, capabilities,
                applier, statusReporter, System::currentTimeMillis);
    }

    /**
     * Allows a caller in this package to inject the clock used when loading and parsing snapshots.
     */
    ManagedConfigCoordinator(
            ReplayCloudClient client,
            ConfigurationCache cache,
            String tenantId,
            String serverId,
            String pluginVersion,
            String minecraftVersion,
            Map<String, Object> capabilities,
            ConfigurationApplier applier,
            Consumer<String> statusReporter,
            LongSupplier clock) {
        this.client = Objects.requireNonNull(client, "client");
        this.cache = Objects.requireNonNull(cache, "cache");
        this.tenantId = requireNonBlank(tenantId, "tenantId");
        this.serverId = requireNonBlank(serverId, "serverId");
        this.pluginVersion = requireNonBlank(pluginVersion, "pluginVersion");
        this.minecraftVersion = requireNonBlank(minecraftVersion, "minecraftVersion");
        this.capabilities = validateCapabilities(capabilities);
        this.applier = Objects.requireNonNull(applier, "applier");
        // A null reporter becomes a no-op, so reportStatus never has to check for null.
        this.statusReporter = statusReporter == null ? ignored -> {
        } : statusReporter;
        this.clock = Objects.requireNonNull(clock, "clock");
        // A daemon thread keeps the scheduler from holding the JVM open at shutdown.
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
     * Returns null when the cache holds nothing. Otherwise it validates and applies the cached
     * snapshot as a startup apply, and records it as both current and fully applied only when the
     * apply reports "applied".
     */
    public ConfigSnapshot loadLastKnownGood() throws IOException {
        synchronized (lock) {
            ensureOpen();
            ConfigSnapshot snapshot = cache.load(stateStore, tenantId, serverId, pluginVersion,
                    clock.getAsLong());
            if (snapshot == null) {
                return null;
            }
            validateCompleteness(snapshot);
            ConfigApplyResult result;
            try {
                // Nothing has been applied yet at this point, so both previous snapshots are
                // passed as null.
                result = applier.apply(snapshot, null, null, true);
            } catch (Exception | LinkageError exception) {
                rollbackFailedApply(null, null, snapshot, true, exception);
                throw new IOException("ReplayCore could not apply its last-known-good configuration",
                        exception);
            }
            // A cached snapshot must apply fully. A partial result is rolled back and aborts
            // startup with an IOException instead of running on a mixed state.
            if (result == null || !"applied".equals(result.getStatus())) {
                IOException partial = new IOException(
                        "ReplayCore could not fully apply its last-known-good configuration at startup");
                // A rollback is requested only when the applier accepted part of the change; a
                // null or rejected result throws without one.
                if (result != null && result.isAccepted()) {
                    rollbackFailedApply(null, null, snapshot, true, partial);
                }
                throw partial;
            }
            currentConfig = snapshot;
            lastAppliedConfig = snapshot;
            lastApplyResult = result;
            // Staged rather than sent here, so that the first refresh reports the cached state
            // before fetching.
            stagePendingAcknowledgement(snapshot, result);
            return snapshot;
        }
    }

    /**
     * Startup refreshes treat an accepted but partial apply as a failure and restore the previous
     * runtime.
     */
    public boolean refreshAtStartup() {
        return refresh(true);
    }

    public boolean refreshNow() {
        return refresh(false);
    }

    /**
     * Queues a refresh on the scheduler thread and discards its result; it throws at once if the
     * coordinator is already closed.
     */
    public void refreshAsync() {
        ensureOpen();
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                refresh(false);
            }
        });
    }

    /**
     * Polling can start only once per coordinator. A fixed delay means a slow refresh postpones
     * the next one instead of overlapping it.
     */
    public void startPolling(Duration interval) {
        ensureOpen();
        if (interval == null || interval.isZero() || interval.isNegative()) {
            throw new IllegalArgumentException("poll interval must be positive");
        }
        if (!pollingStarted.compareAndSet(false, true)) {
            throw new IllegalStateException("managed configuration polling has already started");
        }
        // A sub-millisecond interval rounds up: Duration.ofNanos(500) gives toMillis() of 0, so
        // the delay becomes 1 ms.
        long delay = Math.max(1L, interval.toMillis());
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                refresh(false);
            }
        }, delay, delay, TimeUnit.MILLISECONDS);
    }

    public ConfigSnapshot getCurrentConfiguration() {
        return currentConfig;
    }

    public ConfigSnapshot getLastAppliedConfiguration() {
        return lastAppliedConfig;
    }

    public ConfigApplyResult getLastApplyResult() {
        return lastApplyResult;
    }

    public boolean hasFailure() {
        return failure != null;
    }

    public Failure getFailure() {
        return failure;
    }

    /**
     * A listener registered after a failure is called immediately with it, so a late registration
     * still sees the failure.
     */
    public void setFailureListener(Consumer<Failure> listener) {
        failureListener = listener;
        Failure existing = failure;
        if (listener != null && existing != null) {
            listener.accept(existing);
        }
    }

    /**
     * Returns true when nothing needs reporting or the import is stored. Otherwise the import
     * stays pending, and a later refresh retries it before fetching.
     */
    public boolean importLocalConfiguration(LocalConfigImport localImport) {
        synchronized (lock) {
            if (closed.get() || failure != null) {
                return false;
            }
            try {
                // A missing or empty import means there is nothing to report. It clears any
                // pending import and counts as success.
                if (localImport == null || !localImport.hasEntries()) {
                    pendingImport = null;
                    return true;
                }
                // The cache remembers the hashes of imports already stored, so re-submitting the
                // same content is a no-op.
                if (cache.isImportStored(tenantId, serverId, localImport.getHash())) {
                    pendingImport = null;
                    return true;
                }
                pendingImport = localImport;
                return flushPendingImport();
            } catch (CredentialIoException exception) {
                fail(FailureKind.IDENTITY_UNAVAILABLE, exception,
                        "ReplayCore cannot report its local configuration import because this server "
                                + "connection was reset. [RC-CONFIG-AUTH]");
                return false;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return false;
            } catch (IOException exception) {
                reportStatus("IMPORT_RETRY",
                        "ReplayCore could not report its existing local configuration; it will retry "
                                + "without discarding it. [RC-CONFIG-IMPORT]");
                return false;
            }
        }
    }

    /**
     * Works in a fixed order: send any staged acknowledgement, flush any pending import, then
     * fetch. A failure in either earlier step stops the refresh before a new revision is fetched,
     * so the cloud hears about the previous state first.
     */
    private boolean refresh(boolean startup) {
        synchronized (lock) {
            if (closed.get() || failure != null) {
                return false;
            }
            try {
                if (!acknowledgePending()) {
                    return false;
                }
                if (pendingImport != null && !flushPendingImport()) {
                    return false;
                }
                ConfigSnapshot current = currentConfig;
                ConfigSnapshot lastApplied = lastAppliedConfig;
                // The current ETag makes the fetch conditional; it is null on the first fetch.
                String currentEtag = current == null ? null : current.etag();
                ReplayCloudClient.ConfigFetchResult fetch = client.fetchConfig(serverId, currentEtag);
                // A 304 counts as success only when the server echoes the ETag this coordinator
                // holds.
                if (fetch.getStatusCode() == 304) {
                    if (current == null || fetch.getEtag() == null
                            || !current.etag().equals(fetch.getEtag())) {
                        throw new IOException("ReplayCore cloud returned a mismatched not-modified response");
                    }
                    clearReportedStatus();
                    return true;
                }
                ConfigSnapshot next = stateStore.parse(fetch.getBody(), tenantId, serverId,
                        pluginVersion, clock.getAsLong());
                // The ETag inside the parsed body must match the response ETag, or the snapshot is
                // discarded.
                if (fetch.getEtag() == null || !next.etag().equals(fetch.getEtag())) {
                    throw new IOException("ReplayCore cloud returned a mismatched configuration ETag");
                }
                validateCompleteness(next);
                checkRevisionOrder(current, next);
                // checkRevisionOrder has already rejected a reused revision with different
                // content, so this branch is reached exactly when the revision is unchanged. The
                // snapshot is re-committed to the cache without re-applying, and the previous
                // result is re-staged, or "applied" when there is none.
                if (current != null && current.getRevision() == next.getRevision()
                        && current.getContentHash().equals(next.getContentHash())
                        && current.isFallback() == next.isFallback()) {
                    try (ConfigurationCache.PendingCommit pendingCommit = cache.beginCommit(next)) {
                        pendingCommit.commit();
                    }
                    currentConfig = next;
                    stagePendingAcknowledgement(next,
                            lastApplyResult == null ? ConfigApplyResult.applied() : lastApplyResult);
                    clearReportedStatus();
                    return acknowledgePending();
                }
                // Leaving this block without calling commit() closes the pending commit
                // unconfirmed, which covers every rejection and restore path below.
                try (ConfigurationCache.PendingCommit pendingCommit = cache.beginCommit(next)) {
                    ConfigApplyResult result;
                    try {
                        result = applier.apply(next, lastApplied, current, startup);
                    } catch (Exception | LinkageError exception) {
                        // A thrown apply is rolled back and then handled as an ordinary rejection.
                        // If the rollback itself fails, the integrity exception escapes to the
                        // outer handler.
                        rollbackFailedApply(lastApplied, current, next, startup, exception);
                        result = ConfigApplyResult.rejected("APPLY_FAILED");
                    }
                    if (result == null) {
                        result = ConfigApplyResult.rejected("APPLY_FAILED");
                    }
                    // A rejection is sent to the cloud at once, bypassing the staged
                    // acknowledgement. currentConfig is left unchanged, so the next refresh sends
                    // the old ETag and fetches the same revision again.
                    if (!result.isAccepted()) {
                        persistState(next, result);
                        reportStatus("APPLY_FAILED",
                                "ReplayCore retained its last good configuration because the new revision "
                                        + "could not be applied. [RC-CONFIG-APPLY]");
                        return false;
                    }
                    // During startup a partial apply is undone rather than committed.
                    if (startup && !"applied".equals(result.getStatus())) {
                        restorePreviousRuntime(lastApplied, current, next, true,
                                new IOException("startup configuration was not fully applied"));
                        return false;
                    }
                    try {
                        // A commit failure after a successful apply restores the previous runtime,
                        // so the live state and the cache stay in step.
                        pendingCommit.commit();
                    } catch (Exception | LinkageError exception) {
                        restorePreviousRuntime(lastApplied, current, next, startup, exception);
                        return false;
                    }
                    // The current snapshot advances on any accepted result. Only a full apply
                    // moves lastAppliedConfig, which the next apply then receives as its baseline.
                    currentConfig = next;
                    lastApplyResult = result;
                    if ("applied".equals(result.getStatus())) {
                        lastAppliedConfig = next;
                    }
                    stagePendingAcknowledgement(next, result);
                    clearReportedStatus();
                    return acknowledgePending();
                }
            } catch (CredentialIoException exception) {
                fail(FailureKind.IDENTITY_UNAVAILABLE, exception,
                        "ReplayCore cannot refresh managed configuration because this server connection "
                                + "was reset. [RC-CONFIG-AUTH]");
                return false;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception | LinkageError exception) {
                reportStatus(exception.getClass().getSimpleName(),
                        "ReplayCore could not refresh managed configuration; the last good configuration "
                                + "remains active. [RC-CONFIG-LKG]");
                return false;
            }
        }
    }

    /**
     * With current at revision 7 and hash A: revision 6 is rejected as older; revision 7 with hash
     * B, or with a different fallback flag, is rejected as reused; revision 7 with hash A passes,
     * and so does revision 8. Nothing is checked when there is no current snapshot.
     */
    private void checkRevisionOrder(ConfigSnapshot current, ConfigSnapshot next) throws IOException {
        if (current == null) {
            return;
        }
        if (next.getRevision() < current.getRevision()) {
            throw new IOException("ReplayCore cloud returned an older configuration revision");
        }
        if (next.getRevision() == current.getRevision()
                && (!next.getContentHash().equals(current.getContentHash())
                || next.isFallback() != current.isFallback())) {
            throw new IOException("ReplayCore cloud reused a configuration revision for different content");
        }
    }

    /**
     * A fallback snapshot must carry exactly the lane's key set in both values and metadata, plus
     * a complete en_gb catalogue. Every snapshot must also stay within the declared capabilities:
     * a key such as "plugin.greeting" fails unless pluginMessages is true, and any menu fails
     * unless menus is true.
     */
    void validateCompleteness(ConfigSnapshot snapshot) throws IOException {
        if (snapshot.isFallback()) {
            Object laneValue = capabilities.get("lane");
            String lane = laneValue instanceof String ? (String) laneValue : "";
            Set<String> keys = ManagedConfigSchema.getLaneKeys(lane);
            if (!snapshot.getValues().keySet().equals(keys)
                    || !snapshot.getMetadata().keySet().equals(keys)) {
                throw new IOException("ReplayCore cloud returned an incomplete authoritative configuration");
            }
            Object englishValue = snapshot.getMessages().get("en_gb");
            if (!(englishValue instanceof Map)
                    || !((Map<?, ?>) englishValue).keySet().equals(ManagedMessages.messageKeys())) {
                throw new IOException(
                        "ReplayCore cloud returned an incomplete authoritative message catalogue");
            }
        }
        boolean pluginMessages = Boolean.TRUE.equals(capabilities.get("pluginMessages"));
        boolean recorderMessages = Boolean.TRUE.equals(capabilities.get("recorderMessages"));
        for (Object localeValue : snapshot.getMessages().values()) {
            for (String key : ((Map<String, String>) localeValue).keySet()) {
                if (key.startsWith("plugin.") && !pluginMessages) {
                    throw new IOException("this runtime cannot apply Dashboard plugin messages");
                }
                if (key.startsWith("recorder.") && !recorderMessages) {
                    throw new IOException("this runtime cannot apply Dashboard recorder messages");
                }
            }
        }
        if (!snapshot.getMenus().isEmpty() && !Boolean.TRUE.equals(capabilities.get("menus"))) {
            throw new IOException("this runtime cannot apply Dashboard menus");
        }
    }

    /**
     * Used after an accepted apply that cannot be kept. A successful rollback is still reported as
     * a PERSISTENCE_FAILED status. A failed rollback becomes a terminal APPLY_INTEGRITY failure,
     * with the original cause attached as suppressed.
     */
    private void restorePreviousRuntime(
            ConfigSnapshot lastApplied,
            ConfigSnapshot current,
            ConfigSnapshot next,
            boolean startup,
            Throwable cause) throws ReplayFormatException {
        try {
            applier.rollback(lastApplied, current, next, startup);
        } catch (Exception | LinkageError exception) {
            ReplayFormatException integrity = new ReplayFormatException(
                    "managed configuration failed and the previous runtime projection could not be restored",
                    exception);
            integrity.addSuppressed(cause);
            fail(FailureKind.APPLY_INTEGRITY, integrity,
                    "ReplayCore stopped managed configuration because the previous runtime projection "
                            + "could not be restored safely. [RC-CONFIG-INTEGRITY-TERMINAL]");
            throw integrity;
        }
        reportStatus("PERSISTENCE_FAILED",
                "ReplayCore restored its previous configuration because the new last-known-good state "
                        + "could not be committed. [RC-CONFIG-PERSIST]");
    }

    /**
     * Like restorePreviousRuntime, but it reports no status after a successful rollback, since the
     * caller handles the rejection.
     */
    private void rollbackFailedApply(
            ConfigSnapshot lastApplied,
            ConfigSnapshot current,
            ConfigSnapshot next,
            boolean startup,
            Throwable cause) throws ReplayFormatException {
        try {
            applier.rollback(lastApplied, current, next, startup);
        } catch (Exception | LinkageError exception) {
            ReplayFormatException integrity = new ReplayFormatException(
                    "managed configuration application failed and the previous runtime projection "
                            + "could not be restored",
                    exception);
            integrity.addSuppressed(cause);
            fail(FailureKind.APPLY_INTEGRITY, integrity,
                    "ReplayCore stopped managed configuration because a failed apply could not be "
                            + "rolled back safely. [RC-CONFIG-INTEGRITY-TERMINAL]");
            throw integrity;
        }
    }

    /**
     * Sends the state immediately and leaves acknowledgedHash and the staged payload untouched.
     */
    private void persistState(ConfigSnapshot snapshot, ConfigApplyResult result)
            throws IOException, InterruptedException {
        byte[] payload = buildStatePayload(snapshot, result).getBytes(StandardCharsets.UTF_8);
        client.acknowledgeConfig(serverId, payload);
    }

    /**
     * The cloud must echo the import's own hash. Only then is the hash recorded in the cache and
     * the pending import cleared; on any exception the import stays queued for the next refresh.
     */
    private boolean flushPendingImport() throws IOException, InterruptedException {
        LocalConfigImport localImport = pendingImport;
        if (localImport == null) {
            return true;
        }
        ReplayCloudClient.ConfigImportResult result =
                client.importConfig(serverId, localImport.getBytes());
        if (!localImport.getHash().equals(result.getHash())) {
            throw new IOException("ReplayCore cloud stored an unexpected configuration import");
        }
        cache.recordImport(tenantId, serverId, result.getHash());
        pendingImport = null;
        return true;
    }

    private void stagePendingAcknowledgement(ConfigSnapshot snapshot, ConfigApplyResult result)
            throws IOException {
        // Snapshots with revision 0 or below are never acknowledged.
        if (snapshot.getRevision() <= 0L) {
            return;
        }
        String payload = buildStatePayload(snapshot, result);
        // Refreshing an unchanged revision with the same result builds the same text as the last
        // sent payload, so nothing is queued.
        if (payload.equals(acknowledgedHash)) {
            pendingAcknowledgement = null;
            return;
        }
        pendingAcknowledgement = payload;
    }

    /**
     * Returns true when nothing is pending or the send succeeds. An interrupt or an ordinary I/O
     * error keeps the payload pending and returns false, while a credential error propagates for
     * terminal handling.
     */
    private boolean acknowledgePending() throws CredentialIoException {
        String payload = pendingAcknowledgement;
        if (payload == null) {
            return true;
        }
        try {
            client.acknowledgeConfig(serverId, payload.getBytes(StandardCharsets.UTF_8));
            acknowledgedHash = payload;
            pendingAcknowledgement = null;
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        } catch (CredentialIoException exception) {
            throw exception;
        } catch (IOException exception) {
            reportStatus("ACK_RETRY",
                    "ReplayCore applied managed configuration safely but could not report the result. "
                            + "It will retry before fetching another revision. [RC-CONFIG-ACK]");
            return false;
        }
    }

    private String buildStatePayload(ConfigSnapshot snapshot, ConfigApplyResult result)
            throws IOException {
        // Fields are inserted in a fixed order, because duplicate detection compares the
        // serialised text of payloads.
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put("revision", snapshot.getRevision());
        state.put("hash", snapshot.getContentHash());
        state.put("status", result.getStatus());
        state.put("restartPaths", new ArrayList<String>(result.getKeys()));
        state.put("errorCode", result.getReason());
        state.put("pluginVersion", pluginVersion);
        state.put("minecraftVersion", minecraftVersion);
        state.put("capabilities", capabilities);
        return JsonCodec.serialize(state);
    }

    /**
     * Only the first failure is kept. The order matters: mark closed, stop the scheduler, report,
     * then notify the listener. Exceptions from the listener are swallowed so they cannot mask the
     * failure.
     */
    private void fail(FailureKind kind, IOException cause, String message) {
        if (failure != null) {
            return;
        }
        failure = new Failure(kind, cause);
        closed.set(true);
        scheduler.shutdownNow();
        reportStatus(kind.name(), message);
        Consumer<Failure> listener = failureListener;
        if (listener != null) {
            try {
                listener.accept(failure);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Suppresses only consecutive repeats. Two ACK_RETRY reports in a row send one message; after
     * clearReportedStatus, the same key is reported again. Exceptions from the reporter are
     * swallowed.
     */
    private void reportStatus(String key, String message) {
        String normalised = key == null ? "UNKNOWN" : key;
        if (normalised.equals(lastReportedStatus)) {
            return;
        }
        lastReportedStatus = normalised;
        try {
            statusReporter.accept(message);
        } catch (RuntimeException ignored) {
        }
    }

    private void clearReportedStatus() {
        lastReportedStatus = "";
    }

    /**
     * Returns the trimmed value, so " srv-1 " is stored as "srv-1"; null and whitespace-only
     * values are rejected.
     */
    private static String requireNonBlank(String value, String field) {
        String normalised = value == null ? "" : value.trim();
        if (normalised.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return normalised;
    }

    /**
     * Only the listed keys are allowed, each with a fixed type, and lane is required and must be
     * "legacy" or "modern". The three protocol keys are then forced, so
     * {"lane":"modern","menus":true} gains cloudAuthorityV1=true, managedConfig=true and
     * schemaVersion=1L, and an input schemaVersion of 2 is overwritten. A trial serialisation
     * rejects anything JsonCodec cannot encode.
     */
    private static Map<String, Object> validateCapabilities(Map<String, Object> input) {
        Map<String, Object> normalised = new LinkedHashMap<String, Object>();
        if (input != null) {
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if ("lane".equals(key)) {
                    if (!(value instanceof String)
                            || !"legacy".equals(value) && !"modern".equals(value)) {
                        throw new IllegalArgumentException("capability lane is invalid");
                    }
                } else if ("folia".equals(key) || "recorderMessages".equals(key)
                        || "pluginMessages".equals(key) || "menus".equals(key)
                        || "cloudAuthorityV1".equals(key) || "managedConfig".equals(key)) {
                    if (!(value instanceof Boolean)) {
                        throw new IllegalArgumentException("capability " + key + " must be boolean");
                    }
                } else if ("schemaVersion".equals(key)) {
                    if (!(value instanceof Long) && !(value instanceof Integer)) {
                        throw new IllegalArgumentException("capability schemaVersion must be an integer");
                    }
                } else {
                    throw new IllegalArgumentException("capabilities contain an unsupported key");
                }
                normalised.put(key, unmodifiableCopy(value));
            }
        }
        if (!normalised.containsKey("lane")) {
            throw new IllegalArgumentException("capability lane is required");
        }
        normalised.put("cloudAuthorityV1", Boolean.TRUE);
        normalised.put("managedConfig", Boolean.TRUE);
        normalised.put("schemaVersion", 1L);
        try {
            JsonCodec.serialize(normalised);
        } catch (IOException exception) {
            throw new IllegalArgumentException("capabilities are invalid", exception);
        }
        return Collections.unmodifiableMap(normalised);
    }

    /**
     * Copies nested maps and lists recursively into read-only copies and rejects non-text map
     * keys. Any other value is returned as it is.
     */
    private static Object unmodifiableCopy(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("capability keys must be text");
                }
                copy.put((String) entry.getKey(), unmodifiableCopy(entry.getValue()));
            }
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                list.add(unmodifiableCopy(element));
            }
            return Collections.unmodifiableList(list);
        }
        return value;
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("managed configuration coordinator is closed");
        }
    }

    /**
     * Flipping the flag under the lock waits for any running refresh to finish. Repeated calls, or
     * a call after a terminal failure, return without acting.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
        }
        scheduler.shutdownNow();
    }

    /**
     * Kinds of failure that permanently stop the coordinator.
     */
    public enum FailureKind {
        IDENTITY_UNAVAILABLE,
        APPLY_INTEGRITY
    }

    /**
     * Immutable record of the terminal failure, handed to the failure listener and returned by
     * getFailure().
     */
    public static final class Failure {
        private final FailureKind kind;
        private final IOException cause;

        Failure(FailureKind kind, IOException cause) {
            this.kind = Objects.requireNonNull(kind, "kind");
            this.cause = Objects.requireNonNull(cause, "cause");
        }

        public FailureKind getKind() {
            return kind;
        }

        public IOException getCause() {
            return cause;
        }
    }
}
