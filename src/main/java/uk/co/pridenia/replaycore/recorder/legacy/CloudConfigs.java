/*
 * Resolves cloud-upload settings by looking each one up through a caller-supplied environment
 * lookup and a properties lookup, trimming values and falling back to defaults. The results become
 * UploadConfig objects or a server UUID. Every reader goes through readSetting, readIntSetting or
 * readLongSetting, so blank and unparsable values behave the same everywhere.
 * buildSettingsWithDefaults and buildSettingsWithFlag only add fixed arguments before delegating
 * to buildSettingsFull, while buildUploadSettings reads the credentials itself. The class holds no
 * mutable state, so results depend only on the two lookups passed in.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntSupplier;

import uk.co.pridenia.replaycore.internal.modern.InstanceIdentity;
import uk.co.pridenia.replaycore.internal.legacy.LicenseKey;
import uk.co.pridenia.replaycore.internal.legacy.UploadConfig;

/**
 * Reads cloud-upload settings from environment variables or configuration
 * properties. Where both are set, the environment variable wins.
 */
public final class CloudConfigs {

    /**
     * Environment variable names. The matching property keys are written inline at each call site,
     * and the numeric tuning values have no environment variable at all.
     */
    public static final String LICENSE_KEY_ENV = "REPLAYCORE_LICENSE_KEY";
    public static final String SERVER_ID_ENV = "REPLAYCORE_SERVER_ID";
    public static final String API_BASE_URL_ENV = "REPLAYCORE_API_BASE_URL";
    public static final String TENANT_ID_ENV = "REPLAYCORE_TENANT_ID";
    public static final String KEY_ID_ENV = "REPLAYCORE_KEY_ID";
    public static final String SIGNING_SECRET_ENV = "REPLAYCORE_SIGNING_SECRET";
    public static final String SERVER_FINGERPRINT_ENV = "REPLAYCORE_SERVER_FINGERPRINT";
    public static final String QUALITY_ENV = "REPLAYCORE_QUALITY";

    /** Default cloud API endpoint. */
    public static final String DEFAULT_API_BASE_URL = "https://api.recorder-cloud.example";

    private CloudConfigs() {
    }

    // --- Individual setting readers ---

    public static String readLicenseKey(Function<String, String> env, Function<String, String> props) {
        // Returns an empty string when neither source has a non-blank value, and readServerUuid
        // treats that as having no license key.
        return readSetting(env, LICENSE_KEY_ENV, props.apply("license-key"), "");
    }

    public static String readServerId(Function<String, String> env, Function<String, String> props) {
        return readSetting(env, SERVER_ID_ENV, props.apply("server-id"), "");
    }

    public static String readApiBaseUrl(Function<String, String> env, Function<String, String> props) {
        return readSetting(env, API_BASE_URL_ENV, props.apply("cloud.api-base-url"), DEFAULT_API_BASE_URL);
    }

    /**
     * Read from properties only; a missing, blank or non-numeric value yields UploadConfig's
     * default request timeout in milliseconds.
     */
    public static long requestTimeoutMs(Function<String, String> props) {
        return readLongSetting(props, "cloud.request-timeout-ms", UploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis());
    }

    /**
     * Defaults to UploadConfig's minimum completion timeout, but a configured value is returned as
     * given and is not raised to that minimum here.
     */
    public static long completeRequestTimeoutMs(Function<String, String> props) {
        return readLongSetting(
                props,
                "cloud.complete-request-timeout-ms",
                UploadConfig.MIN_COMPLETE_REQUEST_TIMEOUT.toMillis()
        );
    }

    public static String readTenantId(Function<String, String> env, Function<String, String> props) {
        return readSetting(env, TENANT_ID_ENV, props.apply("cloud.tenant-id"), "");
    }

    public static String readSigningSecret(Function<String, String> env, Function<String, String> props) {
        return readSetting(env, SIGNING_SECRET_ENV, props.apply("cloud.signing-secret"), "");
    }

    /**
     * Both values must be non-blank. readSetting returns "" rather than null for absent values, so
     * isEmpty is enough; a set tenant id with a missing signing secret gives false.
     */
    public static boolean hasCloudCredentials(Function<String, String> env, Function<String, String> props) {
        return !readTenantId(env, props).isEmpty() && !readSigningSecret(env, props).isEmpty();
    }

