/*
 * Immutable death-cam configuration. The public constructor validates the durations and the
 * replay-host URI and fills blank strings with defaults, and withOverrides derives a copy that
 * differs only in token and link mode. DeathCamService reads it for enablement, cooldown, bookmark
 * properties, tenant id and the size of its history window, and ReplayCommands reads the watch
 * label. equals and hashCode cover every field, so inputs that normalize to the same values give
 * equal settings.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

public final class WebLinkSettings {
    public enum WebLinkMode {
        AUTO,
        WEB,
        RELAY;

        /**
         * Ignores case and surrounding whitespace; null and any unrecognized text map to AUTO, so
         * parsing never fails.
         */
        public static WebLinkMode parse(String value) {
            if (value == null) {
                return AUTO;
            }
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            return switch (normalized) {
                case "web" -> WEB;
                case "relay" -> RELAY;
                default -> AUTO;
            };
        }
    }

    private final boolean enabled;
    private final Duration beforeDeath;
    private final Duration afterDeath;
    private final String cameraMode;
    private final boolean bookmarkEnabled;
    private final boolean overlayEnabled;
    private final boolean statusEnabled;
    private final String chatMode;
    private final Duration cooldown;
    private final String recordingLane;
    private final URI replayHostApiBaseUri;
    private final String hostPath;
    private final String tenantId;
    private final String fallbackLane;
    private final String watchLabel;
    /**
     * Always empty from the public constructor; only withOverrides sets it, trimmed.
     */
    private final String token;
    private final WebLinkMode mode;
    /**
     * Records whether the mode was chosen explicitly, because isLinkAvailable treats an explicit
     * AUTO differently from the default one.
     */
    private final boolean modeExplicit;

    /**
     * Throws NullPointerException naming the setting for a null duration or URI, and
     * IllegalArgumentException for a negative duration or a URI without scheme or host. Zero
     * durations are allowed.
     */
    public WebLinkSettings(
            boolean enabled,
            Duration beforeDeath,
            Duration afterDeath,
            String cameraMode,
            boolean bookmarkEnabled,
            boolean overlayEnabled,
            boolean statusEnabled,
            String chatMode,
            Duration cooldown,
            String recordingLane,
            URI replayHostApiBaseUri,
            String hostPath,
            String tenantId,
            String fallbackLane,
            String watchLabel) {
        this.enabled = enabled;
        this.beforeDeath = requireNonNegative(beforeDeath, "durationBeforeDeath");
        this.afterDeath = requireNonNegative(afterDeath, "durationAfterDeath");
        this.bookmarkEnabled = bookmarkEnabled;
        this.overlayEnabled = overlayEnabled;
        this.statusEnabled = statusEnabled;
        this.cooldown = requireNonNegative(cooldown, "cooldownPerPlayer");
        // Camera and chat modes are trimmed and lower-cased, while the lane, tenant and label
        // values below are only trimmed and keep their case.
        this.cameraMode = normalizeCameraMode(cameraMode);
        this.chatMode = lowerOrDefault(chatMode, "kills-only");
        this.recordingLane = orDefault(recordingLane, "previous");
        this.replayHostApiBaseUri = Objects.requireNonNull(replayHostApiBaseUri, "replayHostApiBaseUri");
        // Relative and opaque URIs have no host, so they are rejected here before the scheme is
        // checked by TransportSecurity.
        if (replayHostApiBaseUri.getScheme() == null || replayHostApiBaseUri.getHost() == null) {
            throw new IllegalArgumentException(
                    "deathcam.replay-host-api-base-url must be an absolute HTTP(S) URI");
        }
        TransportSecurity.enforceSecureScheme(
                replayHostApiBaseUri,
                "deathcam.replay-host-api-base-url");
        // hostPath keeps its surrounding whitespace; isLinkAvailable trims it before testing.
        this.hostPath = hostPath == null ? "" : hostPath;
        this.tenantId = orDefault(tenantId, "default");
        this.fallbackLane = orDefault(fallbackLane, "previous");
        this.watchLabel = orDefault(watchLabel, "watch deathcam");
        this.token = "";
        this.mode = WebLinkMode.AUTO;
        this.modeExplicit = false;
    }

    /**
     * Copies every base field except the three overrides; a null token becomes empty and a null
     * mode becomes AUTO.
     */
    private WebLinkSettings(WebLinkSettings base, String token, WebLinkMode mode, boolean modeExplicit) {
        this.enabled = base.enabled;
        this.beforeDeath = base.beforeDeath;
        this.afterDeath = base.afterDeath;
        this.cameraMode = base.cameraMode;
        this.bookmarkEnabled = base.bookmarkEnabled;
        this.overlayEnabled = base.overlayEnabled;
        this.statusEnabled = base.statusEnabled;
        this.chatMode = base.chatMode;
        this.cooldown = base.cooldown;
        this.recordingLane = base.recordingLane;
        this.replayHostApiBaseUri = base.replayHostApiBaseUri;
        this.hostPath = base.hostPath;
        this.tenantId = base.tenantId;
        this.fallbackLane = base.fallbackLane;
        this.watchLabel = base.watchLabel;
        this.token = token == null ? "" : token.trim();
        this.mode = mode == null ? WebLinkMode.AUTO : mode;
        this.modeExplicit = modeExplicit;
    }

    public WebLinkSettings withOverrides(String token, WebLinkMode mode, boolean modeExplicit) {
        return new WebLinkSettings(this, token, mode, modeExplicit);
    }

    /**
     * Goes through the public constructor, so these values pass the same validation and
     * normalization as any other.
     */
    public static WebLinkSettings defaults() {
        return new WebLinkSettings(
                true,
                Duration.ofSeconds(30),
                Duration.ofSeconds(5),
                "killer-first-person",
                true,
                true,
                true,
                "kills-only",
                Duration.ofSeconds(30),
                "previous",
                URI.create("http://127.0.0.1:8080"),
                "",
                "default",
                "previous",
                "watch deathcam");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Duration getBeforeDeath() {
        return beforeDeath;
    }

    public Duration getAfterDeath() {
        return afterDeath;
    }

    public String getCameraMode() {
        return cameraMode;
    }

    public boolean isBookmarkEnabled() {
        return bookmarkEnabled;
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public boolean isStatusEnabled() {
        return statusEnabled;
    }

    public String getChatMode() {
        return chatMode;
    }

    public Duration getCooldown() {
        return cooldown;
    }

    public String getRecordingLane() {
        return recordingLane;
    }

    public URI getReplayHostApiBaseUri() {
        return replayHostApiBaseUri;
    }

    public String getHostPath() {
        return hostPath;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getFallbackLane() {
        return fallbackLane;
    }

    public String getWatchLabel() {
        return watchLabel;
    }

    public String getToken() {
        return token;
    }

    public WebLinkMode getMode() {
        return mode;
    }

    public boolean isModeExplicit() {
        return modeExplicit;
    }

    public boolean isLinkAvailable() {
        // Without a configured host path, links are always reported as available.
        if (hostPath.trim().isEmpty()) {
            return true;
        }
        // Example with a non-blank host path and token abc{id}: WEB gives true, the default AUTO
        // gives true, an explicit AUTO gives false and RELAY gives false. A token without {id}
        // makes every mode false.
        boolean hasIdentity = !token.isEmpty() && token.contains("{id}");
        return switch (mode) {
            case RELAY -> false;
            case AUTO -> !modeExplicit && hasIdentity;
            case WEB -> hasIdentity;
        };
    }

    public Duration getWindowDuration() {
        // With the defaults this is 30 + 5 + 10 = 45 s, which RetentionWindow turns into 902
        // slots.
        return beforeDeath.plus(afterDeath).plusSeconds(10);
    }

    /**
     * Zero passes, and a null value throws NullPointerException with the name as its message.
     */
    private static Duration requireNonNegative(Duration value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isNegative()) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
        return value;
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the default locale, which matters for the
     * Turkish dotted and dotless i.
     */
    private static String lowerOrDefault(String value, String fallback) {
        return orDefault(value, fallback).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Lower-cases the camera mode, defaulting to {@code killer-first-person}. The legacy
     * {@code overhead} value is treated as an alias for {@code orbit}.
     */
    private static String normalizeCameraMode(String value) {
        // Example: " Overhead " becomes orbit, and a null or blank value becomes
        // killer-first-person.
        String lower = lowerOrDefault(value, "killer-first-person");
        if ("overhead".equals(lower)) {
            return "orbit";
        }
        return lower;
    }

    /**
     * Blank counts as missing, and non-blank values come back trimmed.
     */
    private static String orDefault(String value, String fallback) {
        return (value == null || value.trim().isEmpty()) ? fallback : value.trim();
    }

    /**
     * Compares normalized values, so settings built with camera modes Overhead and orbit are
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WebLinkSettings)) {
            return false;
        }
        WebLinkSettings that = (WebLinkSettings) other;
        return enabled == that.enabled
                && bookmarkEnabled == that.bookmarkEnabled
                && overlayEnabled == that.overlayEnabled
                && statusEnabled == that.statusEnabled
                && beforeDeath.equals(that.beforeDeath)
                && afterDeath.equals(that.afterDeath)
                && cameraMode.equals(that.cameraMode)
                && chatMode.equals(that.chatMode)
                && cooldown.equals(that.cooldown)
                && recordingLane.equals(that.recordingLane)
                && replayHostApiBaseUri.equals(that.replayHostApiBaseUri)
                && hostPath.equals(that.hostPath)
                && tenantId.equals(that.tenantId)
                && fallbackLane.equals(that.fallbackLane)
                && watchLabel.equals(that.watchLabel)
                && modeExplicit == that.modeExplicit
                && token.equals(that.token)
                && mode == that.mode;
    }

    /**
     * Hashes the same 18 fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                enabled,
                beforeDeath,
                afterDeath,
                cameraMode,
                bookmarkEnabled,
                overlayEnabled,
                statusEnabled,
                chatMode,
                cooldown,
                recordingLane,
                replayHostApiBaseUri,
                hostPath,
                tenantId,
                fallbackLane,
                watchLabel,
                token,
                mode,
                modeExplicit);
    }
}
