/*
 * Validates and holds the settings for the cloud upload client, throwing IllegalArgumentException
 * or NullPointerException when an input is missing or out of range. Each shorter constructor fills
 * in defaults and delegates until the last constructor, which does all the checking. The defaults
 * are: server name equal to the server id, enabled true, an empty connection label, no queue-depth
 * supplier, and a completion timeout at MIN_COMPLETE_REQUEST_TIMEOUT. The signing secret is kept
 * in a private array and handed out only as copies. Every other field is final and set once.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.function.IntSupplier;
import java.util.regex.Pattern;

import uk.co.pridenia.replaycore.internal.modern.TransportSecurity;

/**
 * Immutable configuration inputs for the cloud upload client.
 *
 * <p>The signing secret is copied on construction and again on every read.</p>
 */
public final class UploadConfig {

    /**
     * The part sizes are 8 MiB (8,388,608 bytes), 5 MiB (5,242,880) and 32 MiB (33,554,432). The
     * constructor accepts only values from MIN to MAX inclusive.
     */
    public static final int DEFAULT_PART_BYTES = 8 * 1024 * 1024;
    public static final int MIN_PART_BYTES = 5 * 1024 * 1024;
    public static final int MAX_PART_BYTES = 32 * 1024 * 1024;
    public static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(15);
    /**
     * The floor for the completion timeout. A shorter requested value is raised to it instead of
     * being rejected.
     */
    public static final Duration MIN_COMPLETE_REQUEST_TIMEOUT = Duration.ofMinutes(12);
    public static final Duration SHORT_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Ids allow letters, digits, underscore and hyphen, 1 to 128 characters long. Labels also
     * allow a dot.
     */
    private static final Pattern SAFE_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    private static final Pattern SAFE_LABEL_PATTERN = Pattern.compile("[A-Za-z0-9._-]{1,128}");

    private final URI apiBaseUri;
    private final String tenantId;
    private final String keyId;
    /**
     * A private copy of the secret, never exposed directly.
     */
    private final byte[] secretBytes;
    private final String serverId;
    private final String serverName;
    private final String gameMode;
    private final String mcVersion;
    private final String quality;
    private final int partSizeBytes;
    private final int maxAttempts;
    private final Duration requestTimeout;
    private final Duration completeRequestTimeout;
    private final int queueLimit;
    private final long uploadBandwidthBytesPerSecond;
    private final String connectionLabel;
    /**
     * Read on each getQueueDepth call, so the reported depth can change even though the config
     * cannot.
     */
    private final IntSupplier queueDepthSupplier;
    public static final boolean ENABLED_BY_DEFAULT = true;

    private final boolean enabled;

    /** Creates an enabled configuration whose server label is the server id. */
    public UploadConfig(URI apiBaseUri,
                        String tenantId,
                        String keyId,
                        byte[] secretBytes,
                        String serverId,
                        String gameMode,
                        String mcVersion,
                        String quality,
                        int partSizeBytes,
                        int maxAttempts,
                        Duration requestTimeout,
                        int queueLimit,
                        long uploadBandwidthBytesPerSecond) {
        // serverId is passed twice, so the server label falls back to the id.
        this(apiBaseUri, tenantId, keyId, secretBytes, serverId, serverId, gameMode, mcVersion, quality,
                partSizeBytes, maxAttempts, requestTimeout, queueLimit, uploadBandwidthBytesPerSecond, true);
    }

    /** Creates an enabled configuration whose server label is the server id, with a separate complete timeout. */
    public UploadConfig(URI apiBaseUri,
                        String tenantId,
                        String keyId,
                        byte[] secretBytes,
                        String serverId,
                        String gameMode,
                        String mcVersion,
                        String quality,
                        int partSizeBytes,
                        int maxAttempts,
                        Duration requestTimeout,
                        Duration completeRequestTimeout,
                        int queueLimit,
                        long uploadBandwidthBytesPerSecond) {
        this(apiBaseUri, tenantId, keyId, secretBytes, serverId, serverId, gameMode, mcVersion, quality,
                partSizeBytes, maxAttempts, requestTimeout, completeRequestTimeout, queueLimit,
                uploadBandwidthBytesPerSecond, true);
    }