    /**
     * Returned by readServerUuid and parseUuid whenever no usable identity is found.
     */
    private static final java.util.UUID NIL_UUID = new java.util.UUID(0, 0);

    /**
     * Extracts a {@link UUID} from the operator-configured server identity.
     *
     * <p>Resolution order:</p>
     * <ol>
     *   <li>If a license key is configured, decode it and return the embedded
     *       {@link java.util.UUID}, or the nil UUID if the key is not valid.</li>
     *   <li>If cloud credentials are set, use the configured tenant id
     *       directly as the server identity UUID.</li>
     *   <li>Otherwise, return the nil UUID (no identity configured).</li>
     * </ol>
     */
    public static java.util.UUID readServerUuid(Function<String, String> env, Function<String, String> props) {
        String licenseKey = readLicenseKey(env, props);
        // A configured license key decides the outcome on its own: an invalid key returns NIL_UUID
        // even when a tenant id and signing secret are also set.
        if (!licenseKey.trim().isEmpty()) {
            LicenseKey key = LicenseKey.parse(licenseKey);
            if (key.isValid()) {
                return parseUuid(key.serverUuid());
            }
            return NIL_UUID;
        }
        // Without a license key, the tenant id is used only when the signing secret is also
        // present.
        if (!hasCloudCredentials(env, props)) {
            return NIL_UUID;
        }
        return parseUuid(readTenantId(env, props));
    }

    /**
     * Null, blank and malformed text all map to NIL_UUID instead of throwing, so callers never see
     * IllegalArgumentException from UUID parsing.
     */
    private static java.util.UUID parseUuid(String text) {
        if (text == null || text.trim().isEmpty()) {
            return NIL_UUID;
        }
        try {
            return java.util.UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return NIL_UUID;
        }
    }

    // --- Full settings builder ---

    public static UploadConfig buildUploadSettings(
            Function<String, String> env,
            Function<String, String> props,
            String serverLabel,
            Path dataDir,
            String minecraftVersion
    ) {
        String tenantId = readTenantId(env, props);
        // The key id falls back to "default", and, as with the other credential values, an
        // environment variable overrides the property.
        String keyId = readSetting(env, KEY_ID_ENV, props.apply("cloud.key-id"), "default");
        String signingSecret = readSigningSecret(env, props);
        // The configured fingerprint, possibly empty, is handed to InstanceIdentity together with
        // the server label and data directory, which produce the value actually stored.
        String serverFingerprint = InstanceIdentity.resolveInstanceId(
                readSetting(env, SERVER_FINGERPRINT_ENV, props.apply("cloud.server-fingerprint"), ""),
                serverLabel,
                dataDir
        );
        // Quality is read and then sanitized, so "high quality" becomes "high_quality", and a
        // blank or over-long result falls back to "standard".
        String quality = sanitizeName(readSetting(env, QUALITY_ENV, props.apply("cloud.quality"), "standard"), "standard");
        String baseUrl = readSetting(env, API_BASE_URL_ENV, props.apply("cloud.api-base-url"), DEFAULT_API_BASE_URL);

        // URI.create throws IllegalArgumentException for a malformed base URL, so a bad configured
        // URL makes this method fail rather than fall back. The signing secret is encoded as UTF-8
        // bytes, and the part size default 8388608 is 8 × 1024 × 1024 bytes.
        return new UploadConfig(
                URI.create(baseUrl),
                tenantId,
                keyId,
                signingSecret.getBytes(StandardCharsets.UTF_8),
                serverFingerprint,
                serverLabel,
                "spigot",
                sanitizeName(minecraftVersion, "1.8.8"),
                quality,
                readIntSetting(props, "cloud.part-bytes", 8388608),
                readIntSetting(props, "cloud.max-attempts", 5),
                Duration.ofMillis(requestTimeoutMs(props)),
                Duration.ofMillis(completeRequestTimeoutMs(props)),
                readIntSetting(props, "cloud.queue-capacity", 16),
                readLongSetting(props, "cloud.upload-bandwidth-bytes-per-second", 0)
        );
    }

    /**
     * Same as {@link #buildUploadSettings} but with explicitly supplied
     * credentials and fingerprint; only quality, base URL and tuning values
     * are read from the environment and properties.
     */
    public static UploadConfig buildSettingsWithDefaults(
            Function<String, String> env,
            Function<String, String> props,
            String defaultTenantId,
            String defaultKeyId,
            byte[] defaultSigningSecret,
            String defaultServerFingerprint,
            String serverLabel,
            String minecraftVersion
    ) {
        // Delegates with enabled set to true.
        return buildSettingsWithFlag(
                env,
                props,
                defaultTenantId,
                defaultKeyId,
                defaultSigningSecret,
                defaultServerFingerprint,
                serverLabel,
                minecraftVersion,
                true
        );
    }

