/*
 * Holds the immutable settings for uploading replays in parts to an HTTP API: endpoint, tenant and
 * key identity, a signing secret, fingerprints, replay descriptors, part size, retry and timeout
 * limits, queue sizing and bandwidth. Every public constructor forwards, directly or through
 * another overload, to the full eighteen-argument constructor, which validates and normalises each
 * value once. Shorter overloads fill in the client fingerprint, the completion timeout, verbosity,
 * label and queue-depth supplier. After construction the fields never change, and the only live
 * value is the queue depth, read from the supplier on each call.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.function.IntSupplier;
import java.util.regex.Pattern;

public final class ReplayUploadConfig {
    /**
     * Part sizes are given in bytes. The constructor accepts the inclusive range from
     * MIN_PART_BYTES (5 × 1,048,576 = 5,242,880) to MAX_PART_BYTES (33,554,432), and the 8 MiB
     * default of 8,388,608 falls inside that range.
     */
    public static final int DEFAULT_PART_BYTES = 8 * 1024 * 1024;
    public static final int MIN_PART_BYTES = 5 * 1024 * 1024;
    public static final int MAX_PART_BYTES = 32 * 1024 * 1024;
    public static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofMillis(15_000);
    /**
     * Acts as a floor as well as a default, because the full constructor raises any shorter
     * completion timeout to this value.
     */
    public static final Duration DEFAULT_COMPLETE_REQUEST_TIMEOUT = Duration.ofMinutes(12);
    public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofMillis(5_000);
    public static final boolean DEFAULT_VERBOSE = true;

    /**
     * IDs may contain only ASCII letters, digits, underscore and hyphen, with 1 to 128 characters,
     * so a dot is rejected.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * Names also allow a dot, so a value such as 1.20.4 passes as a name but would fail
     * ID_PATTERN.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9._-]{1,128}");

    private final URI apiBaseUri;
    private final String tenantId;
    private final String keyId;
    /**
     * Owned copy of the caller's array. It is cloned on the way in and again in the getter, so no
     * outside code ever holds this exact array.
     */
    private final byte[] signingSecret;
    private final String serverFingerprint;
    private final String clientFingerprint;
    private final String platform;
    private final String minecraftVersion;
    private final String quality;
    private final int partBytes;
    private final int maxAttempts;
    private final Duration requestTimeout;
    private final Duration completeRequestTimeout;
    private final int queueCapacity;
    private final long uploadBandwidthBytesPerSecond;
    private final String label;
    /**
     * Always non-null after construction. A missing supplier is replaced by one that reports -1.
     */
    private final IntSupplier queueDepthSupplier;
    private final boolean verbose;

    /**
     * Uses serverFingerprint for both fingerprints and passes verbose as true. The completion
     * timeout later falls back to DEFAULT_COMPLETE_REQUEST_TIMEOUT through the overload chain.
     */
    public ReplayUploadConfig(URI apiBaseUri,
                              String tenantId,
                              String keyId,
                              byte[] signingSecret,
                              String serverFingerprint,
                              String platform,
                              String minecraftVersion,
                              String quality,
                              int partBytes,
                              int maxAttempts,
                              Duration requestTimeout,
                              int queueCapacity,
                              long uploadBandwidthBytesPerSecond) {
        this(apiBaseUri, tenantId, keyId, signingSecret, serverFingerprint, serverFingerprint, platform,
                minecraftVersion, quality, partBytes, maxAttempts, requestTimeout, queueCapacity,
                uploadBandwidthBytesPerSecond, true);
    }

    /**
     * Same as the overload above but with an explicit completion timeout. That timeout is still
     * raised to the twelve-minute floor if shorter.
     */
    public ReplayUploadConfig(URI apiBaseUri,
                              String tenantId,
                              String keyId,
                              byte[] signingSecret,
                              String serverFingerprint,
                              String platform,
                              String minecraftVersion,
                              String quality,
                              int partBytes,
                              int maxAttempts,
                              Duration requestTimeout,
                              Duration completeRequestTimeout,
                              int queueCapacity,
                              long uploadBandwidthBytesPerSecond) {
        this(apiBaseUri, tenantId, keyId, signingSecret, serverFingerprint, serverFingerprint, platform,
                minecraftVersion, quality, partBytes, maxAttempts, requestTimeout, completeRequestTimeout,
                queueCapacity, uploadBandwidthBytesPerSecond, true);
    }

    /**
     * Takes a separate client fingerprint. A null or blank value still ends up equal to the
     * trimmed server fingerprint.
     */
    public ReplayUploadConfig(URI apiBaseUri,
                              String tenantId,
                              String keyId,
                              byte[] signingSecret,
                              String serverFingerprint,
                              String clientFingerprint,
                              String platform,
                              String minecraftVersion,
                              String quality,
                              int partBytes,
                              int maxAttempts,
                              Duration requestTimeout,
                              int queueCapacity,
                              long uploadBandwidthBytesPerSecond) {
        this(apiBaseUri, tenantId, keyId, signingSecret, serverFingerprint, clientFingerprint, platform,
                minecraftVersion, quality, partBytes, maxAttempts, requestTimeout, queueCapacity,
                uploadBandwidthBytesPerSecond, true);
    }

    public ReplayUploadConfig(URI apiBaseUri,
                              String tenantId,
                              String keyId,
                              byte[] signingSecret,
                              String serverFingerprint,
                              String clientFingerprint,
                              String platform,
                              String minecraftVersion,
                              String quality,
                              int partBytes,
                              int maxAttempts,
                              Duration requestTimeout,
                              Duration completeRequestTimeout,
                              int queueCapacity,
                              long uploadBandwidthBytesPerSecond) {
        this(apiBaseUri, tenantId, keyId, signingSecret, serverFingerprint, clientFingerprint, platform,
                minecraftVersion, quality, partBytes, maxAttempts, requestTimeout, completeRequestTimeout,
                queueCapacity, uploadBandwidthBytesPerSecond, true);
    }

    /**
     * Supplies an empty label and a null supplier. The full constructor turns the null supplier
     * into the -1 reporter.
     */
    public ReplayUploadConfig(URI apiBaseUri,
                              String tenantId,
                              String keyId,
                              byte[] signingSecret,
                              String serverFingerprint,
                              String clientFingerprint,
                              String platform,
                              String minecraftVersion,
                              String quality,
                              int partBytes,
                              int maxAttempts,
                              Duration requestTimeout,
                              int queueCapacity,
                              long uploadBandwidthBytesPerSecond,
                              boolean verbose) {
        this(apiBaseUri, tenantId, keyId, signingSecret, serverFingerprint, clientFingerprint, platform,
                minecraftVersion, quality, partBytes, maxAttempts, requestTimeout, queueCapacity,
                uploadBandwidthBytesPerSecond, verbose, "", null);
    }

    public ReplayUploadConfig(URI apiBaseUri,
                              String tenantId,
                              String keyId,
                              byte[] signingSecret,
                              String serverFingerprint,
                              String clientFingerprint,
                              String platform,
                              String minecraftVersion,
                              String quality,
                              int partBytes,
                              int maxAttempts,
                              Duration requestTimeout,
                              Duration completeRequestTimeout,
                              int queueCapacity,
                              long uploadBandwidthBytesPerSecond,
                              boolean verbose) {
        this(apiBaseUri, tenantId, keyId, signingSecret, serverFingerprint, clientFingerprint, platform,
                minecraftVersion, quality, partBytes, maxAttempts, requestTimeout, completeRequestTimeout,
                queueCapacity, uploadBandwidthBytesPerSecond, verbose, "", null);
    }

    /**
     * Fills in DEFAULT_COMPLETE_REQUEST_TIMEOUT. Every overload without a completion-timeout
     * parameter reaches the full constructor through here.
     */
    public ReplayUploadConfig(URI apiBaseUri,
                              String tenantId,
                              String keyId,
                              byte[] signingSecret,
                              String serverFingerprint,
                              String clientFingerprint,
                              String platform,
                              String minecraftVersion,
                              String quality,
                              int partBytes,
                              int maxAttempts,
                              Duration requestTimeout,
                              int queueCapacity,
                              long uploadBandwidthBytesPerSecond,
                              boolean verbose,
                              String label,
                              IntSupplier queueDepthSupplier) {
        this(apiBaseUri, tenantId, keyId, signingSecret, serverFingerprint, clientFingerprint, platform,
                minecraftVersion, quality, partBytes, maxAttempts, requestTimeout, DEFAULT_COMPLETE_REQUEST_TIMEOUT,
                queueCapacity, uploadBandwidthBytesPerSecond, verbose, label, queueDepthSupplier);
    }

    /**
     * Validates in field order and throws on the first bad value. Null required references raise
     * NullPointerException, and range or format failures raise IllegalArgumentException. Strings
     * are trimmed before they are checked and stored.
     */
    public ReplayUploadConfig(URI apiBaseUri,
                              String tenantId,
                              String keyId,
                              byte[] signingSecret,
                              String serverFingerprint,
                              String clientFingerprint,
                              String platform,
                              String minecraftVersion,
                              String quality,
                              int partBytes,
                              int maxAttempts,
                              Duration requestTimeout,
                              Duration completeRequestTimeout,
                              int queueCapacity,
                              long uploadBandwidthBytesPerSecond,
                              boolean verbose,
                              String label,
                              IntSupplier queueDepthSupplier) {
        this.apiBaseUri = normalizeBaseUri(Objects.requireNonNull(apiBaseUri, "apiBaseUri"));
        this.tenantId = requireSafeId(tenantId, "tenantId");
        this.keyId = requireSafeId(keyId, "keyId");
        // Cloning happens before the emptiness check, so later changes to the caller's array
        // cannot empty or alter the stored secret.
        this.signingSecret = Objects.requireNonNull(signingSecret, "signingSecret").clone();
        if (this.signingSecret.length == 0) {
            throw new IllegalArgumentException("signingSecret must not be empty");
        }
        this.serverFingerprint = requireNonBlank(serverFingerprint, "serverFingerprint");
        // Runs after serverFingerprint is set, because the fallback needs the already trimmed
        // server value. For example, a client value of "  " yields the server fingerprint.
        this.clientFingerprint = valueOrDefault(clientFingerprint, this.serverFingerprint);
        this.platform = requireSafeName(platform, "platform");
        this.minecraftVersion = requireSafeName(minecraftVersion, "minecraftVersion");
        this.quality = requireSafeName(quality, "quality");
        // Example: 4 MiB (4,194,304) throws, 8 MiB is kept, and 33,554,433 throws.
        if (partBytes < MIN_PART_BYTES || partBytes > MAX_PART_BYTES) {
            throw new IllegalArgumentException("partBytes must be between 5 MiB and 32 MiB");
        }
        this.partBytes = partBytes;
        // Accepts 1 to 10 attempts inclusive. A value of 1 means one attempt with no further
        // tries.
        if (maxAttempts < 1 || maxAttempts > 10) {
            throw new IllegalArgumentException("maxAttempts must be between 1 and 10");
        }
        this.maxAttempts = maxAttempts;
        // The field is assigned before the positivity check. A zero or negative duration still
        // aborts construction, so no instance ever holds one.
        this.requestTimeout = Objects.requireNonNull(requestTimeout, "requestTimeout");
        if (requestTimeout.isNegative() || requestTimeout.isZero()) {
            throw new IllegalArgumentException("requestTimeout must be positive");
        }
        Duration completeTimeout = Objects.requireNonNull(completeRequestTimeout, "completeRequestTimeout");
        if (completeTimeout.isNegative() || completeTimeout.isZero()) {
            throw new IllegalArgumentException("completeRequestTimeout must be positive");
        }
        // The completion timeout is never allowed below the default.
        this.completeRequestTimeout = completeTimeout.compareTo(DEFAULT_COMPLETE_REQUEST_TIMEOUT) < 0
                ? DEFAULT_COMPLETE_REQUEST_TIMEOUT
                : completeTimeout;
        // Inclusive range from 1 to 1000. Zero and negative capacities are rejected.
        if (queueCapacity < 1 || queueCapacity > 1000) {
            throw new IllegalArgumentException("queueCapacity must be between 1 and 1000");
        }
        this.queueCapacity = queueCapacity;
        // Zero passes this check, and only negative rates are rejected.
        if (uploadBandwidthBytesPerSecond < 0L) {
            throw new IllegalArgumentException("uploadBandwidthBytesPerSecond must be >= 0");
        }
        this.uploadBandwidthBytesPerSecond = uploadBandwidthBytesPerSecond;
        this.verbose = verbose;
        // Unlike the other strings, the label is not matched against a pattern. It is only
        // trimmed, with null becoming an empty string.
        this.label = label == null ? "" : label.trim();
        // Without a supplier the queue depth is reported as -1.
        this.queueDepthSupplier = queueDepthSupplier == null ? new IntSupplier() {
            @Override
            public int getAsInt() {
                return -1;
            }
        } : queueDepthSupplier;
    }

    public URI getApiBaseUri() {
        return apiBaseUri;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getKeyId() {
        return keyId;
    }

    /**
     * Returns a fresh copy on every call, so callers may overwrite it, for instance to wipe it,
     * without affecting this config.
     */
    public byte[] getSigningSecret() {
        return signingSecret.clone();
    }

    public String getServerFingerprint() {
        return serverFingerprint;
    }

    public String getClientFingerprint() {
        return clientFingerprint;
    }

    public String getPlatform() {
        return platform;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public String getQuality() {
        return quality;
    }

    public int getPartBytes() {
        return partBytes;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public Duration getRequestTimeout() {
        return requestTimeout;
    }

    public Duration getCompleteRequestTimeout() {
        return completeRequestTimeout;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public long getUploadBandwidthBytesPerSecond() {
        return uploadBandwidthBytesPerSecond;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Calls the supplier each time, so the value can change between calls. Without a supplier it
     * is -1.
     */
    public int getQueueDepth() {
        return queueDepthSupplier.getAsInt();
    }

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * The constructor already enforces a non-blank tenantId and keyId and a non-empty secret. For
     * any constructed instance this therefore returns true.
     */
    public boolean isUsable() {
        return isNotBlank(tenantId) && isNotBlank(keyId) && signingSecret.length > 0;
    }

    /**
     * Requires both a scheme and a host, which excludes relative URIs and forms without a host,
     * and then passes the URI to TransportSecurity for the scheme check.
     */
    private static URI normalizeBaseUri(URI apiBaseUri) {
        if (apiBaseUri.getScheme() == null || apiBaseUri.getHost() == null) {
            throw new IllegalArgumentException("apiBaseUri must be an absolute HTTP(S) URI");
        }
        TransportSecurity.enforceSecureScheme(apiBaseUri, "apiBaseUri");
        String text = apiBaseUri.toString();
        // Strips exactly one trailing slash, so a base ending in /v1/ becomes /v1 and a base
        // ending in // keeps one slash.
        if (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        return URI.create(text);
    }

    private static boolean isNotBlank(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * Returns the trimmed value when it has content. Otherwise it returns the default as given,
     * without trimming it.
     */
    private static String valueOrDefault(String value, String defaultValue) {
        return isNotBlank(value) ? value.trim() : defaultValue;
    }

    /**
     * Blank means null, empty or whitespace only after trimming. The trimmed string is returned so
     * that stored values carry no surrounding spaces.
     */
    private static String requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Trims first and then matches, so " abc " is stored as "abc". "a b" is rejected because the
     * inner space is not in the pattern.
     */
    private static String requireSafeId(String value, String name) {
        String trimmed = requireNonBlank(value, name);
        if (!ID_PATTERN.matcher(trimmed).matches()) {
            throw new IllegalArgumentException(name + " contains unsafe characters");
        }
        return trimmed;
    }

    /**
     * Same trim-then-match flow as requireSafeId but with NAME_PATTERN. Any character outside the
     * pattern, including inner spaces, is rejected, and the whole trimmed string must match.
     */
    private static String requireSafeName(String value, String name) {
        String trimmed = requireNonBlank(value, name);
        if (!NAME_PATTERN.matcher(trimmed).matches()) {
            throw new IllegalArgumentException(name + " contains unsafe characters");
        }
        return trimmed;
    }
}