    /** Creates an enabled configuration. */
    public UploadConfig(URI apiBaseUri,
                        String tenantId,
                        String keyId,
                        byte[] secretBytes,
                        String serverId,
                        String serverName,
                        String gameMode,
                        String mcVersion,
                        String quality,
                        int partSizeBytes,
                        int maxAttempts,
                        Duration requestTimeout,
                        int queueLimit,
                        long uploadBandwidthBytesPerSecond) {
        this(apiBaseUri, tenantId, keyId, secretBytes, serverId, serverName, gameMode, mcVersion, quality,
                partSizeBytes, maxAttempts, requestTimeout, queueLimit, uploadBandwidthBytesPerSecond, true);
    }

    /** Creates an enabled configuration with a separate complete timeout. */
    public UploadConfig(URI apiBaseUri,
                        String tenantId,
                        String keyId,
                        byte[] secretBytes,
                        String serverId,
                        String serverName,
                        String gameMode,
                        String mcVersion,
                        String quality,
                        int partSizeBytes,
                        int maxAttempts,
                        Duration requestTimeout,
                        Duration completeRequestTimeout,
                        int queueLimit,
                        long uploadBandwidthBytesPerSecond) {
        this(apiBaseUri, tenantId, keyId, secretBytes, serverId, serverName, gameMode, mcVersion, quality,
                partSizeBytes, maxAttempts, requestTimeout, completeRequestTimeout, queueLimit,
                uploadBandwidthBytesPerSecond, true);
    }

    public UploadConfig(URI apiBaseUri,
                        String tenantId,
                        String keyId,
                        byte[] secretBytes,
                        String serverId,
                        String serverName,
                        String gameMode,
                        String mcVersion,
                        String quality,
                        int partSizeBytes,
                        int maxAttempts,
                        Duration requestTimeout,
                        int queueLimit,
                        long uploadBandwidthBytesPerSecond,
                        boolean enabled) {
        // No connection label and no queue-depth supplier. Both are replaced by defaults in the
        // full constructor.
        this(apiBaseUri, tenantId, keyId, secretBytes, serverId, serverName, gameMode, mcVersion, quality,
                partSizeBytes, maxAttempts, requestTimeout, queueLimit, uploadBandwidthBytesPerSecond, enabled,
                "", null);
    }

    /** Creates an explicit-on or explicit-off configuration with a separate complete timeout. */
    public UploadConfig(URI apiBaseUri,
                        String tenantId,
                        String keyId,
                        byte[] secretBytes,
                        String serverId,
                        String serverName,
                        String gameMode,
                        String mcVersion,
                        String quality,
                        int partSizeBytes,
                        int maxAttempts,
                        Duration requestTimeout,
                        Duration completeRequestTimeout,
                        int queueLimit,
                        long uploadBandwidthBytesPerSecond,
                        boolean enabled) {
        this(apiBaseUri, tenantId, keyId, secretBytes, serverId, serverName, gameMode, mcVersion, quality,
                partSizeBytes, maxAttempts, requestTimeout, completeRequestTimeout, queueLimit,
                uploadBandwidthBytesPerSecond, enabled, "", null);
    }

    /**
     * Creates a configuration with an explicit enabled state. Pass {@code false} to honour an explicit-off switch;
     * {@link #isConfigured()} reports whether the key material is present independently of that switch.
     */
    public UploadConfig(URI apiBaseUri,
                        String tenantId,
                        String keyId,
                        byte[] secretBytes,
                        String serverId,
                        String serverName,
                        String gameMode,
                        String mcVersion,
                        String quality,
                        int partSizeBytes,
                        int maxAttempts,
                        Duration requestTimeout,
                        int queueLimit,
                        long uploadBandwidthBytesPerSecond,
                        boolean enabled,
                        String connectionLabel,
                        IntSupplier queueDepthSupplier) {
        // Passing the floor itself makes the completion timeout exactly
        // MIN_COMPLETE_REQUEST_TIMEOUT.
        this(apiBaseUri, tenantId, keyId, secretBytes, serverId, serverName, gameMode, mcVersion, quality,
                partSizeBytes, maxAttempts, requestTimeout, MIN_COMPLETE_REQUEST_TIMEOUT, queueLimit,
                uploadBandwidthBytesPerSecond, enabled, connectionLabel, queueDepthSupplier);
    }