    public static UploadConfig buildSettingsWithFlag(
            Function<String, String> env,
            Function<String, String> props,
            String defaultTenantId,
            String defaultKeyId,
            byte[] defaultSigningSecret,
            String defaultServerFingerprint,
            String serverLabel,
            String minecraftVersion,
            boolean enabled
    ) {
        // Supplies an empty extra tag and a null queue-depth supplier to buildSettingsFull.
        return buildSettingsFull(
                env,
                props,
                defaultTenantId,
                defaultKeyId,
                defaultSigningSecret,
                defaultServerFingerprint,
                serverLabel,
                minecraftVersion,
                enabled,
                "",
                null
        );
    }

    /**
     * Credentials and fingerprint are used exactly as passed and are never read from the
     * environment or properties. Quality, base URL and the numeric tuning values are read as in
     * buildUploadSettings, and they go to the longer UploadConfig constructor that also takes the
     * enabled flag, extra tag and supplier.
     */
    public static UploadConfig buildSettingsFull(
            Function<String, String> env,
            Function<String, String> props,
            String defaultTenantId,
            String defaultKeyId,
            byte[] defaultSigningSecret,
            String defaultServerFingerprint,
            String serverLabel,
            String minecraftVersion,
            boolean enabled,
            String extraTag,
            IntSupplier queueDepthSupplier
    ) {
        String quality = sanitizeName(readSetting(env, QUALITY_ENV, props.apply("cloud.quality"), "standard"), "standard");
        String baseUrl = readApiBaseUrl(env, props);

        return new UploadConfig(
                URI.create(baseUrl),
                defaultTenantId,
                defaultKeyId,
                defaultSigningSecret,
                defaultServerFingerprint,
                serverLabel,
                "spigot",
                sanitizeName(minecraftVersion, "1.8.8"),
                quality,
                readIntSetting(props, "cloud.part-bytes", 8388608),
                readIntSetting(props, "cloud.max-attempts", 5),
                Duration.ofMillis(requestTimeoutMs(props)),
                Duration.ofMillis(completeRequestTimeoutMs(props)),
                readIntSetting(props, "cloud.queue-capacity", 16),
                readLongSetting(props, "cloud.upload-bandwidth-bytes-per-second", 0),
                enabled,
                extraTag,
                queueDepthSupplier
        );
    }

    /**
     * Returns the trimmed environment value if it is non-blank, else the trimmed property value if
     * that is non-blank, else defaultValue untouched. With environment "  " and property " eu-1 "
     * the result is "eu-1". The caller has already looked up the property, so the properties are
     * consulted even when the environment wins.
     */
    public static String readSetting(
            Function<String, String> env,
            String envVar,
            String propValue,
            String defaultValue
    ) {
        String envValue = trimToNull(env.apply(envVar));
        if (envValue != null) {
            return envValue;
        }
        String prop = trimToNull(propValue);
        if (prop != null) {
            return prop;
        }
        return defaultValue;
    }

    /**
     * Numeric settings come only from properties. A blank, non-numeric or out-of-range value falls
     * back to the default: "9999999999" overflows int, parseInt throws, and the default is
     * returned.
     */
    private static int readIntSetting(Function<String, String> props, String key, int defaultValue) {
        String raw = trimToNull(props.apply(key));
        if (raw == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Same fallback rules as readIntSetting, but over the long range.
     */
    private static long readLongSetting(Function<String, String> props, String key, long defaultValue) {
        String raw = trimToNull(props.apply(key));
        if (raw == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Trims, then replaces each character outside letters, digits, dot, underscore and hyphen with
     * an underscore, one for one, so the length is unchanged; "1.8.8 R0.1" becomes "1.8.8_R0.1". A
     * result that is empty or longer than 128 characters yields the default.
     */
    private static String sanitizeName(String value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String cleaned = value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        return cleaned.isEmpty() || cleaned.length() > 128 ? defaultValue : cleaned;
    }

    /**
     * Treats whitespace-only text like null, which is how every reader detects an unset value.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