    /**
     * Creates the full configuration with an explicitly tunable complete timeout. The value is
     * clamped upward to {@link #MIN_COMPLETE_REQUEST_TIMEOUT}.
     */
    public UploadConfig(URI apiBaseUri,
                        String tenantId,
                        String keyId,
                        byte[] secretBytes,
                        String serverId,
                        String serverName,
                        String gameMode,
                        String mcVersion,
                        String quality,
                        int partSizeBytes,
                        int maxAttempts,
                        Duration requestTimeout,
                        Duration completeRequestTimeout,
                        int queueLimit,
                        long uploadBandwidthBytesPerSecond,
                        boolean enabled,
                        String connectionLabel,
                        IntSupplier queueDepthSupplier) {
        // The checks run in this order, so with several bad inputs the first one listed here
        // decides the exception.
        this.apiBaseUri = normalizeBaseUri(Objects.requireNonNull(apiBaseUri, "apiBaseUri"));
        this.tenantId = requireSafeId(tenantId, "tenantId");
        this.keyId = requireSafeId(keyId, "keyId");
        // The null check comes before clone, and the copy is taken before the length check, so
        // later changes to the caller's array cannot affect this config.
        this.secretBytes = Objects.requireNonNull(secretBytes, "signingSecret").clone();
        if (this.secretBytes.length == 0) {
            throw new IllegalArgumentException("signingSecret must not be empty");
        }
        // The server id is only trimmed and checked for blankness, with no pattern. Error messages
        // name it serverFingerprint.
        this.serverId = requireNonBlank(serverId, "serverFingerprint");
        // A non-blank name is used trimmed. Otherwise the server label becomes the already-trimmed
        // id.
        this.serverName = orDefault(serverName, this.serverId);
        // The error message calls this field platform, matching getPlatform.
        this.gameMode = requireBoundedLabel(gameMode, "platform");
        this.mcVersion = requireBoundedLabel(mcVersion, "minecraftVersion");
        this.quality = requireBoundedLabel(quality, "quality");

        // For example, 4 MiB (4,194,304) is rejected and exactly 32 MiB (33,554,432) is accepted.
        if (partSizeBytes < MIN_PART_BYTES || partSizeBytes > MAX_PART_BYTES) {
            throw new IllegalArgumentException("partBytes must be between 5 MiB and 32 MiB");
        }
        this.partSizeBytes = partSizeBytes;

        if (maxAttempts < 1 || maxAttempts > 10) {
            throw new IllegalArgumentException("maxAttempts must be between 1 and 10");
        }
        this.maxAttempts = maxAttempts;

        // The null check runs first, so a null timeout throws NullPointerException rather than the
        // positivity error.
        this.requestTimeout = Objects.requireNonNull(requestTimeout, "requestTimeout");
        if (requestTimeout.isNegative() || requestTimeout.isZero()) {
            throw new IllegalArgumentException("requestTimeout must be positive");
        }
        Duration requestedCompleteTimeout =
                Objects.requireNonNull(completeRequestTimeout, "completeRequestTimeout");
        if (requestedCompleteTimeout.isNegative() || requestedCompleteTimeout.isZero()) {
            throw new IllegalArgumentException("completeRequestTimeout must be positive");
        }
        // The completion timeout never drops below MIN_COMPLETE_REQUEST_TIMEOUT.
        this.completeRequestTimeout =
                requestedCompleteTimeout.compareTo(MIN_COMPLETE_REQUEST_TIMEOUT) < 0
                        ? MIN_COMPLETE_REQUEST_TIMEOUT
                        : requestedCompleteTimeout;

        if (queueLimit < 1 || queueLimit > 1_000) {
            throw new IllegalArgumentException("queueCapacity must be between 1 and 1000");
        }
        this.queueLimit = queueLimit;

        // Zero is accepted; only negative values are rejected.
        if (uploadBandwidthBytesPerSecond < 0L) {
            throw new IllegalArgumentException("uploadBandwidthBytesPerSecond must be >= 0");
        }
        this.uploadBandwidthBytesPerSecond = uploadBandwidthBytesPerSecond;

        this.enabled = enabled;
        // Trimmed, and null becomes an empty string.
        this.connectionLabel = connectionLabel == null ? "" : connectionLabel.trim();
        // Without a supplier, getQueueDepth always reports -1.
        this.queueDepthSupplier = queueDepthSupplier == null
                ? new IntSupplier() {
                    @Override public int getAsInt() {
                        return -1;
                    }
                }
                : queueDepthSupplier;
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

    /** Returns a fresh copy of the signing secret. */
    public byte[] getSigningSecret() {
        return secretBytes.clone();
    }

    public String getServerFingerprint() {
        return serverId;
    }

    /** Human-facing name for uploads; defaults to the server fingerprint when unspecified. */
    public String getServerLabel() {
        return serverName;
    }

    public String getPlatform() {
        return gameMode;
    }

    public String getMinecraftVersion() {
        return mcVersion;
    }

    public String getQuality() {
        return quality;
    }

    public int getPartBytes() {
        return partSizeBytes;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public Duration getRequestTimeout() {
        return requestTimeout;
    }

    /** Completion timeout after the minimum has been applied. */
    public Duration getCompleteRequestTimeout() {
        return completeRequestTimeout;
    }

    public int getQueueCapacity() {
        return queueLimit;
    }

    public long getUploadBandwidthBytesPerSecond() {
        return uploadBandwidthBytesPerSecond;
    }

    public String getConnectionLabel() {
        return connectionLabel;
    }

    /** Current queue depth as reported by the supplier, or -1 when none was given. */
    public int getQueueDepth() {
        return queueDepthSupplier.getAsInt();
    }

    /** Whether ReplayCore should attempt cloud uploads for this configuration. */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether the complete key material needed to sign and upload is present. This is
     * separate from {@link #isEnabled()}: an explicit-off configuration is both valid and inactive.
     */
    public boolean isConfigured() {
        return hasText(tenantId) && hasText(keyId) && secretBytes.length > 0;
    }

    /**
     * Requires a scheme and host, then the TransportSecurity check, then removes one trailing slash.
     * A base ending in "/v1/" becomes "/v1", while one ending in "//" keeps one slash.
     */
    private static URI normalizeBaseUri(URI uri) {
        // Relative URIs such as "api/v1", and opaque ones with no host, are rejected before the
        // TransportSecurity check runs.
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new IllegalArgumentException("apiBaseUri must be an absolute HTTP(S) URI");
        }
        TransportSecurity.enforceSecureScheme(uri, "apiBaseUri");
        String value = uri.toString();
        if (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return URI.create(value);
    }

    private static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    private static String orDefault(String s, String fallback) {
        // Returns the trimmed value, not the original, when it has text.
        return hasText(s) ? s.trim() : fallback;
    }

    private static String requireNonBlank(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String requireBoundedLabel(String value, String field) {
        // Trimming happens before the pattern test, so " abc " is accepted as "abc" while "a b" is
        // rejected.
        String checked = requireNonBlank(value, field);
        if (!SAFE_LABEL_PATTERN.matcher(checked).matches()) {
            throw new IllegalArgumentException(field + " contains unsafe characters");
        }
        return checked;
    }

    private static String requireSafeId(String value, String field) {
        // Same order as requireBoundedLabel, but with the stricter id pattern, so "a.b" passes as
        // a label and fails as an id.
        String checked = requireNonBlank(value, field);
        if (!SAFE_ID_PATTERN.matcher(checked).matches()) {
            throw new IllegalArgumentException(field + " contains unsafe characters");
        }
        return checked;
    }
}
